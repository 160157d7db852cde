// Stand-in for the payroll library's report type lookup: the report types are the rows of the
// store entity hsbp_rpttype (number, queryentity, permentity).
package kd.swc.hsbp.business.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class RptTypeHelper {
    private RptTypeHelper() {
    }

    /** The report type numbered as the report form, or null. */
    public static RptTypeVo querytRptTypeVo(String reportFormId) {
        List<DynamicObject> rows = Store.load("hsbp_rpttype", new QFilter("number", "=", reportFormId));
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        RptTypeVo vo = new RptTypeVo();
        vo.setNumber(row.getString("number"));
        vo.setQueryEntityNum(row.getString("queryentity"));
        vo.setPermEntityNum(row.getString("permentity"));
        return vo;
    }
}
