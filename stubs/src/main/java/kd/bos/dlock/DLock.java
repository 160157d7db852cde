// Stand-in for the platform's distributed lock: a named lock held by one holder at a time within
// the host run; closing it releases it.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public final class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the lock unless another holder has it; the host does not wait. */
    public boolean tryLock(long waitMillis) {
        synchronized (HELD) {
            locked = HELD.add(key);
            return locked;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    /** Who holds the named lock, or null when it is free. */
    public static DLockInfo getLockInfo(String key) {
        synchronized (HELD) {
            return HELD.contains(key) ? new DLockInfo(key) : null;
        }
    }
}
