// Stand-in for the platform's common filter panel column on a base data field.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    public CommonBaseDataFilterColumn(String fieldName, Object defaultValue) {
        super(fieldName, defaultValue);
    }
}
