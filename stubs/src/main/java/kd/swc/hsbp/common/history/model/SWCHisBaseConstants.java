// Stand-in for the payroll library's history model constants: the data statuses of versions in
// force ("1" effective, "2" expired; "0" waiting and "-1" temporary are not).
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public final class SWCHisBaseConstants {
    private SWCHisBaseConstants() {
    }

    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
