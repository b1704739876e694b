// Stand-in for AIDC netdetect (network diagnosis SDK, not served on Maven): the result callback of
// a probe; the callers override nothing.
package com.aidc.netdetect.detect;

public abstract class DetectCallback {
}
