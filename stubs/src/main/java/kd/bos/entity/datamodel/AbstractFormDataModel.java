// Stand-in for the platform's form data model: one data entity of the form's type. Header fields
// are set on the entity; entry fields on the current (or given) row of their entry. A change made
// outside beginInit/endInit is reported to the view, which fires propertyChanged on its plug-ins.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;

/**
 * Holds one data entity in memory and routes each field key either to the header or to the current
 * or given row of its entry. Unlike the platform's model, it has no page cache or plug-in service
 * registry behind it.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    /** Host hook: who hears committed value changes. */
    public interface ChangeListener {
        void propertyChanged(PropertyChangedArgs args);
    }

    protected final MainEntityType type;
    protected DynamicObject dataEntity;
    protected final Map<String, Integer> currentRows = new HashMap<>();
    protected int initDepth;
    protected boolean dataChanged;
    protected ChangeListener listener;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored here, so the same entity comes back either way, entries
        // included. The platform's model uses the flag to decide whether entry rows are loaded
        // into the returned entity.
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        dataEntity.set("id", 0L); // new data's key is 0L until it is saved
        currentRows.clear();
    }

    @Override
    public void createNewData(DynamicObject data) {
        dataEntity = data;
        currentRows.clear();
    }

    /** The entry that holds a field, or null for a header field. */
    protected String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        String entry = entryOf(key);
        return entry == null ? null : ((EntryProp) type.getProperty(entry)).getItemType().getProperty(key);
    }

    protected DynamicObject holder(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        return getEntryRowEntity(entry, rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject holder = holder(key, rowIndex);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject holder = holder(key, rowIndex);
        if (holder == null) {
            return;
        }
        IDataEntityProperty p = holder.getDataEntityType().getProperty(key);
        if (p instanceof MulBasedataProp && value instanceof java.util.Collection) {
            value = ((java.util.Collection<?>) value).toArray();
        }
        Object old = holder.get(key);
        Object oldPlain = plain(old);
        Object stored = value;
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            stored = Store.reference(((BasedataProp) p).getBaseEntityId(), value);
        } else if (p instanceof MulBasedataProp && value instanceof Object[]) {
            DynamicObjectCollection rows = (DynamicObjectCollection) holder.get(key);
            rows.clear();
            for (Object o : (Object[]) value) {
                rows.addNew().set("fbasedataid", o instanceof DynamicObject ? o
                    : Store.reference(((MulBasedataProp) p).getBaseEntityId(), o));
            }
            stored = rows;
        } else if (p != null && value != null && !(value instanceof DynamicObject)) {
            stored = Store.convert(p, key, value);
        }
        holder.set(key, stored);
        if (Objects.equals(oldPlain, plain(stored))) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            holder.getDataEntityState().hostChanged(holder.getDataEntityType().getProperty(key));
        }
        if (holder == getDataEntity() && p != null) {
            changedKeys.add(p.getName());
        }
        if (initDepth == 0 && listener != null) {
            int row = rowIndex;
            String entry = entryOf(key);
            if (entry != null && row < 0) {
                row = getEntryCurrentRowIndex(entry);
            }
            IDataEntityProperty prop = holder.getDataEntityType().getProperty(key);
            listener.propertyChanged(new PropertyChangedArgs(prop,
                new ChangeData[] {new ChangeData(entry == null ? 0 : row, holder, old, holder.get(key))}));
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObjectCollection) {
            java.util.List<Object> values = new java.util.ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                values.add(row.containsProperty("fbasedataid") ? plain(row.get("fbasedataid")) : row.getPkValue());
            }
            return values;
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int rowIndex) {
        setValue(key, id, rowIndex);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        IDataEntityProperty p = getProperty(key);
        if (p instanceof BasedataProp) {
            for (DynamicObject row : Store.rows(((BasedataProp) p).getBaseEntityId())) {
                if (number.equals(row.getString("number"))) {
                    setValue(key, row);
                    return;
                }
            }
        }
        setValue(key, null);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return getEntryRowCount(entryKey) > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = rows.addNew();
        if (rows.getDynamicObjectType().getProperty("seq") != null) {
            added.set("seq", rows.size());
        }
        currentRows.put(entryKey, rows.size() - 1);
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row);
        currentRows.put(entryKey, rows.size() - 1);
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = createNewEntryRow(entryKey);
        }
        return created;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        return createNewEntryRow(entryKey, rowIndex, null);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        if (rowListener != null && !rowListener.beforeDeleteRow(entryKey, rowIndexes)) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> gone = new ArrayList<>();
        for (int i : rowIndexes) {
            if (i >= 0 && i < rows.size()) {
                gone.add(rows.get(i));
            }
        }
        rows.removeAll(gone);
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        if (rowListener != null && !rowListener.beforeDeleteRow(entryKey,
            java.util.stream.IntStream.range(0, getEntryRowCount(entryKey)).toArray())) {
            return;
        }
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i : rowIndexes) {
            if (i > 0 && i < rows.size()) {
                DynamicObject r = rows.remove(i);
                rows.add(i - 1, r);
            }
        }
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int k = rowIndexes.length - 1; k >= 0; k--) {
            int i = rowIndexes[k];
            if (i >= 0 && i < rows.size() - 1) {
                DynamicObject r = rows.remove(i);
                rows.add(i + 1, r);
            }
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean isInitialized() {
        return initDepth == 0;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            changedKeys.clear();
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * Does nothing in this stub. The platform's model writes its current data to the page cache
     * here.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public <T> T getService(Class<T> type) {
        // Only IBaseDataService is served, and any other class gives null in this stub. The
        // platform's model also returns its other registered services.
        if (type == kd.bos.service.IBaseDataService.class) {
            return type.cast(kd.bos.host.Host.baseDataService());
        }
        return null;
    }

    /** The type of an entry's rows. */
    public DynamicObjectType entryType(String entryKey) {
        return getEntryEntity(entryKey).getDynamicObjectType();
    }

    /** Adds one entry row per row of the setter, filling its fields in order. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] created = new int[setter.getCount()];
        for (int r = 0; r < setter.getCount(); r++) {
            int row = createNewEntryRow(entryKey);
            created[r] = row;
            for (int f = 0; f < setter.getFields().size(); f++) {
                setValue(setter.getFields().get(f), setter.getRow(r)[f], row);
            }
        }
        return created;
    }

    /** Inserts a new row (or the given one) at rowIndex. */
    @Override
    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(rowIndex, rows.size()));
        rows.add(at, row != null ? row : new DynamicObject(rows.getDynamicObjectType()));
        currentRows.put(entryKey, at);
        dataChanged = true;
        return at;
    }

    private final java.util.Set<String> changedKeys = new java.util.LinkedHashSet<>();

    /** The header fields changed since the data was last marked unchanged, less those marked not business-changed. */
    public String getChangeDesc() {
        DynamicObject data = getDataEntity();
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (String k : changedKeys) {
            IDataEntityProperty p = data.getDataEntityType().getProperty(k);
            if (p == null || data.getDataEntityState().isBizChanged(p.getOrdinal())) {
                keys.add(k);
            }
        }
        return keys.isEmpty() ? "" : "单据头：" + String.join("、", keys);
    }

    /** Host hook: who is asked before entry rows are deleted (false keeps them). */
    public interface RowListener {
        boolean beforeDeleteRow(String entryKey, int[] rowIndexes);
    }

    protected RowListener rowListener;

    public void setRowListener(RowListener rowListener) {
        this.rowListener = rowListener;
    }

    /** Sets a field of a row of a subentry; a field of a plain entry row ignores the parent row. */
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        // parentRowIndex is ignored here, so the row index counts over the entry's own rows. The
        // platform's model picks among the subentry rows under that parent row.
        setValue(key, value, rowIndex);
    }
}
