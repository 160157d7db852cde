// Stand-in for the payroll library's person-certificate helper: certificates (hsbs_certdetail, "pid"
// the global person) are given out up to the quantity bought (hsbs_certquota "quantity"), and a page is
// warned when persons with audited salary files hold none.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class SWCCertCommonHelper {
    private SWCCertCommonHelper() {
    }

    private static Set<Long> certified() {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject c : Store.rows("hsbs_certdetail")) {
            ids.add(c.getLong("pid"));
        }
        return ids;
    }

    /** Gives certificates to the persons that lack one, while the bought quantity lasts. */
    public static void updateCert(String appId, String entity, List<Long> personIds) {
        List<DynamicObject> quota = Store.rows("hsbs_certquota");
        long quantity = quota.isEmpty() ? 0L : quota.get(0).getLong("quantity");
        Set<Long> have = certified();
        for (Long id : personIds) {
            if (have.contains(id)) {
                continue;
            }
            if (have.size() >= quantity) {
                Host.log("cert", "quotaExceeded", id);
                return;
            }
            Store.insert("hsbs_certdetail", Map.of("pid", id));
            have.add(id);
        }
    }

    /** Warns the page when persons with an audited file of the entity hold no certificate. */
    public static void showWarningOrErrorTip(String appId, String entity, IFormView view) {
        Set<Long> have = certified();
        Set<Long> missing = new HashSet<>();
        for (DynamicObject file : Store.load(entity, new QFilter("status", "=", "C"))) {
            long person = file.getLong("employee.globalperson.id");
            if (person != 0L && !have.contains(person)) {
                missing.add(person);
            }
        }
        if (!missing.isEmpty() && view != null) {
            view.showTipNotification(missing.size() + "名人员未分配证书，请联系管理员分配证书。");
        }
    }
}
