// Stand-in for the payroll library's safe URL helper: ties a download URL to the app and entity
// whose rights guard it.
package kd.swc.hsbp.business.url;

public final class SWCURLHelper {
    private SWCURLHelper() {
    }

    public static String getSafeUrl(String appId, String entity, String url) {
        return url + (url.contains("?") ? "&" : "?") + "appId=" + appId + "&entity=" + entity;
    }

    /** The url without its scheme and host. */
    public static String getRelativePath(String url) {
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int path = url.indexOf('/', scheme + 3);
        return path < 0 ? "/" : url.substring(path);
    }

    public static String convertUrl(String entity, String url, String permItem) {
        return url + (url.contains("?") ? "&" : "?") + "entitynum=" + entity + "&permitem=" + permItem;
    }
}
