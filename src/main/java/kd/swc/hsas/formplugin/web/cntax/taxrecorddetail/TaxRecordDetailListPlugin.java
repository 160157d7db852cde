/*
 * In the detail list, a click on a record's fail count opens that record's failure list instead of
 * the default link behaviour. The record is read again by id to check its failcount and get its
 * operatetype, then the failure list opens in a new tab filtered by the record id. Unlike the
 * detail form's view, no type filter is applied, so failures of every type are listed.
 */
package kd.swc.hsas.formplugin.web.cntax.taxrecorddetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 个税申报数据生成详情 list plugin
 */
public class TaxRecordDetailListPlugin extends SWCDataBaseList {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "failcount":
                // Cancelling keeps the platform from running its default hyperlink action for this
                // column.
                args.setCancel(true);
                // The focused row is the clicked row, so its primary key identifies the record to
                // open.
                Long focusRowPkId = (Long) getFocusRowPkId();
                openTaxRecordFailList(focusRowPkId);
                break;
            default:
                break;
        }
    }

    /**
     * 打开个税申报数据生成失败详情
     * @param taxRecordDetailId
     */
    private void openTaxRecordFailList(Long taxRecordDetailId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxrecorddetail");
        QFilter filter = new QFilter("id", "=", taxRecordDetailId);
        DynamicObject taxRecordDetail = helper.queryOriginalOne("id,failcount,caltask.name,operatetype", new QFilter[]{filter});
        // If no record matches the id, nothing is opened.
        if (SWCObjectUtils.isEmpty(taxRecordDetail)) {
            return;
        }
        //失败人数
        long failCount = taxRecordDetail.getLong("failcount");
        //失败人数为0，不打开
        if (failCount == 0) {
            return;
        }
        String caption = ResManager.loadKDString("个税申报数据生成失败详情","TaxRecordDetailFormPlugin_2","swc-hsas-formplugin");
        //报送类型
        String operateType = taxRecordDetail.getString("operatetype");
        // 打开详情列表
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("hsas_taxrecordfail");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setCaption(caption);
        listShowParameter.setHasRight(true);
        List<QFilter> filters = new ArrayList<>(1);
        // Only the record id is filtered, so all failure types for the record appear in one list.
        filters.add(new QFilter("taxrcddetailid", "=", taxRecordDetailId));
        listShowParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        listShowParameter.setCustomParam("operateType", operateType);
        CalStepHelper.setPageDrawer(getView(), listShowParameter);
        getView().showForm(listShowParameter);
    }
}
