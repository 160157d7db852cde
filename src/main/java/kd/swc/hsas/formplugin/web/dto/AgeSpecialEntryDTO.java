// The agent view entry of a special approval rule, as the list of its rows.
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AgeSpecialEntryDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<AgeSpecialDTO> ageSpecialDTOList = new ArrayList<>(10);

    public List<AgeSpecialDTO> getAgeSpecialDTOList() {
        return ageSpecialDTOList;
    }

    public void setAgeSpecialDTOList(List<AgeSpecialDTO> ageSpecialDTOList) {
        this.ageSpecialDTOList = ageSpecialDTOList;
    }
}
