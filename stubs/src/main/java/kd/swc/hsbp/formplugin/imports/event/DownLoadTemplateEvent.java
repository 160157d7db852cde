// Stand-in for the payroll library's event before the written template is downloaded: its workbook.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class DownLoadTemplateEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final SXSSFWorkbook wb;

    public DownLoadTemplateEvent(Object source, SXSSFWorkbook wb) {
        super(source);
        this.wb = wb;
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }
}
