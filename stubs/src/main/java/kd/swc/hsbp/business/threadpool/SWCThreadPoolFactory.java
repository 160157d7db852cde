// Stand-in for the payroll library's thread pools: each runs its work on the calling thread.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.Executor;

import kd.bos.threads.ThreadPools;

public final class SWCThreadPoolFactory {
    private SWCThreadPoolFactory() {
    }

    public static Executor getCalresultExportNewThreadpool() {
        return task -> ThreadPools.executeOnce("calresult-export", task);
    }
}
