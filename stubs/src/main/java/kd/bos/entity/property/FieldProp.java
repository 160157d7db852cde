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

    protected boolean dbIgnore;

    /** A field that is shown but not stored. */
    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }
    protected String alias;
    protected int ordinal;

    /** The column of the field in its table. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }
    private boolean fieldEnableNull;
    private int features;

    public void setEnableNull(boolean enableNull) {
        this.fieldEnableNull = enableNull;
    }

    public int getFeatures() {
        return features;
    }

    public void setFeatures(int features) {
        this.features = features;
    }
}
