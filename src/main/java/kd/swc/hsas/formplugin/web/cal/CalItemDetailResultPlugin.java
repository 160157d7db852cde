/*
 * Builds a read-only page showing one payroll calculation person's results, loaded by the pkId
 * parameter when the page binds. beforeBindData reads the person, caches the task, person and
 * salary file ids plus the scheme flags, then fills the header, the prompt message entry and five
 * result entries from the result factories. The page cache is the shared state. Hyperlink clicks,
 * operation buttons and drill-downs later read those cached values, so they depend on that load
 * having succeeded. afterBindData then trims the operation columns by permission, and the
 * operation handlers open accumulator, business data or attendance lists limited to this task and
 * person.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.cal.itemresult.AccDataResultFactory;
import kd.swc.hsas.business.cal.itemresult.BcDataResultFactory;
import kd.swc.hsas.business.cal.itemresult.BsItemResultFactory;
import kd.swc.hsas.business.cal.itemresult.SdItemResultFactory;
import kd.swc.hsas.business.cal.itemresult.SlItemResultFactory;
import kd.swc.hsas.business.cal.itemresult.SpItemResultFactory;
import kd.swc.hsas.common.dto.calitem.AccItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BsItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsas.common.dto.calitem.SdItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillPlugin;

/**
 * 核算项目结果明细表单插件
 */

public final class CalItemDetailResultPlugin extends SWCCoreBaseBillPlugin implements HyperLinkClickListener {

    /**
     * Key of the entry that lists calculation prompt messages. Its panel is hidden whenever the
     * three-step message lookup comes back empty.
     */
    private static final String CALMESSAGEENTRY = "calmessageentry";
    /**
     * 日志相关
     */
    private static Log log = LogFactory.getLog(CalItemDetailResultPlugin.class);
    //薪资核算结果工资项分录实体
    private static final String HSAS_CALTABLEENTRY = "hsas_caltableentry";
    //薪资核算结果累计项目分录实体
    private static final String HSAS_CALACCENTRY = "hsas_calaccentry";
    //薪资核算结果数据项目分录实体
    private static final String HSAS_CALBSENTRY = "hsas_calbsentry";
    //薪资核算结果其他项目分录实体
    private static final String HSAS_CALOHTERENTRY = "hsas_calohterentry";
    //薪资核算结果定调薪项目分录实体
    private static final String HSAS_CALSDENTRY = "hsas_calsdentry";
    //核算中状态集合
    private static final Set<String> CALING_STATUS = ImmutableSetUtil.of(CalStateEnum.PRECAL_CALED.getCode(), CalStateEnum.TAX_CALED.getCode(), CalStateEnum.APPROVALING.getCode(), CalStateEnum.WAIT_APPROVALED.getCode());
    //核算失败状态集合
    private static final Set<String> FAIL_STATUS = ImmutableSetUtil.of(CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.APPROVALED_NOT_PASS.getCode());
    /**
     * Value of a business item's attitemtype that selects the summary attendance tables and forms.
     * Every other value, ATTITEMTYPE_DETAIL included, takes the detail branch in
     * openAttBizDataList.
     */
    public static final String ATTITEMTYPE_SUMMARY = "1";
    public static final String ATTITEMTYPE_DETAIL = "0";

    /**
     * Registers this plugin as the hyperlink listener of the salary item grid only. Cells in the
     * other result entries raise no hyperlink events here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 工资项目差异结果超链接注册
        EntryGrid entryGrid = this.getView().getControl(HSAS_CALTABLEENTRY);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Opens the hsas_retrodiffdetail form as a modal for the salary item row whose diffvalue cell
     * was clicked. Clicks on any other column return at once.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 获取当前行号
        int index = event.getRowIndex();
        // 获取当前列名
        String fieldName = event.getFieldName();
        // The column check comes first, so the page cache is read only for diffvalue clicks. The
        // cached ids are parsed with Long.parseLong, which throws if beforeBindData never stored
        // them.
        if (!SWCStringUtils.equals("diffvalue", fieldName)) {
            return;
        }
        //工资项目id
        Long salaryItemId = getModel().getEntryEntity(HSAS_CALTABLEENTRY).get(index).getLong("salaryitem.id");
        //核算人员id
        Long calPersonId = Long.parseLong(this.getView().getPageCache().get("calPersonId"));
        //核算任务id
        Long calTaskId = Long.parseLong(this.getView().getPageCache().get("calTaskId"));
        //薪资档案id
        Long salaryFileId = Long.parseLong(this.getView().getPageCache().get("salaryFileId"));
        // The row index indexes the entry as loaded. Parent rows and their child rows share one
        // flat entry, so clicking a child row passes the child's own salary item id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_retrodiffdetail");
        // File number and person name come from header fields set in initBaseInfo. The ids come
        // from the page cache rather than the model.
        showParameter.setCustomParam("fileNumber", this.getModel().getValue("filenumber")); // 人员编码
        showParameter.setCustomParam("name", this.getModel().getValue("personname")); // 人员姓名
        showParameter.setCustomParam("salaryItemId", salaryItemId);
        showParameter.setCustomParam("calPersonId", calPersonId);
        showParameter.setCustomParam("salaryFileId", salaryFileId);
        showParameter.setCustomParam("calTaskId", calTaskId);
        // The close callback is registered under the key "actionId" on this plugin, and the form
        // opens as a modal over this page.
        showParameter.setCloseCallBack(new CloseCallBack(this, "actionId"));
        // 设置跳转方式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 打开界面
        this.getView().showForm(showParameter);
    }

    /**
     * The order of steps matters. initData must return a person before anything else runs. The
     * cache writes must precede initEntry and afterBindData, which read them. initBaseInfo returns
     * the calculation rule that initEntry needs for proration precision.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        DynamicObject calPerson = initData();
        // With no person, the error is raised on the parent view and pushed to it with
        // sendFormAction, because this view is about to close. Nothing is bound and the cache
        // stays empty.
        if (calPerson == null) {
            IFormView parentView = getView().getParentView();
            if (null != parentView) {
                parentView.showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
                getView().sendFormAction(parentView);
            }
            getView().close();
            return;
        }
        // 薪资方案(核算后):是否精简业务数据、是否精简考勤数据
        Long senceId = calPerson.getLong("caltask.payrollscenev.id");
        // The scene id is the payrollscenev reference of the person's calculation task.
        DynamicObject schemeAfterCalObj = getSceneSchemeAfterCalObj(senceId);
        // The two flags are cached only when the scene resolves to a scheme row. Otherwise the
        // keys stay absent, and the drill-downs later report that the data no longer exists.
        if (schemeAfterCalObj != null) {
            // Booleans are stored as "1" or "0" strings because the page cache holds strings.
            // getBsCalRelData and openAttBizDataList compare against "1".
            this.getView().getPageCache().put("isNoCountBizData", schemeAfterCalObj.getBoolean("nocountbizdata") ? "1" : "0");
            this.getView().getPageCache().put("isNoCountAtt", schemeAfterCalObj.getBoolean("nocountatt") ? "1" : "0");
        }
        // These ids are cached as strings and parsed back by hyperLinkClick,
        // openAccResultDetailPage and the relation queries.
        long taskId = calPerson.getLong("caltask.id");
        this.getView().getPageCache().put("calTaskId", String.valueOf(taskId));
        this.getView().getPageCache().put("calPersonId", String.valueOf(calPerson.getLong("id")));
        this.getView().getPageCache().put("salaryFileId", String.valueOf(calPerson.getLong("salaryfile.id")));
        // isCalResult decides in setOperationColumnByPerm whether the operation columns are hidden
        // outright, before any permission query runs.
        this.getView().getPageCache().put("isCalResult", calPerson.getBoolean("iscalresult") ? "1" : "0");
        // 核算结果表数据
        DynamicObject calTable = initCalTable(calPerson);
        // 查询薪酬服务组
        DynamicObject payrollgrpv = initPayrollgrpv(calPerson);
        // 初始化页面TAB名称
        initTab(calPerson);
        // initBaseInfo returns null when there is no pay group or rule. It returns the rule even
        // when calTable is null, and initEntry receives whichever value comes back.
        DynamicObject calRule = initBaseInfo(calPerson, calTable, payrollgrpv);
        // 核算提示 出错信息
        initOutputMessageEntry(calPerson);
        // 初始化各个分录信息
        initEntry(calPerson, calTable, payrollgrpv, calRule);
    }

    /**
     * 初始化核算提示信息
     *
     * @param calPerson
     */
    private void initOutputMessageEntry(DynamicObject calPerson) {
        // Finds the latest prompt messages for this person in three queries. First come the task's
        // records with optype "1". Next comes this person's newest detail among those records,
        // sorted by modifytime descending. Last come that record's messages for the person, sorted
        // by index ascending.
        Long calPersonId = calPerson.getLong("id");
        Long calTaskId = calPerson.getLong("caltask.id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("optype", "=", "1");
        DynamicObjectCollection calRecordList = helper.queryOriginalCollection("id", new QFilter[]{filter});
        // 核算记录为空，说明这一轮没有提示信息，隐藏分录
        if(calRecordList.size() == 0){
            hideMessageEntry();
            return;
        }
        // 核算记录id
        Set<Long> calRecordIdSet = calRecordList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        // The same helper is reused by switching its entity name, so each query targets a
        // different entity through one object.
        helper.setEntityName("hsas_caldetail");
        filter = new QFilter("record.id", "in", calRecordIdSet);
        filter.and("calpersonid", "=", calPersonId);
        DynamicObjectCollection calDetailList = helper.queryOriginalCollection("id,record.id", new QFilter[]{filter}, "modifytime desc");
        // When none of the task's records has a detail for this person, the panel is hidden as
        // well.
        if(calDetailList.size() == 0){
            hideMessageEntry();
            return;
        }
        //取时间字段值最大的一张，页面记录上一次的处理结果
        DynamicObject newDetail = calDetailList.get(0);
        helper.setEntityName("hsas_calmessage");
        filter = new QFilter("record.id", "=", newDetail.getLong("record.id"));
        filter.and("calpersonid", "=", calPersonId);
        // Messages are filtered by both the chosen record and the person, because a record can
        // hold messages for several people.
        DynamicObjectCollection messageList = helper.queryOriginalCollection("id", new QFilter[]{filter}, "index asc");
        if(messageList.size() == 0){
            hideMessageEntry();
            return;
        }
        // Reached only when all three lookups returned rows.
        buildMessageEntry(messageList);
    }

    /**
     * 赋值
     *
     * @param messageList
     */
    private void buildMessageEntry(DynamicObjectCollection messageList) {
        // Each row sets only the calmessage base-data field to a message id. The other columns are
        // expected to display through that reference.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("calmessage");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit bracket the bulk load so the rows are created in init mode.
        // Existing rows are deleted first, so a reload does not duplicate them.
        model.beginInit();
        for (DynamicObject message : messageList) {
            setter.addRow(new Object[]{message.getLong("id")});
        }
        model.deleteEntryData(CALMESSAGEENTRY);
        model.batchCreateNewEntryRow(CALMESSAGEENTRY, setter);
        model.endInit();
        this.getView().updateView(CALMESSAGEENTRY);
    }

    /**
     * 隐藏分录
     */
    private void hideMessageEntry() {
        // Only the container's visibility changes. The entry data is left as it was.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
    }

    /**
     * The permission trimming runs after binding because the per-row hiding needs the business
     * data grid to hold its rows already.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        setOperationColumnByPerm();
    }

    /**
     * 根据权限设置按钮是否可见
     */
    private void setOperationColumnByPerm() {
        // A person without a calculation result ("0") loses both operation columns, and no
        // permission is queried.
        String isCalResult = this.getView().getPageCache().get("isCalResult");
        if (SWCStringUtils.equals(isCalResult, "0")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"accoperation"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bizdataoperation"});
            return;
        }
        // All three checks use the same user, app id and permission item. Only the entity differs:
        // accumulator results, recurring business data and non-recurring business data.
        long userId = RequestContext.get().getCurrUserId();
        String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
        boolean accPermFlag = SWCPermissionServiceHelper.hasPerm(userId, checkRightAppId, "hsas_accresult", "47150e89000000ac");
        // Without accumulator permission, the whole accoperation column is hidden for every row.
        if (!accPermFlag) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"accoperation"});
        }
        boolean recurBizDataPermFlag = SWCPermissionServiceHelper.hasPerm(userId, checkRightAppId, "hsas_recurbizdata", "47150e89000000ac");
        boolean nonRecurBizDataPermFlag = SWCPermissionServiceHelper.hasPerm(userId, checkRightAppId, "hsas_nonrecurbizdata", "47150e89000000ac");
        // If both business data permissions are held, nothing changes, and if neither is held, the
        // column is hidden. If only one is held, only rows of that cycle keep viewbizdata.
        // Example: recurring allowed but non-recurring denied gives targetCycle "1", so rows whose
        // bizitem.cycle is "0" lose the button.
        if (!recurBizDataPermFlag || !nonRecurBizDataPermFlag) {
            String targetCycle;
            if (recurBizDataPermFlag) {
                targetCycle = "1";
            } else if (nonRecurBizDataPermFlag) {
                targetCycle = "0";
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bizdataoperation"});
                return;
            }
            EntryGrid bizDataGrid = this.getView().getControl(HSAS_CALBSENTRY);
            List<String> operationKeys = new ArrayList<>(1);
            operationKeys.add("viewbizdata");
            // The grid's bound data entities are iterated, so the loop index matches the row index
            // that hideOperateItems expects.
            DynamicObject[] datas = bizDataGrid.getEntryData().getDataEntitys();
            for (int index = 0; index < datas.length; ++index) {
                DynamicObject data = datas[index];
                // Comparison is on bizitem.cycle of each row. A row whose item has no cycle value
                // does not equal the target and is hidden.
                if (!SWCStringUtils.equals(targetCycle, data.getString("bizitem.cycle"))) {
                    bizDataGrid.hideOperateItems("bizdataoperation", index, operationKeys);
                }
            }
            // Refreshes the grid so the per-row button hiding shows on the client.
            this.getView().updateView(HSAS_CALBSENTRY);
        }
    }

    /**
     * Dispatches row operations by operate key. The current row of the matching entry identifies
     * the clicked row. Unknown keys fall through to default without effect.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        int index = 0;
        DynamicObject entry = null;
        DynamicObject obj = null;
        switch (args.getOperateKey()) {
            case "viewaccdetail":
                // The current row index of the accumulator entry is the row whose operation was
                // clicked.
                index = getModel().getEntryCurrentRowIndex(HSAS_CALACCENTRY);
                entry = getModel().getEntryRowEntity(HSAS_CALACCENTRY, index);
                obj = entry.getDynamicObject("accdata");
                // A row with an empty accdata reference does nothing.
                if (obj != null) {
                    //跳转累计项结果界面
                    openAccResultDetailPage(obj.getLong("id"));
                }
                break;
            case "viewbizdata":
                index = getModel().getEntryCurrentRowIndex(HSAS_CALBSENTRY);
                entry = getModel().getEntryRowEntity(HSAS_CALBSENTRY, index);
                obj = entry.getDynamicObject("bizitem");
                // bizitemtype decides the branch in openBizDataListPage: non-attendance for
                // "hsbs_bizitem", attendance for anything else. The row's start and end dates are
                // forwarded for filtering.
                String bizItemType = entry.getString("bizitemtype");
                Date startDate = entry.getDate("bsstartdate");
                Date endDate = entry.getDate("bsenddate");
                if (obj != null) {
                    this.openBizDataListPage(obj.getLong("id"), bizItemType, startDate, endDate);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 打开累计项结果界面
     * @param accId 累计项id
     */
    private void openAccResultDetailPage(long accId) {
        //核算累计任务中间表，获取 任务 + 核算人员 对应的 累计中间表数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        // Two-step lookup. The hsas_accdetails rows link this task and person to accumulator
        // result ids. Among those results, the one whose acc matches accId is opened.
        QFilter accDetailFilter = new QFilter("caltask.id", "=", Long.valueOf(this.getView().getPageCache().get("calTaskId")));
        accDetailFilter.and(new QFilter("calPersonId", "=", Long.valueOf(this.getView().getPageCache().get("calPersonId"))));
        DynamicObjectCollection accDetails = helper.queryOriginalCollection("caltask.id,calpersonid,accresult.id", new QFilter[]{accDetailFilter});
        // 累计任务中间表对应的累计项结果id
        List<Long> accResultIdList = accDetails.stream().map(accDetail -> accDetail.getLong("accresult.id")).collect(Collectors.toList());
        // 核算累计结果表，获取这个人累计项正确的结果
        helper.setEntityName("hsas_accresult");
        // If the first query found no rows, the "in" list is empty. Then no result matches, and
        // the error notification is shown.
        QFilter accResultFilter = new QFilter("id", "in", accResultIdList);
        accResultFilter.and(new QFilter("acc.id", "=", accId));
        DynamicObject accResult = helper.queryOriginalOne("id", new QFilter[]{accResultFilter});
        // The same "data no longer exists" message is shown whenever no result for this
        // accumulator is linked to the task and person.
        if (accResult == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // The result opens in a new main tab in VIEW status, with pageType "modify" as a custom
        // parameter and this view's page drawer applied before showing.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("hsas_accresult");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(accResult.getLong("id"));
        baseShowParameter.setCustomParam("pageType", "modify");
        CalStepHelper.setPageDrawer(this.getView(), baseShowParameter);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 打开业务数据列表界面
     *
     * @param bizItemId
     */
    private void openBizDataListPage(long bizItemId, String bizItemType, Date startDate, Date endDate) {
        // Reads the item's cycle and attitemtype first. A missing item stops with the "data no
        // longer exists" message before any list is built.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        DynamicObject bizItem = helper.queryOriginalOne("cycle, attitemtype", new QFilter[]{new QFilter("id", "=", bizItemId)});
        if (bizItem == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 跳转到业务数据的列表页面
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        if ("hsbs_bizitem".equals(bizItemType)) {
            // 从证明档案表中获取该人该项业务数据项目对应的非考勤业务数据id集合
            DynamicObjectCollection allBizDataRels = getBsCalRelData(bizItemId, bizItem, showParameter);
            if (allBizDataRels == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // The relation rows hold every business data id tied to this task and person across
            // all items. The filter below narrows them to this item.
            List<Long> allBizDataIdList = allBizDataRels.stream().map(allBizDataRel -> allBizDataRel.getLong("bizdataid")).collect(Collectors.toList());
            QFilter bizDataFilter = new QFilter("id", "in", allBizDataIdList);
            bizDataFilter.and(new QFilter("bizitem.id", "=", bizItemId));
            // Cycle "1" is recurring. The list of hsas_recurbizdata opens with the matching ids
            // passed as filterIdList. With no match, a notification is shown and nothing opens.
            if (SWCStringUtils.equals(bizItem.getString("cycle"), "1")) {
                // 周期为循环,跳转周期循环业务数据列表界面。
                SWCDataServiceHelper bsDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
                showParameter.setBillFormId("hsas_recurbizdata");
                DynamicObjectCollection bizDatas = bsDataHelper.queryOriginalCollection("id,bizitem.id", new QFilter[]{bizDataFilter});
                if (!CollectionUtils.isEmpty(bizDatas)) {
                    List<Long> bizDataIdList = bizDatas.stream().map(bizData -> bizData.getLong("id")).collect(Collectors.toList());
                    showParameter.setCustomParam("filterIdList", bizDataIdList);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("找不到关联的前端业务数据。", "CalItemDetailResultPlugin_3", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                this.getView().showForm(showParameter);
            } else {
                // 周期为非循环, 跳转非循环业务数据列表界面。
                SWCDataServiceHelper nonRecurBsDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
                showParameter.setBillFormId("hsas_nonrecurbizdata");
                // The non-recurring branch also reads bizdatarecord, so it can choose between the
                // plain list and the record list.
                DynamicObjectCollection bizDatas = nonRecurBsDataHelper.queryOriginalCollection("id,bizitem.id,bizdatarecord", new QFilter[]{bizDataFilter});
                if (!CollectionUtils.isEmpty(bizDatas)) {
                    //从bizDatas中取出业务数据记录id集合
                    Set<Long> bizDataRecordIdSet = new HashSet<>(16);
                    for (DynamicObject bizDataObj : bizDatas) {
                        Long bizDataRecordId = bizDataObj.getLong("bizdatarecord");
                        // Only positive record ids count. Rows with a null or 0 record are treated
                        // as having no record.
                        if (bizDataRecordId != null && bizDataRecordId > 0) {
                            bizDataRecordIdSet.add(bizDataRecordId);
                        }
                    }
                    log.info("calItemDetailResultPlugin bizDataRecordIdSet is:{}", bizDataRecordIdSet);
                    // No rows carry a record, so the non-recurring list opens with filterIdList.
                    // Start and end dates are added as yyyy-MM-dd strings only when both are
                    // present.
                    if (bizDataRecordIdSet.size() == 0) {
                        List<Long> bizDataIdList = bizDatas.stream().map(bizData -> bizData.getLong("id")).collect(Collectors.toList());
                        showParameter.setCustomParam("filterIdList", bizDataIdList);
                        if(startDate != null && endDate != null){
                            showParameter.setCustomParam("startDate", SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
                            showParameter.setCustomParam("endDate", SWCDateTimeUtils.format(endDate, "yyyy-MM-dd"));
                        }
                        this.getView().showForm(showParameter);
                        return;
                    }
                    // Otherwise the record list form opens for the collected record ids instead of
                    // the data list.
                    SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
                    QFilter bizDataRecordFilter = new QFilter("id", "in", bizDataRecordIdSet);
                    DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query("bizdataaccesstpl", new QFilter[]{bizDataRecordFilter});
                    long bizItemGroupId = 0;
                    // The access template of the first record returned is used for the group. With
                    // no records, the group stays 0 and the bizitemgroup param is omitted.
                    if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
                        bizItemGroupId = bizDataRecordArray[0].getLong("bizdataaccesstpl.id");
                    }
                    log.info("calItemDetailResultPlugin bizItemGroupId is:{}", bizItemGroupId);
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("hsas_bizdatarecordlist");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    CalStepHelper.setPageDrawer(this.getView(), formShowParameter);
                    if (bizItemGroupId != 0) {
                        formShowParameter.setCustomParam("bizitemgroup", bizItemGroupId);
                    }
                    // The ids are passed as the Set's toString text, for example "[101, 102]".
                    // Their order follows the HashSet and is not sorted.
                    formShowParameter.setCustomParam("bizDataRecordIds", bizDataRecordIdSet.toString());
                    this.getView().showForm(formShowParameter);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("找不到关联的前端业务数据。", "CalItemDetailResultPlugin_3", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
            }
        } else {
            //考勤业务数据
            openAttBizDataList(bizItemId, startDate, endDate, bizItem, showParameter);
        }
    }

    /**
     * Chooses one of four relation entities from the item's cycle and isNoCountBizData. Recurring
     * uses hsas_calbsnocntrel for "1" and hsas_calbizdatarel otherwise. Non-recurring uses
     * hsas_noncalbsnocntrel or hsas_calnonbizdatarel. The query filters only by task and person,
     * and the caller narrows it by item.
     */
    private DynamicObjectCollection getBsCalRelData(long bizItemId, DynamicObject bizItem, ListShowParameter showParameter) {
        SWCDataServiceHelper bsDataRelHelper = null;
        // The bizItemId param is set before the cache check, so it stays on the parameter even
        // when null is returned.
        showParameter.setCustomParam("bizItemId", bizItemId);
        String isNoCountBizData = this.getView().getPageCache().get("isNoCountBizData");
        if (SWCStringUtils.isEmpty(isNoCountBizData)) {
            return null;
        }
        if (SWCStringUtils.equals(bizItem.getString("cycle"), "1")) {
            if ("1".equals(isNoCountBizData)) {
                bsDataRelHelper = new SWCDataServiceHelper("hsas_calbsnocntrel");
            } else {
                bsDataRelHelper = new SWCDataServiceHelper("hsas_calbizdatarel");
            }
        } else {
            if ("1".equals(isNoCountBizData)) {
                bsDataRelHelper = new SWCDataServiceHelper("hsas_noncalbsnocntrel");
            } else {
                bsDataRelHelper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
            }
        }
        QFilter calBizRelFilter = new QFilter("caltask.id", "=", Long.valueOf(this.getView().getPageCache().get("calTaskId")));
        Long calPersonId = Long.valueOf(this.getView().getPageCache().get("calPersonId"));
        calBizRelFilter.and(new QFilter("calpersonid", "=", calPersonId));
        return bsDataRelHelper.queryOriginalCollection("bizdataid,caltask.id,calpersonid", new QFilter[]{calBizRelFilter});
    }

    /**
     * 考勤业务项
     */
    private void openAttBizDataList(long bizItemId, Date startDate, Date endDate, DynamicObject bizItem, ListShowParameter showParameter) {
        // Picks the relation entity and list form by attitemtype and isNoCountAtt. Summary items
        // use hsas_calattnocntrel or hsas_calattbizdatarel with the summary forms. Detail items
        // use hsas_calattdetnocntrel or hsas_calattbsdetailrel with the detail forms.
        String attItemType = bizItem.getString("attitemtype");
        SWCDataServiceHelper attBsHelper = null;
        String isNoCountAtt = this.getView().getPageCache().get("isNoCountAtt");
        // A missing isNoCountAtt means the scheme flags were never cached. The same message is
        // shown as for vanished data.
        if (SWCStringUtils.isEmpty(isNoCountAtt)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        if (ATTITEMTYPE_SUMMARY.equals(attItemType)) {
            // 考勤业务汇总
            if ("1".equals(isNoCountAtt)) {
                attBsHelper = new SWCDataServiceHelper("hsas_calattnocntrel");
            } else {
                attBsHelper = new SWCDataServiceHelper("hsas_calattbizdatarel");
            }
            // The bill form id sets the list's data entity. The formId custom param names the
            // interval list page that the shown list works with.
            showParameter.setBillFormId("hsas_attbssumresult");
            // 汇总 区间业务数据列表页面  formId
            showParameter.setCustomParam("formId", "hsas_attbizdatasummary");
        } else {
            // 明细类型
            if ("1".equals(isNoCountAtt)) {
                attBsHelper = new SWCDataServiceHelper("hsas_calattdetnocntrel");
            } else {
                attBsHelper = new SWCDataServiceHelper("hsas_calattbsdetailrel");
            }
            showParameter.setBillFormId("hsas_attbsdetailresult");
            // 明细  区间业务数据列表页面 formId
            showParameter.setCustomParam("formId", "hsas_attbizdatadetail");
        }

        // 查询考勤业务数据证明档案表，获取数据项目对应的考勤业务数据id
        DynamicObjectCollection allBizDataRels = queryAttCalRelData(bizItemId, attBsHelper);
        //获取考勤业务数据id
        Set<Long> attBizDataIdSet = allBizDataRels.stream().map(allBizDataRel -> allBizDataRel.getLong("attbizdataid")).collect(Collectors.toSet());
        // No linked attendance data stops here with a notification, so an empty filter is never
        // sent.
        if (CollectionUtils.isEmpty(attBizDataIdSet)) {
            this.getView().showErrorNotification(ResManager.loadKDString("找不到关联的考勤业务数据。", "CalItemDetailResultPlugin_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 序列化集合到ListShowParameter ,在具体的展示页面中反序列化回来 区间业务数据列表页面： hsas_attbizdatasummary，hsas_attbizdatadetail
        showParameter.setCustomParam("attBizDataIds", SerializationUtils.serializeToBase64(attBizDataIdSet));
        showParameter.setCustomParam("startDate", SerializationUtils.serializeToBase64(startDate));
        showParameter.setCustomParam("endDate", SerializationUtils.serializeToBase64(endDate));
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Unlike getBsCalRelData, this filters by the item (attbizitem) in the query itself, on top of
     * task and person from the page cache.
     */
    private DynamicObjectCollection queryAttCalRelData(long bizItemId, SWCDataServiceHelper attBsHelper) {
        QFilter calBizRelFilter = new QFilter("caltask.id", "=", Long.valueOf(this.getView().getPageCache().get("calTaskId")));
        Long calPersonId = Long.valueOf(this.getView().getPageCache().get("calPersonId"));
        calBizRelFilter.and("calpersonid", "=", calPersonId);
        calBizRelFilter.and("attbizitem.id", "=", bizItemId);
        return attBsHelper.queryOriginalCollection("attbizdataid", new QFilter[]{calBizRelFilter});
    }

    /**
     * Resolves the scene's scheme after calculation in two lookups. It returns null if the scene
     * is missing or the scheme query returns no rows. Otherwise it returns the first row with the
     * three flags, of which beforeBindData reads nocountbizdata and nocountatt.
     */
    public DynamicObject getSceneSchemeAfterCalObj(Long sceneId) {
        // 从核算场景获取到核算后(方案)
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("id", "=", sceneId);
        DynamicObject sceneObj = helper.queryOne("schemeaftercal.id", new QFilter[]{filter});
        if (sceneObj == null) {
            return null;
        }
        // 获取sceneObj 中的核算后（方案）id
        long schemeAfterCalId = sceneObj.getLong("schemeaftercal.id");
        // 获取  薪资方案(核算后):是否精简业务数据、社保数据、考勤数据
        helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        filter = new QFilter("id", "=", schemeAfterCalId);
        String fields = "nocountbizdata,nocountsinsur,nocountatt";
        DynamicObjectCollection schemeAfterCalObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(schemeAfterCalObjs)) {
            return null;
        }
        return schemeAfterCalObjs.get(0);
    }

    /**
     * 取值
     * @return 核算人员实体
     */
    private DynamicObject initData() {
        // The pkId parameter is the calculation person's id, despite the local name. Without it
        // the lookup uses 0.
        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        Long calTableId = 0L;
        if (pkId != null) {
            calTableId = Long.parseLong(String.valueOf(pkId));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // caltask and salaryfile are selected whole. Later reads such as caltask.calrulev.id,
        // caltask.startdate and salaryfile.number draw from those references.
        String selectField = "id,name,caltask,salaryfile,calresultid,calstatus,iscalresult,isproration,caltask.payrollscenev.id";
        return helper.queryOne(selectField, calTableId);
    }

    /**
     * 初始化核算结果表数据
     *
     * @param calPerson 核算人员
     * @return 结果表
     */
    private DynamicObject initCalTable(DynamicObject calPerson) {
        // calresultid on the person points to the hsas_caltable row. Its hsas_caltableentry
        // collection feeds initBaseInfo and SlItemResultFactory.
        Long calTableId = calPerson.getLong("calresultid");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        return helper.queryOne("salaryitem,datasource,isnull,numvalue,datevalue,textvalue,calamountvalue,resultcover,"
                + "slprorationindex,slstartdate,slenddate,proportion,diffvalue,outputcurrency", calTableId);
    }

    /**
     * 查询薪酬服务组
     *
     * @param calPerson 核算人员
     * @return 薪酬服务组实体
     */
    private DynamicObject initPayrollgrpv(DynamicObject calPerson) {
        // The pay group loaded from the task's payrollgroupv id supplies the default currency used
        // when a result row has no output currency.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        return helper.loadSingle(calPerson.getLong("caltask.payrollgroupv.id"));
    }

    /**
     * 初始化页面TAB名称
     *
     * @param calPerson 核算人员
     */
    private void initTab(DynamicObject calPerson) {
        // Tab title is the localized prefix, " - ", and the person name, e.g. "核算结果 - Name".
        String tabPrefix = ResManager.loadKDString("核算结果", "CalItemDetailResultPlugin_2", "swc-hsas-formplugin", new Object[0]);
        String salaryFileName = calPerson.getString("name");
        String showName = tabPrefix + " - " + salaryFileName;
        UpdateTabNameHelper.updateTabNameByWholeValue(this.getView(), showName);
    }

    /**
     * 初始化基本信息
     *
     * @param calPerson   核算人员
     * @param calTable    核算结果表
     * @param payrollgrpv 薪酬服务组
     * @return 核算规则
     */
    private DynamicObject initBaseInfo(DynamicObject calPerson, DynamicObject calTable, DynamicObject payrollgrpv) {
        // Fills the header, shows exactly one of three status labels, and sets the rounded total
        // and net salary. Returns the calculation rule, or null when the pay group or rule is
        // missing.
        Long salaryFileId = calPerson.getLong("salaryfile.id");
        String personName = calPerson.getString("name");
        String calState = calPerson.getString("calstatus");
        getModel().setValue("salaryfile", salaryFileId);
        getModel().setValue("personname", personName);
        getModel().setValue("calstatus", calState);
        getModel().setValue("filenumber", calPerson.getString("salaryfile.number"));    // 人员编码
        Label calStatusLabel;
        // 几种状态处理
        if (FAIL_STATUS.contains(calState)) {
            calStatusLabel = (Label) this.getControl("failstatuslabel");
            this.getView().setVisible(Boolean.FALSE, new String[]{"calingstatuslabel", "calstatuslabel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"failstatuslabel"});
        } else if (CALING_STATUS.contains(calState)) {
            calStatusLabel = (Label) this.getControl("calingstatuslabel");
            this.getView().setVisible(Boolean.FALSE, new String[]{"failstatuslabel", "calstatuslabel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"calingstatuslabel"});
        } else {
            calStatusLabel = (Label) this.getControl("calstatuslabel");
            this.getView().setVisible(Boolean.FALSE, new String[]{"calingstatuslabel", "failstatuslabel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"calstatuslabel"});
        }
        //设置 薪资核算状态
        calStatusLabel.setText(CalStateEnum.getDesc(calState));
        Long calRuleId = calPerson.getLong("caltask.calrulev.id");
        // Without a pay group there is no default currency, so totals are skipped and null is
        // returned. initEntry then receives null for the rule.
        if (payrollgrpv == null) {
            return null;
        }
        DynamicObject calCurrency = payrollgrpv.getDynamicObject("currency");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        // 查询核算规则
        DynamicObject calRule = helper.queryOne("totalsalary,netsalary,salaryitem.id,datasource,isconvert,customprorationrule.dataprecision.id", calRuleId);
        if (calRule == null) {
            return null;
        }
        // The rule's total and net salary item ids identify which result rows fill the header
        // amounts.
        Long totalSalaryId = calRule.getLong("totalsalary.id");
        Long netSalaryId = calRule.getLong("netsalary.id");
        // When the result table is missing, the rule is still returned without touching the
        // totals.
        if (calTable == null) {
            return calRule;
        }
        DynamicObjectCollection salaryItemResults = calTable.getDynamicObjectCollection(HSAS_CALTABLEENTRY);
        for (DynamicObject entry : salaryItemResults) {
            // Only rows with proration index 0 are read, the unsplit totals. Rows for individual
            // proration segments are skipped.
            if (entry.getInt("slprorationindex") != 0) {
                continue;
            }
            //工资项目id
            Long salaryItemId = entry.getLong("salaryitem.id");
            // Example: calamountvalue 1234.565 with amtprecision 2 gives 1234.57 under dataround
            // 1010 (HALF_UP), 1234.56 under 1020 (DOWN) and 1234.57 under 1030 (UP). The row's
            // output currency is used, falling back to the pay group currency.
            if (totalSalaryId.equals(salaryItemId)) {
                //应发工资
                Long dataroundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal calamountvalue = entry.getBigDecimal("calamountvalue");
                DynamicObject outputCurrency = entry.getDynamicObject("outputcurrency");
                if (outputCurrency == null) {
                    outputCurrency = calCurrency;
                }
                int totalScale = outputCurrency.getInt("amtprecision");
                BigDecimal calAmount = calamountvalue.setScale(totalScale, getRoundingMode(dataroundId));
                getModel().setValue("totalcurrency", outputCurrency.getLong("id"));
                getModel().setValue("totalsalary", calAmount);
            }
            // Handled the same way as the total. A single row could feed both fields if the rule
            // named the same item twice.
            if (netSalaryId.equals(salaryItemId)) {
                //实发合计
                Long dataroundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal calamountvalue = entry.getBigDecimal("calamountvalue");
                DynamicObject netCurrency = entry.getDynamicObject("outputcurrency");
                if (netCurrency == null) {
                    netCurrency = calCurrency;
                }
                int netScale = netCurrency.getInt("amtprecision");
                BigDecimal calAmount = calamountvalue.setScale(netScale, getRoundingMode(dataroundId));
                getModel().setValue("netcurrency", netCurrency.getLong("id"));
                // Net salary is written as toPlainString text, so scientific notation never shows,
                // while total salary is set as a BigDecimal.
                getModel().setValue("netsalary", calAmount.toPlainString());
            }
        }
        this.getView().updateView("totalsalary");
        this.getView().updateView("netsalary");
        return calRule;
    }

    /**
     * Maps three data round ids to modes: 1010 HALF_UP, 1020 DOWN, 1030 UP. Any other id,
     * including 0, falls back to HALF_UP.
     */
    public RoundingMode getRoundingMode(long dataRoundId) {
        if (dataRoundId == 1010) {
            return RoundingMode.HALF_UP;
        }
        if (dataRoundId == 1020) {
            return RoundingMode.DOWN;
        }
        if (dataRoundId == 1030) {
            return RoundingMode.UP;
        }
        return RoundingMode.HALF_UP;
    }

    /**
     * 初始化各个分录信息
     *
     * @param calPerson   核算人员
     * @param calTable    核算结果表
     * @param payrollgrpv 薪酬服务组
     * @param calRule     核算规则
     */
    private void initEntry(DynamicObject calPerson, DynamicObject calTable, DynamicObject payrollgrpv, DynamicObject calRule) {
        // With no result table, all result entries stay empty. The header and message entry are
        // already set by then.
        if (calTable == null) {
            return;
        }
        // 数据取值方式map
        Map<Long, String> dataTypeMap = getDataTypeMap();
        // 数据精度map
        Map<Long, Integer> dataPrecisionMap = instanceDataPrecisionMap();
        Long mainId = calPerson.getLong("id");
        Long calTableId = calTable.getLong("id");
        Boolean isProration = calPerson.getBoolean("isproration");
        // Proration columns across three entries, plus proportion, show only for a prorated
        // person.
        this.getView().setVisible(isProration, new String[]{"prorationindex", "bsprorationindex", "otherprorationindex", "proportion", "sdprorationindex"});
        // 判断个税申报是否启用，以控制个税申报列是否显示
        Boolean enableTaxCal = TaxCalServiceHelper.getTaxCalEnableStatus();
        // The tax tag column follows whether tax calculation is enabled.
        this.getView().setVisible(enableTaxCal, new String[]{"taxtag"});
        DynamicObject calCurrency = payrollgrpv == null ? null : payrollgrpv.getDynamicObject("currency");

        DynamicObjectCollection salaryItemResults = calTable.getDynamicObjectCollection(HSAS_CALTABLEENTRY);
        Date calTableStartDate = calPerson.getDate("caltask.startdate");
        Date calTableEndDate = calPerson.getDate("caltask.enddate");
        // 工资项目结果类
        String isCalResult = calPerson.getString("iscalresult");
        // For prorated persons, rule entries with isconvert "2" map their salary item id to the
        // scale of their custom proration precision. A precision id absent from dataPrecisionMap
        // stores null. Non-prorated persons get an empty map.
        Map<Long, Integer> proportionScaleMap;
        if (isProration && calRule != null) {
            DynamicObjectCollection calRuleEntrys = calRule.getDynamicObjectCollection("calruleitementry");
            proportionScaleMap = new HashMap<>(calRuleEntrys.size());
            for (DynamicObject entry : calRuleEntrys) {
                if (SWCStringUtils.equals("2", entry.getString("isconvert"))) {
                    proportionScaleMap.put(entry.getLong("salaryitem.id"), dataPrecisionMap.get(entry.getLong("customprorationrule.dataprecision.id")));
                }
            }
        } else {
            proportionScaleMap = new HashMap<>(0);
        }
        // Each factory builds DTOs for one entry. Salary items, accumulators, business data and
        // fixed-pay items fill their own entries. Common items and non-periodic salary are merged
        // into the other items entry.
        SlItemResultFactory slItemResultFactory = new SlItemResultFactory(calTableId, isProration, calCurrency, salaryItemResults, calRule, dataPrecisionMap, calTableStartDate, calTableEndDate, proportionScaleMap);
        slItemResultFactory.setIsCalResult(isCalResult);
        List<BaseItemResultDTO> stItemResultDTOS = slItemResultFactory.createItemResultDTOList(dataTypeMap);
        // The salary item entry is filled before the other entries. setOperationColumnByPerm later
        // reads the business data grid filled after it.
        initSalaryItemResult(stItemResultDTOS);
        // 累计项结果
        AccDataResultFactory accDataResultFactory = new AccDataResultFactory(calTableId, isProration, calCurrency, mainId, calPerson);
        List<BaseItemResultDTO> accDataResultDTOS = accDataResultFactory.createItemResultDTOList(dataTypeMap);
        initAccDataResult(accDataResultDTOS);
        // 业务数据项结果
        BsItemResultFactory bsItemResultFactory = new BsItemResultFactory(calTableId, isProration, calCurrency);
        List<BaseItemResultDTO> bsItemResultDTOS = bsItemResultFactory.createItemResultDTOList(dataTypeMap);
        initBsDataResult(bsItemResultDTOS);
        // 定调薪项目结果
        SdItemResultFactory sdItemResultFactory = new SdItemResultFactory(calTableId, isProration, calCurrency, dataPrecisionMap);
        List<BaseItemResultDTO> sdItemResultDTOS = sdItemResultFactory.createItemResultDTOList(dataTypeMap);
        initSdItemResult(sdItemResultDTOS);
        // 常用项结果
        BcDataResultFactory bcDataResultFactory = new BcDataResultFactory(calTableId, isProration, calCurrency);
        List<BaseItemResultDTO> bcItemResultDTOS = bcDataResultFactory.createItemResultDTOList(dataTypeMap);
        // 非周期工资
        SpItemResultFactory spItemResultFactory = new SpItemResultFactory(calTableId, isProration, dataPrecisionMap, calCurrency, calTableStartDate, calTableEndDate);
        List<BaseItemResultDTO> spItemResultDTOS = spItemResultFactory.createItemResultDTOList(dataTypeMap);
        initOtherItemResult(bcItemResultDTOS, spItemResultDTOS);
    }

    /**
     * 获取数据值展示类型标识
     *
     * @return map
     */
    private Map<Long, String> getDataTypeMap() {
        // Only enabled ("1") data types with status "C" are mapped, id to show type. Types outside
        // that filter have no entry.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_datatype");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] query = helper.query("id,showtype", new QFilter[]{filter});
        Map<Long, String> dataMap = new HashMap<>(16);
        for (DynamicObject data : query) {
            Long id = data.getLong("id");
            String showType = data.getString("showtype");
            dataMap.put(id, showType);
        }
        return dataMap;
    }

    /**
     * 实例化数据精度缓存
     *
     * @return map
     */
    private Map<Long, Integer> instanceDataPrecisionMap() {
        Map<Long, Integer> dataprecisionMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        // Both enabled and disabled precisions are loaded, so results that reference a
        // since-disabled precision still find their scale.
        QFilter filter = new QFilter("enable", "in", new String[]{"1", "0"});
        DynamicObject[] objects = helper.query("id,scale", new QFilter[]{filter});
        for (DynamicObject dynamicObject : objects) {
            //精度精度缓存
            dataprecisionMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("scale"));
        }
        return dataprecisionMap;
    }

    /**
     * 初始化工资项分录
     *
     * @param stItemResultDTOS 工资项结果数据列表
     */
    private void initSalaryItemResult(List<BaseItemResultDTO> stItemResultDTOS) {
        // Parent rows get pid 0 and child rows get the parent's entry id as pid, which forms the
        // tree. A child shares its parent's seq (index + 1) and currency. Children leave diffvalue
        // and calvalue empty, and parents leave proportion empty.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("id");
        setter.addField("pid");
        setter.addField("salaryitem");
        setter.addField("stseq");
        setter.addField("stdatatype");
        setter.addField("stresult");
        setter.addField("proportion");
        setter.addField("prorationindex");
        setter.addField("ststartdate");
        setter.addField("stenddate");
        setter.addField("datasource");
        setter.addField("diffvalue");
        setter.addField("calvalue");
        setter.addField("currency");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // The casts require every DTO from SlItemResultFactory to be a StItemResultDTO. A
        // different subtype would throw ClassCastException here.
        for (int index = 0; index < stItemResultDTOS.size(); ++index) {
            StItemResultDTO resultDTO = (StItemResultDTO) stItemResultDTOS.get(index);
            String dataSource = resultDTO.getDataSource();
            setter.addRow(new Object[]{resultDTO.getEntryId(), 0, resultDTO.getItemId(), index + 1,
                    resultDTO.getDataType(), resultDTO.getItemResult(), null,
                    resultDTO.getProrationIndex(), resultDTO.getStartDate(), resultDTO.getEndDate(), dataSource,
                    resultDTO.getDiffValue(), resultDTO.getCalValue(), resultDTO.getCurrencyId()});

            // 插入子项
            List<StItemResultDTO> childItemResultDTOList = resultDTO.getChildItemResultList();
            for (StItemResultDTO childItemResultDTO : childItemResultDTOList) {
                setter.addRow(new Object[]{childItemResultDTO.getEntryId(), resultDTO.getEntryId(), childItemResultDTO.getItemId(), index + 1,
                        childItemResultDTO.getDataType(),
                        childItemResultDTO.getItemResult(), childItemResultDTO.getProportion(),
                        childItemResultDTO.getProrationIndex(), childItemResultDTO.getStartDate(),
                        childItemResultDTO.getEndDate(), childItemResultDTO.getDataSource(),
                        null, null, resultDTO.getCurrencyId()});
            }
        }
        // Old rows are deleted inside the init bracket before batch creation, so rebinding
        // replaces rather than appends.
        model.deleteEntryData(HSAS_CALTABLEENTRY);
        model.batchCreateNewEntryRow(HSAS_CALTABLEENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALTABLEENTRY);
    }

    /**
     * 封装项目取数结果数据
     *
     * @param mainId     核算人员id
     * @param itemIdList 项目id
     * @return 有取数结果的项目id
     */
    private List<Long> assembleItemCoverDataList(Long mainId, List<Long> itemIdList) {
        // Returns the salary item ids of result cover rows for the given person among the listed
        // items. It returns an empty list when the query gives null or nothing, and keeps
        // duplicates when several cover rows share an item.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        QFilter filter = new QFilter("calperson", "=", mainId);
        filter.and("salaryitem", "in", itemIdList);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("salaryitem.id", new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return new ArrayList<>(0);
        }
        return dynamicObjects.stream().map(single -> single.getLong("salaryitem.id")).collect(Collectors.toList());
    }

    /**
     * 初始化累计项分录
     *
     * @param accDataResultDTOS 累计项结果数据列表
     */
    private void initAccDataResult(List<BaseItemResultDTO> accDataResultDTOS) {
        // One flat row per accumulator, with no tree. accdata holds the accumulator id that
        // viewaccdetail later reads from the current row.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("accdata");
        setter.addField("accresult");
        setter.addField("acstartdate");
        setter.addField("acenddate");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (int index = 0; index < accDataResultDTOS.size(); ++index) {
            AccItemResultDTO resultDTO = (AccItemResultDTO) accDataResultDTOS.get(index);
            setter.addRow(new Object[]{resultDTO.getItemId(), resultDTO.getItemResult(), resultDTO.getStartDate(), resultDTO.getEndDate()});
        }
        model.deleteEntryData(HSAS_CALACCENTRY);
        model.batchCreateNewEntryRow(HSAS_CALACCENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALACCENTRY);
    }

    /**
     * 初始化定调薪项目分录
     *
     * @param sdItemResultDTOS 定调薪项目结果数据列表
     */
    private void initSdItemResult(List<BaseItemResultDTO> sdItemResultDTOS) {
        // Same parent and child layout as the salary item entry, with pid 0L on parent rows.
        // Unlike salary items, children carry their own currencies, frequency and calculation
        // block.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("id");
        setter.addField("pid");
        setter.addField("standarditem");
        setter.addField("adjproperty");
        setter.addField("sddatatype");
        setter.addField("adjfrequency");
        setter.addField("adjcurrency");
        setter.addField("orgsdresult");
        setter.addField("sdcalcurrency");
        setter.addField("sdresult");
        setter.addField("sdprorationindex");
        setter.addField("sdstartdate");
        setter.addField("sdenddate");
        setter.addField("sdcalblock");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (int index = 0; index < sdItemResultDTOS.size(); ++index) {
            SdItemResultDTO resultDTO = (SdItemResultDTO) sdItemResultDTOS.get(index);
            setter.addRow(new Object[]{
                    resultDTO.getEntryId(), 0L,
                    resultDTO.getItemId(), resultDTO.getPropertyId(),
                    resultDTO.getDataType(),
                    resultDTO.getOrgFrequencyId(),
                    resultDTO.getOrgCurrencyId(), resultDTO.getOrgItemResult(),
                    resultDTO.getCalCurrencyId(),
                    resultDTO.getItemResult(),
                    resultDTO.getProrationIndex(),
                    resultDTO.getStartDate(),
                    resultDTO.getEndDate(),
                    resultDTO.getCalBlock()
            });
            // 插入子项
            List<SdItemResultDTO> childList = resultDTO.getChildItemResultList();
            for (SdItemResultDTO childItemResultDTO : childList) {
                setter.addRow(new Object[]{
                        childItemResultDTO.getEntryId(), resultDTO.getEntryId(),
                        childItemResultDTO.getItemId(), childItemResultDTO.getPropertyId(),
                        childItemResultDTO.getDataType(),
                        childItemResultDTO.getOrgFrequencyId(),
                        childItemResultDTO.getOrgCurrencyId(), childItemResultDTO.getOrgItemResult(),
                        childItemResultDTO.getCalCurrencyId(),
                        childItemResultDTO.getItemResult(),
                        childItemResultDTO.getProrationIndex(),
                        childItemResultDTO.getStartDate(),
                        childItemResultDTO.getEndDate(),
                        childItemResultDTO.getCalBlock()
                });
            }
        }
        model.deleteEntryData(HSAS_CALSDENTRY);
        model.batchCreateNewEntryRow(HSAS_CALSDENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALSDENTRY);
    }

    /**
     * 初始化数据项目分录
     *
     * @param bsDataResultDTOS 数据项结果数据列表
     */
    private void initBsDataResult(List<BaseItemResultDTO> bsDataResultDTOS) {
        // bizitem and bizitemhide both receive the item id. bizitemtype is stored per row because
        // afterDoOperation reads it to pick the drill-down branch.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("bizitemtype");
        // 项目名称代码的处理
        setter.addField("bizitem");
        setter.addField("bizitemhide");
        setter.addField("bsresult");
        setter.addField("bsprorationindex");
        setter.addField("bsstartdate");
        setter.addField("bsenddate");
        setter.addField("bscalblock");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (int index = 0; index < bsDataResultDTOS.size(); ++index) {
            BsItemResultDTO resultDTO = (BsItemResultDTO) bsDataResultDTOS.get(index);
            setter.addRow(new Object[]{
                    resultDTO.getBizItemType(),
                    resultDTO.getItemId(),
                    resultDTO.getItemId(),
                    resultDTO.getItemResult(),
                    resultDTO.getProrationIndex(),
                    resultDTO.getStartDate(),
                    resultDTO.getEndDate(),
                    resultDTO.getCalBlock()
            });
        }
        model.deleteEntryData(HSAS_CALBSENTRY);
        model.batchCreateNewEntryRow(HSAS_CALBSENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALBSENTRY);
    }

    /**
     * 初始化其他项目分录
     *
     * @param bcDataResultDTOS 常用项结果数据列表
     * @param spItemResultDTOS 非周期工资结果数据列表
     */
    private void initOtherItemResult(List<BaseItemResultDTO> bcDataResultDTOS, List<BaseItemResultDTO> spItemResultDTOS) {
        // Common item rows flagged with an error are skipped, and a single tip notification is
        // shown if any were. Non-periodic salary rows are always appended after the common items,
        // with no error check.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("itemtype");
        setter.addField("itemnumber");
        setter.addField("itemname");
        setter.addField("datatype");
        setter.addField("result");
        setter.addField("otherprorationindex");
        setter.addField("startdate");
        setter.addField("enddate");
        setter.addField("othercalblock");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        boolean isHaveError = false;
        for (int index = 0; index < bcDataResultDTOS.size(); ++index) {
            OtherItemResultDTO resultDTO = (OtherItemResultDTO) bcDataResultDTOS.get(index);
            if (resultDTO.getError()) {
                isHaveError = true;
                continue;
            }
            // itemtype stores the code of the DTO's item enum rather than the enum itself, so the
            // entry holds a plain value.
            setter.addRow(new Object[]{resultDTO.getItemEnum().getCode(), resultDTO.getItemNumber(), resultDTO.getItemName(), resultDTO.getDataType(),
                    resultDTO.getItemResult(),
                    resultDTO.getProrationIndex(),
                    resultDTO.getStartDate(),
                    resultDTO.getEndDate(),
                    resultDTO.getCalBlock()
            });
        }
        if (isHaveError) {
            this.getView().showTipNotification(ResManager.loadKDString("薪酬基础数据已被修改或删除，无法提供详细查询结果。", "CalItemDetailResultPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }
        // 其他项目分录 添加非周期工资
        for (int index = 0; index < spItemResultDTOS.size(); ++index) {
            OtherItemResultDTO resultDTO = (OtherItemResultDTO) spItemResultDTOS.get(index);
            setter.addRow(new Object[]{resultDTO.getItemEnum().getCode(), resultDTO.getItemNumber(), resultDTO.getItemName(), resultDTO.getDataType(),
                    resultDTO.getItemResult(),
                    resultDTO.getProrationIndex(),
                    resultDTO.getStartDate(),
                    resultDTO.getEndDate(),
                    resultDTO.getCalBlock()
            });
        }

        // The combined rows replace the entry in one batch, so common and non-periodic items
        // appear in one grid in that order.
        model.deleteEntryData(HSAS_CALOHTERENTRY);
        model.batchCreateNewEntryRow(HSAS_CALOHTERENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALOHTERENTRY);

    }
}
