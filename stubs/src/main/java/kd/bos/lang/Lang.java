// Stand-in for the platform's languages; the host runs in Simplified Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return zh_CN;
    }

    /** The language tag, such as zh_CN. */
    public String getLangTag() {
        return name();
    }
}
