/*
 * Formula settings and lookups shared by the formula pages: whether formulas are shown from their
 * unique-code expressions (salary parameter "useuniquecodeexp" of group "formula"), the output
 * currencies a formula's trial run page gives its amount items, and the id of such a currency
 * field on that page.
 */
package kd.swc.hsas.common.utils;

import java.util.Map;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public final class FormulaUtils {
    private static final String ANALOGCAL_FORM = "hsas_formulaanalogcal";

    private FormulaUtils() {
    }

    public static boolean isUseUniqueCodeExp() {
        Map<String, Object> param = SWCSalaryParameterServiceHelper.getSalaryParam("formula");
        return param != null && Boolean.TRUE.equals(param.get("useuniquecodeexp"));
    }

    /** Currency id to the output currency field (outputcurrency1, 2 ...) of a trial run page's items. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getOutputCurrencyMap(String uniqueKey) {
        ISWCAppCache appCache = SWCAppCache.get("formulaItemData_" + uniqueKey);
        return appCache.get("outputCurrencyMap", Map.class);
    }

    /** The id of the trial run page's field with this key; the key when the page names no id for it. */
    public static String getCurrencyFieldId(String fieldKey) {
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(ANALOGCAL_FORM, MetaCategory.Entity), MetaCategory.Entity);
        for (EntityItem item : meta.getItems()) {
            if (fieldKey.equals(item.getKey())) {
                return item.getId();
            }
        }
        return fieldKey;
    }
}
