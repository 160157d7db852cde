/*
 * Tax-side reads of a payroll calculation task: loads the task as a CalPayRollTaskEntity and
 * collects the tax categories whose import/export templates serve a given scene.
 */
package kd.swc.hsas.business.cntax;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import java.util.LinkedHashSet;
import kd.swc.hsas.business.cntax.entity.CalRuleEntity;
import kd.swc.hsas.business.cntax.entity.TaxCategoryEntity;
import kd.swc.hsas.business.cntax.entity.TaxGroupEntity;

/**
 * Builds a CalPayRollTaskEntity from one task row and, through loadCalRule, attaches the rule
 * version the task points to, with the tax categories of that rule's salary items.
 * collectTaxCategoryIds works on its own: it unions the categories named directly by the scene's
 * enabled templates with every category of the tax groups those templates name. The methods share
 * no state; each query opens its own SWCDataServiceHelper, so they can be called in any order.
 */
public class PayRollTaskTaxHelper {

    /**
     * Returns the task, or null for a null or zero id and for a task that does not exist. A task
     * without a calculation rule gives an entity whose getCalRuleEntityV is null.
     */
    public static CalPayRollTaskEntity loadTaxTaskEntity(Long calTaskId) {
        // Zero counts as unset, so an empty reference returns null without a query.
        if (calTaskId == null || calTaskId == 0L) {
            return null;
        }
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask")
            .queryOne("id,number,name,taxstartdate,taxenddate,payrolldate,calrulev", calTaskId);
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
        // The period stays null when the task has no tax start date, because formatting needs a
        // date; otherwise it is the year followed by the two-digit month.
        if (task.getDate("taxstartdate") != null) {
            entity.setTaxPeriod(SWCDateTimeUtils.format(task.getDate("taxstartdate"), "yyyyMM"));
        }
        // Only the reference's id is taken here; the rule is read again by its own query. A
        // referenced rule that no longer exists also leaves getCalRuleEntityV null.
        DynamicObject ruleRef = task.getDynamicObject("calrulev");
        if (ruleRef != null) {
            entity.setCalRuleEntityV(loadCalRule(ruleRef.getLong("id")));
        }
        return entity;
    }

    /**
     * Tax categories of the enabled templates of the scene: a category template gives its
     * category, a group template gives every category of its tax group.
     */
    public static Set<Long> collectTaxCategoryIds(CalPayRollTaskEntity taskEntity, String sceneType, IFormView view) {
        Set<Long> categoryIds = new HashSet<>(16);
        // Beyond this null check the task is not read: sceneType alone selects the templates.
        if (taskEntity == null) {
            return categoryIds;
        }
        SWCDataServiceHelper tplHelper = new SWCDataServiceHelper("hsas_taxtemplate");
        QFilter filter = new QFilter("scenetype", "=", sceneType);
        filter.and("enable", "=", "1");
        DynamicObjectCollection tpls = tplHelper.queryOriginalCollection("taxcategory.id,taxgroup.id", new QFilter[]{filter});
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject tpl : tpls) {
            // An id of 0 means the reference is empty. One template can add both its category and
            // its group.
            if (tpl.getLong("taxcategory.id") != 0L) {
                categoryIds.add(tpl.getLong("taxcategory.id"));
            }
            if (tpl.getLong("taxgroup.id") != 0L) {
                groupIds.add(tpl.getLong("taxgroup.id"));
            }
        }
        // The group query runs only when some template names a group. The set keeps each id once,
        // so category 5, named directly and also found in group 7, appears a single time.
        if (!groupIds.isEmpty()) {
            SWCDataServiceHelper categoryHelper = new SWCDataServiceHelper("hsbs_taxcategory");
            DynamicObjectCollection categories = categoryHelper.queryOriginalCollection("id",
                new QFilter[]{new QFilter("taxgroup.id", "in", groupIds)});
            for (DynamicObject category : categories) {
                categoryIds.add(category.getLong("id"));
            }
        }
        return categoryIds;
    }

    private PayRollTaskTaxHelper() {
    }

    /**
     * Returns null when the rule row is missing; otherwise a rule entity whose category list may
     * be empty.
     */
    private static CalRuleEntity loadCalRule(long ruleId) {
        DynamicObject rule = new SWCDataServiceHelper("hsas_calrule").queryOne("id,trdtaxcalmethod,calruleitementry", ruleId);
        if (rule == null) {
            return null;
        }
        CalRuleEntity ruleEntity = new CalRuleEntity(ruleId, rule.getString("trdtaxcalmethod"));
        // The rule's tax categories are those of its salary items, each taken once.
        Set<Long> categoryIds = new LinkedHashSet<>(8);
        DynamicObjectCollection items = rule.getDynamicObjectCollection("calruleitementry");
        // Salary items without a tax category, and entries without a salary item, add nothing.
        if (items != null) {
            for (DynamicObject item : items) {
                DynamicObject salaryItem = item.getDynamicObject("salaryitem");
                DynamicObject category = salaryItem == null ? null : salaryItem.getDynamicObject("taxcategory");
                if (category != null) {
                    categoryIds.add(category.getLong("id"));
                }
            }
        }
        // With no categories, the second query is skipped and the rule keeps its empty list.
        if (categoryIds.isEmpty()) {
            return ruleEntity;
        }
        // The result is ordered by category number, not by the order in which the rule's entries
        // named the categories. Ids that no longer match a category row are dropped.
        DynamicObject[] categories = new SWCDataServiceHelper("hsbs_taxcategory").query(
            "id,number,name,taxableitemname,taxgroup.id,taxgroup.number,taxgroup.name",
            new QFilter[] {new QFilter("id", "in", categoryIds)}, "number asc");
        for (DynamicObject category : categories) {
            DynamicObject group = category.getDynamicObject("taxgroup");
            // A category without a tax group is kept, with a null group.
            TaxGroupEntity groupEntity = group == null ? null
                : new TaxGroupEntity(group.getLong("id"), group.getString("number"), group.getString("name"));
            ruleEntity.getTaxCategoryEntities().add(new TaxCategoryEntity(category.getLong("id"),
                category.getString("number"), category.getString("name"), category.getString("taxableitemname"), groupEntity));
        }
        return ruleEntity;
    }
}
