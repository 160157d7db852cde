/*
 * Shows the tax person report records of one payroll calculation task, whose id arrives as the
 * string custom parameter "calTaskId". Every list load is narrowed by buildQfilter to the task's
 * tax period and to the change types of the current tab, and each page of rows is filled in by
 * TaxPersonRecordListProvider from a second query. Generating records takes two steps:
 * beforeDoOperation cancels the operation and asks for confirmation, and confirmCallBack then
 * starts the asynchronous generation and opens a progress dialog. Mark-sent, cancel-send, export,
 * send-log and close are handled in afterDoOperation, after the platform has run the operation.
 */
package kd.swc.hsas.formplugin.web.cntax.taxpersonrecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.ksql.IKsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;
import kd.swc.hsas.business.cntax.PayRollTaskTaxHelper;
import kd.swc.hsas.business.cntax.TaxDeclareDataHelper;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsas.formplugin.web.cntax.AbstractCommonDynamicList;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.cntax.taxpersonrecord.TaxPersonRecordService;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.TaxPersonRecordChangeEnums;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 个税人员报送记录列表
 */
public class TaxPersonRecordListPlugin extends AbstractCommonDynamicList implements TabSelectListener {
    private static final Log LOGGER = LogFactory.getLog(TaxPersonRecordListPlugin.class);
    /**
     * Key of the tab control whose current tab drives the list filter, the dropped sendstatus
     * column, the marksended button's visibility and the range passed to the export form.
     */
    private static final String TAB_AP = "tabap";
    private static final String CHANGEDTAB = "changedtab";// 上期有变动人员
    private static final String UNCHANGEDTAB = "unchangedtab";// 上期无变动人员
    private static final String ALLTABLE = "alltab";// 全部人员
    /**
     * Also used as the confirm callback id for both generate paths, so one branch in
     * confirmCallBack serves both.
     */
    private static final String GENTAXDATA = "donothing_gentaxdata";// 生成人员报送数据
    private static final String VIEWTAXRECORDDETAIL = "donothing_taxreorddetail";// 查看个税人员报送数据生成记录
    /**
     * Handled exactly like GENTAXDATA in beforeDoOperation; only the wording of the confirmation
     * message differs.
     */
    public static final String DONOTHING_PERSONSEND = "donothing_personsend";
    /**
     * Unlike the generate keys, this operation is not cancelled, and its page is opened from
     * afterDoOperation.
     */
    public static final String DONOTHING_VIEWSENDLOG = "donothing_viewsendlog";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations, click would never see "changesch" and tabSelected would
        // never run on a tab switch.
        this.addClickListeners(new String[]{"changesch"});
        Tab tab = this.getView().getControl(TAB_AP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The same export scene code is sent as "scenetype" when click opens the scheme list, so
        // both screens work in the same scene.
        args.getFormShowParameter().setCustomParam("sceneType", TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode());
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // A missing parameter counts as false, so by default personsend is hidden and gentaxdata
        // and marksended are shown; the two groups are never visible together.
        Boolean isTaxDirect = (Boolean) getView().getFormShowParameter().getCustomParam("isTaxDirect");
        if (isTaxDirect != null && isTaxDirect) {
            //个税直连请求，打开该页面的时候，需要隐藏个税标志数据和生成个税报送数据按钮
            getView().setVisible(Boolean.TRUE, "personsend");
            getView().setVisible(Boolean.FALSE, "gentaxdata", "marksended");
        } else {
            getView().setVisible(Boolean.FALSE, "personsend");
            getView().setVisible(Boolean.TRUE, "gentaxdata", "marksended");
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // The task name column is removed and added back, which moves it to the end of the column
        // list whatever its position in the layout.
        IListColumn calTaskNameColumn = args.getListColumn("caltask.name");
        args.getListColumns().remove(calTaskNameColumn);
        args.getListColumns().add(calTaskNameColumn);//让核算任务固定在最后一列
        Tab tab = this.getView().getControl(TAB_AP);
        if (tab != null) {
            String currentTab = tab.getCurrentTab();
            // On the unchanged and all-persons tabs sendstatus is dropped; the changed tab, or a
            // missing tab control, keeps every column and only reorders.
            if (SWCStringUtils.equals(currentTab, UNCHANGEDTAB) || SWCStringUtils.equals(currentTab, ALLTABLE)) {
                //上期无变动人员 或者全部人员 不显示发送状态。
                IListColumn sendStatusColumn = args.getListColumn("sendstatus");
                if (sendStatusColumn != null) {
                    args.getListColumns().remove(sendStatusColumn);
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Every page of the list is read through the provider below, built with the ksql settings
        // returned by setCustomKSqlConfig.
        args.setListDataProvider(new TaxPersonRecordListProvider(this.getView(), this.setCustomKSqlConfig()));
    }

    /**
     * Wraps the ksql provider so that each page of rows gets its dynamic field values after the
     * base query has run.
     */
    public class TaxPersonRecordListProvider extends KsqlListDataProvider {
        public TaxPersonRecordListProvider(IFormView formView, IKsqlConfig ksqlConfig) {
            super(formView, ksqlConfig);
        }

        boolean isSelectAllRows = false;

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // A null or empty page and a select-all load are returned untouched; the select-all
            // case only needs primary keys, as isOnlyPK4SelectedAllRows declares.
            DynamicObjectCollection records = super.getData(start, limit);
            if (records == null || records.size() == 0) {
                return records;
            }

            if (this.getQueryBuilder().isSelectedAllRows()) {
                return records;
            } else {
                extEntityType((MainEntityType) records.getDynamicObjectType());
                //加工record
                //因为查询中包含了学历的相关查询字段，需要取一条最高的填充，所以重新取一次
                QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("hsas_taxpersonrecordquery");
                // Builds the select list from the aliases of the query entity, joined with commas;
                // it is used to re-query only the ids on this page.
                Set<String> queryEntityFields = queryEntityType.getSelectFields().stream().map(QuerySelectField::getAlias).collect(Collectors.toSet());
                String queryStr = queryEntityFields.stream().collect(Collectors.joining(","));
                // The id must be selected because the re-queried rows are grouped by record id
                // below.
                if (!queryEntityFields.contains("id")) {
                    queryStr = "id," + queryStr;
                }

                //处理学历最高的字段
                if (!queryEntityFields.contains("hsbs_pereduexp.ishighestdegree")) {
                    queryStr = "hsbs_pereduexp.ishighestdegree," + queryStr;
                }

                // Since the query includes education fields, one record id can come back as
                // several rows, one per education entry.
                List<Long> pkIds = records.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                SWCDataServiceHelper queryHelper = new SWCDataServiceHelper("hsas_taxpersonrecordquery");
                QFilter queryFilter = new QFilter("id", "in", pkIds);
                DynamicObjectCollection queryColl = queryHelper.queryColl(queryStr, new QFilter[]{queryFilter}, null);
                Map<Long, DynamicObject> recordIdToObj = new HashMap<>(queryColl.size());
                // Keeps the first row seen for each id and replaces it only with a row whose
                // highest-degree flag is true. Rows for id 10 flagged false, true, false keep the
                // second; if two rows are flagged true, the later one wins.
                for (DynamicObject queryObj : queryColl) {
                    if (!recordIdToObj.containsKey(queryObj.getLong("id"))) {
                        recordIdToObj.put(queryObj.getLong("id"), queryObj);
                    } else {
                        //如果存在学历最高就覆盖原来的
                        if (queryObj.getBoolean("hsbs_pereduexp.ishighestdegree")) {
                            recordIdToObj.put(queryObj.getLong("id"), queryObj);
                        }
                    }
                }

                // Called before the loop, which reads entityAndPropertyMap and
                // queryFilldToRecordMap.
                initEntityAndPropertyMap();
                for (DynamicObject record : records) {
                    for (Field field : dynamicFields) {
                        String fieldKey = field.getFieldKey();
                        //只处理非行项目的
                        if (!field.isFromItem()) {
                            //拿到实体字段的值
                            Object value;
                            //查询动态实体本来的字段的值
                            if (queryEntityFields.contains(fieldKey)) {
                                //只处理查询时候包含查询字段
                                value = TaxDeclareDataHelper.getValueByMap(record, fieldKey, recordIdToObj);
                            } else {
                                String transFieldKey = queryFilldToRecordMap.get(fieldKey);//这里key是查询字段的，value是动态实体的
                                if (SWCStringUtils.isNotEmpty(transFieldKey)) {
                                    //查询基本信息中的字段
                                    value = TaxDeclareDataHelper.getValue(record, transFieldKey);
                                } else {
                                    //查询个税明细中的字段
                                    value = TaxDeclareDataHelper.getValue(record, "employeetaxcnsndet." + fieldKey);
                                }
                            }

                            // A null value leaves the column as the base query loaded it, instead
                            // of overwriting it.
                            if (value == null) {
                                continue;
                            }
                            //把值存到DynamicObject中（进行类型转换）
                            record.set(field.getColumnKey(), TaxDeclareDataHelper.convertValue(entityAndPropertyMap, fieldKey, value));
                        }
                    }
                }
                return records;
            }
        }

        /**
         * Returning true makes a select-all load fetch only primary keys, which is why getData
         * skips enrichment when isSelectedAllRows is set.
         */
        @Override
        @SuppressWarnings("all")
        protected boolean isOnlyPK4SelectedAllRows() {
            this.isSelectAllRows = true;
            return true;
        }

    }

    @Override
    public void click(EventObject evt) {
        // Opens the scheme list as a modal; its close is handled by the "changescheme" branch of
        // closedCallBack.
        if ("changesch".equals(((Control) evt.getSource()).getKey())) {
            // 打开方案列表界面，去选择方案
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("hsas_taxinexscheme");
            parameter.setCustomParam("scenetype", TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode());
            parameter.setCloseCallBack(new CloseCallBack(this, "changescheme"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // The operation is cancelled so the platform runs nothing for it; generation starts only
        // after the user answers Yes in the confirmation box.
        if (SWCStringUtils.equals(operate.getOperateKey(), GENTAXDATA) || DONOTHING_PERSONSEND.equals(operate.getOperateKey())) {
            //关闭掉默认的操作
            args.setCancel(true);
            //生成个税数据（这里会有一个弹窗，只有弹窗点击确定之后，才能真正执行生成个税人员报送数据）
            genTaxDataEvent(operate.getOperateKey());
        } else if (SWCStringUtils.equals(operate.getOperateKey(), VIEWTAXRECORDDETAIL)) {
            // Cancelled as well; the detail list is opened directly instead.
            args.setCancel(true);
            viewTaxRecordDetail();
        }
    }

    // 查看个税人员报送数据生成记录
    private void viewTaxRecordDetail() {
        // Opens the generation-log list in a new main tab, filtered to this calculation task and
        // operatetype "1".
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("hsas_taxrecorddetail");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setCaption(ResManager.loadKDString("个税人员报送数据生成记录", "TaxPersonRecordListPlugin_3", "swc-hsas-formplugin", new Object[0]));

        listShowParameter.setHasRight(true);
        String calTaskId = (String) getView().getFormShowParameter().getCustomParam("calTaskId");
        // Long.valueOf throws NumberFormatException if calTaskId is null or not numeric, so this
        // parameter has to be present.
        QFilter filter = new QFilter("caltask", "=", Long.valueOf(calTaskId));
        filter.and(new QFilter("operatetype", "=", "1"));
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        listShowParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        CalStepHelper.setPageDrawer(this.getView(), listShowParameter);
        getView().showForm(listShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actId = closedCallBackEvent.getActionId();
        if ("changescheme".equals(actId)) {
            // 切换方案
            Object defaultSchemeId = closedCallBackEvent.getReturnData();
            // Only a non-null return from the scheme list refreshes the list; closing it without a
            // choice leaves the list as it is.
            if (null != defaultSchemeId) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes ends the flow here; both generate operations reach this branch
        // because they share one callback id.
        if (SWCStringUtils.equals(callBackId, GENTAXDATA) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            //genTaxDataEvent里面最后有一个弹窗确认，当且仅当确认时才会继续生成个税人员报送数据
            genTaxDataCloseEvent();
        }
    }

    /**
     * Checks again that the task has persons and exists, starts generation in the background, then
     * opens a progress dialog tied to the job by the same uuId.
     */
    private void genTaxDataCloseEvent() {
        // Converts the parameter to a long with 0 as the default, so a missing id queries with 0
        // instead of throwing as the other methods do.
        long calTaskId = (long) BaseDataConverter.convert(getView().getFormShowParameter().getCustomParam("calTaskId"), Long.class, 0L);
        TaxDeclareHelper helper = new TaxDeclareHelper();
        //查询当前的核算任务下有无可用人员
        List<Long> calPersonIds = helper.queryCalPersonIdsByCalTaskId(calTaskId, this.getView());
        if (CollectionUtils.isEmpty(calPersonIds)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务下无可用的核算名单，无法生成个税人员报送数据。",
                    "TaxPersonRecordListPlugin_2", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        //查询核算任务（包含了个税规则）
        CalPayRollTaskEntity taskEntity = PayRollTaskTaxHelper.loadTaxTaskEntity(calTaskId);
        if (taskEntity == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务不存在。",
                    "TaxPersonRecordListPlugin_10", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        //新打开一个进度条弹窗
        String uuId = UUID.randomUUID().toString().replace("-", "");
        String trdTaxCalMethod = taskEntity.getCalRuleEntityV().getTrdTaxCalMethod();
        TaxPersonRecordService taxPersonRecordService = new TaxPersonRecordService();
        // 异步生成个税人员报送记录数据
        taxPersonRecordService.asyncGenTaxPersonData(calPersonIds, calTaskId, uuId,
                taskEntity.getTaxStartDate(), taskEntity.getPayrollDate(), this.getView(), trdTaxCalMethod);
        // 打开一个模态框，展示生成进度
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_addtaxdeclareprogres");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Boolean isTaxDirtCal = false;
        String caption = ResManager.loadKDString("生成人员报送数据", "TaxPersonRecordListPlugin_4", "swc-hsas-formplugin", new Object[0]);
        // A method value of "2" sets isTaxDirtCal, which switches the caption to the person-report
        // text and fixes the dialog height at 380px.
        if (SWCStringUtils.isNotEmpty(trdTaxCalMethod) && "2".equals(trdTaxCalMethod)) {
            isTaxDirtCal = true;
            caption = ResManager.loadKDString("人员报送", "TaxPersonRecordListPlugin_12", "swc-hsas-formplugin", new Object[0]);
        }
        showParameter.setCaption(caption);
        showParameter.setCustomParam("taskId", calTaskId);
        // The task name comes from this form's own parameters, not from the loaded task entity.
        String calTaskName = (String) this.getView().getFormShowParameter().getCustomParam("calTaskName");
        showParameter.setCustomParam("name", calTaskName);
        showParameter.setCustomParam("uuId", uuId);
        showParameter.setCustomParam("isTaxDirtCal", isTaxDirtCal);
        if (isTaxDirtCal) {
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("380px");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        this.getView().showForm(showParameter);
    }

    //生成个税报送数据
    private void genTaxDataEvent(String opKey) {
        String calTaskId = (String) getView().getFormShowParameter().getCustomParam("calTaskId");
        // With no task id the operation ends silently, without any message.
        if (SWCStringUtils.isEmpty(calTaskId)) {
            return;
        }

        //按当前权限过滤核算名单
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", "=", Long.valueOf(calTaskId));
        // Any data-rule filters are joined to the task filter with AND, so the check counts only
        // calculation persons the user may see; a null list adds no restriction.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_calperson", "47150e89000000ac");
        if (authorizedDataRuleQFilter != null) {
            for (QFilter qFilter : authorizedDataRuleQFilter) {
                filter.and(qFilter);
            }
        }
        // Only ids are loaded, because the result is used just to check whether any person exists.
        DynamicObject[] calPersonColl = helper.load("id", new QFilter[]{filter});
        if (calPersonColl == null || calPersonColl.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务下无可用的核算名单，无法生成个税人员报送数据。",
                    "TaxPersonRecordListPlugin_2", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter calTaskIdFilter = new QFilter("id", "=", Long.valueOf(calTaskId));
        DynamicObject calTaskObj = serviceHelper.queryOriginalOne("id,number,name,taxstartdate,taxenddate",
                new QFilter[]{calTaskIdFilter});
        // A missing task also ends the flow without a message.
        if (SWCObjectUtils.isEmpty(calTaskObj)) {
            return;
        }
        String calTaskNumber = calTaskObj.getString("number");
        Date taxStartDate = calTaskObj.getDate("taxstartdate");
        Date taxEndDate = calTaskObj.getDate("taxenddate");
        // A null tax date is shown as an empty string in the confirmation text instead of causing
        // an error.
        String taxStartStr = taxStartDate == null ? "" : SWCInteDateTimeUtil.formateDate(taxStartDate);
        String endStartStr = taxEndDate == null ? "" : SWCInteDateTimeUtil.formateDate(taxEndDate);
        // 点击确认按钮之后，触发自定义回调，处理后续逻辑
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("donothing_gentaxdata", this);
        String confirmMsg = ResManager.loadKDString("正在生成薪资核算任务编码为{0}、税款所属期为{1}～{2}的个税人员报送数据，是否继续？",
                "TaxPersonRecordListPlugin_9", "swc-hsas-formplugin", new Object[]{calTaskNumber, taxStartStr, endStartStr});
        // The person-send operation only swaps in a message that also mentions direct reporting;
        // the later steps are the same.
        if (DONOTHING_PERSONSEND.equals(opKey)) {
            confirmMsg = ResManager.loadKDString("正在生成薪资核算任务编码为{0}、税款所属期为{1}～{2}的个税人员报送数据，并直连税局报送，是否继续？",
                    "TaxPersonRecordListPlugin_11", "swc-hsas-formplugin", new Object[]{calTaskNumber, taxStartStr, endStartStr});
        }
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Clears the filters carried on the show parameter before the refresh, so no filter from
        // the previous tab is applied on top of the one built for the new tab.
        listShowParameter.getListFilterParameter().getQFilters().clear();
        BillList billList = (BillList) this.getControl("billlistap");
        if (null != billList) {
            // 刷新
            billList.refresh();
        }
        // 根据Tab动态控制"标记已报送"按钮显隐（上期有变动 显示；上期无变动/全部人员 隐藏）
        updateMarkSendedButtonVisible();
    }

    private void updateMarkSendedButtonVisible() {
        Tab tab = (Tab) getView().getControl(TAB_AP);
        if (tab == null) {
            return;
        }
        String currentTab = tab.getCurrentTab();
        // marksended is shown only on the changed tab outside direct mode, matching the sendstatus
        // column, which is dropped on the other two tabs.
        boolean hide = SWCStringUtils.equals(currentTab, UNCHANGEDTAB)
                || SWCStringUtils.equals(currentTab, ALLTABLE)
                || Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("isTaxDirect"));
        getView().setVisible(!hide, "marksended");
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        buildFilter(evt);
    }


    private void buildFilter(SetFilterEvent evt) {
        List<QFilter> qFilters = evt.getQFilters();
        // buildQfilter always returns a filter when it returns normally, so the null check adds
        // nothing in practice.
        QFilter filter = buildQfilter();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    /**
     * Limits rows to belongperiod equal to the task's tax start date formatted as "yyyy-MM". A
     * missing task or a null start date gives 1 != 1, which matches nothing and empties the list.
     * The changed tab adds NEW, REDUCE and CHANGE, the unchanged tab adds UNCHANGE, and any other
     * tab keeps the period filter alone.
     */
    private QFilter buildQfilter() {
        String calTaskId = (String) getView().getFormShowParameter().getCustomParam("calTaskId");

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskObj = helper.queryOriginalOne("id,taxstartdate",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(calTaskId))});
        if (SWCObjectUtils.isEmpty(calTaskObj)) {
            return new QFilter("1", "!=", 1);
        }
        Date taxStartDate = calTaskObj.getDate("taxstartdate");
        if (taxStartDate == null) {
            return new QFilter("1", "!=", 1);
        }
        String belongPeriod = SWCDateTimeUtils.format(taxStartDate, "yyyy-MM");
        QFilter filter = new QFilter("belongperiod", "=", belongPeriod);
        Tab tab = (Tab) getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if (CHANGEDTAB.equals(currentTab)) {
            filter.and(new QFilter("changetype", "in", new String[]{TaxPersonRecordChangeEnums.NEW.getCode(), TaxPersonRecordChangeEnums.REDUCE.getCode(), TaxPersonRecordChangeEnums.CHANGE.getCode()}));
        } else if (UNCHANGEDTAB.equals(currentTab)) {
            filter.and(new QFilter("changetype", "=", TaxPersonRecordChangeEnums.UNCHANGE.getCode()));
        }

        return filter;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (SWCStringUtils.equals(operateKey, "donothing_close")) {
            closeEvent();
        } else if (SWCStringUtils.equals(operateKey, "donothing_marksended")) {
            markSendedEvent(afterDoOperationEventArgs);
        } else if (SWCStringUtils.equals(operateKey, "donothing_cancelsend")) {
            cancelSendEvent(afterDoOperationEventArgs);
        } else if (SWCStringUtils.equals(operateKey, "taxpersonrecordexport")) {
            taxPersonRecordExportEvent();
        } else if (DONOTHING_VIEWSENDLOG.equals(operateKey)) {
            openTaxTaskRecordPage();
        }
    }

    //打开"查看报送记录"页面
    //筛选 任务类型 = 人员报送，日期 = 税款所属期
    private void openTaxTaskRecordPage() {
        // Opens the direct-report task records filtered to the person-report task type and to this
        // task's tax period.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_taxdirecttaskrecord");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();
        filterList.add(new QFilter("taxcalapitask.tasktype.number", "=", TaxApiTaskTypeEnum.PERSON_REPORT.getCode()));

        String calTaskId = (String) getView().getFormShowParameter().getCustomParam("calTaskId");
        QFilter periodFilter = null;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskObj = helper.queryOriginalOne("id,taxstartdate",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(calTaskId))});
        if (SWCObjectUtils.isEmpty(calTaskObj)) {
            // A missing task yields 1 != 1, so the opened list shows no rows.
            periodFilter = new QFilter("1", "!=", 1);
        } else {
            Date taxStartDate = calTaskObj.getDate("taxstartdate");
            // This period is formatted "yyyyMM" with no hyphen, unlike the "yyyy-MM" value that
            // buildQfilter compares for this list.
            periodFilter = new QFilter("belongperiod", "=", SWCDateTimeUtils.format(taxStartDate, "yyyyMM"));
        }
        filterList.add(periodFilter);

        getView().showForm(showParameter);
    }

    //个税人员报送记录导出
    private void taxPersonRecordExportEvent() {
        //查询需要导出的id集合
        int exportCount = 0;
        // Selected rows are exported as they are; with no selection, all rows matching the list's
        // current filters are exported.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> selectIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            selectIds.add((Long) selectedRow.getPrimaryKeyValue());
        }

        // Takes the list's current sort order; with none, it falls back to employee number and
        // then tax unit name, both ascending.
        String orderBy = TaxDeclareDataHelper.getBillListOrderBy(getView(), (BillList) this.getControl("billlistap"));
        //排序字段为空则按默认值进行处理
        if (SWCStringUtils.isEmpty(orderBy)) {
            orderBy = "employee.empnumber asc,taxunit.name asc";
        }

        if (selectIds == null || selectIds.size() == 0) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            // If the list returns no filters, exportCount stays 0 and the error at the end of the
            // checks is shown.
            List<QFilter> filters = billList.generalFilterParameter().getQFilters();
            if (filters != null) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecordquery");
                DynamicObject[] taxPersonRecordColl = helper.load("id",
                        filters.toArray(new QFilter[filters.size()]), orderBy);
                if (taxPersonRecordColl == null || taxPersonRecordColl.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("暂无个税人员报送数据可以导出。",
                                    "TaxPersonRecordListPlugin_7", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                exportCount = taxPersonRecordColl.length;
                // The ids are read in orderBy order and replace the empty selection.
                selectIds = Arrays.stream(taxPersonRecordColl).map(taxPersonRecord -> taxPersonRecord.getLong("id")).collect(Collectors.toList());
            }
        } else {
            exportCount = selectIds.size();
        }

        if (exportCount == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前没有可以导出的数据。",
                    "TaxWithholdListPlugin_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        String calTaskId = (String) getView().getFormShowParameter().getCustomParam("calTaskId");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskObj = helper.queryOriginalOne("id,calrulev.trdtaxcalmethod",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(calTaskId))});
        Boolean isTrdTaxDirctFlag = false;
        // The flag is true only when the task's calculation rule has method "2"; a missing task
        // leaves it false.
        if (calTaskObj != null && "2".equals(calTaskObj.getString("calrulev.trdtaxcalmethod"))) {
            isTrdTaxDirctFlag = true;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_taxpersonrcdexport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("exportCount", exportCount);
        // The export form receives the count, ids, order, direct-report flag and current tab
        // together, so it works on exactly what this list resolved.
        formShowParameter.setCustomParam("idList", selectIds);
        formShowParameter.setCustomParam("orderBy", orderBy);
        formShowParameter.setCustomParam("isTrdTaxDirctFlag", isTrdTaxDirctFlag);
        //处理导出报送数据显示的范围（上期有变动/上期无变动/全部人员）
        Tab tab = (Tab) getControl("tabap");
        String currentTab = tab.getCurrentTab();
        formShowParameter.setCustomParam("currentTab", currentTab);

        //默认模版处理
        DynamicObject taxTemplate = getUserTaxdefaultScheme();
        // A template id is passed only when getUserTaxdefaultScheme returns a non-empty object.
        if (!SWCObjectUtils.isEmpty(taxTemplate)) {
            formShowParameter.setCustomParam("taxTemplateId", taxTemplate.getLong("id"));
        }
        this.getView().showForm(formShowParameter);
    }

    //撤销报送
    private void cancelSendEvent(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The failure count is bill count minus successful ids. With 5 bills and 5 successes a
        // success notice is shown; with 5 and 3 no notice is shown, but the list is still
        // refreshed.
        int success = operationResult.getSuccessPkIds().size();
        int total = operationResult.getBillCount();
        int fail = total - success;
        if (fail == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销报送完成。",
                    "TaxPersonRecordListPlugin_6", "swc-hsas-formplugin", new Object[0]));
        }
        //刷新页面
        this.getView().invokeOperation("refresh");
    }

    private void markSendedEvent(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Same count as cancel-send: the notice appears only when every bill succeeded, and the
        // refresh always runs.
        int success = operationResult.getSuccessPkIds().size();
        int total = operationResult.getBillCount();
        int fail = total - success;
        if (fail == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("标记报送完成。",
                    "TaxPersonRecordListPlugin_5", "swc-hsas-formplugin", new Object[0]));
        }
        //刷新页面
        this.getView().invokeOperation("refresh");
    }

    /**
     * 关闭事件
     */
    private void closeEvent() {
        Boolean isTaxDirect = (Boolean) getView().getFormShowParameter().getCustomParam("isTaxDirect");
        // In direct mode only this page closes; otherwise the parent view is closed instead.
        if (isTaxDirect != null && isTaxDirect) {
            //直连情况，关闭当前页面即可
            this.getView().close();
        } else {
            //关闭父页面
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.close();
                // Sends the parent's pending close action through this view, because the request
                // being handled belongs to this view and not to the parent.
                this.getView().sendFormAction(parentView);
            }
        }
    }

}
