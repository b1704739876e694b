// Stand-in for the AES autolog SDK's base class (com.alibaba.aes.autolog.AbstractAutoLogAPI; the
// SDK is not served on Maven): the ignore lists its subclasses keep (pages by class hash code,
// view types by class), created lazily by them.
package com.alibaba.aes.autolog;

import java.util.List;

public abstract class AbstractAutoLogAPI {
    protected List<Integer> mIgnoredAutoLogPages;
    protected List<Class> mIgnoredViewTypeList;
}
