// Stand-in for the platform's base field property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    protected LocaleString displayNameLocale;
    protected boolean mustInput;

    public LocaleString getDisplayName() {
        return displayNameLocale != null ? displayNameLocale : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayNameLocale = displayName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
