/*
 * Fills an entry grid with pay detail rows and lets the user pick a personal bank card for each
 * row, then saves the cards in one batch. The form is seeded in afterCreateNewData from the
 * payDetailIds and payDetailSalaryFileMap custom parameters. For the focused row, the
 * "donothing_assignbankcard" operation opens a modal card list filtered to that row's employee.
 * closedCallBack then writes the chosen card into the row. The OK button runs checkAndSaveDetail:
 * a permission check, a check that every row has a card, a state check through
 * AssignBankCardHelper, the batch save, and a return of success and fail counts to the parent.
 * Closing is guarded by the "closeConfirm" custom parameter: every close this code makes on
 * purpose sets the flag first, and any other close is cancelled and turned into a confirmation
 * prompt.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.assignbankcard.AssignBankCardDTO;
import kd.swc.hsas.business.assignbankcard.AssignBankCardHelper;
import kd.swc.hsas.common.constants.AssignBankCardConstants;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 以表格形式为发放明细指定银行卡
 * 1. 在此页面指定银行卡后，如保存成功，则发放明细行上的“银行卡”值会发生变化
 */
public final class AssignBankCardEdit extends SWCDataBaseEdit implements AssignBankCardConstants {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // 增加 确定按钮监听
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The saving work runs inside beforeClick; the click event itself is never cancelled here.
        String clkKey = ((Control) evt.getSource()).getKey();
        switch (clkKey) {
            case "btnok":
                checkAndSaveDetail();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without custom parameters the grid stays empty.
        if (customParams == null || customParams.size() == 0) {
            return;
        }
        List<Long> payDetailIds = (List<Long>) customParams.get("payDetailIds");
        Map<Long, Long> payDetailSalaryFileMap = (Map<Long, Long>) customParams.get("payDetailSalaryFileMap");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Three fields are declared, but each row supplies only the pay detail and salary file
        // values, so perbankcard starts empty for the user to fill. A pay detail with no entry in
        // the salary file map gets 0L.
        TableValueSetter setter = new TableValueSetter(new String[]{});
        setter.addField("paydetail", new Object[]{});
        setter.addField("salaryfile", new Object[]{});
        setter.addField("perbankcard", new Object[]{});
        payDetailIds.forEach(payDetailId -> setter
                .addRow(new Object[] { payDetailId, payDetailSalaryFileMap.getOrDefault(payDetailId, 0L) }));
        // The rows are created in one batch between beginInit and endInit, so they are added as
        // initial data rather than as individual user edits.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // 指定银行卡
            case "donothing_assignbankcard":
                // The card picker is opened before the operation runs; the operation's own result
                // is not used.
                openPerBankCardF7();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "deleteentry":
                // When the last row is deleted, the form closes itself. The flag is set first so
                // that beforeClosed does not prompt.
                Boolean noEntry = checkIfNoEntry();
                if (noEntry) {
                    FormShowParameter assignParameter = this.getView().getFormShowParameter();
                    assignParameter.setCustomParam("closeConfirm", Boolean.TRUE);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        FormShowParameter assignParameter = this.getView().getFormShowParameter();
        Boolean closeConfirm = (Boolean) assignParameter.getCustomParam("closeConfirm");
        // A null or false flag cancels the close and asks for confirmation. The flag is set after
        // deleting every row, after a Yes answer, and after saving.
        if (closeConfirm == null || !closeConfirm) {
            event.setCancel(true);
            openCloseConfirm();
        }
    }

    /**
     * 打开银行卡F7（根据人员切换），当前行添加自定义参数
     */
    private void openPerBankCardF7() {
        ListShowParameter perBankCardShowParameter = ShowFormHelper.createShowListForm("hsbs_perbankcard_f7add", false);
        // The focused row index comes from the client-side entry state and is passed to the picker
        // as "currentrowindex".
        int currentRowIndex = ((IClientViewProxy) this.getView().getService(IClientViewProxy.class))
                .getEntryState("entryentity").getFocusRow();
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(16);
        // 先匹配人员
        // 薪资档案id
        Long salaryFileId = this.getModel().getEntryRowEntity("entryentity", currentRowIndex).getLong("paydetail.salaryfilehis.id");
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileFilter = new QFilter("id", "=", salaryFileId);
        DynamicObject salaryFileQuery = salaryFileHelper.queryOne("id,employee.id", new QFilter[] { salaryFileFilter });
        // If no salary file is found, employeeId stays 0, so the picker is filtered on employee.id
        // = 0.
        Long employeeId = 0L;
        if (salaryFileQuery != null) {
            employeeId = salaryFileQuery.getLong("employee.id");
        }
        customParams.put("employee.id", employeeId);
        customParams.put("parententitynumber", "hsas_assignbankcard");
        customParams.put("currentrowindex", currentRowIndex);
        customParams.put("isUpdate", Boolean.TRUE);
        // 加个人员和有效数据的filter
        List<QFilter> perBankCardFilters = perBankCardShowParameter.getListFilterParameter().getQFilters();
        // The added filter keeps rows with isdelete "0" for this employee, restricts them to the
        // current history version, and is appended to the list's existing filters.
        QFilter perBankCardFilter = new QFilter("isdelete", "=", "0");
        perBankCardFilter.and("employee.id", "=", employeeId);
        BaseDataHisHelper.addHisCurrFilter(perBankCardFilter);
        perBankCardFilters.add(perBankCardFilter);
        perBankCardShowParameter.setListFilterParameter(new ListFilterParameter(perBankCardFilters, null));

        perBankCardShowParameter.setCustomParams(customParams);
        perBankCardShowParameter.setShowTitle(false);
        perBankCardShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // This action id must match the case in closedCallBack so the selection is routed back to
        // setPerBankCard.
        perBankCardShowParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_perbankcard_f7add"));
        this.getView().showForm(perBankCardShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsbs_perbankcard_f7add":
                // The return data is null when the picker closes without a selection;
                // setPerBankCard then does nothing.
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent
                        .getReturnData();
                setPerBankCard(selectedRows);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "close":
                // Only a Yes result closes the form. It sets the flag first so beforeClosed lets
                // this close through; any other answer keeps the form open.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    FormShowParameter assignParameter = this.getView().getFormShowParameter();
                    assignParameter.setCustomParam("closeConfirm", Boolean.TRUE);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 选中银行卡
     *
     * @param selectedRows 选中行
     */
    private void setPerBankCard(ListSelectedRowCollection selectedRows) {
        if (selectedRows != null) {
            // Only the first selected card is used.
            ListSelectedRow selectedRow = selectedRows.get(0);
            this.getModel().beginInit();
            // setValue is called without a row index. The value is the row returned by
            // getPerBankCard, which may be null if no card has that id.
            this.getModel().setValue("perbankcard", getPerBankCard(selectedRow.getPrimaryKeyValue()));
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 获取银行卡对象
     *
     * @param id （主数据）银行卡id
     * @return 银行卡对象
     */
    private DynamicObject getPerBankCard(final Object id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
        QFilter filter = new QFilter("id", "=", id);
        // Only the sourcevid property is selected for the card with the given id.
        return helper.queryOne("sourcevid", new QFilter[] { filter });
    }

    /**
     * 关闭确认
     */
    private void openCloseConfirm() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
        String confirmTip = ResManager.loadKDString("直接退出将不处理需手工指定银行卡的发放明细。是否继续？", "AssignBankCardEdit_0",
                "swc-hsas-formplugin", new Object[]{});
        this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 检查是否无单据体
     *
     * @return true or false
     */
    private Boolean checkIfNoEntry() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // A null or empty entry collection both count as having no rows.
        if (entryEntity == null || entryEntity.size() == 0) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * 检查必填和保存
     */
    private void checkAndSaveDetail() {
        Map<Long, DynamicObject> payDetailIdBankCardMap = Maps.newHashMapWithExpectedSize(16);
        // 先判断有无权限
        long userId = RequestContext.get().getCurrUserId();
        // The permission check comes first. Without the permission an error is shown, nothing is
        // saved and the form stays open.
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, this.getCheckRightAppId("/UHMBBGZQ65X"),
                "hsas_paydetail", "2GIBYCJDRF+T");
        if (!permFlag) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有“发放明细”的“补充银行卡”权限。",
                    "AssignBankCardEdit_4", "swc-hsas-formplugin", new Object[]{}));
            return;
        }
        // 判断是否必填项
        Boolean checkMustInput = checkMustInput();
        // Saving goes ahead only when every row has a card. checkMustInput shows its result form
        // whether or not the check passes.
        if (checkMustInput) {
            // 判断发放明细的必要条件
            DynamicObject[] detailAbleToAssign = checkDataStatus(payDetailIdBankCardMap);
            List<DynamicObject> detailAbleToAssignList = Arrays.asList(detailAbleToAssign);
            // 批量保存
            saveBankCardForBatch(detailAbleToAssignList, payDetailIdBankCardMap);

        }

    }

    /**
     * 判断必输项
     *
     * @return true or false
     */
    private Boolean checkMustInput() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Boolean allWereInput = Boolean.TRUE;
        List<String> errorList = Lists.newArrayListWithExpectedSize(10);
        // A card id that is null or 0 counts as missing. Row numbers in the message start at 1.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject) entryEntity.get(i);
            Long perBankCardId = entry.getLong("perbankcard.id");
            if (perBankCardId == null || perBankCardId == 0L) {
                String msg = ResManager.loadKDString("第{0}行：请先指定银行卡。", "AssignBankCardEdit_1",
                        "swc-hsas-formplugin", new Object[]{});
                String format = MessageFormat.format(msg, i + 1);
                errorList.add(format);
                allWereInput = Boolean.FALSE;
            }
        }

        // 生成提示窗口
        String titleformat = "";
        // Example: 5 rows with 2 missing cards give the title "5 total, 3 succeeded, 2 failed".
        // When every row fails, and also when there are no rows (0 errors equals 0 rows), the
        // shorter title "N total, N failed" is used instead.
        if (errorList.size() != entryEntity.size()) {
            String titleMSG = ResManager.loadKDString("共{0}条数据，校验成功{1}条，失败{2}条。", "AssignBankCardEdit_2",
                    "swc-hsas-formplugin", new Object[]{});
            titleformat = MessageFormat.format(titleMSG, entryEntity.size(), entryEntity.size() - errorList.size(),
                    errorList.size());

        } else {
            String titleMSG = ResManager.loadKDString("共{0}条数据，校验失败{1}条。", "AssignBankCardEdit_3",
                    "swc-hsas-formplugin", new Object[]{});
            titleformat = MessageFormat.format(titleMSG, entryEntity.size(), errorList.size());
        }

        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(null, titleformat,
                errorList);
        this.getView().showForm(parameters);

        return allWereInput;
    }

    /**
     * 检查发放明细的当前状态
     *
     * @param payDetailIdBankCardMap 空的，用来获取发放明细id和银行卡id绑定关系
     * @return 返回可以指定的发放明细的dy
     */
    private DynamicObject[] checkDataStatus(Map<Long, DynamicObject> payDetailIdBankCardMap) {
        // The caller's empty map is filled with pay detail id to chosen card for the later save.
        // If a pay detail appears in two rows, the later row's card wins in the map while the id
        // is listed twice.
        List<Long> payDetailIds = Lists.newArrayListWithExpectedSize(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        entryEntity.forEach(entry -> {
            Long payDetailId = entry.getDynamicObject("paydetail").getLong("id");
            DynamicObject perBankCard = entry.getDynamicObject("perbankcard");
            payDetailIdBankCardMap.put(payDetailId, perBankCard);
            payDetailIds.add(payDetailId);
        });

        // 校验发放明细的当前状态（判断是否可指定）
        DynamicObject[] detailAbleToAssign = AssignBankCardHelper.findDetailAbleToAssign(payDetailIds,
                this.getCheckRightAppId("/UHMBBGZQ65X"));
        return detailAbleToAssign;

    }



    /**
     * 批量保存
     *
     * @param detailAbleToAssignList 可以指定银行卡的发放明细
     * @param payDetailIdBankCardMap 发放明细id和银行卡的绑定关系
     */
    private void saveBankCardForBatch(List<DynamicObject> detailAbleToAssignList,
                                      Map<Long, DynamicObject> payDetailIdBankCardMap) {
        Integer successNum = detailAbleToAssignList.size();
        // Every row that was not returned as assignable counts as a failure. Example: 5 rows with
        // 3 assignable give successNum 3 and failNum 2.
        Integer failNum = this.getModel().getEntryEntity("entryentity").size() - successNum;
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
        // The batch save runs only when at least one pay detail is assignable, but the counts are
        // returned either way.
        if (successNum != 0) {
            List<AssignBankCardDTO> dtoForSetCardList = Lists.newArrayListWithExpectedSize(10);
            detailAbleToAssignList.forEach(paydetail -> {
                Long payDetailId = paydetail.getLong("id");
                DynamicObject perBankCard = payDetailIdBankCardMap.get(payDetailId);
                AssignBankCardDTO assignBankCardDTO = new AssignBankCardDTO();
                assignBankCardDTO.setPayDetail(paydetail);
                // Each detail's card id and bank deposit id come from the card object held in the
                // map for that pay detail.
                assignBankCardDTO.setChosenPerBankCard(perBankCard.getLong("id"));
                assignBankCardDTO.setChosenBankId(perBankCard.getLong("bankdeposit.id"));
                dtoForSetCardList.add(assignBankCardDTO);
            });
            AssignBankCardHelper.setBankCardForBatchDetail(dtoForSetCardList);
        }
        returnData.put("successNum", successNum);
        returnData.put("failNum", failNum);
        // 返回数据
        this.getView().getFormShowParameter().setCustomParam("closeConfirm", Boolean.TRUE);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

}
