// Stand-in for the platform's file service factory.
package kd.bos.fileservice;

/**
 * Hands out one shared attachment file service.
 */
public final class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    private static final FileService ATTACHMENT = new FileService();
}
