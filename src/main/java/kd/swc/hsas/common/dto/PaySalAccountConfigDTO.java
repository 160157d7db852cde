/*
 * One special rule of a salary-payment account configuration, as kept in the edit form's page
 * cache: the rule's person-scope condition (JSON of a FilterCondition) and the pay rows of its
 * sub-entry, each row a map of sub-entry field to value (ids for base data fields).
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaySalAccountConfigDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private PayRuleDetailDTO payRuleDetailDTO;

    public PayRuleDetailDTO getPayRuleDetailDTO() {
        return payRuleDetailDTO;
    }

    public void setPayRuleDetailDTO(PayRuleDetailDTO payRuleDetailDTO) {
        this.payRuleDetailDTO = payRuleDetailDTO;
    }

    /**
     * The condition and the pay rows of one special rule.
     */
    public static class PayRuleDetailDTO implements Serializable {
        private static final long serialVersionUID = 1L;

        private String ruleContent;
        private List<Map<String, Object>> payRows = new ArrayList<>(10);

        public String getRuleContent() {
            return ruleContent;
        }

        public void setRuleContent(String ruleContent) {
            this.ruleContent = ruleContent;
        }

        public List<Map<String, Object>> getPayRows() {
            return payRows;
        }

        public void setPayRows(List<Map<String, Object>> payRows) {
            this.payRows = payRows;
        }
    }
}
