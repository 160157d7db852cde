/*
 * Formats the filename column of the bank offer template list. For each packaged cell whose column
 * key is filename, the raw row value is passed through BankOfferHelper.extractMessage with the
 * flags false and true, and the result becomes the displayed value. Cells in other columns are
 * left unformatted.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @description 银行报盘模板列表，格式化文件名列
 */
public final class BankOfferTplList extends SWCDataBaseList {

    @Override
    public void packageData(PackageDataEvent event) {
        setFileName(event);
    }

    private void setFileName(PackageDataEvent event) {
        String fieldKey = ((ColumnDesc)event.getSource()).getFieldKey();
        if (StringUtils.equals(fieldKey, "filename")) {
            String fileName = event.getRowData().getString("filename");
            event.setFormatValue(BankOfferHelper.extractMessage(fileName, false, true));
        }
    }
}
