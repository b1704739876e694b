// Stand-in for UT analytics (Alibaba User Track, not served on Maven): the app's upload
// credentials.
package com.ut.mini.core.sign;

public interface IUTRequestAuthentication {
}
