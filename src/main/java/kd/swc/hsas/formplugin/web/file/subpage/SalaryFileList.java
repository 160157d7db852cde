/*
 * Runs the list page for salary file records of entity "hsas_salaryfile" by handling the
 * platform's list, toolbar, filter and dialog events. While the page shows historical versions, it
 * lets through only export, refresh and close operations, plus any key containing "ext". Delete
 * and pay-setting update work in two passes: the first request is cancelled and a confirmation
 * dialog opens, then the callback runs the operation again with the "isSecondConfirm" option set
 * so it goes through. Creating a tax file is checked in beforeDoOperation, and the dialog is
 * opened in afterDoOperation. Filter choices for payroll groups depend on an org id kept in the
 * page cache and on initArgs, which filterContainerInit saves so the search handler can rebuild
 * the choices.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCBaseConstants;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * List plugin for salary files; most overridden handlers call the SWCDataBaseList version first so
 * the shared base behaviour still runs.
 */
public final class SalaryFileList extends SWCDataBaseList {

    /**
     * Logger used on the audit exception path and in isNoPermBtnHide; LOGGER below traces
     * filtering and hyperlink clicks.
     */
    private static final Log log = LogFactory.getLog(SalaryFileList.class);

    /**
     * Holds the same text as the close callback id that openAddNewSingleTaxFile registers and
     * closedCallBack matches.
     */
    public final static String ADD_NEW_TAX = "addnewtax";

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    public final static String SWC_HSAS_FORM_PLUGIN = "swc-hsas-formplugin";
    private static final Log LOGGER = LogFactory.getLog(SalaryFileList.class);
    private static final String DATA_LIMIT_SHOW_PROCESS = "1000";
    /**
     * Operate option variable that marks an operation as re-invoked after its confirmation dialog;
     * an empty value means this is the first pass and a dialog must be shown.
     */
    private static final String ISSECONDCONFIRM = "isSecondConfirm";
    public static final String OP_DONOTHING_SALARYFILEHIS = "donothing_salaryfilehis";
    private static final String OP_DONOTHING_UPDATEPAYSETTING = "donothing_updatepaysetting";
    /**
     * Shared query helper for salary files, used when the certificate selection dialog returns.
     */
    private static final SWCDataServiceHelper FILE_SERVICE_HELPER = new SWCDataServiceHelper("hsas_salaryfile");

    /**
     * Key of the OK button; it is also the "opkey" value that the pay setting confirm dialog
     * returns when the user accepts.
     */
    private static final String BTNOK = "btnok";
    /**
     * Key of the list control whose selected rows beforeClick counts.
     */
    private static final String BILLLISTAP = "billlistap";

    /**
     * Saved by filterContainerInit so that filterContainerSearchClick can run it again; it stays
     * null until the filter container has been initialised once.
     */
    private FilterContainerInitArgs initArgs;

    /**
     * 个税档案新增权限
     **/
    private boolean hasTaxPerm(){
        // Used by beforeBindData to decide whether the tax file group is shown, and again just
        // before a tax file is created.
        return SalaryTaxFileRelViewHelper.hasTaxFileAddPerm();
    }


    /**
     * Replaces the data provider so that a select-all does not load every list column.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                // Keeps only the number, name, id and org.id fields; for example, a list with
                // number, name, org.id and a status column is cut down to the first three before
                // the superclass decides whether only primary keys are needed.
                List<ListField> listFields = getListFields().stream()
                    .filter(field -> SWCStringUtils.equals(field.getFieldName(), "number")
                        || SWCStringUtils.equals(field.getFieldName(), "name") || SWCStringUtils.equals(field.getFieldName(), "id")
                        || SWCStringUtils.equals(field.getFieldName(), "org.id")).collect(Collectors.toList());
                // Both the list fields and the key fields are narrowed, so the rows fetched for
                // the selection carry just these columns.
                setListFields(listFields);
                setKeyFields(listFields);

                return super.isOnlyPK4SelectedAllRows();
            }
        });
    }

    @Override
    public void registerListener(EventObject evt) {
        // Without this registration, clicks on the OK button would not reach beforeClick and the
        // 10000-row limit would not be enforced.
        addClickListeners(new String[] {BTNOK});

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // In a history-version list, editing, submit, audit and tax file buttons are hidden
        // because beforeDoOperation would cancel those operations anyway.
        boolean isCurrList = BaseDataHisHelper.isCurrList(this.getView());
        if (!isCurrList) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"deletehisbtn", "confirmchange",
                "listoperatecol", "hisoperation"});
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"newmainjobfile", "tblsubmit", "tblaudit", "baritemap", "baritemap4", "taxfilegroup", "baritemap1"});
        }
        // Columns are trimmed after the buttons have been hidden, using the same
        // current-or-history test.
        hideCol(args);

    }

    /**
     * Removes columns through the iterator so the list can be changed during the walk without a
     * ConcurrentModificationException.
     */
    private void hideCol(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columnList = args.getListColumns();
        Iterator<IListColumn> iterator = columnList.iterator();
        boolean isCurrList = BaseDataHisHelper.isCurrList(this.getView());
        // Audit setting of the salary file entity, read once per call.
        boolean needAudit = HRBaseDataConfigUtil.getAudit("hsas_salaryfile");
        while (iterator.hasNext()) {
            IListColumn col = iterator.next();
            String fieldKey = col.getListFieldKey();
            // In a current list with audit enabled, the salaryfile.status column is dropped;
            // filterContainerInit adds the matching status filter only when audit is off.
            if (needAudit && isCurrList) {
                if ("salaryfile.status".equals(fieldKey)) {
                    iterator.remove();
                }
            }
            // The versionsource column appears only in the current list, never in the history
            // list.
            if (!isCurrList) {
                if ("versionsource".equals(fieldKey)) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {

        // 中国计税开关
        boolean enableTaxCal = SalaryTaxFileRelViewHelper.enableTaxCal(SWCBaseConstants.COUNTRY_ID_CHINA);
        // Tax file creation needs both the China tax switch and the add permission; the combined
        // result is cached as the "hastaxfileperm" string.
        boolean hasPerm = this.hasTaxPerm();
        boolean noPermBtnHide = this.isNoPermBtnHide();

        getPageCache().put("hastaxfileperm", String.valueOf(enableTaxCal && hasPerm));
        // The group is hidden when tax calculation is off, when the page is opened as a lookup, or
        // when the user lacks permission and the app parameter asks for buttons without permission
        // to be hidden. For example, with the switch on, no permission and the parameter false,
        // the cache holds "false" but the group stays visible.
        if (!enableTaxCal || ((ListShowParameter)this.getView().getFormShowParameter()).isLookUp()
                || (!hasPerm && noPermBtnHide)) {
            getView().setVisible(Boolean.FALSE, new String[]{"taxfilegroup"});
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();

        String operKey = formOperate.getOperateKey();
        // History-version lists allow only the read-only operations listed below.
        boolean isHisList = BaseDataHisHelper.isHisList(this.getView());
        List<String> hisOpList = new ArrayList<>(4);
        hisOpList.add("exportlistbyselectfields");
        hisOpList.add("exportdetails");
        hisOpList.add("export_from_list_hr");
        hisOpList.add("show_export_record_hr");
        hisOpList.add("refresh");
        hisOpList.add("close");
        // For example, "delete" is cancelled in a history list, while "exportdetails" or any key
        // containing "ext" continues.
        if (isHisList && !hisOpList.contains(operKey) && !operKey.contains("ext")) {
            args.setCancel(true);
            return;
        }

        String isDeleteConfirm;
        switch (operKey) {
            case "donothing_delete":
                // Sets the batch size to 1000 on both passes, so the real delete also runs in
                // batches of that size.
                getProgressBar(formOperate);
                isDeleteConfirm = formOperate.getOption().getVariableValue(ISSECONDCONFIRM, "");
                // First pass: the operation is cancelled and the confirm dialog opens;
                // confirmCallBack invokes it again with the variable set to "true", and that
                // second pass skips this block.
                if (SWCStringUtils.isEmpty(isDeleteConfirm)) {
                    args.setCancel(true);
                    String confirmMsg;
                    // The wording depends on whether salary files go through audit, so the user
                    // sees the outcome that matches the current configuration.
                    boolean needAudit = HRBaseDataConfigUtil.getAudit("hsas_salaryfile");
                    if (needAudit) {
                        confirmMsg = ResManager.loadKDString("\u5220\u9664\u6863\u6848\uff0c\u4f1a\u5220\u9664\u6863\u6848\u7684\u6240\u6709\u4fe1\u606f\uff0c\u6682\u5b58\u7684\u6863\u6848\u4f1a\u76f4\u63a5\u5220\u9664\uff0c\u5df2\u5ba1\u6838\u7684\u6863\u6848\u5c06\u7f6e\u4e3a\u5df2\u5e9f\u5f03\uff0c\u786e\u8ba4\u7ee7\u7eed\uff1f", "SalaryFileList_29",
                                SWC_HSAS_FORM_PLUGIN, new Object[0]);
                    } else {
                        confirmMsg = ResManager.loadKDString("\u5220\u9664\u6863\u6848\uff0c\u4f1a\u5c06\u6863\u6848\u7f6e\u4e3a\u5df2\u5e9f\u5f03\uff0c\u786e\u8ba4\u7ee7\u7eed\uff1f", "SalaryFileList_30", SWC_HSAS_FORM_PLUGIN,
                                new Object[0]);
                    }
                    // The callback id must match the one tested in confirmCallBack, or a confirmed
                    // delete would never run again.
                    ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("donothing_delete_confirm", this);
                    this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBack);
                }
                break;

            case OP_DONOTHING_SALARYFILEHIS:
                String caption = ResManager.loadKDString("\u85aa\u8d44\u6863\u6848\u5386\u53f2", "SalaryFileList_19", SWC_HSAS_FORM_PLUGIN, new Object[0]);
                // Opens the version history list in the tree-list form, shown as a drawer of the
                // current page.
                ListShowParameter showParam = BaseDataHisHelper.getOpenHisListPageParam(this.getView(), "hsas_salaryfileverhis", null, true, caption);
                showParam.setFormId("hsas_salaryfiletreelist");
                CalStepHelper.setPageDrawer(this.getView(), showParam);
                this.getView().showForm(showParam);
                break;
            case OP_DONOTHING_UPDATEPAYSETTING:
                String isSendConfirm = formOperate.getOption().getVariableValue(ISSECONDCONFIRM, "");
                // First pass only; the confirm form's close callback invokes the operation again
                // with the variable set to "btnok". The request is cancelled even when
                // openUpdatePaySettingConfirmForm stops early on a missing permission or a held
                // lock.
                if (SWCStringUtils.isEmpty(isSendConfirm)) {
                    openUpdatePaySettingConfirmForm();
                    args.setCancel(true);
                }
                break;

            // The checks run in this order: add permission, exactly one selected row, record still
            // exists, status not "E", payroll region is China, tax calculation enabled. Any
            // failure shows a message and cancels; otherwise afterDoOperation opens the tax file
            // dialog.
            case "donothing_newtaxfile":
                if (!hasTaxPerm()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u201c\u4e2a\u7a0e\u6863\u6848\u201d\u7684\u201c\u65b0\u589e\u201d\u6743\u9650\u3002",
                            "SalaryFileTaxAddNewPlugin_34", SWC_HSAS_FORM_PLUGIN, new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
                            "SalaryFileTaxAddNewPlugin_37", SWC_HSAS_FORM_PLUGIN, new Object[0]));
                    args.setCancel(true);
                } else if (selectedRows.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u4e0d\u652f\u6301\u6279\u91cf\u521b\u5efa\u4e2a\u7a0e\u6863\u6848\uff0c\u8bf7\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u3002",
                            "SalaryFileTaxAddNewPlugin_14", SWC_HSAS_FORM_PLUGIN, new Object[0]));
                    args.setCancel(true);
                } else {
                    // 校验数据状态
                    Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                    // The record is read again from the database instead of relying on the list
                    // row, so a file removed since the list was loaded is caught here.
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
                    DynamicObject dynamicObject = serviceHelper.queryOne(primaryKeyValue);
                    if (dynamicObject == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u6240\u9009\u85aa\u8d44\u6863\u6848\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                                "SalaryFileTaxAddNewPlugin_20", SWC_HSAS_FORM_PLUGIN, new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    String status = dynamicObject.getString("status");
                    // Files in status "E" are refused; the status caption is looked up in the
                    // entity's combo metadata so the message shows the localized name instead of
                    // the code.
                    if ("E".equals(status)) {
                        String statusDesc = "";
                        ComboProp statusProp = (ComboProp)dynamicObject.getDataEntityType().getProperties().get("status");
                        List<ValueMapItem> comboItems = statusProp.getComboItems();
                        // The loop keeps the caption of the last combo item whose value matches;
                        // statusDesc stays empty if none matches.
                        for (ValueMapItem comboItem : comboItems) {
                            if (comboItem.getValue().equals(status)) {
                                statusDesc = comboItem.getName().getLocaleValue();
                            }
                        }
                        this.getView().showErrorNotification(
                                String.format(Locale.ROOT, ResManager.loadKDString("\u85aa\u8d44\u6863\u6848\u72b6\u6001\u4e3a%s\uff0c\u4e0d\u5141\u8bb8\u65b0\u589e\u4e2a\u7a0e\u6863\u6848\u3002",
                                        "SalaryFileTaxAddNewPlugin_21", SWC_HSAS_FORM_PLUGIN, new Object[0]), statusDesc));
                        args.setCancel(true);
                        return;
                    }
                    // 只能中国
                    long regionId = dynamicObject.getLong("payrollregion.id");
                    if (!SWCBaseConstants.COUNTRY_ID_CHINA.equals(regionId)) {
                        this.getView()
                                .showErrorNotification(ResManager.loadKDString("\u85aa\u8d44\u6863\u6848\u7684\u201c\u53d1\u85aa\u7ba1\u7406\u5c5e\u5730\u201d\u4e0d\u4e3a\u201c\u4e2d\u56fd\u201d\u65f6\uff0c\u4e0d\u80fd\u521b\u5efa\u4e2a\u7a0e\u6863\u6848\u3002",
                                        "SalaryFileList_28", SWC_HSAS_FORM_PLUGIN, new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    // Asks the tax service whether calculation is enabled for the file's payroll
                    // region, which has already passed the China check above.
                    Boolean calEnable  = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(regionId);
                    if(!calEnable){
                        // The region name is passed to MessageFormat as argument 0 of the loaded
                        // message.
                        this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("\u672a\u542f\u7528\u4e2d\u56fd\u4e2a\u7a0e\u4e91\u8ba1\u7b97\u670d\u52a1\uff0c\u4e0d\u80fd\u521b\u5efa\u4e2a\u7a0e\u6863\u6848\u3002",
                                "SalaryFileList_23", SWC_HSAS_FORM_PLUGIN, new Object[0]), dynamicObject.getLocaleString("payrollregion.name")));
                        args.setCancel(true);
                    }

                }
                break;
            default:
                break;
        }

        // Audit is handled outside the switch: batch size 1000, a non-empty selection, and a
        // certificate check on the selected files before the platform runs it.
        if ("audit".equals(formOperate.getOperateKey())) {
            formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1000));
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
                        "SalaryFileTaxAddNewPlugin_37", SWC_HSAS_FORM_PLUGIN, new Object[0]));
                args.setCancel(true);
            }
            // Skips the certificate check when the empty-selection test above has already
            // cancelled the operation.
            if (!args.isCancel()) {
                try {
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
                    // All selected primary keys go into one "in" filter, and the files are loaded
                    // with every select property of the entity.
                    QFilter filter =
                        new QFilter("id", "in", selectedRows.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList()));
                    QFilter[] filters = new QFilter[] {filter};
                    DynamicObject[] files = serviceHelper.query(SWCEntityServiceHelper.getSelectProperties(serviceHelper.getEntityName()), filters);
                    Map<String, Object> veryfiResult = PersonCertCommonHelper.verifyCert(Arrays.asList(files));
                    String message = (String)veryfiResult.get("message");
                    // The verify result must contain a "msg" map; the value "1" together with a
                    // non-empty message blocks the audit and opens the forbidden notice form.
                    String showMessageType = (String)((Map<String, Object>)veryfiResult.get("msg")).get("showMessageType");
                    if ("1".equals(showMessageType) && SWCStringUtils.isNotEmpty(message)) {
                        args.setCancel(true);
                        this.getView().showForm(
                                HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), (String)null, (String)null));
                    }

                } catch (KDBizException ex) {
                    log.error(ex);
                    args.setCancel(true);
                    this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), (String)null, ex.getMessage()));

                }
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // Nothing is changed when the event carries no filter list.
        if (qFilters == null) {
            return;
        }
        LOGGER.info("------------\u85aa\u8d44\u6863\u6848-\u8fc7\u6ee4----------------\u5165\u53c2\uff1a{}", setFilterEvent.getQFilters());
        // Removes the default HR filter that the base list adds, before the sort order is set.
        BaseDataHisHelper.removeDefaultHRQFilter(this.getView(), qFilters);
        // Rows are sorted by the employee org relation sort code, then number descending, then
        // history version descending, so the newest version of each number comes first.
        setFilterEvent.setOrderBy("empposorgrel.sortcode asc, number desc, hisversion desc");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        switch (operKey) {
            case "donothing_newmainjobfile":
                // Opens the add dialog once the platform has finished the placeholder operation;
                // closedCallBack then opens the saved file.
                openAddNewSingleSalaryFile("A");
                break;
            case "donothing_newtaxfile":
                // Opens the tax file dialog only if every check in beforeDoOperation passed and
                // the operation succeeded.
                if (opResult.isSuccess()) {
                    openAddNewSingleTaxFile();
                }
                break;
            case "donothing_delete":
                ((IEntityOperate)formOperate).setCancelRefresh(false);
                break;

            case OP_DONOTHING_UPDATEPAYSETTING:
                // Only successfully processed files are updated; the primary keys are expected to
                // be Long.
                if (!opResult.getSuccessPkIds().isEmpty()) {
                    List<Long> salaryFileList = opResult.getSuccessPkIds().stream().map(data -> (Long)data).collect(Collectors.toList());
                    UpdatePaySettingService service = new UpdatePaySettingService();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_paysettingupdateprog");
                    // The progress form is opened first with the file count, and its close
                    // callback "hsas_paysettingupdateprog" later opens the pay setting list.
                    service.openUpdatePaySettingProgress(salaryFileList.size(), this.getView(), closeCallBack);
                    // The flag was stored by closedCallBack before the operation was invoked
                    // again; a missing value gives false through Boolean.valueOf.
                    String isManuallyModify = getView().getPageCache().get("ismanuallymodify");
                    service.updatePaySetting(salaryFileList, this.getView().getPageId(), Boolean.valueOf(isManuallyModify));
                }
                // Cleared on every run so a later update does not pick up an old choice.
                this.getView().getPageCache().remove("ismanuallymodify");
                break;
            case "audit":
                // Shows the certificate warning or error tip after an audit finishes.
                SWCCertCommonHelper.showWarningOrErrorTip("/UHMBBGZQ65X", "hsas_salaryfile", this.getView());
                break;
            default:
                break;
        }

    }

    /**
     * Opens the pay setting confirm form only for a user with the update permission item and while
     * no batch update holds the app cache lock.
     */
    private void openUpdatePaySettingConfirmForm() {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPermByPermItemNum(userId,
                this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_salaryfile",
                "HRQXX0165");
        if (!hasPerm) {
            // 您没有“薪资档案”的“更新发放设置”权限。
            this.getView().showErrorNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u201c\u85aa\u8d44\u6863\u6848\u201d\u7684\u201c\u66f4\u65b0\u53d1\u653e\u8bbe\u7f6e\u201d\u6743\u9650\u3002",
                    "SalaryFileList_18", SWC_HSAS_FORM_PLUGIN, new Object[0]));
            return;
        }
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        // A value of "1" under "updatepaysettinglock" in the app cache means a batch update is
        // running, so a new one is refused with a tip.
        String updatStatus = appCache.get("updatepaysettinglock", String.class);
        if ("1".equals(updatStatus)) {
            // 发放设置批量更新中，请耐心等待。
            this.getView().showTipNotification(ResManager.loadKDString("\u53d1\u653e\u8bbe\u7f6e\u6279\u91cf\u66f4\u65b0\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002",
                    "SalaryFileList_17", SWC_HSAS_FORM_PLUGIN, new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("hsas_paysettingconfirm");
        // The callback id equals the form id, and that is the case closedCallBack handles to
        // continue the update.
        CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_paysettingconfirm");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Only sets the batch size variable on the operation option to "1000"; no progress bar is
     * created here.
     */
    private void getProgressBar(FormOperate formOperate) {
        OperateOption option = formOperate.getOption();
        option.setVariableValue("batchop_batchsize", "1000");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String caption = null;
        switch (itemKey) {
            // Sub-lists open in a new main tab through openSubPageList, and history lists open as
            // drawers of this page.
            case "paysetting":
                openSubPageList("hsas_paysetting", false);
                break;
            case "paysettinghis":
                // 薪资发放设置历史
                caption = ResManager.loadKDString("\u85aa\u8d44\u53d1\u653e\u8bbe\u7f6e\u5386\u53f2", "SalaryFileList_21", SWC_HSAS_FORM_PLUGIN, new Object[0]);
                ListShowParameter openHisListPageParam =
                    BaseDataHisHelper.getOpenHisListPageParam(this.getView(), "hsas_paysetting", null, false, caption);
                CalStepHelper.setPageDrawer(this.getView(), openHisListPageParam);
                this.getView().showForm(openHisListPageParam);
                break;
            case "itemgroup":
                openSubPageList("hsas_itemgrpcfg", false);
                break;
            case "itemgroupversion":
                // 项目资格组设置历史
                caption = ResManager.loadKDString("\u9879\u76ee\u8d44\u683c\u7ec4\u8bbe\u7f6e\u5386\u53f2", "SalaryFileList_20", SWC_HSAS_FORM_PLUGIN, new Object[0]);
                ListShowParameter openHisListPageParam1 =
                    BaseDataHisHelper.getOpenHisListPageParam(this.getView(), "hsas_itemgrpcfg", null, false, caption);
                CalStepHelper.setPageDrawer(this.getView(), openHisListPageParam1);
                this.getView().showForm(openHisListPageParam1);
                break;
            case "caltimerecordsetting":
                openSubPageList("hsas_caltimerecord", false);
                break;
            default:
                break;
        }

        // The key must end with a decimal count after the marker, e.g. "addcertto5000" becomes
        // 5000; a non-numeric suffix makes Integer.parseInt throw.
        if (itemKey.contains("addcertto")) {
            int num = Integer.parseInt(itemKey.split("addcertto")[1]);
            this.addCertToNum(num);
        }
        if (itemKey.equals("addcert")) {
            this.openAddCertF7();
        }
        if (itemKey.equals("querycertnum")) {
            // Passes an empty person list and shows the "certDetailMessage" text from the returned
            // msg map.
            List<Long> personIndexIds = new ArrayList<>(1);
            Map<String, Object> resultMap = PersonCertCommonHelper.verifyCertForApply(personIndexIds);
            Map<String, String> checkCountMap = (Map)resultMap.get("msg");
            this.getView().showMessage(checkCountMap.get("certDetailMessage"));
        }

        if (itemKey.contains("updatecert")) {
            // Calls the remote cert detail update with a fixed argument.
            SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSService", "updateCertDetail", new Object[] {"518"});
        }

        if (itemKey.contains("releaselock")) {
            String entityId = ((ListView)this.getView()).getBillFormId();
            String accountId = RequestContext.get().getAccountId();
            String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
            // Rebuilds the mutex cache key from account, entity and mutex group, e.g. account
            // "a1", entity "hsas_salaryfile" and group "g" give "a1_datalock_hsas_salaryfile_g".
            String type = accountId + "_datalock_" + entityId + "_" + groupId;
            DistributeSessionlessCache cache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dataMutex-pagecache", new DistributeCacheHAPolicy(true, true));
            ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
            // The empty-selection check comes after the key is built but before any entry is
            // removed.
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
                        "SalaryFileTaxAddNewPlugin_37", SWC_HSAS_FORM_PLUGIN, new Object[0]));
                return;
            }
            Object salaryFileId = selectedRows.get(0).getPrimaryKeyValue();
            // Removes only the first selected file's entry from the modify-lock cache; other
            // selected rows keep theirs.
            cache.remove(type, String.valueOf(salaryFileId));
        }

    }

    /**
     * Opens a modal multi-select lookup of salary files at 960x580 with permission checks on; the
     * selection returns through the "addcertCallBack" callback.
     */
    private void openAddCertF7() {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.setShowTitle(false);
        formShowParameter.setHasRight(true);
        formShowParameter.setBillFormId("hsas_salaryfile");
        formShowParameter.setLookUp(true);
        formShowParameter.setMultiSelect(true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addcertCallBack"));
        // 排除已存在证书明细的人员
        SWCDataServiceHelper certHelper = new SWCDataServiceHelper("hsbs_certdetail");
        // An empty filter array loads the pid of every cert detail row, so files of people who
        // already have one are kept out of the lookup.
        DynamicObject[] certDys = certHelper.query("pid", new QFilter[] {});
        Set<Long> certIds2 = Arrays.stream(certDys).map(dy -> dy.getLong("pid")).collect(Collectors.toSet());
        QFilter qFilter2 = new QFilter("employee.globalperson.id", "not in", certIds2);
        formShowParameter.getListFilterParameter().getQFilters().add(qFilter2);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Counts the existing cert detail rows and sends ids from count+1 to num in batches of at most
     * 4000; a copy is passed because the list is cleared after each send.
     */
    private void addCertToNum(int num) {
        List<Long> requireCertIds3 = new ArrayList<>(16);
        // 需要添加的id
        SWCDataServiceHelper certHelper = new SWCDataServiceHelper("hsbs_certdetail");
        int total = certHelper.count(new QFilter[]{});
        // For example, total 100 and num 9000 sends 101..4100, 4101..8100 and 8101..9000; if num
        // is not above total, nothing is sent.
        for (int i = total + 1; i <= num; i++) {
            // Produces the same value as widening i to long.
            requireCertIds3.add(Long.parseLong(String.valueOf(i)));
            if (requireCertIds3.size() >= 4000 || i == num) {
                SWCCertCommonHelper.updateCert("/UHMBBGZQ65X", "hsas_salaryfile", new ArrayList<>(requireCertIds3));
                requireCertIds3.clear();
            }
        }
    }

    /**
     * 打开 新增单个薪资档案界面
     *
     * @param empType
     */
    private void openAddNewSingleSalaryFile(String empType) {
        // The custom params repeat the entity number, permission item and ADDNEW status for the
        // form being opened; its "addnew" callback returns the new file id.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_salaryfile_ly");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setPermissionItemId("47156aff000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
        showParameter.setCustomParam("customHREntityNumber", "hsas_salaryfile");
        showParameter.setCustomParam("customHRPermItemId", "47156aff000000ac");
        showParameter.setCustomParam("customStatus", OperationStatus.ADDNEW.name());
        this.getView().showForm(showParameter);
    }

    /**
     * Takes the first selected row, which beforeDoOperation has already limited to exactly one
     * before this runs.
     */
    private void openAddNewSingleTaxFile() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_salaryfileaddtax_ly");
        StyleCss css = new StyleCss();
        css.setWidth("1180px");
        css.setHeight("700px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setPermissionItemId("47156aff000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, "addnewtax"));
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        Object salaryFileId = selectedRows.get(0).getPrimaryKeyValue();
        showParameter.setCustomParam("salaryFileId", salaryFileId);
        // The salary file id is passed both as a custom param and as the pk of the form being
        // opened.
        showParameter.setPkId(salaryFileId);
        showParameter.setCaption(ResManager.loadKDString("\u65b0\u589e\u4e2a\u7a0e\u6863\u6848", "SalaryFileTaxAddNewPlugin_28", SWC_HSAS_FORM_PLUGIN, new Object[0]));
        SalaryTaxFileRelViewHelper.resetHeight(showParameter);
        this.getView().showForm(showParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        String colKey = args.getFieldName();
        switch (colKey) {
            // Only the number column is handled, and only outside lookup mode; in a lookup the
            // platform's default click behaviour stays.
            case "number":
                LOGGER.info("SalaryFileList.billListHyperLinkClick.NUMBER begin...1");
                ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
                if (!listShowParameter.isLookUp()) {
                    LOGGER.info("SalaryFileList.billListHyperLinkClick.NUMBER begin...2");
                    this.openSalaryFileFormView(args);
                }
                break;
            default:
                break;
        }

    }

    private void openSalaryFileFormView(HyperLinkClickArgs hyperLinkClickArgs) {
        // Cancels the platform's default open before the custom form view is built.
        hyperLinkClickArgs.setCancel(true);
        LOGGER.info("billListHyperLinkClick.NUMBER begin...3");
        // Throws when the user may not view files, so nothing after this line runs and the
        // platform shows the message.
        this.checkSalaryFilePerm();
        LOGGER.info("billListHyperLinkClick.NUMBER begin...4");
        BillList list = (BillList)hyperLinkClickArgs.getHyperLinkClickEvent().getSource();
        // Reads the focused row's pk, which is expected to be a Long.
        Long pkId = (Long)list.getFocusRowPkId();
        LOGGER.info("billListHyperLinkClick.NUMBER begin...5");
        SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(pkId, this.getView(), getReadOnlyParam(pkId));

    }

    /**
     * Returns "true" when the file is gone or its datastatus is "-2". Otherwise it walks up the
     * parent views to the first "hsas_filerightpage" and returns that page's isOnlyView param as a
     * string, or "false" when the param or the page is not found.
     */
    private String getReadOnlyParam(Long pkId) {
        IFormView view = this.getView();
        String readOnly = "false";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject salaryFileDyobj = helper.queryOne("datastatus", pkId);
        if (salaryFileDyobj == null) {
            return "true";
        }
        String datastatus = salaryFileDyobj.getString("datastatus");
        if ("-2".equals(datastatus)) {
            return "true";
        }

        while (view != null) {
            FormShowParameter parameter = view.getFormShowParameter();
            if ("hsas_filerightpage".equals(parameter.getFormId())) {
                Object isOnlyView = parameter.getCustomParam("isOnlyView");
                if (isOnlyView == null) {
                    return readOnly;
                }
                return String.valueOf(isOnlyView);
            }
            // The loop ends once the parent view lookup returns null, i.e. at the top of the view
            // chain.
            view = view.getViewNoPlugin(parameter.getParentPageId());
        }
        return readOnly;

    }

    private void checkSalaryFilePerm() {
        // The view permission is checked against the app id resolved from the constant passed to
        // getCheckRightAppId.
        if (!this.checkPermission("47150e89000000ac", "hsas_salaryfile")) {
            String message = SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("\u6863\u6848\u67e5\u770b", "SalaryFileList_2",
                SWC_HSAS_FORM_PLUGIN, new Object[0]));
            throw new KDBizException(message);
        }
    }

    private boolean checkPermission(String permItemId, String entityName) {
        // Checks the current user against the given entity and permission item within the resolved
        // app.
        return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), this.getCheckRightAppId("/UHMBBGZQ65X"), entityName,
            permItemId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("donothing_delete_confirm".equals(callBackId)) {
            // Only a Yes answer invokes delete again with the variable set to "true", which lets
            // beforeDoOperation run it; Cancel does nothing.
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                OperateOption option = OperateOption.create();
                option.setVariableValue(ISSECONDCONFIRM, "true");
                this.getView().invokeOperation("donothing_delete", option);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        switch (closedCallBackEvent.getActionId()) {
            case "addnew":
                // The add dialog returns the new file id; null or 0 means there is no file to
                // open.
                Long pkId = (Long)closedCallBackEvent.getReturnData();
                if (null == pkId || pkId == 0L) {
                    return;
                }
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(pkId, this.getView());
                break;
            case "addnewtax":
                Object taxFileId = closedCallBackEvent.getReturnData();
                // Returns a record with "taxfile" and "taxregion.id", which are used to open the
                // tax file preview.
                if (!SWCObjectUtils.isEmpty(taxFileId)) {
                    DynamicObject taxFileTemp = (DynamicObject) closedCallBackEvent.getReturnData();
                    SalaryTaxFileRelViewHelper.showTaxFilePreview(taxFileTemp.getLong("taxfile"), taxFileTemp.getLong("taxregion.id"), 1, this.getView(), false);
                }
                break;
            case "hsas_paysettingconfirm":
                Map<String, Object> confirmReturnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
                // Closing the confirm form without data ends the flow here.
                if (SWCObjectUtils.isEmpty(confirmReturnData)) {
                    return;
                }
                String opKey = (String)confirmReturnData.get("opkey");
                // Only the OK button continues; the manual-modify choice is cached for
                // afterDoOperation, then the update runs again with the variable set to "btnok".
                if (BTNOK.equals(opKey)) {
                    // The map is expected to contain a boolean under "ismanuallymodify" whenever
                    // OK was pressed.
                    boolean isManuallyModify = (boolean)confirmReturnData.get("ismanuallymodify");
                    this.getView().getPageCache().put("ismanuallymodify", String.valueOf(isManuallyModify));
                    OperateOption option = OperateOption.create();
                    option.setVariableValue(ISSECONDCONFIRM, opKey);
                    this.getView().invokeOperation(OP_DONOTHING_UPDATEPAYSETTING, option);
                }
                break;
            case "hsas_paysettingupdateprog":
                UpdatePaySettingService service = new UpdatePaySettingService();
                // When the progress form closes, its return data is passed to the pay setting list
                // that opens next.
                service.openPaySettingList(this.getView(), (Map<String, Object>)closedCallBackEvent.getReturnData());
                break;
            case "addcertCallBack":
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)returnData;
                // A null result means the lookup closed without a selection.
                if (listSelectedRows == null) {
                    return;
                }
                QFilter sFilter = new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues());
                DynamicObject[] fileDys = FILE_SERVICE_HELPER.query("employee.globalperson.id", new QFilter[] {sFilter});
                // Collecting into a Set merges repeats, so two selected files of the same person
                // send one id to updateCert.
                Set<Long> indexIds = Arrays.stream(fileDys).map(dy -> dy.getLong("employee.globalperson.id")).collect(Collectors.toSet());
                SWCCertCommonHelper.updateCert("/UHMBBGZQ65X", "hsas_salaryfile", new ArrayList<>(indexIds));
                break;
            default:
                break;

        }

    }

    /**
     * Opens either the tree-list form or the generic list form for the target entity in a new main
     * tab, shown as a drawer of this page.
     */
    private void openSubPageList(String formId, boolean isLeftTree) {

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (isLeftTree) {
            showParameter.setFormId("hsas_salaryfiletreelist");
        } else {
            showParameter.setFormId("bos_list");
        }
        // The page id combines the target form id and this page's id, so it is the same each time
        // the same sub-list is opened from this page.
        String newPageId = formId + this.getView().getPageId();
        showParameter.setPageId(newPageId);
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    private void openSubPageList(String formId) {
        // Same as the two-argument form with the tree-list form turned off.
        openSubPageList(formId, false);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Saved for filterContainerSearchClick, which calls this method again after the org choice
        // changes.
        initArgs = args;
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumnList) {
            String fieldName = filterColumn.getFieldName();

            // Only payroll group filter columns get their options rebuilt.
            if (!fieldName.startsWith("payrollgroup")) {
                continue;
            }

            // 过滤掉“非业务单元管理的薪酬福利组织”的“薪酬福利组”
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            // Candidate groups must have status "C", be enabled, be the current history version
            // and pass the data rule on the payrollgroup field.
            QFilter qFilter = new QFilter("status", "=", "C");
            qFilter.and("enable", "=", "1");
            BaseDataHisHelper.addHisCurrFilter(qFilter);

            String appId = EntityMetadataCache.getDataEntityType("hsas_salaryfile").getAppId();
            QFilter permFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, "hsas_salaryfile", "payrollgroup");
            if (permFilter != null) {
                qFilter.and(permFilter);
            }
            List<DynamicObject> groups = new ArrayList<>(10);
            // The org chosen in the filter is cached under "org.id" by filterContainerSearchClick;
            // when it is set, only that org's groups are offered.
            String orgId = getPageCache().get("org.id");

            if(orgId != null){
                qFilter.and("org.id", "=", Long.valueOf(orgId));
                DynamicObject[] groupArr =
                        BusinessDataServiceHelper.load("hsas_payrollgrp", "id,name", qFilter.toArray());
                groups.addAll(Arrays.asList(groupArr));
            }else {
                HasPermOrgResult hasPermOrgResult =
                        SalaryFilePermissionHelper.getBusinessUnitPermissionResult(getCheckRightAppId("/UHMBBGZQ65X"));
                List<Long> bosPermOrgIds = hasPermOrgResult.getHasPermOrgs();
                // Without full org permission, groups are loaded for the permitted business units
                // in chunks of 10000 ids, e.g. 25000 orgs take three loads of 10000, 10000 and
                // 5000.
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    List<List<Long>> subList = Lists.partition(bosPermOrgIds, 10000);
                    for (List<Long> tempList : subList) {
                        QFilter groupFilter = new QFilter("org.id", "in", tempList);
                        DynamicObject[] groupArr =
                                BusinessDataServiceHelper.load("hsas_payrollgrp", "id,name", new QFilter[] {qFilter, groupFilter});
                        groups.addAll(Arrays.asList(groupArr));
                    }
                }else{
                    DynamicObject[] groupArr =
                            BusinessDataServiceHelper.load("hsas_payrollgrp", "id,name", qFilter.toArray());
                    groups.addAll(Arrays.asList(groupArr));
                }

            }

            List<ComboItem> comboItems = new ArrayList<>(10);
            // Each group becomes a combo item with its name as caption and its id as a string
            // value.
            for (DynamicObject group : groups) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(group.getString("name")));
                item.setValue(group.getString("id"));
                comboItems.add(item);
            }
            commonFilterColumn.setComboItems(comboItems);
        }

        // 只有在当前数据，并且薪资档案本身没有审核，才显示"薪资档案状态"字段
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        // The status filter column is added only once, even though this method runs again after
        // each search.
        boolean isExists = false;
        for (FilterColumn filterColumn : filterColumns) {
            if ("salaryfile.status".equals(filterColumn.getFieldName())) {
                isExists = true;
            }
        }
        // 非历史数据
        boolean isCurrList = BaseDataHisHelper.isCurrList(this.getView());
        // 需要再判断薪资档案的状态配置是不是审核
        boolean needAudit = HRBaseDataConfigUtil.getAudit("hsas_salaryfile");
        // The status filter is shown only in the current list when audit is off, which matches
        // hideCol keeping the status column in that case.
        if (isCurrList && !needAudit && !isExists) {
            CommonFilterColumn filterColumn = new CommonFilterColumn();
            filterColumn.setFieldName("salaryfile.status");
            // 档案状态
            filterColumn.setCaption(new LocaleString(ResManager.loadKDString("\u6863\u6848\u72b6\u6001", "SalaryFileList_26", SWC_HSAS_FORM_PLUGIN, new Object[0])));
            // The status options are read from the combo metadata of the entity behind this list.
            String billFormId = ((ListView)this.getView()).getListModel().getDataEntityType().getName();
            List<ComboItem> combos = new ArrayList<>();
            ComboProp comboProp = (ComboProp)EntityMetadataCache.getDataEntityType(billFormId).getFields().get("status");
            List<ValueMapItem> valueMapItemList = new ArrayList<>(comboProp.getComboItems());
            // Values "A" and "B" are removed from the options.
            valueMapItemList.removeIf(item -> "A".equals(item.getValue()) || "B".equals(item.getValue()));

            valueMapItemList.forEach(valueMapItem -> {
                ComboItem item = new ComboItem();
                item.setCaption(valueMapItem.getName());
                item.setValue(valueMapItem.getValue());
                combos.add(item);
            });
            filterColumn.setComboItems(combos);
            List<Object> defaultValues = Lists.newArrayListWithCapacity(16);
            // Defaults to status "C" and allows several statuses to be picked at once.
            defaultValues.add("C");
            filterColumn.setDefaultValues(defaultValues);
            filterColumn.setMulti(true);
            filterColumn.setMustInput(false);
            filterColumn.setCustom(true);
            filterColumns.add(filterColumn);
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Only custom filter entries are read; without any, nothing is cached and the filters are
        // not rebuilt.
        List<Map<String, List<Object>>> customfilters = filterValues.get("customfilter");
        if (customfilters != null) {
            String orgIdStr = null;
            List<Object> groupIdStrs = null;
            Map<String, List<Object>> filterItemGroup = null;
            for (Map<String, List<Object>> filterItem : customfilters) {
                String fieldName = filterItem.get("FieldName").get(0).toString();
                List<Object> item = filterItem.get("Value");
                // Any field starting with "org" stores its first value in the page cache under its
                // own field name, or removes the key when the value is blank; the group filters
                // read the key "org.id".
                if (fieldName.startsWith("org")) {
                    if (item.isEmpty() || "".equals(item.get(0))) {
                        getPageCache().remove(fieldName);
                    } else {
                        orgIdStr = item.get(0).toString();
                        getPageCache().put(fieldName, orgIdStr);
                    }

                }
                // The payroll group entry is remembered even when blank, but its ids are used only
                // when a value is chosen.
                if (fieldName.startsWith("payrollgroup")) {
                    filterItemGroup = filterItem;
                    if (!item.isEmpty() && !"".equals(item.get(0))) {
                        groupIdStrs = item;
                    }
                }
            }
            // 若选择了业务组织，薪酬福利组若选择的业务组织下没有薪酬福利组，则删除所选的薪酬福利组
            if (groupIdStrs != null && orgIdStr != null) {
                QFilter qFilter = new QFilter("status", "=", "C");
                qFilter.and("enable", "=", "1");
                BaseDataHisHelper.addHisCurrFilter(qFilter);
                qFilter.and("org", "=", Long.valueOf(orgIdStr));
                List<Object> groupIds = new ArrayList<>(groupIdStrs.size());
                groupIdStrs.forEach(idStr -> groupIds.add(Long.valueOf(String.valueOf(idStr))));
                qFilter.and("id", "in", groupIds);
                String appId = EntityMetadataCache.getDataEntityType("hsas_salaryfile").getAppId();
                QFilter permFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, "hsas_salaryfile", "payrollgroup");
                if (permFilter != null) {
                    qFilter.and(permFilter);
                }
                DynamicObject[] groups = BusinessDataServiceHelper.load("hsas_payrollgrp", "id,name", qFilter.toArray());
                // 没有则删除
                if (groups.length == 0) {
                    customfilters.remove(filterItemGroup);
                }
            }
            // Rebuilds the group combo options from the newly cached org; a NullPointerException
            // follows if filterContainerInit has not run on this instance.
            filterContainerInit(initArgs);
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        String fieldName = args.getFieldName();
        List<QFilter> empGroupFilters = args.getQfilters();
        switch (fieldName) {
            // Employee group lookups are limited to the ids the remote service returns for app
            // "hsas".
            case "empgroup.id":
            case "empgroup.name":
                // 根据当前应用，过滤出所有可用员工组
                List<Long> empgoupIds = (List<Long>)SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService",
                    "getEmpgroupByAppNumber", new Object[]{"hsas"});
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                empGroupFilters.add(empGroupFilter);
                break;
            case "payrollgroup.id":
            case "payrollgroup.name":

                // 业务组织权限
                HasPermOrgResult hasPermOrgResult =
                        SalaryFilePermissionHelper.getBusinessUnitPermissionResult(getCheckRightAppId("/UHMBBGZQ65X"));
                List<Long> bosPermOrgIds = hasPermOrgResult.getHasPermOrgs();
                // Payroll group lookups are limited to permitted business units unless the user
                // has every org; a cached org id narrows them further, and both filters can apply
                // together.
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    QFilter groupFilter = new QFilter("org.id", "in", bosPermOrgIds);
                    empGroupFilters.add(groupFilter);
                }
                String  orgId = getPageCache().get("org.id");
                if(orgId != null){
                    QFilter groupFilter = new QFilter("org.id", "=", Long.valueOf(orgId));
                    empGroupFilters.add(groupFilter);
                }
                break;
            default:
                break;

        }

    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // Applies the same employee group restriction as the F7 lookup, but only for the name
        // field.
        switch (fieldName) {
            case "empgroup.name":
                List<QFilter> empGroupFilters = args.getQFilters();
                // 根据当前应用，过滤出所有可用员工组
                List<Long> empgoupIds = (List<Long>)SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService",
                    "getEmpgroupByAppNumber", new Object[]{"hsas"});
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                empGroupFilters.add(empGroupFilter);
                break;
            default:
                break;
        }

    }

    /**
     * Reads the "enable_nopermbtnhide" parameter of a fixed app id for the current org; a missing
     * parameter map or key gives false.
     */
    private boolean isNoPermBtnHide() {
        String appId = "83bfebc8000037ac";
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(RequestContext.get().getOrgId());
        Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        if (paramWhole == null) {
            log.info("SalaryFileList.isNoPermBtnHide paramWhole is null");
            return false;
        }
        Object isNoPermBtnHideObj = paramWhole.get("enable_nopermbtnhide");
        if (isNoPermBtnHideObj == null) {
            log.info("SalaryFileList.isNoPermBtnHide isNoPermBtnHideObj is null");
            return false;
        }
        // A stored value that is not a Boolean would make this cast fail.
        return (boolean)isNoPermBtnHideObj;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Button bt = (Button)evt.getSource();
        String key = bt.getKey();
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // The limit applies only to the OK button of a page opened from "hsas_accresultlist";
        // other parent pages have no row limit.
        if (BTNOK.equals(key) && SWCStringUtils.isNotEmpty(parentFormId)) {
            if ("hsas_accresultlist".equals(parentFormId)) {
                BillList bill = (BillList)this.getView().getControl(BILLLISTAP);
                ListSelectedRowCollection selectedRows = bill.getSelectedRows();
                // Up to 10000 rows pass; 10001 or more cancels the click and shows a tip.
                if (selectedRows != null && selectedRows.size() > 10000) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u6700\u591a\u9009\u62e910000\u6761\u6570\u636e\u3002",
                        "SalaryFileList_27", SWC_HSAS_FORM_PLUGIN, new Object[0]));
                    return;
                }
            }
        }
    }

}
