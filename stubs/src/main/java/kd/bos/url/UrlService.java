// Stand-in for the platform's URL service: the download URL of a stored attachment, relative to
// the host.
package kd.bos.url;

import kd.bos.util.ConfigurationUtil;

public final class UrlService {
    private UrlService() {
    }

    public static String getAttachmentFullUrl(String path) {
        return "/attachment/download.do?path=" + path;
    }
}
