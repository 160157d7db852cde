/*
 * Adds a formatted duration column to the summary integration-log list.
 * beforeCreateListDataProvider wraps the list's data provider so each page of rows is enriched
 * after the standard load. The page's ids are looked up again in hsas_attintegsumlog for
 * timeconsume, a text property timeconsumedisplay is added to the row type, and each row gets an
 * hh:mm:ss string. beforeCreateListColumns inserts a column keyed timeconsumedisplay, so the
 * column and the row property share that key and must be changed together.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.TextProp;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 描述：考勤集成日志（汇总）列表插件
 */
public final class AttIntegSummaryLogList extends SWCDataBaseList {

    private static Log log = LogFactory.getLog(AttIntegSummaryLogList.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns at once, so no query runs with an empty id set.
                if (rows.isEmpty()) {
                    return rows;
                }

                Set<Long> sumLogIds = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_attintegsumlog");
                QFilter filter = new QFilter("id", "in", sumLogIds);
                // One query per page fetches timeconsume for all rows, and the map keyed by id
                // lets the loop below find each row's value without further queries.
                DynamicObjectCollection sumLogColl = serviceHelper.queryColl("id,timeconsume", filter.toArray(), null);
                Map<Long, DynamicObject> sumLogMaps = sumLogColl.stream().collect(Collectors.toMap(col -> col.getLong("id"), Function.identity()));

                TextProp property = new TextProp();
                property.setName("timeconsumedisplay");
                property.setDisplayName(new LocaleString(ResManager.loadKDString("耗时", "AttIntegSummaryLogList_0", "swc-hsas-formplugin", new Object[0])));
                // The property has to be registered on the row type before row.set writes
                // timeconsumedisplay, because the standard page load does not carry that field.
                rows.getDynamicObjectType().addProperty(property);
                for (DynamicObject row : rows) {
                    long sumLogId = row.getLong("id");
                    DynamicObject dynamicObject = sumLogMaps.get(sumLogId);
                    // A row whose summary record is not found gets 0, which renders as 00:00:00.
                    long timeConsume = dynamicObject == null ? 0 : dynamicObject.getLong("timeconsume");
                    row.set("timeconsumedisplay", getConsumeTime(timeConsume));
                }

                return rows;
            }
        });

    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        ListColumn colText = createListColumn("timeconsumedisplay", ResManager.loadKDString("耗时", "AttIntegSummaryLogList_0", "swc-hsas-formplugin", new Object[0]));
        List<IListColumn> listColumns = args.getListColumns();
        // The column is appended at the end by default; when a failquantity column exists it goes
        // right after it, e.g. failquantity at position 4 puts the duration at 5.
        int index = listColumns.size();
        for (int i = 0; i < listColumns.size(); i++) {
            IListColumn listColumn = listColumns.get(i);
            String fieldKey = listColumn.getListFieldKey();
            if ("failquantity".equals(fieldKey)) {
                index = i + 1;
                break;
            }
        }
        listColumns.add(index, colText);
    }

    private ListColumn createListColumn(String key, String caption) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        return col;
    }


    /**
     * Treats the value as seconds and splits off whole hours, then whole minutes: 3725 gives 1
     * hour with 125 left, then 2 minutes and 5 seconds, so 01:02:05. Hours are not capped at 24,
     * so 90000 gives 25:00:00.
     */
    private String getConsumeTime(long timeConsume) {
        long hour = timeConsume / (60 * 60);
        timeConsume = timeConsume % (60 * 60);
        long minute = timeConsume / 60;
        timeConsume = timeConsume % 60;
        long second = timeConsume;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }
}
