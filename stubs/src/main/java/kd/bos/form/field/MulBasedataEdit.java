// Stand-in for the platform's multi-select base data field: a base data field holding several values.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
