// Stand-in for the platform's selected field of a query entity.
package kd.bos.entity.mulentities;

public class QuerySelectField {
    private String alias;
    private String displayName;

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public QuerySelectField() {
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public kd.bos.dataentity.entity.LocaleString getLocaleDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(displayName);
    }
}
