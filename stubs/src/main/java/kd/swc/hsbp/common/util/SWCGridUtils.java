// Stand-in for the payroll library's grid helper: styles a cell of an entry grid on the client.
package kd.swc.hsbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public final class SWCGridUtils {
    private SWCGridUtils() {
    }

    /** Sets the fore colour of one cell. */
    public static void setGridStyle(IClientViewProxy proxy, String entryKey, int rowIndex, String fieldKey,
        String foreColor) {
        Map<String, Object> style = new LinkedHashMap<>();
        style.put("row", rowIndex);
        style.put("field", fieldKey);
        style.put("fc", foreColor);
        proxy.addAction("setCellStyle " + entryKey, style);
    }
}
