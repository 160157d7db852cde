// Reads salary report display schemes (hsas_salaryrptdisplayschm) with their column entries.
package kd.swc.hsas.business.salaryrpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class SalaryRptService {
    private SalaryRptService() {
    }

    /**
     * The display scheme with the given id, loaded whole with its column entry "entryentity", or
     * null when there is none.
     */
    public static DynamicObject queryRptDisplaySchemeObj(Long schemeId) {
        return new SWCDataServiceHelper("hsas_salaryrptdisplayschm").loadSingle(schemeId);
    }
}
