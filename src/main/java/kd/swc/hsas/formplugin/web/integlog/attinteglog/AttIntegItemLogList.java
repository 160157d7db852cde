/*
 * Prepares the detail-item log list, which is opened with custom parameters operationType and
 * storePage. Before the columns are created, it removes the columns that do not apply to that
 * operation type and storage flag. It also swaps in a data provider that turns each row's reason
 * code into its text description before display.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.hsas.business.attintegrate.enums.OperationType;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 集成详情日志F7界面
 */
public final class AttIntegItemLogList extends SWCDataBaseList {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        // If operationType is missing or matches neither push nor withdraw, no columns are hidden.
        String operationType = (String) params.get("operationType");

        List<IListColumn> columnList = args.getListColumns();
        Iterator<IListColumn> it = columnList.iterator();
        // 存储内容标识
        String storePage = (String) formShowParameter.getCustomParam("storePage");
        // Collects the list field keys of the columns to drop; the removal loop below consults it.
        Set<String> hiddenFieldKeySet = new HashSet<String>(5);
        // For a push, the business item and attendance business item number and name columns are
        // hidden, along with bsed.
        if (OperationType.PUSH.getCode().equals(operationType)) {
            // 推送时，隐藏字段
            hiddenFieldKeySet.add("bizitem.number");
            hiddenFieldKeySet.add("bizitem.name");
            hiddenFieldKeySet.add("attbizitem.number");
            hiddenFieldKeySet.add("attbizitem.name");
            hiddenFieldKeySet.add("bsed");
        } else if (OperationType.WITHDRAW.getCode().equals(operationType)) {
            // 撤回时，隐藏字段
            hiddenFieldKeySet.add("attitem.number");
            hiddenFieldKeySet.add("attitem.name");
            // For a withdraw, the attendance item columns are always hidden. With storePage "1",
            // the business item columns and bsed go as well. Otherwise the attendance business
            // item columns and the attendance start and end dates go.
            if ("1".equals(storePage)) {
                hiddenFieldKeySet.add("bizitem.number");
                hiddenFieldKeySet.add("bizitem.name");
                hiddenFieldKeySet.add("bsed");
            } else {
                hiddenFieldKeySet.add("attbizitem.number");
                hiddenFieldKeySet.add("attbizitem.name");
                hiddenFieldKeySet.add("attstartdate");
                hiddenFieldKeySet.add("attenddate");
            }
        }
        // Columns are removed through the iterator, so the list can shrink during the loop without
        // a ConcurrentModificationException.
        while (it.hasNext()) {
            IListColumn col = it.next();
            String fieldKey = col.getListFieldKey();
            if (hiddenFieldKeySet.contains(fieldKey)) {
                it.remove();
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The parent provider loads the page; this override only rewrites the reason value
                // of each returned row.
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    String statusCode = row.getString("reason");
                    // Blank reasons stay as they are. Any other code is replaced in the row by
                    // BizDataFailStatusEnum.getDesc, so the list shows the description and not the
                    // code.
                    if (StringUtils.isNotBlank(statusCode)) {
                        row.set("reason", BizDataFailStatusEnum.getDesc(statusCode));
                    }
                }
                return rows;
            }
        });
    }

}
