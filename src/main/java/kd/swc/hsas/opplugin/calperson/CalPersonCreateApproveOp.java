/*
 * Service plug-in of the create approval bill operation of calculation persons (hsas_calperson
 * createapprove), run by HSASCalTableListApproveBillPlugin for one task with the option variables
 * it passes: the template (approveBillTplId, approveBillTplHisId), isAll or the picked persons
 * (calPersons, with errorCustomMsg as the reason for the others), isOnHold, and the task's org,
 * payroll group and the template dialog's pageId. A person goes on the bill when it is audited or
 * not passed in approval, its salary file is not abandoned, its pay is not stopped (nor held, unless
 * the template takes held persons) and no other live bill holds it; the others are refused with the
 * reason. The persons that pass make one new bill (hsas_approvebill), wait for approval (calstatus
 * "15"), and the bill number joins "approveBillNoSet" in the app cache of the dialog's page.
 */
package kd.swc.hsas.opplugin.calperson;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.CalPersonDTO;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The validator refuses unfit persons. beginOperationTransaction then puts every person it
 * receives on a single new bill, so all of those persons share one bill number.
 */
public class CalPersonCreateApproveOp extends AbstractOperationServicePlugIn {
    /**
     * Resource project under which every message of this class is loaded.
     */
    private static final String PROJECT = "swc-hsas-opplugin";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                OperateOption option = getOption();
                // A missing option falls back to "false". Boolean.parseBoolean gives true only for
                // "true", ignoring case.
                boolean isAll = Boolean.parseBoolean(option.getVariableValue("isAll", "false"));
                boolean isOnHold = Boolean.parseBoolean(option.getVariableValue("isOnHold", "false"));
                // Strips square brackets, whitespace and double quotes, then splits on commas. For
                // example, ["101", "102"] becomes {"101","102"}. An empty option gives a set
                // holding only "", which matches no person unless isAll is true.
                Set<String> picked = new HashSet<>(Arrays.asList(option.getVariableValue("calPersons", "").replaceAll("[\\[\\]\\s\"]", "").split(",")));
                // These ids are cast to Long for the bill lookup below, so the primary keys of the
                // rows must be Long values.
                List<Object> ids = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
                Map<Long, String> fileStatus = new HashMap<>(ids.size());
                // One query fetches the salary file status of every row. A person missing from the
                // result gets a null status, which passes the abandoned-file check.
                for (DynamicObject row : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,salaryfile.status",
                    new QFilter[] {new QFilter("id", "in", ids)})) {
                    fileStatus.put(row.getLong("id"), row.getString("salaryfile.status"));
                }
                // Ids of persons that ApproveBillService reports as already on an approval bill.
                Set<Long> onBill = ApproveBillService.queryApproveBillByCalPersonId(ids.stream().map(id -> (Long) id)
                    .collect(Collectors.toList())).stream().map(CalPersonDTO::getCalPersonId).collect(Collectors.toSet());
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject person = entity.getDataEntity();
                    // State checks come first. The not-picked reason applies only to a person who
                    // is otherwise eligible, so a state reason always wins over it.
                    String reason = reason(person, fileStatus.get(person.getLong("id")), isOnHold, onBill);
                    if (reason == null && !isAll && !picked.contains(person.getString("id"))) {
                        // A non-empty errorCustomMsg replaces the default not-selected message.
                        String custom = option.getVariableValue("errorCustomMsg", "");
                        reason = SWCStringUtils.isEmpty(custom)
                            ? ResManager.loadKDString("核算记录未选入审批单。", "CalPersonCreateApproveOp_5", PROJECT) : custom;
                    }
                    if (reason != null) {
                        // The reason is prefixed with the person's name and a full-width colon,
                        // for example "name：reason".
                        addErrorMessage(entity, MessageFormat.format("{0}：{1}", person.getString("name"), reason));
                    }
                }
            }
        });
    }

    /** Why the person cannot go on a bill, or null when it can. */
    private static String reason(DynamicObject person, String fileStatus, boolean isOnHold, Set<Long> onBill) {
        // onholdstatus is read as a string, so the enum codes below are compared through
        // String.valueOf.
        String state = person.getString("calstatus");
        String onHold = person.getString("onholdstatus");
        // Only AUDIT and APPROVALED_NOT_PASS persons may go on a bill; the checks run in order and
        // the first one that fails decides the message.
        if (!CalStateEnum.AUDIT.getCode().equals(state) && !CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(state)) {
            return ResManager.loadKDString("核算状态不为“审批不通过”或“已审核”。", "CalPersonCreateApproveOp_0", PROJECT);
        }
        // "E" is the salary file status that this check reports as abandoned.
        if ("E".equals(fileStatus)) {
            return ResManager.loadKDString("薪资档案已废弃。", "CalPersonCreateApproveOp_1", PROJECT);
        }
        // A stopped-pay person is refused whatever isOnHold says.
        if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHold)) {
            return ResManager.loadKDString("停缓发状态为“止”。", "CalPersonCreateApproveOp_2", PROJECT);
        }
        // Example: a held person with isOnHold false is refused here. With isOnHold true the same
        // person goes on to the existing-bill check.
        if (!isOnHold && String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHold)) {
            return ResManager.loadKDString("停缓发状态为“停”，审批单模板不含暂缓发放的核算记录。", "CalPersonCreateApproveOp_3", PROJECT);
        }
        if (onBill.contains(person.getLong("id"))) {
            return ResManager.loadKDString("核算记录已在其他审批单中。", "CalPersonCreateApproveOp_4", PROJECT);
        }
        return null;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = getOption();
        DynamicObject[] persons = e.getDataEntities();
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject bill = billHelper.generateEmptyDynamicObject();
        // One instant shared by createtime, modifytime and the default bill name.
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        String calTaskId = option.getVariableValue("calTaskId");
        bill.set("billno", CodeRuleHelper.getNumber(bill, option.getVariableValue("orgId")));
        bill.set("billname", new HSASCalApproveBillHelper().createDefaultBillName(option.getVariableValue("orgName"), now));
        // Each of these options must hold a number; Long.valueOf rejects anything else with
        // NumberFormatException, which stops the whole transaction.
        bill.set("org", Long.valueOf(option.getVariableValue("orgId")));
        bill.set("payrollgroup", Long.valueOf(option.getVariableValue("payrollgroupId")));
        bill.set("approvebilltpl", Long.valueOf(option.getVariableValue("approveBillTplId")));
        bill.set("approvebilltplv", Long.valueOf(option.getVariableValue("approveBillTplHisId")));
        bill.set("creator", userId);
        bill.set("modifier", userId);
        bill.set("createtime", now);
        bill.set("modifytime", now);
        bill.set("billstatus", "A");
        HSASCalApproveBillHelper.setCalTasks(bill, calTaskId);
        HSASCalApproveBillHelper.setPayRollGroups(bill,
            HSASCalApproveBillHelper.getPayRollGroupStrByTaskId(Collections.singleton(Long.valueOf(calTaskId))));
        // These sets count distinct employee numbers and distinct salary file numbers. For
        // example, three persons where two share an empnumber give totalpersonnum 2.
        Set<String> employees = new HashSet<>(persons.length);
        Set<String> files = new HashSet<>(persons.length);
        // Both numbers are re-read from storage in one query by id instead of from the operation's
        // rows.
        for (DynamicObject row : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,empnumber,salaryfile.number",
            new QFilter[] {new QFilter("id", "in", Arrays.stream(persons).map(DynamicObject::getPkValue).toArray())})) {
            employees.add(row.getString("empnumber"));
            files.add(row.getString("salaryfile.number"));
        }
        // Keeps cal table ids in first-seen order and drops repeats when several persons share one
        // calresultid.
        Set<Long> calTableIds = new LinkedHashSet<>(persons.length);
        for (DynamicObject person : persons) {
            DynamicObject entry = bill.getDynamicObjectCollection("calentryentity").addNew();
            // seq is the collection size after addNew, so entries are numbered 1, 2, 3 in the
            // order of persons.
            entry.set("seq", bill.getDynamicObjectCollection("calentryentity").size());
            entry.set("calpersonid", person.getLong("id"));
            entry.set("caltableid", person.getLong("calresultid"));
            calTableIds.add(person.getLong("calresultid"));
            // The state changes only in memory here; it is persisted later with the persons' save,
            // after the bill.
            person.set("calstatus", CalStateEnum.WAIT_APPROVALED.getCode());
        }
        bill.set("totalpersonnum", employees.size());
        bill.set("totalsalaryfilenum", files.size());
        // The bill is saved first so that its id exists for the item account update below.
        HSASCalApproveBillHelper.saveData(new DynamicObject[] {bill});
        // Item information is gathered from the collected cal tables, tied to the new bill's id,
        // and then written.
        ApproveBillAccountDTO account = ApproveBillService.getItemInfoInCalTable(calTableIds);
        account.setApproveBillId(bill.getLong("id"));
        ApproveBillService.updateItemAccountDy(account);
        new SWCDataServiceHelper("hsas_calperson").save(persons);
        // The set in the dialog page's cache is read, created if absent, extended and stored
        // again. Bill numbers from earlier runs on the same page therefore accumulate in creation
        // order.
        ISWCAppCache cache = SWCAppCache.get(option.getVariableValue("pageId"));
        Set<String> billNos = cache.get("approveBillNoSet", Set.class);
        billNos = billNos == null ? new LinkedHashSet<>() : billNos;
        billNos.add(bill.getString("billno"));
        // Putting the set back ensures the cached entry contains the new bill number.
        cache.put("approveBillNoSet", billNos);
    }
}
