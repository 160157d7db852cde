/*
 * Narrows an attendance-data history list that is shown inside a parent form: it drops the month
 * and bill-status filters from the common filter panel. It also adds to every query the conditions
 * rebuilt from the serialized map the parent keeps in its page cache under "allFilterList".
 */
package kd.swc.hsas.formplugin.web.attbizdata.his;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 考勤历史动态数据查询列表
 *
 */
public final class AttBizDataHisListPlugin extends SWCDataBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //不显示月份筛选框
        args.getCommonFilterColumns().remove(args.getFilterColumn("monthandyearoption"));
        //不显示状态筛选框
        args.getCommonFilterColumns().remove(args.getFilterColumn("billstatus"));
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        IPageCache pageCache=this.getView().getParentView().getPageCache();
        String allFilterListStr = pageCache.get("allFilterList");
        // If the parent has not cached a map yet, the list runs with its own filters only.
        if(StringUtils.isBlank(allFilterListStr)) {
            return;
        }
        AttBizDataListHelper helper =new AttBizDataListHelper();
        List<QFilter>filters=helper.getAttBizdataFilterList(allFilterListStr);
        List<QFilter>qFilters=e.getQFilters();
        // The rebuilt conditions are appended to the event's current filter list, and that list is
        // then set as the custom filters.
        qFilters.addAll(filters);
        e.setCustomQFilters(qFilters);
    }
}
