/*
 * One pickable item of a tax import/export template (a salary item or a third-party tax field),
 * kept in the page cache as JSON between the template wizard steps.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

public class TaxImportExportTemplateItemDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;

    public TaxImportExportTemplateItemDTO() {
    }

    public TaxImportExportTemplateItemDTO(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
