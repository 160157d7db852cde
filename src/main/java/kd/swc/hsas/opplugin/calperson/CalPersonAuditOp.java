/*
 * Service plug-in of the audit and unaudit operations of calculation persons (hsas_calperson
 * donothing_audit / donothing_unaudit). Audit takes calculated persons to audited (calstatus "14");
 * unaudit takes audited persons back to calculated, or to tax calculated when the task's rule
 * calculates tax. Persons in any other state are refused with the reason.
 */
package kd.swc.hsas.opplugin.calperson;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * The validator refuses rows whose state does not fit the operation. The transaction then sets the
 * new calstatus on the rows it receives and saves them in one call.
 */
public class CalPersonAuditOp extends AbstractOperationServicePlugIn {
    /**
     * The three state codes that count as calculated; audit accepts any of them. Unaudit sends a
     * person back to TAX_CALED or ALL_CALED, never to CALED.
     */
    private static final List<String> CALED = Arrays.asList(CalStateEnum.ALL_CALED.getCode(),
        CalStateEnum.TAX_CALED.getCode(), CalStateEnum.CALED.getCode());

    /**
     * Every operation key other than the audit key is handled as unaudit, both in the validator
     * and in the transaction.
     */
    private static boolean isAudit(String operateKey) {
        return CalPersonOperationEnum.OP_AUDIT.getOperationKey().equals(operateKey);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Worked out once per validation because every row shares the operation key.
                boolean audit = isAudit(getOperateKey());
                for (ExtendedDataEntity entity : getDataEntities()) {
                    String state = entity.getDataEntity().getString("calstatus");
                    // A null calstatus matches neither branch's accepted codes, so such a row is
                    // refused for both audit and unaudit.
                    if (audit && !CALED.contains(state)) {
                        addErrorMessage(entity, ResManager.loadKDString("仅能审核核算状态为“已计算”的核算记录。",
                            "CalPersonAuditOp_0", "swc-hsas-opplugin"));
                    } else if (!audit && !CalStateEnum.AUDIT.getCode().equals(state)) {
                        addErrorMessage(entity, ResManager.loadKDString("仅能反审核核算状态为“已审核”的核算记录。",
                            "CalPersonAuditOp_1", "swc-hsas-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] persons = e.getDataEntities();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Ends up holding the ids of persons whose task's rule version has tax calculation on.
        // Only unaudit reads it.
        Set<Long> taxCalIds = new HashSet<>(persons.length);
        // Reads opentaxcal through the caltask.calrulev path in one query for all ids, rather than
        // from the in-memory rows.
        for (DynamicObject row : helper.queryOriginalCollection("id,caltask.calrulev.opentaxcal",
            new QFilter[] {new QFilter("id", "in", Arrays.stream(persons).map(DynamicObject::getPkValue).toArray())})) {
            // Only the string "1" turns tax calculation on; any other value, including null, leads
            // to ALL_CALED on unaudit.
            if ("1".equals(row.getString("caltask.calrulev.opentaxcal"))) {
                taxCalIds.add(row.getLong("id"));
            }
        }
        for (DynamicObject person : persons) {
            // Example: on unaudit, a person whose rule has opentaxcal "1" goes to TAX_CALED and
            // any other person goes to ALL_CALED. On audit, every person goes to AUDIT.
            person.set("calstatus", isAudit(e.getOperationKey()) ? CalStateEnum.AUDIT.getCode()
                : taxCalIds.contains(person.getLong("id")) ? CalStateEnum.TAX_CALED.getCode() : CalStateEnum.ALL_CALED.getCode());
        }
        // All persons are saved together with their new calstatus.
        helper.save(persons);
    }
}
