// Stand-in for the platform's row state: whether the row came from the store.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    private final java.util.Map<String, int[]> entryPages = new java.util.HashMap<>();

    private int[] page(String entryKey) {
        return entryPages.computeIfAbsent(entryKey, k -> new int[3]);
    }

    /** The first row of an entry's current page. */
    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        page(entryKey)[0] = startRowIndex;
    }

    public int getEntryStartRowIndex(String entryKey) {
        return page(entryKey)[0];
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        page(entryKey)[1] = pageSize;
    }

    public int getEntryPageSize(String entryKey) {
        return page(entryKey)[1];
    }

    /** The number of rows of all pages of an entry. */
    public void setEntryRowCount(String entryKey, int rowCount) {
        page(entryKey)[2] = rowCount;
    }

    public int getEntryRowCount(String entryKey) {
        return page(entryKey)[2];
    }
    private final java.util.Set<String> bizChangedFields = new java.util.LinkedHashSet<>();

    /** The fields whose changes count as business changes. */
    public java.util.Set<String> getBizChangedFields() {
        return bizChangedFields;
    }

    private final java.util.Map<Integer, Boolean> bizChanged = new java.util.HashMap<>();

    private final java.util.List<kd.bos.dataentity.metadata.IDataEntityProperty> changedProperties =
        new java.util.ArrayList<>();

    /** Host: records that the user changed a property of the row. */
    public void hostChanged(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        if (property != null && !changedProperties.contains(property)) {
            changedProperties.add(property);
        }
        if (property != null) {
            bizChanged.put(property.getOrdinal(), Boolean.TRUE);
        }
    }

    /** The properties the user changed and that were not marked unchanged since. */
    public Iterable<kd.bos.dataentity.metadata.IDataEntityProperty> getBizChangedProperties() {
        java.util.List<kd.bos.dataentity.metadata.IDataEntityProperty> out = new java.util.ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : changedProperties) {
            if (Boolean.TRUE.equals(bizChanged.get(p.getOrdinal()))) {
                out.add(p);
            }
        }
        return out;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.put(ordinal, changed);
    }

    /** Whether the property at this ordinal still counts as changed for the business. */
    public boolean isBizChanged(int ordinal) {
        return !Boolean.FALSE.equals(bizChanged.get(ordinal));
    }
}
