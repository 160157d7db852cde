// Stand-in for the platform's transaction handle: a rollback mark is logged (the host store keeps no undo).
package kd.bos.db.tx;

import kd.bos.host.Host;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
        Host.log("tx", "rollback", null);
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
