// Stand-in for the platform's information on a held distributed lock: its key.
package kd.bos.dlock;

public class DLockInfo {
    private final String key;

    public DLockInfo(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
