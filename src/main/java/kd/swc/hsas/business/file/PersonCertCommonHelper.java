// Product helper for person certificates: every person with a salary file needs a certificate
// (a hsbs_certdetail row naming the global person in "pid"); this checks and releases them.
package kd.swc.hsas.business.file;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class PersonCertCommonHelper {

    private static final String PROJECT = "swc-hsas-business";
    private static final String CERT = "hsbs_certdetail";

    private PersonCertCommonHelper() {
    }

    /**
     * Checks that every person of the files holds a certificate. The map has "message" (empty when all
     * hold one) and "msg" with "showMessageType": "1" forbids going on, "0" lets it pass.
     */
    public static Map<String, Object> verifyCert(List<DynamicObject> files) {
        Set<Long> personIds = new LinkedHashSet<>();
        for (DynamicObject file : files) {
            long personId = file.getLong("employee.globalperson.id");
            if (personId != 0L) {
                personIds.add(personId);
            }
        }
        Set<Long> certified = new LinkedHashSet<>();
        if (!personIds.isEmpty()) {
            for (DynamicObject cert : new SWCDataServiceHelper(CERT).query("pid",
                new QFilter[] {new QFilter("pid", "in", personIds)})) {
                certified.add(cert.getLong("pid"));
            }
        }
        personIds.removeAll(certified);
        Map<String, String> msg = new HashMap<>(2);
        Map<String, Object> result = new HashMap<>(4);
        if (personIds.isEmpty()) {
            msg.put("showMessageType", "0");
            result.put("message", "");
        } else {
            msg.put("showMessageType", "1");
            result.put("message", ResManager.loadKDString("{0}名人员未分配证书，不能继续操作。", "PersonCertCommonHelper_0",
                PROJECT, personIds.size()));
        }
        result.put("msg", msg);
        return result;
    }

    /** Certificates given out so far, as "msg" / "certDetailMessage". */
    public static Map<String, Object> verifyCertForApply(List<Long> personIndexIds) {
        int used = new SWCDataServiceHelper(CERT).count(new QFilter[0]);
        Map<String, String> msg = new HashMap<>(2);
        msg.put("certDetailMessage", ResManager.loadKDString("已分配证书数：{0}", "PersonCertCommonHelper_1", PROJECT, used));
        Map<String, Object> result = new HashMap<>(2);
        result.put("msg", msg);
        return result;
    }

    /** Frees the certificate of each person who no longer has a salary file in use (not discarded). */
    public static void calEmployeeCertByGlobalePersonId(List<Long> globalPersonIds) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        SWCDataServiceHelper certHelper = new SWCDataServiceHelper(CERT);
        for (Long personId : globalPersonIds) {
            QFilter inUse = new QFilter("employee.globalperson.id", "=", personId).and(new QFilter("status", "!=", "E"));
            if (!fileHelper.isExists(new QFilter[] {inUse})) {
                certHelper.deleteByFilter(new QFilter[] {new QFilter("pid", "=", personId)});
            }
        }
    }
}
