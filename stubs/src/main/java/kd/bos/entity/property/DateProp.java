// Stand-in for the platform's date field property.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    public DateProp() {
        propertyType = java.util.Date.class;
    }

    public DateProp(String name) {
        this();
        this.name = name;
    }

}
