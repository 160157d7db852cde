// Stand-in for the payroll library's callbacks of an entry import dialog into the page that opened
// it: template settings and columns, template writing, file checking, the import and its log.
package kd.swc.hsbp.formplugin.imports;

import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

public interface IDataPort {
    default void onGetImportConfig(OnGetImportConfigEvent evt) {
    }

    default void getTemplateFileName(OnGetImportConfigEvent evt) {
    }

    default void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
    }

    default void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
    }

    default void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
    }

    default void onValidateTemplate(DataImportEvent evt) {
    }

    default void dataImport(DataImportEvent evt) {
    }

    default void afterImport(DataImportEvent evt) {
    }
}
