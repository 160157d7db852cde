// Stand-in for the payroll library's rule content (kept as JSON): its conditions and how they
// combine: "and" (all), "or" (any) or "custom" (a logic text over the 1-based condition numbers).
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;

public class RuleConditionInfo {
    private String conditionExpressType = "and";
    private String conditionExpress;
    private List<ConditionInfo> conditionList = new ArrayList<>();

    public String getConditionExpressType() {
        return conditionExpressType;
    }

    public void setConditionExpressType(String conditionExpressType) {
        this.conditionExpressType = conditionExpressType;
    }

    public String getConditionExpress() {
        return conditionExpress;
    }

    public void setConditionExpress(String conditionExpress) {
        this.conditionExpress = conditionExpress;
    }

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    /** The logic as text: the custom logic, else the condition numbers joined with AND or OR. */
    public String getConditionExpressStr() {
        if ("custom".equals(conditionExpressType)) {
            return conditionExpress == null ? "" : conditionExpress;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; conditionList != null && i <= conditionList.size(); i++) {
            if (i > 1) {
                sb.append("or".equals(conditionExpressType) ? " OR " : " AND ");
            }
            sb.append(i);
        }
        return sb.toString();
    }
}
