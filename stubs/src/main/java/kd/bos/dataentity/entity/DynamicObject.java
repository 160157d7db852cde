// Stand-in for the platform's DynamicObject: a row of an entity type. Values are kept by property
// name; setting a new name grows the type. Reading a base data property resolves its stored id to
// the referenced row of the host store; a dotted name ("org.id") walks through references.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return read(p);
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty ref = refOfIdName(name);
        if (ref != null) {
            Object v = values.get(ref.getName());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            if (head != null && "id".equals(rest)) {
                return head;
            }
        }
        // A name that is not a property, a stored value, an "_id" name of a base data property or
        // a dotted path that resolves gives null here, where the platform's row throws for a
        // property its type lacks.
        return null;
    }

    private Object read(IDataEntityProperty p) {
        String key = p.getName();
        Object v = values.get(key);
        if (p instanceof DynamicCollectionProperty) {
            if (!(v instanceof DynamicObjectCollection)) {
                DynamicObjectCollection rows = newRows((DynamicCollectionProperty) p);
                values.put(key, rows);
                v = rows;
            }
            return v;
        }
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            return Store.reference(((BasedataProp) p).getBaseEntityId(), v);
        }
        if (v == null && p instanceof DynamicProperty && !values.containsKey(key)) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        return v;
    }

    /** An empty collection of this object for a collection property: multi base data rows for a MulBasedataProp. */
    private DynamicObjectCollection newRows(DynamicCollectionProperty p) {
        return p instanceof kd.bos.entity.property.MulBasedataProp
            ? new MulBasedataDynamicObjectCollection(p.getItemType(), this)
            : new DynamicObjectCollection(p.getItemType(), this);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && refOfIdName(name) != null) {
            set(refOfIdName(name).getName(), value);
            return;
        }
        // An unknown name grows the type with a new property, and every row sharing this type
        // object then has it too; the platform's row throws instead of adding a property.
        if (p == null) {
            if (value instanceof DynamicObjectCollection) {
                p = new DynamicCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType());
            } else if (value instanceof DynamicObject) {
                p = new DynamicComplexProperty(name, ((DynamicObject) value).getDynamicObjectType());
            } else {
                p = new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass());
            }
            type.addProperty(p);
        }
        name = p.getName();
        if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection own = newRows((DynamicCollectionProperty) p);
            own.addAll(rows);
            value = own;
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public long getLong(String name) {
        return toBig(get(name)).longValue();
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(String name) {
        return toBig(get(name)).intValue();
    }

    public int getInt(IDataEntityProperty p) {
        return getInt(p.getName());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return getBoolean(p.getName());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return toBig(v);
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return getBigDecimal(p.getName());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public Date getDate(IDataEntityProperty p) {
        return getDate(p.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        // Where the name holds no collection, an empty one is made and set under it, adding the
        // property if needed; on the platform an unknown name throws.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        set(name, rows);
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    /** Host access to the raw values, without resolving references. */
    public Map<String, Object> hostValues() {
        return values;
    }

    static BigDecimal toBig(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof DynamicObject) {
            return toBig(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** The base data property that a name such as "org_id" stands for (its id), or null. */
    private IDataEntityProperty refOfIdName(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p instanceof BasedataProp ? p : null;
    }

    /** The value of the property at this index of the type, as text. */
    public String getString(int index) {
        Object v = get(index);
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
            : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v == null ? null : v.toString();
    }
}
