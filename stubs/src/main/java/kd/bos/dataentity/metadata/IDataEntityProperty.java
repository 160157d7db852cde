// Stand-in for the platform's property contract: a named property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    IDataEntityType getParent();

    /** Column alias of a stored field: its name. */
    default String getAlias() {
        return getName();
    }

    /** Position of the property in its entity type. */
    default int getOrdinal() {
        return getParent() == null ? -1 : getParent().getProperties().indexOf(this);
    }
}
