// The approver view entry of a special approval rule, as the list of its rows.
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApvSpecialEntryDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ApvSpecialDTO> apvSpecialDTOList = new ArrayList<>(10);

    public List<ApvSpecialDTO> getApvSpecialDTOList() {
        return apvSpecialDTOList;
    }

    public void setApvSpecialDTOList(List<ApvSpecialDTO> apvSpecialDTOList) {
        this.apvSpecialDTOList = apvSpecialDTOList;
    }
}
