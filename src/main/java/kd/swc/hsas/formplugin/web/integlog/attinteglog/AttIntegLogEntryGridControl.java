/*
 * Pages the failed-detail entry grid of an integration summary log by querying the database for
 * each page, instead of keeping every row in memory. onFetchPageData records the requested page's
 * start row and size on the data entity state. getEntryDataEntities then queries only that slice
 * of failed detail logs, limited to the administrative organisations the user may see, and
 * rebuilds the entry collection from it. The total row count is read from the page cache, so the
 * owning form must have stored it under "rowCount" first. Selected row indexes are converted from
 * absolute positions to positions within the current page.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.ProcessResultEnum;

/**
 * 集成记录详情
 */
public class AttIntegLogEntryGridControl extends EntryGrid {


    @Override
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Pages are 1-based. For example, page 3 with 20 rows per page starts at row 40.
        int startRowIndex = (pageIndex - 1) * pageRows;
        dataEntity.getDataEntityState().setEntryStartRowIndex(getKey(), startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize(getKey(), pageRows);
        return true;
    }

    @Override
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {

        DynamicObject dataEntity = getModel().getDataEntity(true);
        String operationtype = dataEntity.getString("operationtype");

        getPageRow();
        // The range from startIndex to endIndex becomes a row limit; for example, 40 to 60 asks
        // for 20 rows.
        int offsetIndex = endIndex - startIndex;

        // 获取有权限的行政组织
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(getView(), "/UHMBBGZQ65X");
        // A null set adds no organisation condition, so every failed row of this summary log is
        // returned.
        Set<Long> adminOrgSetByPermItem = SWCPermissionServiceHelper
                .getAdminOrgSetByPermItem(checkRightAppId, "hsas_attintegdetaillog", "47150e89000000ac",
                        "empposorgrel.adminorg");

        // Only detail logs of this summary log whose process result is a failure are listed.
        QFilter filter = new QFilter("attintegsumlog", "=", dataEntity.getLong("id"));
        filter.and(new QFilter("processresult", "=", ProcessResultEnum.FAILURE.getCode()));
        if (adminOrgSetByPermItem != null) {
            filter.and(new QFilter("empposorgrel.adminorg.id", "in", adminOrgSetByPermItem));
        }

        String logProperties = "id, attintegsumlog.id, attfile.number, attintegmapscm.name, processstate, writebackstate, ignoredstate, processresult, empposorgrel.id,attintegmapscmnew.name";

        List<DynamicObject> ret = Lists.newArrayList();
        // Rows are ordered by id, and startIndex and offsetIndex pick the page. The
        // try-with-resources block closes the DataSet.
        try (DataSet logDataSet = ORM.create().queryDataSet(getClass().getName(),
                "hsas_attintegdetaillog", logProperties, filter.toArray(), "id", startIndex, offsetIndex)) {
            String storePage = dataEntity.getString("storepage");
            DynamicObjectCollection entryEntities = getModel().getEntryEntity(getKey());
            DynamicObjectType entryType = entryEntities.getDynamicObjectType();
            // The entry collection is cleared, so it holds only the current page and positions in
            // it match page-relative row indexes.
            entryEntities.clear();
            for (Row row : logDataSet) {
                DynamicObject entryEntity = entryEntities.addNew();
                entryEntity.set("id", row.getLong("id"));
                entryEntity.set("attfilenumber", row.getString("attfile.number"));
                entryEntity.set("empposorgrel_id", row.getLong("empposorgrel.id"));
                // With storepage "1", the mapping scheme name comes from attintegmapscmnew;
                // otherwise it comes from attintegmapscm.
                if ("1".equals(storePage)) {
                    entryEntity.set("attintegmapscmname", row.getString("attintegmapscmnew.name"));
                } else {
                    entryEntity.set("attintegmapscmname", row.getString("attintegmapscm.name"));
                }
                // Every row gets the summary log's operation type as its status.
                entryEntity.set("status", operationtype);
                ret.add(entryEntity);
            }
            // Loads the data of reference fields on the new rows, using the entry type of the
            // collection.
            BusinessDataReader.loadRefence(ret.toArray(), entryType);
        }
        return ret.toArray(new DynamicObject[ret.size()]);
    }

    @Override
    protected int getRowCount() {
        String rowCount = getView().getPageCache().get("rowCount");
        // Integer.parseInt throws NumberFormatException if "rowCount" has not been cached yet, so
        // the count must be stored before the grid asks for it.
        return Integer.parseInt(rowCount);
    }

    @Override
    public int[] getSelectRows() {
        // 获取选中行号
        AbstractGrid.GridState entryState;
        entryState = getEntryState();
        int[] index = entryState.getSelectedRows();
        // 获取每页数量
        Integer pageRows = entryState.getPageRows();
        // 获取当前页码
        Integer pageIndex = entryState.getCurrentPageIndex();
        for (int i = 0; i < index.length; i++) {
            // 每一个index减去(pageIndex-1)*pageRows获取到在一页中的序列
            index[i] -= (pageIndex - 1) * pageRows;
        }
        return (index);
    }
}
