// Reads salary report display schemes (hsas_salaryrptdisplayschm) with their column entries.
package kd.swc.hsas.business.salaryrpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.business.report.RptTypeHelper;
import kd.swc.hsbp.business.report.RptTypeVo;

public class SalaryRptService {
    /**
     * The display scheme with the given id, loaded whole with its column entry "entryentity", or
     * null when there is none.
     */
    public static DynamicObject queryRptDisplaySchemeObj(Long schemeId) {
        return new SWCDataServiceHelper("hsas_salaryrptdisplayschm").loadSingle(schemeId);
    }

    private static final String SCHEME_ENTITY = "hsas_salaryrptdisplayschm";

    /**
     * Report data type of each item show type, used as the field type of report columns.
     */
    private static final Map<String, String> RLS_MAP = new HashMap<>(8);

    static {
        RLS_MAP.put("text", "text");
        RLS_MAP.put("num", "decimal");
        RLS_MAP.put("amount", "amount");
        RLS_MAP.put("date", "date");
    }

    private final String reportFormId;

    public SalaryRptService(String reportFormId) {
        this.reportFormId = reportFormId;
    }

    public static Map<String, String> getRlsMap() {
        return RLS_MAP;
    }

    /**
     * The current user's default display scheme of the report form, or null.
     */
    public static DynamicObject queryDefaultScheme(String reportFormId) {
        QFilter filter = new QFilter("reportformid", "=", reportFormId)
                .and(new QFilter("isdefault", "=", Boolean.TRUE))
                .and(new QFilter("creator.id", "=", RequestContext.get().getCurrUserId()));
        return new SWCDataServiceHelper(SCHEME_ENTITY).queryOne("id,name", new QFilter[]{filter});
    }

    /**
     * Report type of the form, read once per page and then taken from the page cache.
     */
    public static RptTypeVo getRptTypeVo(IPageCache pageCache, String formId) {
        String cacheKey = "rptTypeVo_" + formId;
        String cached = pageCache.get(cacheKey);
        if (cached != null) {
            return (RptTypeVo) SerializationUtils.fromJsonString(cached, RptTypeVo.class);
        }
        RptTypeVo rptTypeVo = RptTypeHelper.querytRptTypeVo(formId);
        if (rptTypeVo != null) {
            pageCache.put(cacheKey, SerializationUtils.toJsonString(rptTypeVo));
        }
        return rptTypeVo;
    }

    /**
     * Nodes of the report type offered in the "more filter" panel, read once per page.
     */
    public static List<RptShowNodeVo> getMoreFilterNodes(IPageCache pageCache, String formId) {
        String cacheKey = "moreFilterNodes_" + formId;
        String cached = pageCache.get(cacheKey);
        if (cached != null) {
            return SerializationUtils.fromJsonStringToList(cached, RptShowNodeVo.class);
        }
        QFilter filter = new QFilter("rpttype.number", "=", formId).and(new QFilter("ismorefilter", "=", Boolean.TRUE));
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsbp_rptshownode")
                .queryOriginalCollection("number,morefiltername", new QFilter[]{filter});
        List<RptShowNodeVo> nodes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            RptShowNodeVo node = new RptShowNodeVo();
            node.setNumber(row.getString("number"));
            node.setMoreFilterName(row.getString("morefiltername"));
            nodes.add(node);
        }
        pageCache.put(cacheKey, SerializationUtils.toJsonString(nodes));
        return nodes;
    }

    /**
     * The current user's display settings of the report type ("isshowtotal", "sumtype"), or null
     * when the user saved none.
     */
    public static Map<String, Object> getDisplaySetting(IFormView view, int reportType) {
        QFilter filter = new QFilter("reporttype", "=", reportType)
                .and(new QFilter("creator.id", "=", RequestContext.get().getCurrUserId()));
        DynamicObject setting = new SWCDataServiceHelper("hsas_salaryrptdisset")
                .queryOriginalOne("isshowtotal,sumtype", new QFilter[]{filter});
        if (setting == null) {
            return null;
        }
        Map<String, Object> displaySet = new HashMap<>(4);
        displaySet.put("isshowtotal", setting.get("isshowtotal"));
        displaySet.put("sumtype", setting.get("sumtype"));
        return displaySet;
    }
}
