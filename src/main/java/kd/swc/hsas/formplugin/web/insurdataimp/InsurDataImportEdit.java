/*
 * Adds insurance-specific behaviour to the shared BizDataImportEdit import form. After data
 * binding, and after a change of template, match type or custom control, it reloads the header
 * mapping control from the view. From that control it rebuilds the welfare-type mapping entry, and
 * it shows, hides, requires or clears the withholding parameters in both the current and the "pre"
 * template panels. getImpFieldToPageFieldMap pairs each withholding import field with a current
 * page field and a pre page field, and an edit to either field is mirrored to the other. Payroll
 * group and welfare payer lookups are narrowed by permitted orgs, and two sample HTML tables are
 * written into Html controls.
 */
package kd.swc.hsas.formplugin.web.insurdataimp;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Html;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.insurdataimp.InsurDataImportHelper;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingControl;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.CustomImportConstants;
import kd.swc.hsbp.formplugin.web.customimport.BizDataImportEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * 保险资料导入单Edit
 */
public final class InsurDataImportEdit extends BizDataImportEdit {

    private static final Log log = LogFactory.getLog(InsurDataImportEdit.class);
    /**
     * Resource project name passed to every ResManager.loadKDString call here, so error messages
     * and sample table labels are all looked up under one project.
     */
    private static final String MODULE_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * Builds a new map on every call, so a caller that changes the result affects no other caller.
     * Each key is an import column, and its value holds the page field with the same key plus its
     * "pre" twin, e.g. "perioddate" maps to {perioddate, preperioddate}. Both
     * setVisibleWithholdField and syncTplOtherInfoWithholdField walk this map, so adding a pair
     * here extends hiding, clearing and mirroring at once.
     */
    public static Map<String, Set<String>> getImpFieldToPageFieldMap() {
        Map<String, Set<String>> impFieldToPageFieldMap = new HashMap<>();
        impFieldToPageFieldMap.put("withholddate", Sets.newHashSet("withholddate", "prewithholddate"));
        impFieldToPageFieldMap.put("perioddate", Sets.newHashSet("perioddate", "preperioddate"));
        impFieldToPageFieldMap.put("withholdtype", Sets.newHashSet("withholdtype", "prewithholdtype"));
        impFieldToPageFieldMap.put("payrollgroup", Sets.newHashSet("payrollgroup", "prepayrollgroup"));
        impFieldToPageFieldMap.put("welfarepayer", Sets.newHashSet("welfarepayer", "prewelfarepayer"));
        return impFieldToPageFieldMap;
    }

    /**
     * 注册监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // matchtype gets both item-click and click listeners, while sheet gets only item-click
        // listeners.
        this.addItemClickListeners(new String[]{"matchtype"});
        this.addClickListeners(new String[]{"matchtype"});
        this.addItemClickListeners(new String[]{"sheet"});

        // Null controls are skipped, so the F7 listener is attached only to lookups the form has;
        // each registered lookup then passes through beforeF7Select below.
        BasedataEdit payrollGroup = this.getControl("payrollgroup");
        if (payrollGroup != null) {
            payrollGroup.addBeforeF7SelectListener(this);
        }

        BasedataEdit prePayrollGroup = this.getControl("prepayrollgroup");
        if (prePayrollGroup != null) {
            prePayrollGroup.addBeforeF7SelectListener(this);
        }

        BasedataEdit welfarePayer = this.getControl("welfarepayer");
        if (welfarePayer != null) {
            welfarePayer.addBeforeF7SelectListener(this);
        }

        BasedataEdit preWelfarePayer = this.getControl("prewelfarepayer");
        if (preWelfarePayer != null) {
            preWelfarePayer.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 绑定数据事件
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        // Runs after super so the parent's binding is done first. The last visibility call for
        // pretplotherinfo wins, so after binding it shows only when a mapping control loads and a
        // pre template is set.
        super.afterBindData(e);
        updateImpWelfareTypeEnt();
        visiblePreTplOtherInfo();
        handleTplOtherInfoWithholdField();
        setHtmlText();
    }


    /**
     * F7基础资料过滤
     *
     * @param event BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        // The current and pre variant of each field share one branch, so both lookups get the same
        // filters.
        switch (event.getProperty().getName()) {
            case "payrollgroup":
            case "prepayrollgroup": {
                // Payroll group lookups first resolve the app id to check against. An org
                // restriction is added only when the user lacks all-org permission on
                // hsas_insurancedata, and any data rule returned for the payrollgroup property is
                // added as well. Each filter is added only when it is non-null.
                String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "/UHMBBGZQ65X");
                HasPermOrgResult org = SWCPermissionServiceHelper.getPermOrgs(
                        checkRightAppId, "hsas_insurancedata", "47150e89000000ac");
                if (org != null && !org.hasAllOrgPerm()) {
                    event.addCustomQFilter(new QFilter("org.id", "in", org.getHasPermOrgs()));
                }
                QFilter filter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                        RequestContext.get().getCurrUserId(), checkRightAppId,
                        "hsas_insurancedata",
                        "payrollgroup",
                        "47150e89000000ac");
                if (filter != null) {
                    event.addCustomQFilter(filter);
                }
               break;
            }
            case "welfarepayer":
            case "prewelfarepayer":{
                // Welfare payer lookups check org permission against sitbs_welfarepayer with a
                // fixed app id and add no data rule, unlike the payroll group branch.
                HasPermOrgResult orgResult = SWCPermissionServiceHelper.getPermOrgs(
                        "/UHLXNRR9KPZ", "sitbs_welfarepayer", "47150e89000000ac");
                if (orgResult != null && !orgResult.hasAllOrgPerm()) {
                    event.addCustomQFilter(new QFilter("org.id", "in", orgResult.getHasPermOrgs()));
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * 根据前期模板，控制前期参数的显示状态
     */
    private void visiblePreTplOtherInfo() {
        // Visibility depends only on whether preimporttpl holds a value.
        // handleTplOtherInfoWithholdField can later overwrite the same panel's visibility.
        DynamicObject dy = this.getModel().getDataEntity();
        Object preTpl = dy.get("preimporttpl");
        this.getView().setVisible(preTpl != null, "pretplotherinfo");
    }

    /**
     * 值改变事件
     *
     * @param args PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        // Only the first entry of the change set is read, so a batch change is handled using the
        // first row's index and new value.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        switch (fieldKey) {
            case "preimporttpl":
                visiblePreTplOtherInfo();
                break;
            case "welfaretype":
                // welfaretype is an entry field, so the row index picks the mapping row whose
                // import name may be filled.
                onSysWelfareTypeChanged(changeData.getRowIndex());
                break;
            case "perioddate":
            case "preperioddate":
            case "withholddate":
            case "prewithholddate":
            case "withholdtype":
            case "prewithholdtype":
            case "payrollgroup":
            case "prepayrollgroup":
            case "welfarepayer":
            case "prewelfarepayer":
                // A withholding parameter in either panel is copied to its twin, and a period
                // change also resets both withholding months.
                syncTplOtherInfoWithholdField(fieldKey, newValue);
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        // Only onColumnValueChanged, handled after super, reapplies the withholding field rules.
        // All other custom events stop here.
        if (!"onColumnValueChanged".equals(args.getEventName())) {
            return;
        }
        handleTplOtherInfoWithholdField();
    }


    /**
     * 导入模板变化时联动员工匹配配置
     *
     * @param newValue 参数值
     */
    @Override
    protected void handleImportTplChanged(Object newValue) {
        // The template's empmatchconfig is copied onto the form before super handles the change. A
        // null template leaves the existing empmatchconfig untouched, unlike updateImportTplinfo,
        // which clears it.
        if (newValue != null) {
            DynamicObject tplDyn = (DynamicObject) newValue;
            DynamicObject dy = this.getModel().getDataEntity();
            dy.set("empmatchconfig", tplDyn.get("empmatchconfig"));
            this.getView().updateView("empmatchconfig");
        }
        super.handleImportTplChanged(newValue);
    }

    /**
     * 根据模板映射情况处理其他参数中扣缴相关字段的显示隐藏
     */
    private void handleTplOtherInfoWithholdField() {
        // Without a mapping control, every withholding field is shown and cleared and both
        // parameter panels are hidden. With a control, only unmapped fields stay visible, mapped
        // ones are cleared, tplotherinfo is shown, and pretplotherinfo is shown only when a pre
        // template is set.
        HeadDynMappingControl control = HeadDynMappingHelper.loadHeadDynMappingControl(this.getView());
        if (control == null) {
            setVisibleWithholdField(Collections.emptySet(), true);
        } else {
            setVisibleWithholdField(control.getHasMappedImpFields(), false);
        }
        this.getView().setVisible(control != null, "tplotherinfo");
        this.getView().setVisible(control != null && this.getModel().getDataEntity().get("preimporttpl") != null, "pretplotherinfo");
    }

    /**
     * 设置扣缴相关字段的显示与必填状态
     *
     * @param hasMappedImpFields 已映射字段
     */
    private void setVisibleWithholdField(Set<String> hasMappedImpFields, boolean isclearAllField) {
        // Example: with hasMappedImpFields {perioddate} and isclearAllField false, perioddate and
        // preperioddate are hidden, made optional if required, and set to null. The other four
        // pairs stay visible and keep their values, so the tip labels stay hidden.
        Map<String, Set<String>> impFieldToPageFieldMap = getImpFieldToPageFieldMap();
        DynamicObject dy = this.getModel().getDataEntity();
        // Becomes true once any import field is unmapped; the withholdtip and prewithholdtip
        // labels show only when all five import fields are mapped.
        boolean hasVisibleField = false;

        // Only import fields listed by the helper get mustInput toggled, and required-ness follows
        // visibility, so a hidden field is not left required.
        List<String> withholdMustFiedls = InsurDataImportHelper.getWithholdMustFields();
        for (Map.Entry<String, Set<String>> entry : impFieldToPageFieldMap.entrySet()) {
            String impField = entry.getKey();
            Set<String> pageFields = entry.getValue();

            boolean mapped = hasMappedImpFields.contains(impField);
            String[] pageFieldArr = pageFields.toArray(new String[0]);
            this.getView().setVisible(!mapped, pageFieldArr);

            if (!mapped){
                hasVisibleField = true;
            }

            // 是否必填字段
            if (withholdMustFiedls.contains(impField)) {
                for (String pageField : pageFieldArr) {
                    FieldEdit fieldEdit = this.getControl(pageField);
                    if (fieldEdit != null) {
                        fieldEdit.setMustInput(!mapped);
                    }
                }
            }

            // isclearAllField is true only on the path with no mapping control, where fields stay
            // visible but still lose their values. Clearing goes through getModel().setValue, so
            // propertyChanged may also run for each cleared field.
            if (mapped || isclearAllField) {
                // 隐藏或要求全部清空时，清空对应字段(当前页+预申报)
                for (String pageField : pageFieldArr) {
                    this.getModel().setValue(pageField, null);
                }
            }
        }

        // 相关字段全部映射后，显示提示标签
        this.getView().setVisible(!hasVisibleField, new String[]{"withholdtip", "prewithholdtip"});
    }

    /**
     * 同步模板上的参数
     */
    private void updateImportTplinfo() {
        // Unlike handleImportTplChanged, a missing template sets empmatchconfig to null, so this
        // method never keeps a match config from an earlier template.
        DynamicObject dy = this.getModel().getDataEntity();
        DynamicObject tplDyn = dy.getDynamicObject("importtpl");
        dy.set("empmatchconfig", tplDyn != null ? tplDyn.get("empmatchconfig") : null);
        this.getView().updateView("empmatchconfig");
    }

    /**
     * 匹配模式变化后处理
     */
    private void onInsuranceMatchTypeChanged() {
        // Rebuilds the welfare-type entry before reapplying the field rules. Both steps reload the
        // mapping control from the view, so they act on whatever control the view holds at that
        // moment.
        updateImpWelfareTypeEnt();
        handleTplOtherInfoWithholdField();
    }

    /**
     * 确认弹窗回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // confirmed accepts either Yes or OK, while the match-type case below checks Yes alone, so
        // an OK result there does nothing.
        boolean confirmed = MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) || MessageBoxResult.OK.equals(messageBoxClosedEvent.getResult());

        switch (callBackId) {
            case "confirmMatchTypeChange":
                // 匹配模式变化确认
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    onInsuranceMatchTypeChanged();
                }
                break;
            case "confirmImportTplChange":
                if (confirmed) {
                    // A template change and a switch to custom import are handled the same way:
                    // resync the match config from the current template, then rebuild the entry
                    // and the field rules.
                    updateImportTplinfo();
                    onInsuranceMatchTypeChanged();
                }
                break;
            case "confirmSwitchCustomImport":
                if (confirmed) {
                    updateImportTplinfo();
                    onInsuranceMatchTypeChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 刷新自定义控件后处理
     */
    @Override
    protected void refreshCustomControl() {
        super.refreshCustomControl();
        // Every custom control refresh is followed by the entry rebuild and the withholding field
        // rules, so both track the refreshed mapping control.
        onInsuranceMatchTypeChanged();
    }

    /**
     * 根据匹配模式与导入模板更新险种映射分录
     */
    private void updateImpWelfareTypeEnt() {
        // With no mapping control, the entry is cleared and both of its panels are hidden.
        // Otherwise the panels show only for matchtype "2", which is treated as vertical mode. The
        // entry is always cleared before any rows are added, so rows never pile up across calls,
        // and only in vertical mode are rows copied from the import template.
        HeadDynMappingControl control = HeadDynMappingHelper.loadHeadDynMappingControl(this.getView());
        if (control == null) {
            this.getModel().deleteEntryData("impwelfaretypeent");
            this.getView().setVisible(false, new String[]{"flexpanelap11112", "flexpanelap20"});
            return;
        }

        String matchType = this.getModel().getDataEntity(true).getString("matchtype");
        boolean isVertical = "2".equals(matchType);
        this.getView().setVisible(isVertical, new String[]{"flexpanelap11112", "flexpanelap20"});

        this.getModel().deleteEntryData("impwelfaretypeent");

        if (!isVertical) {
            return;
        }

        DynamicObject tplDyn = this.getModel().getDataEntity().getDynamicObject("importtpl");
        DynamicObjectCollection tplEntries = tplDyn == null ? null : tplDyn.getDynamicObjectCollection("impwelfaretypeent");
        if (tplEntries == null || tplEntries.isEmpty()) {
            return;
        }

        // Rows are created in template order, so the new row's index equals i; for example, two
        // template rows become form rows 0 and 1. impwelfaretype is copied as text and welfaretype
        // by id, and a template row without a welfaretype leaves that cell empty. impwelfaretype
        // is written before welfaretype, so onSysWelfareTypeChanged, which fills only an empty
        // import name, leaves the template text as it is.
        for (int i = 0; i < tplEntries.size(); i++) {
            DynamicObject tplEntry = (DynamicObject) tplEntries.get(i);
            this.getModel().createNewEntryRow("impwelfaretypeent");
            this.getModel().setValue("impwelfaretype", tplEntry.getString("impwelfaretype"), i);
            DynamicObject welfareType = tplEntry.getDynamicObject("welfaretype");
            if (welfareType != null) {
                this.getModel().setValue("welfaretype", welfareType.getLong("id"), i);
            }
        }
    }

    /**
     * 系统险种发生变化时处理
     *
     * @param rowIndex
     */
    private void onSysWelfareTypeChanged(int rowIndex) {
        // Fills the import-side name with the chosen system type's name only when that name is
        // empty, so a name already entered is never overwritten. Clearing welfaretype changes
        // nothing.
        DynamicObject welfareType = (DynamicObject) this.getModel().getValue("welfaretype", rowIndex);
        String impWelfareType = (String) this.getModel().getValue("impwelfaretype", rowIndex);
        if (welfareType != null && StringUtils.isEmpty(impWelfareType)) {
            String name = welfareType.getString("name");
            this.getModel().setValue("impwelfaretype", name, rowIndex);
        }
    }

    /**
     * 参保月份变化时联动扣缴月份
     *
     * @param newValue
     */
    private void onPerioddateChanged(Object newValue) {
        // Copies a non-null period into withholddate only when withholddate is still empty, so a
        // withholding month already set is kept.
        if (newValue != null) {
            Object calPayMonth = this.getModel().getValue("withholddate");
            if (calPayMonth == null) {
                this.getModel().setValue("withholddate", newValue);
            }
        }
    }

    /**
     * 当前模版其他参数与前期模版其他参数同步
     *
     * @param changedField 变更字段
     * @param newValue     新值
     */
    private void syncTplOtherInfoWithholdField(String changedField, Object newValue) {
        // Finds the one pair that contains changedField, writes newValue to the other member and
        // stops; a key that is in no pair changes nothing in the loop. The write goes through the
        // data entity followed by updateView rather than getModel().setValue, so the twin is not
        // pushed back through propertyChanged to sync the pair again.
        DynamicObject dy = this.getModel().getDataEntity();
        Map<String, Set<String>> impFieldToPageFieldMap = getImpFieldToPageFieldMap();
        for (Set<String> pageFields : impFieldToPageFieldMap.values()) {
            if (!pageFields.contains(changedField)) {
                continue;
            }

            for (String field : pageFields) {
                if (!field.equals(changedField)) {
                    dy.set(field, newValue);
                    this.getView().updateView(field);
                }
            }
            break;
        }

        // 参保月份 与 预申报参保月份 联动 扣缴月份 与 预申报扣缴月份
        if (("perioddate".equals(changedField) || "preperioddate".equals(changedField)) && newValue != null) {
            dy.set("withholddate", newValue);
            dy.set("prewithholddate", newValue);
            this.getView().updateView("withholddate");
            this.getView().updateView("prewithholddate");
        }
    }

    /**
     * 保存或导入前校验
     *
     * @return
     */
    private boolean validateBeforeSaveOrImport() {
        // The required mapped columns depend on the employee match config. Identity credential
        // needs employee.name and percrenum, employee number needs employee.name and
        // employee.number, and any other config, or none, needs nothing.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 校验必填字段，如果模版中没有必填字段，则提示错误
        DynamicObject empMatchConfig = dataEntity.getDynamicObject("empmatchconfig");
        // A null config gives a null id, which matches neither constant, so no field is required.
        Long empMatchConfigId = empMatchConfig != null ? empMatchConfig.getLong("id") : null;
        Set<String> mappedFieldNumbers = Collections.emptySet();
        List<String> requiredFields = Lists.newArrayList();
        if (CustomImportConstants.EMP_MATCH_CONFIG_IDENTITY_CREDENTIAL.equals(empMatchConfigId)) {
            requiredFields = Lists.newArrayList("employee.name", "percrenum");
        } else if (CustomImportConstants.EMP_MATCH_CONFIG_IDENTITY_EMPNUMBER.equals(empMatchConfigId)) {
            requiredFields = Lists.newArrayList("employee.name", "employee.number");
        }

        List<String> missingFields = Lists.newArrayList();
        // Each required field that is absent from mappedFieldNumbers is added by its display name,
        // and all missing names are joined with ", " into one error message.
        for (String field : requiredFields) {
            if (!mappedFieldNumbers.contains(field)) {
                missingFields.add(getFieldDisplayName(field));
            }
        }

        if (!missingFields.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请为以下字段配置映射: {0}", "InsurDataImportEdit_0", MODULE_FORMPLUGIN, new Object[]{String.join(", ", missingFields)}));
            return false;
        }

        // 纵表模式：险种映射必填真正的系统险种字段
        String matchType = dataEntity.getString("matchtype");
        // In vertical mode ("2"), the welfare-type entry must also pass validateVerticalMapping
        // before the check succeeds.
        if ("2".equals(matchType)) {
            return validateVerticalMapping();
        }
        return true;
    }

    /**
     * 纵表模式：验证系统险种映射
     *
     * @return true-通过校验
     */
    private boolean validateVerticalMapping() {
        // Stops at the first problem: an empty entry, or the first row without a system welfare
        // type. The row is reported 1-based, so index 0 is shown as row 1.
        DynamicObjectCollection welfareEntries = this.getModel().getDataEntity().getDynamicObjectCollection("impwelfaretypeent");
        if (welfareEntries == null || welfareEntries.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("纵表模式下请添加至少一行险种映射", "InsurDataImportEdit_2", MODULE_FORMPLUGIN));
            return false;
        }

        for (int i = 0; i < welfareEntries.size(); i++) {
            DynamicObject entry = (DynamicObject) welfareEntries.get(i);
            Object welfareType = entry.get("welfaretype");
            if (welfareType == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("险种映射第{0}行的系统险种不能为空", "InsurDataImportEdit_3", MODULE_FORMPLUGIN, new Object[]{String.valueOf(i + 1)}));
                return false;
            }
        }
        return true;
    }

    /**
     * Builds two fixed three-row sample tables from localized labels with constant amounts. The
     * horizontal table has one column per pension payment, and the vertical table has a
     * welfare-type column and one row per employee and type.
     */
    private void setHtmlText() {
        // 横表
        String emp = ResManager.loadKDString("员工", "InsurDataImportEdit_12", MODULE_FORMPLUGIN);
        String pensionPersonal = ResManager.loadKDString("养老保险个人缴纳", "InsurDataImportEdit_13", MODULE_FORMPLUGIN);
        String pensionCompany = ResManager.loadKDString("养老保险单位缴纳", "InsurDataImportEdit_14", MODULE_FORMPLUGIN);
        String name1 = ResManager.loadKDString("张三", "InsurDataImportEdit_19", MODULE_FORMPLUGIN);
        String name2 = ResManager.loadKDString("李四", "InsurDataImportEdit_20", MODULE_FORMPLUGIN);
        String name3 = ResManager.loadKDString("王五", "InsurDataImportEdit_21", MODULE_FORMPLUGIN);
        String horizonHtml = "<table border=\"1\" cellspacing=\"0\" cellpadding=\"8\" style=\"border-collapse:collapse; font-size:12px; font-weight:normal; text-align:left;\">" +
                "<colgroup>" +
                "<col width=\"150\">" +
                "<col width=\"150\">" +
                "<col width=\"150\">" +
                "</colgroup>" +
                "<thead style=\"background:#f0f0f0;\">" +
                "<tr style=\"height:33px;\">" +
                "<th style=\"font-weight:normal; padding-left:5px;\">" + emp + "</th>" +
                "<th style=\"font-weight:normal; padding-left:5px;\">" + pensionPersonal + "</th>" +
                "<th style=\"font-weight:normal; padding-left:5px;\">" + pensionCompany + "</th>" +
                "</tr>" +
                "</thead>" +
                "<tbody>" +
                "<tr style=\"height:33px;\">" +
                "<td style=\"padding-left:5px;\">" + name1 + "</td>" +
                "<td style=\"padding-left:5px;\">190.00</td>" +
                "<td style=\"padding-left:5px;\">20.00</td>" +
                "</tr>" +
                "<tr style=\"height:33px;\">" +
                "<td style=\"padding-left:5px;\">" + name2 + "</td>" +
                "<td style=\"padding-left:5px;\">190.00</td>" +
                "<td style=\"padding-left:5px;\">20.00</td>" +
                "</tr>" +
                "<tr style=\"height:33px;\">" +
                "<td style=\"padding-left:5px;\">" + name3 + "</td>" +
                "<td style=\"padding-left:5px;\">190.00</td>" +
                "<td style=\"padding-left:5px;\">20.00</td>" +
                "</tr>" +
                "</tbody>" +
                "</table>";

        // 纵表
        String insurType = ResManager.loadKDString("险种", "InsurDataImportEdit_15", MODULE_FORMPLUGIN);
        String personalPay = ResManager.loadKDString("个人缴纳", "InsurDataImportEdit_16", MODULE_FORMPLUGIN);
        String companyPay = ResManager.loadKDString("单位缴纳", "InsurDataImportEdit_17", MODULE_FORMPLUGIN);
        String pensionInsur = ResManager.loadKDString("养老保险", "InsurDataImportEdit_18", MODULE_FORMPLUGIN);
        // The vertical sample puts the welfare type in its own column, so the personal and company
        // amounts use the same two columns for every type.
        String longHtml = "<table border=\"1\" cellspacing=\"0\" cellpadding=\"8\" style=\"border-collapse:collapse; font-size:12px; font-weight:normal; text-align:left;\">" +
                "<colgroup>" +
                "<col width=\"100\">" +
                "<col width=\"100\">" +
                "<col width=\"100\">" +
                "<col width=\"100\">" +
                "</colgroup>" +
                "<thead style=\"background:#f0f0f0;\">" +
                "<tr style=\"height:33px;\">" +
                "<th style=\"font-weight:normal; padding-left:5px;\">" + emp + "</th>" +
                "<th style=\"font-weight:normal; padding-left:5px;\">" + insurType + "</th>" +
                "<th style=\"font-weight:normal; padding-left:5px;\">" + personalPay + "</th>" +
                "<th style=\"font-weight:normal; padding-left:5px;\">" + companyPay + "</th>" +
                "</tr>" +
                "</thead>" +
                "<tbody>" +
                "<tr style=\"height:33px;\">" +
                "<td style=\"padding-left:5px;\">" + name1 + "</td>" +
                "<td style=\"padding-left:5px;\">" + pensionInsur + "</td>" +
                "<td style=\"padding-left:5px;\">20.00</td>" +
                "<td style=\"padding-left:5px;\">20.00</td>" +
                "</tr>" +
                "<tr style=\"height:33px;\">" +
                "<td style=\"padding-left:5px;\">" + name2 + "</td>" +
                "<td style=\"padding-left:5px;\">" + pensionInsur + "</td>" +
                "<td style=\"padding-left:5px;\">20.00</td>" +
                "<td style=\"padding-left:5px;\">20.00</td>" +
                "</tr>" +
                "<tr style=\"height:33px;\">" +
                "<td style=\"padding-left:5px;\">" + name3 + "</td>" +
                "<td style=\"padding-left:5px;\">" + pensionInsur + "</td>" +
                "<td style=\"padding-left:5px;\">20.00</td>" +
                "<td style=\"padding-left:5px;\">20.00</td>" +
                "</tr>" +
                "</tbody>" +
                "</table>";
        // Each table is written only if its Html control exists on the form, and the control is
        // then refreshed so the new content shows.
        Html horizonHtmlCtl = this.getView().getControl("horizonhtmlap");
        if (horizonHtmlCtl != null) {
            horizonHtmlCtl.setConent(horizonHtml);
            this.getView().updateView("horizonhtmlap");
        }
        Html longHtmlCtl = this.getView().getControl("longhtmlap");
        if (longHtmlCtl != null) {
            longHtmlCtl.setConent(longHtml);
            this.getView().updateView("longhtmlap");
        }
    }
}
