package kd.swc.hsas.formplugin.web.report;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 显示方案管理
 **/
public final class DisplaySchemeEditPlugin extends AbstractFormPlugin {



}
