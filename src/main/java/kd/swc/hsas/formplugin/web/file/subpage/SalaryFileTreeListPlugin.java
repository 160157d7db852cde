/*
 * Opens the salary-file org tree with the salary-file admin-org permission property. It caches the
 * show parameter so the key persists, and it uses the historical tree when that key contains
 * "vid".
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;

import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgTreeNewList;

/**
 * 雇员薪酬档案树列表插件
 *
 */
public final class SalaryFileTreeListPlugin extends SWCAdminOrgTreeNewList {

    @Override
    public void initializeTree(EventObject e) {
        // 初始化树时，使用【薪酬档案管理组织】的权限属性
        String propKey = SalaryFilePermissionHelper.getAdminorgPermPropKey();
        this.getView().getFormShowParameter().setCustomParam("listPermProKey", propKey);
        this.getView().cacheFormShowParameter();
        //树节点的组织版本与列表是一致的
        orgTreeModel.setHisTree(getListPermProKey().contains("vid")?
                Boolean.TRUE : Boolean.FALSE);
        super.initializeTree(e);
    }
}
