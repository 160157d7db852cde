// Stand-in for the platform's form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Contract only: the form's data entity and type, field values by key and row, creating, deleting
 * and moving entry rows, init state and the changed flag.
 */
public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int rowIndex);

    void setItemValueByNumber(String key, String number);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int rowIndex);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void deleteEntryData(String entryKey);

    void moveEntryRowsUp(String entryKey, int[] rowIndexes);

    void moveEntryRowsDown(String entryKey, int[] rowIndexes);

    void beginInit();

    void endInit();

    boolean isInitialized();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void createNewData();

    void createNewData(DynamicObject data);

    void updateCache();

    <T> T getService(Class<T> type);

    /** Text describing the unsaved changes. */
    String getChangeDesc();
    int createNewEntryRow(String entryKey, int rowIndex, DynamicObject row);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    void setValue(String key, Object value, int rowIndex, int parentRowIndex);

    /** A value of a row of an entry; the parent row matters only for sub-entries, which the host keeps flat. */
    default Object getValue(String key, int rowIndex, int parentRowIndex) {
        return getValue(key, rowIndex);
    }
}
