/*
 * Helper of the payroll list rules (hsas_callistrule): the readable text of a rule's conditions,
 * kept in rulecontentshow beside the rule content JSON.
 */
package kd.swc.hsas.business.callistrule;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;

public final class CalListRuleHelper {
    private CalListRuleHelper() {
    }

    /** Each condition as "parameter operator value" (the value's text when it has one), joined by "; ". */
    public static String getParamValues(String ruleContent) {
        if (SWCStringUtils.isEmpty(ruleContent)) {
            return "";
        }
        RuleConditionInfo rule = JSON.parseObject(ruleContent, RuleConditionInfo.class);
        List<String> parts = new ArrayList<>();
        for (ConditionInfo c : rule.getConditionList()) {
            String value = SWCStringUtils.isNotEmpty(c.getValueText()) ? c.getValueText() : c.getValue();
            parts.add(c.getParam() + " " + c.getOperator() + (value == null ? "" : " " + value));
        }
        return String.join("; ", parts);
    }
}
