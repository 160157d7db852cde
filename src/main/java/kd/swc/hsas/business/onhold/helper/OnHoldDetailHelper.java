/*
 * Helpers of on-hold bill details: the decimal precision of payout salary items, amount rounding,
 * and the attachments uploaded to a bill (kept on the bill's attachment panel).
 */
package kd.swc.hsas.business.onhold.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class OnHoldDetailHelper {

    private static final String ONHOLD_BILL = "hsas_onholdbill";

    private static final String ATTACH_PANEL = "attachmentpanel";

    /**
     * Maps each salary item id, as a string, to its data precision record (which carries scale),
     * or to null when the item has none.
     */
    public static Map<String, DynamicObject> getSalaryItemDataPrecisionInfoMap(Set<Long> salaryItemIds) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        if (salaryItemIds == null || salaryItemIds.isEmpty()) {
            return result;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObject[] items = helper.query("id,dataprecision", new QFilter[]{new QFilter("id", "in", salaryItemIds)});
        for (DynamicObject item : items) {
            result.put(item.getString("id"), item.getDynamicObject("dataprecision"));
        }
        return result;
    }

    public static BigDecimal getScaleFormatValue(BigDecimal amount, int dataPrecision) {
        return amount.setScale(dataPrecision, RoundingMode.HALF_UP);
    }

    /** URLs of the files attached to the given bills, in bill order. */
    public static List<String> getFileUrls(List<Long> onHoldIds) {
        List<String> urls = new ArrayList<>(4);
        for (Long onHoldId : onHoldIds) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(ONHOLD_BILL, onHoldId, ATTACH_PANEL);
            for (Map<String, Object> attachment : attachments) {
                Object url = attachment.get("url");
                if (url != null) {
                    urls.add(String.valueOf(url));
                }
            }
        }
        return urls;
    }

    /**
     * Attaches the uploaded files to the selected bill, taking each file's name and size from the
     * attach infos that beforeUpload cached under attacheInfoMap.
     */
    public static void uploadFiles(UploadEvent evt, IListView listView) {
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        Object pkId = selectedRows.get(0).getPrimaryKeyValue();
        Map<String, Map<String, Object>> infoMap = new SWCPageCache(listView).get("attacheInfoMap", Map.class);
        List<Map<String, Object>> attachments = new ArrayList<>(4);
        for (Object url : evt.getUrls()) {
            Map<String, Object> attachment = new HashMap<>(8);
            attachment.put("url", url);
            if (infoMap != null) {
                for (Map<String, Object> info : infoMap.values()) {
                    if (String.valueOf(url).equals(String.valueOf(info.get("url")))) {
                        attachment.put("name", info.get("name"));
                        attachment.put("size", info.get("size"));
                    }
                }
            }
            attachments.add(attachment);
        }
        AttachmentServiceHelper.upload(ONHOLD_BILL, pkId, ATTACH_PANEL, attachments);
    }
}
