/*
 * A tax category (hsbs_taxcategory) with its income item name and its tax group; the row it was
 * read from can be kept beside it for fields the constructor does not take.
 */
package kd.swc.hsas.business.cntax.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxCategoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;
    private final String taxableItemName;
    private final TaxGroupEntity taxGroup;
    private transient DynamicObject taxCategoryDyn;

    public TaxCategoryEntity(Long id, String number, String name, String taxableItemName, TaxGroupEntity taxGroup) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.taxableItemName = taxableItemName;
        this.taxGroup = taxGroup;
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

    public String getTaxableItemName() {
        return taxableItemName;
    }

    public TaxGroupEntity getTaxGroup() {
        return taxGroup;
    }

    public DynamicObject getTaxCategoryDyn() {
        return taxCategoryDyn;
    }

    public void setTaxCategoryDyn(DynamicObject taxCategoryDyn) {
        this.taxCategoryDyn = taxCategoryDyn;
    }
}
