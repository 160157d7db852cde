/*
 * List plugin for on-hold payroll bills: it formats amount cells, limits list rows and pickers to
 * permitted organisations, checks button permissions and data rules, opens detail, task,
 * salary-file and message-config pages, and handles attachment upload and download.
 * beforePackageData fills two per-instance maps that setGridScaleField then reads for every amount
 * cell. Release, stop-pay and abandon each run twice: the first pass through beforeDoOperation is
 * cancelled to ask for confirmation, and the callback invokes the operation again with a flag
 * option. Before that second pass, release and abandon pre-check the selection and store the
 * accepted ids in an app cache keyed by page id.
 */
package kd.swc.hsas.formplugin.web.onhold;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.common.vo.CalPersonStatusDefault;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 停缓发列表插件
 */
public final class OnHoldBillList extends SWCDataBaseList implements UploadListener {

    /**
     * Hyperlink field names that billListHyperLinkClick uses to choose its target: the detail tab,
     * the task's person list or the salary file.
     */
    private static final String SALARYFILE_NUMBER = "salaryfile_number";
    private static final String CALTASK_NUMBER = "caltask_number";
    private static final String PERSON_EMPNUMBER = "employee_empnumber";
    public static final String BTN_DONOTHING_UPLOAD_FID = "0ZCQQZQINKF8";
    /**
     * Resource project name passed to every ResManager.loadKDString lookup; most resource ids are
     * prefixed with SIMPLE_NAME.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String SIMPLE_NAME = OnHoldBillList.class.getSimpleName();
    /**
     * Operation keys of toolbar buttons. They are the keys of BTNTOFIDMAP, the cases in
     * beforeDoOperation, afterDoOperation and beforeItemClick, and the confirmation callback ids.
     */
    private static final String BTN_DONOTHING_SUBMIT = "donothing_submit";
    private static final String BTN_DONOTHING_SKIPTOMSGCFG = "donothing_skiptomsgcfg";
    private static final String BTN_DONOTHING_RELEASE = "donothing_release";
    private static final String BTN_DONOTHING_RESENDMSG = "donothing_resendmsg";
    private static final String BTN_DONOTHING_STOPPAY = "donothing_stoppay";
    private static final String BTN_DONOTHING_UPLOAD = "donothing_upload";
    private static final String BTN_DONOTHING_DOWNLOAD = "donothing_download";
    private static final String BTN_DONOTHING_UNDO = "donothing_undo";
    private static final String KEY_TOOLBAR = "toolbar";
    /**
     * Option variable names that mark the second pass of release, stop-pay and abandon.
     * beforeDoOperation shows the confirmation only when the flag is absent, so an invocation
     * without the flag goes back to the confirmation instead of running.
     */
    private static final String RELEASE_AFTERCONFIRM = "notfirstrelease";
    private static final String STOPPAY_AFTERCONFIRM = "notfirststoppay";
    private static final String ABANDON_AFTERCONFIRM = "notfirstabandon";
    /**
     * Only these two list columns are reformatted in packageData.
     */
    private static final String KEY_CALAMOUNT = "calamount";
    private static final String KEY_RELEASECALAMOUNT = "releasecalamount";
    /**
     * Maps a bill id, as a string, to its currency sign and its payout item id, also as a string.
     * beforePackageData fills it for each page and setGridScaleField reads it for each cell;
     * entries are only added or overwritten.
     */
    private Map<String, Map<String, Object>> onHoldInfoMap = new NullableConcurrentHashMap(16, true);
    /**
     * Maps a payout item id string to the decimal scale for that item. A null helper entry is
     * stored as 2.
     */
    private Map<String, Integer> dataPrecisionMap = new NullableConcurrentHashMap(16, true);
    private Log log = LogFactory.getLog(OnHoldBillList.class);

    /**
     * 按钮对应的权限项id
     */
    private static final Map<String, String> BTNTOFIDMAP = ImmutableMap.<String, String>builder()
            .put("new", "47156aff000000ac")
            .put(BTN_DONOTHING_SUBMIT, "0A3CBG6XWQC5")
            .put(BTN_DONOTHING_RELEASE, "0ZCQINOEA/CJ")
            .put(BTN_DONOTHING_UPLOAD, "2NJ5SR4NUEJ=")
            .put(BTN_DONOTHING_DOWNLOAD, "2NJ5XVVCMBCL")
            .put("delete", "4715e1f1000000ac")
            .put("exportlistbyselectfields", "0YH1MN9OTQ4J")
            .put(BTN_DONOTHING_STOPPAY, "0ZCQNHVFZW0E")
            .put(BTN_DONOTHING_UNDO, "80513207000000ac")
            .put(BTN_DONOTHING_SKIPTOMSGCFG, "13ZV0EY+DM43")
            .put(BTN_DONOTHING_RESENDMSG, "13ZV+U8YYC=L")
            .put("donothing_abandon", "0=KX5+R7YTRT")
            .build();
    /**
     * 固定字段
     */
    private static final Set<String> FIXEDFIELDSET = ImmutableSetUtil.of("fseq", "employee.name", "employee.empnumber", "status", "salaryfile.number");

    /**
     * Operations for which checkPerm skips the per-row data-rule count: creating a bill and
     * opening the message configuration do not act on selected rows.
     */
    private static final Set<String> SKIP_DATARULE_CHECK_SET = ImmutableSetUtil.of("new", "donothing_skiptomsgcfg");
    /**
     * App cache region shared by the pre-checks in actualReleaseCloseEvent and abandonConfirmEvent
     * and by showAbandonOpResult. Keys inside it end with the page id, so each open list page has
     * its own id set.
     */
    private static final String HSAS_ONHOLD_CACHE_KEY = "hsas_onhold_cache_key";

    /**
     * Runs once per page of list rows before the cells are packaged. It collects the page's bill
     * ids and payout item ids, then makes one query on hsas_onholdbill for currency sign and
     * payout item and one helper call for item scales, so per-cell formatting needs no further
     * queries. The elapsed time of each step is logged.
     */
    @Override
    public void beforePackageData(final BeforePackageDataEvent event) {

        long startTime = System.currentTimeMillis();
        final DynamicObjectCollection pageDatas = event.getPageData();
        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query event.getPageData:{}", endTime - startTime);

        final List<Long> pkIdList = new ArrayList<>(pageDatas.size());
        final Set<Long> salaryItemIdSet = new HashSet<>(pageDatas.size());
        for (final DynamicObject pageData : pageDatas) {
            // If the row type has no payoutitem property, the method returns before any query. No
            // cache entries are filled, and setGridScaleField then leaves the amount cells with
            // their default formatting.
            if (!pageData.getDynamicObjectType().getProperties().tryGetValue("payoutitem", new RefObject())) {
                return;
            }
            // 停缓发的id
            pkIdList.add(pageData.getLong("id"));

            // A row without a payout item yields id 0 and is left out of the precision lookup; its
            // cells later fall back to scale 2.
            final Long payOutItemId = pageData.getLong("payoutitem.id");
            if (payOutItemId > 0) {
                salaryItemIdSet.add(payOutItemId);
            }
        }
        startTime = System.currentTimeMillis();
        final SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // One IN query covers the whole page instead of one query per row; for example, a page of
        // 20 rows gives one filter with 20 ids.
        final DynamicObject[] onHoldArr = onHoldHelper.query("id,calcurrency.sign,payoutitem.id", new QFilter("id", "in", pkIdList).toArray());
        endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query onholdbill:{}", endTime - startTime);
        for (final DynamicObject onHold : onHoldArr) {
            final Map<String, Object> onHoldMap = new HashMap<>(16);
            onHoldMap.put("calcurrency.sign", onHold.getString("calcurrency.sign"));
            // The id is stored with getString because setGridScaleField looks it up in
            // dataPrecisionMap as a string; both maps must use the same string form of the id.
            onHoldMap.put("payoutitem.id", onHold.getString("payoutitem.id"));
            onHoldInfoMap.put(onHold.getString("id"), onHoldMap);
        }

        startTime = System.currentTimeMillis();
        final Map<String, DynamicObject> salaryItemDataPrecisionInfoMap = OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(salaryItemIdSet);
        endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforePackageData query getSalaryItemDataPrecisionInfoMap:{}", endTime - startTime);
        for (final Map.Entry<String, DynamicObject> entry : salaryItemDataPrecisionInfoMap.entrySet()) {
            final DynamicObject value = entry.getValue();
            // A null map value keeps the default of 2 decimals; otherwise the item's scale
            // property is used.
            int dataPrecision = 2;
            if (value != null) {
                dataPrecision = value.getInt("scale");
            }
            dataPrecisionMap.put(entry.getKey(), dataPrecision);
        }

    }

    /**
     * Called for each cell being packaged. After the base formatting, only the calamount and
     * releasecalamount columns are overwritten by setGridScaleField, using the maps filled in
     * beforePackageData.
     */
    @Override
    public void packageData(final PackageDataEvent event) {
        long startTime = System.currentTimeMillis();
        super.packageData(event);
        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList packageData query packageData:{}", endTime - startTime);
        startTime = System.currentTimeMillis();
        // The event source is cast to ColumnDesc to learn which column the cell belongs to.
        final String fieldKey = ((ColumnDesc) event.getSource()).getFieldKey();
        if (KEY_CALAMOUNT.equals(fieldKey) || KEY_RELEASECALAMOUNT.equals(fieldKey)) {
            setGridScaleField(event, fieldKey);
        }
        endTime = System.currentTimeMillis();
        log.info("================onholdBillList packageData setGridScaleField:{}", endTime - startTime);
    }


    /**
     * Pins the fixed columns (sequence, employee name and number, status, salary file number) to
     * the left. When the list is opened as a lookup picker, the columns are left as defined.
     */
    @Override
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs args) {
        //左侧冻结列显示
        final ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        final List<IListColumn> columns = args.getListColumns();
        for (final IListColumn iListColumn : columns) {
            final String listFieldKey = iListColumn.getListFieldKey();
            if (FIXEDFIELDSET.contains(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }

    /**
     * 过滤权限内的所有组织
     *
     * @param e 参数
     */
    @Override
    public void setFilter(final SetFilterEvent e) {
        // Restricts list rows through addOrgPermFilter on org.id. A user with all-organisation
        // permission, or a null permission result, gets no extra filter.
        long startTime = System.currentTimeMillis();
        this.addOrgPermFilter(e.getQFilters(), "org.id");
        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList setFilter addOrgPermFilter:{}", endTime - startTime);
    }

    /**
     * 单据超链接事件
     *
     * @param args 参数
     */
    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        // Cancels the platform's default hyperlink handling so that each hyperlink field opens its
        // own target below.
        args.setCancel(true);
        final BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        final Long pkId = (Long) billList.getFocusRowPkId();
        // The bill is read again by the focused row's primary key. If it was deleted after the
        // list was loaded, an error is shown and the list is refreshed instead of opening a page.
        final DynamicObject onHold = OnHoldBillHelper.queryOnHoldByPkId(pkId);
        if (onHold == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了。", SIMPLE_NAME + "_3", SWC_HSAS_FORMPLUGIN, new Object[0]));
            this.getView().invokeOperation("refresh");
            return;
        }
        final String fieldName = args.getFieldName();
        // Employee number opens the bill detail tab, task number opens the calculation task's
        // person list, and salary file number opens the salary file. Other hyperlink fields do
        // nothing, because the default handling was already cancelled.
        switch (fieldName) {
            case PERSON_EMPNUMBER:
                this.openOnHoldDetail(onHold);
                break;
            case CALTASK_NUMBER:
                CalPayrollTaskHelper.openCalPersonListView(this, onHold.getLong("caltask.id"));
                break;
            case SALARYFILE_NUMBER:
                final Long salaryFileId = onHold.getLong("salaryfile.id");
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * After base binding, replaces the combo items of calstatus on the hsas_calperson entity type,
     * obtained from EntityMetadataCache, with the list from CalPersonStatusDefault.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        long startTime = System.currentTimeMillis();
        super.beforeBindData(e);
        long endTime = System.currentTimeMillis();
        log.info("================onholdBillList beforeBindData beforeBindData:{}", endTime - startTime);
        // 构建核算状态为选择项
        final List<ValueMapItem> calStatusDefault = CalPersonStatusDefault.getCalStatusValueMapItems();
        // A null or empty list returns early, so the existing items are never cleared without a
        // replacement.
        if (calStatusDefault == null || calStatusDefault.isEmpty()) {
            return;
        }
        final MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_calperson");
        // The property is cast to BillStatusProp and used through its ComboProp supertype.
        // Clearing and then adding all items keeps the order of the default list.
        final ComboProp comboProp = (BillStatusProp) mainType.getProperty("calstatus");
        comboProp.getComboItems().clear();
        comboProp.getComboItems().addAll(calStatusDefault);
    }

    /**
     * Opens hsas_onholddetail in a new main tab, passing employee id, bill id and status as custom
     * parameters. The tab title is the localized on-hold label followed by the employee's name,
     * and CalStepHelper.setPageDrawer adjusts the show parameter before it is shown.
     */
    private void openOnHoldDetail(final DynamicObject onHold) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_onholddetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("employeeid", onHold.getLong("employee.id"));
        showParameter.setCustomParam("onHoldId", onHold.getLong("id"));
        showParameter.setCustomParam("status", onHold.getString("status"));
        final StringBuilder builder = new StringBuilder();
        builder.append(ResManager.loadKDString("停缓发", SIMPLE_NAME + "_5", SWC_HSAS_FORMPLUGIN, new Object[0])).append(" - ").append(onHold.getString("employee.name"));
        showParameter.setCaption(builder.toString());
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }


    /**
     * Prepares or intercepts operations before they run. Delete receives the page id as an option
     * variable. Release, stop-pay and abandon are cancelled on their first pass so a confirmation
     * can be shown, and they run unchanged when invoked again with their flag variable. Download
     * is cancelled when more than one row is selected.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "delete":
                formOperate.getOption().setVariableValue("pageId", this.getView().getPageId());
                break;
            case BTN_DONOTHING_RELEASE:
                final RefObject<String> ReleaseAfterConfirm = new RefObject();
                // tryGetVariableValue returns false when the flag is absent, which is the case for
                // a direct button click. The helper is then given the selected ids and the
                // operation is cancelled. Release continues in closedCallBack when a form closed
                // under action id donothing_release returns operate=ok.
                if (!formOperate.getOption().tryGetVariableValue(RELEASE_AFTERCONFIRM, ReleaseAfterConfirm)) {
                    final List<Long> selectedRowsId = this.getSelectedRowsId();
                    OnHoldBillHelper.confirmRelPerson(this.getView(), selectedRowsId);
                    args.setCancel(true);
                }
                break;
            case BTN_DONOTHING_STOPPAY:
                final RefObject<String> StopPayAfterConfirm = new RefObject();
                // Stop-pay uses the same two-pass scheme. The first click goes to the helper and
                // is cancelled; confirmCallBack invokes the operation again with
                // STOPPAY_AFTERCONFIRM set when the user answers Yes.
                if (!formOperate.getOption().tryGetVariableValue(STOPPAY_AFTERCONFIRM, StopPayAfterConfirm)) {
                    final List<Long> selectedRowsId = this.getSelectedRowsId();
                    OnHoldBillHelper.confirmStopPerson(this.getView(), selectedRowsId);
                    args.setCancel(true);
                }
                break;
            case BTN_DONOTHING_DOWNLOAD:
                final List<Long> selectedRowsId = this.getSelectedRowsId();
                // Only a selection of more than one row is rejected here; with zero rows the
                // operation goes on to downloadFile.
                if (selectedRowsId.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据进行下载。", SIMPLE_NAME + "_22", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "donothing_abandon":
                //首次废弃时先弹出确认提示
                final RefObject<String> anandonAfterConfirm = new RefObject();
                // On its first pass, abandon goes to abandonBeforeEvent, which always cancels the
                // operation, either with an empty-selection error or after showing the
                // confirmation.
                if (!formOperate.getOption().tryGetVariableValue(ABANDON_AFTERCONFIRM, anandonAfterConfirm)) {
                    abandonBeforeEvent(args);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the warning that bills already submitted to finance must be withdrawn before they are
     * abandoned. The confirmation uses callback id donothing_abandon, which confirmCallBack routes
     * to abandonConfirmEvent.
     */
    private void abandonBeforeEvent(final BeforeDoOperationEventArgs args) {
        final List<Long> selectedRowsId = this.getSelectedRowsId();
        if (selectedRowsId == null || selectedRowsId.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", SIMPLE_NAME + "_25", SWC_HSAS_FORMPLUGIN, new Object[0]));
            args.setCancel(true);
            return;
        } else {
            final String confirmMsg = ResManager.loadKDString("若停缓发数据已经提交财务，请撤回后再废弃。确认继续？", SIMPLE_NAME + "_57", SWC_HSAS_FORMPLUGIN, new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_abandon"));
            args.setCancel(true);
        }
    }

    /**
     * Handles Yes answers from the stop-pay and abandon confirmations. Stop-pay is invoked again
     * with its flag so that beforeDoOperation lets it through; abandon first runs the client-side
     * checks in abandonConfirmEvent. Any other answer leaves the operation cancelled.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        final String callBackId = e.getCallBackId();
        switch (callBackId) {
            case BTN_DONOTHING_STOPPAY:
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    final OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(STOPPAY_AFTERCONFIRM, "true");
                    this.getView().invokeOperation(BTN_DONOTHING_STOPPAY, operateOption);
                }
                break;
            case "donothing_abandon":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.abandonConfirmEvent();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the selected bills in three stages before running abandon: the abandon button's data
     * rules, its organisation permission, then bill status. Each rejected bill adds one localized
     * message that names the employee and either the salary file (no task) or the calculation
     * task. Accepted ids are stored under onHoldAbandonIdSet_ plus the page id, and the operation
     * is invoked with the page id and the second-pass flag.
     */
    private void abandonConfirmEvent() {
        //废弃确认后，通过数据规则，组织权限，停缓发状态进行校验处理
        final List<Long> onHoldBillIdList = getSelectedRowsId();
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // The same filter object is extended with the data rules here and with the organisation
        // filter later, so the second query applies both.
        QFilter filter = new QFilter("id", "in", onHoldBillIdList);
        //查询废弃按钮的数据规则
        String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
        List<QFilter> dataRuleList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(checkRightAppId, "hsas_onholdbillquery", BTNTOFIDMAP.get("donothing_abandon"));
        if (dataRuleList != null && dataRuleList.size() > 0) {
            log.info("OnHoldBillList abandon datarule is:{}", dataRuleList.toString());
            for (final QFilter qFilter : dataRuleList) {
                filter.and(qFilter);
            }
        }

        final DynamicObject[] onHoldBillColl = helper.query("id,status,startdate,salaryfile.id,caltask.id,employee.name,employee.empnumber,salaryfile.number,caltask.number", new QFilter[]{filter});
        // Zero rows after the data-rule filter means no selected bill is allowed, so one summary
        // error is shown and nothing is abandoned.
        if (onHoldBillColl == null || onHoldBillColl.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有“停缓发管理”“废弃”的数据规则权限，请联系管理员。", "OnHoldBillList_59", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        //废弃的错误信息
        final List<String> abandonErrorMsgList = new ArrayList<>(onHoldBillIdList.size());
        //初步校验通过的停缓发数据
        final List<DynamicObject> onHoldDataRuleCheckSucList = new ArrayList<>(onHoldBillColl.length);
        // 基础校验：选中数量和校验处理
        if (onHoldBillIdList.size() != onHoldBillColl.length) {
            // The per-id comparison is needed only when some selected ids are missing. For
            // example, with 5 selected and 3 returned, onHoldDateRuleCheck keeps the 3 rows and
            // adds 2 data-rule messages; operate type 5 selects the abandon wording.
            onHoldDateRuleCheck(onHoldBillIdList, onHoldBillColl, abandonErrorMsgList, onHoldDataRuleCheckSucList, 5);
        } else {
            // All selected rows passed the data rules, so they move on unchanged.
            for (final DynamicObject onHoldBillObj : onHoldBillColl) {
                onHoldDataRuleCheckSucList.add(onHoldBillObj);
            }
        }
        // 初步校验完数据权限和组织的信息，再进行组织权限校验
        List<DynamicObject> onHoldOrgCheckSucList = new ArrayList<>(onHoldDataRuleCheckSucList.size());
        // Without all-organisation permission, the query is repeated with an org.id IN filter on
        // top of the data rules. A null result or all-organisation permission skips this step and
        // keeps the rows that passed the data rules.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, "hsas_onholdbillquery", BTNTOFIDMAP.get("donothing_abandon"));
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            filter.and(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
            final DynamicObject[] onHoldBillOrgColl = helper.query("id,status,startdate,salaryfile.id,caltask.id,employee.name,employee.empnumber,salaryfile.number,caltask.number", new QFilter[]{filter});
            // No rows left after the organisation filter stops the whole abandon with one summary
            // message.
            if (onHoldBillOrgColl == null || onHoldBillOrgColl.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“停缓发管理”的“废弃”权限，请联系管理员。", "OnHoldBillList_62", SWC_HSAS_FORMPLUGIN, new Object[0]));
                return;
            }
            if (onHoldDataRuleCheckSucList.size() != onHoldBillOrgColl.length) {
                // Same comparison as above, applied to the rows that passed the data rules. For
                // example, 3 such rows and 2 organisation matches put 2 rows in
                // onHoldOrgCheckSucList and add one organisation message.
                onHoldOrgCheck(onHoldDataRuleCheckSucList, onHoldBillOrgColl, abandonErrorMsgList, onHoldOrgCheckSucList, 5);
            } else {
                onHoldOrgCheckSucList = onHoldDataRuleCheckSucList;
            }
        } else {
            onHoldOrgCheckSucList = onHoldDataRuleCheckSucList;
        }
        // 初步校验完数据权限和组织权限，再进行停缓发状态的校验
        final List<DynamicObject> canAbandonList = new ArrayList<>(onHoldBillColl.length);
        // Status is checked last, only on rows that passed both permission checks. canAbandonList
        // receives the rows that can be abandoned, and the error list gets one line per refused
        // row.
        checkAbandonStatus(canAbandonList, abandonErrorMsgList, onHoldOrgCheckSucList);

        final Set<Long> onHoldAbandonIdSet = new HashSet<>(canAbandonList.size());
        for (final DynamicObject canAbandonObj : canAbandonList) {
            onHoldAbandonIdSet.add(canAbandonObj.getLong("id"));
        }
        final ISWCAppCache appCache = SWCAppCache.get(HSAS_ONHOLD_CACHE_KEY);
        final String pageId = this.getView().getPageId();
        // When every selected row passed, no result dialog is shown and the operation runs at once
        // on the cached ids.
        if (abandonErrorMsgList.size() == 0 && onHoldAbandonIdSet.size() > 0) {
            appCache.put("onHoldAbandonIdSet_" + pageId, onHoldAbandonIdSet);
            final OperateOption option = OperateOption.create();
            option.setVariableValue("pageId", pageId);
            option.setVariableValue(ABANDON_AFTERCONFIRM, "true");
            this.getView().invokeOperation("donothing_abandon", option);
            return;
        }
        // A single failure with nothing to abandon is shown as a plain error notification instead
        // of the result dialog.
        if (abandonErrorMsgList.size() == 1 && onHoldAbandonIdSet.size() == 0) {
            this.getView().showErrorNotification(abandonErrorMsgList.get(0));
            return;
        }
        // Summary counts are selected, accepted and failed; for example, 5 selected, 2 accepted
        // and 3 messages fill the pattern with 5, 2 and 3. The failed count is the number of
        // messages, so a row that a check skips without a message appears in neither count.
        final String abandonInfo = MessageFormat.format(ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", "OnHoldBillList_50", "swc-hsas-formplugin", new Object[0]), onHoldBillIdList.size(), canAbandonList.size(), abandonErrorMsgList.size());
        final FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsas_onholdreleasefail");
        parameters.setShowTitle(false);
        parameters.setCustomParam("releaseInfo", abandonInfo);
        parameters.setCustomParam("pageId", this.getView().getPageId());
        // Only the first five messages go into the inline HTML block; the full list is passed as
        // failList, and hasMore is always true.
        final StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        final int len = abandonErrorMsgList.size();
        for (int index = 0; index < 5 && index < len; ++index) {
            buf.append(abandonErrorMsgList.get(index)).append("<br/>");
        }
        parameters.setCustomParam("hasMore", true);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", abandonErrorMsgList);
        parameters.setCustomParam("operateName", ResManager.loadKDString("废弃", SIMPLE_NAME + "_73", SWC_HSAS_FORMPLUGIN, new Object[0]));
        this.getView().showForm(parameters);
        // When only part of the selection was accepted, the operation still runs after the dialog
        // is opened, on the accepted ids only.
        if (onHoldAbandonIdSet.size() > 0) {
            appCache.put("onHoldAbandonIdSet_" + pageId, onHoldAbandonIdSet);
            final OperateOption option = OperateOption.create();
            option.setVariableValue("pageId", pageId);
            option.setVariableValue(ABANDON_AFTERCONFIRM, "true");
            this.getView().invokeOperation("donothing_abandon", option);
        }
    }

    /**
     * Continues the release after the form opened for donothing_release closes with operate=ok;
     * the returned map carries the chosen actual release date as a string. Any other close,
     * including a cancel, does nothing.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        final String actionId = closedCallBackEvent.getActionId();
        final Map<String, String> rsMap = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (rsMap != null && "ok".equals(rsMap.get("operate")) && SWCStringUtils.equals(actionId, BTN_DONOTHING_RELEASE)) {
            this.actualReleaseCloseEvent(rsMap);
        }
    }

    /**
     * Release counterpart of abandonConfirmEvent. The same data-rule and organisation checks run
     * with operate type 1 and the release permission item, then checkReleaseDate checks status and
     * date. Accepted ids are stored under onHoldReleaseIdSet_ plus the page id, and release is
     * invoked with the page id, the original date string and the second-pass flag.
     */
    private void actualReleaseCloseEvent(final Map<String, String> rsMap) {
        final ListSelectedRowCollection selectedRows = this.getSelectedRows();
        final String actualReleaseDateStr = rsMap.get("actualReleaseDate");
        // An empty date string, or one that parses to null, ends the release with no message. A
        // parse failure is logged and rethrown as a business exception carrying the stack trace.
        if (SWCStringUtils.isEmpty(actualReleaseDateStr)) {
            return;
        }
        Date actualReleaseDate = null;
        try {
            actualReleaseDate = SWCDateTimeUtils.parseDate(actualReleaseDateStr);
        } catch (final ParseException e) {
            log.error("actualReleaseCloseEvent parser date error!");
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
        if (actualReleaseDate == null) {
            return;
        }
        //获取列表选中数据pkid
        final List<Long> onHoldBillIdList = new ArrayList<>(selectedRows.size());
        // Primary keys are cast directly to Long here, while getSelectedRowsId converts them
        // through String.
        for (ListSelectedRow row : selectedRows) {
            onHoldBillIdList.add((Long) row.getPrimaryKeyValue());
        }
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter filter = new QFilter("id", "in", onHoldBillIdList);
        //获取解薪按钮数据规则
        String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
        List<QFilter> dataRuleList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(checkRightAppId, "hsas_onholdbillquery", BTNTOFIDMAP.get("donothing_release"));
        if (dataRuleList != null && dataRuleList.size() > 0) {
            log.info("OnHoldBillList release datarule is:{}", dataRuleList.toString());
            for (final QFilter qFilter : dataRuleList) {
                filter.and(qFilter);
            }
        }
        final DynamicObject[] onHoldBillColl = helper.query("id,status,startdate,salaryfile.id,caltask.id,employee.name,employee.empnumber,salaryfile.number,caltask.number", new QFilter[]{filter});
        if (onHoldBillColl == null || onHoldBillColl.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有“停缓发管理”“解薪”的数据规则权限，请联系管理员。", "OnHoldBillList_51", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        //解薪的错误信息
        final List<String> releaseDateErrorMsgList = new ArrayList<>(onHoldBillIdList.size());
        //初步校验通过的停缓发数据
        final List<DynamicObject> onHoldDataRuleCheckSucList = new ArrayList<>(onHoldBillColl.length);
        // 基础校验：选中数量和校验处理
        if (onHoldBillIdList.size() != onHoldBillColl.length) {
            // Operate type 1 selects the release wording in the shared checker.
            this.onHoldDateRuleCheck(onHoldBillIdList, onHoldBillColl, releaseDateErrorMsgList, onHoldDataRuleCheckSucList, 1);
        } else {
            for (final DynamicObject onHoldBillObj : onHoldBillColl) {
                onHoldDataRuleCheckSucList.add(onHoldBillObj);
            }
        }
        // 初步校验完数据权限和组织的信息，再进行组织权限校验
        List<DynamicObject> onHoldOrgCheckSucList = new ArrayList<>(onHoldDataRuleCheckSucList.size());
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, "hsas_onholdbillquery", BTNTOFIDMAP.get("donothing_release"));
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            filter.and(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
            final DynamicObject[] onHoldBillOrgColl = helper.query("id,status,startdate,salaryfile.id,caltask.id,employee.name,employee.empnumber,salaryfile.number,caltask.number", new QFilter[]{filter});
            if (onHoldBillOrgColl == null || onHoldBillOrgColl.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“停缓发管理”的“解薪”权限，请联系管理员。", "OnHoldBillList_54", SWC_HSAS_FORMPLUGIN, new Object[0]));
                return;
            }
            if (onHoldDataRuleCheckSucList.size() != onHoldBillOrgColl.length) {
                // Operate type 1 again selects the release wording, now for organisation messages.
                onHoldOrgCheck(onHoldDataRuleCheckSucList, onHoldBillOrgColl, releaseDateErrorMsgList, onHoldOrgCheckSucList, 1);
            } else {
                onHoldOrgCheckSucList = onHoldDataRuleCheckSucList;
            }
        } else {
            onHoldOrgCheckSucList = onHoldDataRuleCheckSucList;
        }
        //数据权限、组织权限校验通过的数据在进行实际解薪日期处理
        final List<DynamicObject> canReleaseDateList = new ArrayList<>(onHoldBillColl.length);
        // Only rows that passed both permission checks reach the date check. The original date
        // string, not the parsed Date, is passed on to the operation below.
        this.checkReleaseDate(actualReleaseDate, canReleaseDateList, releaseDateErrorMsgList, onHoldOrgCheckSucList);
        final Set<Long> onHoldReleaseIdSet = new HashSet<>(canReleaseDateList.size());
        for (final DynamicObject canReleaseDateObj : canReleaseDateList) {
            onHoldReleaseIdSet.add(canReleaseDateObj.getLong("id"));
        }
        final ISWCAppCache appCache = SWCAppCache.get(HSAS_ONHOLD_CACHE_KEY);
        final String pageId = this.getView().getPageId();
        // All rows accepted means the release runs at once. Unlike abandon, there is no shortcut
        // for a single error: any failure opens the result dialog, after which any accepted ids
        // are still released.
        if (releaseDateErrorMsgList.size() == 0 && onHoldReleaseIdSet.size() > 0) {
            appCache.put("onHoldReleaseIdSet_" + pageId, onHoldReleaseIdSet);
            final OperateOption option = OperateOption.create();
            option.setVariableValue("pageId", pageId);
            option.setVariableValue("actualReleaseDate", actualReleaseDateStr);
            option.setVariableValue(RELEASE_AFTERCONFIRM, "true");
            this.getView().invokeOperation("donothing_release", option);
            return;
        }
        final String releaseInfo = MessageFormat.format(ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", "OnHoldBillList_50", "swc-hsas-formplugin", new Object[0]), onHoldBillIdList.size(), canReleaseDateList.size(), releaseDateErrorMsgList.size());
        final FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsas_onholdreleasefail");
        parameters.setShowTitle(false);
        parameters.setCustomParam("releaseInfo", releaseInfo);
        parameters.setCustomParam("pageId", this.getView().getPageId());
        final StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        final int len = releaseDateErrorMsgList.size();
        for (int index = 0; index < 5 && index < len; ++index) {
            buf.append(releaseDateErrorMsgList.get(index)).append("<br/>");
        }
        parameters.setCustomParam("hasMore", true);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", releaseDateErrorMsgList);
        parameters.setCustomParam("operateName", ResManager.loadKDString("解薪", SIMPLE_NAME + "_16", SWC_HSAS_FORMPLUGIN, new Object[0]));
        this.getView().showForm(parameters);
        if (onHoldReleaseIdSet.size() > 0) {
            appCache.put("onHoldReleaseIdSet_" + pageId, onHoldReleaseIdSet);
            final OperateOption option = OperateOption.create();
            option.setVariableValue("pageId", pageId);
            option.setVariableValue("actualReleaseDate", actualReleaseDateStr);
            option.setVariableValue(RELEASE_AFTERCONFIRM, "true");
            this.getView().invokeOperation("donothing_release", option);
        }
    }

    /**
     * Splits the selected ids into those returned by the data-rule query, which are added to
     * onHoldDataRuleCheckSucList in selection order, and the rest. The rest are read again without
     * a rule filter so that each can be named in its own message. operateType 1 gives the release
     * wording, 5 the abandon wording, and any other value adds no message. Ids that no longer
     * exist when read again produce neither a success nor a message.
     */
    private void onHoldDateRuleCheck(final List<Long> onHoldBillIdList, final DynamicObject[] onHoldBillColl, final List<String> releaseDateErrorMsgList, final List<DynamicObject> onHoldDataRuleCheckSucList, final int operateType) {
        final Set<Long> haveDataRuleIdSet = new HashSet<>(onHoldBillColl.length);
        final Map<Long, DynamicObject> onHoldAllDataMap = new HashMap<>(onHoldBillColl.length);
        for (final DynamicObject onHoldBillObj : onHoldBillColl) {
            final Long onHoldId = onHoldBillObj.getLong("id");
            haveDataRuleIdSet.add(onHoldId);
            onHoldAllDataMap.put(onHoldId, onHoldBillObj);
        }
        final Set<Long> notDataRuleIdSet = new HashSet<>(onHoldBillIdList.size());
        for (final Long onHoldBillId : onHoldBillIdList) {
            if (!haveDataRuleIdSet.contains(onHoldBillId)) {
                notDataRuleIdSet.add(onHoldBillId);
            } else {
                final DynamicObject onHoldCheckSucObj = onHoldAllDataMap.get(onHoldBillId);
                // Guards against a null map entry. haveDataRuleIdSet and the map are filled
                // together, so the entry exists for every id the set contains.
                if (!SWCObjectUtils.isEmpty(onHoldCheckSucObj)) {
                    onHoldDataRuleCheckSucList.add(onHoldCheckSucObj);
                }
            }
        }
        if (notDataRuleIdSet.size() == 0) {
            return;
        }
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        final QFilter filter = new QFilter("id", "in", notDataRuleIdSet);
        final DynamicObject[] notDataRuleColl = helper.query("id,status,startdate,salaryfile.id,caltask.id,employee.name,employee.empnumber,salaryfile.number,caltask.number", new QFilter[]{filter});
        if (notDataRuleColl == null || notDataRuleColl.length == 0) {
            return;
        }
        for (final DynamicObject notDataRuleObj : notDataRuleColl) {
            final long calTaskId = notDataRuleObj.getLong("caltask.id");
            final String name = notDataRuleObj.getString("employee.name");
            final String empNumber = notDataRuleObj.getString("employee.empnumber");
            final String salaryFileNumber = notDataRuleObj.getString("salaryfile.number");
            final String calTaskNumber = notDataRuleObj.getString("caltask.number");
            // A bill without a calculation task (caltask.id 0) is named by its salary file number,
            // a bill with a task by the task number.
            if (operateType == 1) {
                if (calTaskId == 0L) {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）没有“停缓发管理”“解薪”的数据规则权限，请联系管理员。", "OnHoldBillList_52", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）没有“停缓发管理”“解薪”的数据规则权限，请联系管理员。", "OnHoldBillList_53", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                }
            } else if (operateType == 5) {
                if (calTaskId == 0L) {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）没有“停缓发管理”“废弃”的数据规则权限，请联系管理员。", "OnHoldBillList_60", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）没有“停缓发管理”“废弃”的数据规则权限，请联系管理员。", "OnHoldBillList_61", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                }
            }
        }
    }

    /**
     * Same split as onHoldDateRuleCheck, but the input is the rows that passed the data rules and
     * the reference is the organisation-filtered query. Matching rows go to onHoldOrgCheckSucList;
     * the others are read again and each gets a missing-permission message worded for release (1)
     * or abandon (5).
     */
    private void onHoldOrgCheck(final List<DynamicObject> onHoldDataRuleCheckSucList, final DynamicObject[] onHoldBillOrgColl, final List<String> releaseDateErrorMsgList, final List<DynamicObject> onHoldOrgCheckSucList, final int operateType) {
        final Set<Long> haveOrgIdSet = new HashSet<>(onHoldBillOrgColl.length);
        for (final DynamicObject onHoldBillObj : onHoldBillOrgColl) {
            final Long onHoldId = onHoldBillObj.getLong("id");
            haveOrgIdSet.add(onHoldId);
        }
        final Set<Long> notOrgIdSet = new HashSet<>(onHoldDataRuleCheckSucList.size());
        for (final DynamicObject onHoldDataRuleCheckSucObj : onHoldDataRuleCheckSucList) {
            final Long onHoldId = onHoldDataRuleCheckSucObj.getLong("id");
            if (!haveOrgIdSet.contains(onHoldId)) {
                notOrgIdSet.add(onHoldId);
            } else {
                onHoldOrgCheckSucList.add(onHoldDataRuleCheckSucObj);
            }
        }
        if (notOrgIdSet.size() == 0) {
            return;
        }
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        final QFilter filter = new QFilter("id", "in", notOrgIdSet);
        final DynamicObject[] notOrgColl = helper.query("id,status,startdate,salaryfile.id,caltask.id,employee.name,employee.empnumber,salaryfile.number,caltask.number", new QFilter[]{filter});
        if (notOrgColl == null || notOrgColl.length == 0) {
            return;
        }
        for (final DynamicObject notOrgObj : notOrgColl) {
            final long calTaskId = notOrgObj.getLong("caltask.id");
            final String name = notOrgObj.getString("employee.name");
            final String empNumber = notOrgObj.getString("employee.empnumber");
            final String salaryFileNumber = notOrgObj.getString("salaryfile.number");
            final String calTaskNumber = notOrgObj.getString("caltask.number");
            if (operateType == 1) {
                if (calTaskId == 0L) {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）无“停缓发管理”的“解薪”权限，请联系管理员。", "OnHoldBillList_55", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）无“停缓发管理”的“解薪”权限，请联系管理员。", "OnHoldBillList_56", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                }
            } else if (operateType == 5) {
                if (calTaskId == 0L) {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）无“停缓发管理”的“废弃”权限，请联系管理员。", "OnHoldBillList_63", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                } else {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）无“停缓发管理”的“废弃”权限，请联系管理员。", "OnHoldBillList_64", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                    releaseDateErrorMsgList.add(errorMsg);
                }
            }
        }
    }

    /**
     * Decides per row, from its status and whether it has a calculation task, whether it can be
     * abandoned. Saved (STATUS_SAVE) bills are refused with advice to put them on hold first, and
     * released, stopped or already abandoned bills are refused. Every other status, such as
     * STATUS_ONHOLD or STATUS_TOPAY, goes to canAbandonList; each refusal uses the salary-file
     * wording when caltask.id is 0 and the task wording otherwise.
     */
    private void checkAbandonStatus(final List<DynamicObject> canAbandonList, final List<String> abandonErrorMsgList, final List<DynamicObject> onHoldDataSucList) {
        if (onHoldDataSucList.size() == 0) {
            return;
        }
        for (final DynamicObject onHoldBillObj : onHoldDataSucList) {
            final long calTaskId = onHoldBillObj.getLong("caltask.id");
            final String onHoldStatus = onHoldBillObj.getString("status");
            final String name = onHoldBillObj.getString("employee.name");
            final String empNumber = onHoldBillObj.getString("employee.empnumber");
            final String salaryFileNumber = onHoldBillObj.getString("salaryfile.number");
            final String calTaskNumber = onHoldBillObj.getString("caltask.number");
            // Only saved bills without a task reach the outer else branch. Saved bills with a task
            // are caught by the first inner case, so both kinds of saved bill are refused.
            if (!SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode())) || calTaskId != 0L) {
                if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode())) && calTaskId != 0L) {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）为暂存状态，无法进行废弃，请先进行停缓发再废弃。", "OnHoldBillList_66", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                    abandonErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())) && calTaskId == 0L) {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）已解薪，无法进行废弃操作。", "OnHoldBillList_67", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                    abandonErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())) && calTaskId != 0L) {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已解薪，无法进行废弃操作。", "OnHoldBillList_68", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                    abandonErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())) && calTaskId == 0L) {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）已终止发放，无法进行废弃操作。", "OnHoldBillList_69", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                    abandonErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())) && calTaskId != 0L) {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已终止发放，无法进行废弃操作。", "OnHoldBillList_70", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                    abandonErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())) && calTaskId == 0L) {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）已废弃，无法进行废弃操作。", "OnHoldBillList_71", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                    abandonErrorMsgList.add(errorMsg);
                } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())) && calTaskId != 0L) {
                    final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已废弃，无法进行废弃操作。", "OnHoldBillList_72", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                    abandonErrorMsgList.add(errorMsg);
                } else {
                    canAbandonList.add(onHoldBillObj);
                }
            } else {
                final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）为暂存状态，无法进行废弃，请先进行停缓发再废弃。", "OnHoldBillList_65", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                abandonErrorMsgList.add(errorMsg);
            }
        }
    }

    /**
     * Accepts a row only when its status is STATUS_ONHOLD or STATUS_TOPAY and the actual release
     * date is after the start date and not after today. Other named statuses get a status-specific
     * message, worded by caltask.id. Rows with a null start date, or with a status no branch
     * names, are skipped without a message, so they count as neither success nor failure.
     */
    private void checkReleaseDate(Date actualReleaseDate, final List<DynamicObject> canReleaseDateList, final List<String> releaseDateErrorMsgList, final List<DynamicObject> onHoldDataSucList) {
        if (onHoldDataSucList.size() == 0) {
            return;
        }
        Date currentDate = new Date();
        // Today, the chosen date and each start date all pass through getDateWithoutMinTs before
        // they are compared, so all three are in the same normalised form.
        currentDate = SWCDateTimeUtils.getDateWithoutMinTs(currentDate);
        actualReleaseDate = SWCDateTimeUtils.getDateWithoutMinTs(actualReleaseDate);

        for (final DynamicObject onHoldBillObj : onHoldDataSucList) {
            final long calTaskId = onHoldBillObj.getLong("caltask.id");
            final String onHoldStatus = onHoldBillObj.getString("status");
            final String name = onHoldBillObj.getString("employee.name");
            final String empNumber = onHoldBillObj.getString("employee.empnumber");
            final String salaryFileNumber = onHoldBillObj.getString("salaryfile.number");
            final String calTaskNumber = onHoldBillObj.getString("caltask.number");
            if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())) || SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                Date startDate = onHoldBillObj.getDate("startdate");
                if (startDate == null) {
                    continue;
                }
                startDate = SWCDateTimeUtils.getDateWithoutMinTs(startDate);
                // Example with start date the 10th and today the 20th: a release date of the 10th
                // is refused because it is not after the start, the 11th to the 20th are accepted,
                // and the 21st is refused because it is after today. Both refusals use the same
                // message about the start date.
                if (actualReleaseDate.getTime() <= startDate.getTime() || actualReleaseDate.getTime() > currentDate.getTime()) {
                    if (calTaskId == 0L) {
                        final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）的实际解薪日期不在停缓发开始日期之后，无法进行解薪，请重新选择实际解薪日期再解薪。", "OnHoldBillList_48", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                        releaseDateErrorMsgList.add(errorMsg);
                        continue;
                    } else {
                        final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）的实际解薪日期不在停缓发开始日期之后，无法进行解薪，请重新选择实际解薪日期再解薪。", "OnHoldBillList_49", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                        releaseDateErrorMsgList.add(errorMsg);
                        continue;
                    }
                }
                canReleaseDateList.add(onHoldBillObj);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode())) && calTaskId == 0L) {
                final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）为暂存状态，无法进行解薪，请先进行停缓发再解薪。", "OnHoldBillList_42", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                releaseDateErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode())) && calTaskId != 0L) {
                final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）为暂存状态，无法进行解薪，请先进行停缓发再解薪。", "OnHoldBillList_43", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                releaseDateErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())) && calTaskId == 0L) {
                final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）已解薪，无法进行解薪操作。", "OnHoldBillList_44", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                releaseDateErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())) && calTaskId != 0L) {
                final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已解薪，无法进行解薪操作。", "OnHoldBillList_45", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                releaseDateErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())) && calTaskId == 0L) {
                final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）已终止发放，无法进行解薪操作。", "OnHoldBillList_46", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                releaseDateErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())) && calTaskId != 0L) {
                final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已终止发放，无法进行解薪操作。", "OnHoldBillList_47", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                releaseDateErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())) && calTaskId == 0L) {
                final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：薪资档案（{2}）已废弃，无法进行解薪操作。", "OnHoldBillList_74", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, salaryFileNumber);
                releaseDateErrorMsgList.add(errorMsg);
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())) && calTaskId != 0L) {
                final String errorMsg = MessageFormat.format(ResManager.loadKDString("{0}（{1}）：核算任务（{2}）已废弃，无法进行解薪操作。", "OnHoldBillList_75", SWC_HSAS_FORMPLUGIN, new Object[0]), name, empNumber, calTaskNumber);
                releaseDateErrorMsgList.add(errorMsg);
            }
        }
    }

    /**
     * Converts each selected row's primary key through String.valueOf and Long.valueOf, so keys
     * held as Long or as numeric strings both work, while a non-numeric key throws
     * NumberFormatException. Returns an empty list when nothing is selected.
     */
    private List<Long> getSelectedRowsId() {
        final ListSelectedRowCollection selectedRows = this.getSelectedRows();
        final List<Long> pKIds = new ArrayList<>(selectedRows.size());
        for (final ListSelectedRow row : selectedRows) {
            final Long primaryKeyValue = Long.valueOf(String.valueOf(row.getPrimaryKeyValue()));
            pKIds.add(primaryKeyValue);
        }
        return pKIds;
    }

    /**
     * Registers item-click handling for the toolbar and the upload item, and registers this plugin
     * as the upload listener on toolbarap so that beforeUpload and afterUpload are called.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_TOOLBAR);
        final Toolbar toolbar = (Toolbar) this.getView().getControl("toolbarap");
        toolbar.addUploadListener(this);
        this.addItemClickListeners(BTN_DONOTHING_UPLOAD);
    }

    /**
     * Narrows the options offered by the list's filter columns. Company names are limited by an
     * admin-org type standard number, and organisation names to permitted organisations, filtered
     * on id because the options are organisations themselves. Payroll group and payroll scene
     * options go through setOrgAuthorFilter; other fields keep the base behaviour.
     */
    @Override
    public void filterColumnSetFilter(final SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        final String fieldName = args.getFieldName();
        final List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            case "company.name": {
                final QFilter companyFilter = new QFilter("adminorgtype.adminorgtypestd.number", "=", "1020_S");
                filters.add(companyFilter);
                break;
            }
            case "org.name": {
                this.addOrgPermFilter(filters, "id");
                break;
            }
            case "payrollgroup.name":
            case "payrollgroup.id":
            case "caltask.payrollscenev.name":
            case "caltask.payrollscenev.id": {
                this.setOrgAuthorFilter(filters);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies the same narrowing to F7 pickers in the filter container, covering both the id and
     * the name keys. It also limits employee groups to those returned for the hsas app and limits
     * departments by another admin-org type standard number.
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        final String fieldName = args.getFieldName();
        final List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "company.id":
            case "company.name": {
                final QFilter companyFilter = new QFilter("adminorgtype.adminorgtypestd.number", "=", "1020_S");
                filters.add(companyFilter);
                break;
            }
            case "salaryfile.empgroup.id":
            case "salaryfile.empgroup.name": {
                final QFilter empGroupFilter = new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            }
            case "org.id":
            case "org.name": {
                this.addOrgPermFilter(filters, "id");
                break;
            }
            case "department.name":
            case "department.id": {
                final QFilter departmentFilter = new QFilter("adminorgtype.adminorgtypestd.number", "=", "1040_S");
                filters.add(departmentFilter);
                break;
            }
            case "payrollgroup.name":
            case "payrollgroup.id":
            case "caltask.payrollscenev.name":
            case "caltask.payrollscenev.id": {
                this.setOrgAuthorFilter(filters);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Does the same as addOrgPermFilter with propKey org: the list-view permission item's granted
     * organisations become an org IN filter, unless the result is null or covers all
     * organisations.
     */
    public void setOrgAuthorFilter(final List<QFilter> qFilters) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
                getCheckRightAppId("/UHMBBGZQ65X"),
                "hsas_onholdbill",
                "47150e89000000ac");
        // 无组织权限结果或拥有全部组织权限时，无需添加过滤
        if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
            return;
        }
        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        log.info("OnHoldBillList.setOrgAuthorFilter: hasPermOrgs is {}", hasPermOrgs);
        QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
        qFilters.add(permFilter);
    }

    /**
     * Routes each finished operation to its result handling. Submit, release, stop-pay and undo
     * use the operation result's success ids, and abandon uses the cached accepted ids. Message
     * config opens a page, resend has its own summary, and download starts the file download.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        final String opKey = args.getOperateKey();
        switch (opKey) {
            case "donothing_submit":
            case BTN_DONOTHING_RELEASE:
            case BTN_DONOTHING_STOPPAY:
            case BTN_DONOTHING_UNDO:
                this.showOpResult(args, opKey);
                break;
            case BTN_DONOTHING_SKIPTOMSGCFG:
                this.openMsgCfgPage();
                break;
            case BTN_DONOTHING_RESENDMSG:
                this.showResendResult(args);
                break;
            case BTN_DONOTHING_DOWNLOAD:
                this.downloadFile();
                break;
            case "donothing_abandon":
                this.showAbandonOpResult(args, opKey);
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the download operation. Only the first selected id is checked for existence, and
     * a missing bill ends the method with no message. URLs starting with http are downloaded as
     * they are; others are expanded to a full attachment URL and passed through
     * SWCURLHelper.getSafeUrl for the on-hold query form. A success entry is written to the
     * operation log, and an empty URL list shows an error instead.
     */
    private void downloadFile() {
        final List<Long> selectedRowsId = getSelectedRowsId();
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        if (!selectedRowsId.isEmpty() && !helper.isExists(selectedRowsId.get(0))) {
            return;
        }
        final List<String> urlList = OnHoldDetailHelper.getFileUrls(selectedRowsId);
        if (urlList.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("无附件信息。", SIMPLE_NAME + "_30", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        for (String url : urlList) {
            if (url.startsWith("http")) {
                this.getView().download(url);
            } else {
                url = UrlService.getAttachmentFullUrl(url);
                url = SWCURLHelper.getSafeUrl("hsas", "hsas_onholdbillquery", url);
                this.getView().download(url);
            }
        }
        // 记录下载附件日志
        final MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("下载附件成功", "OnHoldBillList_39", SWC_HSAS_FORMPLUGIN);
        final String str = "";
        SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", BTN_DONOTHING_DOWNLOAD, str, enumBridge, new String[0]);
    }

    /**
     * Before files are sent, stores their attach info in the page cache under attacheInfoMap,
     * keyed by file name, so a later file with the same name replaces the earlier entry. With no
     * selection an error is shown; with several selected rows nothing is cached and afterUpload
     * reports the error.
     */
    public void beforeUpload(final BeforeUploadEvent evt) {
        final List<Long> selectedRowsId = getSelectedRowsId();
        if (selectedRowsId.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", SIMPLE_NAME + "_25", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        if (selectedRowsId.size() > 1) {
            return;
        }
        final List<Map<String, Object>> attachInfoList = evt.getAttachInfos();
        final Map<String, Map<String, Object>> attacheInfoMap = new HashMap<>(attachInfoList.size());
        for (final Map<String, Object> attachInfo : attachInfoList) {
            final String fileName = (String) attachInfo.get("name");
            attacheInfoMap.put(fileName, attachInfo);
        }
        final SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("attacheInfoMap", attacheInfoMap);
    }

    /**
     * Checks the upload permission for the current user, with no super-user bypass, then requires
     * exactly one selected row. If either check fails, a log entry is written and an error is
     * shown. Otherwise OnHoldDetailHelper.uploadFiles receives the event and the list view, and a
     * success log entry and notification follow.
     */
    public void afterUpload(final UploadEvent evt) {
        final List<Long> selectedRowsId = getSelectedRowsId();
        final long userId = RequestContext.get().getCurrUserId();
        final String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
        // The permission item id passed here is the same string as the upload entry of
        // BTNTOFIDMAP.
        final boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, checkRightAppId, "hsas_onholdlistnew", "2NJ5SR4NUEJ=");
        if (!permFlag) {
            final String msg = ResManager.loadKDString("无“停缓发管理列表”的“上传附件”权限，请联系管理员。", "OnHoldBillList_9", SWC_HSAS_FORMPLUGIN, new Object[0]);
            final MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件", "OnHoldBillList_29", SWC_HSAS_FORMPLUGIN);
            final String str = "";
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", BTN_DONOTHING_UPLOAD, str, enumBridge, new String[0]);
            this.getView().showErrorNotification(msg);
            return;
        }
        if (selectedRowsId.isEmpty()) {
            // 记录上传附件失败日志
            final MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件失败", "OnHoldBillList_40", SWC_HSAS_FORMPLUGIN);
            final String str = "";
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", BTN_DONOTHING_UPLOAD, str, enumBridge, new String[0]);
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", SIMPLE_NAME + "_25", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        if (selectedRowsId.size() > 1) {
            // 记录上传附件失败日志
            final MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件失败", "OnHoldBillList_40", SWC_HSAS_FORMPLUGIN);
            final String str = "";
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", BTN_DONOTHING_UPLOAD, str, enumBridge, new String[0]);
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据进行上传。", SIMPLE_NAME + "_23", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        OnHoldDetailHelper.uploadFiles(evt, (IListView) this.getView());
        // 记录上传附件日志
        final MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传附件成功", "OnHoldBillList_41", SWC_HSAS_FORMPLUGIN);
        final String str = "";
        SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", BTN_DONOTHING_UPLOAD, str, enumBridge, new String[0]);
        this.getView().showSuccessNotification(ResManager.loadKDString("上传成功", SIMPLE_NAME + "_24", SWC_HSAS_FORMPLUGIN, new Object[0]));
    }


    /**
     * Opens the hsbs_onholdmsgcfg bill list in a new main tab through the generic bos_list form.
     */
    private void openMsgCfgPage() {
        final ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("hsbs_onholdmsgcfg");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CalStepHelper.setPageDrawer(this.getView(), listShowParameter);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Success is the size of the id set cached for this page by abandonConfirmEvent, not the
     * operation's success ids. When it equals the bill count, a success toast is shown and the
     * list refreshes. Otherwise the list refreshes only if something was accepted, with no further
     * message, since the result dialog was already opened before the operation; the default
     * platform message is suppressed in both cases.
     */
    private void showAbandonOpResult(final AfterDoOperationEventArgs args, final String opKey) {
        final OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        operationResult.setShowMessage(false);
        final int total = operationResult.getBillCount();
        final ISWCAppCache appCache = SWCAppCache.get(HSAS_ONHOLD_CACHE_KEY);
        final String pageId = this.getView().getPageId();
        // A missing cache entry counts as zero successes.
        final Set<Long> onHoldAbandonIdSet = (Set<Long>) appCache.get("onHoldAbandonIdSet_" + pageId, HashSet.class);
        int success = 0;
        if (onHoldAbandonIdSet != null && onHoldAbandonIdSet.size() > 0) {
            success = onHoldAbandonIdSet.size();
        }
        if (total == success) {
            switch (opKey) {
                case "donothing_abandon":
                    this.getView().showSuccessNotification(ResManager.loadKDString("废弃成功", SIMPLE_NAME + "_58", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;
                default:
                    break;
            }
            this.getView().invokeOperation("refresh");
            return;
        }
        if (success > 0) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Summarises submit, release, stop-pay and undo. For example, 3 bills with 1 success id give a
     * summary dialog with 3, 1 and 2 and every error or validation message. A single bill with
     * exactly one message shows that message as a notification instead. The list is refreshed
     * whenever at least one bill succeeded.
     */
    private void showOpResult(final AfterDoOperationEventArgs args, final String opKey) {
        final OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        operationResult.setShowMessage(false);
        final int total = operationResult.getBillCount();
        final int success = operationResult.getSuccessPkIds().size();
        if (total == success) {
            switch (opKey) {
                case BTN_DONOTHING_SUBMIT:
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", SIMPLE_NAME + "_0", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;
                case BTN_DONOTHING_RELEASE:
                    this.getView().showSuccessNotification(ResManager.loadKDString("解薪成功", SIMPLE_NAME + "_15", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;
                case BTN_DONOTHING_STOPPAY:
                    this.getView().showSuccessNotification(ResManager.loadKDString("终止发放成功", SIMPLE_NAME + "_19", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;
                case BTN_DONOTHING_UNDO:
                    this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功", SIMPLE_NAME + "_20", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;
                case "donothing_abandon":
                    this.getView().showSuccessNotification(ResManager.loadKDString("废弃成功", SIMPLE_NAME + "_58", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;
                default:
                    break;
            }
            this.getView().invokeOperation("refresh");
            return;
        }
        final List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();
        final List<String> errorMsgList = new ArrayList<>(operateInfoList.size());
        for (final IOperateInfo iOperateInfo : operateInfoList) {
            errorMsgList.add(iOperateInfo.getMessage());
        }
        if (total == 1 && errorMsgList.size() == 1) {
            this.getView().showErrorNotification(errorMsgList.get(0));
            return;
        }
        final int fail = total - success;
        this.showOpMessage(total, success, fail, errorMsgList, opKey);
        if (success > 0) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Passes each guarded toolbar key, with its localized no-permission message and operation-log
     * label, to checkPerm, which may cancel the click. Keys not listed here are not checked.
     */
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.itemClick(evt);
        final String opKey = evt.getOperationKey();
        MultiLangEnumBridge enumBridge = null;
        String msg = null;
        switch (opKey) {
            case "new": {
                msg = ResManager.loadKDString("无“停缓发管理列表”的“新增”权限，请联系管理员。", "OnHoldBillList_6", SWC_HSAS_FORMPLUGIN, new Object[0]);
                enumBridge = new MultiLangEnumBridge("新增", "OnHoldBillList_31", SWC_HSAS_FORMPLUGIN);
                this.checkPerm(evt, opKey, enumBridge, msg);
                break;
            }
            case BTN_DONOTHING_SUBMIT: {
                msg = ResManager.loadKDString("无“停缓发管理列表”的“提交并生效”权限，请联系管理员。", "OnHoldBillList_7", SWC_HSAS_FORMPLUGIN, new Object[0]);
                enumBridge = new MultiLangEnumBridge("提交并生效", "OnHoldBillList_2", SWC_HSAS_FORMPLUGIN);
                this.checkPerm(evt, opKey, enumBridge, msg);
                break;
            }
            case BTN_DONOTHING_RELEASE: {
                msg = ResManager.loadKDString("无“停缓发管理列表”的“解薪”权限，请联系管理员。", "OnHoldBillList_8", SWC_HSAS_FORMPLUGIN, new Object[0]);
                enumBridge = new MultiLangEnumBridge("解薪", "OnHoldBillList_16", SWC_HSAS_FORMPLUGIN);
                this.checkPerm(evt, opKey, enumBridge, msg);
                break;
            }
            case BTN_DONOTHING_UPLOAD: {
                msg = ResManager.loadKDString("无“停缓发管理列表”的“上传附件”权限，请联系管理员。", "OnHoldBillList_9", SWC_HSAS_FORMPLUGIN, new Object[0]);
                enumBridge = new MultiLangEnumBridge("上传附件", "OnHoldBillList_29", SWC_HSAS_FORMPLUGIN);
                this.checkPerm(evt, opKey, enumBridge, msg);
                break;
            }
            case BTN_DONOTHING_DOWNLOAD: {
                msg = ResManager.loadKDString("无“停缓发管理列表”的“下载附件”权限，请联系管理员。", "OnHoldBillList_10", SWC_HSAS_FORMPLUGIN, new Object[0]);
                enumBridge = new MultiLangEnumBridge("下载附件", "OnHoldBillList_32", SWC_HSAS_FORMPLUGIN);
                this.checkPerm(evt, opKey, enumBridge, msg);
                break;
            }
            case "delete": {
                msg = ResManager.loadKDString("无“停缓发管理列表”的“删除”权限，请联系管理员。", "OnHoldBillList_11", SWC_HSAS_FORMPLUGIN, new Object[0]);
                enumBridge = new MultiLangEnumBridge("删除", "OnHoldBillList_33", SWC_HSAS_FORMPLUGIN);
                this.checkPerm(evt, opKey, enumBridge, msg);
                break;
            }
            case "exportlistbyselectfields": {
                msg = ResManager.loadKDString("无“停缓发管理列表”的“导出”权限，请联系管理员。", "OnHoldBillList_12", SWC_HSAS_FORMPLUGIN, new Object[0]);
                enumBridge = new MultiLangEnumBridge("导出", "OnHoldBillList_34", SWC_HSAS_FORMPLUGIN);
                this.checkPerm(evt, opKey, enumBridge, msg);
                break;
            }
            case BTN_DONOTHING_STOPPAY: {
                msg = ResManager.loadKDString("无“停缓发管理列表”的“终止发放”权限，请联系管理员。", "OnHoldBillList_17", SWC_HSAS_FORMPLUGIN, new Object[0]);
                enumBridge = new MultiLangEnumBridge("终止发放", "OnHoldBillList_35", SWC_HSAS_FORMPLUGIN);
                this.checkPerm(evt, opKey, enumBridge, msg);
                break;
            }
            case BTN_DONOTHING_UNDO: {
                msg = ResManager.loadKDString("无“停缓发管理列表”的“撤销”权限,请联系管理员。", "OnHoldBillList_18", SWC_HSAS_FORMPLUGIN, new Object[0]);
                enumBridge = new MultiLangEnumBridge("撤销", "OnHoldBillList_36", SWC_HSAS_FORMPLUGIN);
                this.checkPerm(evt, opKey, enumBridge, msg);
                break;
            }
            case BTN_DONOTHING_SKIPTOMSGCFG: {
                msg = ResManager.loadKDString("无“停缓发管理列表”的“消息配置”权限,请联系管理员。", "OnHoldBillList_27", SWC_HSAS_FORMPLUGIN, new Object[0]);
                enumBridge = new MultiLangEnumBridge("消息配置", "OnHoldBillList_37", SWC_HSAS_FORMPLUGIN);
                this.checkPerm(evt, opKey, enumBridge, msg);
                break;
            }
            case BTN_DONOTHING_RESENDMSG: {
                msg = ResManager.loadKDString("无“停缓发管理列表”的“重发消息”权限,请联系管理员。", "OnHoldBillList_28", SWC_HSAS_FORMPLUGIN, new Object[0]);
                enumBridge = new MultiLangEnumBridge("重发消息", "OnHoldBillList_38", SWC_HSAS_FORMPLUGIN);
                this.checkPerm(evt, opKey, enumBridge, msg);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Super users skip all checks. Otherwise the functional permission for the button's item on
     * hsas_onholdlistnew is checked; without it the click is cancelled, an error is shown and a
     * failure log entry is written, and nothing more is checked. With it, except for the keys in
     * SKIP_DATARULE_CHECK_SET, the selected ids are counted under that item's data rules.
     */
    private void checkPerm(final BeforeItemClickEvent evt, final String opKey, final MultiLangEnumBridge enumBridge, final String msg) {
        if (SWCPermissionServiceHelper.isSuperUser()) {
            return;
        }
        final String permItemId = BTNTOFIDMAP.get(opKey);
        // 表单应用权限
        final long userId = RequestContext.get().getCurrUserId();
        final boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, getCheckRightAppId("/UHMBBGZQ65X"), "hsas_onholdlistnew", permItemId);
        if (!permFlag) {
            this.getView().showErrorNotification(msg);
            evt.setCancel(true);
            //记录职能校验的操作失败日志
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", opKey, "", enumBridge, new String[0]);
            return;
        }
        //针对高级校验，数据规则校验
        if (SKIP_DATARULE_CHECK_SET.contains(opKey)) {
            return;
        }
        //获取选中数据id
        final ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> onHoldBillIdList = new ArrayList<>(selectedRows.size());
        for (final ListSelectedRow row : selectedRows) {
            onHoldBillIdList.add((Long) row.getPrimaryKeyValue());
        }
        List<QFilter> dataRuleList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_onholdbillquery", permItemId);
        log.info("onHoldBillList.checkPerm.opKey is:{},permFilterList is :{}", opKey, dataRuleList);
        QFilter queryFilter = new QFilter("id", "in", onHoldBillIdList);
        if (dataRuleList != null && dataRuleList.size() > 0) {
            for (final QFilter qFilter : dataRuleList) {
                queryFilter.and(qFilter);
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // If fewer rows match the data rules than were selected, the whole click is cancelled. For
        // example, with 4 selected and 3 matching the count is 3, so none of the 4 proceed.
        int count = helper.count(new QFilter[]{queryFilter});
        if (count != onHoldBillIdList.size()) {
            // The operation label from the enum bridge fills the {0} placeholder of the message.
            String errorMsg = ResManager.loadKDString("您没有“停缓发管理”“{0}”的数据规则权限，请联系管理员。", "OnHoldBillList_76", SWC_HSAS_FORMPLUGIN, new Object[]{enumBridge.loadKDString()});
            this.getView().showErrorNotification(errorMsg);
            evt.setCancel(true);
            //记录数据规则校验的操作失败日志
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_onholdbill", opKey, "", enumBridge, new String[0]);
        }
    }

    /**
     * Summary for resending messages. If all succeeded, a toast is shown and the list refreshes. A
     * single failed bill returns before setShowMessage(false), so the operation result keeps its
     * own message setting. In all other cases the default message is suppressed, the summary
     * dialog lists the errors, and the list refreshes when at least one bill succeeded.
     */
    private void showResendResult(final AfterDoOperationEventArgs args) {
        final OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        final int total = operationResult.getBillCount();
        final int success = operationResult.getSuccessPkIds().size();
        if (total == success) {
            this.getView().showSuccessNotification(ResManager.loadKDString("重发消息成功", SIMPLE_NAME + "_13", SWC_HSAS_FORMPLUGIN, new Object[0]));
            this.getView().invokeOperation("refresh");
            return;
        }
        if (total == 1 && success == 0) {
            return;
        }
        operationResult.setShowMessage(false);
        final List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();
        final List<String> errorMsgList = new ArrayList<>(operateInfoList.size());
        for (final IOperateInfo iOperateInfo : operateInfoList) {
            errorMsgList.add(iOperateInfo.getMessage());
        }
        final int fail = total - success;
        this.showResendMessage(total, success, fail, errorMsgList);
        if (success > 0) {
            this.getView().invokeOperation("refresh");
        }
    }


    /**
     * Fills the counts pattern with MessageFormat, for example with 3, 1 and 2, and chooses the
     * dialog title by operation key before showing the dialog.
     */
    private void showOpMessage(final int total, final int success, final int fail, final List<String> errorMsgList, final String opKey) {
        final String message = MessageFormat.format(ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", SIMPLE_NAME + "_1", SWC_HSAS_FORMPLUGIN, new Object[0]), total, success, fail);
        FormShowParameter parameters = null;
        switch (opKey) {
            case BTN_DONOTHING_SUBMIT:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("提交并生效", SIMPLE_NAME + "_4", SWC_HSAS_FORMPLUGIN, new Object[0]), message, errorMsgList);
                break;
            case BTN_DONOTHING_RELEASE:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("解薪", SIMPLE_NAME + "_16", SWC_HSAS_FORMPLUGIN, new Object[0]), message, errorMsgList);
                break;
            case BTN_DONOTHING_STOPPAY:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("终止发放", SIMPLE_NAME + "_21", SWC_HSAS_FORMPLUGIN, new Object[0]), message, errorMsgList);
                break;
            case BTN_DONOTHING_UNDO:
                parameters = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("撤销", SIMPLE_NAME + "_26", SWC_HSAS_FORMPLUGIN, new Object[0]), message, errorMsgList);
                break;
            default:
                break;
        }
        this.getView().showForm(parameters);
    }

    /**
     * Passes the three counts to loadKDString as its argument array instead of formatting them
     * with MessageFormat.
     */
    private void showResendMessage(final int total, final int success, final int fail, final List<String> errorMsgList) {
        final String message = ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", SIMPLE_NAME + "_1", SWC_HSAS_FORMPLUGIN, new Object[]{total, success, fail});
        final FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("重发消息", SIMPLE_NAME + "_14", SWC_HSAS_FORMPLUGIN, new Object[0]), message, errorMsgList);
        this.getView().showForm(parameters);
    }

    /**
     * Looks up the organisations granted for the list-view permission item on hsas_onholdbill and
     * adds a propKey IN filter with them, unless the user has all-organisation permission or the
     * lookup returned null. Callers pass org.id for list rows and id for organisation pickers.
     */
    private void addOrgPermFilter(final List<QFilter> filters, final String propKey) {
        final HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
                getCheckRightAppId("/UHMBBGZQ65X"),
                "hsas_onholdbill",
                "47150e89000000ac");
        if (permOrgs != null) {
            if (permOrgs.hasAllOrgPerm()) {
                return;
            }
            final List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            final QFilter permFilter = new QFilter(propKey, "in", hasPermOrgs);
            filters.add(permFilter);
        }
    }

    /**
     * Formats one amount cell from the maps built in beforePackageData. The cell is first blanked,
     * then the amount is rescaled to the payout item's precision (default 2). calamount is shown
     * as currency sign plus plain amount, and releasecalamount only for released bills that have a
     * sign. Rows missing from onHoldInfoMap, or with a null amount, keep the base formatting.
     */
    private void setGridScaleField(final PackageDataEvent event, final String fieldKey) {
        final DynamicObject rowData = event.getRowData();
        BigDecimal amount = rowData.getBigDecimal(fieldKey);
        final String onHoldId = rowData.getString("id");
        if (amount != null && onHoldId != null) {
            final Map<String, Object> onHoldMap = onHoldInfoMap.get(onHoldId);
            if (onHoldMap != null) {
                final String calCurrencySign = (String) onHoldMap.get("calcurrency.sign");
                int dataPrecision = 2;
                final String payOutItemId = (String) onHoldMap.get("payoutitem.id");
                if (payOutItemId != null && dataPrecisionMap.get(payOutItemId) != null) {
                    dataPrecision = dataPrecisionMap.get(payOutItemId);
                }
                String formatValue = "";
                event.setFormatValue(formatValue);
                amount = OnHoldDetailHelper.getScaleFormatValue(amount, dataPrecision);
                // intValue truncates, so with no sign an amount of 0.40 counts as zero and the
                // cell stays blank, while 1.40 is shown.
                if (KEY_CALAMOUNT.equals(fieldKey) && (amount.intValue() != 0 || calCurrencySign != null)) {
                    // With sign '$' and a rescaled amount of 12.30, the text is '$12.30'.
                    // toPlainString keeps very large or very small values out of exponent
                    // notation.
                    formatValue = String.join("", (calCurrencySign == null) ? "" : calCurrencySign, amount.toPlainString());
                    event.setFormatValue(formatValue);
                }

                // Status is read only when the row type has that property; without it
                // releasecalamount stays blank.
                if (rowData.getDynamicObjectType().getProperties().tryGetValue("status", new RefObject())) {
                    final int onHoldStatus = rowData.getInt("status");
                    if (calCurrencySign != null && KEY_RELEASECALAMOUNT.equals(fieldKey)
                            && OnHoldStatusEnum.STATUS_RELEASE.getCode() == onHoldStatus) {
                        formatValue = String.join("", calCurrencySign, amount.toPlainString());
                        event.setFormatValue(formatValue);
                    }
                }
            }
            return;
        }
    }

}
