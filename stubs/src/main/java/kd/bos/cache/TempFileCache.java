// Stand-in for the platform's temporary file cache: files kept in memory for the host run under a
// generated url, as uploads and generated downloads are.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Host;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();
    private static int next;

    static {
        Host.onReset(() -> {
            synchronized (FILES) {
                FILES.clear();
                next = 0;
            }
        });
    }

    /** Keeps the stream's bytes and returns the url they are found under. */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            byte[] bytes = in.readAllBytes();
            synchronized (FILES) {
                String url = "tempfile/download.do?configKey=" + (++next) + "&name=" + fileName;
                FILES.put(url, bytes);
                return url;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Host: keeps bytes under a given url, as an upload does. */
    public static void put(String url, byte[] bytes) {
        synchronized (FILES) {
            FILES.put(url, bytes);
        }
    }

    /** The file under a url, or null when there is none. */
    public InputStream getInputStream(String url) {
        synchronized (FILES) {
            byte[] bytes = FILES.get(url);
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }
    }
}
