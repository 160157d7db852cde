/*
 * Fills a page of horizontal business data records with the values of their business items: each
 * record's non-recurring business data rows are read and every value is written into the record
 * row under the lower-cased item number, typed by the item's storage type.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

public class BizDataRecordListService {

    /**
     * Writes the item values of the given items into the record rows in place; values of other
     * items, and rows without business data, are left alone.
     */
    public void getBizDataRecordDatas(DynamicObjectCollection records, Map<Long, String> dataTypeMap,
            Set<String> bizItemIdSet) {
        Map<Long, DynamicObject> recordMap = new HashMap<>(records.size());
        for (DynamicObject record : records) {
            recordMap.put(record.getLong("id"), record);
        }
        List<Long> bizItemIds = new ArrayList<>(bizItemIdSet.size());
        for (String bizItemId : bizItemIdSet) {
            bizItemIds.add(Long.valueOf(bizItemId));
        }
        QFilter filter = new QFilter("bizdatarecord", "in", recordMap.keySet());
        filter.and("bizitem.id", "in", bizItemIds);
        DynamicObjectCollection bizDatas = new SWCDataServiceHelper("hsas_nonrecurbizdata").queryOriginalCollection(
                "bizdatarecord,bizitem.number,bizitem.datatype.id,datavalue", filter.toArray());
        BizDataHelper helper = new BizDataHelper();
        for (DynamicObject bizData : bizDatas) {
            DynamicObject record = recordMap.get(bizData.getLong("bizdatarecord"));
            String text = bizData.getString("datavalue");
            if (record == null || text == null || text.isEmpty()) {
                continue;
            }
            String key = bizData.getString("bizitem.number").toLowerCase();
            String dataType = dataTypeMap.get(bizData.getLong("bizitem.datatype.id"));
            Object value = text;
            if (SWCShowType.NUM.getCode().equals(dataType)) {
                value = new BigDecimal(text);
            } else if (SWCShowType.DATE.getCode().equals(dataType)) {
                value = helper.getDateValue(text);
            }
            record.set(key, value);
        }
    }
}
