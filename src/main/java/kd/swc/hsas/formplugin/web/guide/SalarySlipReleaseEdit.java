package kd.swc.hsas.formplugin.web.guide;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Description: 工资条发布编辑插件
 */
public final class SalarySlipReleaseEdit extends SWCDataBaseEdit {
}
