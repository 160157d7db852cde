/*
 * Helper of the payroll group's cost settings: the cost adaption schemes (pcs_costadaption) a
 * group may pick are the enabled, audited ones of its cost org (hrorg) and its country.
 */
package kd.swc.hsas.business.payrollgrp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class PayrollGrpHelper {
    private PayrollGrpHelper() {
    }

    /** Limits the cost adaption pick list to the schemes of the page's cost org and country. */
    public static void setFilter(BeforeF7SelectEvent event, IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("org.id", "=", data.getLong("hrorg.id"));
        long countryId = data.getLong("country.id");
        if (countryId != 0L) {
            filter.and("country.id", "=", countryId);
        }
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        parameter.getListFilterParameter().setFilter(filter);
    }
}
