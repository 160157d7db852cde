/*
 * Progress of one calculation table export: the floating background task, the finished file's
 * URL and the counts last recorded by TaskUtil.addTaskInfoToCache.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;

public class CalTableExportProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Id of the floating background task that runs the export; it stays null until set.
     */
    private String floatingTaskId;
    /**
     * The finished file's URL; it stays null until set, so a null value means no file has been
     * recorded yet.
     */
    private String url;
    /**
     * Each call to TaskUtil.addTaskInfoToCache overwrites this field, progress and completeCount
     * together, and then stores the info under the task's cache key.
     */
    private int totalCount;
    private double progress;
    private int completeCount;

    public String getFloatingTaskId() {
        return floatingTaskId;
    }

    public void setFloatingTaskId(String floatingTaskId) {
        this.floatingTaskId = floatingTaskId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }
}
