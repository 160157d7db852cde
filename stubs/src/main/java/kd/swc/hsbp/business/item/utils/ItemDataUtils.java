// Stand-in for the payroll library's item data helpers: the rounding mode of a data rounding row
// (hsbs_dataround), whose number names the mode ("HALF_UP", "UP", "DOWN" ...); half up otherwise.
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class ItemDataUtils {
    private ItemDataUtils() {
    }

    public static RoundingMode getRoundingMode(Long dataRoundId) {
        DynamicObject round = dataRoundId == null ? null : Store.find("hsbs_dataround", dataRoundId);
        String number = round == null ? null : round.getString("number");
        for (RoundingMode mode : RoundingMode.values()) {
            if (mode.name().equalsIgnoreCase(number)) {
                return mode;
            }
        }
        return RoundingMode.HALF_UP;
    }

    /** Decimal places of a data precision row (hsbs_dataprecision); 2 when there is none. */
    public static int getScal(Long dataPrecisionId) {
        DynamicObject precision = dataPrecisionId == null ? null : Store.find("hsbs_dataprecision", dataPrecisionId);
        return precision == null ? 2 : precision.getInt("scale");
    }
}
