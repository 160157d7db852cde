/*
 * Holds the default combo items of the calculation person status field, read once from the
 * hsas_calperson metadata and shared by every list page afterwards.
 */
package kd.swc.hsas.common.vo;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public final class CalPersonStatusDefault {
    private static volatile List<ValueMapItem> calStatusValueMapItems;

    private CalPersonStatusDefault() {
    }

    public static List<ValueMapItem> getCalStatusValueMapItems() {
        return calStatusValueMapItems;
    }

    public static void setCalStatusValueMapItems(List<ValueMapItem> items) {
        calStatusValueMapItems = items;
    }
}
