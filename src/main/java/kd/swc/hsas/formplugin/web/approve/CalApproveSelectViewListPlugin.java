/*
 * Backs a dialog where the user picks a salary approval bill template before an approval bill is
 * built from the calculation persons passed in by the opening form. On binding, the template field
 * is pre-filled with the current user's last confirmed choice if that template still passes the
 * same conditions the F7 lookup applies. Both the OK and preview operations build the person set
 * the same way: take the keys of the person-to-table map, drop on-hold persons unless the template
 * includes them, and intersect the result with the set an extension plugin returns. OK hands that
 * set and the template to the parent, stores the choice and closes the dialog; preview saves a
 * preview bill and opens it modally. When some persons lack pay details, a confirm dialog re-runs
 * the same operation with a "callBack" option, and that second pass skips the check.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillCreateExtPlugin;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEventArgs;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.business.cal.impl.DefaultApproveBillCreateExtPlugin;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 选择审批单模板插件
 */
public final class CalApproveSelectViewListPlugin extends SWCDataBaseList implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(CalApproveSelectViewListPlugin.class);
    /**
     * Operation key of the confirm button. It is also used as the confirm dialog callback id, so
     * confirmCallBack can re-run exactly this operation.
     */
    private static final String BTN_OK = "donothing_ok";
    /**
     * Operation key of the preview button, reused as a callback id in the same way as BTN_OK.
     */
    private static final String PREVIEW = "donothing_preview";
    /**
     * Key of the template basedata field on this form's model. It is used to read, set and refresh
     * the field and to pick it out in beforeF7Select.
     */
    private static final String APPROVEBILLTPL = "approvebilltpl";

    /**
     * 数据绑定
     *
     * @param event
     */
    @Override
    public void beforeBindData(EventObject event) {
        // initData runs after the base class binding and always sets the template field, either to
        // the remembered template or to null.
        super.beforeBindData(event);
        // 判断上一次生成记录模板是否存在，存在且可用则默认带出
        initData();
    }

    /**
     * 监听控件
     *
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 薪资审批单模板F7校验
        BasedataEdit netSalaryEdit = getView().getControl(APPROVEBILLTPL);
        // Sends every open of the template lookup to beforeF7Select in this class, which restricts
        // the templates offered.
        netSalaryEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 按钮操作
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate so both the operation key and its option can be read;
        // the option holds the callBack flag on a re-run.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Filled only on the OK path. It reaches the parent through setReturnData and then
        // beforeClosed.
        Map<String, Object> returnData = new HashMap<>(16);
        DynamicObject approveSelectDy = this.getModel().getDataEntity();
        // 判断是否为重选模板
        String isChangeTpl = (String) this.getView().getFormShowParameter().getCustomParam("isChangeTpl");
        // 获取核算名单与核算表的对应关系
        Map<String, String> calPersonCalTableMap = (Map<String, String>) this.getView()
                .getFormShowParameter().getCustomParam("calPersonCalTableMap");
        // The id is read through the reference field. 0 means nothing is selected, and both
        // operations reject that.
        long approveBillTplId = approveSelectDy.getLong("approvebilltpl.id");
        // Checked below because a template can be disabled after initData pre-filled it or after
        // it was picked.
        String enable = approveSelectDy.getString("approvebilltpl.enable");
        // 确定按钮
        if (BTN_OK.equals(operateKey)) {
            if (approveBillTplId == 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择薪资审批单模板。", "CalApproveSelectViewListPlugin_1",
                                "swc-hsas-formplugin"));
                return;
            }
            if ("0".equals(enable)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("模板已禁用，请重新选择。",
                                "CalApproveSelectViewListPlugin_8", "swc-hsas-formplugin"));
                return;
            }
            // Decides whether on-hold persons stay in the full set that the filtered result is
            // later compared with.
            boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold(approveSelectDy.getDynamicObject(APPROVEBILLTPL));
            // 获取暂缓发放人员id
            Set<String> calPersonOnHoldSet = JSON.parseObject(
                    (String) this.getView().getFormShowParameter().getCustomParam("calPersonOnHoldSet"), new TypeReference<Set<String>>() {},
                    new Feature[0]);
            Set<Long> calPersonAllIds;
            // Keys are string ids like the on-hold set, so filtering happens before the Long
            // conversion. For example, keys {1,2,3} with on-hold {2} give {1,3} when the template
            // excludes on-hold persons and {1,2,3} when it includes them.
            if (!isOnHold) {
                // 过滤掉暂缓发放人员，避免与核算结果取交集时多过滤暂缓发放人员
                calPersonAllIds = calPersonCalTableMap.keySet().stream()
                        .filter(data -> !calPersonOnHoldSet.contains(data)).map(Long::valueOf).collect(Collectors.toSet());
            } else {
                calPersonAllIds = calPersonCalTableMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
            }
            // dealEvent seeds its event with a separate set built the same way and lets the
            // extension plugin change it. A null result is treated as empty, and retainAll keeps
            // only ids in the full set, so a plugin cannot add persons.
            CreateApproveBillCalPersonDealEventArgs event = dealEvent(calPersonCalTableMap, isOnHold, calPersonOnHoldSet);
            Set<Long> calPersonIds = event.getCalPersonSet();
            calPersonIds = calPersonIds == null ? new HashSet<>(16) : calPersonIds;
            //取与calPersonAllIds的交集
            calPersonIds.retainAll(calPersonAllIds);

            // The callBack variable is present only when confirmCallBack re-invoked this
            // operation, so the pay-detail check runs on the first pass only. A true result there
            // means a confirm dialog is open and the operation stops until the user answers.
            if (!formOperate.getOption().tryGetVariableValue("callBack", new RefObject<>()) && isPayDetailFail(calPersonIds, approveSelectDy, operateKey)) {
                // 确定则return，等待监听回调判断
                return;
            }
            // 审批单核算明细发放依赖此变量，事件监听方法没有事件对象，并且两个监听有先后顺序，所以用页面缓存做临时变量传递
            this.getView().getParentView().getPageCache().put("invokeOperation", "true");

            // 如果审核状态、核算结果、是否暂缓发放等条件不满足，计算得到的calPersonIds为空集，取与calPersonAllIds的交集也是空集
            // 此时说明没有可以处理的人员
            // 判断部分核算与全部核算后续是一样的，不需要区分，当判断相等后就是全部核算，如果不相等就是部分核算
            boolean isEquals = isCalPersonEquals(calPersonAllIds, calPersonIds);
            // isAll is true when every person in the full set survived the filters, including when
            // both sets are empty. For example, full {1,3} and filtered {1} give isAll false and
            // calPersons "[1]". An empty filtered set also gives false with "[]".
            returnData.put("isAll", isEquals);
            returnData.put("isOnHold", isOnHold);
            if (!isEquals) {
                // 去掉不合条件的人员id集合
                returnData.put("calPersons", JSON.toJSONString(calPersonIds));
                // The message comes from the extension plugin through the event and is forwarded
                // only together with a partial list.
                returnData.put("errorCustomMsg", event.getErrorCustomMsg());
            }
            // Without isChangeTpl only the template id is returned. When changing the template,
            // both ids are returned only if a matching history row is found; otherwise the map
            // carries no template at all.
            if (StringUtils.isEmpty(isChangeTpl)) {
                returnData.put("approveBillTplId", approveBillTplId);
            } else {
                // 获取当前选择的审批单模板历史版本
                SWCDataServiceHelper approveBillTplHisHelper =
                        new SWCDataServiceHelper("hsas_approvebilltpl");
                // boid links history rows to the selected template id. The datastatus condition
                // and the version condition added by BaseDataHisHelper narrow the rows, and
                // queryOne takes one of them.
                QFilter filter = new QFilter("boid", QCP.equals, approveBillTplId);
                filter.and(new QFilter("datastatus", QCP.equals, "1"));
                BaseDataHisHelper.addHisVerFilter(filter);
                DynamicObject approveBillTplHisDy =
                        approveBillTplHisHelper.queryOne("id", new QFilter[]{filter});
                if (null != approveBillTplHisDy) {
                    returnData.put("approveBillTplId", approveBillTplId);
                    returnData.put("approveBillTplHisId", approveBillTplHisDy.getLong("id"));
                }
            }
            // This only stores the map; beforeClosed passes it to the parent when close() runs
            // below.
            this.getView().setReturnData(returnData);
            // 写入新建的审批模板记录单(更新当前用户的历史选择模板)
            addOrUpdateSelectApvBillTpl();
            this.getView().close();
        }
        // 预览审批单
        if (PREVIEW.equals(operateKey)) {
            // 校验生成审批单权限
            long userId = RequestContext.get().getCurrUserId();
            // Preview saves a real approval bill, so the permission on hsas_approvebill is checked
            // before any template check. The app id and permission item strings are passed as they
            // stand.
            boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId,
                    getCheckRightAppId("/UHMBBGZQ65X"),
                    "hsas_approvebill", "0VYYHBJP2B9U");
            if (!permFlag) {
                // 没有权限
                this.getView()
                        .showErrorNotification(
                                SWCPermissionServiceHelper.getNoPermTips(
                                        ResManager.loadKDString("薪资审批单", "CalApproveSelectViewListPlugin_11", "swc-hsas-formplugin"),
                                        ResManager.loadKDString("生成审批单", "CalApproveSelectViewListPlugin_4", "swc-hsas-formplugin")
                                )
                        );
                return;
            }
            if (approveBillTplId == 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择薪资审批单模板。", "CalApproveSelectViewListPlugin_1",
                                "swc-hsas-formplugin"));
                return;
            }
            if ("0".equals(enable)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("模板已禁用，请重新选择。",
                                "CalApproveSelectViewListPlugin_8", "swc-hsas-formplugin"));
                return;
            }
            boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold(approveSelectDy.getDynamicObject(APPROVEBILLTPL));
            // 获取暂缓发放人员id
            Set<String> calPersonOnHoldSet = JSON.parseObject(
                    (String) this.getView().getFormShowParameter().getCustomParam("calPersonOnHoldSet"), new TypeReference<Set<String>>() {},
                    new Feature[0]);
            Set<Long> calPersonAllIds;
            if (!isOnHold) {
                // 过滤掉暂缓发放人员，避免与核算结果取交集时多过滤暂缓发放人员
                calPersonAllIds = calPersonCalTableMap.keySet().stream()
                        .filter(data -> !calPersonOnHoldSet.contains(data)).map(Long::valueOf).collect(Collectors.toSet());
            } else {
                calPersonAllIds = calPersonCalTableMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
            }
            CreateApproveBillCalPersonDealEventArgs event = dealEvent(calPersonCalTableMap, isOnHold, calPersonOnHoldSet);
            Set<Long> calPersonIds = event.getCalPersonSet();
            calPersonIds = calPersonIds == null ? new HashSet<>(16) : calPersonIds;
            //取与calPersonAllIds的交集
            calPersonIds.retainAll(calPersonAllIds);
            // Unlike OK, which still returns an empty list to the parent, preview stops here when
            // no person remains after filtering.
            if (calPersonIds.isEmpty()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("没有符合过滤条件的数据。", "CalApproveSelectViewListPlugin_10",
                                "swc-hsas-formplugin"));
                return;
            }

            // Same single-pass pay-detail check as on the OK path, now with the non-empty preview
            // set.
            if (!formOperate.getOption().tryGetVariableValue("callBack", new RefObject<>()) && isPayDetailFail(calPersonIds, approveSelectDy, operateKey)) {
                // 确定则return，等待监听回调判断
                return;
            }
            // Any exception during generation cancels this operation inside
            // beginGenerateApproveBillPreview.
            beginGenerateApproveBillPreview(args, calPersonCalTableMap, calPersonIds);
        }
    }

    /**
     * 监听回调方法
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();

        // The callback id is the operation key that isPayDetailFail passed to
        // ConfirmCallBackListener, so each button re-runs its own operation.
        switch (callBackId) {
            case PREVIEW:
            case BTN_OK:
                // Cancel or any other answer leaves the operation stopped with nothing returned.
                if (MessageBoxResult.OK.equals(messageBoxResult)
                        || MessageBoxResult.Yes.equals(messageBoxResult)) {
                    OperateOption operateOption = OperateOption.create();
                    // Marks the re-run. beforeDoOperation sees this variable and skips
                    // isPayDetailFail, so the same confirm dialog is not shown again in a loop.
                    operateOption.setVariableValue("callBack", "true");
                    this.getView().invokeOperation(callBackId, operateOption);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化加载数据
     */
    private void initData() {
        // 获取当前用户
        Long userId = RequestContext.get().getCurrUserId();
        // Reads the record that addOrUpdateSelectApvBillTpl keeps for the current user; queryOne
        // takes one record created by this user.
        SWCDataServiceHelper approveBillTplRecordHelper =
                new SWCDataServiceHelper("hsas_approvetplrecord");

        // 获取当前用户对应的记录
        QFilter filter = new QFilter("creator", QCP.equals, userId);
        DynamicObject approveBillTplRecordDy = approveBillTplRecordHelper.queryOne("approvebilltpl.id", new QFilter[]{filter});
        if (null != approveBillTplRecordDy) {
            Long pkId = approveBillTplRecordDy.getLong("approvebilltpl.id");
            SWCDataServiceHelper approveBillTplHelper =
                    new SWCDataServiceHelper("hsas_approvebilltpl");
            // orgId comes from the opener's custom params. The org scope filter and the status,
            // enable and datastatus conditions match beforeF7Select, so a template the lookup
            // would not offer is never pre-filled.
            Long orgId = ObjectConverter.convert(this.getView().getFormShowParameter().getCustomParams().get("orgId"), Long.class, false);
            List<QFilter> filters = ApproveBillTplService.packageFilterForTpl(orgId, true, "");
            filters.add(new QFilter("id", "=", pkId));
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("datastatus", "!=", "-1"));
            DynamicObject approveBillTplDy = approveBillTplHelper.queryOne("id, enable, status",
                    filters.toArray(new QFilter[0]));

            // A remembered template that no longer passes these conditions clears the field
            // instead of leaving an unusable value.
            if (null == approveBillTplDy) {
                this.getModel().setValue("approvebilltpl", null);
            } else {
                this.getModel().setValue("approvebilltpl", pkId);
            }
        } else {
            this.getModel().setValue("approvebilltpl", null);
        }
        // Refreshes the control so the value set on the model shows on screen.
        this.getView().updateView(APPROVEBILLTPL);
    }

    /**
     * Creates or updates the current user's remembered template. It is called only from the OK
     * path after the template passed validation, so getDynamicObject(APPROVEBILLTPL) is non-null.
     */
    private void addOrUpdateSelectApvBillTpl() {
        SWCDataServiceHelper approveBillTplRecordHelper =
                new SWCDataServiceHelper("hsas_approvetplrecord");

        Long userId = RequestContext.get().getCurrUserId();

        // 获取当前用户对应的记录
        QFilter filter = new QFilter("creator", QCP.equals, userId);
        // modifytime is selected so the update can write it. On update only the template and
        // modify time change; creator and create time stay as first saved.
        DynamicObject approveBillTplRecordDy = approveBillTplRecordHelper.queryOne("creator, approvebilltpl, modifytime", new QFilter[]{filter});
        if (null == approveBillTplRecordDy) {
            Date operateDate = new Date();
            // 生成记录单
            approveBillTplRecordDy = approveBillTplRecordHelper.generateEmptyDynamicObject();
            // 创建人
            approveBillTplRecordDy.set("creator", userId);
            // 修改人
            approveBillTplRecordDy.set("modifier", userId);
            // 审批单模板
            approveBillTplRecordDy.set("approvebilltpl", this.getModel().getDataEntity()
                    .getDynamicObject(APPROVEBILLTPL).getLong("id"));
            // 创建时间
            approveBillTplRecordDy.set("createtime", operateDate);
            // 修改时间
            approveBillTplRecordDy.set("modifytime", operateDate);
            // The first save for this user, so creator and create time get the same timestamp as
            // modify time.
            approveBillTplRecordHelper.saveOne(approveBillTplRecordDy);
        } else {
            Date operateDate = new Date();
            // 审批单模板
            approveBillTplRecordDy.set("approvebilltpl", this.getModel().getDataEntity()
                    .getDynamicObject(APPROVEBILLTPL).getLong("id"));
            approveBillTplRecordDy.set("modifytime", operateDate);
            approveBillTplRecordHelper.updateOne(approveBillTplRecordDy);
        }

    }

    /**
     * 生成预览薪资审批单，异常时取消操作并提示
     *
     * @param args
     * @param calPersonCalTableMap
     * @param calPersonIds
     */
    private void beginGenerateApproveBillPreview(BeforeDoOperationEventArgs args, Map<String, String> calPersonCalTableMap, Set<Long> calPersonIds) {
        // Any exception cancels the preview operation. Code rule failures are shown as a
        // notification with the text from CodeRuleHelper; all other failures are logged and
        // rethrown as KDBizException carrying the original message.
        try {
            generateApproveBillPreview(calPersonCalTableMap, calPersonIds);
        } catch (Exception exception) {
            // 异常处理，取消操作，编码规则异常直接提示
            args.setCancel(true);
            String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
            if (codeRuleInfo != null) {
                this.getView().showErrorNotification(codeRuleInfo);
                return;
            }
            logger.error(
                    "CalApproveSelectViewListPlugin.beginGenerateApproveBillPreview, generateApproveBillPreview error, msg is: ",
                    exception);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
    }

    /**
     * 生成预览薪资审批单
     *
     * @param calPersonCalTableMap
     * @param allCalPersonIds      最终需要参与生成审批单的人员的id集合
     */
    protected void generateApproveBillPreview(Map<String, String> calPersonCalTableMap,
                                              Set<Long> allCalPersonIds) {
        SWCDataServiceHelper approveBillHelper = new SWCDataServiceHelper("hsas_approvebill");
        // 生成空白审批单
        DynamicObject approveBillDy = approveBillHelper.generateEmptyDynamicObject();
        // 将需要生成审批单的总人员id set集合进一步限制，只生成前5000条数据
        // 限制总人员的同时应该限制对应的核算表，否则都会获取到
        Set<Long> previewCalPersonIds = allCalPersonIds.stream().limit(5000).collect(Collectors.toSet());
        // 根据人员id获取去重后的人员数量与档案数量
        Map<String, Integer> personNumMap = getPersonNumMap(previewCalPersonIds);
        // 设置审批单
        setBillData(approveBillDy, personNumMap);

        // Distinct table ids of the previewed persons only, kept in insertion order. Several
        // persons on one table add that id once.
        Set<Long> calTableIds = new LinkedHashSet<>(calPersonCalTableMap.size());
        // 设置审批单分录实体
        DynamicObjectCollection approveDyEntryDyCollection =
                approveBillDy.getDynamicObjectCollection("calentryentity");
        // Walks the map rather than the id set so each person's table id is at hand; persons
        // outside the preview set are skipped.
        for (Map.Entry<String, String> mapEntry : calPersonCalTableMap.entrySet()) {
            Long calPersonId = Long.valueOf(mapEntry.getKey());
            if (!previewCalPersonIds.contains(calPersonId)) {
                continue;
            }
            DynamicObject calEntryDynamicObject =
                    approveBillHelper.generateEmptyEntryDynamicObject("calentryentity");
            // seq is 1-based and follows the collection size: the first entry gets 1, the second
            // 2.
            calEntryDynamicObject
                    .set("seq", approveDyEntryDyCollection.size() + 1);
            // 人员id
            calEntryDynamicObject
                    .set("calpersonid", Long.valueOf(mapEntry.getKey()));
            // 核算表id
            Long calTableId = Long.valueOf(mapEntry.getValue());
            calTableIds.add(calTableId);
            calEntryDynamicObject.set("caltableid", calTableId);
            approveDyEntryDyCollection.add(calEntryDynamicObject);
        }
        // 保存审批单
        approveBillHelper.saveOne(approveBillDy);
        // A second save step follows saveOne. If it fails, its result is shown and the preview is
        // not opened.
        OperationResult operationResult = HSASCalApproveBillHelper.saveData(new DynamicObject[]{approveBillDy});
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
            return;
        }
        // 更新薪资审批单核算明细
        ApproveBillAccountDTO approveBillAccountDTO =
                ApproveBillService.getItemInfoInCalTable(calTableIds);
        approveBillAccountDTO.setApproveBillId(approveBillDy.getLong("id"));
        ApproveBillService.updateItemAccountDy(approveBillAccountDTO);
        long id = approveBillDy.getLong("id");
        // 设置预览单据对象属性
        BillShowParameter show = new BillShowParameter();
        show.setFormId("hsas_approvebill");
        show.setPkId(id);
        // custom参数是初始化进入页面的时候出发
        show.setCustomParam("ispreview", "ispreview");
        show.setCustomParam("pkId", id);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1170px");
        styleCss.setHeight("689px");
        show.setStatus(OperationStatus.VIEW);
        show.getOpenStyle().setInlineStyleCss(styleCss);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCaption(ResManager.loadKDString("薪资审批单预览",
                "CalApproveSelectViewListPlugin_3", "swc-hsas-formplugin"));
        this.getView().showForm(show);
    }

    /**
     * 设置审批单
     *
     * @param approveBillDy
     * @param personNumAndTime
     */
    private void setBillData(DynamicObject approveBillDy, Map<String, Integer> personNumAndTime) {
        // calTaskId is a comma-separated list of task ids. For example, "101,102" gives two tasks,
        // so the single payroll group below is not set and caltaskIds becomes {101,102}.
        String calTaskStr = (String) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        Long approveBillTplId =
                this.getModel().getDataEntity().getLong("approvebilltpl.id");
        Object orgIdStr = this.getView().getFormShowParameter().getCustomParam("orgId");
        String orgName = (String) this.getView().getFormShowParameter().getCustomParam("orgName");
        Object payRollGroupId = this.getView().getFormShowParameter().getCustomParam("payrollgroupId");
        Integer personNum = personNumAndTime.get("personIdNum");
        Integer totalSalaryFileNum = personNumAndTime.get("totalSalaryFileNum");
        // 按编码规则生成预览编号
        String billNo = "PREVIEW_" + CodeRuleHelper.getNumber(approveBillDy, orgIdStr.toString());
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        HSASCalApproveBillHelper calApproveHelper = new HSASCalApproveBillHelper();
        // 单据名称根据本次参与核算的核算组织拼接
        String billName = calApproveHelper.createDefaultBillName(orgName, nowDate);
        // 单据编号
        approveBillDy.set("billno", billNo);
        // 单据名称
        approveBillDy.set("billname", billName);
        // 核算组织
        approveBillDy.set("org", orgIdStr);
        approveBillDy.set("org_id", Long.parseLong(orgIdStr.toString()));
        // 核算项目、薪资发放组
        if (calTaskStr.split(",").length < 2) {
            approveBillDy.set("payrollgroup", payRollGroupId);
            approveBillDy.set("payrollgroup_id", payRollGroupId);
        }
        // 创建人、修改人
        approveBillDy.set("creator", userId);
        approveBillDy.set("modifier", userId);
        approveBillDy.set("creator_id", userId);
        approveBillDy.set("modifier_id", userId);
        // 创建时间、修改时间
        approveBillDy.set("createtime", nowDate);
        approveBillDy.set("modifytime", nowDate);
        // 薪资审批单模板
        approveBillDy.set("approvebilltpl", approveBillTplId);
        approveBillDy.set("approvebilltpl_id", approveBillTplId);

        // The raw comma-separated task string is passed as is; the payroll groups are derived
        // separately from the parsed ids.
        HSASCalApproveBillHelper.setCalTasks(approveBillDy, calTaskStr);
        // 人员数量
        approveBillDy.set("totalpersonnum", personNum);
        // 档案数量
        approveBillDy.set("totalsalaryfilenum", totalSalaryFileNum);
        // 审批单状态
        approveBillDy.set("billstatus", "A");

        // 薪资发放组
        String[] caltaskIdStrs = calTaskStr.split(",");
        // Long.valueOf throws NumberFormatException on an element that is not a number, for
        // example from an extra comma.
        Set<Long> caltaskIds = new HashSet<>(caltaskIdStrs.length);
        for (String caltaskId : caltaskIdStrs) {
            caltaskIds.add(Long.valueOf(caltaskId));
        }
        // Payroll groups are looked up from all task ids and written to the bill as one string.
        String payRollGroupIds = HSASCalApproveBillHelper.getPayRollGroupStrByTaskId(caltaskIds);

        HSASCalApproveBillHelper.setPayRollGroups(approveBillDy, payRollGroupIds);
    }

    /**
     * 根据人员id获取去重后的人员与档案数量
     *
     * @return
     */
    protected Map<String, Integer> getPersonNumMap(Set<Long> calPersonIds) {
        // Counts distinct employee numbers and distinct salary file numbers among the given
        // persons. For example, empnumbers A, A, B with files F1, F2, F2 give personIdNum 2 and
        // totalSalaryFileNum 2. The map keys must match those read in setBillData.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectCalFields = "id,empnumber,salaryfile.number";
        DynamicObject[] calPersonList = calTableHelper.query(selectCalFields,
                new QFilter[]{new QFilter("id", "in", calPersonIds)});
        Set<String> personIdSet = new HashSet<>(16);
        Set<String> salaryFileIdSet = new HashSet<>(16);
        for (DynamicObject calPerson : calPersonList) {
            String personEmpnumber = calPerson.getString("empnumber");
            String salaryfileNumber = calPerson.getString("salaryfile.number");
            personIdSet.add(personEmpnumber);
            salaryFileIdSet.add(salaryfileNumber);
        }

        Map<String, Integer> personNumMap = new HashMap<>(16);

        personNumMap.put("personIdNum", personIdSet.size());
        personNumMap.put("totalSalaryFileNum", salaryFileIdSet.size());

        return personNumMap;
    }

    /**
     * 关闭前回调一次
     *
     * @param event
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Passes data to the parent only when setReturnData was called, as on the OK path;
        // otherwise the parent gets nothing.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * 设置F7过滤条件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name identifies which lookup is opening; only the template field gets
        // filters.
        String control = beforeF7SelectEvent.getProperty().getName();
        switch (control) {
            case APPROVEBILLTPL: {
                // 设置过滤条件
                // 1.获取当前选择的核算组织
                Long orgId = ObjectConverter.convert(this.getView().getFormShowParameter().getCustomParams().get("orgId"), Long.class, false);
                // 审批单模板后端过滤，过滤模板使用范围
                List<QFilter> filters = ApproveBillTplService.packageFilterForTpl(orgId, true, "");
                // These conditions are the same as in initData, so pre-fill and lookup accept the
                // same set of templates.
                filters.add(new QFilter("status", QCP.equals, "C"));
                filters.add(new QFilter("enable", QCP.equals, "1"));
                filters.add(new QFilter("datastatus", QCP.not_equals, "-1"));
                // 设置基础资料查询条件
                beforeF7SelectEvent.setCustomQFilters(filters);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles the close of a child identified by calapproveviewf7listclose. Its return map holds
     * the chosen template id under operaresultId, which is loaded in full and placed into the
     * field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        String actId = event.getActionId();
        if (returnData != null && "calapproveviewf7listclose".equals(actId)) {
            // 模板id
            Long selectId = (Long) returnData.get("operaresultId");
            DynamicObject dynamicObject = this.getModel().getDataEntity();

            QFilter filter = new QFilter("id", QCP.equals, selectId);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");

            // queryOne is called with filters only, so whatever it returns, including null, is set
            // into the field directly.
            DynamicObject approveBillTplDy = helper.queryOne(new QFilter[]{filter});

            dynamicObject.set(APPROVEBILLTPL, approveBillTplDy);
            this.getView().updateView(APPROVEBILLTPL);
        }
    }

    /**
     * 发放明细是否创建失败
     *
     * @param clkKey
     * @return
     */
    private boolean isPayDetailFail(Set<Long> calPersonIds,DynamicObject dynamicObject, String clkKey) {
        // Only templates for which isPayDetail is true check pay details; for all others this
        // returns false and the operation goes on.
        Boolean isPayDetail = ApproveBillService.isPayDetail(dynamicObject.getDynamicObject(APPROVEBILLTPL));
        if (Boolean.TRUE.equals(isPayDetail)) {
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            // This branch only logs; the count query below still runs with the given set.
            if (calPersonIds == null || calPersonIds.size() == 0) {
                logger.error("预览审批单或生成审批单时核算名单计算结果为空");
            }
            QFilter calPersonFilter = new QFilter("id", QCP.in, calPersonIds);
            calPersonFilter.and(new QFilter("paystatus", QCP.equals, PayStateEnum.UNCREATE.getCode()));
            // Counts selected persons whose pay status is UNCREATE.
            int count = calPersonHelper.count(new QFilter[]{calPersonFilter});
            if (count > 0) {
                // The dialog's callback id is the operation key, so confirmCallBack knows which
                // operation to re-run when the user answers OK.
                this.getView().showConfirm(
                        MessageFormat.format(
                                ResManager.loadKDString("有{0}条符合条件的核算记录未生成发放明细，是否生成审批单？", "CalApproveSelectViewListPlugin_9",
                                        "swc-hsas-formplugin"), count),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(clkKey));
                // True tells the caller to stop this pass and wait for the user's answer.
                return true;
            }
        }
        return false;
    }


    /**
     * 处理回调事件，返回需要重新设置selectCalPersonSet
     *
     * @param calPersonCalTableMap
     * @param isOnHold
     * @param calPersonOnHoldSet
     * @return
     */
    private CreateApproveBillCalPersonDealEventArgs dealEvent(Map<String, String> calPersonCalTableMap, boolean isOnHold, Set<String> calPersonOnHoldSet) {
        // Builds a new set rather than reusing the caller's, so changes made by the plugin or the
        // caller's retainAll never touch calPersonAllIds.
        Set<Long> calPersonIds;
        if (!isOnHold) {
            // 过滤掉暂缓发放人员，避免与核算结果取交集时多过滤暂缓发放人员
            calPersonIds = calPersonCalTableMap.keySet().stream()
                    .filter(data -> !calPersonOnHoldSet.contains(data)).map(Long::valueOf).collect(Collectors.toSet());
        } else {
            calPersonIds = calPersonCalTableMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
        }
        CreateApproveBillCalPersonDealEventArgs event = new CreateApproveBillCalPersonDealEventArgs();
        event.setCalPersonSet(calPersonIds);
        // The view is passed so the extension plugin can use it.
        event.setView(this.getView());
        createBillCalPerson(event);
        return event;
    }

    // 回调事件，根据自定义过滤方法重复过滤核算名单
    private void createBillCalPerson(CreateApproveBillCalPersonDealEventArgs event) {
        // Creates the proxy with DefaultApproveBillCreateExtPlugin and the extension interface.
        // The proxy calls beforeCreateSetCalPersonSet with the event, which can change the person
        // set and error message that the caller reads afterwards.
        HRPluginProxy<IApproveBillCreateExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultApproveBillCreateExtPlugin(),
                IApproveBillCreateExtPlugin.class, "kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillCreateExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.beforeCreateSetCalPersonSet(event);
            return null;
        });
        logger.info("end set calPerson event");
    }

    // 判断两个set是否一致
    private boolean isCalPersonEquals(Set<Long> calPersonAllIds, Set<Long> calPersonIds) {
        // Null never counts as equal. Equal size plus containsAll means the two sets hold the same
        // ids: {1,3} and {3,1} give true, while {1,3} and {1} give false on size.
        if (calPersonAllIds == null || calPersonIds == null) {
            return false;
        }
        if (calPersonAllIds.size() != calPersonIds.size()) {
            return false;
        }
        return calPersonAllIds.containsAll(calPersonIds);
    }
}
