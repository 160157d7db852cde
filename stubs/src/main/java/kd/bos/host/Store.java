// Host stand-in: the one in-memory data store, entity number to rows of DynamicObject. Ids are
// generated longs. Loads hand out copies, saves store copies, and every save and delete is kept
// in the change list that the launcher prints.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, List<DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, String> CHANGES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000L);

    private Store() {
    }

    public static synchronized void reset() {
        DATA.clear();
        TYPES.clear();
        CHANGES.clear();
        IDS.set(1000000L);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The type of an entity: built from its metadata file when there is one, else grown from use. */
    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity == null ? "dynamicobject" : entity, Store::buildType);
    }

    private static MainEntityType buildType(String entity) {
        Metadata.FormMeta meta = Metadata.form(entity);
        MainEntityType type = meta != null && "basedata".equals(meta.type) ? new kd.bos.entity.BasedataEntityType(entity)
            : new MainEntityType(entity);
        if (meta != null) {
            declare(type, meta);
            type.setDisplayName(new kd.bos.dataentity.entity.LocaleString(meta.caption));
            comboItems(type, meta.raw.getJSONObject("comboItems"));
        }
        return type;
    }

    /** Adds the fields and entries of a form's metadata to a type. */
    public static void declare(DynamicObjectType type, Metadata.FormMeta meta) {
        com.alibaba.fastjson.JSONObject captions = meta.raw.getJSONObject("captions");
        for (Map.Entry<String, String> f : meta.fields.entrySet()) {
            DynamicProperty p = property(f.getKey(), f.getValue());
            if (captions != null && captions.containsKey(f.getKey())) {
                p.setDisplayName(new kd.bos.dataentity.entity.LocaleString(captions.getString(f.getKey())));
            }
            type.addProperty(p);
        }
        for (Map.Entry<String, Map<String, String>> e : meta.entries.entrySet()) {
            EntryType entryType = new EntryType(e.getKey());
            entryType.setParent(type);
            for (Map.Entry<String, String> f : e.getValue().entrySet()) {
                entryType.addProperty(property(f.getKey(), f.getValue()));
            }
            type.addProperty(new EntryProp(e.getKey(), entryType));
        }
    }

    static DynamicProperty property(String name, String kind) {
        String k = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
        String ref = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        switch (k) {
            case "basedata":
                return new BasedataProp(name, ref);
            case "mulbasedata":
                DynamicObjectType item = new DynamicObjectType(name);
                item.addProperty(new BasedataProp("fbasedataid", ref));
                return new MulBasedataProp(name, item, ref);
            case "decimal":
                return new DecimalProp(name);
            case "amount":
                return new AmountProp(name);
            case "integer":
                return new IntegerProp(name);
            case "long":
                return new LongProp(name);
            case "date":
                return new DateProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "combo":
                return comboProp(name, ref);
            case "billstatus":
                return new kd.bos.entity.property.BillStatusProp(name);
            default:
                return new TextProp(name);
        }
    }

    /** The live rows of an entity; a query entity's are those of the bill it is a view over. */
    public static synchronized List<DynamicObject> rows(String entity) {
        String base = baseOf(entity);
        return DATA.computeIfAbsent(base != null ? base : entity, k -> new ArrayList<>());
    }

    /** The bill that a query entity (metadata type "query") is a view over, its "baseEntity", or null. */
    private static String baseOf(String entity) {
        Metadata.FormMeta meta = Metadata.form(entity);
        return meta != null && "query".equals(meta.type) ? meta.raw.getString("baseEntity") : null;
    }

    /** The live row with this id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        for (DynamicObject row : rows(entity)) {
            if (sameId(row.getPkValue(), id)) {
                return row;
            }
        }
        return null;
    }

    /** A base data reference: the stored row, or an object that holds only the id. */
    public static DynamicObject reference(String entity, Object id) {
        if (entity != null) {
            DynamicObject row = find(entity, id);
            if (row != null) {
                return row;
            }
        }
        DynamicObject ref = new DynamicObject(type(entity));
        ref.hostValues().put("id", id);
        return ref;
    }

    static boolean sameId(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /** Copies of the rows that match every filter, in store order. */
    public static synchronized List<DynamicObject> load(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (QFilter.testAll(row, filters)) {
                out.add(copy(row));
            }
        }
        return out;
    }

    /** Saves a row: ids are given to it and its entry rows, and a copy replaces the stored one. */
    public static synchronized Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        Object id = obj.getPkValue();
        List<DynamicObject> rows = rows(entity);
        DynamicObject copy = copy(obj);
        copy.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().setFromDatabase(true);
        boolean replaced = false;
        for (int i = 0; i < rows.size(); i++) {
            if (sameId(rows.get(i).getPkValue(), id)) {
                rows.set(i, copy);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            rows.add(copy);
        }
        // A row inserted during the run stays an insertion when it is saved again.
        CHANGES.merge(entity + "#" + id, replaced ? "updated" : "inserted", (was, now) -> "inserted".equals(was) ? was : now);
        return id;
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || "0".equals(id.toString()) || "".equals(id.toString())) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    assignIds(row);
                    if (row.getDataEntityType().getProperty("seq") != null || row.hostValues().containsKey("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /** Deletes the rows that match every filter and returns how many went. */
    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> rows = rows(entity);
        int n = 0;
        for (DynamicObject row : new ArrayList<>(rows)) {
            if (QFilter.testAll(row, filters)) {
                rows.remove(row);
                CHANGES.put(entity + "#" + row.getPkValue(), "deleted");
                n++;
            }
        }
        return n;
    }

    public static int deleteIds(String entity, Collection<?> ids) {
        return delete(entity, new QFilter("id", "in", new ArrayList<>(ids)));
    }

    /** A deep copy of a row: entries are copied, references stay shared. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.hostValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), c);
                for (DynamicObject r : from) {
                    to.add(copy(r));
                }
                v = to;
            }
            c.hostValues().put(e.getKey(), v);
        }
        c.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        return c;
    }

    /**
     * Query rows: each selected path ("id,name,org.id,entry.item.id as itemid") becomes a plain
     * value; a path into an entry gives one result row per entry row.
     */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
        String orderBy, int top) {
        List<String[]> cols = columns(entity, fields);
        DynamicObjectType resultType = new MainEntityType(entity);
        for (String[] c : cols) {
            resultType.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(c[1], Object.class));
        }
        String entry = null;
        MainEntityType type = type(entity);
        for (String[] c : cols) {
            String head = c[0].contains(".") ? c[0].substring(0, c[0].indexOf('.')) : c[0];
            if (type.getProperty(head) instanceof EntryProp) {
                entry = head;
                break;
            }
        }
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (QFilter.testAll(row, filters)) {
                matched.add(row);
            }
        }
        sort(matched, orderBy);
        DynamicObjectCollection out = new DynamicObjectCollection(resultType, null);
        for (DynamicObject row : matched) {
            List<DynamicObject> entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            int n = entryRows == null || entryRows.isEmpty() ? 1 : entryRows.size();
            for (int i = 0; i < n; i++) {
                DynamicObject r = new DynamicObject(resultType);
                for (String[] c : cols) {
                    Object v;
                    if (entry != null && c[0].equals(entry)) {
                        v = entryRows.isEmpty() ? null : entryRows.get(i).getPkValue();
                    } else if (entry != null && c[0].startsWith(entry + ".")) {
                        v = entryRows.isEmpty() ? null : entryRows.get(i).get(c[0].substring(entry.length() + 1));
                    } else {
                        v = row.get(c[0]);
                    }
                    r.hostValues().put(c[1], plain(v));
                }
                out.add(r);
                if (top > 0 && out.size() >= top) {
                    return out;
                }
            }
        }
        return out;
    }

    private static List<String[]> columns(String entity, String fields) {
        List<String[]> cols = new ArrayList<>();
        if (fields != null && fields.trim().startsWith("*,")) {
            cols.addAll(columns(entity, "*"));
            for (String[] c : columns(entity, fields.trim().substring(2))) {
                if (cols.stream().noneMatch(x -> x[1].equals(c[1]))) {
                    cols.add(c);
                }
            }
            return cols;
        }
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            cols.add(new String[] {"id", "id"});
            for (IDataEntityProperty p : type(entity).getProperties()) {
                if (!"id".equals(p.getName()) && !(p instanceof DynamicCollectionProperty)) {
                    cols.add(new String[] {p.getName(), p.getName()});
                }
            }
            for (DynamicObject row : rows(entity)) {
                for (String k : row.hostValues().keySet()) {
                    if (cols.stream().noneMatch(c -> c[0].equals(k)) && !(row.hostValues().get(k) instanceof DynamicObjectCollection)) {
                        cols.add(new String[] {k, k});
                    }
                }
            }
            return cols;
        }
        for (String f : fields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            cols.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return cols;
    }

    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** Sorts rows by an order-by text such as "createtime desc, id". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            String path = p[0];
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<DynamicObject> c = (a, b) -> compareValues(plain(a.get(path)), plain(b.get(path)));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * Seeds one row from scenario JSON: arrays become entry rows, objects with an id references. A
     * row seeded again under its id (as a query entity's view of its bill's row) fills that row.
     */
    public static DynamicObject insert(String entity, Map<String, Object> values) {
        String base = baseOf(entity);
        DynamicObject seeded = values.get("id") == null ? null : find(entity, values.get("id"));
        if (seeded != null) {
            fill(seeded, values);
            return seeded;
        }
        DynamicObject row = build(base != null ? base : entity, values);
        if (row.getPkValue() == null) {
            row.set("id", newId());
        }
        synchronized (Store.class) {
            rows(entity).add(row);
        }
        row.getDataEntityState().setFromDatabase(true);
        return row;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject row, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            IDataEntityProperty p = row.getDataEntityType().getProperty(key);
            if (v instanceof JSONArray || v instanceof List) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(key);
                for (Object item : (List<Object>) v) {
                    DynamicObject r = rows.addNew();
                    if (item instanceof Map) {
                        fill(r, (Map<String, Object>) item);
                    } else {
                        r.set("fbasedataid", p instanceof MulBasedataProp
                            ? reference(((MulBasedataProp) p).getBaseEntityId(), item) : item);
                    }
                    if (r.getPkValue() == null) {
                        r.set("id", newId());
                    }
                }
            } else if (v instanceof JSONObject || v instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) v;
                if (p instanceof BasedataProp) {
                    row.set(key, m.get("id"));
                } else if (m.containsKey("entity")) {
                    row.set(key, reference((String) m.get("entity"), m.get("id")));
                } else {
                    DynamicObject nested = new DynamicObject(type(key));
                    fill(nested, m);
                    row.set(key, nested);
                }
            } else {
                row.set(key, convert(p, key, v));
            }
        }
    }

    /** Converts a scenario value to the type its property holds. */
    public static Object convert(IDataEntityProperty p, String key, Object v) {
        if (v == null || v instanceof Date) {
            return v;
        }
        if (p instanceof DateProp || (!(p instanceof TextProp) && v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}.*"))) {
            return date(v.toString());
        }
        if (p instanceof DecimalProp) {
            return new BigDecimal(v.toString());
        }
        if (p instanceof TextProp && (v instanceof Number || v instanceof Boolean)) {
            return v.toString();
        }
        if (p instanceof IntegerProp) {
            return Integer.valueOf(v.toString());
        }
        if (p instanceof LongProp) {
            return Long.valueOf(v.toString());
        }
        if (p instanceof BooleanProp) {
            return Boolean.valueOf(v.toString()) || "1".equals(v.toString());
        }
        if (v instanceof Integer && ("id".equals(key) || key.endsWith("id"))) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    public static Date date(String s) {
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String f : formats) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** The rows saved or deleted since the last reset, one line each, in order. */
    public static synchronized List<String> changes() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : CHANGES.entrySet()) {
            String entity = e.getKey().substring(0, e.getKey().indexOf('#'));
            String id = e.getKey().substring(e.getKey().indexOf('#') + 1);
            DynamicObject row = "deleted".equals(e.getValue()) ? null : find(entity, id);
            out.add(e.getValue() + " " + entity + " " + (row == null ? "{\"id\":" + id + "}" : toJson(row)));
        }
        return out;
    }

    public static synchronized void clearChanges() {
        CHANGES.clear();
    }

    /** A row as JSON text: references as their ids, entries as arrays. */
    public static String toJson(DynamicObject row) {
        return JSONObject.toJSONString(toMap(row), com.alibaba.fastjson.serializer.SerializerFeature.WriteDateUseDateFormat,
            com.alibaba.fastjson.serializer.SerializerFeature.MapSortField);
    }

    static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> m = new java.util.TreeMap<>();
        for (Map.Entry<String, Object> e : row.hostValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> list = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    list.add(toMap(r));
                }
                v = list;
            } else {
                v = plain(v);
            }
            m.put(e.getKey(), v);
        }
        return m;
    }

    /** A combo field; "combo:1=Year,2=Month" declares its items as value=caption pairs. */
    static ComboProp comboProp(String name, String items) {
        ComboProp prop = new ComboProp(name);
        if (items != null) {
            List<kd.bos.entity.ValueMapItem> list = new ArrayList<>();
            for (String item : items.split(",")) {
                String[] pair = item.split("=", 2);
                list.add(new kd.bos.entity.ValueMapItem(null, pair[0].trim(),
                    new kd.bos.dataentity.entity.LocaleString(pair.length > 1 ? pair[1].trim() : pair[0].trim())));
            }
            prop.setComboItems(list);
        }
        return prop;
    }

    /** The entities that hold rows. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(DATA.keySet());
    }

    /** A new object of the entity filled from scenario values (entries and references too), not stored. */
    public static DynamicObject build(String entity, Map<String, Object> values) {
        DynamicObject row = new DynamicObject(type(entity));
        fill(row, values);
        return row;
    }

    /** The items of combo fields given in metadata as "comboItems": {"field": {"value": "name"}}. */
    private static void comboItems(MainEntityType type, JSONObject combos) {
        if (combos == null) {
            return;
        }
        for (String field : combos.keySet()) {
            if (type.getProperty(field) instanceof ComboProp) {
                List<kd.bos.entity.ValueMapItem> items = new ArrayList<>();
                combos.getJSONObject(field).forEach((value, name) -> items.add(
                    new kd.bos.entity.ValueMapItem(null, value, new kd.bos.dataentity.entity.LocaleString(String.valueOf(name)))));
                ((ComboProp) type.getProperty(field)).setComboItems(items);
            }
        }
    }
}
