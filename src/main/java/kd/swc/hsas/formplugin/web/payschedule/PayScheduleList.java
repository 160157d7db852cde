/*
 * Customizes the pay schedule list. Rows are adjusted as each page loads, an overdue column is
 * filled in, filter options are limited to organizations the user may access, and toolbar
 * operations open creation dialogs. Both creation dialogs report back under action_create_success
 * with a generation batch, which closedCallBack uses to open a list of the new schedules and to
 * refresh this one. Hyperlink clicks reload the schedule first, and custom-generated schedules
 * reopen in the creation dialog with the serialized record.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.payschedule.PaySchTplHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang3.StringUtils;

/**
 * 排薪计划列表
 */
public final class PayScheduleList extends SWCDataBaseList {

    /**
     * Form id of the custom creation dialog, opened both for new schedules and for existing
     * schedules whose generatesource is "1".
     */
    private static final String HSAS_PAYSCHCUSNEWSCH = "hsas_payschcusnewsch";
    private static final String SCHEDULE_STATUS = "schedulestatus";
    private static final String OVERDUE = "overdue";

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        String fieldKey = ((ColumnDesc) e.getSource()).getFieldKey();
        DynamicObject rowData = e.getRowData();
        // Only the overdue column is formatted here, and other columns keep the value set by
        // super.
        if (OVERDUE.equals(fieldKey)) {
            Date endDate = rowData.getDate("enddate");
            // Dates are compared as calendar days in the server's default zone, so the time of day
            // is ignored.
            LocalDate endLocalDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate finishTime = Optional.ofNullable(rowData.getDate("finishtime"))
                    .map(date -> date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()).orElse(null);
            String formatValue = ResManager
                    .loadKDString("逾", "PayScheduleList_1",
                            "swc-hsas-formplugin", new Object[] {});
            // A finished schedule is overdue when it finished on a later day than its end date;
            // for example, with the end on day 10, finishing on day 11 is marked and finishing on
            // day 10 is not.
            if (Objects.nonNull(finishTime) && finishTime.isAfter(endLocalDate)) {
                e.setFormatValue(formatValue);
            }
            // An unfinished schedule is overdue once today is past its end date, so on the end
            // date itself it is not yet marked.
            if (Objects.isNull(finishTime) && LocalDate.now().isAfter(endLocalDate)) {
                e.setFormatValue(formatValue);
            }
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider is replaced so that every loaded page can be adjusted before display and
        // styled in one pass.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                List<CellStyle> cellStyles = new ArrayList<>(rows.size());
                for (DynamicObject row : rows) {
                    // 将状态值3、4映射为0、2显示
                    if ("3".equals(row.getString(SCHEDULE_STATUS))) {
                        // The value is changed only on the returned rows, before the list shows
                        // the page.
                        row.set(SCHEDULE_STATUS, "0");
                    }
                    if ("4".equals(row.getString(SCHEDULE_STATUS))) {
                        row.set(SCHEDULE_STATUS, "2");
                    }
                    // fseq is used as the 1-based position within the page, so start + fseq - 1
                    // gives the list row; for example, start 20 and fseq 3 give row 22. Every
                    // row's overdue cell gets red text, whether or not packageData wrote the mark.
                    cellStyles.add(getListUnitStyle(OVERDUE, start + row.getInt("fseq") - 1,"red"));
                }
                BillList billList = (BillList) PayScheduleList.this.getView().getControl("billlistap");
                // The styles for the whole page are applied to the list control in one call.
                billList.setCellStyle(cellStyles);
                return rows;
            }
        });
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Applies to the filter column dropdowns for pay scene and pay group, matched by either id
        // or name.
        switch (fieldName) {
            // 按有权限的组织过滤
            case "payrollscene.id":
            case "payrollscene.name":
                // 薪酬组
            case "payrollgrp.id":
            case "payrollgrp.name":
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper
                        .getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                                "hsas_payschedule", "47150e89000000ac");
                // A null result or permission on all orgs adds no restriction; otherwise the
                // options are limited to the permitted org ids.
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", "in",
                            permOrgs.getHasPermOrgs()));
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // Applies the same org restriction to F7 selection in the filter container, using the same
        // permission item as the column filter.
        switch (fieldName) {
            case "payrollgrp.id":
            case "payrollgrp.name":
            case "payrollscene.id":
            case "payrollscene.name":
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper
                        .getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                                "hsas_payschedule", "47150e89000000ac");
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", "in",
                            permOrgs.getHasPermOrgs()));
                }
                break;
            // 多选基础资料：按基础资料数据权限过滤
            case "calperiodtype.id":
            case "calperiodtype.name":
                permOrgs = SWCPermissionServiceHelper.getPermOrgs(
                        getCheckRightAppId("/UHMBBGZQ65X"),
                        "hsas_payschedule", "47150e89000000ac");
                // Period types and pay business actions are base data, so the base data filter for
                // the permitted orgs is used instead of an org.id filter, and it is skipped when
                // the helper returns null.
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                            "hsbs_calperiodtype", permOrgs.getHasPermOrgs(), true);
                    if (baseDataFilter != null) {
                        filters.add(baseDataFilter);
                    }
                }
                break;
            case "prepaybizaction.fbasedataid.id":
            case "prepaybizaction.fbasedataid.name":
                permOrgs = SWCPermissionServiceHelper.getPermOrgs(
                        getCheckRightAppId("/UHMBBGZQ65X"),
                        "hsas_payschedule", "47150e89000000ac");
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                            "hsbs_paybizaction", permOrgs.getHasPermOrgs(), true);
                    if (baseDataFilter != null) {
                        filters.add(baseDataFilter);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the style for one cell, where rowNum is the list row computed in the data provider.
     */
    private CellStyle getListUnitStyle(String fieldKey,int rowNum,String foreColor) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(fieldKey);
        cellStyle.setRow(rowNum);
        cellStyle.setForeColor(foreColor);
        return cellStyle;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "donothing_unstarted":
            case "donothing_processing":
            case "donothing_finished":
                // The refresh runs before the result is checked, so the list reloads even when the
                // operation fails; a message is shown only on success.
                this.getView().invokeOperation("refresh");
                // 操作执行成功，弹出提示信息
                if (e.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "PayScheduleList_0",
                            "swc-hsas-formplugin", new Object[] {}));
                }
                break;
            case "donothing_tplnew":
                // Creates schedules from a template; the helper is public and static so other
                // plugins can open a form with their own callback.
                showTplNewPage("hsas_payschtplnewsch", this);
                break;
            case "donothing_new":
                // Passing null adds no data parameter, so the dialog opens for a new schedule.
                showCusNewPage(null);
                break;
            default:
                break;
        }
    }

    public void showCusNewPage(String data) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(HSAS_PAYSCHCUSNEWSCH);
        showParameter.setShowTitle(false);
        // A null or empty data string is not passed on, which is how creating a new schedule
        // differs from reopening an existing one.
        if (StringUtils.isNotEmpty(data)) {
            showParameter.setCustomParam("data", data);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is shared with showTplNewPage so that closedCallBack handles both dialogs
        // the same way.
        showParameter.setCloseCallBack(new CloseCallBack(getPluginName(), "action_create_success"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_payschedule");
        // The focused row is reloaded because the record may have been deleted since the list was
        // shown.
        DynamicObject paySchDy = swcDataServiceHelper.queryOne(getFocusRowPkId());
        if (paySchDy == null) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager
                    .loadKDString("该数据已被删除。", "PayScheduleList_2", "swc-hsas-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
            return;
        }
        // Only schedules with generatesource "1" reopen in the custom dialog; for all others the
        // click is not cancelled and the default hyperlink action runs.
        if ("1".equals(paySchDy.getString("generatesource"))) {
            args.setCancel(true);
            // The whole record is passed to the dialog as a Base64 string in the show parameter.
            showCusNewPage(SerializationUtils.serializeToBase64(paySchDy));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if ("action_create_success".equals(actionId)) {
            // The return data is cast to String and taken as the generation batch of the created
            // schedules.
            String generateBatch = (String) event.getReturnData();
            // 跳转到对应的排薪计划列表
            PaySchTplHelper.showFilterListPage(generateBatch, this);
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 基于模板新增排薪计划
     *
     * @param iFormPlugin 排薪计划列表 服务点
     */
    public static void showTplNewPage(String formId, AbstractFormPlugin iFormPlugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback names the given plugin, so that plugin's closedCallBack, not this class's,
        // receives action_create_success.
        showParameter.setCloseCallBack(new CloseCallBack(iFormPlugin.getPluginName(), "action_create_success"));
        iFormPlugin.getView().showForm(showParameter);
    }
}
