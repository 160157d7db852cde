// Stand-in for the platform's Currency reference property.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
    public CurrencyProp() {
    }

    public CurrencyProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    private LongProp refIdProp;

    /** The property that holds the referenced currency's id. */
    public LongProp getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(LongProp refIdProp) {
        this.refIdProp = refIdProp;
    }
}
