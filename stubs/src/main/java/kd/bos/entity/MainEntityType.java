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
}
