// Stand-in for the payroll SDK's employee match configuration of an import: the id of the chosen scheme.
package kd.sdk.swc.hsbp.common;

import java.io.Serializable;

public class EmpMatchConfigDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long configId;

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }
}
