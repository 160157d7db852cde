// Stand-in for the payroll library's page cache: typed values kept as JSON text in the page cache
// of a view, found by the view or by its page id.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.host.Host;

public class SWCPageCache {
    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public SWCPageCache(String pageId) {
        IFormView view = Host.view(pageId);
        this.pageCache = view == null ? new kd.bos.host.HostPageCache() : view.getPageCache();
    }

    public <T> T get(String key, Class<T> type) {
        String v = pageCache.get(key);
        if (v == null) {
            return null;
        }
        if (type == String.class) {
            return type.cast(v);
        }
        return JSON.parseObject(v, type);
    }

    public void put(String key, Object value) {
        pageCache.put(key, value == null ? null : value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    public void saveChanges() {
        pageCache.saveChanges();
    }
}
