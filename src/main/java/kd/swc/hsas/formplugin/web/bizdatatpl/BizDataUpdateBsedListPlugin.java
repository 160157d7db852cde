/*
 * Adjusts the list used to update effective dates on business data. When the caller passes model
 * type "2", it drops the business item name column. When specific data ids are passed, it clears
 * the default values of the modification-time filters.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 描述：业务数据更新生效日期
 */
public final class BizDataUpdateBsedListPlugin extends SWCDataBaseList {

    /**
     * This value is compared with the modeltype custom parameter.
     */
    private static final String MODELTYPE_2 = "2";

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter params = (ListShowParameter) this.getView().getFormShowParameter();
        Object modelType = params.getCustomParam("modeltype");
        List<IListColumn> columnList = args.getListColumns();
        List<IListColumn> newColumns = new ArrayList<>(columnList.size());
        for (IListColumn column : columnList) {
            String fieldKey = column.getListFieldKey();
            // Matches only when modeltype is the String "2"; an Integer 2 would keep the column.
            if (MODELTYPE_2.equals(modelType) && "bizitem.name".equals(fieldKey)) {
                continue;
            }
            newColumns.add(column);
        }
        args.setListColumns(newColumns);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 指定了数据时，修改时间过滤默认为空
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumnList) {
            String fieldName = filterColumn.getFieldName();
            // startsWith covers every filter field whose key begins with modifytime. The cast
            // assumes common filter columns are CommonFilterColumn instances.
            if (fieldName.startsWith("modifytime") && this.getView().getFormShowParameter().getCustomParam("dataids") != null) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }
}
