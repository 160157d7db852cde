/*
 * Constants of history data migration (import) tasks.
 */
package kd.swc.hsas.common.constants;

public final class ImportTaskConstants {
    /** The employee group (hbss_empgroup) whose name preprocessing fills into rows that name none. */
    public static final Long DEFAULT_EMPGROUPID = 1010L;

    private ImportTaskConstants() {
    }
}
