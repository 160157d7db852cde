/*
 * Pre-fills the message template field of a newly created notice template record.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.modifybankaccount;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsas.common.constants.BankAccountModifyConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @description 设置银行账号变更消息模板编辑页面
 */
public final class SWCSetBankAccountNoticeTmplEdit extends SWCDataBaseEdit implements BankAccountModifyConstants {

    @Override
    public void afterCreateNewData(final EventObject e) {
        // 初始化默认数据
        final DynamicObject msgTmpl = BankAccountModifyHelper.queryMsgTmpl();
        // When the helper finds no template, msgtpl is simply left empty.
        if (msgTmpl == null) {
            return;
        }
        // The id is taken from the msgtpl reference of the queried record, not from that record's
        // own id.
        final long msgTmplId = msgTmpl.getLong("msgtpl.id");
        this.getModel().setValue("msgtpl", msgTmplId);
    }
}
