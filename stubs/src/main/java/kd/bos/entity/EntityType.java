// Stand-in for the platform's entity type: a DynamicObjectType with field lookup by key.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** All fields of this type and its entries, keyed by field name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                collect(((kd.bos.entity.property.EntryProp) p).getItemType(), all);
            } else {
                all.put(p.getName(), p);
            }
        }
    }

    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        return p != null ? p : getAllFields().get(name);
    }

    /** This type and its entries' types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp
                && ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType() instanceof EntityType) {
                all.putAll(((EntityType) ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType()).getAllEntities());
            }
        }
        return all;
    }

    /** The caption of the type: its name unless set. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
