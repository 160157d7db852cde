/*
 * Shows one tax declaration data generation record with its failures grouped by failure type.
 * Before binding, it queries the failure records linked to this record, counts them per type and
 * rebuilds entryentity with one row per type; after binding it sets the title. The
 * donothing_viewfail operation opens, in a new tab, the failure list for this record limited to
 * the type of the selected row.
 */
package kd.swc.hsas.formplugin.web.cntax.taxrecorddetail;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxRecordFailTypeEnums;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 个税申报数据生成详情 form plugin
 */
public class TaxRecordDetailFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        loadFailDetailEntry();
    }

    @Override
    public void afterBindData(EventObject args) {
        super.afterBindData(args);
        // The title comes from getFormTitle, the same text used as the caption of the failure
        // list.
        getView().setFormTitle(new LocaleString(getFormTitle()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if (SWCStringUtils.equals(optKey, "donothing_viewfail")) {
            viewTaxRecordDetail();
        }
    }

    /**
     * 查看个税申报数据生成失败详情
     */
    private void viewTaxRecordDetail() {
        // 选中行的失败类型信息
        int index = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject editObj = getModel().getEntryRowEntity("entryentity", index);
        // When no entry row is focused the row entity is null and nothing is opened.
        if (null == editObj) {
            return;
        }
        String failType = editObj.getString("failtype");
        String operateType = getModel().getDataEntity().getString("operatetype");
        // 打开详情列表
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("hsas_taxrecordfail");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setCaption(getFormTitle());
        listShowParameter.setHasRight(true);
        List<QFilter> filters = new ArrayList<>(1);
        // Both filters apply together, so the list shows only this record's failures of the
        // selected row's type; a row showing type A with count 3 opens those 3 records.
        filters.add(new QFilter("taxrcddetailid", "=", getModel().getDataEntity().getLong("id")));
        filters.add(new QFilter("failtype", "=", failType));
        listShowParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        // The record's operatetype is forwarded as a custom parameter to the list page.
        listShowParameter.setCustomParam("operateType", operateType);
        // The parameter is passed through CalStepHelper.setPageDrawer with this view before it is
        // shown, as the list plugin also does.
        CalStepHelper.setPageDrawer(getView(), listShowParameter);
        getView().showForm(listShowParameter);
    }

    /**
     * 加载错误分录【按类型聚合】
     */
    private void loadFailDetailEntry() {
        // The stored failcount decides whether to load; a zero skips the query even if failure
        // records exist.
        int failCount = getModel().getDataEntity().getInt("failcount");
        //失败人数为0，不加载，如果没有id也不能加载
        if (failCount == 0) {
            return;
        }
        long taxRecordDetailId = getModel().getDataEntity().getLong("id");
        if (taxRecordDetailId == 0) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxrecordfail");
        QFilter filter = new QFilter("taxrcddetailid", "=", taxRecordDetailId);
        // Only id and failtype are fetched, which is all the grouping below needs.
        DynamicObjectCollection failColl = helper.queryOriginalCollection("id,failtype", new QFilter[]{filter});
        if (null == failColl || failColl.size() == 0) {
            return;
        }
        //聚合失败类型
        Map<String, Integer> errorMap = new HashMap<>();
        // Counts failures per type; for example records of types A, B, A give A→2 and B→1, which
        // become two entry rows.
        for (DynamicObject failObj : failColl) {
            String failType = failObj.getString("failtype");
            Integer count = errorMap.get(failType);
            if (null == count) {
                count = 1;
                errorMap.put(failType, count);
            } else {
                errorMap.put(failType, count + 1);
            }
        }
        //构造分录数据
        AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();
        // Wrapping the changes in beginInit/endInit makes the bulk row rebuild count as
        // initialization rather than user edits.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("entryfailcount");
        setter.addField("failreason");
        setter.addField("failtype");
        for (Map.Entry<String, Integer> entry : errorMap.entrySet()) {
            // Values in each row follow the addField order: count, localized reason from the
            // failure type enum, then the type code; rows come out in HashMap order, not a fixed
            // one.
            setter.addRow(new Object[]{entry.getValue(), TaxRecordFailTypeEnums.getEnumByCode(entry.getKey()).getI18nName().getLocaleString(), entry.getKey()});
        }
        //原分录数据删除
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        //重置分录后不标记为数据已修改
        getModel().setDataChanged(false);
    }

    /**
     * 获取表单标题
     */
    private String getFormTitle() {
        String operateType = getModel().getDataEntity().getString("operatetype");
        // The title is the same fixed localized text whatever the operate type.
        String title = ResManager.loadKDString("个税申报数据生成失败详情", "TaxRecordDetailFormPlugin_0", "swc-hsas-formplugin", new Object[0]);
        return title;
    }

}
