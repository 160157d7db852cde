// Stand-in for the platform's database access: ids are drawn from the host store's id sequence.
package kd.bos.db;

import kd.bos.host.Store;

public final class DB {
    private DB() {
    }

    /** A new globally unique id. */
    public static long genGlobalLongId() {
        return Store.newId();
    }
}
