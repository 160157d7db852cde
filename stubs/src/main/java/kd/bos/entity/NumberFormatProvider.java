// Stand-in for the platform's number format settings handed to report exports.
package kd.bos.entity;

public class NumberFormatProvider {

    private java.util.List<kd.bos.entity.datamodel.FmtField> fmtFields = new java.util.ArrayList<>();

    public NumberFormatProvider() {
    }

    /** The decimal fields of a list page that are formatted. */
    public NumberFormatProvider(java.util.List<kd.bos.entity.datamodel.FmtField> fmtFields,
        kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        this.fmtFields = fmtFields;
    }

    public java.util.List<kd.bos.entity.datamodel.FmtField> getFmtFields() {
        return fmtFields;
    }
}
