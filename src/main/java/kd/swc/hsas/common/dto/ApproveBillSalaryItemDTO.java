// Statistics of one salary item over the calculation results of an approval bill: how many
// results hold zero for it, how many hold another value, out of how many results in all.
package kd.swc.hsas.common.dto;

import java.io.Serializable;

public class ApproveBillSalaryItemDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private long itemId;
    private String itemFieldCode;
    private int totalItemAccount;
    private int zeroItemAccount;
    private int otherItemAccount;

    public ApproveBillSalaryItemDTO() {
    }

    public ApproveBillSalaryItemDTO(long id, long itemId, String itemFieldCode, int totalItemAccount) {
        this.id = id;
        this.itemId = itemId;
        this.itemFieldCode = itemFieldCode;
        this.totalItemAccount = totalItemAccount;
    }

    public long getItemId() {
        return itemId;
    }

    public String getItemFieldCode() {
        return itemFieldCode;
    }

    public int getTotalItemAccount() {
        return totalItemAccount;
    }

    public void setTotalItemAccount(int totalItemAccount) {
        this.totalItemAccount = totalItemAccount;
    }

    public int getZeroItemAccount() {
        return zeroItemAccount;
    }

    public void setZeroItemAccount(int zeroItemAccount) {
        this.zeroItemAccount = zeroItemAccount;
    }

    public int getOtherItemAccount() {
        return otherItemAccount;
    }

    public void setOtherItemAccount(int otherItemAccount) {
        this.otherItemAccount = otherItemAccount;
    }
}
