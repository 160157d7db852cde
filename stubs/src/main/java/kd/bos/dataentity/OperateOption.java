// Stand-in for the platform's operation options: named string variables passed to an operation.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        String v = variables.get(name);
        if (v == null) {
            throw new IllegalArgumentException("no option variable " + name);
        }
        return v;
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        if (variables.containsKey(name)) {
            value.setValue(variables.get(name));
            return true;
        }
        return false;
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    @Override
    public String toString() {
        return variables.toString();
    }
    /** A variable, or the default when it is not set. */
    public Object getVariableValue(String name, Object defaultValue) {
        return containsVariable(name) ? getVariableValue(name) : defaultValue;
    }
    /** A new option holding the same variables. */
    public OperateOption copy() {
        OperateOption copy = create();
        getVariables().forEach(copy::setVariableValue);
        return copy;
    }
}
