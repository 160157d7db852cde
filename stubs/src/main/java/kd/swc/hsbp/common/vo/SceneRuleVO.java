// Stand-in for the payroll library's rule of a payroll scene group: a calculation style, whether
// business items are attached ("1") and those business items.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;

public class SceneRuleVO {
    private String attachcondition;
    private Long calcstyle;
    private List<Long> bizItems = new ArrayList<>();

    public String getAttachcondition() {
        return attachcondition;
    }

    public void setAttachcondition(String attachcondition) {
        this.attachcondition = attachcondition;
    }

    public Long getCalcstyle() {
        return calcstyle;
    }

    public void setCalcstyle(Long calcstyle) {
        this.calcstyle = calcstyle;
    }

    public List<Long> getBizItems() {
        return bizItems;
    }

    public void setBizItems(List<Long> bizItems) {
        this.bizItems = bizItems;
    }
}
