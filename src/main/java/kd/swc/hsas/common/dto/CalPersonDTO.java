// Link between a calculation person and an approval bill that holds it: id is the bill id.
package kd.swc.hsas.common.dto;

import java.io.Serializable;

public class CalPersonDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long calPersonId;

    public CalPersonDTO(Long id, Long calPersonId) {
        this.id = id;
        this.calPersonId = calPersonId;
    }

    public Long getId() {
        return id;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }
}
