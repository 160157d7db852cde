/*
 * After a submit or audit operation on the view-field list, shows a notice that the field
 * selection was synchronized. It does so only when the operation's option carries the variable
 * isShowRemindMsg set to "1".
 */
package kd.swc.hsas.formplugin.web.calview;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 算薪视图-视图字段-列表插件
 **/
public final class CalNameListViewList extends SWCDataBaseList {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String fieldKey = afterDoOperationEventArgs.getOperateKey();
        if (SWCStringUtils.equals(fieldKey, "submit")
                || SWCStringUtils.equals(fieldKey, "audit")) {
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            // A missing variable yields the empty default, which never equals "1", so no message
            // appears.
            String isShowRemindMsg = formOperate.getOption().getVariableValue("isShowRemindMsg", "");
            if (SWCStringUtils.equals(isShowRemindMsg, "1")) {
                this.getView().showMessage(ResManager.loadKDString("字段配置存在变更，现已同步更新字段选择。", "CalNameListViewList_0", "swc-hsas-formplugin", new Object[0]));
            }
        }
    }
}
