// Stand-in for the payroll library's typed page cache: values of a view's page cache kept as
// JSON text (strings as they are) and read back into the asked type.
package kd.swc.hsbp.common.cache;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.host.Host;
import kd.bos.host.HostPageCache;

public class SWCPageCache {
    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String v = pageCache.get(key);
        if (v == null) {
            return null;
        }
        if (type == String.class) {
            return (T) v;
        }
        return JSON.parseObject(v, type);
    }

    public void put(String key, Object value) {
        pageCache.put(key, value == null ? null : value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    public Map<String, String> getAll() {
        return pageCache.getAll();
    }

    public void saveChanges() {
        pageCache.saveChanges();
    }

    public SWCPageCache(String pageId) {
        IFormView view = Host.view(pageId);
        this.pageCache = view == null ? new HostPageCache() : view.getPageCache();
    }
}
