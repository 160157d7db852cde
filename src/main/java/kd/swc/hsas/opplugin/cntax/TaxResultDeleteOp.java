/*
 * Server side of the tax result delete (donothing_delete): when the user chose in the delete
 * confirm to delete the other data too (option "isDeleteOtherNoUseData" "1"), the other unused
 * results (usestatus false) of the deleted rows' tax units and periods go with them.
 */
package kd.swc.hsas.opplugin.cntax;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaxResultDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (!"1".equals(getOption().getVariableValue("isDeleteOtherNoUseData", "0"))) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxresult");
        for (DynamicObject row : e.getDataEntities()) {
            QFilter filter = new QFilter("taxunit", "=", row.getLong("taxunit.id"));
            filter.and("belongperiod", "=", row.getString("belongperiod"));
            filter.and("usestatus", "=", Boolean.FALSE);
            helper.deleteByFilter(new QFilter[] {filter});
        }
    }
}
