// Stand-in for the platform's Currency reference property.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
    public CurrencyProp() {
    }

    public CurrencyProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
