// Stand-in for the platform's mutex helper: the lock group of an entity's operation.
package kd.bos.form.operate;

public final class MutexHelper {
    private MutexHelper() {
    }

    public static String getMutexGroupId(String entity, String operateKey) {
        return "modify".equals(operateKey) || "edit".equals(operateKey) ? "default_netctrl" : operateKey;
    }
}
