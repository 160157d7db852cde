// Stand-in for the payroll library's thread pools: in the host run a task runs at once on the calling thread.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.Executor;
import kd.bos.threads.ThreadPools;

public final class SWCThreadPoolFactory {
    private static final Executor INLINE = Runnable::run;

    private SWCThreadPoolFactory() {
    }

    public static Executor getCommonExportThreadpool() {
        return INLINE;
    }

    public static Executor getCalresultExportNewThreadpool() {
        return task -> ThreadPools.executeOnce("calresult-export", task);
    }

    public static Executor getTaxPersonRecordExportThreadPool() {
        return INLINE;
    }

    public static Executor getTaxWithholdExportThreadPool() {
        return INLINE;
    }

    public static Executor getImportPrepareThreadPool() {
        return INLINE;
    }

    public static Executor getImportHanddataThreadPool() {
        return INLINE;
    }

    public static Executor getPayrolltaskOpThreadpool() {
        return INLINE;
    }

    /** The pool of history data integration: its tasks run at once on the calling thread. */
    public static java.util.concurrent.ExecutorService getHisdataIntegrateThreadpool() {
        return com.google.common.util.concurrent.MoreExecutors.newDirectExecutorService();
    }
}
