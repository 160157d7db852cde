// Stand-in for the platform's multi-language text: one text per language code; the host has a
// single language, so the default text is the value in every language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    private static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    /**
     * Reads the zh_CN text, or else any one stored text, whatever the user's language; the
     * platform reads the text of the current language.
     */
    @Override
    public String getLocaleValue() {
        String v = get(DEFAULT);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    public String getLocaleValue_zh_CN() {
        return getLocaleValue();
    }

    public String getLocaleValue_en() {
        String v = get("en_US");
        return v != null ? v : getLocaleValue();
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
