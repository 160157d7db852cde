/*
 * Drives the form for a payroll calculation approval bill: it prepares the form once per page,
 * checks the bill state, checks edits, and rebuilds the detail rows when the bill is saved or its
 * template is switched. The calculation persons picked for the bill wait in the page cache under
 * "entryCalTableIds" and "deleteCalTableIds", keyed by person id as a string. When the user saves
 * or submits, beforeDoOperation filters those persons, rebuilds "calentryentity" and the overview
 * rows, and then calls save again with a confirm flag. Results pass through an AppCache keyed by
 * this page id ("entryCalTableIds", "failMessage", "saveFailTitle", "saveFailList",
 * "updatePayDetailCalPersons"), which afterDoOperation and the result dialog read. A template
 * switch runs as confirm box, then modal selector, then closedCallBack, which resets these caches
 * and drops persons the new template rejects. The shared cache entries are cleared after a
 * successful save or submit and when the page is released.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.ApproveBillOverViewDTO;
import kd.swc.hsas.common.dto.ApproveBillSalaryItemDTO;
import kd.swc.hsas.common.dto.CalPersonDTO;
import kd.swc.hsas.common.enums.ApproveBillOperationEnum;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillPlugin;

import org.apache.commons.collections.MapUtils;

/**
 * 核算审批单表单插件
 */
public final class CalApproveBillPlugin extends SWCCoreBaseBillPlugin {
    protected static final Log logger = LogFactory.getLog(CalApproveBillPlugin.class);
    protected static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Used both as the operation key of the switch-template button and as the confirm callback id;
     * changeTplConfirm passes the same literal value, so confirmCallBack routes its answer here.
     */
    private static final String CHANGETPL = "changetpl";
    /**
     * Callback id of the message box that loadOverView shows when calculation tasks have vanished;
     * confirmCallBack closes the view for this id when the result is Cancel.
     */
    private static final String DELETE_DATA_CALLBACK = "delete_data_callback";
    /**
     * The setup below runs only once per page: the first call stores "isFirstIn" and goes on, and
     * every later afterLoadData on the same page returns at once. The steps then run in order:
     * lock and state check, overview (which may stop the rest), check for changed salary results,
     * item cache, and summary subform.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String isFirstIn = this.getView().getPageCache().get("isFirstIn");
        if (StringUtils.isEmpty(isFirstIn)){
            this.getView().getPageCache().put("isFirstIn","true");
        }else{
            return;
        }
        // The parent view is fetched without its plugins only to read its "msgId" custom
        // parameter, which is kept in this page's cache as "wfMessageId".
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView grandParentView = this.getView().getViewNoPlugin(parentPageId);
        if (grandParentView != null) {
            String msgId = (String) grandParentView.getFormShowParameter().getCustomParam("msgId");
            this.getView().getPageCache().put("wfMessageId", msgId);
        }
        // 判断是否作废；
        isAbandonedStatusOrLockStatus();
        //显示一级展开控件
        showUnfoldFlex();

        //加载总览
        if(!loadOverView()){
            return;
        }

        //薪资结果发生修改，不能查看数据
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        billResultChangeCannotView(billStatus);

        // Loads the saved item account of this bill into "LatestItemInfo" so that it is available
        // once the subforms are shown.
        cacheItemInfo();

        //添加汇总信息
        loadSummary();
    }

    /**
     * Every operation except close is refused while lockstatus is "1", with the tip that the bill
     * is still being generated. Save and submit from the user then go through the
     * filter-and-rebuild path before the real save runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        if (!"close".equals(opKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String lockStatus = dataEntity.getString("lockstatus");
            if("1".equals(lockStatus)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s：审批单正在生成中，请稍后再试。", "CalApproveBillList_16", "swc-hsas-formplugin"), dataEntity.getString("billno")));
                args.setCancel(true);
                return;
            }
        }
        // 缓存操作key
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.put("operakey", opKey);
        // The flag is false for a save or submit pressed by the user. invokeSaveOperation sets it
        // to "true", so the save it starts passes this block without rebuilding the rows again and
        // without looping.
        Boolean idConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
        if (!idConfirm && ("save".equals(opKey) || "submit".equals(opKey))) {
            Map<String, Integer> map = pageCache.get("entryCalTableIds", Map.class);
            // An empty, non-null map means every detail row was removed from the staged set, so
            // the operation is refused before any query is made.
            if (map != null && map.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("薪资明细不能为空。", "CalApproveBillPlugin_1", "swc-hsas-formplugin"));
                args.setCancel(true);
                return;
            }
            // A user save is always cancelled here, because the real save is started again by
            // invokeSaveOperation below. A submit is not cancelled: the internal save runs first,
            // and then the submit goes on.
            if("save".equals(opKey)){
                args.setCancel(true);
            }
            // Filters the staged persons by calculation status, stop-pay state and use in other
            // bills, and rebuilds calentryentity from those that pass.
            List<Long> successList = initEntryEntity(map);
            // When no person passes, the operation is refused. The result dialog built from the
            // AppCache failure list is shown, and the header, summary and overview are refreshed
            // so that the form matches the cache.
            if (CollectionUtils.isEmpty(successList)) {
                getView().showTipNotification(ResManager.loadKDString("薪资明细不能为空。", "CalApproveBillPlugin_1", "swc-hsas-formplugin"));
                args.setCancel(true);
                checkIsNeedShowConfirm();
                updateSummary();
                loadSummary();
                loadOverView();
                return;
            }
            // Must follow initEntryEntity, which adds on-hold rejects to the cached
            // "deleteCalTableIds" that this step copies into the AppCache for the save.
            updateDeleteCalTableCache(pageCache, successList);
            // 填充总览分录
            fillOverViewEntryData();
            invokeSaveOperation(opKey);
        }
        // Runs after the save/submit block for every key, but no case here matches save or submit.
        switch(opKey) {
            case "refreshoverview":
                loadOverView();
                break;
            case CHANGETPL:
                changeTplConfirm();
                break;
            case "unsubmit":
                // Unsubmit goes ahead only when billstatus is "B"; any other status gets the error
                // that only a submitted bill can be withdrawn, and the operation is cancelled.
                String billStatus = this.getModel().getDataEntity().getString("billstatus");
                if ("B".equals(billStatus)) {
                    return;
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("单据状态必须是已提交才能撤销。", "CalApproveBillPlugin_9", "swc-hsas-formplugin"));
                    args.setCancel(true);
                }
                break;
            case "modify":
                //对修改数据进行权限判断
                long approveBillId = getModel().getDataEntity().getLong("id");
                List<Long> approveBillIds = new ArrayList<>(10);
                approveBillIds.add(approveBillId);
                Map<Long, Boolean> approveBillGrpPermMaps = HSASCalApproveBillHelper.validateGrpPerm(getCheckRightAppId("/UHMBBGZQ65X"), ApproveBillOperationEnum.MODIFY.getPermItemId(),approveBillIds);
                if(approveBillGrpPermMaps == null){
                    return;
                }
                //权限判断结果
                if(!approveBillGrpPermMaps.get(approveBillId)){
                    getView().showTipNotification(ResManager.loadKDString("您仅有审批单的部分数据权限，无法操作。", "CalApproveBillPlugin_11", "swc-hsas-formplugin"));
                    args.setCancel(true);
                    return;
                }
            break;
        }
    }

    /**
     * Operations without a result are ignored entirely, including the task status update at the
     * end. The switch only changes the UI and caches, and whether it acts on success is decided
     * inside each helper.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
        String operateKey = args.getOperateKey();
        // 缓存操作key
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.put("operakey", operateKey);
        switch(operateKey) {
            case "modify":
                //修改成功后放开主信息编辑
                checkIsNeedHideInfo(operationResult);
                break;
            case "submit":
                //提交成功后隐藏明细的新增、删除按钮
                showSubmitBillResult(operationResult, helper);

                // 移除缓存
                removePageCache(operationResult);
                break;
            case "unsubmit":
                //撤销成功后表单变为查看状态，显示修改按钮
                showUnsubmitResult(operationResult, helper);
                break;
            // The order matters: checkIsNeedUpdateSummary decides first whether the framework
            // shows its own message. Then the failure dialog from the AppCache is shown, the
            // caches tied to the save are dropped (on success only), and finally the summary and
            // overview subforms are reopened with the saved data.
            case "save":
                // 非保存按钮发起的保存不弹操作提示
                checkIsNeedUpdateSummary(args, operationResult);
                // 弹框显示操作结果
                checkIsNeedShowConfirm();
                //移除缓存
                removePageCache(operationResult);
                getPageCache().remove("currentIndex");
                // 重新加载汇总信息
                loadSummary();
                //加载总览
                loadOverView();
                break;
            default:
                break;
        }
        // Called for every operation that has a result, whether it succeeded or not; only submit,
        // unsubmit and save lead to a call on the task helper.
        updateCalPayRollTaskStatus(operateKey);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch(callBackId){
            case CHANGETPL:
                //切换模板
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    changeTpl();
                }
                break;
            case DELETE_DATA_CALLBACK:
                if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the return of the template selector opened by changeTpl. It returns early on an
     * empty return map or a missing template version id, so closing the selector without a choice
     * changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actId = event.getActionId();
        switch (actId) {
            case "changeTplClose":
                //重新构建审批单内容及模板
                Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
                if (MapUtils.isEmpty(returnData)) {
                    return;
                }
                //设置审批单模板随着选择的模板变化
                Long approveBillTplHisId = (Long)returnData.get("approveBillTplHisId");
                if (null ==approveBillTplHisId){
                    return;
                }
                // The template version and the template are both set from the returned ids before
                // any rebuild, because checkData, dealPayDetail and loadOverView all read
                // "approvebilltplv" from the model.
                this.getModel().setValue("approvebilltplv",approveBillTplHisId);
                this.getModel().setValue("approvebilltpl",returnData.get("approveBillTplId"));
                this.getView().updateView("approvebilltplv");
                this.getView().getPageCache().remove("entryPayDetailIds");
                // The "1" marker makes fillOverViewEntryData treat the bill as modified (it is
                // passed to ApproveSettingHelper.isNotModify) until removePageCache drops it after
                // a successful save or submit.
                this.getView().getPageCache().put("changeTpl","1");
                //切换模板后清除保存时临时缓存
                this.getView().getPageCache().remove("currentIndex");
                // Deletions and failed saves staged in the AppCache under the old template are
                // dropped, because checkData rebuilds the page-cache delete list for the new
                // template.
                IAppCache appCache = AppCache.get(this.getView().getPageId());
                //切换模板后清除删除和保存未成功的核算记录
                appCache.remove("deleteCalTableIds");
                appCache.remove("saveFailList");
                // Must run before the overview is rebuilt: it stages the persons whose stop-pay
                // state the new template rejects, and that staging drives getCalPersonIds when the
                // overview is calculated again.
                checkData();//校验数据
                //加载总览
                if(!loadOverView()){
                    return;
                }

                //添加汇总信息
                loadSummary();

                //处理明细
                dealPayDetail();
                //切换模板后，缓存最新项目信息
                cacheItemInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the detail rows for the new template. When the template splits results by pay
     * detail, each person gets one row per pay detail id, or one row with paydetailid 0 when there
     * are none. Example: person A with details {a1,a2} and person B with none give rows 1 and 2
     * for A and row 3 for B with 0. Otherwise every row keeps its person and paydetailid is set to
     * 0. The form is then marked unchanged, so the rebuild alone raises no unsaved-changes prompt.
     */
    private void dealPayDetail(){
        Boolean isPayDetail = ApproveBillService.isPayDetail(this.getModel().getDataEntity().getDynamicObject("approvebilltplv"));
        DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
        SWCPageCache pageCache =new SWCPageCache(this.getView());
        if(isPayDetail){
            // Keyed by person, so several pay detail rows of one person fold into one key, and the
            // last caltableid read wins. The row numbers later follow the iteration order of this
            // HashMap, not the old row order.
            Map<Long,Long> calPersonAndCalTableMap =new HashMap<>(calEntryEntity.size());
            for (DynamicObject calDy : calEntryEntity) {
                long calPersonId = calDy.getLong("calpersonid");
                calPersonAndCalTableMap.put(calPersonId,calDy.getLong("caltableid"));
            }
            // Records which persons had their pay detail rows rebuilt; updateDeleteCalTableCache
            // later narrows this set to the persons that saved successfully.
            pageCache.put("changeTplCalPersons",calPersonAndCalTableMap.keySet());
            Map<Long, Set<Long>> payDetails = HSASCalApproveBillHelper.queryPayDetails(calPersonAndCalTableMap.keySet());
            AbstractFormDataModel model = (AbstractFormDataModel)getModel();
            // Old rows are deleted first; the new rows are then batch-created between beginInit
            // and endInit.
            model.deleteEntryData("calentryentity");
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("seq");
            vs.addField("caltableid");
            vs.addField("calpersonid");
            vs.addField("paydetailid");
            int entryRowCount=0;
            for (Map.Entry<Long, Long>calPersonAndCalTableEntry :calPersonAndCalTableMap.entrySet()){
                Long calPersonId =calPersonAndCalTableEntry.getKey();
                if(!CollectionUtils.isEmpty(payDetails)){
                    Set<Long> payDetailIdSet = payDetails.get(calPersonId);
                    if(!CollectionUtils.isEmpty(payDetailIdSet)){
                        for (Long payDetailId : payDetailIdSet) {
                            entryRowCount++;
                            vs.addRow(new Object[]{entryRowCount, calPersonAndCalTableMap.get(calPersonId), calPersonId,payDetailId});
                        }
                    }else {
                        entryRowCount++;
                        vs.addRow(new Object[]{entryRowCount, calPersonAndCalTableMap.get(calPersonId), calPersonId,0L});
                    }
                }else {
                    entryRowCount++;
                    vs.addRow(new Object[]{entryRowCount, calPersonAndCalTableMap.get(calPersonId), calPersonId,0L});
                }
            }
            model.batchCreateNewEntryRow("calentryentity", vs);
            model.endInit();
            this.getView().updateView("calentryentity");
        }else{
            // A template without pay detail needs no rebuild set, so any set left from an earlier
            // switch is dropped.
            pageCache.remove("changeTplCalPersons");
            for (DynamicObject dynamicObject : calEntryEntity) {
                dynamicObject.set("paydetailid",0L);
            }
            this.getView().updateView("calentryentity");
        }
        getModel().setDataChanged(false);
    }

    /**
     * 表单调用保存
     *
     * @param opKey
     */
    protected void invokeSaveOperation(String opKey) {
        // Starts the framework save with options that the second pass of beforeDoOperation and
        // checkIsNeedUpdateSummary read: confirm "true" skips the rebuild, and operatype carries
        // the original key ("save" or "submit") so that a save started by submit shows no save
        // message.
        OperateOption option = OperateOption.create();
        option.setVariableValue("pageId", getView().getPageId());
        option.setVariableValue("confirm", String.valueOf(true));
        option.setVariableValue("source", "FormBill");
        option.setVariableValue("operatype", opKey);
        getView().invokeOperation("save", option);
    }

    /**
     * Prepares what the save needs in the AppCache. The union of newly added persons (string ids)
     * and persons rebuilt by a template switch (long ids) is kept only for ids in successList.
     * Example: added {"11","12"}, switched {13}, success [11,13] gives {11,13}. The staged
     * deletions are then copied: a null map writes nothing, an empty map writes an empty list, and
     * otherwise the key set is written.
     */
    protected void updateDeleteCalTableCache(SWCPageCache pageCache, List<Long> successList) {
        IAppCache appCache = AppCache.get(getView().getPageId());
        Set<Long> updatePayDetailCalPersonIds = new HashSet<>(successList.size());
        Set<String> allAddCalPersonIds = (Set<String>)pageCache.get("allAddCalPersons", Set.class);
        if(!CollectionUtils.isEmpty(allAddCalPersonIds)) {
            allAddCalPersonIds.removeIf(id -> !successList.contains(Long.valueOf(id)));
            allAddCalPersonIds.forEach(calPersonId -> updatePayDetailCalPersonIds.add(Long.valueOf(calPersonId)));
        }
        Set<Long> changeTplCalPersons = (Set<Long>)pageCache.get("changeTplCalPersons", Set.class);
        if (!CollectionUtils.isEmpty(changeTplCalPersons)){
            changeTplCalPersons.removeIf(id->!successList.contains(id));
            changeTplCalPersons.forEach(calPersonId -> updatePayDetailCalPersonIds.add(calPersonId));
        }
        appCache.put("updatePayDetailCalPersons",updatePayDetailCalPersonIds);
        Map<String, Integer> deleteCalTableIdMap = pageCache.get("deleteCalTableIds", Map.class);
        if (deleteCalTableIdMap == null) {
            return;
        }
        if (deleteCalTableIdMap.isEmpty()) {
            appCache.put("deleteCalTableIds", new ArrayList<>());
        } else {
            appCache.put("deleteCalTableIds", deleteCalTableIdMap.keySet());
        }
    }

    /**
     * 初始化分录中薪资档案和核算结果数据
     */
    protected List<Long> initEntryEntity(Map<String, Integer> map) {
        // A null or empty staging map yields an empty list without touching the detail rows, which
        // the caller treats as an empty detail.
        if (CollectionUtils.isEmpty(map)) {
            return new ArrayList<>();
        }
        //匹配核算结果记录
        List<Long> successList = getMatchCalTableInfo(map);
        // 初始化分录明细信息
        initApproveBillEntryInfo(successList);
        return successList;
    }

    /**
     * Sorts the staged person ids into accepted and rejected. A person is accepted only if its
     * calstatus is AUDIT, APPROVALED_NOT_PASS or WAIT_APPROVALED, its stop-pay state is allowed by
     * the template, and it is in no approval bill other than this one. Ids that the query does not
     * return are neither counted as successes nor as failures, though they are part of the total
     * in the title. Example: 5 staged, 3 accepted, 1 rejected gives "共5条…3条…1条".
     */
    protected List<Long> getMatchCalTableInfo(Map<String, Integer> map) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectCalFields = "id,calresultid,calstatus,empnumber,name,onholdstatus";
        Set<String> keySetStr = map.keySet();
        List<Long> keySet = keySetStr.stream().map(Long::parseLong).collect(Collectors.toList());
        DynamicObject[] calPersonList = calPersonHelper.query(selectCalFields, new QFilter[]{new QFilter("id", "in", keySet)});
        List<Long> successList = new ArrayList(10);
        List<String> failMessage = new ArrayList(10);
        List<String> saveFailList = new ArrayList(10);
        StringBuilder sb = new StringBuilder();
        List<CalPersonDTO> calPersonDTOList = ApproveBillService.queryApproveBillByCalPersonId(keySet);
        // Drops duplicate records of the same person and bill pair by sorting into a TreeSet keyed
        // on "personId-billId", then turns the result back into a list before grouping by person.
        calPersonDTOList=calPersonDTOList.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(()->new TreeSet<>(Comparator.comparing(cal->cal.getCalPersonId()+"-"+cal.getId()))),ArrayList::new));
        Map<Long, List<CalPersonDTO>> calPersonMap = calPersonDTOList.stream().collect(Collectors.groupingBy(CalPersonDTO::getCalPersonId));
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String, Integer> deleteCalTableIdMap = pageCache.get("deleteCalTableIds", Map.class);
        // Used to ignore the link between a person and this same bill, so saving a bill again does
        // not reject its own persons.
        Long approveBillId = (Long) getModel().getDataEntity().getLong("id");
        boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold(getModel().getDataEntity().getDynamicObject("approvebilltplv"));
        for (DynamicObject calPerson : calPersonList) {
            String calstate = calPerson.getString("calstatus");
            Long id = calPerson.getLong("id");
            if (CalStateEnum.AUDIT.getCode().equals(calstate) || CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calstate)
                    || CalStateEnum.WAIT_APPROVALED.getCode().equals(calstate)) {
                // 从未停发变成停发，模板关闭了停发校验，也要剔除
                boolean isOnHoldError =  SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                    calPerson.getString("onholdstatus")) || !isOnHold && SWCStringUtils.equals(
                    String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), calPerson.getString("onholdstatus"));
                if (isOnHoldError) {
                    if (CollectionUtils.isEmpty(deleteCalTableIdMap)) {
                        deleteCalTableIdMap = new HashMap<>(16);
                    }
                    // Persons rejected for their stop-pay state are also staged for deletion;
                    // persons rejected for status or for another bill are only reported.
                    deleteCalTableIdMap.put(String.valueOf(id), 1);
                    buildErrorMsg(failMessage, saveFailList, sb, calPerson, id);
                } else {
                    List<CalPersonDTO> calPersonDTOS = calPersonMap.get(id);
                    boolean isExist =false;
                    if (calPersonDTOS != null) {
                        for (CalPersonDTO calPersonDTO : calPersonDTOS) {
                            // One linked bill with a different id is enough to reject the person.
                            if (!calPersonDTO.getId().equals(approveBillId)) {
                                isExist = true;
                                break;
                            }
                        }
                    }
                    if (isExist) {
                        buildErrorMsg(failMessage, saveFailList, sb, calPerson, id);
                    } else {
                        successList.add(id);
                    }
                }
            } else {
                buildErrorMsg(failMessage, saveFailList, sb, calPerson, id);
            }
        }
        // The possibly extended delete map is written back, so updateDeleteCalTableCache copies it
        // into the AppCache right after this method.
        pageCache.put("deleteCalTableIds", deleteCalTableIdMap);
        // 失败信息， “【数量】条核算记录，【数量】条保存成功，【数量】条核算状态不为审批不通过或已审核，或停缓发状态为停，无法添加，已自动剔除。”
        String message;
        // The message names only the "止" state when the template allows on-hold persons, and both
        // "停" and "止" otherwise, which matches the stop-pay rule applied above.
        if (isOnHold) {
            message =
                ResManager.loadKDString("共{0}条核算记录，{1}条保存成功，{2}条核算状态不为“审批不通过”或“已审核”，或停缓发状态为“止”，无法添加，已自动剔除。", "CalApproveBillPlugin_12",
                    "swc-hsas-formplugin");
        } else {
            message =
                ResManager.loadKDString("共{0}条核算记录，{1}条保存成功，{2}条核算状态不为“审批不通过”或“已审核”，或停缓发状态为“停”或“止”，无法添加，已自动剔除。", "CalApproveBillPlugin_3",
                    "swc-hsas-formplugin");
        }
        String title = MessageFormat.format(message, map.size(), successList.size(), failMessage.size());
        IAppCache appCache = AppCache.get(getView().getPageId());
        // These AppCache entries are the save results for this page: checkIsNeedShowConfirm reads
        // "failMessage" and "saveFailTitle", and pageRelease removes them all.
        appCache.put("entryCalTableIds", successList);
        appCache.put("failMessage", failMessage);
        appCache.put("saveFailTitle", title);
        appCache.put("saveFailList", saveFailList);
        return successList;
    }

    /**
     * After a template switch, finds the bill's persons whose onholdstatus the new template
     * rejects: STATUS_STOPPAY only when on-hold is allowed, and otherwise STATUS_STOPPAY or
     * STATUS_ONHOLD. If any are found, the staging is rewritten, so that the next save rebuilds
     * the rows without them. Example: entry persons {1,2,3} with 2 stopped give delete {"2":1} and
     * entry {"1":1,"3":1}. If none are found, both staging maps are removed, so getCalPersonIds
     * falls back to the detail rows.
     */
    private void checkData() {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectCalFields = "id";
        DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
        Set<Long> calPersonSet = calEntryEntity.stream().map(entry -> entry.getLong("calpersonid")).collect(Collectors.toSet());
        boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold(getModel().getDataEntity().getDynamicObject("approvebilltplv"));
        QFilter filter;
        if (isOnHold) {
            filter =new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        } else {
           filter =new QFilter("onholdstatus", "in", Arrays.asList(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())));
        }
        DynamicObject[] calPersonList = calPersonHelper.query(selectCalFields, new QFilter[]{new QFilter("id", "in", calPersonSet), filter});

        if (calPersonList != null && calPersonList.length > 0) {
            // 失败信息，“切换模板成功，【数量】条核算记录停缓发状态为“停”或“止”，已为您自动剔除。”
            if (isOnHold) {
                getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("切换模板成功，%d条核算记录停缓发状态为 “止”，已为您自动剔除。", "CalApproveBillList_14",
                    "swc-hsas-formplugin", new Object[0]), calPersonList.length));
            } else {
                getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("切换模板成功，%d条核算记录停缓发状态为“停”或“止”，已为您自动剔除。", "CalApproveBillList_15",
                    "swc-hsas-formplugin", new Object[0]), calPersonList.length));
            }
            Map<String, Integer> deleteCalTableIdMap = new HashMap<>(16);
            Map<String, Integer> entryCalTableIdMap = new HashMap<>(16);
            for (DynamicObject calEntry : calEntryEntity) {
                entryCalTableIdMap.put(calEntry.getString("calpersonid"), 1);
            }
            for (DynamicObject calPerson : calPersonList) {
                entryCalTableIdMap.remove(calPerson.getString("id"));
                deleteCalTableIdMap.put(calPerson.getString("id"), 1);
            }
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("deleteCalTableIds", deleteCalTableIdMap);
            pageCache.put("entryCalTableIds", entryCalTableIdMap);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("模板切换成功。", "CalApproveBillPlugin_14", "swc-hsas-formplugin", new Object[0]));
            getView().getPageCache().remove("entryCalTableIds");
            getView().getPageCache().remove("deleteCalTableIds");
        }
    }

    /**
     * Records one rejected person: its id leaves the staged "entryCalTableIds" map, which is
     * written back, and a line "name(number)…" plus the id string are added to the two failure
     * lists. The shared builder is reset first, because the same instance serves every call in one
     * pass.
     */
    private void buildErrorMsg(List<String> failMessage, List<String> saveFailList, StringBuilder sb, DynamicObject calPerson, Long id) {
        // 此处主要目的是对新增的情况进行处理，编辑界面增加核算结果时从缓存中删除新增但无法查到的核算
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String,Integer>entryCalTableIds = pageCache.get("entryCalTableIds",Map.class);
        entryCalTableIds.remove(String.valueOf(id));
        pageCache.put("entryCalTableIds",entryCalTableIds);
        String personNumber = calPerson.getString("empnumber");
        String personName = calPerson.getString("name");
        sb.setLength(0);
        sb.append(personName).append('(').append(personNumber).append(')');
        String msg = ResManager.loadKDString("%s的核算记录已被剔除。", "CalApproveBillPlugin_2", "swc-hsas-formplugin");
        failMessage.add(String.format(Locale.ROOT, msg, sb.toString()));
        saveFailList.add(String.valueOf(id));
    }

    /**
     * Rebuilds calentryentity for the accepted persons in the order of successList. caltableid is
     * filled from each person's calresultid. The header counts are set from the number of distinct
     * employees and salary files, so two persons of one employee count as 1 person.
     */
    protected void initApproveBillEntryInfo(List<Long> successList) {
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }
        // 核算结果id,薪资档案id
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", successList);
        DynamicObject[] queryResults = helper.query("id,calresultid,employee.id,salaryfile.id", new QFilter[]{filter});
        Set<Long> pemployeeIdSet = new HashSet<>(16);
        Set<Long> salaryFileIdSet = new HashSet<>(16);
        Map<Long, Long> calTableCalPersonMap = new HashMap<>(queryResults.length);
        for (DynamicObject calPersonDy : queryResults) {
            long employeeId = calPersonDy.getLong("employee.id");
            long salaryFileId = calPersonDy.getLong("salaryfile.id");
            pemployeeIdSet.add(employeeId);
            salaryFileIdSet.add(salaryFileId);
            calTableCalPersonMap.put(calPersonDy.getLong("id"), calPersonDy.getLong("calresultid"));
        }
        Boolean isPayDetail = ApproveBillService.isPayDetail(getModel().getDataEntity().getDynamicObject("approvebilltplv"));
        // Must be called before the rows are deleted below, because queryPayDetails reads the pay
        // detail ids of the current detail rows for persons that are not newly added.
        Map<Long, Set<Long>> payDetails = queryPayDetails(calTableCalPersonMap, isPayDetail);
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.deleteEntryData("calentryentity");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("caltableid");
        vs.addField("calpersonid");
        vs.addField("paydetailid");
        int entryRowCount=0;
        for (Long idLong : successList) {
            // Pay detail rows are built only when the template asks for them and some detail was
            // found. Otherwise each person gets one row with paydetailid 0, as in dealPayDetail.
            if(!CollectionUtils.isEmpty(payDetails)
                &&isPayDetail ){
                Set<Long>payDetailIdSet=payDetails.get(idLong);
                if(!CollectionUtils.isEmpty(payDetailIdSet)){
                    for (Long payDetailId : payDetailIdSet) {
                        entryRowCount++;
                        vs.addRow(new Object[]{entryRowCount, calTableCalPersonMap.get(idLong), idLong,payDetailId});
                    }
                }else {
                    entryRowCount++;
                    vs.addRow(new Object[]{entryRowCount, calTableCalPersonMap.get(idLong), idLong,0L});
                }
            }else {
                entryRowCount++;
                vs.addRow(new Object[]{entryRowCount, calTableCalPersonMap.get(idLong), idLong,0L});
            }
        }
        DynamicObject calApproveBillDy = getModel().getDataEntity();
        calApproveBillDy.set("totalpersonnum", pemployeeIdSet.size());
        calApproveBillDy.set("totalsalaryfilenum", salaryFileIdSet.size());
        model.batchCreateNewEntryRow("calentryentity", vs);
        model.endInit();
    }


    /**
     * Builds a map from person to pay detail ids, and returns an empty map when the template has
     * no pay detail. Newly added persons ("allAddCalPersons") get fresh ids from the helper. Every
     * other person keeps the paydetailid values of its existing rows, grouped per person. Example:
     * rows (7,70) and (7,71) give {7:{70,71}}. A row with paydetailid 0 puts 0 in the set, so that
     * row is recreated with 0.
     */
    private Map<Long, Set<Long>> queryPayDetails(Map<Long, Long> calTableCalPersonMap,Boolean isPayDetail){
        SWCPageCache pageCache =new SWCPageCache(this.getView());
        Set<String> allAddCalPersonIds = (Set<String>)pageCache.get("allAddCalPersons", Set.class);
        Map<Long,Set<Long>> payDetails=new HashMap<>(calTableCalPersonMap.size());
        if(isPayDetail){
            if (!CollectionUtils.isEmpty(allAddCalPersonIds)){
                Set<Long> unPayDetailCalPersonIds = new HashSet<>(allAddCalPersonIds.size());
                allAddCalPersonIds.forEach(calPersonId -> unPayDetailCalPersonIds.add(Long.valueOf(calPersonId)));
                payDetails = HSASCalApproveBillHelper.queryPayDetails(unPayDetailCalPersonIds);
            }
            DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
            for (DynamicObject calDy : calEntryEntity) {
                long calPersonId = calDy.getLong("calpersonid");
                long payDetailId = calDy.getLong("paydetailid");
                // Rows of newly added persons are skipped, because their pay details came from the
                // helper above and must not be mixed with the staged rows.
                if(!CollectionUtils.isEmpty(allAddCalPersonIds)&&allAddCalPersonIds.contains(String.valueOf(calPersonId))){
                    continue;
                }
                Set<Long> idSet = payDetails.get(calPersonId);
                if(!CollectionUtils.isEmpty(idSet)){
                    idSet.add(payDetailId);
                    payDetails.put(calPersonId,idSet);
                }else{
                    Set<Long> payDetailSet=new HashSet<>(16);
                    payDetailSet.add(payDetailId);
                    payDetails.put(calPersonId,payDetailSet);
                }
            }
        }
        return payDetails;
    }
    /**
     * Refreshes the header summary, the QR code and the change flag each time data is bound to the
     * view.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateSummary();
    }

    /**
     * Sets the tab name from billno, hides submit for billstatus "D", "E" or "C", and in view mode
     * disables the main fields and collapses panel flexpanelap71. "openway" and "isneedcollapse"
     * are copied from the parent view's cache only while "openway" is still empty here, so later
     * binds keep the first values.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 设置页签名称
        UpdateTabNameHelper.updateTabName(getView(), "billno");
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if ("D".equals(billStatus) || "E".equals(billStatus) || "C".equals(billStatus)) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
        }
        BillOperationStatus formStatus = ((BillShowParameter)getView().getFormShowParameter()).getBillStatus();
        if (BillOperationStatus.VIEW == formStatus) {
            //设置为不可编辑状态
            getView().setEnable(Boolean.FALSE, new String[]{"billname", "org", "adminorg", "description", "attachmentpanel"});
            Container panel = (Container) getView().getControl("flexpanelap71");
            panel.setCollapse(true);//藏主信息
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        //获取是否要收起控制参数
        if(SWCStringUtils.isEmpty(pageCache.get("openway",String.class))){
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            IFormView grandParentView = this.getView().getViewNoPlugin(parentPageId);
            if (grandParentView != null){
                SWCPageCache grandPageCache = new SWCPageCache(grandParentView);
                pageCache.put("openway", grandPageCache.get("openway",String.class));
                pageCache.put("isneedcollapse",grandPageCache.get("isneedcollapse",String.class));
            }
        }
    }

    /**
     * 汇总信息展示
     */
    protected void loadSummary() {
        // Opens hsas_calapprovebilldetail inside flexpanelap. The page id is read before showForm
        // and stored as "approveDetailPageId", which checkIsNeedHideInfo and showSubmitBillResult
        // use to reach that subform and toggle its add and delete buttons. A non-empty "ispreview"
        // parameter is passed to the subform and also shows the preview tip.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        formShowParameter.setFormId("hsas_calapprovebilldetail");
        //由提示页面发起的操作，使得此页面的操作变为只读
        String ispreview = (String) this.getView().getFormShowParameter().getCustomParam("ispreview");
        if (StringUtils.isNotEmpty(ispreview)) {
            formShowParameter.setCustomParam("ispreview", ispreview);
            getView().showTipNotification(HSASErrInfoEnum.APPROVE_BILL_PREVIEW_TIPS.getMsg(5000));
        }
        String pageId = formShowParameter.getPageId();
        this.getView().getPageCache().put("approveDetailPageId", pageId);
        getView().showForm(formShowParameter);
        getView().getModel().setDataChanged(false);
    }

    /**
     * 操作成功后移除缓存
     */
    private void removePageCache(OperationResult operationResult) {
        // Runs only when the operation succeeded, so after a failed save the staged additions and
        // the rebuild sets stay for the next attempt.
        if (operationResult.isSuccess()) {
            getPageCache().remove("changeTpl");
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.remove("allAddCalPersons");
            pageCache.remove("changeTplCalPersons");
            IAppCache appCache = AppCache.get(this.getView().getPageId());
            appCache.remove("updatePayDetailCalPersons");
        }
    }

    /**
     * 提交、撤销、保存后更新核算任务状态
     */
    private void updateCalPayRollTaskStatus(String operateKey) {
        // All three keys refresh the status of every distinct calculation task linked to the bill.
        switch (operateKey) {
            case "submit":
            case "unsubmit":
            case "save":
                List<Long> calTaskIds = getCalTaskId();
                CalPayrollTaskHelper.UpdateCalPayRollTaskStatusEventUal(calTaskIds);
                break;
            default:
                break;
        }
    }

    /**
     * 修改成功后放开主信息编辑，并显示明细的新增、删除按钮
     *
     * @param operationResult
     */
    protected void checkIsNeedHideInfo(OperationResult operationResult) {
        // On success the main fields become editable again, except org, which beforeBindData also
        // disabled and which stays disabled. The panel is expanded, and the detail subform's add
        // and delete buttons are shown; sendFormAction pushes these changes to that subform.
        if (operationResult.isSuccess()) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"billname", "adminorg", "description", "attachmentpanel"});
            Container panel = (Container) getView().getControl("flexpanelap71");
            panel.setCollapse(false);//展开主信息
            String approveDetailPageId = this.getView().getPageCache().get("approveDetailPageId");
            if (StringUtils.isNotEmpty(approveDetailPageId)) {
                IFormView approveDetailView = getView().getView(approveDetailPageId);
                approveDetailView.setVisible(Boolean.TRUE, new String[]{"baradd", "bardel"});
                getView().sendFormAction(approveDetailView);
            }
        }
    }


    /**
     * 提交审批单操作成功展示
     * @param operationResult
     * @param helper
     */
    protected void showSubmitBillResult(OperationResult operationResult, HSASCalApproveBillHelper helper) {
        // Relies on "approveDetailPageId" having been stored by loadSummary, because the detail
        // subform is reached through that id to hide its add and delete buttons.
        if (operationResult.isSuccess()) {
            this.getView().setStatus(OperationStatus.EDIT);
            //启用撤回按钮
            getView().setEnable(Boolean.TRUE, new String[]{"unsubmitpay"});
            //获取子表单标识
            String approveDetailPageId = this.getView().getPageCache().get("approveDetailPageId");
            IFormView approveDetailView = getView().getView(approveDetailPageId);
            approveDetailView.setVisible(Boolean.FALSE, new String[]{"baradd", "bardel"});
            getView().sendFormAction(approveDetailView);
        }
    }

    /**
     * 撤销审批单操作成功界面展示
     * @param operationResult
     * @param helper
     */
    protected void showUnsubmitResult(OperationResult operationResult, HSASCalApproveBillHelper helper) {
        // On success the form goes back to view mode, shows the modify button again, and refreshes
        // billstatus so the new status is visible at once.
        if (operationResult.isSuccess()) {
            //设置表单不可编辑
            this.getView().setStatus(OperationStatus.VIEW);
            //显示修改按钮
            getView().setVisible(Boolean.TRUE, new String[]{"bar_modify"});
            //刷新单据状态字段
            getView().updateView("billstatus");
        }
    }

    /**
     * 非保存按钮发起的保存不显示操作提示，保存成功后更新头部信息
     * @param args
     * @param operationResult
     */
    protected void checkIsNeedUpdateSummary(AfterDoOperationEventArgs args, OperationResult operationResult) {
        // The operatype option is "save" only for a save the user pressed, so the framework
        // message is suppressed when the save was started for a submit or without that option. The
        // header is refreshed only after a successful save.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operatype = formOperate.getOption().getVariableValue("operatype");
        if (!"save".equals(operatype)) {
            operationResult.setShowMessage(false);
        }
        // 保存成功后，更新头部信息
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            updateSummary();
        }
    }

    /**
     * Copies billname, billno, the org name, the creator name and createtime into the summary
     * fields and sets the QR code url to billno, all inside the model's init mode. A null org or
     * creator leaves that summary field as it was.
     */
    private void updateSummary() {
        IDataModel model = getModel();
        Object summaryName = model.getValue("billname");
        Object summaryBillNo = model.getValue("billno");
        DynamicObject summaryOrg = (DynamicObject) model.getValue("org");
        DynamicObject summaryCreator = (DynamicObject) model.getValue("creator");
        Object summaryCreatetime = model.getValue("createtime");
        model.beginInit();
        // 二维码地址为审批单编码
        QRCode qrCode = (QRCode)this.getControl("qrcodeap");
        qrCode.setUrl((String) summaryBillNo);
        // 左上角显示的 单据编号信息
        model.setValue("summarybillno", summaryBillNo);
        // 左上角显示的 - 名称
        model.setValue("summaryname", summaryName);
        // 左上角显示的 - 组织
        if (summaryOrg != null) {
            model.setValue("summaryorg", summaryOrg.getString("name"));
        }
        // 左上角显示的 - 创建人
        if (summaryCreator != null) {
            model.setValue("summarycreator", summaryCreator.getString("name"));
        }
        // 左上角显示的 - 创建时间
        model.setValue("summarycreatetime", summaryCreatetime);

        model.endInit();
        getView().updateView("headpanelview");
        getView().updateView("overallview");
        // 设置界面数据 状态为未变更状态，目的是消除退出单据的时候的弹框提示;
        model.setDataChanged(false);
    }



    /**
     * Clears this page's page-cache entries and the AppCache entries keyed by this page id, so the
     * staged persons and save results of a closed form are not kept.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        clearPageCache(pageCache);
        IAppCache appCache = AppCache.get(getView().getPageId());
        appCache.remove("entryCalTableIds");
        appCache.remove("deleteCalTableIds");
        appCache.remove("failMessage");
        appCache.remove("saveFailTitle");
        appCache.remove("saveFailList");
        appCache.remove("allAddCalPersons");
    }

    /**
     * Removes the staging maps, the original ids, "LatestItemInfo" and the cached operation key;
     * subclasses can extend this list.
     */
    protected void clearPageCache(SWCPageCache pageCache) {
        pageCache.remove("entryCalTableIds");
        pageCache.remove("origCalTableIds");
        pageCache.remove("deleteCalTableIds");
        pageCache.remove("LatestItemInfo");
        pageCache.remove("operakey");
    }

    /**
     * Opens the modal template selector hsas_calviewapprovebill in switch mode, handing over the
     * current person-to-result map as strings, the on-hold persons as JSON, the comma-joined task
     * ids, the org and the payroll group. The selector's return is handled in closedCallBack under
     * "changeTplClose".
     */
    private void changeTpl() {
        DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
        Map<String, String> calPersonCalTableMap = new HashMap<>(calEntryEntity.size());
        // A person with several pay detail rows appears once in the map; all its rows carry the
        // same caltableid when they were built by this class, so the overwrite loses nothing.
        calEntryEntity.forEach(calDy -> {
            String s = calPersonCalTableMap.put(String.valueOf(calDy.getLong("calpersonid")), String.valueOf(calDy.getLong("caltableid")));
        });
        Set<Long> calPersonSet = calPersonCalTableMap.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());
        Long payRollGroupId = getModel().getDataEntity().getLong("payrollgroup.id");
        //管理组织
        Long orgId = getModel().getDataEntity().getLong("org.id");
        String orgName = getModel().getDataEntity().getString("org.name");
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_calviewapprovebill");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setShowTitle(false);
        show.setCustomParam("isChangeTpl", "true");
        show.setCustomParam("calPersonCalTableMap", calPersonCalTableMap);
        //显示停发校验及报错信息
        show.setCustomParam("calPersonOnHoldSet", JSON.toJSONString(getCalPersonOnHoldSet(calPersonSet)));
        show.setCustomParam("calTaskId", SWCArrayUtils.objectArray2String(getCalTaskId().toArray(), ","));
        show.setCustomParam("orgId", String.valueOf(orgId));
        show.setCustomParam("orgName", orgName);
        show.setCustomParam("payrollgroupId",payRollGroupId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "changeTplClose");
        show.setCloseCallBack(closeCallBack);
        getView().showForm(show);
    }
    /**
     * Returns, as strings, the ids among the given persons whose onholdstatus equals
     * STATUS_ONHOLD; an empty input gives an empty set.
     */
    private Set<String> getCalPersonOnHoldSet(Set<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and(new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())));
        DynamicObjectCollection coll = helper.queryColl("id", filter.toArray(), "");
        Set<String> calPersonOnHoldSet = new HashSet<>(16);
        coll.forEach(data -> calPersonOnHoldSet.add(data.getString("id")));
        return calPersonOnHoldSet;
    }

    /**
     * Only asks for confirmation; the selector opens from confirmCallBack after a Yes answer.
     */
    private void changeTplConfirm(){
            getView().showConfirm(ResManager.loadKDString("切换模板后，将应用新的审批单模板重新生成审批单内容。确定继续？", "CalApproveBillPlugin_8",
                    "swc-hsas-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changetpl"));
    }

    /**
     * A lockstatus of "1" shows the generating tip. Either that lock or billstatus "F" puts the
     * show parameter into view mode, hides modify and submit, and refreshes both buttons.
     */
    private void isAbandonedStatusOrLockStatus() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        String lockStatus = dataEntity.getString("lockstatus");
        if ("1".equals(lockStatus)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%s：审批单正在生成中，请稍后再试。", "CalApproveBillList_16", "swc-hsas-formplugin"), dataEntity.getString("billno")));
        }
        if ("F".equals(billStatus) || "1".equals(lockStatus)) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            getView().setVisible(Boolean.FALSE, "bar_modify", "bar_submit");
            getView().updateView("bar_modify");
            getView().updateView("bar_submit");

        }
    }

    /**
     * Reads the linked task ids from the "caltasks" multi-select field through "fbasedataid_id"
     * and removes duplicates, keeping the first order. With no data entity the result is an empty
     * list.
     */
    private List<Long> getCalTaskId() {
        List<Long> calTaskIds = new ArrayList(10);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity != null) {
            DynamicObjectCollection caltasks = dataEntity.getDynamicObjectCollection("caltasks");

            for (DynamicObject caltask : caltasks) {
                calTaskIds.add(caltask.getLong("fbasedataid_id"));
            }
        }
        calTaskIds = calTaskIds.stream().distinct().collect(Collectors.toList());
        return calTaskIds;
    }

    /**
     * Loads the saved item account of this bill from hsas_itemaccount and returns when there is
     * none. Otherwise it caches an ApproveBillAccountDTO under "LatestItemInfo" with the total
     * count and one entry per salary item, in row order. An entry is keyed by the field code
     * followed by the item id: code "item1" with id 5 gives "item15". Rows whose field code is not
     * a property of the row are skipped.
     */
    private void cacheItemInfo(){
        //具体的数据库金额
        Long approveBillId = (Long) getModel().getDataEntity(true).getLong("id");
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hsas_itemaccount");
        DynamicObject itemAccountDy = helper.loadDynamicObject(new QFilter("approvebill", "=", approveBillId));
        if(HRObjectUtils.isEmpty(itemAccountDy)){
            return;
        }
        int totalAccount =itemAccountDy.getInt("totalaccount");
        DynamicObjectCollection entryEntity = itemAccountDy.getDynamicObjectCollection("entryentity");
        Map<String, ApproveBillSalaryItemDTO> approveBillSalaryItemDTOMap =new LinkedHashMap<>(entryEntity.size());
        ApproveBillAccountDTO approveBillAccountDTO = new ApproveBillAccountDTO(totalAccount,approveBillSalaryItemDTOMap);
        approveBillAccountDTO.setApproveBillId(approveBillId);
        for (DynamicObject entry : entryEntity) {
            String itemFieldCode = entry.getString("itemfieldcode");
            if (entry.containsProperty(itemFieldCode)) {
                long itemId = entry.getLong(itemFieldCode+".id");
                ApproveBillSalaryItemDTO  approveBillSalaryItemDTO =new ApproveBillSalaryItemDTO(0L, itemId, itemFieldCode, totalAccount);
                approveBillSalaryItemDTO.setZeroItemAccount(entry.getInt("zeroitemnum"));
                approveBillSalaryItemDTO.setOtherItemAccount(entry.getInt("otheritemnum"));
                String key = itemFieldCode +itemId;
                approveBillSalaryItemDTOMap.put(key,approveBillSalaryItemDTO);
            }
        }
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        swcPageCache.put("LatestItemInfo",approveBillAccountDTO);
    }

/**
 * 显示一级展开状态的控件
 */
public void showUnfoldFlex(){
    // Shows the one-line (collapsed) state: "showup" is hidden, "showdown" is shown, and
    // "showOneLine" is recorded as "true".
    getView().setVisible(Boolean.FALSE, new String[] {"showup"});
    getView().setVisible(Boolean.TRUE, new String[] {"showdown"});
    getView().getPageCache().put("showOneLine", "true");
}

/**
 * 是否在保存时显示保存失败的信息
 */
protected void checkIsNeedShowConfirm(){
    // The result dialog appears only when the last filtering pass left failure lines in the
    // AppCache; its title is the count message built in getMatchCalTableInfo.
    IAppCache appCache = AppCache.get(this.getView().getPageId());
    List<String> failMessage = appCache.get("failMessage", List.class);
    if(failMessage == null || failMessage.isEmpty()){
        return;
    }
    String title = appCache.get("saveFailTitle",String.class);
    FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("操作结果","CalApproveBillPlugin_13","swc-hsas-formplugin"),title,failMessage);
    getView().showForm(parameters);
}

    /**
     * Checked only for billstatus "E" or "F". The salary results are treated as changed when any
     * result row of the bill no longer exists (the count found is below the number of distinct
     * ids), or when the latest modifytime among them comes after the bill's modifytime by
     * SWCDateTimeUtils.dayAfter. Example: 3 ids and 2 rows found hides the views.
     */
    private void billResultChangeCannotView(String approveStatus) {
        if("E".equals(approveStatus) || "F".equals(approveStatus)) {
            DynamicObjectCollection calEntryEntity = this.getModel().getEntryEntity("calentryentity");
            Set<Long> calTableIdSet = calEntryEntity.stream().map(entry -> entry.getLong("caltableid")).collect(Collectors.toSet());
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
            QFilter[] filters = {new QFilter("id", "in", calTableIdSet)};
            Integer calTableCount = helper.count(filters);
            if(calTableCount.intValue() != calTableIdSet.size()) {
                showTipsAndSetVisible();
            } else {
                Date modifyTime = (Date)this.getModel().getValue("modifytime");
                DynamicObject[] calTableInfos = helper.query("id, modifytime", filters);
                Set<DynamicObject> calTableInfoSet = Arrays.stream(calTableInfos).filter(obj -> obj.getDate("modifytime") != null).collect(Collectors.toSet());
                if(!CollectionUtils.isEmpty(calTableInfoSet)) {
                    // Only rows with a modifytime are compared; if none have one, the results
                    // count as unchanged.
                    DynamicObject maxDateDy = calTableInfoSet.stream().max(Comparator.comparing(obj -> obj.getDate("modifytime"))).get();
                    if(SWCDateTimeUtils.dayAfter((Date)maxDateDy.get("modifytime"), modifyTime)){
                        showTipsAndSetVisible();
                    }
                }
            }
        }

    }

    /**
     * Hides the overview and panel flexpanelap7, so the salary figures cannot be seen.
     */
    private void showTipsAndSetVisible() {
        getView().showTipNotification(ResManager.loadKDString("薪资结果已被修改，无法查看。", "CalApproveBillPlugin_10", "swc-hsas-formplugin"));
        getView().setVisible(Boolean.FALSE, new String[] {"overallview", "flexpanelap7"});
    }

    /**
     * Opens the overview subform and returns whether the caller may continue. In preview mode the
     * overview rows come from the template stored on the saved bill, loaded by its id. Otherwise
     * they come from the model's template version, and a missing version shows an error, hides
     * modify and submit, and returns false. The overview is shown only if at least one row is
     * enabled; with none enabled it is hidden and the method still returns true.
     */
    protected boolean loadOverView(){
        //审批单总览
        DynamicObjectCollection overViewDyCollection =null;
        //由提示页面发起的操作，使得此页面的操作变为只读
        String ispreview = (String) this.getView().getFormShowParameter().getCustomParam("ispreview");
        if (StringUtils.isNotEmpty(ispreview)){
            BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Long pkId = (Long) billShowParameter.getPkId();
            SWCDataServiceHelper approveBillHelper = new SWCDataServiceHelper("hsas_approvebill");
            QFilter filter = new QFilter("id", "=", pkId);
            DynamicObject approveBill = approveBillHelper.queryOne("id, approvebilltpl", new QFilter[]{filter});
            Long approveBillTplId = approveBill.getLong("approvebilltpl.id");
            SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
            DynamicObject apvSchemeDy = apvSchemeHelper.loadSingle(approveBillTplId);
            overViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
        }else {
            DynamicObject apvSchemeDy = this.getModel().getDataEntity().getDynamicObject("approvebilltplv");
            if (null == apvSchemeDy) {
                getView().showErrorNotification(ResManager.loadKDString("审批单模板功能已上线，导致历史数据无法使用，请选择审批单模板生成新的审批单。", "CalApproveBillPlugin_5", "swc-hsas-formplugin"));
                getView().setVisible(Boolean.FALSE, "bar_modify");
                getView().setVisible(Boolean.FALSE, "bar_submit");
                return false;
            }
            overViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
        }
        boolean haveEnable = false;
        for (DynamicObject overViewDy : overViewDyCollection) {
            if (overViewDy.getBoolean("isenable")){
                haveEnable = true;
                break;
            }
        }
        if (!haveEnable){
            getView().setVisible(false,new String[]{"overallview"});
        }else{
            getView().setVisible(true,new String[]{"overallview"});
            List<Long> calTaskIds = getCalTaskId();
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObjectCollection tasks = taskHelper.queryOriginalCollection("id,calrulev.totalsalary.id,calrulev.netsalary.id",new QFilter("id","in",calTaskIds).toArray());
            // Fewer tasks found than the bill links means some were deleted; the overview is
            // hidden and the message box with the delete-data callback id is shown instead.
            if(calTaskIds.size() >tasks.size()){
                getView().setVisible(false,new String[]{"overallview"});
                getView().showConfirm(ResManager.loadKDString("数据已不存在。", "PaySalaryAccountConfigList_3", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("delete_data_callback", this));
                return false;
            }
            FormShowParameter para = new FormShowParameter();
            para.getOpenStyle().setShowType(ShowType.InContainer);
            para.getOpenStyle().setTargetKey("overallview");
            para.setFormId("hsas_approveoverview");
            getView().showForm(para);
        }
        return true;
    }

    /**
     * 获取核算人员id：缓存中无新增和删除记录时取分录中的数据，否则取缓存中的数据
     */
    private List<Long> getCalPersonIds() {
        // Chooses the persons for the overview calculation. With nothing staged it uses the
        // non-zero persons of the detail rows. With staged entries it uses their non-blank,
        // non-"0" keys. With only deletions staged it returns an empty list, because every person
        // was removed. Example: entry {"4":1,"0":1} gives [4].
        List<Long> calPersonIds = new ArrayList<>(10);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String, Integer> map = pageCache.get("entryCalTableIds", Map.class);
        Map<String, Integer> deleteMap = pageCache.get("deleteCalTableIds", Map.class);
        if (MapUtils.isEmpty(map) && MapUtils.isEmpty(deleteMap)) {
            DynamicObjectCollection calEntryEntity = getModel().getEntryEntity("calentryentity");
            for (DynamicObject calDy : calEntryEntity) {
                long calPersonId = calDy.getLong("calpersonid");
                if (0L == calPersonId) {
                    continue;
                }
                calPersonIds.add(calPersonId);
            }
        } else if (MapUtils.isNotEmpty(map)) {
            Set<String> ids = map.keySet();
            for (String calPersonIdStr : ids) {
                if (StringUtils.isNotBlank(calPersonIdStr) && !"0".equals(calPersonIdStr)) {
                    calPersonIds.add(Long.valueOf(calPersonIdStr));
                }
            }
        }
        return calPersonIds;
    }


    /**
     * 填充总览分录
     */
    private void fillOverViewEntryData() {
        // When nothing was added, deleted or switched, per ApproveSettingHelper.isNotModify, and
        // the overview entry already has rows, those rows are kept. Otherwise the rows come from
        // the Base64 list cached as "approveBillOverViewList", or are calculated again when that
        // cache is empty.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<Long> allAddCalPersons = pageCache.get("allAddCalPersons", List.class);
        Map<String, Integer> deleteCalPersonMap = pageCache.get("deleteCalTableIds", Map.class);
        String changeTpl = pageCache.get("changeTpl", String.class);
        // 没有修改数据，使用原表中的值，如果为空在纠正一下审批单的结果
        if (ApproveSettingHelper.isNotModify(allAddCalPersons, deleteCalPersonMap,changeTpl)) {
            DynamicObjectCollection overViewEntryEntity = this.getView().getModel().getEntryEntity("overviewentryentity");
            if (CollectionUtils.isEmpty(overViewEntryEntity)) {
                String approveBillOverViewDTOListStr = pageCache.get("approveBillOverViewList", String.class);
                if (SWCStringUtils.isEmpty(approveBillOverViewDTOListStr)) {
                    // 同步总览核算结果数据
                    synCalAndFillOverViewEntry();
                } else {
                    // 从缓存中获取
                    createOverViewEntryByCacheStr(approveBillOverViewDTOListStr);
                }
            }
        } else {
            // 修改的数据
            String approveBillOverViewDTOListStr = pageCache.get("approveBillOverViewList", String.class);
            if (SWCStringUtils.isEmpty(approveBillOverViewDTOListStr)) {
                // 同步总览核算结果数据
                synCalAndFillOverViewEntry();
            } else {
                // 从缓存中获取
                createOverViewEntryByCacheStr(approveBillOverViewDTOListStr);
            }
        }
    }

    /**
     * Calculates the overview again from the current template version and does nothing without
     * one. packageOverViewBeforeCalData fills the empty task and person maps passed to it, and
     * calOverViewAndConvertToDTOList then turns them, together with the template's overview rows
     * and getCalPersonIds, into the rows written below.
     */
    private void synCalAndFillOverViewEntry() {
        //查询最新总览
        DynamicObject apvSchemeDy = this.getView().getModel().getDataEntity().getDynamicObject("approvebilltplv");
        if (null==apvSchemeDy){
            return;
        }
        List<Long> calTaskIds = getCalTaskId();
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObjectCollection tasks = taskHelper.queryOriginalCollection("id,calrulev.totalsalary.id,calrulev.netsalary.id",new QFilter("id","in",calTaskIds).toArray());
        Map<Long,DataSet> taskDataMap =new HashMap<>(tasks.size());
        Map<Long,DynamicObject[]> taskPersonMap = new HashMap<>(tasks.size());
        List<Long> calPersonIds = getCalPersonIds();
        Map<Long,Map<String,String>> taskSelectFieldMap =new HashMap<>(16);
        DynamicObjectCollection tplOverViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
        ApproveBillService approveBillService = new ApproveBillService();
        // 获取任务信息
        approveBillService.packageOverViewBeforeCalData(taskDataMap,taskPersonMap,calPersonIds,tplOverViewDyCollection,tasks,taskSelectFieldMap);
        List<ApproveBillOverViewDTO> approveBillOverViewDTOList =
            ApproveSettingHelper.calOverViewAndConvertToDTOList(getView(),tplOverViewDyCollection, taskDataMap,taskSelectFieldMap,taskPersonMap,calPersonIds);
        createOverViewEntryByDtoList(approveBillOverViewDTOList);
    }
    /**
     * The cached value is a Base64-serialized list of overview DTOs; an empty string writes
     * nothing.
     */
    private void createOverViewEntryByCacheStr(String approveBillOverViewDTOListStr) {
        if (SWCStringUtils.isEmpty(approveBillOverViewDTOListStr)) {
            return;
        }
        List<ApproveBillOverViewDTO> approveBillOverViewDTOList = (List<ApproveBillOverViewDTO>)SerializationUtils.deSerializeFromBase64(approveBillOverViewDTOListStr);
        createOverViewEntryByDtoList(approveBillOverViewDTOList);
    }

    /**
     * Replaces all overview rows with the given DTOs, using each DTO's index as seq. An empty list
     * returns before the delete, so the existing rows stay as they are.
     */
    private void createOverViewEntryByDtoList(List<ApproveBillOverViewDTO> approveBillOverViewDTOList) {
        if (CollectionUtils.isEmpty(approveBillOverViewDTOList)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)getView().getModel();
        model.beginInit();
        model.deleteEntryData("overviewentryentity");
        TableValueSetter overViewEntryEntity = new TableValueSetter();
        overViewEntryEntity.addField("seq");
        overViewEntryEntity.addField("tploverviewid");
        overViewEntryEntity.addField("overviewvalue");
        overViewEntryEntity.addField("currency");
        for (ApproveBillOverViewDTO dto : approveBillOverViewDTOList) {
            overViewEntryEntity.addRow(new Object[]{dto.getIndex(), dto.getTplOverViewId(),dto.getOverViewValue(),dto.getCurrencyId()});
        }
        model.batchCreateNewEntryRow("overviewentryentity", overViewEntryEntity);
        model.endInit();
        getView().updateView("overviewentryentity");
    }
}
