/*
 * A history list view that takes all of its behaviour from SWCBaseDataViewNewHisCommList
 * unchanged.
 */
package kd.swc.hsas.formplugin.web.file;

import kd.swc.hsas.formplugin.web.common.SWCBaseDataViewNewHisCommList;

public class SalaryFileEmpPosOrgRelViewNewHisList extends SWCBaseDataViewNewHisCommList {
}
