// Stand-in for the platform's form metadata cache: form captions from the metadata files.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Metadata;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        Metadata.FormMeta meta = Metadata.form(formId);
        return new FormConfig(new LocaleString(meta == null ? formId : meta.caption));
    }

    /** An operation declared on a form. */
    public static Object getFormOperation(String formId, String operateKey) {
        return kd.bos.form.operate.FormOperate.ofForm(formId, operateKey);
    }
}
