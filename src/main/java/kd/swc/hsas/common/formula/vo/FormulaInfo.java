/*
 * What parsing a payroll formula gives: the formula as written (originalCode), the same text with
 * every item and function named by its unique code (uniqueKeyCode), the expression the calculation
 * service runs (executeCode), and the unique codes the formula depends on, by kind.
 */
package kd.swc.hsas.common.formula.vo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class FormulaInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String originalCode;
    private String uniqueKeyCode;
    private String executeCode;
    private final Set<String> fcUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> slUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> bsUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> spUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> dmUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> acUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> sdUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> sdpUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> ftUniqueCodeSet = new LinkedHashSet<>();
    private final Set<String> bspUniqueCodeSet = new LinkedHashSet<>();

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    /** Functions. */
    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    /** Salary items. */
    public Set<String> getSlUniqueCodeSet() {
        return slUniqueCodeSet;
    }

    /** Business items. */
    public Set<String> getBsUniqueCodeSet() {
        return bsUniqueCodeSet;
    }

    /** Support items. */
    public Set<String> getSpUniqueCodeSet() {
        return spUniqueCodeSet;
    }

    /** Data grades. */
    public Set<String> getDmUniqueCodeSet() {
        return dmUniqueCodeSet;
    }

    /** Accumulators. */
    public Set<String> getAcUniqueCodeSet() {
        return acUniqueCodeSet;
    }

    /** Standard (salary adjustment) items. */
    public Set<String> getSdUniqueCodeSet() {
        return sdUniqueCodeSet;
    }

    /** Adjustment properties, as "<standard item>_@_<property>". */
    public Set<String> getSdpUniqueCodeSet() {
        return sdpUniqueCodeSet;
    }

    /** Fetch items. */
    public Set<String> getFtUniqueCodeSet() {
        return ftUniqueCodeSet;
    }

    /** Business item properties. */
    public Set<String> getBspUniqueCodeSet() {
        return bspUniqueCodeSet;
    }
}
