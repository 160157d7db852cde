/*
 * Loads a payroll calculation task (hsas_calpayrolltask) together with its calculation rule
 * version and the tax categories of that rule's salary items, as the serializable
 * CalPayRollTaskEntity that the tax declaration pages pass around.
 */
package kd.swc.hsas.business.cntax;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsas.business.cntax.entity.CalRuleEntity;
import kd.swc.hsas.business.cntax.entity.TaxCategoryEntity;
import kd.swc.hsas.business.cntax.entity.TaxGroupEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class PayRollTaskTaxHelper {

    private PayRollTaskTaxHelper() {
    }

    /**
     * Returns null for a null or zero id and for a task that does not exist. A task without a
     * calculation rule gives an entity whose getCalRuleEntityV is null.
     */
    public static CalPayRollTaskEntity loadTaxTaskEntity(Long taskId) {
        if (taskId == null || taskId == 0L) {
            return null;
        }
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask")
            .queryOne("id,number,name,taxstartdate,taxenddate,payrolldate,calrulev", taskId);
        if (task == null) {
            return null;
        }
        CalPayRollTaskEntity entity = new CalPayRollTaskEntity();
        entity.setId(task.getLong("id"));
        entity.setNumber(task.getString("number"));
        entity.setName(task.getString("name"));
        entity.setTaxStartDate(task.getDate("taxstartdate"));
        entity.setTaxEndDate(task.getDate("taxenddate"));
        entity.setPayrollDate(task.getDate("payrolldate"));
        DynamicObject ruleRef = task.getDynamicObject("calrulev");
        if (ruleRef != null) {
            entity.setCalRuleEntityV(loadCalRule(ruleRef.getLong("id")));
        }
        return entity;
    }

    private static CalRuleEntity loadCalRule(long ruleId) {
        DynamicObject rule = new SWCDataServiceHelper("hsas_calrule").queryOne("id,trdtaxcalmethod,calruleitementry", ruleId);
        if (rule == null) {
            return null;
        }
        CalRuleEntity ruleEntity = new CalRuleEntity(ruleId, rule.getString("trdtaxcalmethod"));
        // The rule's tax categories are those of its salary items, each taken once.
        Set<Long> categoryIds = new LinkedHashSet<>(8);
        DynamicObjectCollection items = rule.getDynamicObjectCollection("calruleitementry");
        if (items != null) {
            for (DynamicObject item : items) {
                DynamicObject salaryItem = item.getDynamicObject("salaryitem");
                DynamicObject category = salaryItem == null ? null : salaryItem.getDynamicObject("taxcategory");
                if (category != null) {
                    categoryIds.add(category.getLong("id"));
                }
            }
        }
        if (categoryIds.isEmpty()) {
            return ruleEntity;
        }
        DynamicObject[] categories = new SWCDataServiceHelper("hsbs_taxcategory").query(
            "id,number,name,taxableitemname,taxgroup.id,taxgroup.number,taxgroup.name",
            new QFilter[] {new QFilter("id", "in", categoryIds)}, "number asc");
        for (DynamicObject category : categories) {
            DynamicObject group = category.getDynamicObject("taxgroup");
            TaxGroupEntity groupEntity = group == null ? null
                : new TaxGroupEntity(group.getLong("id"), group.getString("number"), group.getString("name"));
            ruleEntity.getTaxCategoryEntities().add(new TaxCategoryEntity(category.getLong("id"),
                category.getString("number"), category.getString("name"), category.getString("taxableitemname"), groupEntity));
        }
        return ruleEntity;
    }
}
