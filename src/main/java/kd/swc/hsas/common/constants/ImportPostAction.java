/*
 * What follows an import of result cover data: only import, import and roll back the calculated
 * persons whose results were covered, or import and calculate them again.
 */
package kd.swc.hsas.common.constants;

public enum ImportPostAction {
    IMPORT_ONLY,
    IMPORT_AND_ROLLBACK,
    IMPORT_AND_CALCULATE
}
