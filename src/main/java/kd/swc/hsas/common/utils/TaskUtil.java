/*
 * Ids and shared progress records of export tasks. Each task's progress sits in the app cache
 * "SWC_CALTABLE_<taskId>" under "progressInfo", next to the entries the exporting page puts there.
 */
package kd.swc.hsas.common.utils;

import java.util.Locale;
import java.util.UUID;

import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

public final class TaskUtil {
    private TaskUtil() {
    }

    /**
     * A new export task id, unique for every call.
     */
    public static String getExportTaskID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Records the counts and progress on the info and stores it for the task.
     */
    public static void addTaskInfoToCache(CalTableExportProgressInfo info, int totalCount, double progress,
                                          int completeCount, String taskId) {
        info.setTotalCount(totalCount);
        info.setProgress(progress);
        info.setCompleteCount(completeCount);
        SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", taskId)).put("progressInfo", info);
    }
}
