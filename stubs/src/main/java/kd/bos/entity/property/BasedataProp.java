// Stand-in for the platform's base data reference property: the stored id is resolved to the
// referenced row of getBaseEntityId() in the host store when read.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.host.Store;

public class BasedataProp extends DynamicComplexProperty {
    protected String baseEntityId;
    protected LocaleString displayNameLocale;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        this.name = name;
        this.baseEntityId = baseEntityId;
        this.propertyType = kd.bos.dataentity.entity.DynamicObject.class;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        return complexType != null ? complexType : Store.type(baseEntityId);
    }

    public LocaleString getDisplayName() {
        return displayNameLocale != null ? displayNameLocale : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayNameLocale = displayName;
    }
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
