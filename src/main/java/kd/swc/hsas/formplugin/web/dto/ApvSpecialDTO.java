// One row of the special approval rule's approver view entry: the scheme name shown as a tab and the
// scheme entry it points at. Read from the JSON the template page passes to the dialog.
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;

public class ApvSpecialDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String apvspecialschename;
    private String apvspecialschentry;

    public String getApvspecialschename() {
        return apvspecialschename;
    }

    public void setApvspecialschename(String apvspecialschename) {
        this.apvspecialschename = apvspecialschename;
    }

    public String getApvspecialschentry() {
        return apvspecialschentry;
    }

    public void setApvspecialschentry(String apvspecialschentry) {
        this.apvspecialschentry = apvspecialschentry;
    }
}
