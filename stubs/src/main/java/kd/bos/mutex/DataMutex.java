// Stand-in for the platform's data mutex: network locks on a record for an operation, held in memory
// for the host run with the user that took them.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Host;

public class DataMutex implements Closeable {
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    static {
        Host.onReset(LOCKS::clear);
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String entity, String dataId) {
        return entity + "/" + dataId;
    }

    /** Holder of the lock on the record ("userid", "opkey", "groupid"), or null. */
    public Map<String, String> getLockInfo(String dataId, String groupId, String entity) {
        synchronized (LOCKS) {
            Map<String, String> info = LOCKS.get(key(entity, dataId));
            return info == null ? null : new HashMap<>(info);
        }
    }

    /** Takes the lock for the current user; false when someone holds it already. */
    public boolean require(String dataId, String groupId, String entity, String opKey) {
        synchronized (LOCKS) {
            if (LOCKS.containsKey(key(entity, dataId))) {
                return false;
            }
            Map<String, String> info = new HashMap<>(4);
            info.put("userid", String.valueOf(Host.userId()));
            info.put("opkey", opKey);
            info.put("groupid", groupId);
            LOCKS.put(key(entity, dataId), info);
            Host.log("mutex", "lock", entity + " " + dataId + " " + opKey);
            return true;
        }
    }

    public boolean release(String dataId, String entity, String opKey) {
        synchronized (LOCKS) {
            boolean released = LOCKS.remove(key(entity, dataId)) != null;
            if (released) {
                Host.log("mutex", "release", entity + " " + dataId + " " + opKey);
            }
            return released;
        }
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
