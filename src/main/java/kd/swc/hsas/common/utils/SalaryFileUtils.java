/*
 * Salary file helpers shared by the salary file pages.
 */
package kd.swc.hsas.common.utils;

import kd.bos.entity.EntityMetadataCache;

public final class SalaryFileUtils {
    private SalaryFileUtils() {
    }

    /** The display name of the page (entity) with this number. */
    public static String getPageNameByPageNumber(String pageNumber) {
        return EntityMetadataCache.getDataEntityType(pageNumber).getDisplayName().getLocaleValue();
    }
}
