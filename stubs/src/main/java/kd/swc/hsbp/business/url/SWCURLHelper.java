// Stand-in for the payroll library's url helper: a download url tagged with the app and entity
// whose rights guard it.
package kd.swc.hsbp.business.url;

public final class SWCURLHelper {
    private SWCURLHelper() {
    }

    public static String getSafeUrl(String appId, String entityNumber, String url) {
        return url + (url.contains("?") ? "&" : "?") + "appId=" + appId + "&entityNum=" + entityNumber;
    }
}
