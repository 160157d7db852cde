/*
 * Drives a pay-setting entry grid whose rows pick a salary item, currency, pay subject, bank
 * purpose and payroll relation through combo-style "show" fields. Each such field has a companion
 * value field and a "data" field holding the chosen record. Choosing "1" in a show field opens a
 * single-select list form. Its close callback writes the picked record back, using the page cache
 * to remember the focused row and the previous show value. Payment-way and pay-type changes clear
 * or enable dependent columns per row. Switching a row to way "1" can also insert a proportional
 * companion row beneath it.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class PaySalaryAccountConfigBasePlugin extends SWCDataBaseEdit implements PaySalaryAccountConstants {
    private static final String SALARYITEMBACK = "donothing_salaryitem";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void initialize() {
        // Enablement is decided per cell each time the grid packages row data, so it stays right
        // after reloads and row inserts without separate refresh code; seq is 1-based, so seq 3
        // maps to row index 2.
        EntryGrid entryGrid = this.getControl("opentryentity");
        entryGrid.addPackageDataListener(pkEvent -> {
            Object source = pkEvent.getSource();
            int seq = pkEvent.getRowData().getInt("seq");
            // Amount and scale are mutually exclusive: way "0" (proportional) edits only
            // oppayscale, and any other way edits only oppayamount.
            if (source instanceof DecimalEdit) {
                String payWay = pkEvent.getRowData().getString("oppaymentway");
                if ("oppayamount".equals(((DecimalEdit) source).getKey())) {
                    if ("0".equals(payWay)) {
                        ((DecimalEdit) source).setEnable("", false, seq - 1);
                    } else {
                        ((DecimalEdit) source).setEnable("", true, seq - 1);
                    }
                }
                if ("oppayscale".equals(((DecimalEdit) source).getKey())) {
                    if ("0".equals(payWay)) {
                        ((DecimalEdit) source).setEnable("", true, seq - 1);
                    } else {
                        ((DecimalEdit) source).setEnable("", false, seq - 1);
                    }
                }
            }
            if (source instanceof ComboEdit) {
                // The pay category is read through the pay type reference; when no pay type is set
                // this is expected to be absent and so not in NEEDBANKCARDIDS, which leaves both
                // bank combos disabled.
                Long payKindId = pkEvent.getRowData().getLong("oppaytype.paycategory.id");
                if ("opbankpurposeshow".equals(((ComboEdit) source).getKey())) {
                    if (!(PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payKindId))) {
                        ((ComboEdit) source).setEnable("", false, seq - 1);
                    } else {
                        ((ComboEdit) source).setEnable("", true, seq - 1);
                    }
                }
                if ("oppayrollacrelationshow".equals(((ComboEdit) source).getKey())) {
                    if (!(PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payKindId))) {
                        ((ComboEdit) source).setEnable("", false, seq - 1);
                    } else {
                        ((ComboEdit) source).setEnable("", true, seq - 1);
                    }
                }
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Only the "newentry" operation is handled here, and the newly added row is taken to be
        // the last one in the entry.
        if (SWCStringUtils.equals(opKey, "newentry")) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("opentryentity");
            // 获取当前行
            int size = entryEntity.size();
            if (size > 0) {
                DynamicObject dynamicObjects = entryEntity.get(size - 1);
                DynamicObject payType = dynamicObjects.getDynamicObject("oppaytype");
                // The value is written back only when the new row has no pay type yet; rows that
                // already carry one are left untouched.
                if (payType == null) {
                    getModel().setValue("oppaytype", null, size - 1);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first change set entry is read, and both values are turned into strings with
        // null kept as null, so the handlers below compare against string codes such as "0" and
        // "1".
        Object newObj = e.getChangeSet()[0].getNewValue();
        String newValue = newObj != null ? newObj.toString() : null;
        Object oldObj = e.getChangeSet()[0].getOldValue();
        String oldValue = oldObj != null ? oldObj.toString() : null;
        switch (fieldKey) {
            case "opsalaryitemshow":
                dealSalaryItemChange(newValue, oldValue);
                break;
            case "oppaycurrencyshow":
                // formId is declared here and reused by the later cases because all cases share
                // one switch scope.
                String formId = "bd_currency";
                dealChange(fieldKey, newValue, oldValue, formId, "oppaycurrency");
                break;
            case "oppaymentway":
                dealPayWayChange(newValue);
                break;
            case "oppaytype":
                dealPayTypeChange(newValue);
                break;
            case "opbankpurposeshow":
                formId = "hbss_bankpurpose";
                dealChange(fieldKey, newValue, oldValue, formId, "opbankpurpose");
                break;
            case "oppayrollacrelationshow":
                formId = "hbss_payrollacrelation";
                dealChange(fieldKey, newValue, oldValue, formId, "oppayrollacrelation");
                break;
            case "oppaysubjectshow":
                formId = "hsbs_paysubject";
                dealChange(fieldKey, newValue, oldValue, formId, "oppaysubject");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // These action ids are the same show-field keys passed as the CloseCallBack id in
        // showF7SelectListForm, which is how a returning list form finds its column.
        switch (actionId) {
            case "opsalaryitemshow":
            case "oppaycurrencyshow":
            case "opbankpurposeshow":
            case "oppayrollacrelationshow":
            case "oppaysubjectshow":
                setRowValue(actionId, event);
                break;
            default:
                break;
        }
    }

    /**
     * Same pattern as dealChange but fixed to the salary item list, and the value field is set
     * before the data field is cleared rather than after.
     */
    private void dealSalaryItemChange(String newValue, String oldValue) {
        String formId = "hsbs_salaryitem";
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // Focus row is -1 when no grid row has focus, and every branch below must handle that
        // before indexing.
        int index = proxy.getEntryState("opentryentity").getFocusRow();
        if (StringUtils.equals("1", newValue)) {
            showF7SelectListForm("opsalaryitemshow", formId);
            // The old show value and the row index are cached only after the form is requested;
            // the callback reads them later, once the list form closes.
            getView().getPageCache().put("opsalaryitemshow", oldValue);
            getView().getPageCache().put("opsalaryitemshowIndex", String.valueOf(index));
        } else {
            // beginInit and endInit bracket the model writes so they do not fire propertyChanged
            // again and re-enter these handlers.
            getModel().beginInit();
            if (-1 == index) {
                getModel().endInit();
                getView().updateView("opentryentity");
                return;
            }
            // A non-"1" choice is stored directly as the item mark, and the previously picked
            // record is dropped because it no longer matches.
            getModel().setValue("opsalaryitem", newValue, index);
            getModel().setValue("opsalaryitemdata", "", index);
            getModel().endInit();
            getView().updateView("opentryentity", index);
        }
    }

    private void dealPayWayChange(String payWayNew) {
        // A cleared payment way changes nothing; rows keep their amount and scale.
        if (null == payWayNew) {
            return;
        }
        getModel().beginInit();
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        int index = proxy.getEntryState("opentryentity").getFocusRow();
        if (-1 == index) {
            getModel().endInit();
            return;
        }
        // Way "0" is proportional, so the fixed amount is cleared; the package listener then
        // disables that cell.
        if ("0".equals(payWayNew)) {
            getModel().setValue("oppayamount", null, index);
        } else if ("1".equals(payWayNew)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("opentryentity");
            DynamicObject amountSetting = entryEntity.get(index);
            // 主数据里已经存在等比例发放，则不生成下方的等比例分配的行
            if (!checkIsHavePayProportionSalaryItem(entryEntity, amountSetting)) {
                getModel().createNewEntryRow("opentryentity", index + 1, null);
                this.setPayProportionEntryData(amountSetting, index + 1);
                proxy.getEntryState("opentryentity").setFocusRow(index + 1);
            }
            getModel().setValue("oppayscale", null, index);

            // oppaycurrency is read without a row index here, unlike the per-row reads elsewhere.
            if ("0".equals(this.getModel().getValue("oppaycurrency"))) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请确保维护的发放金额小数位不超过核算币种精度要求，否则将影响后续生成发放设置。",
                                        "PayAccountUseConfigPlugin_25", "swc-hsas-formplugin"));
            }
        }
        getModel().endInit();
        getView().updateView("opentryentity");
    }

    private void dealPayTypeChange(String payTypeNew) {
        // 当前行索引
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // The focus row is taken as the row whose pay type changed, since the change event gives
        // no row index.
        int index = proxy.getEntryState("opentryentity").getFocusRow();
        getModel().beginInit();
        if (-1 == index) {
            getModel().endInit();
            getView().updateView("opentryentity");
            return;
        }
            if (null != payTypeNew) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("opentryentity");
                DynamicObject amountSetting = entryEntity.get(index);
                Long payCategoryId = amountSetting.getLong("oppaytype.paycategory.id");
                // When the new pay category does not need a bank card, the show, value and data
                // triples for bank purpose and payroll relation are all blanked, matching the
                // cells the package listener disables.
                if (!PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payCategoryId)) {
                    getModel().setValue("opbankpurposeshow", "", index);
                    getModel().setValue("opbankpurpose", "", index);
                    getModel().setValue("opbankpurposedata", null, index);
                    getModel().setValue("oppayrollacrelationshow", "", index);
                    getModel().setValue("oppayrollacrelation", "", index);
                    getModel().setValue("oppayrollacrelationdata", null, index);
                }
            }
        getModel().endInit();
        getView().updateView("opentryentity", index);
    }

    private void dealChange(String fieldKey, String newValue, String oldValue, String formId, String field) {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        int index = proxy.getEntryState("opentryentity").getFocusRow();
        // Choosing "1" means pick from a list: the previous show value and the focused row are
        // cached under fieldKey and fieldKey+"Index" so setRowValue can restore or fill the right
        // row.
        if (StringUtils.equals("1", newValue)) {
            this.getView().getPageCache().put(fieldKey, oldValue);
            this.getView().getPageCache().put(fieldKey + "Index", String.valueOf(index));
            showF7SelectListForm(fieldKey, formId);
        } else {
            // The precision tip is shown only when this row pays a fixed amount (way "1"), because
            // only amounts depend on currency decimals.
            if ("oppaycurrencyshow".equals(fieldKey)) {
                if ("1".equals(getModel().getValue("oppaymentway", index))) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请确保维护的发放金额小数位不超过核算币种精度要求，否则将影响后续生成发放设置。",
                                            "PayAccountUseConfigPlugin_25", "swc-hsas-formplugin"));
                }
            }
            getModel().beginInit();
            if (-1 == index) {
                getModel().endInit();
                getView().updateView("opentryentity");
                return;
            }
            // Any other value is stored as the plain mark and the referenced record is cleared, so
            // a row never keeps a stale pick. Example: oppaysubjectshow becomes "2", so
            // oppaysubjectdata is emptied and oppaysubject becomes "2".
            getModel().setValue(field + "data", "", index);
            getModel().setValue(field, newValue, index);
            getModel().endInit();
            getView().updateView("opentryentity", index);
        }
    }

    /**
     * 检查分录是否存在等比例分配的数据
     */
    private boolean checkIsHavePayProportionSalaryItem(DynamicObjectCollection entryEntity, DynamicObject amountSetting) {
        // A row counts as a match only when it has the same item mark, the same referenced item id
        // and payment way "0".
        String salaryMark = amountSetting.getString("opsalaryitem");
        Long salaryItemId = amountSetting.getLong("opsalaryitemdata.id");
        Optional<DynamicObject> optional = entryEntity.stream()
                .filter(e -> SWCStringUtils.equals(salaryMark, e.getString("opsalaryitem"))
                        && salaryItemId.equals(e.getLong("opsalaryitemdata.id"))
                        && "0".equals(e.getString("oppaymentway")))
                .findAny();
        return optional.isPresent();
    }

    /**
     * Handles the list form's return for any show field; the row comes from the page cache, not
     * the current focus, because focus may have moved while the list was open.
     */
    private void setRowValue(String actionId, ClosedCallBackEvent event) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        getModel().beginInit();
        // An index of -1 was cached when no row had focus at open time, so nothing is written
        // back.
        int index = Integer.parseInt(this.getView().getPageCache().get(actionId + "Index"));
        if (-1 == index) {
            getModel().endInit();
            return;
        }
        if (selectedRows != null && !selectedRows.isEmpty()) {
            // Only the first selected record is used; the list is opened single-select anyway.
            ListSelectedRow selectedRow = selectedRows.get(0);
            getModel().setValue(actionId, selectedRow.getName(), index);
            // Field keys follow a naming rule: stripping "show" gives the value field and
            // appending "data" gives the reference, e.g. "opbankpurposeshow" maps to
            // "opbankpurpose" and "opbankpurposedata". The value field is set to "1" to mark a
            // picked record.
            String data = actionId.replace("show", "");
            getModel().setValue(data, "1", index);
            getModel().setValue(data + "data", selectedRow.getPrimaryKeyValue(), index);
        } else {
            // On cancel, the cached earlier show value is put back so the combo does not stay on
            // "1" with nothing picked.
            String oldName = this.getView().getPageCache().get(actionId);
            getModel().setValue(actionId, oldName, index);
        }
        getModel().endInit();
        getView().updateView("opentryentity");
    }

    private void showF7SelectListForm(String sign, String formId) {
        // false opens the list in single-select mode, and the close callback carries sign as its
        // action id for closedCallBack.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(formId, false);
        showParameter.setCloseCallBack(new CloseCallBack(this, sign));
        List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();
        // Every list is limited to enabled records in status "C".
        filterList.add(new QFilter("enable", "=", "1"));
        filterList.add(new QFilter("status", "=", "C"));
        DynamicObject dataEntity = getView().getModel().getDataEntity();
        if ("opsalaryitemshow".equals(sign)) {
            Long useOrgId = dataEntity.getLong("useorg.id");
            Long countryId = dataEntity.getLong("country.id");
            filterList.add(BaseDataServiceHelper.getBaseDataFilter(formId, useOrgId));
            // Salary items are limited to the header's use org and to either the header's country
            // or country id 0.
            filterList.add(new QFilter("country", "in", Arrays.asList(countryId, 0L)));
        }
        if ("oppaysubjectshow".equals(sign)) {
            Long useOrgId = dataEntity.getLong("useorg.id");
            Long countryId = dataEntity.getLong("country.id");
            filterList.add(BaseDataServiceHelper.getBaseDataFilter(formId, useOrgId));
            // Pay subjects use the same org filter but must match the header country exactly, with
            // no country-0 fallback.
            filterList.add(new QFilter("country", "=", countryId));
        }
        getView().showForm(showParameter);
    }

    /**
     * Builds the proportional companion row at index from the source row, copying each show, value
     * and data triple. Payment way is forced to "0" with scale 100 and amount 0, so the new row
     * takes the full share.
     */
    private void setPayProportionEntryData(DynamicObject amountSetting, int index) {
        // 核算项
        getModel().setValue("opsalaryitemshow", amountSetting.getString("opsalaryitemshow"), index);
        getModel().setValue("opsalaryitem", amountSetting.getString("opsalaryitem"), index);
        getModel().setValue("opsalaryitemdata", amountSetting.getDynamicObject("opsalaryitemdata"), index);
        // 核算币种
        getModel().setValue("oppaycurrencyshow", amountSetting.getString("oppaycurrencyshow"), index);
        getModel().setValue("oppaycurrency", amountSetting.getString("oppaycurrency"), index);
        getModel().setValue("oppaycurrencydata", amountSetting.getDynamicObject("oppaycurrencydata"), index);
        // 发放方式
        getModel().setValue("oppaymentway", "0", index);
        // 发放比例
        getModel().setValue("oppayscale", Integer.valueOf(100), index);
        // 发放金额
        getModel().setValue("oppayamount", Integer.valueOf(0), index);
        getModel().setValue("oppaysubjectshow", amountSetting.getString("oppaysubjectshow"), index);
        getModel().setValue("oppaysubject", amountSetting.getString("oppaysubject"), index);
        getModel().setValue("oppaysubjectdata", amountSetting.getDynamicObject("oppaysubjectdata"), index);

        // 发放类型
        getModel().setValue("oppaytype", amountSetting.getDynamicObject("oppaytype"), index);
        // 银行-用途
        getModel().setValue("opbankpurposeshow", amountSetting.getString("opbankpurposeshow"), index);
        getModel().setValue("opbankpurpose", amountSetting.getString("opbankpurpose"), index);
        getModel().setValue("opbankpurposedata", amountSetting.getDynamicObject("opbankpurposedata"), index);
        // 薪资-银企关联号
        getModel().setValue("oppayrollacrelationshow", amountSetting.getString("oppayrollacrelationshow"), index);
        getModel().setValue("oppayrollacrelation", amountSetting.getString("oppayrollacrelation"), index);
        getModel().setValue("oppayrollacrelationdata", amountSetting.getDynamicObject("oppayrollacrelationdata"), index);
    }
}
