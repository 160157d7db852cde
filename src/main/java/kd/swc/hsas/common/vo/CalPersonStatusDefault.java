/*
 * Holds the full list of calculation status combo items of hsas_calperson, captured once by the
 * first page that reads the entity, so pages that trim the combo per task can start from it again.
 * It is empty until a page has stored it.
 */
package kd.swc.hsas.common.vo;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class CalPersonStatusDefault {

    private static volatile List<ValueMapItem> calStatusValueMapItems;

    public static List<ValueMapItem> getCalStatusValueMapItems() {
        return calStatusValueMapItems;
    }

    public static void setCalStatusValueMapItems(List<ValueMapItem> items) {
        calStatusValueMapItems = items;
    }

    private CalPersonStatusDefault() {
    }
}
