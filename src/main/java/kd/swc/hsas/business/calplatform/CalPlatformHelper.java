/*
 * Helpers of the calculation platform (the payroll workbench): the message page shown in a panel
 * that has nothing to show, the result template picker opened from a check card, and the system
 * fields of a platform configuration record.
 */
package kd.swc.hsas.business.calplatform;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class CalPlatformHelper {

    /** Form that shows one message in its cardname label (EmptyPagePulgin). */
    public static final String EMPTY_PAGE_FORM = "hsas_emptypage";

    /** The empty page with the message, embedded in the container targetKey. */
    public static FormShowParameter getEmptyPage(String message, String targetKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EMPTY_PAGE_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCustomParam("message", message);
        return showParameter;
    }

    /**
     * Lets the user pick one of the payroll group's enabled result templates for the task's
     * flagged persons. The task, persons and group are kept under tplpageid in the view's page
     * cache, where the close callback of the picker finds them.
     */
    public static void dealCalReslutTpl(Long payRollGroupId, Long taskId, Object personList, IFormView view,
        CloseCallBack callBack) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("taskid", taskId);
        params.put("personlist", personList);
        params.put("payrollgroupid", payRollGroupId);
        view.getPageCache().put("tplpageid", JSON.toJSONString(params));

        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("hsas_calresulttpl");
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getListFilterParameter().setFilter(filter);
        showParameter.setCloseCallBack(callBack);
        view.showForm(showParameter);
    }

    /** Stamps modifier and modify time, and for a new record (isUpdate false) creator and create time. */
    public static void setSystemFieldValue(DynamicObject dynamicObject, boolean isUpdate) {
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (!isUpdate) {
            dynamicObject.set("creator", userId);
            dynamicObject.set("createtime", now);
        }
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifytime", now);
    }
}
