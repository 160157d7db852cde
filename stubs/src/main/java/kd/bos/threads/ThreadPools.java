// Stand-in for the platform's thread pools: the host runs pooled work on the calling thread, so a
// run finishes before the launcher prints it; a failure is logged as the pool would log it.
package kd.bos.threads;

import kd.bos.host.Host;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Host.log("pool " + name, "failed", String.valueOf(e.getMessage()));
        }
    }
}
