package kd.swc.hsas.formplugin.web.cal;

import kd.bos.base.AbstractBasePlugIn;

/**
 * 显示设置编辑插件
 *
 */
public final class HSASDisplaySettingEdit extends AbstractBasePlugIn {

}
