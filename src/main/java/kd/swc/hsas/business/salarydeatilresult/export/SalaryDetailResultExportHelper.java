/*
 * Writes the salary detail result export sheet: a few rows about the task, the header row and
 * the data rows, with item cells typed and formatted by the item's data type, scale and
 * currency sign. Column widths found while writing are kept in the caller's map by column index.
 */
package kd.swc.hsas.business.salarydeatilresult.export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class SalaryDetailResultExportHelper {
    private static final String MODULE = "swc-hsas-business";
    private static final int MIN_WIDTH = 10 * 256;

    /**
     * Writes the task's name, payroll group, period and payroll date as label and value rows
     * from rowIndex on, and returns the row after them.
     */
    public int writeAbstractRows(SXSSFSheet sheet, DynamicObject taskInfo, Map<Integer, Integer> columnWidthMap, int rowIndex) {
        Object[][] rows = {
            {ResManager.loadKDString("核算任务", "SalaryDetailResultExportHelper_0", MODULE, new Object[0]), taskInfo.getString("name")},
            {ResManager.loadKDString("薪资核算组", "SalaryDetailResultExportHelper_1", MODULE, new Object[0]), taskInfo.getString("payrollgroupv.name")},
            {ResManager.loadKDString("期间", "SalaryDetailResultExportHelper_2", MODULE, new Object[0]), taskInfo.getString("period.name")},
            {ResManager.loadKDString("薪资所属日期", "SalaryDetailResultExportHelper_3", MODULE, new Object[0]), formatValue(taskInfo.get("payrolldate"))}};
        for (Object[] values : rows) {
            SXSSFRow row = sheet.createRow(rowIndex++);
            for (int i = 0; i < values.length; i++) {
                String text = values[i] == null ? "" : String.valueOf(values[i]);
                row.createCell(i).setCellValue(text);
                widen(columnWidthMap, i, text);
            }
        }
        return rowIndex;
    }

    /**
     * Writes the header captions at rowIndex and returns the row after it.
     */
    public int write2ExportHead(SXSSFSheet sheet, Map<String, String> headers, Map<String, Map<String, Object>> gridItemInfo,
                                Map<Integer, Integer> columnWidthMap, int rowIndex) {
        SXSSFRow row = sheet.createRow(rowIndex);
        int column = 0;
        for (String caption : headers.values()) {
            String text = caption == null ? "" : caption;
            row.createCell(column).setCellValue(text);
            widen(columnWidthMap, column, text);
            column++;
        }
        return rowIndex + 1;
    }

    /**
     * Writes one row per data map from rowIndex on, in header order. Item cells are typed and
     * styled by the item; cellStyleMap, when given, shares styles between calls. Nothing is
     * written when onlyHead is set.
     */
    public void write2ExportContent(SXSSFSheet sheet, int rowIndex, Map<String, CellStyle> cellStyleMap,
                                    SXSSFWorkbook workbook, List<Map<String, Object>> data, Map<String, String> headers,
                                    Map<String, Map<String, Object>> gridItemInfo, Map<Integer, Integer> columnWidthMap,
                                    boolean onlyHead) {
        if (onlyHead || data == null) {
            return;
        }
        Map<String, CellStyle> styles = cellStyleMap == null ? new HashMap<>(16) : cellStyleMap;
        SXSSFWorkbook wb = workbook == null ? sheet.getWorkbook() : workbook;
        List<String> keys = new ArrayList<>(headers.keySet());
        for (Map<String, Object> rowData : data) {
            SXSSFRow row = sheet.createRow(rowIndex++);
            for (int column = 0; column < keys.size(); column++) {
                String key = keys.get(column);
                Object value = rowData.get(key);
                SXSSFCell cell = row.createCell(column);
                Map<String, Object> itemInfo = getItemInfo(gridItemInfo, key);
                if (itemInfo == null) {
                    String text = formatValue(value);
                    cell.setCellValue(text);
                    widen(columnWidthMap, column, text);
                    continue;
                }
                String dataType = (String) itemInfo.get("dataType");
                String sign = (String) rowData.get(key + "_sign");
                Integer scale = (Integer) itemInfo.get("scale");
                boolean isNeedConvert = (scale != null && scale > 12) || (sign != null && sign.contains("#"));
                String styleKey = getCellStyleKey(itemInfo, sign);
                CellStyle style = styles.computeIfAbsent(styleKey, k -> getDefaultCellStyle(itemInfo, sign, wb));
                parseCellValue(cell, value, dataType, isNeedConvert, sign, scale, (Long) itemInfo.get("dataroundId"));
                cell.setCellStyle(style);
                widen(columnWidthMap, column, formatValue(value));
            }
        }
    }

    /**
     * One map per header column with "key", "name" and, for items, "dataType".
     */
    public List<Map<String, String>> HeadMapToListMap(Map<String, String> headers, Map<String, Map<String, Object>> gridItemInfo) {
        List<Map<String, String>> headList = new ArrayList<>(headers.size());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            Map<String, String> head = new HashMap<>(4);
            head.put("key", entry.getKey());
            head.put("name", entry.getValue());
            Map<String, Object> itemInfo = getItemInfo(gridItemInfo, entry.getKey());
            if (itemInfo != null) {
                head.put("dataType", (String) itemInfo.get("dataType"));
            }
            headList.add(head);
        }
        return headList;
    }

    /**
     * Width in sheet units for a text: two units per CJK character, one for others, at least
     * ten characters.
     */
    public static int getColumnWidth(String text) {
        int units = 0;
        for (char c : text.toCharArray()) {
            units += c > 0x2E80 ? 2 : 1;
        }
        return Math.max(MIN_WIDTH, (units + 2) * 256);
    }

    /**
     * The item whose unique code is the column key, or null for person columns.
     */
    public static Map<String, Object> getItemInfo(Map<String, Map<String, Object>> gridItemInfo, String key) {
        return gridItemInfo == null ? null : gridItemInfo.get(key);
    }

    public static String getCellStyleKey(Map<String, Object> itemInfo, String sign) {
        if (itemInfo == null) {
            return "text_" + sign;
        }
        return itemInfo.get("dataType") + "_" + itemInfo.get("scale") + "_" + sign;
    }

    /**
     * Right-aligned style; numbers and amounts get a format with the item's scale, amounts
     * with the sign in front.
     */
    public static CellStyle getDefaultCellStyle(Map<String, Object> itemInfo, String sign, SXSSFWorkbook wb) {
        CellStyle style = wb.createCellStyle();
        if (itemInfo == null) {
            return style;
        }
        Object dataType = itemInfo.get("dataType");
        if ("amount".equals(dataType) || "num".equals(dataType)) {
            Integer scale = (Integer) itemInfo.get("scale");
            StringBuilder format = new StringBuilder("#,##0");
            if (scale != null && scale > 0) {
                format.append('.');
                for (int i = 0; i < Math.min(scale, 12); i++) {
                    format.append('0');
                }
            }
            String prefix = "amount".equals(dataType) && sign != null && !sign.contains("#") ? "\"" + sign + "\"" : "";
            style.setDataFormat(wb.createDataFormat().getFormat(prefix + format));
            style.setAlignment(org.apache.poi.ss.usermodel.HorizontalAlignment.RIGHT);
        }
        return style;
    }

    /**
     * Puts the value into the cell: numbers and amounts as numbers rounded to the scale, or as
     * text with the sign when they need converting; dates and others as text.
     */
    public static void parseCellValue(SXSSFCell cell, Object value, String dataType, boolean isNeedConvert,
                                      String sign, Integer scale, Long dataRoundId) {
        if (value == null) {
            return;
        }
        if (("amount".equals(dataType) || "num".equals(dataType)) && value instanceof BigDecimal) {
            BigDecimal number = (BigDecimal) value;
            if (scale != null) {
                number = number.setScale(scale, RoundingMode.HALF_UP);
            }
            if (isNeedConvert) {
                String text = number.toPlainString();
                cell.setCellValue(sign == null ? text : sign.replace("#", "") + text);
            } else {
                cell.setCellValue(number.doubleValue());
            }
            return;
        }
        cell.setCellValue(formatValue(value));
    }

    public static CellType getCellType(String dataType, boolean isNeedConvert) {
        if (("amount".equals(dataType) || "num".equals(dataType)) && !isNeedConvert) {
            return CellType.NUMERIC;
        }
        return CellType.STRING;
    }

    private static String formatValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }

    private static void widen(Map<Integer, Integer> columnWidthMap, int column, String text) {
        int width = getColumnWidth(text);
        columnWidthMap.merge(column, width, Math::max);
    }
}
