/*
 * The confirmation asked before a new common payroll calculation task is saved with automatic
 * adding of persons, on the task edit page and on the quick-create page. The answer Yes is
 * remembered in the page cache and the page's save operation is invoked again, which then saves
 * without asking.
 */
package kd.swc.hsas.business.payrolltask.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

public enum TaskConfirmEnum {

    CAL_TASK_EDIT("hsas_calpayrolltask", "save"),
    CAL_TASK_QUICK_CREATE("hsas_createcalpayrolltask", "donothing_ok");

    private final String entityId;
    private final String saveOperateKey;

    TaskConfirmEnum(String entityId, String saveOperateKey) {
        this.entityId = entityId;
        this.saveOperateKey = saveOperateKey;
    }

    /**
     * The confirmation of the page, which only common tasks have; a page that names no task type
     * (null) is found by its entity alone.
     */
    public static TaskConfirmEnum getInstance(String entityId, Boolean isCommonTask) {
        if (Boolean.FALSE.equals(isCommonTask)) {
            return null;
        }
        for (TaskConfirmEnum value : values()) {
            if (value.entityId.equals(entityId)) {
                return value;
            }
        }
        return null;
    }

    private String confirmedKey() {
        return "taskConfirmed_" + name();
    }

    /**
     * Shows the confirmation and answers true (the save must wait), unless the task adds no
     * persons automatically or the user has already said Yes.
     */
    public boolean confirmBeforeSave(AbstractFormPlugin plugin) {
        if ("true".equals(plugin.getView().getPageCache().get(confirmedKey()))) {
            plugin.getView().getPageCache().remove(confirmedKey());
            return false;
        }
        if (!Boolean.TRUE.equals(plugin.getView().getModel().getValue("isautoaddperson"))) {
            return false;
        }
        plugin.getView().showConfirm(ResManager.loadKDString("保存后将按薪资核算组自动添加核算人员，是否继续？",
            "TaskConfirmEnum_0", "swc-hsas-business"), MessageBoxOptions.YesNo,
            new ConfirmCallBackListener(name(), plugin));
        return true;
    }

    /**
     * Handles a Yes to the confirmation whose callback id is one of these values.
     */
    public static void confirmCallBack(AbstractFormPlugin plugin, String callBackId) {
        for (TaskConfirmEnum value : values()) {
            if (value.name().equals(callBackId)) {
                plugin.getView().getPageCache().put(value.confirmedKey(), "true");
                plugin.getView().invokeOperation(value.saveOperateKey);
                return;
            }
        }
    }
}
