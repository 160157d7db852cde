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
    private final java.util.Set<Integer> bizUnchanged = new java.util.HashSet<>();

    /** Marks the property at this ordinal as changed (true) or not (false) for the business. */
    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizUnchanged.remove(ordinal);
        } else {
            bizUnchanged.add(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return !bizUnchanged.contains(ordinal);
    }
}
