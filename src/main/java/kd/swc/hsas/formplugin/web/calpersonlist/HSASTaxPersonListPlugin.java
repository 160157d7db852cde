/*
 * Extends the tax person list form with four button operations, each of which opens a related page
 * in a new main tab. beforeDoOperation matches the operate key and dispatches to one of them. The
 * targets are the send-record list filtered by the task's tax start month, the tax result import
 * list filtered by tax period and tax categories, and the tax declaration list. The declaration
 * list is reached both when viewing person records and for withholding declaration. Every target
 * takes the payroll task from the current view's payrolltaskdataid custom parameter, and all but
 * the send-record list pass through CalStepHelper.setPageDrawer before showForm.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.swc.hsas.business.cntax.PayRollTaskTaxHelper;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.cntax.taxpersonrecord.GenTaxPersonRecordService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 个税人员列表
 */
public class HSASTaxPersonListPlugin extends SWCDataBaseEdit {

    private static final Log logger = LogFactory.getLog(HSASTaxPersonListPlugin.class);

    private static final String VIEW_TAX_PERSON_RECORD = "donothing_viewtaxpersonrecord";

    private static final String TAX_RESULT_IMPORT = "donothing_taxresultimport";

    private static final String TAX_WITHHOLD_DCL = "donothing_taxwithholddcl";

    private static final String DONOTHING_VIEWSENDRECORD = "donothing_viewsendrecord";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(optKey, VIEW_TAX_PERSON_RECORD)) {
            this.openTaxPersonRecordPage(args);
        } else if (SWCStringUtils.equals(optKey, TAX_RESULT_IMPORT)) {
            this.openTaxResultImportPage(args);
        } else if (SWCStringUtils.equals(optKey, TAX_WITHHOLD_DCL)) {
            this.openTaxWithholdDclPage(args);
        } else if (DONOTHING_VIEWSENDRECORD.equals(optKey)){
            this.openTaxTaskRecordPage();
        }
    }

    /**
     * Opens the hsas_taxdirecttaskrecord list filtered to the belonging period matching the
     * calculation task's tax start date.
     */
    private void openTaxTaskRecordPage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_taxdirecttaskrecord");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskObj = helper.queryOriginalOne("id,taxstartdate",
                new QFilter[] {new QFilter("id", "=", calTaskId)});
        QFilter periodFilter = null;
        // When the task cannot be loaded, the filter 1 != 1 matches no row, so the list opens
        // empty instead of showing every period.
        if (SWCObjectUtils.isEmpty(calTaskObj)) {
            periodFilter = new QFilter("1", "!=", 1);
        } else {
            Date taxStartDate = calTaskObj.getDate("taxstartdate");
            // Formatting to yyyyMM keeps only year and month, so any day within a month maps to
            // the same period value.
            periodFilter = new QFilter("belongperiod", "=", SWCDateTimeUtils.format(taxStartDate, "yyyyMM"));
        }
        filterList.add(periodFilter);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开个税结果导入界面
     *
     * @param args 点击按钮对象
     */
    private void openTaxResultImportPage(BeforeDoOperationEventArgs args) {
        // The import scene code is sent to the target page and also selects which tax categories
        // are collected.
        String sceneType = TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_taxresult");
        showParameter.setFormId("hsas_templatetablist_tax");
        Long payrollTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        showParameter.setCustomParam("calTaskId", payrollTaskId);
        showParameter.setCustomParam("sceneType", sceneType);

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 获取核算任务
        CalPayRollTaskEntity taskEntity = PayRollTaskTaxHelper.loadTaxTaskEntity(payrollTaskId);
        // Stops before opening anything when the task entity cannot be loaded, because the tab
        // name, page id and period filter all need it.
        if (taskEntity == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务信息查询失败。",
                    "HSASTaxPersonListPlugin_1", "swc-hsas-formplugin"));
            return;
        }
        Set<Long> taxCategoryIds = PayRollTaskTaxHelper.collectTaxCategoryIds(taskEntity,
            sceneType, this.getView());
        // A null or empty result is replaced by an empty set, so serialization and the taxcategory
        // filter receive a non-null collection.
        if (CollectionUtils.isEmpty(taxCategoryIds)) {
            taxCategoryIds = Sets.newHashSetWithExpectedSize(16);
        }
        // The set travels as a Base64 string made by SerializationUtils, so the receiving page
        // must decode it the same way.
        showParameter.setCustomParam("taxCategoryIds", SerializationUtils.serializeToBase64(taxCategoryIds));
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsas_taxresult");
        String caption = mainEntityType.getDisplayName().getLocaleValue();
        String type = ResManager.loadKDString("列表", "HSASTaxPersonListPlugin_3", "swc-hsas-formplugin");
        // The page id joins this page's id, the task id and a fixed suffix, so it is the same
        // every time one task's result list is opened.
        showParameter.setPageId(this.getView().getPageId() + "bill" + taskEntity.getId() + "taxresult");
        // The tab name is the entity display name, the localized word for list and the task name,
        // joined with a dash.
        showParameter.setCustomParam("tabName", caption + type + " - " + taskEntity.getName());
        showParameter.setCaption(caption);

        // 按税款所属期和个税类别过滤结果
        QFilter dateFilter = new QFilter("belongperiod", "=", taskEntity.getTaxPeriod());
        dateFilter.and("taxcategory", "in", taxCategoryIds);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(dateFilter);
        showParameter.setListFilterParameter(listFilterParameter);
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开个税申报记录界面
     *
     * @param args 事件对象
     */
    private void openTaxPersonRecordPage(BeforeDoOperationEventArgs args) {
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calRuleVid = (String) this.getView().getFormShowParameter().getCustomParam("calRuleVId");
        // When the mode looked up for the rule version is "2", hsas_taxpersonrecordquery opens
        // with isTaxDirect set. Any other or empty mode goes to the declaration list after a
        // record check.
        String trdTaxCalMode = GenTaxPersonRecordService.getTrdTaxCalModeByCalRuleVid(Long.valueOf(calRuleVid));
        if (SWCStringUtils.isNotEmpty(trdTaxCalMode) && "2".equals(trdTaxCalMode)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("hsas_taxpersonrecordquery");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setFormId("hsbp_standardlist_tab");
            listShowParameter.setCustomParam("calTaskId", String.valueOf(calTaskId));
            listShowParameter.setCustomParam("isTaxDirect", Boolean.TRUE);
            CalStepHelper.setPageDrawer(this.getView(), listShowParameter);
            this.getView().showForm(listShowParameter);
        } else {
            // A failed check cancels the operation and shows an error instead of opening the
            // declaration list.
            boolean checkTaxPersonRecord = GenTaxPersonRecordService.checkTaxPersonRecord(calTaskId);
            if (!checkTaxPersonRecord) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请退出当前页面后重试。",
                        "HSASTaxPersonListPlugin_2", "swc-hsas-formplugin"));
                return;
            }
            FormShowParameter showParameter = this.assembleTaxDeclareListPage();
            CalStepHelper.setPageDrawer(this.getView(), showParameter);
            this.getView().showForm(showParameter);
        }
    }

    private void openTaxWithholdDclPage(BeforeDoOperationEventArgs args) {
        // Reuses the declaration list page and adds formOp "taxwithholddcl". It also shares the
        // page id built for the person-record path.
        FormShowParameter showParameter = this.assembleTaxDeclareListPage();
        showParameter.setCustomParam("formOp", "taxwithholddcl");
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the hsas_taxdeclarelist parameter used by both declaration entry points. The page id
     * is this page's id plus the task id and the suffix "taxpersonrecord".
     */
    private FormShowParameter assembleTaxDeclareListPage() {
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        String calTaskName = (String)this.getView().getFormShowParameter().getCustomParam("name");
        String preName = ResManager.loadKDString("个税申报列表", "HSASTaxPersonListPlugin_0",
            "swc-hsas-formplugin");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setPageId(this.getView().getPageId() + "bill" + calTaskId + "taxpersonrecord");
        showParameter.setCaption(preName + " - " + calTaskName);
        showParameter.setFormId("hsas_taxdeclarelist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The task id goes over as a string here, while the import page receives it as a Long.
        showParameter.setCustomParam("calTaskId", String.valueOf(calTaskId));
        showParameter.setHasRight(true);
        CalPayRollTaskEntity taskEntity = PayRollTaskTaxHelper.loadTaxTaskEntity(calTaskId);
        // Categories here are collected for the export scene, unlike the import scene used for the
        // tax result page.
        Set<Long> taxCategoryIds = PayRollTaskTaxHelper.collectTaxCategoryIds(taskEntity,
            TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode(), this.getView());
        showParameter.setCustomParam("taxCategoryIds", SerializationUtils.serializeToBase64(taxCategoryIds));
        return showParameter;
    }

}
