package kd.swc.hsas.formplugin.web.bankoffer;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

/**
 * 银行报盘模板汇总编辑表单插件类
 */
public final class BankOfferTplSummaryEdit extends SWCHisBaseDataSummaryEdit {
}
