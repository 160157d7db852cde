// Stand-in for the platform's attachment path builder: tenant/account/folder/file.
package kd.bos.util;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    public static String getAttachmentFileName(String tenantId, String accountId, String folder, String fileName) {
        return tenantId + "/" + accountId + "/" + folder + "/" + fileName;
    }
}
