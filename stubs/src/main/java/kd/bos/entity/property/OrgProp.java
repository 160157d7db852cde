// Stand-in for the platform's Org reference property.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp() {
    }

    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
