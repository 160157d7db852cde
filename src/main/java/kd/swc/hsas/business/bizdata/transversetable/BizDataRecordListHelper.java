/*
 * Reads what the horizontal business data record list needs: a business item group with its item
 * entries, the data types with their storage types, and the non-recurring business data rows that
 * belong to given records.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataRecordListHelper {

    /**
     * The business item group with its entryentity rows and their bizitem references, or null.
     */
    public DynamicObject getBizItemInfoByBizItemGroupId(Long bizItemGroupId) {
        return new SWCDataServiceHelper("hsbs_bizitemgroup").queryOne(bizItemGroupId);
    }

    /**
     * Every data type with its storage type.
     */
    public DynamicObject[] getDataType() {
        return new SWCDataServiceHelper("hsbs_datatype").query("id,storagetype", new QFilter[0]);
    }

    /**
     * Non-recurring business data rows stored under the given records.
     */
    public DynamicObject[] getNonBizDataRecordDatasByIds(Set<Long> bizDataRecordIds) {
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIds);
        return new SWCDataServiceHelper("hsas_nonrecurbizdata").query("id,bizdatarecord", new QFilter[] {filter});
    }
}
