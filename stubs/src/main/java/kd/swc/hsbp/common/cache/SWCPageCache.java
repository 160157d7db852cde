// Stand-in for the payroll library's typed page cache: values are kept as JSON text in the page cache
// of a view (found by the view or by its page id) and read back into the asked type.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.host.Host;
import kd.bos.host.HostPageCache;

public class SWCPageCache {
    private final IPageCache cache;

    public SWCPageCache(IFormView view) {
        this.cache = view.getPageCache();
    }

    public SWCPageCache(String pageId) {
        IFormView view = Host.view(pageId);
        this.cache = view == null ? new HostPageCache() : view.getPageCache();
    }

    public <T> T get(String key, Class<T> type) {
        String text = cache.get(key);
        if (text == null) {
            return null;
        }
        if (type == String.class) {
            return type.cast(text);
        }
        return JSON.parseObject(text, type);
    }

    public void put(String key, Object value) {
        cache.put(key, value == null ? null : value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
