/*
 * Pay-setting edit page built on the abstract sub-table history plugin. It adds the employee name
 * to the tab title, records a clean baseline right after binding, and cancels saveafteraudit when
 * neither the header nor the entry has changed since that baseline.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * <p>  
 *  薪资档案-薪资发放方式（编辑页）
 * </p>
 */
public final class SalaryPaySettingHisEdit extends AbstractSalaryFileSubTableHisEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String employeeName = (String)this.getView().getFormShowParameter().getCustomParam("salaryfile.employee.name");
        UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), employeeName);
    }

    @Override
    public void afterBindData(EventObject event) {
        // Inside beginInit/endInit these writes do not count as user edits. The status is forced
        // to A and the changed flag cleared, so the freshly bound record starts unchanged.
        this.getView().getModel().beginInit();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The baseline is the entry row count plus a false isChanged flag, and both are read back
        // before saving.
        pageCache.put(ENTRY_ENTITY_SIZE, this.getModel().getEntryEntity(ENTRY_ENTITY).size());
        pageCache.put("isChanged", false);
        this.getModel().setValue("status", "A");// 设置为数据库状态
        this.getModel().setDataChanged(false);
        this.getView().getModel().endInit();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();

        if ("saveafteraudit".equals(operateKey)) {
            this.getView().getPageId();

            // 是否修改了模板单据体的数据或者新增了模板单据体的数据
            SWCPageCache pageCache = new SWCPageCache(getView());
            // These reads unbox cached values, so they depend on afterBindData having stored both
            // keys.
            boolean isEntryChanged = pageCache.get("isChanged", Boolean.class);
            int modifyBeforeEntryEntitySize = pageCache.get(ENTRY_ENTITY_SIZE, Integer.class);
            int modifyAfterEntryEntitySize = this.getModel().getEntryEntity(ENTRY_ENTITY).size();

            // 是否修改过薪资档案主表
            boolean isChanged = this.getModel().getDataChanged();

            // 如果主表没有改动过且单据体也没有改过则提示，并中断操作。
            if (!isChanged && !isEntryChanged && modifyBeforeEntryEntitySize == modifyAfterEntryEntitySize) {
                this.getView().showTipNotification(ResManager.loadKDString("您当前未做任何修改，保存无效。",
                    "SalaryPaySettingHisEdit_1", "swc-hsas-formplugin"));
                args.setCancel(true);
            }
            // This option is set on every saveafteraudit, including one that was just cancelled.
            source.getOption().setVariableValue("isChangeViewStatusToView", "false");
        }

    }
}
