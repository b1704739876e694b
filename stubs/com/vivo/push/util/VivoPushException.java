// Stand-in for Vivo Push (not served on Maven): the error PushClient.initialize may throw.
package com.vivo.push.util;

public class VivoPushException extends Exception {
    public VivoPushException(String message) {
        super(message);
    }
}
