/*
 * A tax group (hsbs_taxgroup) as the tax declaration pages carry it: id, number and name.
 */
package kd.swc.hsas.business.cntax.entity;

import java.io.Serializable;

public class TaxGroupEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;

    public TaxGroupEntity(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
