// Stand-in for the payroll library's page cache: values are kept in a view's page cache, text as
// it is and anything else as JSON, and read back into the asked type.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {
    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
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
        pageCache.put(key, value == null || value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
