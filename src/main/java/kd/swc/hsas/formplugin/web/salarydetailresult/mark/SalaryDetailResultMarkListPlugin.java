/*
 * Runs three mark operations (add, view, cancel) on the list of calculated persons for one payroll
 * task. beforeDoOperation intercepts the three operation keys. It works out which person ids to
 * use: the selected rows, or, when none are selected, every person in the task that the user may
 * access. It checks these ids, runs a backend pre-operation on hsas_calperson, and then opens a
 * modal form or a confirmation box instead of letting the original operation proceed. Answers come
 * back through closedCallBack, which saves new marks or refreshes, and confirmCallBack, which
 * removes marks. The task id is always read from the custom parameter payrolltaskdataid. Ids
 * chosen for cancelling are carried from beforeDoOperation to confirmCallBack in the page cache.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.mark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsas.formplugin.web.salarydetailresult.AbstractCalPersonViewBaseListPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 标记入口功能
 */
public final class SalaryDetailResultMarkListPlugin extends AbstractCalPersonViewBaseListPlugin {

    /**
     * 添加标记
     */
    private static final String ADD_MARK = "donothing_addmark";
    /**
     * 查看标记
     */
    private static final String VIEW_MARK = "donothing_viewmarklist";
    /**
     * 取消标记
     */
    private static final String CANCEL_MARK = "donothing_cancelmark";

    /**
     * 添加标记界面标识
     */
    private static final String SALARY_DETAIL_RESULT_MARK = "hsas_salarydtmarkedit";

    /**
     * 实发计算结果-查看标记界面标识
     */
    private static final String SALARY_DETAIL_RESULT_VIEW_MARK_LIST = "hsas_salarydtmarklist";

    /**
     * 添加标记返回界面标识
     */
    private static final String MARK_PAGE_CLOSE_LABEL = "markPageCloseLabel";

    /**
     * 取消标记返回界面标识
     */
    private static final String CANCEL_MARK_CLOSE_LABEL = "cancelMarkCloseLabel";

    /**
     * 查看标记返回界面标识
     */
    private static final String VIEW_MARK_LIST_PAGE_CLOSE_LABEL = "viewMarkListPageCloseLabel";

    /**
     * 缓存的取消标记人员ID
     */
    private static final String CACHE_CANCEL_MARK_CAL_PERSON_IDS = "cacheCancelMarkCalPersonIds";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // The base class handles the operation first, so its checks apply to every key, including
        // those this method ignores below.
        super.beforeDoOperation(args);
        ListView view = (ListView) getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        FormOperate formOperate = (FormOperate) args.getSource();

        String optKey = formOperate.getOperateKey();
        // Any key other than the three mark operations leaves the event untouched and continues
        // normally.
        if (!SWCStringUtils.equals(optKey, ADD_MARK)
                && !SWCStringUtils.equals(optKey, VIEW_MARK)
                && !SWCStringUtils.equals(optKey, CANCEL_MARK)) {
            return;
        }

        // Primary keys go into a set, so a row listed twice yields one id; the cast assumes the
        // list's keys are Long. A null selection gives an empty set here.
        Set<Long> calPersonFitDataRuleIdsByCalTask = selectedRows == null
                ? new HashSet<>() : selectedRows
                .stream()
                .map(row -> (Long) row.getPrimaryKeyValue())
                .collect(Collectors.toSet());

        // With nothing selected, the operation falls back to all persons in the task that pass the
        // list's header filters and the user's data rules for this permission item. For example,
        // with no rows ticked and 30 of 50 task persons permitted, 30 ids are used.
        if (CollectionUtils.isEmpty(selectedRows)) {
            // 表头过滤条件
            QFilter[] queryFilters = getQueryFilters((Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid"), null, formOperate.getPermissionItemId());

            // 获取有权限，并且在此核算任务中的核算人员id
            calPersonFitDataRuleIdsByCalTask = CalPersonListHelper.getCalPersonFitDataRuleIdsByCalTask(
                    RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"),
                    formOperate.getPermissionItemId(), null, (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid"), queryFilters);
        }

        // An empty array means the selection and the fallback both found nothing, so the operation
        // stops with a tip and is cancelled.
        Long[] calPersonIdsArr = calPersonFitDataRuleIdsByCalTask.toArray(new Long[0]);
        if(ArrayUtils.isEmpty(calPersonIdsArr)){
            getView().showTipNotification(ResManager.loadKDString("无可执行的数据。", "SalaryDetailResultMarkListPlugin_11",
                    "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }


        // On failure markOperationCheck has already shown a message and cancelled the event, so
        // returning is enough.
        boolean checkResult = markOperationCheck(args, optKey, calPersonIdsArr);
        if (!checkResult) {
            return;
        }

        if (SWCStringUtils.equals(optKey, ADD_MARK)) {
            // 新增标记
            OperationResult preOpResult = OperationServiceHelper.executeOperate("donothing_addmark",
                    "hsas_calperson", calPersonIdsArr, null);
            if(preOpResult.isSuccess()){
                openAddMarkPage(Arrays.asList(calPersonIdsArr));
            }else{
                getView().showErrorNotification(ResManager.loadKDString("您没有“标记”“核算名单”的数据规则权限，请联系管理员。", "SalaryDetailResultMarkListPlugin_6",
                        "swc-hsas-formplugin", new Object[0]));
            }
            args.setCancel(true);
        } else if (SWCStringUtils.equals(optKey, VIEW_MARK)) {
            // 查看标记详情
            openViewMarkListPage();
            args.setCancel(true);
        } else if (SWCStringUtils.equals(optKey, CANCEL_MARK)) {
            // 取消标记
            long[] cancelMarkCalPersonIds = Arrays.stream(calPersonIdsArr).mapToLong(Long::longValue).toArray();
            getPageCache().put(CACHE_CANCEL_MARK_CAL_PERSON_IDS,
                    Arrays.stream(cancelMarkCalPersonIds)
                            .mapToObj(String::valueOf)
                            .collect(Collectors.joining(",")));

            OperationResult preOpResult = OperationServiceHelper.executeOperate("donothing_cancelmark",
                    "hsas_calperson", calPersonIdsArr, null);
            if(preOpResult.isSuccess()){
                // 取检查选中的核算人员有无标记
                DynamicObject[] markInfos = getMarkInfoBySelectedCalPersonId(cancelMarkCalPersonIds);
                if (markInfos == null || markInfos.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("暂无数据，无法执行该操作。", "SalaryDetailResultMarkListPlugin_5",
                            "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                // The selected rows are passed only to choose the wording of the confirmation
                // text.
                cancelMark(selectedRows);
            }else{
                getView().showErrorNotification(ResManager.loadKDString("您没有“取消标记”“核算名单”的数据规则权限，请联系管理员。", "SalaryDetailResultMarkListPlugin_7",
                        "swc-hsas-formplugin", new Object[0]));
            }
            args.setCancel(true);
        }
    }

    /**
     * 标记前检查数据有无删除及数据规则权限
     *
     * @param args       before事件
     * @param optKey     操作标识
     * @param selectRows 选中核算人员id
     * @return 检查通过返回true
     */
    private boolean markOperationCheck(BeforeDoOperationEventArgs args, String optKey, Object[] selectRows) {

        // 只针对 其中的某个操作进行判断
        if (!SWCStringUtils.equals(optKey, ADD_MARK)
                && !SWCStringUtils.equals(optKey, VIEW_MARK)
                && !SWCStringUtils.equals(optKey, CANCEL_MARK)) {
            // The method only acts for the three mark keys, repeating the filter applied by its
            // caller.
            return true;
        }

        // 未勾选数据时，默认按照全部的来。将这种情况排除掉
        if (selectRows == null || selectRows.length == 0) {
            // Empty input passes here; beforeDoOperation already rejects an empty id array before
            // calling.
            return true;
        }

        // checkDataIsExist returns the ids that still exist. The check fails only when none
        // remain, so a partly deleted selection still passes.
        Set<Long> calPersonIdSet = Arrays.asList(selectRows).stream().map(obj -> (Long) obj).collect(Collectors.toSet());
        calPersonIdSet = CalPersonListHelper.checkDataIsExist(calPersonIdSet);
        if (calPersonIdSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请重新进入核算名单。", "SalaryDetailResultMarkListPlugin_10",
                    "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        // The entity's localized display name fills one placeholder of the permission error
        // message.
        String entityName = EntityMetadataCache.getDataEntityType("hsas_calperson").getDisplayName().getLocaleValue();
        FormOperate formOperate = (FormOperate) args.getSource();

        // The permission check receives the original id array, not the set filtered by existence.
        if (!this.checkDataPermission(selectRows, optKey, getCheckRightAppId("/UHMBBGZQ65X"))) {
            String permItemName = this.getPermItemName(formOperate.getPermissionItemId());
            // Placeholders: %1$s is the operation name, %2$s the entity name and %3$s the
            // permission item name.
            String msg = String.format(ResManager.loadKDString("不能%1$s。您没有“%2$s”“%3$s”的数据规则权限，请联系管理员。", "SalaryDetailResultMarkListPlugin_9", "swc-hsas-formplugin", new Object[0]), formOperate.getOperateName(), entityName, permItemName);

            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return false;
        } else {
            return true;
        }

    }

    /**
     * 取得权限项的名称
     *
     * @param permItemId 权限项id
     * @return 权限项名称
     */
    public String getPermItemName(String permItemId) {
        // An empty id yields an empty string. An id with no cached perm_permitem record yields the
        // id itself as the name.
        String permItemName = "";
        if (SWCStringUtils.isNotEmpty(permItemId)) {
            DynamicObject permItemDyn = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
            permItemName = null == permItemDyn ? permItemId : permItemDyn.getString("name");
        }

        return permItemName;
    }


    /**
     * 通过勾选的核算人员获得标记记录
     *
     * @param calPersonIds 勾选的人员id
     * @return 人员对应的标记记录
     */
    private DynamicObject[] getMarkInfoBySelectedCalPersonId(long[] calPersonIds) {
        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_calperson");
        ListView listView = (ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);

        // Mark records are looked up by both the person ids and the current task id, so marks from
        // other tasks are not returned.
        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

        DynamicObject[] calPersonMarkInfos = helper.getSelectMarkInfoByCalPersonIds(calPersonIds, calTaskId);
        return calPersonMarkInfos;
    }

    /**
     * 取消标记
     *
     * @param selectedRows 选中行
     */
    private void cancelMark(ListSelectedRowCollection selectedRows) {
        // With no rows selected the ids came from the whole-task fallback, so the message warns
        // that all marks will be cancelled.
        String confirmMsg;
        if (CollectionUtils.isEmpty(selectedRows)) {
            confirmMsg = ResManager.loadKDString("默认对全部标记进行取消，确认继续？",
                    "SalaryDetailResultMarkListPlugin_13", "swc-hsas-formplugin", new Object[0]);
        } else {
            confirmMsg = ResManager.loadKDString("取消标记后无法恢复，请确认是否取消标记。",
                    "SalaryDetailResultMarkListPlugin_3", "swc-hsas-formplugin", new Object[0]);
        }
        // The user's answer arrives in confirmCallBack under CANCEL_MARK_CLOSE_LABEL.
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(
                        CANCEL_MARK_CLOSE_LABEL));
    }

    /**
     * 打开查看标记页面
     */
    private void openViewMarkListPage() {
        // Opens the mark list as a modal form. Closing it triggers a list refresh through
        // VIEW_MARK_LIST_PAGE_CLOSE_LABEL, and the task id is passed as the custom parameter
        // calTaskId.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(SALARY_DETAIL_RESULT_VIEW_MARK_LIST);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("标记详情", "SalaryDetailResultMarkListPlugin_2",
                "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, VIEW_MARK_LIST_PAGE_CLOSE_LABEL));
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        showParameter.setCustomParam("calTaskId", calTaskId);
        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The action id tells which modal form closed. After the add-mark form the returned data
        // is saved first, and the list is refreshed even when nothing was returned.
        String actId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(actId, MARK_PAGE_CLOSE_LABEL)) {
            this.doAddMark(closedCallBackEvent);
            //刷新界面
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(actId, VIEW_MARK_LIST_PAGE_CLOSE_LABEL)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Only a Yes answer to the cancel confirmation acts; other answers and other callback ids
        // are ignored. The success message and refresh follow doCancelMark unconditionally.
        if (SWCStringUtils.equals(callBackId, CANCEL_MARK_CLOSE_LABEL) && MessageBoxResult.Yes.equals(result)) {
            doCancelMark();
            this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。","SalaryDetailResultMarkListPlugin_4","swc-hsas-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * 按人员对标记记录进行编辑
     * 若一个标记记录中的所有人被取消则删除该标记记录
     * 否则更新标记记录
     */
    private void doCancelMark() {

        // A missing or empty cached value means no ids were stored by beforeDoOperation, so
        // nothing is changed.
        String calPersonIdsStr = getPageCache().get(CACHE_CANCEL_MARK_CAL_PERSON_IDS);
        if (SWCStringUtils.isEmpty(calPersonIdsStr)) {
            return;
        }
        // Reverses the comma join done in beforeDoOperation. A non-numeric part would make
        // Long.parseLong throw NumberFormatException.
        long[] calPersonIds = Arrays.stream(calPersonIdsStr.split(","))
                .mapToLong(Long::parseLong)
                .toArray();

        if (calPersonIds == null || calPersonIds.length == 0) {
            return;
        }
        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // Mark records are reloaded here rather than reused from the earlier check, so they
        // reflect the data at confirmation time.
        DynamicObject[] calPersonMarkInfos = helper.getSelectMarkInfoByCalPersonIds(calPersonIds, calTaskId);
        if (calPersonMarkInfos == null || calPersonMarkInfos.length == 0) {
            return;
        }

        // A set gives constant-time membership tests in the loops below.
        Set<Long> calPersonIdSet = new HashSet<>(calPersonIds.length);
        for (long calPersonId : calPersonIds) {
            calPersonIdSet.add(calPersonId);
        }

        List<DynamicObject> delColl = new ArrayList<>(calPersonMarkInfos.length);
        List<DynamicObject> updateColl = new ArrayList<>(calPersonMarkInfos.length);

        // Each mark record is sorted into one of two groups. It is deleted when it has no person
        // entries or when every entry is being cancelled; otherwise it is updated.
        for (DynamicObject markObj : calPersonMarkInfos) {
            DynamicObjectCollection calPersonIdColl = markObj.getDynamicObjectCollection("calpersonentry");
            if (calPersonIdColl == null || calPersonIdColl.size() == 0) {
                delColl.add(markObj);
                continue;
            }

            int delCount = 0;
            for (DynamicObject calPersonObj : calPersonIdColl) {
                long calPersonId = calPersonObj.getLong("calpersonid");
                if(calPersonIdSet.contains(calPersonId)){
                    delCount++;
                }
            }

            // Example: a record for persons 1, 2 and 3 with {2, 3} cancelled gives delCount 2, not
            // 3, so it is updated. With {1, 2, 3} cancelled, delCount is 3 and the record is
            // deleted.
            if(delCount == calPersonIdColl.size()){
                delColl.add(markObj);
            }else{
                updateColl.add(markObj);
            }
        }

        // 删除标记
        if (delColl != null && delColl.size() > 0) {
            int delSize = delColl.size();
            DynamicObject[] delArray = new DynamicObject[delSize];
            for (int j = 0; j < delSize; j++) {
                delArray[j] = delColl.get(j);
            }
            // Deletion of whole records happens before the partial updates. An early return below
            // still leaves these deletions done.
            helper.delCalPersonListMarkInfo(delArray);
        }

        if(updateColl == null || updateColl.size() == 0){
            return;
        }
        // 编辑标记
        for(DynamicObject markObj : updateColl){
            DynamicObjectCollection calPersonIdColl = markObj.getDynamicObjectCollection("calpersonentry");
            // A new entry collection of the same type keeps only the persons not being cancelled,
            // and it replaces the original entries on the record.
            DynamicObjectCollection updateCalPersonColl = new DynamicObjectCollection(calPersonIdColl.getDynamicObjectType(),null);

            int delCount = 0;
            for (DynamicObject calPersonObj : calPersonIdColl) {
                long id = calPersonObj.getLong("calpersonid");
                if(!calPersonIdSet.contains(id)){
                    updateCalPersonColl.add(calPersonObj);
                }else{
                    delCount++;
                }
            }
            markObj.set("calpersonentry",updateCalPersonColl);
            // marknum is reduced by the number of entries removed. For example, 3 minus 2 removed
            // leaves 1, so the count stays in step with the remaining entries.
            int markNum = markObj.getInt("marknum");
            markNum = markNum - delCount;
            markObj.set("marknum", markNum);
        }

        // The helper takes an array, so the list is copied before the single update call.
        int updateSize = updateColl.size();
        DynamicObject[] updateArray = new DynamicObject[updateSize];
        for (int j = 0; j < updateSize; j++) {
            updateArray[j] = updateColl.get(j);
        }
        helper.updateCalPersonListMarkInfo(updateArray);
    }

    /**
     * 保存标记
     *
     * @param closedCallBackEvent 返回事件
     */
    private void doAddMark(ClosedCallBackEvent closedCallBackEvent) {
        // The add-mark form's return value is treated as a map. Null or empty means nothing was
        // returned, so no save happens and no success message is shown.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        }

        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();
        // The helper receives the task id together with the returned map and stores the new mark
        // from them.
        helper.addMarkInfo(calTaskId, returnData);

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "SalaryDetailResultMarkListPlugin_1",
                "swc-hsas-formplugin", new Object[0]));
    }


    /**
     * 打开添加标记页面
     *
     */
    private void openAddMarkPage(List<Long> selectList) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(SALARY_DETAIL_RESULT_MARK);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("标记", "SalaryDetailResultMarkListPlugin_0", "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, MARK_PAGE_CLOSE_LABEL));

        // The tip appears only when nothing was ticked but ids were found, which means the ids
        // come from the whole-task fallback.
        ListSelectedRowCollection listSelectedData = ((ListView) getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(listSelectedData) && !selectList.isEmpty()) {
            String msg = ResManager.loadKDString("未勾选数据时默认操作全部数据。", "SalaryDetailResultMarkListPlugin_12",
                    "swc-hsas-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        }

        BillList billListAp = new BillList();
        billListAp.setKey("billlistap");
        billListAp.setEntityId("hsas_calperson");
        ListView listView = (ListView) this.getView();
        billListAp.setBillFormId(listView.getBillFormId());
        billListAp.setView(listView);

        // 选中人员列表
        showParameter.setCustomParam("selectList", selectList);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns true only if every id passes the user's data rules for this operation key. It counts
     * the hsas_calperson rows matching "id in pkIds" combined with each rule filter. With no rule
     * filters returned, the condition 1 != 1 is added so the count is 0 and the check fails.
     * Example: 5 ids with 4 visible gives a count of 4, not 5, so the result is false.
     */
    private boolean checkDataPermission(Object[] pkIds, String opKey, String appId) {
        QFilter filter = new QFilter("id", "in", pkIds);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(appId, "hsas_calperson", opKey);
        if (authorizedDataRuleQFilter == null) {
            filter.and(new QFilter("1", "!=", 1));
        } else {
            authorizedDataRuleQFilter.forEach(filter::and);
        }

        return new SWCDataServiceHelper("hsas_calperson").count(filter.toArray()) == pkIds.length;
    }

}
