/*
 * Helper of the attendance business data pages: the permission filter of the attendance business
 * item picker, the assignment lookup, the embedded history list, and the conditions rebuilt from
 * the serialized search map that the history query form caches for its list.
 */
package kd.swc.hsas.business.attbizdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class AttBizDataListHelper {

    /**
     * Limits attendance business items to the orgs the user holds the permission item for on the
     * entity; a user with all-org permission gets a condition that always holds.
     */
    public QFilter getAttBizDataBizItemFilter(String appId, String entityId, String permItemId) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(appId, entityId, permItemId);
        if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        return SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attbizitem", permOrgs.getHasPermOrgs(), true);
    }

    /**
     * Assignment records (hrpi_empposorgrel) matching the filters, with their ids.
     */
    public DynamicObjectCollection getEmpPosOrgRel(QFilter[] filters) {
        return new SWCDataServiceHelper("hrpi_empposorgrel").queryOriginalCollection("id,employee.id", filters);
    }

    /**
     * Opens the list of billFormId with the list form formId in the given container of the view
     * and returns the page id of the opened list.
     */
    public static String openPopPage(String billFormId, String formId, String targetKey, ShowType showType,
            IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.getOpenStyle().setTargetKey(targetKey);
        view.showForm(parameter);
        return parameter.getPageId();
    }

    /**
     * Rebuilds the search conditions from the Base64 map: assignments, items, usage count, bill
     * status (",A,B" form) and the attendance range, which matches records whose attendance
     * period overlaps [attstartdate, attenddate).
     */
    @SuppressWarnings("unchecked")
    public List<QFilter> getAttBizdataFilterList(String allFilterListStr) {
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(allFilterListStr);
        List<QFilter> filters = new ArrayList<>(6);
        Object empPosOrgRel = map.get("empposorgrel");
        if (empPosOrgRel instanceof Collection) {
            filters.add(new QFilter("empposorgrel.id", "in", empPosOrgRel));
        }
        Object attBizItem = map.get("attbizitem");
        if (attBizItem instanceof Collection) {
            filters.add(new QFilter("attbizitem.id", "in", attBizItem));
        }
        Object usageCount = map.get("usagecountoption");
        if (usageCount != null) {
            filters.add(new BizDataHelper().buildUsageCountOptionFilter(usageCount));
        }
        Object billStatus = map.get("billstatus");
        if (billStatus != null) {
            List<String> statuses = new ArrayList<>(4);
            for (String status : String.valueOf(billStatus).split(",")) {
                if (!status.trim().isEmpty()) {
                    statuses.add(status.trim());
                }
            }
            filters.add(new QFilter("billstatus", "in", statuses));
        }
        Date start = (Date) map.get("attstartdate");
        Date end = (Date) map.get("attenddate");
        if (start != null && end != null) {
            filters.add(new QFilter("attstartdate", "<", end));
            filters.add(new QFilter("attenddate", ">=", start));
        }
        return filters;
    }
}
