// Stand-in for the payroll library's history data constants: the data states of versions still in use.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public final class SWCHisBaseConstants {
    private SWCHisBaseConstants() {
    }

    /** Version states that count as valid: in effect ("1") and future ("2"). */
    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
