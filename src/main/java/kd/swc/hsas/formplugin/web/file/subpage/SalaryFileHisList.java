package kd.swc.hsas.formplugin.web.file.subpage;

import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪资档案历史
 */
public class SalaryFileHisList extends SWCDataBaseList {

}
