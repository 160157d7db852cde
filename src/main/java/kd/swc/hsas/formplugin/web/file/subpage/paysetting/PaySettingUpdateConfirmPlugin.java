/*
 * Confirmation dialog for updating pay settings. When OK is clicked, it checks the current user's
 * "更新发放设置" permission on hsas_salaryfile, gathers the target records and returns them to the
 * parent view before closing. If the dialog was opened with isFromBankCard true, the targets come
 * from the employeeIdList custom parameter. Otherwise they are the rows selected in the parent
 * view, which must then be a ListView. The returned map also carries the clicked button key and
 * the dialog's ismanuallymodify value.
 */
package kd.swc.hsas.formplugin.web.file.subpage.paysetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public final class PaySettingUpdateConfirmPlugin extends SWCDataBaseEdit {
	
    private static final String BTN_OK = "btnok";
    
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Registering btnok is what lets click below receive its events.
        this.addClickListeners(new String[]{BTN_OK});
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
    	
        // Absent parameter yields null, which the check at the branch below treats as false.
        Boolean isFromBankCard = (Boolean) this.getView().getFormShowParameter().getCustomParam("isFromBankCard");
        if (BTN_OK.equals(key)) {
        	long userId = RequestContext.get().getCurrUserId();
            // 判断是否有更新发放设置权限
            boolean hasPerm = SWCPermissionServiceHelper.hasPermByPermItemNum(userId, this.getCheckRightAppId("/UHMBBGZQ65X"),
                    "hsas_salaryfile", "HRQXX0165");
            if (!hasPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“薪资档案”的“更新发放设置”权限。", "PaySettingUpdateConfirmPlugin_1", "swc-hsas-formplugin"));
                // Without the permission the dialog stays open and nothing is returned to the
                // parent.
                return ;
            }
            
            boolean isManuallyModify = this.getView().getModel().getDataEntity().getBoolean("ismanuallymodify");
            // These map keys are the contract the parent view reads on return.
            Map<String, Object> returnData = new HashMap<>(16);
            
            // Boolean.TRUE.equals makes a null or false flag fall back to the parent-list
            // selection.
            if (Boolean.TRUE.equals(isFromBankCard)) {
            	returnData.put("employeeIdList", this.getView().getFormShowParameter().getCustomParam("employeeIdList"));
            } else {
                List<Long> salaryFileList = getSelectRowIdList();
                returnData.put("salaryfilelist",salaryFileList);
            }
            returnData.put("opkey", key);
            returnData.put("ismanuallymodify", isManuallyModify);
            // Data is handed to the parent before closing so it is available when the dialog
            // closes.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
    
    private List<Long> getSelectRowIdList() {
        IFormView parentView = this.getView().getParentView();
        // The cast requires the parent to be a ListView; any other parent type throws
        // ClassCastException.
        ListView salaryFileListView = (ListView) parentView;
        //获取父列表选中的行
        ListSelectedRowCollection selectedRows = salaryFileListView.getSelectedRows();
        // An empty selection yields an empty list rather than null.
        List<Long> salaryFileList = new ArrayList<>(10);
        Long salaryFileId = null;
        Object primaryKeyValue = null;
        for (ListSelectedRow selectedRow : selectedRows) {
            primaryKeyValue = selectedRow.getPrimaryKeyValue();
            // Going through String accepts any key type whose text is numeric, e.g. Long 1024 or
            // "1024" both become 1024L; non-numeric text throws NumberFormatException.
            salaryFileId = Long.valueOf(String.valueOf(primaryKeyValue));
            salaryFileList.add(salaryFileId);
        }
        return salaryFileList;
    }
    
}
