/*
 * Receives the progress of a batch operation on payroll calculation tasks and opens the board
 * that shows it.
 */
package kd.swc.hsas.business.cal.service.calperson;

import java.util.Map;

import kd.bos.form.IFormView;

public interface ProcessHandler {

    /**
     * Adds the success and failure counts of one processed part of a task.
     */
    void update(int successCount, int failCount, String traceId, Long calPayRollTaskId);

    /**
     * Opens the progress board; param carries "closeCallBack" and the context JSON
     * "calPayRollTaskContext".
     */
    void open(IFormView view, String caption, Map<String, Object> param);
}
