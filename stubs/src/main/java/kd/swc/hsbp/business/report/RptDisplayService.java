// Stand-in for the payroll library's report display service: a report type's columns are the
// rows of the store entity hsbp_rptshownode (rpttype.number, number, name, isfixed), its default
// column width the "defaultcolwidth" of its hsbp_rpttype row (100 when unset).
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

public final class RptDisplayService {
    private RptDisplayService() {
    }

    public static int getDefaultColWidth(String reportFormId) {
        List<DynamicObject> rows = Store.load("hsbp_rpttype", new QFilter("number", "=", reportFormId));
        int width = rows.isEmpty() ? 0 : rows.get(0).getInt("defaultcolwidth");
        return width > 0 ? width : 100;
    }

    /** The report's own (non-item) columns. */
    public static List<RptDisplayColumnEntity> getRptDisplayColumnEntity(String reportFormId) {
        return columns(reportFormId, false);
    }

    /** The columns every scheme of the report starts with. */
    public static List<RptDisplayColumnEntity> getFixColumns(String reportFormId) {
        return columns(reportFormId, true);
    }

    private static List<RptDisplayColumnEntity> columns(String reportFormId, boolean fixedOnly) {
        int width = getDefaultColWidth(reportFormId);
        List<RptDisplayColumnEntity> out = new ArrayList<>();
        for (DynamicObject row : Store.load("hsbp_rptshownode", new QFilter("rpttype.number", "=", reportFormId))) {
            if (fixedOnly && !row.getBoolean("isfixed")) {
                continue;
            }
            RptDisplayColumnEntity column = new RptDisplayColumnEntity();
            column.setFieldValue(row.getString("number"));
            column.setFieldName(row.getString("name"));
            column.setFieldAlias(row.getString("number"));
            column.setAlignment("default");
            column.setColumnWidth(width);
            out.add(column);
        }
        return out;
    }
}
