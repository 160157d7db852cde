// Stand-in for the platform's attachment service: a form's attachments are rows of bos_attachment
// in the host store (form id, data id, attachment panel, name, url, size).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    private AttachmentServiceHelper() {
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : Store.load(ENTITY, new QFilter("formid", "=", formId),
            new QFilter("pkid", "=", String.valueOf(pkId)), new QFilter("attachkey", "=", attachKey))) {
            // Each map here carries only name, url and size, whereas the platform's attachment
            // maps also carry keys such as uid and type.
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("name", row.get("name"));
            attachment.put("url", row.get("url"));
            attachment.put("size", row.get("size"));
            out.add(attachment);
        }
        return out;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = new DynamicObject(Store.type(ENTITY));
            row.set("formid", formId);
            row.set("pkid", String.valueOf(pkId));
            row.set("attachkey", attachKey);
            row.set("name", attachment.get("name"));
            row.set("url", attachment.get("url"));
            row.set("size", attachment.get("size"));
            Store.save(row);
        }
    }
}
