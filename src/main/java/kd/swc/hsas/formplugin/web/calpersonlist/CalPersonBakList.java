/*
 * Lists the backed-up calculation persons for one calculation task. Before binding, it looks up
 * the task by the "caltaskid" custom parameter and reads its name. If the task has been deleted,
 * it shows an error notification and leaves the tab title as it is. Otherwise it sets the tab
 * title to the form caption followed by " - " and the task name. setFilter only defers to the
 * superclass.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class CalPersonBakList extends SWCDataBaseList {

    @Override
    public void beforeBindData(EventObject e) {

        // 通过核算任务id更新页签名称
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("caltaskid");
        // 核算任务主体
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // 查询条件
        QFilter idFilter = new QFilter("id", "=", calTaskId);
        // 被删除的核算任务返回为空 给予错误提示
        DynamicObject calTaskDy = calTaskHelper.queryOne("name", new QFilter[]{idFilter});
        if (calTaskDy == null) {
            getView().showErrorNotification(ResManager.loadKDString("核算任务已被删除，该备份信息失效，仅供查看。", "CalPersonBakList_0", "swc-hsas-formplugin"));
            return;
        }
        UpdateTabNameHelper.updateTabNameByWholeValue(getView(), getView().getFormShowParameter().getCaption() + " - " + calTaskDy.getString("name"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }
}
