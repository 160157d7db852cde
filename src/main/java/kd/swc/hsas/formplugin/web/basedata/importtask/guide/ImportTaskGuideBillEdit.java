/*
 * Cancels every attempt to open this bill form, so it never opens through this plugin.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillPlugin;

/**
 * 导入任务引导页表单界面
 */
public final class ImportTaskGuideBillEdit extends SWCCoreBaseBillPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        args.setCancel(Boolean.TRUE);
    }
}
