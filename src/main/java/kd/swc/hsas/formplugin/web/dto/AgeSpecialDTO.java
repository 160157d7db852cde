// One row of the special approval rule's agent view entry: the scheme name shown as a tab and the
// scheme entry it points at. Read from the JSON the template page passes to the dialog.
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;

public class AgeSpecialDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String agespecialschename;
    private String agespecialschentry;

    public String getAgespecialschename() {
        return agespecialschename;
    }

    public void setAgespecialschename(String agespecialschename) {
        this.agespecialschename = agespecialschename;
    }

    public String getAgespecialschentry() {
        return agespecialschentry;
    }

    public void setAgespecialschentry(String agespecialschentry) {
        this.agespecialschentry = agespecialschentry;
    }
}
