// Stand-in for the payroll library's operation log service: each entry goes to the host log.
package kd.swc.hsbp.business.log;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.host.Host;

public final class SWCOpLogServiceHelper {
    private SWCOpLogServiceHelper() {
    }

    public static void addOpLog(IFormView view, String opKey, String opName, MultiLangEnumBridge desc, String... args) {
        Host.log(view.getFormId(), "oplog " + opKey, desc == null ? opName : text(desc, args));
    }

    /** The entry's text with its arguments put in. */
    private static String text(MultiLangEnumBridge desc, String[] args) {
        return ResManager.loadKDString(desc.getDescription(), desc.getResourceID(), desc.getSystemType(), (Object[]) args);
    }

    /** An entry of an app's entity outside a page, with the operation's name as a bridge. */
    public static void addOpLog(String appId, String entity, String opKey, MultiLangEnumBridge opName, String opDesc,
        MultiLangEnumBridge desc, String[] args) {
        Host.log(entity, "oplog " + opKey, desc == null ? opDesc : text(desc, args));
    }

    public static void addOpLog(IFormView view, String opKey, MultiLangEnumBridge opName, String billNo,
        MultiLangEnumBridge desc, String... args) {
        Host.log(view.getFormId(), "oplog " + opKey, (opName == null ? "" : opName.loadKDString() + " ")
            + (desc == null ? "" : text(desc, args)));
    }

    public static void addOpLog(String appId, String entity, String opKey, String opName, MultiLangEnumBridge desc, String... args) {
        Host.log(entity, "oplog " + opKey, desc == null ? opName : text(desc, args));
    }
}
