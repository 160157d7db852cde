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
        return JSON.parseObject(v, type, com.alibaba.fastjson.parser.Feature.OrderedField);
    }

    public void put(String key, Object value) {
        pageCache.put(key, value == null ? null : value instanceof String ? (String) value : JSON.toJSONString(jsonValue(value, 0)));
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

    /** Data entities are kept as their values, references as the referenced rows' values, entries as lists. */
    private static Object jsonValue(Object value, int depth) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject row = (kd.bos.dataentity.entity.DynamicObject) value;
            if (depth > 3) {
                return row.getPkValue();
            }
            Map<String, Object> out = new java.util.LinkedHashMap<>();
            java.util.Set<String> keys = new java.util.LinkedHashSet<>(row.hostValues().keySet());
            row.getDataEntityType().getProperties().forEach(p -> keys.add(p.getName()));
            for (String k : keys) {
                out.put(k, jsonValue(row.get(k), depth + 1));
            }
            return out;
        }
        if (value instanceof java.util.Collection) {
            java.util.List<Object> out = new java.util.ArrayList<>();
            ((java.util.Collection<?>) value).forEach(v -> out.add(jsonValue(v, depth)));
            return out;
        }
        if (value instanceof Map) {
            Map<Object, Object> out = new java.util.LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> out.put(k, jsonValue(v, depth)));
            return out;
        }
        return value;
    }
}
