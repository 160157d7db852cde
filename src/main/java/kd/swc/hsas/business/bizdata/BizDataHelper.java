/*
 * Shared rules of the business data pages (non-recurring, recurring and record lists and bills):
 * which rows may be edited, rejected or updated, how the usage-count option of the filter panel
 * becomes real conditions, and how a stored text value is read as a date.
 */
package kd.swc.hsas.business.bizdata;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataHelper {

    /** Usage-count options: not used yet, used once, used more than once. */
    public static final String USAGE_COUNT_NONE = "1";
    public static final String USAGE_COUNT_ONCE = "2";
    public static final String USAGE_COUNT_MORE = "3";

    /** Status of available business data. */
    private static final String STATUS_AVAILABLE = "C";

    /** Data source of business data submitted from the front end. */
    private static final String DATASOURCE_FRONT = "3";

    /**
     * A saved bill may be edited or deleted only while it is available and no calculation has
     * used it yet.
     */
    public static Boolean isEnableModifyOrDelete(DynamicObject dataEntity) {
        BigDecimal usageCount = dataEntity.getBigDecimal("usagecount");
        boolean unused = usageCount == null || usageCount.signum() == 0;
        return unused && STATUS_AVAILABLE.equals(dataEntity.getString("status"));
    }

    /**
     * Business items whose classification is "1" are not entered as business data, so pickers
     * leave them out.
     */
    public static QFilter getClassificationFilter() {
        return new QFilter("classification", "!=", "1");
    }

    /**
     * Property rows configured on the business item (its entryentity, each with a bizitemprop
     * reference), or null when the item does not exist.
     */
    public DynamicObjectCollection getBizItemPropInfo(long bizItemId) {
        DynamicObject bizItem = new SWCDataServiceHelper("hsbs_bizitem").queryOne(bizItemId);
        return bizItem == null ? null : bizItem.getDynamicObjectCollection("entryentity");
    }

    /**
     * Reads a stored text value as a date, "yyyy-MM-dd" with or without a time part; text that
     * is no date gives null.
     */
    public Object getDateValue(String strValue) {
        String pattern = strValue.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(strValue.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Turns the chosen usage-count options (a comma separated string such as ",1,3", a collection
     * or an array) into conditions on usagecount, joined with OR. No known option gives a
     * condition that always holds.
     */
    public QFilter buildUsageCountOptionFilter(Object value) {
        QFilter result = null;
        for (String option : toOptions(value)) {
            QFilter filter;
            if (USAGE_COUNT_NONE.equals(option)) {
                filter = new QFilter("usagecount", "=", 0);
            } else if (USAGE_COUNT_ONCE.equals(option)) {
                filter = new QFilter("usagecount", "=", 1);
            } else if (USAGE_COUNT_MORE.equals(option)) {
                filter = new QFilter("usagecount", ">", 1);
            } else {
                continue;
            }
            result = result == null ? filter : result.or(filter);
        }
        return result == null ? new QFilter("1", "=", 1) : result;
    }

    private List<String> toOptions(Object value) {
        List<String> options = new ArrayList<>(3);
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value != null) {
            values = Arrays.asList(String.valueOf(value).split(","));
        } else {
            values = new ArrayList<>(0);
        }
        for (Object item : values) {
            if (item != null && !String.valueOf(item).trim().isEmpty()) {
                options.add(String.valueOf(item).trim());
            }
        }
        return options;
    }

    /**
     * Ids of the rows of the helper's entity that match the filter.
     */
    public List<Long> getBizDataIdList(SWCDataServiceHelper helper, QFilter filter) {
        DynamicObjectCollection rows = helper.queryOriginalCollection("id", filter.toArray());
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Rows of the helper's entity that match the filter.
     */
    public DynamicObject[] getBizDataColl(SWCDataServiceHelper helper, QFilter filter) {
        return helper.query("id,status,usagecount", filter.toArray());
    }

    /**
     * Ids among the selected rows that may be rejected: submitted from the front end, never used
     * and still available.
     */
    public List<Long> filterRejectIdList(ListSelectedRowCollection selectedRows, SWCDataServiceHelper helper) {
        List<Long> selectedIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            selectedIds.add((Long) row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", "in", selectedIds);
        filter.and("datasources", "=", DATASOURCE_FRONT);
        filter.and("usagecount", "=", 0);
        filter.and("status", "=", STATUS_AVAILABLE);
        return getBizDataIdList(helper, filter);
    }
}
