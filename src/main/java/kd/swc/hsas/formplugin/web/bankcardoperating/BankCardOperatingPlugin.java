/*
 * Turns the view-bank-card operation on a salary-file list into opening a personal bank card list.
 * beforeDoOperation catches the operation key, runs viewBankCard and cancels the operation.
 * viewBankCard queries hsas_salaryfile to map the selected salary-file primary keys to their
 * employee ids. It then filters the hsbs_perbankcard list by those employees, shows it in a new
 * main tab and writes an operation log entry.
 */
package kd.swc.hsas.formplugin.web.bankcardoperating;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/***
 * 薪资档案列表：查看所选人员的银行卡
 */
public final class BankCardOperatingPlugin extends SWCDataBaseList {

    private static final String KEY_ID = "id";

    private static final String KEY_BILL_FORM_ID = "BillFormId";

    private static final String KEY_OP_VIEWBANKCARD = "donothing_viewbankcard";

    private static final String KEY_OP_IMPORTBANKCARD = "donothing_importbankcard";

    private static final String KEY_OP_BANKCARDIMPORTDETAILS = "donothing_bankcardimportdetails";

    private static final String KEY_OP_OPERATE_KEY = "OperateKey";

    private static final String KEY_EMPLOYEE_ID = "employee.id";

    private static final String KEY_BOS_LIST = "bos_list";

    private static final String KEY_BOS_IMPORTLOG = "bos_importlog";

    private static final String KEY_NAME = "name";

    private static final String KEY_BILLNO = "billno";

    private static final String KEY_SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    private static final String KEY_HRPI_PERBANKCARD = "hsbs_perbankcard";

    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_0 = "BankCardOperatingPlugin_0";
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_1 = "BankCardOperatingPlugin_1";
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_2 = "BankCardOperatingPlugin_2";
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_3 = "BankCardOperatingPlugin_3";
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_4 = "BankCardOperatingPlugin_4";
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_5 = "BankCardOperatingPlugin_5";
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_6 = "BankCardOperatingPlugin_6";
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_7 = "BankCardOperatingPlugin_7";
    private static final String KEY_IMPORT_PLUGIN = "ImportPlugin";
    private static final String KEY_LIST_NAME = "ListName";
    private static final String KEY_BANK_CARD_IMPORT_PERM_ID = "2=R54LBNB728";

    /**
     * Only the donothing_viewbankcard key is handled here; every other operation key passes
     * through untouched after the parent's handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case KEY_OP_VIEWBANKCARD:
                viewBankCard();
                // Cancelling after the list has been shown stops the platform from carrying on
                // with the operation itself, since all of its work is already done in
                // viewBankCard.
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    // 查看银行卡记录
    private void viewBankCard() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId(KEY_BOS_LIST);
        listShowParameter.setBillFormId(KEY_HRPI_PERBANKCARD);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("isUpdate", Boolean.TRUE);
        // 获取选中薪资档案对应的员工，查询这些员工的银行卡数据
        List<Long> salaryIdlist = new ArrayList<>(16);
        Set<Long> employeeSet = new HashSet<>(16);
        ListSelectedRowCollection selectedRows = this.getSelectedRows(); // 获取选中的单据
        for (ListSelectedRow selectedRow : selectedRows) {
            // The cast assumes the list's primary keys are Long values; any other key type fails
            // here with a ClassCastException.
            Long salaryId = (Long) selectedRow.getPrimaryKeyValue();
            salaryIdlist.add(salaryId);

        }
        SWCDataServiceHelper salaryHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFilter = new QFilter(KEY_ID, "in", salaryIdlist);
        // Only the employee.id field is read, and only for salary files whose id is among the
        // selected keys.
        DynamicObject[] salaryFileResults = salaryHelper.query(KEY_EMPLOYEE_ID, new QFilter[] {salaryFilter});
        for (DynamicObject salaryFileResult : salaryFileResults) {
            Long employeeId = salaryFileResult.getLong(KEY_EMPLOYEE_ID);
            // The set drops repeats, so two selected salary files of the same employee, e.g. ids
            // 11 and 12 both pointing to employee 500, yield the single entry 500.
            employeeSet.add(employeeId);
        }
        // When no employee is found, for example when nothing is selected, the filter still
        // applies and the list shows no card.
        QFilter personFilter = new QFilter(KEY_EMPLOYEE_ID, "in", employeeSet); // 按员工过滤银行卡列表
        // The employee condition is joined by AND with the filter from
        // BaseDataHisHelper.getHisCurrFilter(), so a card row must meet both to be listed.
        personFilter.and(BaseDataHisHelper.getHisCurrFilter());
        listShowParameter.getListFilterParameter().setFilter(personFilter);
        // Runs before showForm so anything it sets on the show parameter is already in place when
        // the form opens.
        CalStepHelper.setPageDrawer(getView(),
                listShowParameter);
        getView().showForm(listShowParameter);

        // 操作成功，写入操作日志
        MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("查看银行卡成功。",
            KEY_BANK_CARD_OPERATING_PLUGIN_6, KEY_SWC_HSAS_FORMPLUGIN);
        // The log is reached only after showForm returns; an exception earlier in this method
        // means no log entry is written.
        SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_OP_VIEWBANKCARD, "",
            enumBridge, new String[]{});
    }

}
