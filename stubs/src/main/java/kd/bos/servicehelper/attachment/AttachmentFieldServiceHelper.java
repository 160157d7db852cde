// Stand-in for the platform's attachment field service: saves files for an attachment field of a
// page as attachment rows (bos_attachment, keyed by the entity and the page until the data saves).
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class AttachmentFieldServiceHelper {
    private AttachmentFieldServiceHelper() {
    }

    public static List<DynamicObject> saveAttachments(String entityNumber, String pageId,
        List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = new DynamicObject(Store.type("bos_attachment"));
            row.set("formid", entityNumber);
            row.set("pkid", pageId);
            row.set("attachkey", attachment.get("attKey"));
            row.set("name", attachment.get("name"));
            row.set("url", attachment.get("url"));
            row.set("size", attachment.get("size"));
            row.set("uid", attachment.get("uid"));
            Store.save(row);
            saved.add(row);
        }
        return saved;
    }
}
