// Stand-in for the platform's decimal field; its cells can be locked row by row.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    public void setEnable(String clientKey, boolean enabled, int row) {
        view.setEnable(enabled, row, key);
    }
}
