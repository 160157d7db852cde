/*
 * Default no-op implementation of the accumulation-result import extension point, which only logs
 * that beforeHandleData was called and leaves the event arguments unchanged.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.business.extpoint.payroll.IAccResultImportExtPlugin;
import kd.sdk.swc.hsas.common.events.accresult.BeforeHandleAccResultImportDataEventArgs;

/**
 * 累加结果导入扩展类
 */
public class DefaultAccResultImportExtPlugin implements IAccResultImportExtPlugin {

    private static final Log log = LogFactory.getLog(DefaultAccResultImportExtPlugin.class);

    @Override
    public void beforeHandleData(BeforeHandleAccResultImportDataEventArgs evt) {
        //扩展逻辑
        log.info("method beforeHandleData called");
    }
}
