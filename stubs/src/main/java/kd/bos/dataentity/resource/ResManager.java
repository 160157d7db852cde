// Stand-in for the platform's resource manager: the host has one language, so a text is its
// default text with the arguments put in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String module, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String module) {
        return new LocaleString(text);
    }
}
