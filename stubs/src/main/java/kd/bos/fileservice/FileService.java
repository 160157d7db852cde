// Stand-in for the platform's file service: uploaded files are kept in memory by path for the run.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Host;
import java.io.InputStream;
import kd.bos.cache.CacheFactory;

public class FileService {
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();

    static {
        Host.onReset(FILES::clear);
    }

    public String upload(FileItem item) {
        try {
            byte[] bytes = item.getInputStream().readAllBytes();
            synchronized (FILES) {
                FILES.put(item.getPath(), bytes);
            }
            Host.log("files", "upload " + item.getPath(), bytes.length + " bytes");
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host: the content stored under a path, or null. */
    public static byte[] content(String path) {
        synchronized (FILES) {
            return FILES.get(path);
        }
    }

    public InputStream getInputStream(String url) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
    }
}
