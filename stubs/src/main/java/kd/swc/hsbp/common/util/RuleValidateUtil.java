// Stand-in for the payroll library's check of a rule's conditions (JSON of a RuleConditionInfo):
// at least one condition, each with a parameter, an operator and (unless it tests for null) a
// value, and a custom logic that cites only existing conditions with balanced brackets.
package kd.swc.hsbp.common.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;
import kd.swc.hsbp.common.vo.RuleValidateInfo;

public final class RuleValidateUtil {
    private RuleValidateUtil() {
    }

    public static RuleValidateInfo validCondition(String ruleContent) {
        RuleValidateInfo info = new RuleValidateInfo();
        RuleConditionInfo rule = SWCStringUtils.isEmpty(ruleContent) ? null : JSON.parseObject(ruleContent, RuleConditionInfo.class);
        List<ConditionInfo> conditions = rule == null ? null : rule.getConditionList();
        if (conditions == null || conditions.isEmpty()) {
            info.addMsg("请设置参数条件。");
            return info;
        }
        for (int i = 0; i < conditions.size(); i++) {
            ConditionInfo c = conditions.get(i);
            String op = c.getOperator();
            if (SWCStringUtils.isEmpty(c.getParam()) || SWCStringUtils.isEmpty(op)) {
                info.addMsg(String.format("第%d行条件的入参字段或判断条件为空。", i + 1));
            } else if (!op.endsWith("null") && SWCStringUtils.isEmpty(c.getValue())) {
                info.addMsg(String.format("第%d行条件的比较值为空。", i + 1));
            }
        }
        validExpression(rule, info);
        return info;
    }

    public static void validExpression(RuleConditionInfo rule, RuleValidateInfo info) {
        if (!"custom".equals(rule.getConditionExpressType())) {
            return;
        }
        String express = rule.getConditionExpress() == null ? "" : rule.getConditionExpress();
        int depth = 0;
        for (char ch : express.toCharArray()) {
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0 || express.trim().isEmpty()) {
            info.addMsg("自定义逻辑的括号不匹配或为空。");
        }
        Matcher m = Pattern.compile("\\d+").matcher(express);
        int size = rule.getConditionList() == null ? 0 : rule.getConditionList().size();
        while (m.find()) {
            int n = Integer.parseInt(m.group());
            if (n < 1 || n > size) {
                info.addMsg(String.format("自定义逻辑引用了不存在的条件%d。", n));
            }
        }
    }
}
