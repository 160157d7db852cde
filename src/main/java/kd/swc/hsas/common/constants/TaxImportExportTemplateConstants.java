/*
 * Names shared by the tax import/export template forms: the template entity and its user default
 * scheme entity.
 */
package kd.swc.hsas.common.constants;

public interface TaxImportExportTemplateConstants {
    String ENTITY_TAXTEMPLATE = "hsas_taxtemplate";
    String ENTITY_USERTAXDFSCH = "hsas_usertaxdfsch";
}
