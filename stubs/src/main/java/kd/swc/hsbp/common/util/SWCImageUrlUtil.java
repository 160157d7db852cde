// Stand-in for the payroll library's image URL helper: a stored image path becomes a full URL on
// the image server that the setting image.server.url names.
package kd.swc.hsbp.common.util;

import kd.bos.util.ConfigurationUtil;

public final class SWCImageUrlUtil {
    private SWCImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        String server = ConfigurationUtil.getString("image.server.url");
        String base = server == null ? "" : server.replaceAll("/+$", "");
        return base + (path.startsWith("/") ? path : "/" + path);
    }
}
