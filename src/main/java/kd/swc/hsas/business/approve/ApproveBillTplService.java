/*
 * Keeps the approval bill templates informed about the report display schemes they cite: a
 * change to a scheme leaves one unsolved hsas_approveschememsg message per citing template.
 */
package kd.swc.hsas.business.approve;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class ApproveBillTplService {
    private ApproveBillTplService() {
    }

    /**
     * Records that the display scheme changed (modifyType "1") or was deleted ("2") for every
     * approval bill template whose scheme entries cite it.
     */
    public static void sendMsg(Long reportSchemeId, String modifyType) {
        SWCDataServiceHelper tplHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        DynamicObject[] tpls = tplHelper.query("id",
                new QFilter[]{new QFilter("schemeentryentity.reportscheme.id", "=", reportSchemeId)});
        if (tpls == null || tpls.length == 0) {
            return;
        }
        SWCDataServiceHelper msgHelper = new SWCDataServiceHelper("hsas_approveschememsg");
        Date now = new Date();
        List<DynamicObject> msgs = new ArrayList<>(tpls.length);
        for (DynamicObject tpl : tpls) {
            DynamicObject msg = msgHelper.generateEmptyDynamicObject();
            msg.set("reportscheme", reportSchemeId);
            msg.set("approvebilltpl", tpl.getLong("id"));
            msg.set("modifytype", modifyType);
            msg.set("issolved", Boolean.FALSE);
            msg.set("modifytime", now);
            msgs.add(msg);
        }
        msgHelper.save(msgs.toArray(new DynamicObject[0]));
    }
}
