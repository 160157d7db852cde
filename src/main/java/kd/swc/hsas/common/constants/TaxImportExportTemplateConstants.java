/*
 * Names shared by the tax import/export template forms: the template entity.
 */
package kd.swc.hsas.common.constants;

public interface TaxImportExportTemplateConstants {
    String ENTITY_TAXTEMPLATE = "hsas_taxtemplate";
}
