/*
 * Constants of the social insurance data import.
 */
package kd.swc.hsas.business.insurdataimp;

public final class InsurDataImportConstants {

    /**
     * Field id under which the welfare-type text-to-id table of the vertical mode is registered
     * in the import's _fieldMappingRegistry ext param.
     */
    public static final long FIELD_ID_WELFARE_TYPE = 1010L;

    private InsurDataImportConstants() {
    }
}
