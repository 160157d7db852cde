// Stand-in for the platform's metadata of an entry grid column: its field key, caption, data type
// (text, num, amount, date), precision and lock; built into the field editor that shows it.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {
    private final String dataType;
    private final int precision;
    private final boolean locked;

    public EntryFieldAp(String key, String caption, String dataType, int precision, boolean locked) {
        setKey(key);
        setName(new LocaleString(caption));
        this.dataType = dataType;
        this.precision = precision;
        this.locked = locked;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("dataType", dataType);
        map.put("scale", precision);
        map.put("lock", locked);
        return map;
    }

    public FieldEdit buildRuntimeControl() {
        FieldEdit field = "date".equals(dataType) ? new DateEdit() : "amount".equals(dataType) ? new AmountEdit()
            : "num".equals(dataType) ? new DecimalEdit() : new TextEdit();
        field.setKey(getKey());
        field.setFieldKey(getKey());
        return field;
    }
}
