/*
 * The calculation rule version (hsas_calrule) that a payroll task uses, reduced to what the tax
 * declaration pages need: the third-party tax calculation method ("2" = direct connection to the
 * tax bureau) and the tax categories of the rule's salary items.
 */
package kd.swc.hsas.business.cntax.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalRuleEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String trdTaxCalMethod;
    private final List<TaxCategoryEntity> taxCategoryEntities = new ArrayList<>(4);

    public CalRuleEntity(Long id, String trdTaxCalMethod) {
        this.id = id;
        this.trdTaxCalMethod = trdTaxCalMethod;
    }

    public Long getId() {
        return id;
    }

    public String getTrdTaxCalMethod() {
        return trdTaxCalMethod;
    }

    public List<TaxCategoryEntity> getTaxCategoryEntities() {
        return taxCategoryEntities;
    }
}
