// Stand-in for the platform's encrypter: encodes text as Base64 behind a marker, and decodes it.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {
    private static final String MARK = "{enc}";

    private Encrypters() {
    }

    public static String encode(String text) {
        return text == null ? null : MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || !text.startsWith(MARK)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }
}
