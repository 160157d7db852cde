package kd.swc.hsas.formplugin.web.report;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 废弃了。
 */
@Deprecated
public final class SalaryDetailRptSchemePlugin extends AbstractFormPlugin {
}
