// Product observer: collects the problems that an update strategy reports.
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.ArrayList;
import java.util.List;

public class ErrorResultObserver {

    private final List<UpdateErrorResult> errorList = new ArrayList<>(4);

    public void update(UpdateErrorResult result) {
        errorList.add(result);
    }

    public List<UpdateErrorResult> getErrorList() {
        return errorList;
    }
}
