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

    protected boolean dbIgnore;
    protected boolean fieldEnableNull;

    /** A field kept only in the page's data, never stored. */
    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** A field that may stay empty (null) instead of taking its type's default. */
    public void setEnableNull(boolean enableNull) {
        this.fieldEnableNull = enableNull;
    }
}
