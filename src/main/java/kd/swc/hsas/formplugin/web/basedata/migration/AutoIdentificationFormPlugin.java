/*
 * Reads header names from an uploaded .xlsx file and returns them to the parent form as migration
 * column names. The confirm operation is intercepted in beforeDoOperation. It validates the start
 * column letters and the 1-based row, picks the first attachment that is neither uploading nor
 * canceled, and passes its URL to parseExcelColumnNames. That method opens the file through the
 * temp file cache and reads only one row of the first sheet, from the start column rightwards.
 * Each cell goes through getCellStringValue, and letterToIndex turns the column letters into a
 * 0-based index. Non-empty trimmed names go back through returnDataToParent and the page closes,
 * while any failure keeps the page open and shows a notification.
 */
package kd.swc.hsas.formplugin.web.basedata.migration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Description: 数据迁移Excel列名自动识别表单插件
 */
public class AutoIdentificationFormPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(AutoIdentificationFormPlugin.class);

    private static final String KEY_ATTACHMENT = "attachmentpanelap";
    private static final String KEY_START_COLUMN = "startcolumn";
    private static final String KEY_ROW_INDEX = "recognizerow";
    /**
     * Only this operate key starts recognition; every other operation passes through
     * beforeDoOperation untouched.
     */
    private static final String KEY_CONFIRM = "donothing_confirm";

    /**
     * 新建数据，初始化Excel识别起始列和识别行
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 识别起始列（默认A列）
        this.getModel().setValue(KEY_START_COLUMN, "A");
        // 识别行（默认第1行）
        this.getModel().setValue(KEY_ROW_INDEX, 1);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        if (!KEY_CONFIRM.equals(opKey)) {
            return;
        }
        // The standard confirm operation is always cancelled, so all of the work happens here.
        // Every early return below leaves the page open with a notification.
        args.setCancel(true);

        // 1. 校验参数
        // 1.1 获取识别起始列，必填，校验必须是字母
        String startColumn = (String) this.getModel().getValue(KEY_START_COLUMN);
        if (SWCStringUtils.isEmpty(startColumn)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请填写Excel识别起始列。", "AutoIdentificationFormPlugin_1",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // The value is trimmed and upper-cased before the letter check, so " aa " is accepted as
        // "AA". Values such as "A1" or "1" fail the check.
        startColumn = startColumn.trim().toUpperCase();
        if (!startColumn.matches("[A-Z]+")) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "Excel识别起始列只能填写列字母（如 A、B、AA）。", "AutoIdentificationFormPlugin_2",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 1.2 获取识别行，必填，校验必须为正整数
        Object rowIndexObj = this.getModel().getValue(KEY_ROW_INDEX);
        if (rowIndexObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请填写Excel识别行。", "AutoIdentificationFormPlugin_3",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        int recognizeRow;
        try {
            // The model value is parsed through its string form, so text like "2.5" fails parseInt
            // and shows the must-be-integer tip.
            recognizeRow = Integer.parseInt(String.valueOf(rowIndexObj));
        } catch (NumberFormatException e) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "Excel识别行必须为整数。", "AutoIdentificationFormPlugin_4",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        if (recognizeRow <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "Excel识别行必须大于0。", "AutoIdentificationFormPlugin_5",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 2. 获取Excel附件
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(KEY_ATTACHMENT);
        if (attachmentPanel == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "附件面板控件未找到，请联系管理员。", "AutoIdentificationFormPlugin_6",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // getAttachmentData returns a list of maps carrying status and url keys; only entries that
        // are not still uploading or canceled count as uploaded.
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(attachmentData)) {
            // 过滤上传中和已取消的附件
            final List<Map<String, Object>> filteredAttachmentData = attachmentData.stream()
                    .filter(att -> !"uploading".equals(att.get("status"))
                            && !"canceled".equals(att.get("status")))
                    .collect(Collectors.toList());
            attachmentData = filteredAttachmentData;
        }
        if (CollectionUtils.isEmpty(attachmentData)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先上传需要识别的Excel文件。", "AutoIdentificationFormPlugin_7",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 获取附件URL
        String url = null;
        // Only the first remaining attachment is used; any further files are ignored.
        Object urlObj = attachmentData.get(0).get("url");
        if (urlObj != null) {
            url = String.valueOf(urlObj);
        }
        if (SWCStringUtils.isEmpty(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "无法获取附件地址，请重新上传文件。", "AutoIdentificationFormPlugin_8",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 3. 解析Excel，获取指定行的列名
        List<String> columnNameList;
        try {
            // parseExcelColumnNames wraps every error, including a missing stream or a non-.xlsx
            // file, in a KDBizException. That exception is caught here, logged and shown as the
            // format error.
            columnNameList = parseExcelColumnNames(url, startColumn, recognizeRow);
        } catch (Exception ex) {
            LOGGER.error("AutoIdentificationFormPlugin: Excel解析失败", ex);
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "Excel文件解析失败，请确认文件格式正确（仅支持.xlsx）。", "AutoIdentificationFormPlugin_9",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 4. 未识别到内容时提示
        if (columnNameList == null || columnNameList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "未在指定行列中识别到任何内容，请检查识别起始列和识别行的配置。", "AutoIdentificationFormPlugin_10",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 5. 返回识别结果，关闭当前页面
        this.getView().returnDataToParent(columnNameList);
        this.getView().close();
    }

    /**
     * 解析Excel文件，从指定起始列和行开始读取单元格内容作为列名
     *
     * @param url         附件URL
     * @param startColumn 识别起始列（字母）
     * @param recognizeRow 识别行（1-based）
     * @return 识别到的列名列表
     */
    private List<String> parseExcelColumnNames(String url, String startColumn, int recognizeRow) {
        // 起始列字母转索引（A=0, B=1, ..., Z=25, AA=26, ...）
        int startColumnIndex = letterToIndex(startColumn);
        // 起始行索引（0-based）
        int rowIndex = recognizeRow - 1;

        List<String> result = new ArrayList<>();

        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // When the cache is null the stream is null too. The KDBizException thrown for it is
        // caught by the outer catch and rewrapped like any other error.
        try (InputStream in = (tempFileCache != null) ? tempFileCache.getInputStream(url) : null) {
            if (in == null) {
                throw new KDBizException("无法获取文件输入流");
            }
            // XSSFWorkbook reads only the .xlsx format; an .xls file throws here and ends as the
            // parse-failure notification.
            try (Workbook workbook = new XSSFWorkbook(in)) {
                Sheet sheet = workbook.getSheetAt(0);
                if (sheet == null) {
                    return result;
                }
                Row row = sheet.getRow(rowIndex);
                if (row == null) {
                    return result;
                }
                // In POI, getLastCellNum is one past the last cell index, or -1 for an empty row.
                // If the start column lies beyond it, the loop never runs and the result is empty.
                int lastCellNum = row.getLastCellNum();
                for (int colIndex = startColumnIndex; colIndex < lastCellNum; colIndex++) {
                    // RETURN_BLANK_AS_NULL returns blank cells as null, so they are skipped like
                    // missing ones.
                    Cell cell = row.getCell(colIndex, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                    if (cell != null) {
                        String cellValue = getCellStringValue(cell);
                        cellValue = (cellValue == null) ? "" : cellValue.trim();
                        if (SWCStringUtils.isNotEmpty(cellValue)) {
                            result.add(cellValue);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new KDBizException("Excel解析异常: " + ex.getMessage());
        }

        return result;
    }

    /**
     * 获取单元格字符串值
     */
    private String getCellStringValue(Cell cell) {
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                // A date-formatted number is rendered with LocalDateTime.toString, for example
                // "2021-05-01T00:00".
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getLocalDateTimeCellValue().toString();
                }
                // 避免数字转字符串时出现科学计数法
                double numVal = cell.getNumericCellValue();
                // Whole numbers are cast to long so that 3.0 becomes "3" and 1.0E10 becomes
                // "10000000000"; 2.5 stays "2.5". Infinity is excluded from the cast and falls
                // through to String.valueOf.
                if (numVal == Math.floor(numVal) && !Double.isInfinite(numVal)) {
                    return String.valueOf((long) numVal);
                }
                return String.valueOf(numVal);
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                // The cached string result is tried first. If the formula yields a number,
                // getStringCellValue throws and the cached number is printed with String.valueOf,
                // so 3 shows as "3.0".
                try {
                    return cell.getStringCellValue();
                } catch (Exception e) {
                    switch (cell.getCachedFormulaResultType()) {
                        case NUMERIC:
                            return String.valueOf(cell.getNumericCellValue());
                        case BOOLEAN:
                            return String.valueOf(cell.getBooleanCellValue());
                        default:
                            return "";
                    }
                }
            // Blank, error and other cell types yield "", which the caller drops after trimming.
            default:
                return "";
        }
    }

    /**
     * 字母转列索引（A=0, B=1, ..., Z=25, AA=26, AB=27, ...）
     */
    private int letterToIndex(String columnLetter) {
        int result = 0;
        for (int i = 0; i < columnLetter.length(); i++) {
            // The letters are treated as base 26 with digits 1 to 26. For "AB": A gives 0*26+1 =
            // 1, then B gives 1*26+2 = 28, and subtracting 1 returns index 27.
            result = result * 26 + (columnLetter.charAt(i) - 'A' + 1);
        }
        return result - 1;
    }
}
