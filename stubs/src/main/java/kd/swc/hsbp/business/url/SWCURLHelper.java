// Stand-in for the payroll library's safe URL helper: ties a download URL to the app and entity
// whose rights guard it.
package kd.swc.hsbp.business.url;

public final class SWCURLHelper {
    private SWCURLHelper() {
    }

    public static String getSafeUrl(String appId, String entity, String url) {
        return url + (url.contains("?") ? "&" : "?") + "appId=" + appId + "&entity=" + entity;
    }
}
