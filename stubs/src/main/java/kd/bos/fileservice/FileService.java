// Stand-in for the platform's file service: reads the files of the host's temporary file cache.
package kd.bos.fileservice;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;

public class FileService {
    public InputStream getInputStream(String url) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
    }
}
