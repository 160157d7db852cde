/*
 * Export plugin for business data. Before rows are written, it fills any empty employee number and
 * name cells from the exported records, looking the records up by the primary key ids of each row
 * and grouping them by entity. When reference base data is queried, it adds a classification
 * condition to business item lookups.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

public class BizDataHrExportPlugin implements HRExportPlugin {

    /**
     * 人事个性化导出指定员工的工号和姓名
     *
     * @param args 导出数据行事件参数
     */
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        if (tplDataRows == null) {
            return;
        }

        // Returns early unless some template cell has the key empnumber or empname, which avoids
        // the database queries when no employee columns are exported.
        boolean isMatch = tplDataRows.stream().anyMatch(map ->
                map.values().stream()
                        .anyMatch(data -> "empnumber".equals(data.get("key"))
                                || "empname".equals(data.get("key"))));
        if (!isMatch) {
            return;
        }

        Map<Integer, Map<String, Object>> rowDataPkIds = args.getRowDataPkIds();
        if (rowDataPkIds == null) {
            return;
        }

        Map<String, List<Long>> entityIdsMap = new HashMap<>(16);
        // 整理出需要按照导出id取数的区分
        rowDataPkIds.forEach((key, map) -> map.forEach((entityName, id) -> {
            // getOrDefault returns a fresh list the first time an entity is seen, and put stores
            // it; later ids are appended to the same list.
            List<Long> ids = entityIdsMap.getOrDefault(entityName, new ArrayList<>(10));
            ids.add((Long) id);
            entityIdsMap.put(entityName, ids);
        }));

        if (entityIdsMap.isEmpty()) {
            return;
        }

        Map<Integer, DynamicObject> indexDataMap = new LinkedHashMap<>(16);
        entityIdsMap.forEach((entityName,ids) -> {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
            DynamicObject[] dynamicObjects = helper.query(ids.toArray());

            // Indexes the loaded records by id; if an id appears twice, the later record wins, and
            // ids that were not found give null below.
            Map<Long, DynamicObject> bizDataMap = Arrays.stream(dynamicObjects)
                    .collect(Collectors.toMap(object -> object.getLong("id"), Function
                            .identity(), (o1, o2) -> o2));

            // Each record is stored under the key of the export row whose id for this entity it
            // matches, and that key is used as the export row index below.
            rowDataPkIds.forEach((rowIndex, pkMap) -> {
                Object id = pkMap.get(entityName);
                DynamicObject bizData = id == null ? null : bizDataMap.get((Long) id);
                if (bizData != null) {
                    indexDataMap.put(rowIndex, bizData);
                }
            });
        });

        // 设置员工的工号和姓名的值
        for (int index = 0; index < tplDataRows.size(); index++) {
            Map<Integer, Map<String, Object>> map = tplDataRows.get(index);
            DynamicObject bizData = indexDataMap.get(index);
            // Rows with no loaded record keep their template values unchanged.
            if (bizData == null) {
                continue;
            }
            map.forEach((i, valueMap) -> {
                String key = MapUtils.getString(valueMap, "key");
                String value = MapUtils.getString(valueMap, "val");

                // Only empty cells are filled, so a value already present in the export is never
                // overwritten.
                if ("empnumber".equals(key) && SWCStringUtils.isEmpty(value)) {
                    valueMap.put("val", bizData.getString("employee.empnumber"));
                }

                if ("empname".equals(key) && SWCStringUtils.isEmpty(value)) {
                    valueMap.put("val", bizData.getString("employee.name"));
                }
            });
        }
    }


    /**
     * 加过滤
     *
     * @param args 过滤条件
     */
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        String baseDataName = args.getBaseDataName();

        if ("hsbs_bizitem".equals(baseDataName)) {
            QFilter[] filters = args.getFilters();
            if (filters == null) {
                // A null filter array is replaced by an empty one so Lists.newArrayList has an
                // array to copy before the extra condition is added.
                filters = new QFilter[0];
            }
            List<QFilter> qFilters = Lists.newArrayList(filters);
            // 排除分类为1的业务项目
            qFilters.add(new QFilter("classification", "!=",
                    "1"));
            args.setFilters(qFilters.toArray(new QFilter[0]));
        }
    }

}
