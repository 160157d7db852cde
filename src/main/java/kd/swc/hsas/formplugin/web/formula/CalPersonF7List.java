/*
 * Restricts the calculation-person F7 list by adding a filter when it loads. Records whose
 * calculation task type is "2" are always excluded. Unless the "isShowDealed" page-cache flag is
 * true, records in audit or approval-related calculation states are also hidden.
 * CalPersonF7TplPlugin sets that flag and refreshes the list.
 */
package kd.swc.hsas.formplugin.web.formula;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * Description: 薪酬算薪结果查询F7插件
 */

public final class CalPersonF7List extends SWCDataBaseList {

    @Override
    public void setFilter(SetFilterEvent evt) {
        // Base condition applied in every case; the status condition is ANDed onto it.
        QFilter filter = new QFilter("caltask.tasktype", "!=", "2");
        
        //注册SWCPageCache
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        
        // 是否显示已办，不显示时过滤掉已审核及审批相关状态的数据
        Boolean isShowDealed = (Boolean) pageCache.get("isShowDealed", Boolean.class);
        // A missing flag, before the user has toggled it, counts as false, so processed records
        // are hidden by default.
        if (isShowDealed == null || !isShowDealed.booleanValue()) {
            String[] calStatusArr = { CalStateEnum.AUDIT.getCode(), CalStateEnum.WAIT_APPROVALED.getCode(),
                CalStateEnum.APPROVALING.getCode(), CalStateEnum.APPROVAL.getCode(),
                CalStateEnum.APPROVALED.getCode(), CalStateEnum.APPROVALED_NOT_PASS.getCode() };
            filter.and(new QFilter("calstatus", "not in", calStatusArr));
        }
        
        evt.getQFilters().add(filter);
    }
}
