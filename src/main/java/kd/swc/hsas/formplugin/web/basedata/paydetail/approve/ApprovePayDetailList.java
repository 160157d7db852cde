/*
 * Narrows and reorders the columns of a pay detail list, and handles clicks on the calculation
 * task number link. When the form is opened with an "approvepaydetail" custom parameter,
 * getApproveTplSetViewInfo turns that comma-separated value into lowercase field keys, and
 * beforeCreateListColumns keeps only matching columns, in the parameter's order. Without the
 * parameter the columns are left as created.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.approve;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang.StringUtils;

public final class ApprovePayDetailList extends SWCDataBaseList {

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<String> approvePayDetailList = getApproveTplSetViewInfo();

        if (approvePayDetailList == null) {
            return;
        }

        // 过滤掉多余的列, 并且根据模板的设置定义列的顺序
        List<IListColumn> columns = args.getListColumns();
        // Field keys are compared case-sensitively against the lowercased parameter entries, so a
        // column whose key has uppercase letters is always dropped.
        columns.removeIf(iListColumn -> !approvePayDetailList.contains(iListColumn.getListFieldKey()));
        List<IListColumn> newColumns = new ArrayList<>(10);

        // The outer loop follows the parameter order and seq counts up from 0. Example: parameter
        // "Name,Number" gives ["name","number"]; of columns number, name and amount, amount is
        // removed, name gets seq 0 and number gets seq 1. A key listed twice adds the same column
        // object twice, and its seq ends as the later value.
        int seq = 0;
        for (String approvePayDetailSet : approvePayDetailList) {
            for (IListColumn listColumn : columns) {
                if (approvePayDetailSet.equals(listColumn.getListFieldKey())) {
                    listColumn.setSeq(seq++);
                    newColumns.add(listColumn);
                }
            }
        }
        args.setListColumns(newColumns);
    }

    /**
     * 获取需要显示的字段
     *
     * @return 需要显示的字段列表
     */
    private List<String> getApproveTplSetViewInfo() {
        // A missing or empty parameter returns null, which the caller takes as "keep every
        // column".
        String approvePayDetail = (String) this.getView().getFormShowParameter().getCustomParam("approvepaydetail");

        if (StringUtils.isEmpty(approvePayDetail)) {
            return null;
        }

        // Entries are split on commas without trimming, so " name" keeps its space and matches no
        // column.
        String[] approvePayDetailArr = approvePayDetail.split(",");
        List<String> approvePayDetailList = new ArrayList<>(10);
        for (String approvePayDetailStr : approvePayDetailArr) {
            approvePayDetailList.add(approvePayDetailStr.toLowerCase());
        }

        return approvePayDetailList;
    }

    /**
     * 列表点击方法
     *
     * @param args 点击参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (SWCStringUtils.equals("caltask_number", args.getHyperLinkClickEvent().getFieldName())) {
            // The default link action is cancelled; only this field is handled here.
            args.setCancel(true);
            IListView listview = (IListView) getView();
            // The focused row's primary key is used as the pay detail id when querying
            // hsas_paydetail.
            Long enrollId = (Long) listview.getFocusRowPkId();

            SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
            String selectProperties = "caltask.id";
            DynamicObject payDetail = payDetailHelper.queryOne(selectProperties, enrollId);
            // If no pay detail matches, the click does nothing.
            if (payDetail == null) {
                return;
            }
            Long taskId = payDetail.getLong(selectProperties);
            CalPayrollTaskHelper.openCalPersonListView(this, taskId);
        }
    }
}
