// Stand-in for the platform's Org reference property.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp() {
    }

    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    /** The show parameters of the org's pick list: the org function the field is limited to. */
    public java.util.Map<String, Object> getShowFormCustomParams() {
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("orgFuncId", "01");
        return params;
    }
}
