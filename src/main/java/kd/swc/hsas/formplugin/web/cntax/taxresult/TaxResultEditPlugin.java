/*
 * Manages the detail form of one tax withholding result, where only the entry "value" column can
 * be edited and only while the record's usestatus is false. Edit mode is a page cache flag
 * "isEdit" = "1": a successful modify sets it, a successful save clears it, and refreshPageEnable
 * turns the flag and usestatus into Save/Modify visibility and value editability. Edited values
 * are reformatted by TaxResultHelper against each row's third-party tax field. For used records,
 * each row's log button opens the use log of that field.
 */
package kd.swc.hsas.formplugin.web.cntax.taxresult;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.cntax.taxresult.TaxResultHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * desc: 个税扣缴结果编辑插件
 *
 */
public class TaxResultEditPlugin  extends SWCDataBaseEdit {

    /**
     *  绑定数据后触发，控制使用日志按钮及页面编辑状态
     */
    @Override
    public void afterBindData(EventObject e) {
        hideUseLogButton();
        // Runs on every bind, so after a refresh the buttons and editable cells match the stored
        // isEdit flag and usestatus.
        refreshPageEnable();
    }

    /**
     * 属性值改变
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String field = args.getProperty().getName();
        // Only the first change is handled, and its data entity is the entry row whose trdtaxfield
        // drives the formatting.
        ChangeData changeData = args.getChangeSet()[0];

        if (StringUtils.equals(field, "value")){
            DynamicObject trdTaxField = changeData.getDataEntity().getDynamicObject("trdtaxfield");
            try {
                Object formatValue = TaxResultHelper.formatValue((String) changeData.getNewValue(), trdTaxField);
                // The formatted value is written inside beginInit/endInit so the write-back does
                // not fire this handler again.
                getModel().beginInit();
                getModel().setValue("value", formatValue);
                getModel().endInit();
            } catch (Exception e) {
                // If formatting throws, the typed value stays in place and only the error message
                // is shown.
                getView().showErrorNotification(e.getMessage());
            }
        }
    }

    /**
     * 操作前事件处理
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if(StringUtils.equals(operateKey, "modify")){
            // A used record can never enter edit mode; the modify is cancelled with a tip.
            boolean useStatus = getModel().getDataEntity().getBoolean("usestatus");
            if(useStatus){
                getView().showTipNotification(ResManager.loadKDString("只能修改使用状态为“未使用”的数据。", "TaxResultEditPlugin_0", "swc-hsas-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        switch (operateKey){
            case "modify":
                if (result.isSuccess()) {
                    getView().getPageCache().put("isEdit", "1");
                    refreshPageEnable();
                }
                break;
            case "save":
                if(result.isSuccess()){
                    getView().getPageCache().remove("isEdit");
                    getView().invokeOperation("refresh");
                }else{
                    FormOperate operate = (FormOperate) args.getSource();
                    // A failed save still refreshes when its option carries hasUsed = "1", so the
                    // form reloads the stored state.
                    String hasUsed = operate.getOption().getVariableValue("hasUsed", "0");
                    if (StringUtils.equals(hasUsed, "1")) {
                        getView().invokeOperation("refresh");
                    }
                }
                break;
            case "donothing_viewuselog":
                // 弹窗查看动态字段使用日志
                openViewUseLog();
                break;
            default:
                break;
        }
    }


    private void openViewUseLog() {
        // The log is opened for the current entry row, and nothing opens when there is no row at
        // that index.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject viewObj = this.getModel().getEntryRowEntity("entryentity",index);
        if (viewObj == null) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_viewtaxresultuselog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        DynamicObject taxResult = getModel().getDataEntity();

        // The header ids and period, plus the row's trdtaxfield id, are exactly the five values
        // the use log form requires to be non-empty.
        showParameter.setCustomParam("employee", taxResult.getLong("employee.id"));
        showParameter.setCustomParam("taxunit", taxResult.getLong("taxunit.id"));
        showParameter.setCustomParam("taxcategory", taxResult.getLong("taxcategory.id"));
        showParameter.setCustomParam("belongperiod", taxResult.getString("belongperiod"));
        showParameter.setCustomParam("trdtaxfield", viewObj.getLong("trdtaxfield.id"));

        getView().showForm(showParameter);
    }

    /**
     * 如果不是已使用状态，则隐藏查看使用日志按钮
     */
    private void hideUseLogButton() {
        boolean useStatus = this.getModel().getDataEntity().getBoolean("usestatus");

        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            // When the record is used, no row's log button is hidden; when it is unused, the
            // button is hidden on every row.
            if(!useStatus){
                entryGrid.hideOperateItems("uselogap", i, Collections.singletonList("donothing_viewuselog"));
            }
        }
    }

    /**
     * 控制“value”字段是否可编辑
     * @param isEnable
     */
    private void setValueEnable(Boolean isEnable) {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        for (int i = 0; i < entryEntity.size(); i++) {

            this.getView().setEnable(isEnable, i,"value");

        }

    }
    /**
     * Editable only when isEdit is "1" and usestatus is false; a used record also clears a stale
     * isEdit, so the flag cannot survive into a later bind.
     */
    private void refreshPageEnable(){
        String isEdit = getView().getPageCache().get("isEdit");
        boolean useStatus = this.getModel().getDataEntity().getBoolean("usestatus");
        if (StringUtils.equals(isEdit, "1") && !useStatus) {
            getView().setVisible(Boolean.TRUE, "save");
            getView().setVisible(Boolean.FALSE, "modify");
            setValueEnable(true);
        } else {
            if(useStatus){
                getView().getPageCache().remove("isEdit");
            }
            getView().setVisible(Boolean.FALSE, "save");
            getView().setVisible(Boolean.TRUE, "modify");
            setValueEnable(false);
        }
    }
}
