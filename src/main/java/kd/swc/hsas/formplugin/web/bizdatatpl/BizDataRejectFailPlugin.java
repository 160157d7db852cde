package kd.swc.hsas.formplugin.web.bizdatatpl;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 描述：驳回失败原因
 */
public final class BizDataRejectFailPlugin extends AbstractFormPlugin {
}
