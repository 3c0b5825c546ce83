// Stand-in for the platform's LocaleString: a text per language; this stand-in keeps zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() { return get("zh_CN"); }

    public void setLocaleValue(String value) { put("zh_CN", value); }

    public String toString() { return getLocaleValue() == null ? "" : getLocaleValue(); }
}
