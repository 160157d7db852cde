package kd.swc.hsas.formplugin.web.bizdatatpl;

import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 描述：周期核定确认界面
 */
public final class RecurBizDataAuditConfirmPlugin extends SWCDataBaseList {
}
