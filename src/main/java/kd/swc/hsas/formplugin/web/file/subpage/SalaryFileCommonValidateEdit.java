/*
 * Drives the salary item picker in an entry grid. When the display field salaryitemshow changes to
 * "1", it remembers the old display value and the focused row in the page cache, then opens an
 * hsbs_salaryitem list filtered for the current page. When the list closes, setRowValue writes the
 * chosen item's name, a mark of "1" and its id into the remembered row, or restores the old value
 * if nothing was chosen. Both paths end with PaySalarySettingHelper.rebuildData. Any other value
 * of salaryitemshow clears the item and stores that value in salaryitemmark.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * SalaryFileCommonValidateEdit.分录中薪酬项目的选择入口
 *
 */
public final class SalaryFileCommonValidateEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    private final static String SALARY_ITEM_SHOW = "salaryitemshow";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // The cast assumes the form has a basedata control keyed salaryitem; this plugin is
        // registered as its F7 listener.
        final BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl("salaryitem");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first change in the set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        if (SALARY_ITEM_SHOW.equals(fieldKey)) {
            Object newValue = changeData.getNewValue();
            // Only the exact string "1" opens the picker; any other new value, including null,
            // goes to the clearing branch.
            if ("1".equals(newValue)) {
                // Trimming the last 4 characters from salaryitemshow (14 chars) gives
                // "salaryitem", the callback id matched in closedCallBack.
                showF7SelectListForm(SALARY_ITEM_SHOW.substring(0, SALARY_ITEM_SHOW.length() - 4), "hsbs_salaryitem");
                // 将旧值放置在缓存中, 以便F7选择立刻关闭时, 则放置回显藏值
                Object oldValue = changeData.getOldValue();
                // A null old value is cached as null, and setRowValue writes that back to the
                // display field if the picker closes empty.
                this.getView().getPageCache().put(
                    "salaryitemmark"
                    , oldValue == null ? null : oldValue.toString());
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                // The focused entry row is cached as text; setRowValue parses it with
                // Integer.parseInt, so it must be present when the picker returns.
                final int index = proxy.getEntryState("entryentity").getFocusRow();
                this.getView().getPageCache().put(
                    "salaryitemIndex"
                    , String.valueOf(index));
            } else {
                // The writes are wrapped in beginInit/endInit, which keeps the clear and the mark
                // write from being handled as ordinary user edits.
                this.getModel().beginInit();
                // 清空薪酬项目值
                this.getModel().setValue("salaryitem", null);
                // 设置回显藏值
                this.getModel().setValue("salaryitemmark", newValue);
                this.getModel().endInit();
                // Refreshes the entry grid so the cleared values appear in the view.
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "salaryitem":
                // 获取返回的薪酬项目
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
                // A null or empty return is valid and means the list closed without a choice.
                setRowValue(selectedRows);
                break;
            default:
                break;
        }
    }

    /**
     * 显示列表选择框
     *
     * @param sign
     *            CloseCallBack标识
     * @param formId
     *            基础资料标识
     */
    private void showF7SelectListForm(final String sign, final String formId) {
        // 创建列表显示参数
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(formId, false);
        // 设置回调标识
        showParameter.setCloseCallBack(new CloseCallBack(this, sign));
        // 设置过滤条件
        String pageNumber = this.getView().getEntityId();
        // On hsas_costallot the list opens with no added filters.
        if (!SWCStringUtils.equals(pageNumber, "hsas_costallot")) {
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.add(SWCSalaryFileServiceHelper.filterSalaryItem(this.getModel()));
            pageSpecialFilter(qFilters);
            // The list of conditions is put back as a fresh filter parameter, so the picker opens
            // with them.
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }
        // 显示窗口
        this.getView().showForm(showParameter);
    }

    /**
     * 设置行的值
     *
     * @param selectedRows
     *            选中的行
     */
    private void setRowValue(ListSelectedRowCollection selectedRows) {
        // 当前选择的行的序号
        int salaryitemIndex = Integer.parseInt(this.getView().getPageCache().get("salaryitemIndex"));
        // No selection: the cached old value goes back into the display field of the remembered
        // row, and salaryitem is left as it was.
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getModel().beginInit();
            this.getModel().setValue(
                    SALARY_ITEM_SHOW
                    , this.getView().getPageCache().get("salaryitemmark")
                    , salaryitemIndex);
            this.getModel().endInit();
        } else {
            this.getModel().beginInit();
            // Only the first selected row is used.
            ListSelectedRow selectedRow = selectedRows.get(0);
            // 赋值, 刷新视图中的藏值内容
            this.getModel().setValue(
                    SALARY_ITEM_SHOW
                    , selectedRow.getName()
                    , salaryitemIndex);
            // 设置回显藏值
            this.getModel().setValue("salaryitemmark", "1", salaryitemIndex);
            // The display name, mark "1" and primary key all go to the row index cached when the
            // picker opened, not to the row that has focus now.
            this.getModel().setValue("salaryitem", selectedRow.getPrimaryKeyValue(), salaryitemIndex);
            this.getModel().endInit();
        }
        // Runs after both branches, so the page is rebuilt even when the picker closes empty.
        PaySalarySettingHelper.rebuildData(this.getView());
    }

    /**
     * 预置过滤参数
     *
     */
    private void pageSpecialFilter(List<QFilter> qFilters) {
        // Every non cost-allocation page gets three limits: status C, enabled, and data type shown
        // as amount.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter amountFilter = new QFilter("datatype.showtype", "=", "amount");
        qFilters.add(statusFilter);
        qFilters.add(enableFilter);
        qFilters.add(amountFilter);
        String pageNumber = this.getView().getEntityId();
        QFilter qFilter = new QFilter("isfixeditem", "=", "1");
        switch (pageNumber) {
            case "hsas_paysetting":
            case "hsas_paysettinghis_m":
                // On the two pay setting pages, items are also limited to the payout item ids from
                // the salary file's payroll group calculation rules.
                List<Long> payoutItemIdList = queryPayoutItemIdList();
                QFilter payoutItemFilter = new QFilter("id", "in", payoutItemIdList);
                qFilters.add(payoutItemFilter);
                // Removes whatever filter is first in the list. When the list started empty, that
                // is the condition added by filterSalaryItem in showF7SelectListForm.
                qFilters.remove(0);
                break;
            default:
                break;
        }
    }

    /**
     * 查询档案所属薪资核算组下各计算规则中的发薪项目ID
     *
     * @return
     */
    private List<Long> queryPayoutItemIdList() {
        // Returns null when the row has no salary file.
        DynamicObject salaryFile = (DynamicObject)this.getModel().getValue("salaryfile");
        if (salaryFile == null) {
            return null;
        }
        // The chain goes payroll group, then its scene calculation rules, then those rules' payout
        // item ids.
        Long payrollgroupId = salaryFile.getLong("payrollgroup.id");
        List<Long> calRuleIdList = queryCalRuleInGroup(payrollgroupId);
        List<Long> payOutItemIdList = queryPayOutItemIdList(calRuleIdList);
        return payOutItemIdList;
    }

    private List<Long> queryPayOutItemIdList(List<Long> calRuleIdList) {
        List<Long> payOutItemIdList = new ArrayList<>();
        SWCDataServiceHelper helper_calv = new SWCDataServiceHelper("hsas_calrule");
        String selectProperties = "calruleitementry.salaryitem,calruleitementry.ispayoutitem";
        // Rules are matched by boid, so every rule record sharing one of those base ids is read.
        QFilter filter_calv = new QFilter("boid", "in", calRuleIdList);
        QFilter[] filters = {filter_calv};
        DynamicObject[] calRuleVList = helper_calv.query(selectProperties, filters);
        for(DynamicObject rule:calRuleVList) {
            DynamicObjectCollection calruleitementry = rule.getDynamicObjectCollection("calruleitementry");
            for(DynamicObject entry:calruleitementry) {
                // Only entries flagged ispayoutitem count. Ids are not deduplicated, so item 5
                // flagged in two rules gives [5, 5].
                boolean ispayoutitem = entry.getBoolean("ispayoutitem");
                if(ispayoutitem) {
                    Long itemId = entry.getLong("salaryitem.id");
                    payOutItemIdList.add(itemId);
                }
            }
        }
        return payOutItemIdList;
    }

    private List<Long> queryCalRuleInGroup(Long payrollgroupId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        // Returns null for a group id that does not exist.
        boolean isExists = helper.isExists(payrollgroupId);
        // 核算组不存在时直接返回null
        if(!isExists) {
            return null;
        }
        String selectProperties = "payrollsceneentry.payrollscene";
        DynamicObject group = helper.queryOne(selectProperties, payrollgroupId);
        List<Long> ruleList = new ArrayList<>();
        DynamicObjectCollection fixedPeriodCalruleEntry = group.getDynamicObjectCollection("payrollsceneentry");
        // Each payroll scene entry adds its scene's calculation rule id, one per entry, in entry
        // order.
        for(DynamicObject col:fixedPeriodCalruleEntry) {
            Long defRuleId = col.getLong("payrollscene.calrule.id");
            ruleList.add(defRuleId);
        }
        return ruleList;
    }

}
