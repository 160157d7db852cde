// Stand-in for the platform's amount field editor.
package kd.bos.form.field;

public class AmountEdit extends DecimalEdit {
}
