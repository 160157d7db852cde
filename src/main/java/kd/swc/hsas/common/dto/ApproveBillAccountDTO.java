// Item statistics of an approval bill: the number of calculation results and, keyed by item field
// code followed by item id (e.g. "salaryitem15"), the statistics of each salary item.
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApproveBillAccountDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long approveBillId;
    private int totalItemAccount;
    private Map<String, ApproveBillSalaryItemDTO> approveBillSalaryItemDTOMap;

    public ApproveBillAccountDTO() {
        this(0, new LinkedHashMap<>(16));
    }

    public ApproveBillAccountDTO(int totalItemAccount, Map<String, ApproveBillSalaryItemDTO> approveBillSalaryItemDTOMap) {
        this.totalItemAccount = totalItemAccount;
        this.approveBillSalaryItemDTOMap = approveBillSalaryItemDTOMap;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public int getTotalItemAccount() {
        return totalItemAccount;
    }

    public void setTotalItemAccount(int totalItemAccount) {
        this.totalItemAccount = totalItemAccount;
    }

    public Map<String, ApproveBillSalaryItemDTO> getApproveBillSalaryItemDTOMap() {
        return approveBillSalaryItemDTOMap;
    }

    public void setApproveBillSalaryItemDTOMap(Map<String, ApproveBillSalaryItemDTO> approveBillSalaryItemDTOMap) {
        this.approveBillSalaryItemDTOMap = approveBillSalaryItemDTOMap;
    }
}
