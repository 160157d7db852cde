// Stand-in for the payroll library's page cache: values kept as JSON text in a view's page cache
// and read back into the asked type.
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
        return type == String.class ? type.cast(v) : JSON.parseObject(v, type);
    }

    public void put(String key, Object value) {
        pageCache.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
