/*
 * Progress of a batch operation on a task's calculation persons, kept in the app cache while the
 * batches run: the persons in all, those done so far, and one message per person that failed.
 */
package kd.swc.hsas.business.progress;

import java.util.ArrayList;
import java.util.List;

public class CalPersonOPProgressInfo {
    private int total;
    private int finish;
    private List<String> failList = new ArrayList<>(10);

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public List<String> getFailList() {
        return failList;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }
}
