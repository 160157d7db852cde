/*
 * Declares the callbacks a report-specific handler supplies to the display-scheme forms: the left
 * tree's column data, the right side's default columns, extra field values for added columns,
 * boolean hooks checked before adding columns and before saving, and a hook after a scheme is
 * deleted. Only closing the edit tab and rptCode have defaults.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

public interface ISalaryReportSchemeHandler {
    /**
     * displayScheLeftTreeFormEdit左边实际数据列
     */
    List<RptDisplayColumnEntity> getLeftTreeDataList();

    /**
     * displayScheRightFormEdit右边的默认列
     */
    List<RptDisplayColumnEntity> getDefaultColumns();

    /**
     * displayScheLeftTreeFormEdit保存之前
     */
    boolean beforeDoSaveOperation();

    /**
     * displayScheLeftTreeFormEdit添加 列时额外字段
     */
    Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rptDisplayColumnEntity);

    /**
     * displayScheLeftTreeFormEdit选中某些列添加时
     */
    boolean beforeAddColumns(List<RptDisplayColumnEntity> columnList);

    /**
     * 从HsasDisplayScheme删除时
     */
    void afterDeleteDisplaySchema(String displaySchemeId);

    /**
     * 关闭显示方案编辑页签
     */
    default void afterClosedCallBack(ClosedCallBackEvent evt) {

    }

    /**
     * 获取报表编码
     */
    String getReportFormId();

    /**
     * 所属类型
     */
    default int rptCode() {
        // Implementations that do not override this report type code get 0.
        return 0;
    }

}
