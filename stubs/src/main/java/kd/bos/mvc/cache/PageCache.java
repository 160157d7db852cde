// Stand-in for the platform's page cache of a page id: the page cache of that open view in the host.
package kd.bos.mvc.cache;

import kd.bos.form.IPageCache;
import kd.bos.host.Host;

public class PageCache {
    private final IPageCache cache;

    public PageCache(String pageId) {
        this.cache = Host.view(pageId).getPageCache();
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
