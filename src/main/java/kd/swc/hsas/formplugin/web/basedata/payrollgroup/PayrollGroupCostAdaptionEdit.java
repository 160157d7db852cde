/*
 * Manages a payroll group's cost adaption choice. When cost is disabled, binding hides the costset
 * area. Otherwise binding copies the org into hrorg and loads the latest cost adaption mapped to
 * this record. A value the user picked earlier, kept in the page cache, takes precedence over that
 * mapping. Changing country or hrorg clears the choice, and the costadaption picker is filtered
 * through PayrollGrpHelper.setFilter.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payrollgrp.PayrollGrpHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 薪资核算组成本适配方案编辑页
 *
 */
public final class PayrollGroupCostAdaptionEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    public static final String HR_ORG = "hrorg";
    public static final String COST_SET = "costset";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (!CostHelper.isEnableCost()) {
            this.getView().setVisible(Boolean.FALSE, COST_SET);
            return;
        }
        // 设置成本核算组织
        long costOrgId = getView().getModel().getDataEntity().getLong("org.id");
        this.getModel().setValue(HR_ORG, costOrgId);
        this.getView().setVisible(Boolean.TRUE, COST_SET);

        // 设置成本适配关系
        Long pkId = (Long) this.getModel().getDataEntity().getPkValue();
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costadaptionmap");
        QFilter qFilter = new QFilter("mapobj.id", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // A new record has a pk of 0; on a history page the record id comes from the custom
        // parameter "id" instead.
        if (pkId == 0 && BaseDataHisHelper.isHisPage(this.getView())) {
            Object idObj = params.get("id");
            pkId = Long.valueOf(String.valueOf(idObj));
        }
        // With no record id there is no mapping to look up, so costadaption keeps its current
        // value.
        if (pkId == 0) {
            this.getModel().setDataChanged(false);
            return;
        }
        qFilter.and(new QFilter("source", "=", pkId));
        DynamicObject costAdaptionObj = serviceHelper.queryOne("hrorg,costadaption", new QFilter[] { qFilter },
                "modifytime desc");
        long costAdaptionId = 0;
        if (costAdaptionObj != null) {
            costAdaptionId = costAdaptionObj.getLong("costadaption.id");
        }
        // 若之前已修改过成本适配方案，优先使用缓存中的值
        String costAdaptionIdStr = this.getPageCache().get("costadaption");
        if (SWCStringUtils.isEmpty(costAdaptionIdStr)) {
            this.getModel().setValue("costadaption", costAdaptionId);

        } else {
            this.getModel().setValue("costadaption", Long.valueOf(costAdaptionIdStr));
        }
        // Resets the dirty flag so the values filled in during binding do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costAdaptionEdit = (BasedataEdit) this.getView().getControl("costadaption");
        costAdaptionEdit.addBeforeF7SelectListener(this);
        BasedataEdit hrOrgEdit = (BasedataEdit) this.getView().getControl(HR_ORG);
        hrOrgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if ("country".equals(propName) || HR_ORG.equals(propName)) {
            if (!CostHelper.isEnableCost()) {
                return;
            }
            // Changing country or hrorg invalidates the choice; the new id is cached under the
            // property name, or an empty string when cleared.
            this.getModel().setValue("costadaption", null);
            DynamicObject dy = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String idStr = "";
            if (dy != null) {
                idStr = dy.getString("id");
            }
            this.getPageCache().put(propName, idStr);
        } else if ("costadaption".equals(propName)) {
            DynamicObject costAdaptionDy = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String costAdaptionIdStr = "";
            if (costAdaptionDy != null) {
                costAdaptionIdStr = costAdaptionDy.getString("id");
            }
            this.getPageCache().put(propName, costAdaptionIdStr);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        switch (propertyName) {
            case "costadaption":
                PayrollGrpHelper.setFilter(event, this.getView());
                break;
        }
    }
}
