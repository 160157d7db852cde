// Stand-in for the platform's database access: new ids for table rows, drawn from the host store's id sequence.
package kd.bos.db;

import kd.bos.host.Store;

public final class DB {
    private DB() {
    }

    /** A new id for a row of the table. */
    public static long genLongId(String tableName) {
        return Store.newId();
    }
}
