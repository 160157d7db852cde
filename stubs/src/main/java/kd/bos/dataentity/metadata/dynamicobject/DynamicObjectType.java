// Stand-in for the platform's dynamic entity type: a name and an ordered set of properties that
// grows when a value is set under a new name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    protected String name;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        properties.add(property);
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get("id");
        return p instanceof DynamicProperty ? (DynamicProperty) p : new DynamicSimpleProperty("id", Long.class);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Adds a simple property of the given value type and returns it. */
    public DynamicSimpleProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean readOnly) {
        // This stub ignores the default value and the read-only flag, so a property registered
        // here reports a null default and carries no read-only mark. The platform's
        // registerProperty keeps both on the new property.
        DynamicSimpleProperty property = new DynamicSimpleProperty(name, propertyType);
        addProperty(property);
        return property;
    }

    /** A new empty row of this type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
