// Stand-in for the payroll library's cost allocation switch: on when the system parameter SWC_COST_ENABLE is "true".
package kd.swc.hsbp.business.cost;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class CostHelper {
    private CostHelper() {
    }

    public static boolean isEnableCost() {
        CustomParam param = new CustomParam();
        param.getSearchKeySet().add("SWC_COST_ENABLE");
        Map<String, String> values = SystemParamServiceHelper.loadCustomParameterFromCache(param);
        return "true".equalsIgnoreCase(values.get("SWC_COST_ENABLE"));
    }
}
