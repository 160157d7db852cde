// Stand-in for the payroll library's tax direct connection service: a task is in direct
// connection mode when its rule calculates tax through a third party by method "1" (direct).
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;

public final class TaxDirectServiceHelper {
    private TaxDirectServiceHelper() {
    }

    public static boolean isTaxDirectConnect(DynamicObject task) {
        return task != null && task.getBoolean("calrulev.opentaxcal") && task.getBoolean("calrulev.istrdtaxcal")
            && "1".equals(task.getString("calrulev.trdtaxcalmethod"));
    }

    /**
     * Whether tax direct connection is switched on: the salary parameter group "taxdirect" has
     * "enable" true, or the system parameter (bos_customparam) "taxdirectconnect" is "true".
     */
    public static boolean getTaxDirectEnableStatus() {
        java.util.Map<String, Object> param = kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper.getSalaryParam("taxdirect");
        if (param != null && Boolean.TRUE.equals(param.get("enable"))) {
            return true;
        }
        for (DynamicObject p : kd.bos.host.Store.load("bos_customparam", new kd.bos.orm.query.QFilter("number", "=", "taxdirectconnect"))) {
            return "true".equals(p.getString("value"));
        }
        return false;
    }
}
