// Stand-in for the AES autolog SDK's annotation (com.alibaba.aes.autolog.AESIgnoreTrackOnClick;
// the SDK is not served on Maven): marks an onClick method whose clicks are not auto-logged.
package com.alibaba.aes.autolog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AESIgnoreTrackOnClick {
}
