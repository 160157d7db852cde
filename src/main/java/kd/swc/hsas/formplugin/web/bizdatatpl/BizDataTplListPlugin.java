package kd.swc.hsas.formplugin.web.bizdatatpl;

import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 描述：业务数据模板列表插件
 */
public final class BizDataTplListPlugin extends SWCDataBaseList {
}
