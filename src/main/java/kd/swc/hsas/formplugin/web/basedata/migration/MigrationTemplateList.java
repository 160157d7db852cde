/*
 * Migration template list plugin that also takes part in HR export. beforeQueryOfExport adds
 * itemid to the export query. afterQueryData fills each entry row's itemnumber and itemname from
 * whichever reference field matches that row's itemtype. For this it runs one extra query over all
 * exported template ids, and indexes the result by entry id so each exported entry is matched
 * without further lookups.
 */
package kd.swc.hsas.formplugin.web.basedata.migration;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class MigrationTemplateList extends SWCDataBaseList implements HRExportPlugin {
    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        // 导出时增加查询项目id字段
        e.setSelectFields(e.getSelectFields() + ",itemid");
    }

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        HRExportPlugin.super.afterQueryData(args);
        // 处理迁移模板列表导出，根据项目类型处理项目编码字段和项目名称字段
        List<DynamicObject> dataList = args.getDataList();
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // Only the first row's entity name is checked. Exports of other entities through this
        // plugin leave their data unchanged.
        if (!"hsas_migrationtpl".equals(((DynamicObject) args.getDataList().get(0)).getDynamicObjectType().getName())) {
            return;
        }

        // 根据id查询明细中各类项目的编码和名称
        List<Long> ids = dataList.stream().map(queryValue -> queryValue.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        // A single query covers the whole export batch. Each returned row is one flattened entry
        // line, holding the template id, the entry id and the number and name of every reference
        // type.
        DynamicObjectCollection entrys = helper.queryOriginalCollection("id,hsas_migrationtplent.id,"
                + "hsas_migrationtplent.salaryitem.number,hsas_migrationtplent.salaryitem.name,"
                + "hsas_migrationtplent.supportitem.number,hsas_migrationtplent.supportitem.name,"
                + "hsas_migrationtplent.bizitem.number,hsas_migrationtplent.bizitem.name,"
                + "hsas_migrationtplent.fetchitem.number,hsas_migrationtplent.fetchitem.name,"
                + "hsas_migrationtplent.fixedfield.number,hsas_migrationtplent.fixedfield.name",
                new QFilter[] {
                new QFilter("id", "in", ids)
        });
        // The map is keyed by entry id so exported entries can be matched by their own id. If an
        // entry id appears twice, the first row is kept.
        Map<Long, DynamicObject> entryMap = entrys.stream().collect(Collectors.toMap(entry -> entry.getLong("hsas_migrationtplent.id"), entry -> entry, (first, second) -> first));
        for (DynamicObject queryValue : dataList) {
            DynamicObjectCollection entryDatas = queryValue.getDynamicObjectCollection("hsas_migrationtplent");
            if (CollectionUtils.isEmpty(entryDatas)) {
                continue;
            }
            for (DynamicObject entry : entryDatas) {
                String itemType = entry.getString("itemtype");
                String itemNumber = null;
                String itemName = null;
                DynamicObject data = entryMap.get(entry.getLong("id"));
                // itemtype selects the reference to copy: "1" salaryitem, "2" supportitem, "3"
                // bizitem, "4" fetchitem and "0" fixedfield. Any other value, including null,
                // writes empty strings.
                if (SWCStringUtils.equals("1", itemType)) {
                    itemNumber = data.getString("hsas_migrationtplent.salaryitem.number");
                    itemName = data.getString("hsas_migrationtplent.salaryitem.name");
                } else if (SWCStringUtils.equals("2", itemType)) {
                    itemNumber = data.getString("hsas_migrationtplent.supportitem.number");
                    itemName = data.getString("hsas_migrationtplent.supportitem.name");
                } else if (SWCStringUtils.equals("3", itemType)) {
                    itemNumber = data.getString("hsas_migrationtplent.bizitem.number");
                    itemName = data.getString("hsas_migrationtplent.bizitem.name");
                } else if (SWCStringUtils.equals("4", itemType)) {
                    itemNumber = data.getString("hsas_migrationtplent.fetchitem.number");
                    itemName = data.getString("hsas_migrationtplent.fetchitem.name");
                } else if (SWCStringUtils.equals("0", itemType)) {
                    itemNumber = data.getString("hsas_migrationtplent.fixedfield.number");
                    itemName = data.getString("hsas_migrationtplent.fixedfield.name");
                } else {
                    itemNumber = "";
                    itemName = "";
                }
                // The values are set on the exported entry objects themselves, so the export
                // writes the resolved number and name for each entry.
                entry.set("itemnumber", itemNumber);
                entry.set("itemname", itemName);
            }
        }
    }
}
