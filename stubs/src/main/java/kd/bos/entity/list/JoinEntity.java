// Stand-in for the platform's join entity of a query entity.
package kd.bos.entity.list;

public class JoinEntity {
    private final String entityName;
    private final String alias;
    private final String displayName;

    public JoinEntity(String entityName, String alias, String displayName) {
        this.entityName = entityName;
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }
}
