/*
 * Backs the modal dialog in which a user picks a new withhold month, a withhold type and a payroll
 * group. When the payroll group picker opens, its list is limited to audited, enabled,
 * current-version groups, and also to the organisations the user may act for. When OK is clicked,
 * the user's right to the "changgewithholddate" operation on insurance data is checked first. If
 * the check passes, the three values go back to the parent view as a string map and the dialog
 * closes.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

public final class ChangeWithholdDatePlugin extends SWCBaseFormPlugin implements BeforeF7SelectListener {

    private static final String PAY_ROLL_GROUP = "payrollgroup";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        // The picker listener is registered only on the payroll group field, so the switch in
        // beforeF7Select has to match this same key.
        BasedataEdit payrollGroup = this.getControl(PAY_ROLL_GROUP);
        payrollGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        final String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case PAY_ROLL_GROUP:
                // Status "C", enable "1" and the current-version flag apply to every open of the
                // picker, whatever the permission lookup below returns.
                QFilter qFilter = new QFilter("status", "=", "C");
                qFilter.and("enable", "=", "1");
                qFilter.and("iscurrentversion", "=", true);
                String permissionOfDataEntityOperate = SWCPermissionServiceHelper.getPermissionOfDataEntityOperate("hsas_insurancedata", "changgewithholddate");
                // The organisation limit is added only when a permission item is bound to the
                // operation; if the lookup is empty, the picker shows all groups that pass the
                // base filter.
                if (!SWCStringUtils.isEmpty(permissionOfDataEntityOperate)) {
                    HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_insurancedata", permissionOfDataEntityOperate);
                    // A null result, or a result that grants every organisation, adds no org
                    // clause; otherwise only groups whose org is in the permitted id list are
                    // offered.
                    if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                        qFilter.and("org", "in", hasPermOrgs);
                    }
                }
                event.getCustomQFilters().add(qFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "donothing_ok":
                String entityName = EntityMetadataCache.getDataEntityType("hsas_insurancedata").getDisplayName().getLocaleValue();
                String permissionOfDataEntityOperate = SWCPermissionServiceHelper.getPermissionOfDataEntityOperate("hsas_insurancedata", "changgewithholddate");
                // With no permission item bound, the OK click returns early: nothing is sent to
                // the parent and the dialog stays open.
                if (SWCStringUtils.isEmpty(permissionOfDataEntityOperate)) {
                    return;
                }
                String permItemName = PayrollTaskHelper.getPermItemName(permissionOfDataEntityOperate);
                // The check runs for the current request's user, against the same app id and
                // entity used by the picker filter. On failure the message names the entity's
                // display name and the permission item's name.
                boolean hasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_insurancedata", permissionOfDataEntityOperate);
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“{0}”的“{1}”权限，请联系管理员。", "ChangeWithholdDatePlugin_1", "swc-hsas-formplugin", new Object[]{entityName, permItemName}));
                    return;
                }
                // A true result from this check also stops the flow, leaving the dialog open
                // without returning data.
                boolean ischanged = SWCPermissionServiceHelper.checkCancelDataRight(this.getView());
                if (ischanged) {
                    return;
                }
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                Date withholddate = dataEntity.getDate("withholddate");
                String withholdtype = dataEntity.getString("withholdtype");
                // The group is sent as its id read into a string, not as the object, so the parent
                // can pass it straight into an operation option.
                String payrollGroup = dataEntity.getString("payrollgroup.id");
                Map<String, String> data = new HashMap<>(16);
                // Only year and month survive the format, so any day chosen on the date field is
                // dropped; a March date becomes its year followed by "-03".
                data.put("withholddate", SWCDateTimeUtils.format(withholddate, "yyyy-MM"));
                data.put("withholdtype", withholdtype);
                data.put("payrollgroup", payrollGroup);
                // Keys withholddate, withholdtype and payrollgroup must match what the parent's
                // closed callback reads; closing after returning is what fires that callback.
                this.getView().returnDataToParent(data);
                this.getView().close();
                break;
            default:
                break;
        }
    }

}
