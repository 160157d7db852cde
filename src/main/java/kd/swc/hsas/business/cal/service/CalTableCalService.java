/*
 * Keeps the formula and grade version chosen for a calculation in the task's version data: the
 * formulas to use, the calculation version number and whether it is a new version.
 */
package kd.swc.hsas.business.cal.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.cache.SWCAppCache;

public class CalTableCalService {

    public void cacheVersionData(Map<String, Object> versionData, Map<String, Object> formulaAndGradeMap,
        boolean isNewVersion) {
        Map<String, List<Long>> version = new HashMap<>(2);
        version.put("formulaBaseIdList", (List<Long>) formulaAndGradeMap.get("formulaBaseIdList"));
        versionData.put("formula_grade_verion", version);
        versionData.put("calVersionNo", formulaAndGradeMap.get("calVersionNo"));
        versionData.put("isNewVersion", isNewVersion);
        SWCAppCache.get("swc_cal_version").put(String.valueOf(formulaAndGradeMap.get("calVersionNo")),
            formulaAndGradeMap);
    }
}
