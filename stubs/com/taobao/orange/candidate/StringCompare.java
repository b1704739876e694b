// Stand-in for Orange remote config (Alibaba, not served on Maven): how a candidate's value is
// compared (plain string equality).
package com.taobao.orange.candidate;

public class StringCompare {
    public boolean equals(String expected, String actual) {
        return expected == null ? actual == null : expected.equals(actual);
    }
}
