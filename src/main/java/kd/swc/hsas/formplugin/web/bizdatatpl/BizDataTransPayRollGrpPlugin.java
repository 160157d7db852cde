/*
 * A list plugin that adds nothing beyond SWCDataBaseList behaviour.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class BizDataTransPayRollGrpPlugin extends SWCDataBaseList {
}
