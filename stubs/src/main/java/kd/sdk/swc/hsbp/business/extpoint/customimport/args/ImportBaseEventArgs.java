// Stand-in for the payroll SDK's import event arguments: the ext params shared by every step of
// one import, its match type and its employee match configuration.
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.swc.hsbp.common.EmpMatchConfigDto;

public class ImportBaseEventArgs {
    private final Map<String, Object> extParams;
    private String matchType;
    private EmpMatchConfigDto empMatchConfig;

    public ImportBaseEventArgs() {
        this(new HashMap<>());
    }

    public ImportBaseEventArgs(Map<String, Object> extParams) {
        this.extParams = extParams;
    }

    /** Host: the next step's arguments share this import's state. */
    protected ImportBaseEventArgs(ImportBaseEventArgs from) {
        this(from.extParams);
        this.matchType = from.matchType;
        this.empMatchConfig = from.empMatchConfig;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public Object getExtParam(String key) {
        return extParams.get(key);
    }

    public void putExtParam(String key, Object value) {
        extParams.put(key, value);
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public EmpMatchConfigDto getEmpMatchConfig() {
        return empMatchConfig;
    }

    public void setEmpMatchConfig(EmpMatchConfigDto empMatchConfig) {
        this.empMatchConfig = empMatchConfig;
    }
}
