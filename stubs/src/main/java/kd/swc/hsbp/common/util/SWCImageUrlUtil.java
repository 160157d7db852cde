// Stand-in for the payroll library's image url helper: a stored relative path becomes a full url.
package kd.swc.hsbp.common.util;

import kd.bos.util.ConfigurationUtil;

public final class SWCImageUrlUtil {
    private SWCImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        return "http://localhost/image/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
