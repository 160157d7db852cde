// Stand-in for the platform's property contract: a named property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends java.io.Serializable {
    String getName();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    IDataEntityType getParent();

    /** Column alias of a stored field: its name. */
    default String getAlias() {
        return getName();
    }

    default boolean isDbIgnore() {
        return false;
    }

    /** The caption of the property; its name when none is set. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }

    /** The position of this property in its type. */
    default int getOrdinal() {
        return getParent() == null ? -1 : getParent().getProperties().indexOf(this);
    }
}
