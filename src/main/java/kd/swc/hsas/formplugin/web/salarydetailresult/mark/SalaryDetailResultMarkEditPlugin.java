/*
 * Edit dialog where the user enters a reason for marking the calculation results of the people the
 * caller selected. Before binding, it shows how many ids were passed in selectList. The save
 * operation is checked before it runs and is cancelled if the reason is empty or blank. After it
 * runs, the trimmed reason, the approval-display value, the id list and its size are returned to
 * the parent form, and the dialog closes.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.mark;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 标记核算结果编辑
 */
public final class SalaryDetailResultMarkEditPlugin extends SWCDataBaseEdit {

    private static final String CAL_PERSON_NUM = "calpersonnum";
    private static final String BTN_SAVE = "donothing_save";

    @Override
    public void beforeBindData(EventObject e) {
        loadBaseData();
    }

    /**
     * 操作前检查
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(optKey, BTN_SAVE)) {
            saveCheck(args);
        }
    }

    /**
     * 操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        // Runs only after saveCheck let the operation through, so the reason is known to be
        // non-blank when doSave trims it.
        if (SWCStringUtils.equals(optKey, BTN_SAVE)) {
            doSave();
        }
    }

    private void doSave() {
        Map<String, Object> returnMap = new HashMap<>(16);

        String markReason = (String) getModel().getValue("markreason");
        // 去掉空格
        markReason = markReason.trim();
        returnMap.put("markReason", markReason);

        String isApproveShow = (String) getModel().getValue("isapproveshow");
        returnMap.put("isApproveShow", isApproveShow);

        // This is the same list the caller passed when opening the dialog; the parent receives it
        // back together with its size, for example 3 ids and a selectListCount of 3.
        List<Long> selectList = (List<Long>) getView().getFormShowParameter().getCustomParam("selectList");
        returnMap.put("selectList", selectList);
        returnMap.put("selectListCount", selectList.size());

        getView().returnDataToParent(returnMap);
        getView().close();
    }

    private void saveCheck(BeforeDoOperationEventArgs args) {
        String markReason = (String)getModel().getValue("markreason");
        // A reason made only of spaces fails as well, because the check is made on the trimmed
        // text.
        if (!SWCStringUtils.isEmpty(markReason) && !SWCStringUtils.isEmpty(markReason.trim())) {
            return;
        }
        String msg = ResManager.loadKDString("请输入标记原因。", "SalaryDetailResultMarkEditPlugin_0", "swc-hsas-formplugin");
        getView().showErrorNotification(msg);
        args.setCancel(true);
    }

    private void loadBaseData() {
        List<Long> selectList = (List<Long>) getView().getFormShowParameter().getCustomParam("selectList");
        // With no ids passed, the count label keeps its design-time text.
        if (selectList == null || selectList.size() == 0) {
            return;
        }

        Label label = (Label) getControl(CAL_PERSON_NUM);
        label.setText(String.valueOf(selectList.size()));
    }

}
