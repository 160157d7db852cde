// Stand-in for the payroll library's salary adjustment fetch helper: the classes of adjustment
// properties are rows of hsbs_adjpropclass (number: the property's class, datatype: the name of
// its DataTypeEnum), handed out as "codeMap" (class to data type code).
package kd.swc.hsbp.business.adjfetch;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class AdjFetchHelper {
    private AdjFetchHelper() {
    }

    public static Map<String, Object> getPropertyClassMap() {
        Map<String, String> codeMap = new HashMap<>(8);
        for (DynamicObject row : Store.rows("hsbs_adjpropclass")) {
            codeMap.put(row.getString("number"), row.getString("datatype"));
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("codeMap", codeMap);
        return result;
    }
}
