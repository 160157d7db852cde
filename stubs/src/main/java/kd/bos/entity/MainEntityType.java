// Stand-in for the platform's main entity type: the type of one stored entity (form or base data).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {
    private LocaleString displayName;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
    /** The fields of the entity by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getFields() {
        return getAllFields();
    }
    /** The main org field that the form metadata names ("mainOrg"), or null. */
    public String getMainOrg() {
        kd.bos.host.Metadata.FormMeta meta = kd.bos.host.Metadata.form(getName());
        return meta == null ? null : meta.raw.getString("mainOrg");
    }

    /** A copy of this type with its own property list, so properties added to it stay off this one. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(name);
        copy.properties.addAll(properties);
        copy.parent = parent;
        copy.displayName = displayName;
        return copy;
    }

    /** Rebuilds the property lookups; the host looks properties up by name, so there is nothing to build. */
    public void createPropIndexs() {
    }

    /** The app an entity belongs to: the prefix of its number, as in "hsas" for "hsas_calperson". */
    public String getAppId() {
        return name != null && name.contains("_") ? name.substring(0, name.indexOf('_')) : name;
    }

    /** The entity and its entries by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(name, this);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp
                && ((kd.bos.entity.property.EntryProp) p).getItemType() instanceof EntityType) {
                all.put(p.getName(), (EntityType) ((kd.bos.entity.property.EntryProp) p).getItemType());
            }
        }
        return all;
    }
}
