// Stand-in for the platform's text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        propertyType = String.class;
    }

    public TextProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    private int maxLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    private String textDefault;

    /** The text a new value starts with. */
    public void setDefaultValue(String defaultValue) {
        this.textDefault = defaultValue;
    }
}
