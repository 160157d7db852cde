package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

/**
 * 薪酬发放账户配置 - 卡片
 */
public final class PaySalaryAccountConfigSummaryEdit extends SWCHisBaseDataSummaryEdit {

}
