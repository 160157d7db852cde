/*
 * Drives the edit form of a payroll calculation rule: a header that picks area type, country, the
 * Chinese tax computation mode and third-party tax options, and an entry grid of salary items,
 * each with a data source and a formula, standard item or business item behind it. Rows are added
 * from salary item or formula pickers that return through closedCallBack, removed through a modal
 * confirm page, reordered by a move dialog or by type sort, and rebuilt wholesale whenever tax
 * settings change. Header changes that would rewrite rows first ask for confirmation, keep old and
 * new values in the page cache under page-id-prefixed keys, and are applied or rolled back in
 * confirmCallBack. Save, submit and audit are checked in beforeDoOperation and re-invoked with
 * option variables once confirmed, while the page-cache flag hasCheckDelete lets code-driven row
 * deletions pass beforeDeleteRow.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.CalRuleHelper;
import kd.swc.hsas.business.calitem.CalItemGroupHelper;
import kd.swc.hsas.business.calitem.TaxCalHSASServiceHelper;
import kd.swc.hsas.business.service.CalItemGroupServiceHelper;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxDirectServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCBaseConstants;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Description 薪酬福利-薪酬核算：计算规则
 */
public final class CalRuleEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {

    /**
     * Logger for lifecycle tracing and for the failures raised when the JSON parameters of the
     * item dependency confirm or the business item dialog cannot be encoded or decoded.
     */
    private static final Log LOGGER = LogFactory.getLog(CalRuleEdit.class);
    /**
     * Confirm callback ids for save, submit and audit; confirmCallBack matches them and, on Yes,
     * re-invokes the same operation with a notfirst variable so the check does not fire twice. Of
     * the three, only the audit id is passed to showConfirm in this class, from beforeDoOperation
     * when the entity is not hsas_calrule.
     */
    private static final String CALLBACKID_SAVE = "ILOVEYOUBABY";
    private static final String CALLBACKID_SUBMIT = "SORRYYOUAREAGOODMAN";
    private static final String CALLBACKID_AUDIT = "IAMFINE";
    /**
     * Names of the option variables that mark an operation as already confirmed; beforeDoOperation
     * and confirmCallBack spell the same names as string literals rather than through these
     * constants.
     */
    private static final String SAVE_AFTERCONFIRM = "notfirstsave";
    private static final String SUBMIT_AFTERCONFIRM = "notfirstsubmit";
    private static final String AUDIT_AFTERCONFIRM = "notfirstaudit";
    /*工具栏*/
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    /*分录*/
    private static final String CALRULEITEMENTRY = "calruleitementry";
    /*薪酬项目字段*/
    private static final String FIELD_SALARYITEM = "salaryitem";
    /*是否实发项目*/
    private static final String FIELD_ISPAYOUTITEM = "ispayoutitem";
    /*是否计入成本*/
    private static final String FIELD_ISCOSTALLOT = "iscostallot";
    /*系统分类*/
    private static final String FIELD_SALARYITEMTYPE = "salaryitemtype";
    /*数据来源*/
    private static final String FIELD_DATASOURCE = "datasource";
    /*计算公式*/
    private static final String FIELD_FORMULA = "formula";
    /*标准项目字段*/
    private static final String FIELD_STANDARDITEM = "standarditem";
    /*业务项目字段*/
    private static final String FIELD_BIZITEM = "bizitem";
    /*数据来源名称*/
    private static final String FIELD_SOURCENAME = "sourcename";
    /**
     * 薪酬项目组合编码
     */
    private static final String FIELD_CALITEMGROUP = "calitemgroup";
    /**
     * 启用中国个税云计算
     */
    private static final String FIELD_OPENTAXCAL = "opentaxcal";
    /**
     * 启用中国个税云计算变更回调
     */
    private static final String OPENTAXCAL_CHANGE_EVENT_CALLBACK = "opentaxcalchangecallback";
    /**
     * 操作列
     */
    private static final String OPERATIONCOLUMN = "operationcolumn";
    /**
     * 总薪资
     */
    private static final String TOTAL_SALARY = "totalsalary";
    /**
     * 净薪资
     */
    private static final String NET_SALARY = "netsalary";
    /**
     * 是否换算
     */
    private static final String ISCONVERT = "isconvert";
    /**
     * 薪资项目分段规则
     */
    private static final String CUSTOMPRORATIONRULE = "customprorationrule";
    /**
     * 区域类型
     */
    private static final String FIELD_AREATYPE = "areatype";
    /**
     * 所属国家/地区
     */
    private static final String FIELD_COUNTRY = "country";
    /**
     * 区域类型回调
     */
    private static final String CALLBACK_AREATYPE = "areaType";
    /**
     * 允许结果覆盖
     */
    private static final String FIELD_ALLOWRESULTCOVER = "allowresultcover";
    /**
     * 上移
     */
    private static final String MOVEENTRYUP = "moveentryup";
    /**
     * 下移
     */
    private static final String MOVEENTRYDOWN = "moveentrydown";
    /**
     * 智能排序
     */
    private static final String INTELLIGENTSORTING = "donothing_intelligentsorting";
    /**
     * 核算后处理类型
     */
    private static final String AFTERCALTYPE = "aftercaltype";
    /**
     * 总薪资
     */
    private static final String TOTALSALARY = "totalsalary";
    /**
     * 净薪资
     */
    private static final String NETSALARY = "netsalary";
    /**
     * 是否启用第三方算税
     */
    private static final String FIELD_ISTRDTAXCAL = "istrdtaxcal";
    /**
     * 第三方算税种类
     */
    private static final String FIELD_TRDTAXCALCATEGORIES = "trdtaxcalcategories";
    /**
     * 第三方算税方式
     */
    private static final String FIELD_TRDTAXCALMETHOD = "trdtaxcalmethod";
    /**
     * 税种分类
     */
    private static final String FIELD_TAXCATEGORY = "taxcategory";
    /**
     * 是否启用第三方算税变化
     */
    private static final String ISTRDTAXCAL_CHANGE_EVENT_CALLBACK = "istrdtaxcalchangecallback";
    /**
     * 第三方算税种类变化
     */
    private static final String TRDTAXCALCATEGORIES_CHANGE_EVENT_CALLBACK = "trdtaxcalcategorieschangecallback";
    /**
     * 是否启用第三方算税缓存变化key
     */
    private static final String _ISTRDTAXCALCHANGEKEY ="_istrdtaxcalchangeKey";
    /**
     * 第三方算税种类变化
     */
    private static final String _TRDTAXCALCATEGORIESCHANGEKEY ="_trdtaxcalcategorieschangeKey";
    /**
     * 专项附加扣除
     */
    private static final String FIELD_ISADDITIONALDECUSSION = "isadditionaldecuction";

    /**
     * 注册事件监听器
     *
     * @param e
     */
    @Override
    public void registerListener(final EventObject e) {
        // The base registration runs first; then toolbar clicks are routed to itemClick, and the
        // F7 pickers for formula, total salary, net salary, salary item, proration rule and
        // standard item all go to beforeF7Select, which tells them apart by the property name of
        // the event.
        super.registerListener(e);
        this.addItemClickListeners(ADVCONTOOLBARAP);
        final BasedataEdit entityNoEdit = this.getView().getControl(FIELD_FORMULA);
        entityNoEdit.addBeforeF7SelectListener(this);
        final BasedataEdit entityNoEdit2 = this.getView().getControl(TOTALSALARY);
        entityNoEdit2.addBeforeF7SelectListener(this);
        final BasedataEdit entityNoEdit3 = this.getView().getControl(NETSALARY);
        entityNoEdit3.addBeforeF7SelectListener(this);
        final BasedataEdit entityNoEdit4 = this.getView().getControl(FIELD_SALARYITEM);
        entityNoEdit4.addBeforeF7SelectListener(this);
        final BasedataEdit entityNoEdit5 = this.getView().getControl(CUSTOMPRORATIONRULE);
        entityNoEdit5.addBeforeF7SelectListener(this);

        final BasedataEdit standardItemControl = this.getView().getControl(FIELD_STANDARDITEM);
        standardItemControl.addBeforeF7SelectListener(this);

        // The source name cell is registered as clickable so click can open whichever picker
        // matches the row's data source, since that cell itself only displays a name.
        this.addClickListeners(FIELD_SOURCENAME);
    }

    /**
     * 分录设置默认值
     *
     */
    @Override
    public void initialize() {
        LOGGER.info("start initialize");
        // The package-data listener runs whenever an entry row is packed for the client. It copies
        // seq into calindex so the shown calculation order always follows the row position, and
        // for the operation column it hides every action of rows without a formula, matching
        // viewsalaryitem, which does nothing when the row has no formula.
        final EntryGrid entryGrid = (EntryGrid) this.getControl(CALRULEITEMENTRY);
        entryGrid.addPackageDataListener(pkEvent -> {
            pkEvent.getRowData().set("calindex", pkEvent.getRowData().get("seq"));
            // 判断是否为操作列
            if (pkEvent.getSource() instanceof OperationColumn
                    && OPERATIONCOLUMN.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                final DynamicObject formula = pkEvent.getRowData().getDynamicObject("formula");
                final List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (final OperationColItem operationColItem : operationColItems) {
                    if (formula == null) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        });
        LOGGER.info("end initialize");
        super.initialize();
    }

    /**
     * 加载序号
     *
     * @param e
     */
    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        LOGGER.info("start afterLoadData");
        final IDataModel dataModel = this.getModel();
        final DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
        // Renumbers seq from 1 in collection order, so that seq - 1 equals the row index;
        // flushEntitySort relies on that when it writes calindex at row seq - 1.
        int j = 1;
        for (final DynamicObject o : calruleItemEntryColl) {
            o.set("seq", j);
            ++j;
        }
        // The renumbering only prepares the display, so the dirty flag is cleared and closing the
        // form does not ask to save data the user never touched.
        this.getModel().setDataChanged(false);
        LOGGER.info("end afterLoadData");
    }

    /**
     * 复制副本时清除分录锁定的薪酬项目和提示信息
     *
     * @param e
     */
    @Override
    public void beforeBindData(final EventObject e) {
        // Prepares the bound data: on a copy it prunes rows whose salary item no longer resolves,
        // then on every bind it refreshes the tax-mode combo, third-party fields, required marks,
        // a reference notice and the source names.
        super.beforeBindData(e);
        LOGGER.info("start beforeBindData");
        final String isFirstCopy = "isFirstCopy";
        final IPageCache pageCache = this.getPageCache();
        // Copy handling runs only when the form was opened with an iscopy custom parameter and the
        // page-id-suffixed isFirstCopy cache entry is anything but the string false.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy") && !Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId()+isFirstCopy))) {
            final IDataModel dataModel = this.getModel();
            final DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
            // 已引用薪资项目的分录
            final List<DynamicObject> salaryItem = new ArrayList<>(calruleItemEntryColl.size());
            // 已删除薪资项目的分录
            final Set<Long/*分录内码*/> entityIds = new HashSet<>(calruleItemEntryColl.size());
            final List<Integer> indexList = new ArrayList<>(calruleItemEntryColl.size());
            // A row with no salary item is queued for deletion; its entryboid, when not 0, is kept
            // so the names of the removed items can be looked up for the warning. Rows that still
            // have an item are kept for the field-state pass below.
            for (int i = 0; i < calruleItemEntryColl.size(); ++i) {
                final DynamicObject dynamicObject = (DynamicObject) calruleItemEntryColl.get(i);
                if (dynamicObject != null) {
                    final DynamicObject salaryItemObj = dynamicObject.getDynamicObject("salaryitem");
                    if (salaryItemObj == null) {
                        final long entryBoId = dynamicObject.getLong("entryboid");
                        if (entryBoId != 0L) {
                            entityIds.add(entryBoId);
                        }
                        indexList.add(i);
                    } else {
                        salaryItem.add(dynamicObject);
                    }
                }
            }
            // All indexes are collected first and deleted in one call, because deleting inside the
            // loop would shift the indexes of later rows.
            if (indexList.size() > 0) {
                final IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
                final int[] rows = indexList.stream().mapToInt(Integer::intValue).toArray();
                pageCache.put("hasCheckDelete","1");
                model.deleteEntryRows(CALRULEITEMENTRY, rows);
                this.getView().updateView(CALRULEITEMENTRY);
            }
            if (entityIds.size() > 0) {
                final CalItemGroupHelper calItemGroupHelper = new CalItemGroupHelper();
                final DynamicObject[] calRuleItemEntryInfos = calItemGroupHelper.getCalRuleItemEntryInfos(entityIds);
                // Only looked-up entries that still carry a salary item name produce a message,
                // one per removed item, all shown on one result page under a fixed copy summary.
                final List<String> warnMsgList = Arrays.stream(calRuleItemEntryInfos)
                        .filter(param -> {
                            return param.getString("salaryitem.name") != null;
                        })
                        .map(param -> {
                            return MessageFormat.format(ResManager.loadKDString("{0}：已被禁用，已从当前计算规则中移出。", "CalRuleEdit_30", "swc-hsas-formplugin", new Object[0]), param.getString("salaryitem.name"));
                        }).collect(Collectors.toList());
                if (warnMsgList.size() > 0) {
                    final String totalMessage = ResManager.loadKDString("共1个单据，复制成功1张，失败0张。", "CalRuleEdit_31", "swc-hsas-formplugin", new Object[0]);
                    this.showOperationResult(ResManager.loadKDString("复制计算规则", "CalRuleEdit_32", "swc-hsas-formplugin", new Object[0]), totalMessage, warnMsgList);
                }
            }
            // After the deletions the kept rows sit contiguously from index 0 in their old order,
            // so a running counter over them equals each row's new index when its field states are
            // set.
            int index = 0;
            for (final DynamicObject o2 : salaryItem) {
                this.setEntryFieldState(o2, index);
                ++index;
            }

        }
        // Tax field visibility and the third-party switch and categories are refreshed on every
        // bind, not only for copies.
        this.loadOpenTaxCal(false);
        setTrdTaxTagVisible();
        setTrdCalCategoriesVisible();
        final DynamicObject data = getModel().getDataEntity();
        long countryId = data.getLong(FIELD_COUNTRY + ".id");
        // The combo offers 不启用 (0), 中国个税云计算服务 (1) and 启用 (2); when the tax service is enabled
        // for the rule's own country, the 2 item is hidden, otherwise the 1 item is hidden.
        Boolean openTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);

        ComboItem itemZero = new ComboItem(ResManager.getLocaleString("不启用",
                "CalRuleEdit_46", "swc-hsas-formplugin"), "0");
        ComboItem itemOne = new ComboItem(ResManager.getLocaleString("中国个税云计算服务",
                "CalRuleEdit_47", "swc-hsas-formplugin"), "1");
        ComboItem itemTwo = new ComboItem(ResManager.getLocaleString("启用",
                "CalRuleEdit_48", "swc-hsas-formplugin"), "2");
        if (openTaxCal) {
            itemTwo.setItemVisible(false);
        } else {
            itemOne.setItemVisible(false);
        }

        final ComboEdit taxCal = this.getView().getControl(FIELD_OPENTAXCAL);
        taxCal.setComboItems(Lists.newArrayList(itemZero, itemOne, itemTwo));
        getView().updateView(FIELD_OPENTAXCAL);
        this.addRequired();
        // On an editable history page, a rule that payroll scenes already reference gets a notice
        // to keep its after-calculation type unchanged; querypayRollScenes finds the references by
        // boid.
        final BillOperationStatus formStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        final boolean isEdit = BillOperationStatus.EDIT.equals(formStatus) || BillOperationStatus.ADDNEW.equals(formStatus);
        if (isEdit && BaseDataHisHelper.isHisPage(this.getView())) {
            final long boId = (long) this.getModel().getValue("boid");
            final List<DynamicObject> payRollScenes = this.querypayRollScenes(boId);
            if (payRollScenes.size() > 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("计算规则已被薪资核算场景引用，“核算后处理类型”请与变更前保持一致。",
                                "CalRuleEdit_45", "swc-hsas-formplugin", new Object[0]));
            }
        }
        // 加载数据来源
        this.loadSourceName();
        LOGGER.info("end beforeBindData");
    }

    /**
     * Fills the display-only source name of each row from the reference its data source uses: 9
     * reads the standard item name, 10 the business item name, and every other code the formula
     * name, so for example a data source 4 row without a formula gets null.
     */
    private void loadSourceName(){
        DynamicObjectCollection entry = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        if (CollectionUtils.isEmpty(entry)) {
            return;
        }

        // The writes sit between beginInit and endInit so they count as initialisation and do not
        // reach the sourcename branch of propertyChanged, which clears the row's formula, business
        // item and standard item when the new name is empty.
        this.getModel().beginInit();
        for (int index=0;index<entry.size();index++){
            DynamicObject dynamicObject = (DynamicObject) entry.get(index);
            String dataSource = dynamicObject.getString(FIELD_DATASOURCE);

            String sourceName=null;
            if ("9".equals(dataSource)) {
                sourceName = dynamicObject.getString("standarditem.name");
            } else if ("10".equals(dataSource)) {
                sourceName = dynamicObject.getString("bizitem.name");
            } else {
                sourceName = dynamicObject.getString("formula.name");
            }

            this.getModel().setValue(FIELD_SOURCENAME,sourceName,index);
        }

        this.getModel().endInit();
    }

    /**
     * Only the source name cell is handled here; clicks on other registered controls are left to
     * the base class.
     */
    public void click(final EventObject evt) {
        super.click(evt);
        final Control source = (Control) evt.getSource();
        final String clickedKey = source.getKey();
        switch (clickedKey) {
            case FIELD_SOURCENAME: {
                choseSourceFormulaOrItem();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the picker that matches the current row's data source: 1 opens the formula F7, 9 the
     * standard item F7 and 10 the business item dialog. For any other code nothing opens, and
     * setEntryFieldState keeps the cell locked for those.
     */
    private void choseSourceFormulaOrItem() {
        String dataSource = (String)this.getModel().getValue(FIELD_DATASOURCE);

        if(SWCStringUtils.equals("1",dataSource)) {
            final BasedataEdit entityNoEdit = this.getView().getControl(FIELD_FORMULA);
            entityNoEdit.click();
        } else if(SWCStringUtils.equals("9",dataSource)) {
            final BasedataEdit entityNoEdit = this.getView().getControl(FIELD_STANDARDITEM);
            entityNoEdit.click();
        } else if(SWCStringUtils.equals("10",dataSource)) {
            this.openAllBizItemView();
        }
    }


    /**
     * 设置是否启用第三方算税字段是否展示
     */
    private void setTrdTaxTagVisible() {
        // Mode 2 shows the third-party switch and makes it required. Any other mode hides it and
        // forces it to false inside beginInit and endInit, so the istrdtaxcal branch of
        // propertyChanged and its confirm dialog are not triggered by this reset.
        FieldEdit istrdtaxcalEdit = this.getView().getControl(FIELD_ISTRDTAXCAL);
        // 个税计算方式 0：不启用，1：个税云计算服务，2：启用
        String taxComputeMode = this.getModel().getDataEntity().getString(FIELD_OPENTAXCAL);
        if (Objects.equals(taxComputeMode, "2")) {
            // 启用：是否启用第三方算税可见且必填
            this.getView().setVisible(Boolean.TRUE, new String[]{FIELD_ISTRDTAXCAL});
            istrdtaxcalEdit.setMustInput(true);
        } else {
            // 未启用：是否启用第三方算税隐藏，且置为否
            this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_ISTRDTAXCAL});
            istrdtaxcalEdit.setMustInput(false);
            this.getModel().beginInit();
            this.getModel().setValue(FIELD_ISTRDTAXCAL, false);
            this.getModel().endInit();
        }
        this.getView().updateView(FIELD_ISTRDTAXCAL);
    }

    /**
     * Returns the payroll scenes whose calrule points at the given boid, reading name, number,
     * after-calculation type, status and datastatus; beforeBindData and the change operation only
     * test whether the list is empty.
     */
    private List<DynamicObject> querypayRollScenes(final Long boId) {
        final List<Object> pkList = new ArrayList<Object>(10);
        pkList.add(boId);
        final List<DynamicObject> dynamicObjectList = new ArrayList<DynamicObject>(10);
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        String selectProperties = "name,number,aftercaltype,status,datastatus";
        final QFilter pkFilter = new QFilter("calrule.id", "in", (Object)pkList);
        QFilter[] filters = {pkFilter};
        final DynamicObject[] query = helper.query(selectProperties, filters);
        for (DynamicObject dynamicObject : query) {
            // A scene is left out only when its datastatus is -2 and its status is C at the same
            // time; every other combination counts as a reference.
            if (!dynamicObject.getString("datastatus").equals("-2") || !dynamicObject.getString("status").equals("C")) {
                dynamicObjectList.add(dynamicObject);
            }
        }
        return dynamicObjectList;
    }

    /**
     * Refreshes everything that depends on area and country. The tax-mode field is visible and
     * required only in the China case decided by getIsChinaCountry, otherwise it is hidden and set
     * to 0. isResetOpenTaxCal is true only after a confirmed area or country switch, when
     * resetOpenTaxCal rebuilds the combo choices.
     */
    private void loadOpenTaxCal(final boolean isResetOpenTaxCal) {
        final String status = this.getModel().getDataEntity().getString("status");
        final boolean isChinaCountry = this.getIsChinaCountry();

        //使用中国个税服务
        final ComboEdit taxCal = this.getView().getControl(FIELD_OPENTAXCAL);
        if(isChinaCountry) {
            this.getView().setVisible(Boolean.TRUE, new String[]{FIELD_OPENTAXCAL});
            taxCal.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_OPENTAXCAL});
            taxCal.setMustInput(false);
            // This setValue runs outside beginInit, so it reaches propertyChanged for opentaxcal
            // like a user edit would.
            this.getModel().setValue(FIELD_OPENTAXCAL, "0");
        }

        //只处理作为最新版本的计算规则
        long boid = this.getModel().getDataEntity().getLong("boid");
        long id = this.getModel().getDataEntity().getLong("id");
        String auditSuccess = this.getView().getPageCache().get("key_auditsuccess");
        if (boid == id && StringUtils.equals(status, "A") && !StringUtils.equals(auditSuccess,"1")) {
            this.getView().setEnable(Boolean.valueOf(true), new String[] { FIELD_OPENTAXCAL });
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[] { FIELD_OPENTAXCAL });

        }

        // The data source choices, tax tag column and tax category column are refreshed last
        // because all of them read the mode that the steps above may have reset.
        this.setDataSourceDropDownList();
        if (isResetOpenTaxCal) {
            this.resetOpenTaxCal(isChinaCountry, taxCal);
        }
        this.showTaxTagFiled();
        this.showTaxCategory();

    }

    /**
     * Always puts the mode back to 0 first. For the China case the choices depend on whether the
     * tax service is enabled for the China country constant: disabled offers 0 and 2, enabled
     * offers 0 and 1. Outside China the value is set to 0 again and the field refreshed.
     */
    private void resetOpenTaxCal(final boolean isChinaCountry, final ComboEdit taxCal) {
        Boolean openTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(SWCBaseConstants.COUNTRY_ID_CHINA);

        this.getModel().beginInit();
        this.getModel().setValue(FIELD_OPENTAXCAL, "0");
        this.getModel().endInit();

        if (isChinaCountry) {
            if(!openTaxCal) {
                taxCal.setComboItems(Lists.newArrayList(
                        new ComboItem(ResManager.getLocaleString("不启用",
                                "CalRuleEdit_46", "swc-hsas-formplugin"), "0"),
                        new ComboItem(ResManager.getLocaleString("启用",
                                "CalRuleEdit_48", "swc-hsas-formplugin"), "2")));
            } else {
                taxCal.setComboItems(Lists.newArrayList(
                        new ComboItem(ResManager.getLocaleString("不启用",
                                "CalRuleEdit_46", "swc-hsas-formplugin"), "0"),
                        new ComboItem(ResManager.getLocaleString("中国个税云计算服务",
                                "CalRuleEdit_47", "swc-hsas-formplugin"), "1")
                ));
            }
            getView().updateView(FIELD_OPENTAXCAL);
        } else {
            // 重置为不启用
            getModel().beginInit();
            getModel().setValue(FIELD_OPENTAXCAL, "0");
            getView().updateView(FIELD_OPENTAXCAL);
            getModel().endInit();
        }
    }

    /**
     * Checks the save, submit and audit family before they run; for save-and-new the original
     * operation key is used so the save checks apply. Warnings are mostly attached to the
     * operation option as variables, and a re-invoked operation carries a variable telling each
     * check it has already passed.
     */
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        if (formOperate instanceof SaveAndNew) {
            opKey = ((SaveAndNew) formOperate).getOriOperateKey();
        }

        switch (opKey) {
            case "confirmchange":
            case "save":
            case "saveandnew": {
                // An operation already cancelled by the base class is left untouched.
                if (args.cancel) {
                    return;
                }
                // The save variable is set on every save, whether draft or not.
                formOperate.getOption().setVariableValue("save", "1");
                // newsaveasdraft re-invokes save with isdraft in its option; that path only writes
                // the isdraft field and skips the dependency and payout checks.
                if (formOperate.getOption().containsVariable("isdraft")) {
                    this.getModel().setValue("isdraft", Boolean.TRUE);
                } else {
                    this.getModel().setValue("isdraft", Boolean.FALSE);
                    RefObject<String> afterConfirm = new RefObject();
                    // The dependency check runs on the first pass only: after the user declines to
                    // add missing items, handleItemDependonCallback re-invokes the operation with
                    // handleItemDependonCallback set. When the check shows its confirm it has
                    // cancelled this run, so the method returns before the payout checks.
                    if (!formOperate.getOption().tryGetVariableValue("handleItemDependonCallback",afterConfirm)) {
                        getPageCache().put("confirmShow","1");
                        boolean rst = checkAndConfirmItemDependon(args, opKey);
                        // 公式引用了子薪资项目中未添加薪资项目，跳出保存
                        if (!rst) {
                            return;
                        }
                    }
                    // Unless the operation carries notfirstsave, a missing payout item and total
                    // or net salary rows without a formula become message variables on the option
                    // instead of being shown here.
                    if (!formOperate.getOption().tryGetVariableValue("notfirstsave", afterConfirm)) {
                        getPageCache().put("confirmShow","1");
                        final boolean saveHasPayOutItem = this.checkHasPayOutItem();
                        if (!saveHasPayOutItem) {
                            final String msg = ResManager.loadKDString("当前计算规则无实发项目，无法进行薪资发放。是否继续？",
                                    "CalRuleEdit_0", "swc-hsas-formplugin", new Object[0]);
                            formOperate.getOption().setVariableValue("confirmNoPayItem", msg);
                        }
                        this.setConfirmNoFormulaMsg(formOperate);
                    }
                }
                break;
            }
            // Submit always clears the draft flag and sets isDetail; it repeats the dependency and
            // payout checks but not the no-formula message.
            case "submit": {
                this.getModel().setValue("isdraft", Boolean.FALSE);
                formOperate.getOption().setVariableValue("isDetail", Boolean.TRUE.toString());
                RefObject<String> submitAfterConfirm = new RefObject();
                if (!formOperate.getOption().tryGetVariableValue("handleItemDependonCallback",submitAfterConfirm)) {
                    boolean rst = checkAndConfirmItemDependon(args, opKey);
                    // 公式引用了子薪资项目中未添加薪资项目，跳出保存
                    if (!rst) {
                        return;
                    }
                }
                if (!formOperate.getOption().tryGetVariableValue("notfirstsubmit", submitAfterConfirm)) {
                    final boolean submitHasPayOutItem = this.checkHasPayOutItem();
                    if (!submitHasPayOutItem) {
                        final String msg = ResManager.loadKDString("当前计算规则无实发项目，无法进行薪资发放。是否继续？",
                                "CalRuleEdit_0", "swc-hsas-formplugin", new Object[0]);
                        formOperate.getOption().setVariableValue("confirmNoPayItem", msg);
                    }
                }
                break;
            }
            // For the hsas_calrule entity the audit warning rides on the option like save; for any
            // other entity the audit is cancelled and a Yes/No confirm re-runs it with
            // notfirstaudit through confirmCallBack.
            case "audit": {
                final RefObject<String> auditAfterConfirm = new RefObject();
                if (!formOperate.getOption().tryGetVariableValue("notfirstaudit", auditAfterConfirm)) {
                    final boolean auditHasPayOutItem = this.checkHasPayOutItem();
                    if (!auditHasPayOutItem) {
                        final String msg = ResManager.loadKDString("当前计算规则无实发项目，无法进行薪资发放。是否继续？",
                                "CalRuleEdit_0", "swc-hsas-formplugin", new Object[0]);
                        if(SWCStringUtils.equals(this.getView().getEntityId(),"hsas_calrule")) {
                            formOperate.getOption().setVariableValue("confirmNoPayItem", msg);
                        } else {
                            args.setCancel(true);
                            final ConfirmCallBackListener auditCallBack = new ConfirmCallBackListener(CALLBACKID_AUDIT);
                            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, auditCallBack);
                        }

                    }
                }
                break;
            }
            // Smart sort is done entirely here and the operation is cancelled so nothing further
            // runs for it.
            case INTELLIGENTSORTING: {
                this.autoSortCalRuleEntry();
                args.setCancel(true);
                break;
            }
            // Opens the salary item page behind the current row's formula; a row without a formula
            // opens nothing, and the operation is cancelled either way.
            case "viewsalaryitem": {
                final int index = this.getModel().getEntryCurrentRowIndex(CALRULEITEMENTRY);
                final DynamicObject obj = (DynamicObject) this.getModel().getEntryRowEntity("calruleitementry", index);
                final DynamicObject formulaObj = obj.getDynamicObject(FIELD_FORMULA);
                if(formulaObj!=null) {
                    CalItemGroupHelper.opeanSalaryItemPage(this.getView(), formulaObj);
                }
                args.setCancel(true);
                break;
            }
            // Draft save becomes a normal save carrying isdraft=1, which the save branch above
            // turns into the isdraft field value.
            case "newsaveasdraft": {
                args.setCancel(true);
                final OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("isdraft", "1");
                this.getView().invokeOperation("save", operateOption);
                break;
            }
            // Change opened from the payroll task page skips the notice; otherwise a rule
            // referenced by payroll scenes gets the same notice as on bind, and the operation
            // itself goes on.
            case "change": {
                long boId = (long) this.getModel().getValue("boid");
                String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
                if ("hsas_calpayrolltask".equals(from)) {
                    return;
                }
                final List<DynamicObject> payRollScenes = this.querypayRollScenes(boId);
                if (payRollScenes.size() > 0) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("计算规则已被薪资核算场景引用，“核算后处理类型”请与变更前保持一致。",
                                    "CalRuleEdit_45", "swc-hsas-formplugin", new Object[0]));
                }

            }
        }

    }

    /**
     * Builds the no-formula warning for the header's total and net salary items and does nothing
     * unless both are set. A flag becomes true when an entry row carries that item's number and
     * has no formula; the variable name then says which case applies: both, total only, or net
     * only.
     */
    private void setConfirmNoFormulaMsg(final FormOperate formOperate) {

        DynamicObject totalSalaryItem = (DynamicObject)this.getModel().getValue(TOTAL_SALARY);
        DynamicObject netSalaryItem = (DynamicObject)this.getModel().getValue(NET_SALARY);
        if(totalSalaryItem==null || netSalaryItem==null) {
            return;
        }

        String totalSalaryItemNumber = totalSalaryItem.getString("number");
        String netSalaryItemNumber = netSalaryItem.getString("number");
        DynamicObjectCollection calruleitementry = (DynamicObjectCollection)this.getModel().getEntryEntity(CALRULEITEMENTRY);

        boolean hasSetupTotalSalary = false;
        boolean hasSetupNetSalary = false;
        for(DynamicObject dynamicObject: calruleitementry) {
            // Example: total item T01 sits on a row with no formula and net item N01 on a row with
            // formula F9; hasSetupTotalSalary ends true, hasSetupNetSalary false, so only
            // confirmTotalSalNoFormulaMsg is set.
            if(totalSalaryItemNumber.equals(dynamicObject.getString("salaryitem.number"))
                    && dynamicObject.getString("formula.number")==null){
                hasSetupTotalSalary = true;
            }
            if(netSalaryItemNumber.equals(dynamicObject.getString("salaryitem.number"))
                    && dynamicObject.getString("formula.number")==null){
                hasSetupNetSalary = true;
            }
        }

        if(hasSetupNetSalary && hasSetupTotalSalary) {
            // The two-name message is formatted with MessageFormat placeholders, the single-name
            // messages with String.format and %s, following the placeholders of their resource
            // texts.
            formOperate.getOption().setVariableValue("confirmAllSalNoFormulaMsg", MessageFormat.format(ResManager.loadKDString(
                    "总薪资项目“{0}”、净薪资项目“{1}”未设置“计算公式”，是否继续？", "CalRuleEdit_25", "swc-hsas-formplugin",
                    new Object[0]),totalSalaryItem.getString("name"),netSalaryItem.getString("name")));
        } else if(hasSetupTotalSalary) {
            formOperate.getOption().setVariableValue("confirmTotalSalNoFormulaMsg", String.format(Locale.ROOT, ResManager.loadKDString(
                    "总薪资项目“%s”未设置“计算公式”，是否继续？", "CalRuleEdit_21", "swc-hsas-formplugin",
                    new Object[0]), totalSalaryItem.getString("name")));
        } else if(hasSetupNetSalary) {
            formOperate.getOption().setVariableValue("confirmNetSalNoFormulaMsg", String.format(Locale.ROOT, ResManager.loadKDString(
                    "净薪资项目（%s）未设置计算公式，确定继续？", "CalRuleEdit_22", "swc-hsas-formplugin",
                    new Object[0]), netSalaryItem.getString("name")));
        }
    }

    /**
     * Returns true for an empty entry and for after-calculation type 2. Type 1 needs at least one
     * row with ispayoutitem 1; any other type value, null included, returns false and so produces
     * the no-payout warning.
     */
    private boolean checkHasPayOutItem() {
        final DynamicObjectCollection calruleitementry = (DynamicObjectCollection) this.getModel().getEntryEntity(CALRULEITEMENTRY);
        String afterCalType = this.getModel().getDataEntity().getString(AFTERCALTYPE);
        if (calruleitementry == null || calruleitementry.isEmpty()) {
            return true;
        }
        if(SWCStringUtils.equals(afterCalType,"2")) {
            return true;
        } else if(SWCStringUtils.equals(afterCalType,"1")) {
            for (final DynamicObject dynamicObject : calruleitementry) {
                final String ispayoutitem = dynamicObject.getString(FIELD_ISPAYOUTITEM);
                if (SWCStringUtils.equals(ispayoutitem, "1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Toolbar buttons: add salary item and add formula open list pickers whose results come back
     * through closedCallBack, delete and move open modal pages first, and showallformula passes
     * every formula id in the entry to a helper.
     */
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();
        switch (key) {
            case "additem": {
                this.openSalaryItemF7();
                break;
            }
            case "addformula": {
                this.openFormulaF7();
                break;
            }
            case "deleteentry": {
                deleteEntry();
                break;
            }
            case "showallformula": {
                showAllFormula();
                break;
            }
            case "move": {
                openMovePage();
                break;
            }

        }
    }

    /**
     * setEntryFieldState 设置新增或者修改分录行字段的状态
     *
     * @param dynamicObject
     * @param index
     */
    private void setEntryFieldState(final DynamicObject dynamicObject, final int index) {
        // Rows belonging to a salary item group are locked for item, type, data source and source
        // name; other rows unlock the first three and decide the source name by data source.
        final DynamicObject calitemgroupObj = dynamicObject.getDynamicObject(FIELD_CALITEMGROUP);
        if(!SWCBaseUtils.isEmpty(calitemgroupObj)) {
            this.getView().setEnable(false,index,new String[] {FIELD_SALARYITEM,FIELD_SALARYITEMTYPE,FIELD_DATASOURCE,FIELD_SOURCENAME});
        } else {
            this.getView().setEnable(true,index,new String[] {FIELD_SALARYITEM,FIELD_SALARYITEMTYPE,FIELD_DATASOURCE});
           // 配置项目、标准项目、业务项目设置为编辑状态
            final String dataSource = dynamicObject.getString(FIELD_DATASOURCE);
            // Data sources 1, 9 and 10 keep the source name editable because click opens a picker
            // for them. Data source 6 forces allowresultcover to 0 inside beginInit and endInit
            // and locks it; 6, 8 and every other value lock the source name.
            if(dataSource!=null && (SWCStringUtils.equals("1", dataSource) || SWCStringUtils.equals("9", dataSource)) || SWCStringUtils.equals("10", dataSource)) {
                this.getView().setEnable(true,index,new String[] {FIELD_SOURCENAME});
            } else if ((dataSource != null && SWCStringUtils.equals("6", dataSource))) {
                this.getModel().beginInit();
                this.getModel().setValue(FIELD_ALLOWRESULTCOVER, "0", index);
                this.getModel().endInit();
                this.getView().setEnable(false,index,new String[] {FIELD_ALLOWRESULTCOVER});
                this.getView().setEnable(false,index,new String[] {FIELD_SOURCENAME});
            } else if((dataSource != null && SWCStringUtils.equals("8", dataSource))) {
                this.getView().setEnable(false,index,new String[] {FIELD_SOURCENAME});
            } else {
                this.getView().setEnable(false,index,new String[] {FIELD_SOURCENAME});
            }
        }

        final DynamicObject salaryItemObj = dynamicObject.getDynamicObject(FIELD_SALARYITEM);
        final String dataSource = dynamicObject.getString(FIELD_DATASOURCE);
        // With a salary item, data source, result cover, payout and cost allocation become
        // editable; without one they are locked together with the source name, since none of them
        // applies to an empty row.
        if (null != salaryItemObj) {
            this.getView().setEnable(true, index, new String[] { FIELD_DATASOURCE, FIELD_ALLOWRESULTCOVER, FIELD_ISPAYOUTITEM, FIELD_ISCOSTALLOT });
            final long showType = salaryItemObj.getLong("datatype.id");
            if (showType == 1020L || showType == 1010L) {
                this.getView().setEnable(true, index, new String[] { "isconvert" });
            } else {
                this.getView().setEnable(false, index, new String[] { "isconvert" });
            }
            String taxTag =  salaryItemObj.getString("taxtag");
            String openTaxCal = (String) this.getModel().getValue(FIELD_OPENTAXCAL);

                // A row whose data source is 7 has its data source locked, whatever the group
                // branch above enabled.
                if (dataSource != null && SWCStringUtils.equals("7", dataSource)) {
                    this.getView().setEnable(false, index, new String[] { FIELD_DATASOURCE });
                }

                //使用个税服务时，如果薪资项目是个税计算，则不能设置为实发项目、不能换算
                if(SWCStringUtils.equals("1",openTaxCal) && SWCStringUtils.equals("2",taxTag)) {
                    this.getView().setEnable(false, index, new String[] { FIELD_ISPAYOUTITEM});
                    this.getView().setEnable(false, index, new String[] { "isconvert" });
                }

            // 启用中国个税服务时，个税计算类的项目可以进行换算
            long salaryItemTypeId = salaryItemObj.getLong("salaryitemtype.id");
            if (SWCStringUtils.equals("2", openTaxCal) && salaryItemTypeId == 1393357394762992640L) {
                this.getView().setEnable(true, index, new String[] { "isconvert" });
            }
        } else {
            this.getView().setEnable(false, index, new String[] { FIELD_SOURCENAME, FIELD_DATASOURCE, FIELD_ALLOWRESULTCOVER, FIELD_ISPAYOUTITEM, FIELD_ISCOSTALLOT });
        }

    }

    /**
     * Takes the client-side grid selection; with nothing selected a tip shows for three seconds
     * instead of the confirm page.
     */
    private void deleteEntry() {
        final String entryKey = "calruleitementry";
        final IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        final int[] rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
        if (rowIndexs.length > 0) {
            this.checkEntryDataAndOpenConfirmPage(rowIndexs);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "CalRuleEdit_4", "swc-hsas-formplugin", new Object[0]),
                    3000);
        }
    }

    /**
     * checkEntryDataAndOpenConfirmPage 校验分录是否存在警告信息，并将结果带入到弹出页进行显示
     *
     * @param rowIndexs
     */
    private void checkEntryDataAndOpenConfirmPage(final int[] rowIndexs) {
        // Sorts the chosen rows into three counts for the hsas_deleteconfirm page: rows in a
        // salary item group, rows whose item's unique code some formula in the entry depends on,
        // and rows that can go without warning.
        final DynamicObjectCollection entryList = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        final List<String> dependOnSItemList = CalItemGroupHelper.getFormualDependSItemCodeList(entryList); // 存在引用关系的子项,子薪资不允许删除
        DynamicObject entry = null;
        int successCount = 0;
        DynamicObject itemGroup = null;
        final List<Integer> groupIndexList = new ArrayList<>(rowIndexs.length);
        final List<Integer> formulaIndexList = new ArrayList<>(rowIndexs.length);
        // Example: rows 0, 2 and 5 selected, row 2 in a group and row 5's item used by a formula,
        // gives totalCount 3, successNum 1, groupWarningNum 1 and formulaWarningNum 1.
        for (final int index : rowIndexs) {
            entry = (DynamicObject) entryList.get(index);
            itemGroup = entry.getDynamicObject(FIELD_CALITEMGROUP);
            if (itemGroup != null) {
                groupIndexList.add(index);
            } else if (dependOnSItemList.contains(entry.getString(FIELD_SALARYITEM + ".uniquecode"))) {
                formulaIndexList.add(index);
            } else {
                successCount++;
            }
        }
        // The formula-warning indexes are kept in the page cache because getDeleteRowIndexs reads
        // them back after the modal closes; the user's choices return through the
        // deleteentry_confirmcallback action.
        final SWCPageCache page = new SWCPageCache(this.getView());
        page.put("formulaIndexList", formulaIndexList);
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_deleteconfirm");
        parameter.setCaption(ResManager.loadKDString("操作确认", "CalRuleEdit_19", "swc-hsas-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        final CloseCallBack closeCallBack = new CloseCallBack(this, "deleteentry_confirmcallback");
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("totalCount", rowIndexs.length);
        parameter.setCustomParam("successNum", successCount);
        parameter.setCustomParam("formulaWarningNum", formulaIndexList.size());
        parameter.setCustomParam("groupWarningNum", groupIndexList.size());
        parameter.setCustomParam("pageFlag", "hsas_calrule");
        this.getView().showForm(parameter);
    }

    /**
     * Dispatches every confirm by callback id. Save, submit and audit re-run their operation on
     * Yes with a notfirst variable; area type and country switches are applied by AreaHelper and
     * reload the tax settings on Yes; the tax-mode and third-party callbacks apply or roll back
     * cached values.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // The header fields and entry that the area or country confirm warns will be cleared are
        // the ones handed to AreaHelper.
        final String[] keys = {NET_SALARY, TOTAL_SALARY};
        final String[] entryEntityKeys = {CALRULEITEMENTRY};
        if (CALLBACKID_SAVE.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                final OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("notfirstsave", "true");
                this.getView().invokeOperation("save", operateOption);
            }
        } else if (CALLBACKID_SUBMIT.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                final OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("notfirstsubmit", "true");
                this.getView().invokeOperation("submit", operateOption);
            }
        } else if (CALLBACKID_AUDIT.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                final OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("notfirstaudit", "true");
                this.getView().invokeOperation("audit", operateOption);
            }
        } else if (CALLBACK_AREATYPE.equals(messageBoxClosedEvent.getCallBackId())) {
            AreaHelper.confirmAfterModifyAraeType(messageBoxClosedEvent, this.getModel(), this.getView(), keys,
                    entryEntityKeys);
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.loadOpenTaxCal(true);
            }
        } else if ("country".equals(messageBoxClosedEvent.getCallBackId())) {
            AreaHelper.confirmAfterModifyCountry(messageBoxClosedEvent, this.getModel(), this.getView(), keys,
                    entryEntityKeys);
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.loadOpenTaxCal(true);
            }
        } else if (SWCStringUtils.equals(messageBoxClosedEvent.getCallBackId(), OPENTAXCAL_CHANGE_EVENT_CALLBACK)) {
            final MessageBoxResult result = messageBoxClosedEvent.getResult();
            this.openTaxCalCallBackEvent(result);
        }
        //是否启用第三方变化
        else if (SWCStringUtils.equals(messageBoxClosedEvent.getCallBackId(), ISTRDTAXCAL_CHANGE_EVENT_CALLBACK)) {
            // On Yes the entry is rebuilt for the new settings through openTaxCalCallBackEvent,
            // then the category and method fields and all row states are refreshed.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                final MessageBoxResult result = messageBoxClosedEvent.getResult();
                this.openTaxCalCallBackEvent(result);
                this.setTrdCalCategoriesVisible();
                setEntryFieldState(this.getModel());
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())){
                String pageId = this.getView().getPageId();
                SWCPageCache cache = new SWCPageCache(this.getView());
                Map<String, String> cacheMap = cache.get(pageId +_ISTRDTAXCALCHANGEKEY, Map.class);
                Boolean oldValue = MapUtils.getBoolean(cacheMap, "oldValue");
                // 将模型和视图复原
                this.getModel().beginInit();
                this.getModel().setValue(FIELD_ISTRDTAXCAL, oldValue == null ? Boolean.FALSE : oldValue);
                this.getModel().endInit();
                this.getView().updateView(FIELD_ISTRDTAXCAL);
                // 第三方算税种类设为必填
                FieldEdit taxCategories = this.getView().getControl(FIELD_TRDTAXCALCATEGORIES);
                taxCategories.setMustInput(true);
                this.getView().updateView(FIELD_TRDTAXCALCATEGORIES);
            }
            // The cached values are dropped whatever the answer was, so a later change starts from
            // a clean cache.
            this.removeCache(_ISTRDTAXCALCHANGEKEY);
        }
        //第三方算税种类变化
        else if (SWCStringUtils.equals(messageBoxClosedEvent.getCallBackId(), TRDTAXCALCATEGORIES_CHANGE_EVENT_CALLBACK)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                final MessageBoxResult result = messageBoxClosedEvent.getResult();
                this.openTaxCalCallBackEvent(result);
                this.setTrdCalCategoriesVisible();
                setEntryFieldState(this.getModel());
            }else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())){
                String pageId = this.getView().getPageId();
                SWCPageCache cache = new SWCPageCache(this.getView());
                Map<String, String> cacheMap = cache.get(pageId +_TRDTAXCALCATEGORIESCHANGEKEY, Map.class);
                String oldValue = MapUtils.getString(cacheMap, "oldValue");
                // The old categories were cached Base64-serialised by showDataChangeConfirmPage;
                // when no old value was cached nothing is restored and only the view is refreshed.
                if (StringUtils.isNotEmpty(oldValue)) {
                    this.getModel().beginInit();
                    this.getModel().setValue(FIELD_TRDTAXCALCATEGORIES,
                            SerializationUtils.deSerializeFromBase64(oldValue));
                    this.getModel().endInit();
                }
                this.getView().updateView(FIELD_TRDTAXCALCATEGORIES);
            }
            this.removeCache(_TRDTAXCALCATEGORIESCHANGEKEY);
        } else if (SWCStringUtils.equals(messageBoxClosedEvent.getCallBackId(),  "checkAndConfirmItemDependon")) {
            this.handleItemDependonCallback(messageBoxClosedEvent);
        }

    }

    /**
     * Cache keys are the page id plus a suffix, so removing by suffix here affects only this
     * page's entry.
     */
    private void removeCache(final String key) {
        String pageId = this.getView().getPageId();
        SWCPageCache cache = new SWCPageCache(this.getView());
        cache.remove(pageId +key);
    }

    /**
     * On Yes the cancel marker is set to false, the entry is rebuilt from the salary item master
     * for the current settings, every row is given its field states, and the tax tag and tax
     * category columns are refreshed.
     */
    private void openTaxCalCallBackEvent(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            String pageId = this.getView().getPageId();
            SWCPageCache cache = new SWCPageCache(this.getView());
            cache.put(pageId + "_isOpenTaxCalCancel", Boolean.FALSE);
            this.changeOpenTaxCalEvent();
            int index = 0;
            final IDataModel dataModel = this.getModel();
            final DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
            // 已引用薪资项目的分录
            final List<DynamicObject> salaryItem = new ArrayList<>(calruleItemEntryColl.size());
            for (int i = 0; i < calruleItemEntryColl.size(); ++i) {

                final DynamicObject dynamicObject = (DynamicObject) calruleItemEntryColl.get(i);
                if (dynamicObject != null) {
                    final DynamicObject salaryItemObj = dynamicObject.getDynamicObject("salaryitem");
                    if (salaryItemObj != null) {
                        salaryItem.add(dynamicObject);
                    }
                }
            }
            // The rebuilt entry has a salary item on every row, so numbering the collected rows 0,
            // 1, 2 in order matches their grid positions.
            for (final DynamicObject o2 : salaryItem) {
                this.setEntryFieldState(o2, index);
                ++index;
            }
            this.showTaxTagFiled();
            this.showTaxCategory();
        } else {
            // 取消变更，恢复原值
            Object isTrdTaxCal = this.getView().getFormShowParameter().getCustomParam("istrdtaxcal");
            String trdTaxCalCategories = (String) this.getView().getFormShowParameter().getCustomParam("trdtaxcalcategories");
            // 将模型和视图复原
            this.getModel().beginInit();
            this.getModel().setValue(FIELD_ISTRDTAXCAL, isTrdTaxCal);
            if (trdTaxCalCategories!=null) {
                this.getModel().setValue(FIELD_TRDTAXCALCATEGORIES, SerializationUtils.deSerializeFromBase64(trdTaxCalCategories));
            }
            this.getModel().endInit();

            String pageId = this.getView().getPageId();
            SWCPageCache cache = new SWCPageCache(this.getView());
            Map<String, String> cacheMap = cache.get(pageId + "_opentaxcalchange", Map.class);
            // The cancel marker is stored before the mode is set back, because that setValue runs
            // outside beginInit and re-enters openTaxCalChangeEvent, which finds the marker,
            // removes it and returns without asking again.
            cache.put(pageId + "_isOpenTaxCalCancel", Boolean.TRUE);
            String oldValue = cacheMap.get("oldValue");
            this.getModel().setValue("opentaxcal", oldValue);


        }
    }

    /**
     * Rebuilds the whole entry so each row's data source and formula follow the current tax
     * settings; rows without a salary item do not survive the rebuild, and an entry without any
     * item is left as it is.
     */
    private void changeOpenTaxCalEvent() {

        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        if (entryColl == null || entryColl.size() == 0) {
            return;
        }
        List<Long> salaryItemIdList = new ArrayList<>(entryColl.size());
        Map<Long, Integer> originalOrderMap = new HashMap<>(entryColl.size());

        int orderIndex = 0;
        for (DynamicObject entryObj : entryColl) {
            DynamicObject salaryItemObj = entryObj.getDynamicObject(FIELD_SALARYITEM);

            if (salaryItemObj==null) {
                continue;
            }

            long salaryItemId = salaryItemObj.getLong("id");
            salaryItemIdList.add(salaryItemId);
            // originalOrderMap keeps each item's position among rows that have one; for example
            // items 501, 377 and 912 map to 0, 1 and 2.
            originalOrderMap.put(salaryItemId, orderIndex);
            orderIndex++;
        }

        if (salaryItemIdList == null || salaryItemIdList.size() == 0) {
            return;
        }
        String selectProperties = "id,name,number,ispayoutitem,taxtag,iscostallot,salaryitemtype,salaryitemtype.id"
                + ",salaryitemtype.name,salaryitemtype.number," +
                "taxcategory,isadditionaldecuction";
        final QFilter filter = new QFilter("id", "in", salaryItemIdList);

        // The master query returns items sorted by number; the stream below restores the entry's
        // order, so 501, 377 and 912 come back in that order rather than by number.
        DynamicObject[] coll = new SWCDataServiceHelper("hsbs_salaryitem")
                .query(selectProperties, new QFilter[]{filter}, "number asc");

        // 按分录原有顺序排列
        List<DynamicObject> reorderedList = Arrays.stream(coll)
                .filter(obj -> originalOrderMap.containsKey(obj.getLong("id")))
                .sorted(Comparator.comparingInt(obj ->
                        originalOrderMap.getOrDefault(obj.getLong("id"), Integer.MAX_VALUE)))
                .collect(Collectors.toList());

        Arrays.stream(coll)
                .filter(obj -> !originalOrderMap.containsKey(obj.getLong("id")))
                .forEach(reorderedList::add);

        coll = reorderedList.toArray(new DynamicObject[0]);

        DynamicObjectCollection oldEntryDataColl = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        // Before deletion each item's previous tax tag, tax category and data source are kept by
        // item id, so getDataSourceOldEntryData can decide whether a row's earlier data source
        // carries over.
        Map<Long, Map<String, String>> oldTaxAndDataSourceMap = new HashMap(16);
        for (DynamicObject entryDataObj : oldEntryDataColl) {
            Map<String, String> entryDataMap = new HashMap<>(2);
            DynamicObject salaryItemObj = entryDataObj.getDynamicObject(FIELD_SALARYITEM);
            if (SWCObjectUtils.isEmpty(salaryItemObj)) {
                continue;
            }
            entryDataMap.put("taxtag", salaryItemObj.getString("taxtag"));
            entryDataMap.put("taxcategory", salaryItemObj.getString(FIELD_TAXCATEGORY));
            entryDataMap.put(FIELD_DATASOURCE, entryDataObj.getString(FIELD_DATASOURCE));
            oldTaxAndDataSourceMap.put(salaryItemObj.getLong("id"),
                    entryDataMap);
        }

        final IDataModel dataModel = this.getModel();
        // 避免被拦截
        this.getPageCache().put("hasCheckDelete","1");
        // Clearing first also empties what getEntryItemIds reads inside loadItemToEntity, so none
        // of the reloaded items is rejected as already present.
        dataModel.deleteEntryData(CALRULEITEMENTRY);
        this.loadItemToEntity(coll, dataModel, oldTaxAndDataSourceMap);

    }

    /**
     * Turns the selected rows and the confirm page's answers into the final delete list. A group
     * row is deleted, together with every row of the same group, unless isCalItemGroupSItem is
     * false. A plain row goes when it is absent from the cached formula-warning list or when
     * isFormulaDependSItem is true.
     */
    private int[] getDeleteRowIndexs(int[] rowIndexs, final Map<String, Boolean> map) {
        final List<Integer> rowIndexList = new ArrayList<>();
        final List<Long> calitemgroupObjIds = new ArrayList<>();
        Boolean isFormulaDependSItem = map.get("isFormulaDependSItem");
        Boolean isCalItemGroupSItem = map.get("isCalItemGroupSItem");
        final SWCPageCache page = new SWCPageCache(this.getView());
        List<Integer> formulaIndexList = (List<Integer>) page.get("formulaIndexList", List.class);
        // The cached list is removed as soon as it is read, so a later delete cannot reuse indexes
        // from this one.
        page.remove("formulaIndexList");
        final DynamicObjectCollection coll = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        DynamicObject dynamicObject;
        for (final int index : rowIndexs) {
            dynamicObject = (DynamicObject) coll.get(index);
            final DynamicObject calitemgroupObj = (DynamicObject) dynamicObject.get(FIELD_CALITEMGROUP);
            if(!SWCBaseUtils.isEmpty(calitemgroupObj)) {
                if(isCalItemGroupSItem==null || isCalItemGroupSItem) {
                    final long id = calitemgroupObj.getLong("id");
                    if(!calitemgroupObjIds.contains(id)) {
                        calitemgroupObjIds.add(id);
                    }
                }
            } else if((formulaIndexList != null && !formulaIndexList.contains(index)) || isFormulaDependSItem) {
                rowIndexList.add(index);
            }
        }

        // Example: rows 1 and 4 selected, row 4 in group 88, which also covers rows 5 and 6, gives
        // 1 from the first loop and 4, 5, 6 from the group scan, sorted to [1, 4, 5, 6]. Group ids
        // are collected once, so rows are not added twice.
        if(calitemgroupObjIds.size()>0) {
            for(int i=0;i<coll.size();i++) {
                dynamicObject = (DynamicObject) coll.get(i);
                final DynamicObject calitemgroupObj = (DynamicObject) dynamicObject.get(FIELD_CALITEMGROUP);
                if(!SWCBaseUtils.isEmpty(calitemgroupObj)) {
                    long id = calitemgroupObj.getLong("id");
                    if(calitemgroupObjIds.contains(id)) {
                        rowIndexList.add(i);
                    }
                }
            }
            Collections.sort(rowIndexList);
        }

        rowIndexs = new int[rowIndexList.size()];
        for (int i = 0; i < rowIndexList.size(); ++i) {
            rowIndexs[i] = rowIndexList.get(i);
        }
        return rowIndexs;
    }

    /**
     * The multi-select salary item list opens only after area and country, the effective date and,
     * in the China case, the tax mode are filled; its filters come from getSalaryItemFilter and
     * the choice returns to closedCallBack under hsbs_salaryitem.
     */
    private void openSalaryItemF7() {
        if (!this.checkAreaAndCountry()) {
            return;
        }

        if (!this.checkBsedComputeMode()) {
            return;
        }
        final ListShowParameter showParameter = (ListShowParameter) ShowFormHelper.createShowListForm("hsbs_salaryitem", true);
        showParameter.setHasRight(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_salaryitem"));
        showParameter.setListFilterParameter(new ListFilterParameter(this.getSalaryItemFilter(), (String) null));
        this.getView().showForm((FormShowParameter) showParameter);
    }

    /**
     * 智能排序（计算规则分录自动排序）
     */
    private void autoSortCalRuleEntry() {
        // Sorting needs every row to carry a salary item; an empty entry or any empty row stops
        // with the same tip. Item type ids are collected in first-seen order without duplicates,
        // so types A, B, A, C give [A, B, C] for resetEntitySort.
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("分录为空或存在空行，请先维护薪酬项目后再进行自动排序。",
                                    "CalRuleEdit_39", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        List<Long> itemTypeIdList = new ArrayList<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            if (entry.getDynamicObject(FIELD_SALARYITEM) == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("分录为空或存在空行，请先维护薪酬项目后再进行自动排序。",
                                        "CalRuleEdit_39", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            long itemTypeId = entry.getLong("salaryitem.salaryitemtype.id");
            if (!itemTypeIdList.contains(itemTypeId)) {
                itemTypeIdList.add(itemTypeId);
            }
        }
        this.resetEntitySort(itemTypeIdList);
    }


    /**
     * 薪资项目过滤
     *
     * @return
     */
    private List<QFilter> getSalaryItemFilter() {
        // Builds the salary item picker filters: base data visible to the main org when one is
        // set, items not already in the entry, enabled, status C, and the area filter AreaHelper
        // derives from country and area type when it returns one.
        final List<QFilter> qFilters = new ArrayList<>(5);
        final MainEntityType billEntityType = this.getModel().getDataEntityType();
        final String mainOrgProp = billEntityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgProp)) {
            final DynamicObject mainOrgObj = (DynamicObject) this.getModel().getValue(mainOrgProp);
            if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                final long orgID = (Long) mainOrgObj.getPkValue();
                final IBaseDataService baseDataService = (IBaseDataService) this.getModel()
                        .getService(IBaseDataService.class);
                final QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgID);
                qFilters.add(qFilter);
            }
        }
        final List<Long> billIds = this.getEntryItemIds();
        if (billIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", (Object) billIds));
        }
        qFilters.add(new QFilter("enable", "=", (Object) "1"));
        qFilters.add(new QFilter("status", "=", (Object) "C"));
        final String areaType = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
        final long countryId = this.getModel().getDataEntity().getLong(FIELD_COUNTRY + ".id");
        final QFilter areaFilter = AreaHelper.addAreaFilter(countryId, areaType);
        if (null != areaFilter) {
            qFilters.add(areaFilter);
        }
        return qFilters;
    }

    /**
     * Distinct ids of the salary items already in the entry, in row order; the pickers exclude
     * them and loadItemToEntity rejects them as duplicates.
     */
    private List<Long> getEntryItemIds() {
        final DynamicObjectCollection coll = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        final List<Long> billIds = new ArrayList<>();
        for (final DynamicObject dynamicObject : coll) {
            final DynamicObject salaryitemObj = (DynamicObject) dynamicObject.get(FIELD_SALARYITEM);
            if (!SWCBaseUtils.isEmpty(salaryitemObj)) {
                final long salaryitemId = salaryitemObj.getLong("ID");
                if (!billIds.contains(salaryitemId)) {
                    billIds.add(salaryitemId);
                }
            }
        }
        return billIds;
    }

    /**
     * Handles the return of every popup this form opens, told apart by the action id set on its
     * CloseCallBack.
     */
    public void closedCallBack(final ClosedCallBackEvent e) {
        final String callStr = e.getActionId();
        final Object returnData = e.getReturnData();
        ListSelectedRowCollection dataColl = null;
        switch (callStr) {
            case "hsbs_salaryitem": {
                // The salary item picker's selection becomes new rows; a null or empty selection
                // is ignored by addItemsToEntity.
                dataColl = (ListSelectedRowCollection) returnData;
                this.addItemsToEntity(dataColl);
                break;
            }
            case "hsas_formula": {
                dataColl = (ListSelectedRowCollection) returnData;
                this.addFormulaRows(dataColl);
                break;
            }
            case "deleteentry_confirmcallback": {
                // Set before deleteEntryData so its row deletion is not intercepted by
                // beforeDeleteRow; deleteEntryData resets it when the page was closed without a
                // result.
                this.getPageCache().put("hasCheckDelete","1");
                this.deleteEntryData((Map) returnData);
                break;
            }
            case "callbackmovesync": {
                if (returnData == null) {
                    return;
                }
                // rownumber is 1-based; after decrementing, a target equal to the current row
                // means nothing moves, for example target 3 while row index 2 is current.
                int rowNumber = (int) ((Map) returnData).get("rownumber");
                final int calRuleItemEntry = this.getView().getModel().getEntryCurrentRowIndex(CALRULEITEMENTRY);
                if (--rowNumber == calRuleItemEntry) {
                    return;
                }
                this.setMove((Map<String, Object>) returnData);
                break;
            }
            case "hsas_sencebizitemf7":{
                if(returnData !=null ) {
                    // The business item dialog returns an array of ids; only the first is used
                    // because the dialog was opened with isMulti false, and an empty array changes
                    // nothing.
                    Object[] ids = (Object[]) ((Object[])returnData);
                    if(ids.length == 0) {
                        return;
                    }
                    this.setBizItem(ids[0]);
                }

            }
            default:
                break;
        }
    }

    /**
     * A new row changes positions, so calindex is rewritten for every row and field states are
     * reapplied to all of them.
     */
    public void afterAddRow(final AfterAddRowEventArgs e) {
        flushEntitySort();
        setEntryFieldState(this.getModel());
    }

    /**
     * A user-triggered delete is cancelled and replaced by the confirm page, with the first row
     * index of the event remembered for deleteEntryData. A delete that follows hasCheckDelete = 1
     * passes and resets the flag, so each flag covers a single deletion.
     */
    public void beforeDeleteRow(final BeforeDeleteRowEventArgs e) {
        if(!SWCStringUtils.equals(this.getPageCache().get("hasCheckDelete"),"1")) {
            this.getPageCache().put("currentSelectedRow",String.valueOf(e.getRowIndexs()[0]));
            this.checkEntryDataAndOpenConfirmPage(e.getRowIndexs());
            e.setCancel(true);
        } else {
            getPageCache().put("hasCheckDelete","0");
        }
    }

    /**
     * CalRuleHelper fills resultList with the rows in their new order; when it returns false the
     * entry is left untouched.
     */
    private void resetEntitySort(final List<Long> itemTypeIdList) {
        if (CollectionUtils.isEmpty(itemTypeIdList)) {
            return;
        }
        IDataModel dataModel = this.getModel();
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        List<DynamicObject> resultList = new LinkedList<>();
        if (!CalRuleHelper.resortEntryByItemTypeId(itemTypeIdList, entryEntity, resultList)) {
            return;
        }
        // The entry is rebuilt rather than moved row by row: the existing rows are deleted with
        // the hasCheckDelete pass and recreated in one batch.
        this.getPageCache().put("hasCheckDelete", "1");
        this.getModel().deleteEntryData(CALRULEITEMENTRY);
        final AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // The field order registered here must match the order of values in each addRow below.
        final TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(FIELD_CALITEMGROUP, new Object[0]);
        vs.addField(FIELD_SALARYITEM, new Object[0]);
        vs.addField(FIELD_DATASOURCE, new Object[0]);
        vs.addField(FIELD_ISPAYOUTITEM, new Object[0]);
        vs.addField(FIELD_ISCOSTALLOT, new Object[0]);
        vs.addField(FIELD_SOURCENAME, new Object[0]);
        vs.addField(FIELD_FORMULA, new Object[0]);
        vs.addField(FIELD_STANDARDITEM, new Object[0]);
        vs.addField(FIELD_BIZITEM, new Object[0]);
        vs.addField("calindex", new Object[0]);
        vs.addField(FIELD_ALLOWRESULTCOVER, new Object[0]);
        model.beginInit();
        for (final DynamicObject dynamicObject : resultList) {
            final String salaryItem = dynamicObject.getString(FIELD_SALARYITEM + ".id");
            final String dataSource = dynamicObject.getString(FIELD_DATASOURCE);
            final String isPayoutItem = dynamicObject.getString(FIELD_ISPAYOUTITEM);
            final String isCostallot = dynamicObject.getString(FIELD_ISCOSTALLOT);
            final String formula = dynamicObject.getString(FIELD_FORMULA + ".id");
            final String allowrResultCover = dynamicObject.getString(FIELD_ALLOWRESULTCOVER);
            final Long standardItemId = dynamicObject.getLong(FIELD_STANDARDITEM + ".id");
            final Long bizItemId = dynamicObject.getLong(FIELD_BIZITEM + ".id");

            // The source name follows the same rule as loadSourceName: 9 reads the standard item,
            // 10 the business item, and anything else the formula.
            String sourceName;
            if("9".equals(dataSource)) {
                sourceName = dynamicObject.getString(FIELD_STANDARDITEM+".name");
            } else if ("10".equals(dataSource)) {
                sourceName = dynamicObject.getString(FIELD_BIZITEM+".name");
            } else {
                sourceName = dynamicObject.getString(FIELD_FORMULA+".name");
            }
            int seq = dynamicObject.getInt("seq");
            long templateId = dynamicObject.getLong(FIELD_CALITEMGROUP+".id");
            vs.addRow(new Object[]{templateId!=0L?templateId:0L, salaryItem, dataSource, isPayoutItem, isCostallot, sourceName, formula, standardItemId, bizItemId, seq, allowrResultCover});

        }
        model.batchCreateNewEntryRow(CALRULEITEMENTRY, vs);
        model.endInit();
        this.getView().updateView(CALRULEITEMENTRY);
        // Rebuilt rows start with default control states, so field enabling is reapplied to every
        // row after the view refresh.
        this.setEntryFieldState(dataModel);
    }

    /**
     * Writes each row's seq into calindex at row seq - 1, which assumes seq runs 1..n in row
     * order; for example seq 3 updates row index 2.
     */
    private void flushEntitySort() {
        final DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel()
                .getEntryEntity(CALRULEITEMENTRY);
        for (final DynamicObject entryDy : entryEntity) {
            final int seq = entryDy.getInt("seq");
            this.getModel().setValue("calindex", (Object) seq, seq - 1);
        }
    }

    /**
     * deleteEntryData 删除分录中所选择的行（分录中引用了子薪资项目则以子薪资项目弹出框中的结果进行删除）
     *
     * @param map
     */
    private void deleteEntryData(final Map<String, Boolean> map) {
        // A null map means the confirm page closed without a choice: nothing is deleted and the
        // pass flag is reset so the next user delete is checked again.
        if(map==null) {
            this.getPageCache().put("hasCheckDelete","0");
            return;
        }
        final String entryKey = CALRULEITEMENTRY;
        int[] rowIndexs;
        final IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);

        // A row stored by beforeDeleteRow takes precedence over the grid selection and is cleared
        // after this one use.
        String currentSelectedRowStr = getPageCache().get("currentSelectedRow");
        if(SWCStringUtils.isEmpty(currentSelectedRowStr)) {
            rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
        } else {
            rowIndexs = new int[1];
            rowIndexs[0] = Integer.parseInt(currentSelectedRowStr);
            getPageCache().put("currentSelectedRow", null);
        }
        if (rowIndexs.length > 0) {
            rowIndexs = this.getDeleteRowIndexs(rowIndexs, map);
            // Total and net salary are cleared before the rows go, because clearSalaryStatistics
            // reads the entry rows at these same indexes.
            this.clearSalaryStatistics(rowIndexs);
            model.deleteEntryRows(entryKey, rowIndexs);
            this.getView().updateView(CALRULEITEMENTRY);
            this.flushEntitySort();
            this.setEntryFieldState(this.getModel());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "CalRuleEdit_4",
                    "swc-hsas-formplugin", new Object[0]), 3000);
        }
    }

    /**
     * Clears the header's total or net salary when a row about to be deleted carries the same item
     * number; rows without an item are skipped.
     */
    private void clearSalaryStatistics(int[] rowIndexs){
        String totalSalaryItemNumber = null;
        String netSalaryItemNumber = null;
        Object totalSalaryItem = this.getModel().getValue(TOTAL_SALARY);
        Object netSalaryItem = this.getModel().getValue(NET_SALARY);
        if(totalSalaryItem!=null) {
            totalSalaryItemNumber = ((DynamicObject) totalSalaryItem).getString("number");
        }
        if(netSalaryItem!=null) {
            netSalaryItemNumber = ((DynamicObject) netSalaryItem).getString("number");
        }

        for(int index : rowIndexs) {
            DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity(CALRULEITEMENTRY, index);
            String itemNumber = entry.getString(FIELD_SALARYITEM + ".number");

            if(itemNumber==null) {
                continue;
            }

            if(itemNumber.equals(totalSalaryItemNumber)) {
                this.getModel().setValue(TOTAL_SALARY,null);
            }
            if(itemNumber.equals(netSalaryItemNumber)) {
                this.getModel().setValue(NET_SALARY,null);
            }
        }
    }

    /**
     * True only when area type is 2 and the country id equals the China constant; any other area
     * type gives false whatever the country.
     */
    private Boolean getIsChinaCountry() {
        boolean isChinaCountry = false;
        String areatype = (String) this.getModel().getValue("areatype");
        if (SWCStringUtils.equals(areatype, "2")) {
            final DynamicObject countryObj = (DynamicObject) this.getModel().getValue("country");
            if (!SWCObjectUtils.isEmpty(countryObj)
                    && countryObj.getLong("id") == SWCBaseConstants.COUNTRY_ID_CHINA) {
                isChinaCountry = true;
            }
        }
        return isChinaCountry;
    }

    /**
     * addRequired 为总薪资和净薪资添加必填判断
     */
    private void addRequired() {
        // Only after-calculation type 1 makes total and net salary required on bind;
        // propertyChanged handles later changes of the type in both directions.
        String afterCalType = (String) this.getModel().getValue(AFTERCALTYPE);
        if(SWCStringUtils.equals(afterCalType,"1")){
            final FieldEdit netsalaryField = (FieldEdit) this.getControl(NET_SALARY);
            netsalaryField.setMustInput(true);
            final FieldEdit totalsalaryField = (FieldEdit) this.getControl(TOTAL_SALARY);
            totalsalaryField.setMustInput(true);
        }
    }


    /**
     * Shows the shared operation result page with a title, a summary line and one message per
     * failed item.
     */
    private void showOperationResult(final String operateName, final String title, final List<String> failList) {
        final FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
        this.getView().showForm(parameters);
    }

    /**
     * setEntryFieldState 设置分录行字段的状态
     *
     * @param dataModel
     */
    private void setEntryFieldState(final IDataModel dataModel) {
        // Applies the per-row field rules to every row, counting the index from 0 in collection
        // order.
        final DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
        int index = 0;
        for (final DynamicObject o : calruleItemEntryColl) {
            this.setEntryFieldState(o, index);
            ++index;
        }
    }

    /**
     * addItemsToEntity 调用"薪资项目"弹出框，往分录中新增行，这里进行循环给要新增的行字段赋值
     *
     * @param dataColl 弹出界面选择的行
     */
    private void addItemsToEntity(final ListSelectedRowCollection dataColl) {
        // Re-reads the chosen items from the master, sorted by number and with the tax fields the
        // data source rules need, then appends rows through loadItemToEntity with no old entry
        // data.
        if (dataColl == null || dataColl.size() == 0) {
            return;
        }
        final IDataModel dataModel = this.getModel();
        final List<Long> billIds = new ArrayList<>(dataColl.size());
        for (final ListSelectedRow listSelectedRow : dataColl) {
            billIds.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        String selectProperties = "id,name,number,ispayoutitem,taxtag,iscostallot,salaryitemtype,"
                + "salaryitemtype.id,salaryitemtype.name,salaryitemtype.number,taxcategory,isadditionaldecuction";
        final QFilter filter = new QFilter("id", "in", billIds);

        DynamicObject[] coll = new SWCDataServiceHelper("hsbs_salaryitem")
                .query(selectProperties, new QFilter[]{filter}, "number asc");
        this.loadItemToEntity(coll, dataModel, null);
        int index = 0;
        final DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
        // 已引用薪资项目的分录
        final List<DynamicObject> salaryItem = new ArrayList<>(calruleItemEntryColl.size());
        // Field states are reapplied to rows that have a salary item, the freshly added ones
        // included.
        for (int i = 0; i < calruleItemEntryColl.size(); ++i) {
            final DynamicObject dynamicObject = (DynamicObject) calruleItemEntryColl.get(i);
            if (dynamicObject != null) {
                final DynamicObject salaryItemObj = dynamicObject.getDynamicObject(FIELD_SALARYITEM);
                if (salaryItemObj != null) {
                    salaryItem.add(dynamicObject);
                }
            }
        }
        for (final DynamicObject o : salaryItem) {
            this.setEntryFieldState(o, index);
            ++index;
        }
    }
    /**
     * Appends one row per item in coll, choosing its data source and default formula; items
     * already in the entry are rejected and reported on a result page.
     */
    private void loadItemToEntity(final DynamicObject[] coll, final IDataModel dataModel, Map<Long, Map<String, String>> oldTaxAndDataSourceMap) {
        final List<Long> salaryIds = Arrays.stream(coll).map(param -> {
            return param.getLong("id");
        }).collect(Collectors.toList());

        // 查询启用且最新版本的薪资项目构成表
        final QFilter qFilter = new QFilter( "salaryitem", "in", (Object) salaryIds);
        // The default formula is taken only from current, enabled versions in status C for the
        // rule's country and creating org.
        qFilter.and(new QFilter("status", "=", (Object) "C"));
        qFilter.and(new QFilter("enable", "=", (Object) "1"));
        qFilter.and(new QFilter("iscurrentversion", "=", (Object) "1"));

        final long countryId = this.getModel().getDataEntity().getLong("country.id");
        final QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
        qFilter.and(countryFilter);
        final long orgId = this.getModel().getDataEntity().getLong("createorg.id");
        qFilter.and(new QFilter("createorg", "=", (Object) orgId));
        final Date bsed = this.getView().getModel().getDataEntity().getDate("bsed");
        Map<Long, DynamicObject> formulaMap = new HashMap<>(16);
        // Formulas are searched only when an effective date is set, and only those first effective
        // on or before it; without a date every new row starts without a formula. When an item has
        // several matches, the first one returned is kept.
        if (bsed != null) {
            qFilter.and(new QFilter("firstbsed", "<=", (Object) bsed));
            final CalItemGroupServiceHelper calItemGroupServiceHelper = new CalItemGroupServiceHelper();
            final List<DynamicObject> dynamicObjectList = calItemGroupServiceHelper.selectSalaryItem(qFilter);
            // 存储薪资项目与构造的映射
            formulaMap = dynamicObjectList.stream()
                    .collect(Collectors.toMap(key -> key.getLong("salaryitem.id"), value -> value, (v1,v2) -> v1));
        }

        int total = 0;
        int success = 0;
        int fail = 0;
        int index = 0;
        final List<String> failList = new ArrayList<>();
        // Existing item ids are read once, before any row is added in this call.
        final List<Long> entryItemIds = this.getEntryItemIds();
        String openTaxCal = (String) this.getModel().getValue(FIELD_OPENTAXCAL);

        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(FIELD_SALARYITEM, new Object[0]);
        vs.addField(FIELD_DATASOURCE, new Object[0]);
        vs.addField(FIELD_ISPAYOUTITEM, new Object[0]);
        vs.addField(FIELD_ISCOSTALLOT, new Object[0]);
        vs.addField(FIELD_SOURCENAME, new Object[0]);
        vs.addField(FIELD_FORMULA, new Object[0]);
        vs.addField(FIELD_ALLOWRESULTCOVER, new Object[0]);

        for (final DynamicObject dynamicObject : coll) {
            ++total;
            final long salaryItemId = dynamicObject.getLong("id");
            final String salaryItemName = dynamicObject.getString("name");
            if (entryItemIds.contains(salaryItemId)) {
                ++fail;
                failList.add(ResManager.loadKDString("{0}：已经存在，不能重复添加。", "CalRuleEdit_11", "swc-hsas-formplugin",
                        new Object[]{salaryItemName}));
            } else {
                ++success;
                final String isPayoutItem = dynamicObject.getString("ispayoutitem");
                final boolean isCostAllot = dynamicObject.getBoolean("iscostallot");
                final String taxTag = dynamicObject.getString("taxtag");

                // 默认数据来源为计算公式
                String datasource = "1";
                // New items take their data source from the tax-service helper; a rebuild from
                // changeOpenTaxCalEvent passes the old rows so getDataSourceOldEntryData can keep
                // a manual choice. In mode 2, setDataSource may then switch the result to 5 or 7.
                if (oldTaxAndDataSourceMap == null || oldTaxAndDataSourceMap.size() == 0) {
                    datasource = TaxCalHSASServiceHelper.getDatasourceByTaxServiceAndOpenTaxCal(taxTag, openTaxCal);
                } else {
                    datasource = getDataSourceOldEntryData(dynamicObject, oldTaxAndDataSourceMap, salaryItemId,
                            taxTag, openTaxCal);
                }
                if (SWCStringUtils.equals("2",openTaxCal)) {
                    datasource = setDataSource(datasource, dynamicObject);
                }
                ++index;
                Long id = null;
                String formulaName = null;
                final DynamicObject formulaObj = formulaMap.get(dynamicObject.getLong("id"));
                // A formula is attached only when the data source ends up 1; for 5 and 7 the id is
                // also cleared explicitly.
                if (!SWCObjectUtils.isEmpty(formulaObj) && SWCStringUtils.equals("1", datasource)) {
                    id = formulaObj.getLong("id");
                    formulaName = formulaObj.getString("name");
                }
                if(SWCStringUtils.equals("5", datasource) || SWCStringUtils.equals("7", datasource)) {
                    // 界面默认为空
                    id = null;
                }

                // Rows with data source 6 start with allowresultcover 0, all others with 1.
                if (datasource != null && SWCStringUtils.equals("6", datasource)) {
                    vs.addRow(new Object[]{salaryItemId, datasource, isPayoutItem,  isCostAllot ? "1" : "0"
                            , formulaName, id, "0"});
                } else {
                    vs.addRow(new Object[]{salaryItemId, datasource, isPayoutItem,  isCostAllot ? "1" : "0"
                            , formulaName, id, "1"});
                }

            }
        }
        model.batchCreateNewEntryRow(CALRULEITEMENTRY, vs);
        model.endInit();
        this.getView().updateView(CALRULEITEMENTRY);

        // The summary appears only when something failed; for example 3 chosen with 1 already
        // present reports 3, 2 and 1.
        if (fail != 0) {
            final String totalMessage = ResManager.loadKDString("共添加{0}个薪酬项目，{1}个添加成功，{2}个添加失败。", "CalRuleEdit_12",
                    "swc-hsas-formplugin", new Object[]{total, success, fail});
            this.showOperationResult(ResManager.loadKDString("添加薪酬项目", "CalRuleEdit_13", "swc-hsas-formplugin", new Object[0]),
                    totalMessage, failList);
        }
    }

    /**
     * Adjusts a data source for the third-party tax settings and acts only in mode 2. Method 2
     * counts as direct connection. The incoming value is returned unchanged unless one of the
     * branches below applies.
     */
    private String setDataSource(String datasource, final DynamicObject dynamicObject) {
            String openTaxCal = (String) this.getModel().getValue(FIELD_OPENTAXCAL);
            boolean isTrdTaxCalOpen = this.getModel().getDataEntity().getBoolean(FIELD_ISTRDTAXCAL);
            DynamicObjectCollection trdTaxCalCategories = this.getModel().getDataEntity().getDynamicObjectCollection(
                    FIELD_TRDTAXCALCATEGORIES);
            String trdTaxCalMethod = this.getModel().getDataEntity().getString(FIELD_TRDTAXCALMETHOD);
            // 第三方算税方式是否为直联
            boolean isDirectConnect = "2".equals(trdTaxCalMethod);

            // Without the switch and without categories, additional-deduction items get 5. With
            // the switch on and either direct connection or chosen categories, an item that has a
            // tax category gets 7 when direct connection applies or its category is chosen and its
            // system type is the fixed id, otherwise 5 if it is an additional-deduction item.
            // Example: categories {X}, item with category X and that type gives 7.
            if (SWCStringUtils.equals("2",openTaxCal)) {
                //未启用第三方算税，且未选择第三方算税种类
                if (!isTrdTaxCalOpen && CollectionUtils.isEmpty(trdTaxCalCategories)) {
                    // 获取是否是附加项目
                    boolean isAdditionalDecuction = dynamicObject.getBoolean(FIELD_ISADDITIONALDECUSSION);
                    datasource = isAdditionalDecuction ? "5" : datasource;
                }
                // 如果启用第三方算税 && (直连 || 种类存在)
                if (isTrdTaxCalOpen && (isDirectConnect || !SWCObjectUtils.isEmpty(trdTaxCalCategories))) {
                    // 薪资项目的个税种类
                    DynamicObject taxCategory = dynamicObject.getDynamicObject(FIELD_TAXCATEGORY);
                    if (!SWCObjectUtils.isEmpty(taxCategory)) {
                        // 直联，或个税种类在第三方算税种类中
                        boolean isExisted = isDirectConnect || trdTaxCalCategories.stream()
                                .anyMatch(trdTaxCalCategory ->
                                        // 种类Id是否相等
                                        SWCStringUtils.equals(
                                                trdTaxCalCategory.getString("fbasedataid.id"),
                                                taxCategory.getString("id")));

                        // 匹配系统分类ID来进行范围内判别 1393357394762992640 = 个税计算
                        if (isExisted && dynamicObject.getLong("salaryitemtype.id") == 1393357394762992640L) {
                            // 第三方算税
                            datasource = "7";
                        }else {
                            // 获取是否是附加项目
                            boolean isAdditionalDecuction = dynamicObject.getBoolean(FIELD_ISADDITIONALDECUSSION);
                            datasource = isAdditionalDecuction ? "5" : datasource;
                        }
                    }
                }
            }
            return datasource;
    }

    /**
     * Picks a rebuilt row's data source from the row it replaces: no old data gives 1, an old tax
     * tag of 2 is recomputed by the tax-service helper, an old 5 or 7 is recomputed by
     * setDataSource starting from 1, and any other old value, such as 9 or 10, is kept.
     */
    private String getDataSourceOldEntryData(DynamicObject dynamicObject, Map<Long, Map<String, String>> oldTaxAndDataSourceMap, long salaryItemId, String taxTag, String openTaxCal) {
        String datasource;
        Map<String, String> dataMap = oldTaxAndDataSourceMap.get(salaryItemId);
        if (dataMap == null || dataMap.size() == 0) {
            return datasource = "1";
        }
        String oldTaxTag = dataMap.get("taxtag");
        String oldDataSource = dataMap.get(FIELD_DATASOURCE);
        // 是否为原为个税计算
        if (SWCStringUtils.equals(oldTaxTag, "2")) {
            datasource = TaxCalHSASServiceHelper.getDatasourceByTaxServiceAndOpenTaxCal(taxTag, openTaxCal);
        } else if (SWCStringUtils.equals("5",oldDataSource)){
            datasource = setDataSource("1", dynamicObject);
        } else if (SWCStringUtils.equals("7",oldDataSource)){
            datasource = setDataSource("1", dynamicObject);
        } else {
            datasource = oldDataSource;
        }
        return datasource;
    }

    /**
     * propertyChanged 监听属性变化事件，设置分录中字段的联动
     *
     * @param e
     */
    public void propertyChanged(final PropertyChangedArgs e) {
        // Keeps entry fields and header options in step, branching on the changed field; each
        // branch reads only the first entry of the change set.
        final String fieldKey = e.getProperty().getName();
        if (fieldKey.equals(FIELD_SALARYITEM)) {
            // A new salary item fills data source, formula, payout and cost flags from the master;
            // field states are reapplied even when the item was cleared.
            final ChangeData data = e.getChangeSet()[0];
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            final DynamicObject obj = (DynamicObject) data.getNewValue();
            final DynamicObject oldObj = (DynamicObject) data.getOldValue();
            //salaryitem 获取值
            if (obj != null) {
                setValueBySalaryItem(obj, oldObj, rowIndex, parentRowIndex);
            }

            this.setEntryFieldState(this.getModel());
        } else if (fieldKey.equals(FIELD_DATASOURCE)) {
            changeDataSource(e);
        } else if (fieldKey.equals(FIELD_ISPAYOUTITEM)) {
            final ChangeData data = e.getChangeSet()[0];
            final String ispayoutitem = (String) data.getNewValue();
            // Payout can be switched on only for items whose data type number is 1020_S; any other
            // item is set back to 0 with an error and the states reapplied.
            if ("1".equals(ispayoutitem)) {
                final int dataIndex = data.getRowIndex();
                final DynamicObject item = (DynamicObject) this.getModel().getValue("salaryitem", dataIndex);
                final String datatypeNumber = item.getString("datatype.number");
                if (!"1020_S".equals(datatypeNumber)) {
                    this.getModel().setValue(FIELD_ISPAYOUTITEM, "0", dataIndex);
                    this.getView().updateView(CALRULEITEMENTRY);
                    final String errMsg = ResManager.loadKDString("只可将数据类型为“金额”的薪酬项目设置为“实发项目”。",
                            "CalRuleEdit_15", "swc-hsas-formplugin", new Object[0]);
                    this.getView().showErrorNotification(errMsg);
                    this.setEntryFieldState(this.getModel());
                }
            }
        } else if (fieldKey.equals(FIELD_FORMULA)) {
            // A chosen formula refreshes its row and fills the source name; when the formula was
            // cleared, the view action of the row is hidden.
            final ChangeData data = e.getChangeSet()[0];
            final DynamicObject formula = (DynamicObject) data.getNewValue();
            if (formula != null) {
                this.getView().updateView(CALRULEITEMENTRY, data.getRowIndex());
                this.setEntryFieldState(this.getModel());
            }
            this.updateSourceNameWhenPropertyChange(e);
            this.hideOperationColumn(data);
        } else if (fieldKey.equals(ISCONVERT)) {
            // 是否换算变更为"1"时，清空薪资项目的分段规则
            final ChangeData data = e.getChangeSet()[0];
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            final String isConvert = (String) data.getNewValue();
            // Turning conversion on clears that row's custom proration rule.
            if (SWCStringUtils.equals("1",isConvert)) {

                    this.getModel().setValue(CUSTOMPRORATIONRULE, null, rowIndex, parentRowIndex);

            }
        } else if (fieldKey.equals("areatype")) {
            //所属区域类型
            final boolean exitProp = this.checkOpenConfirmPage(e.getChangeSet(), Boolean.TRUE);
            if (!exitProp) {
                this.loadOpenTaxCal(true);
                setTrdTaxTagVisible();
                setTrdCalCategoriesVisible();
            }
        } else if (fieldKey.equals(FIELD_COUNTRY)) {
            //所属国家或地区
            final boolean exitProp = this.checkOpenConfirmPage(e.getChangeSet(), Boolean.FALSE);
            if (!exitProp) {
                this.loadOpenTaxCal(true);
                setTrdTaxTagVisible();
                setTrdCalCategoriesVisible();
            }
        } else if (SWCStringUtils.equals(fieldKey, FIELD_OPENTAXCAL)) {
            // 使用中国个税服务变更，修改分录数据来源
            openTaxCalChangeEvent(e);
            // The switch and categories as they stand at the mode change are stored in the form
            // show parameters and cached, so openTaxCalCallBackEvent can restore them when the
            // change is cancelled.
            Boolean isTrdTaxCalOpen = this.getModel().getDataEntity().getBoolean(FIELD_ISTRDTAXCAL);
            DynamicObjectCollection trdTaxCalCategories = this.getModel().getDataEntity()
                    .getDynamicObjectCollection(FIELD_TRDTAXCALCATEGORIES);
            this.getView().getFormShowParameter().setCustomParam(FIELD_ISTRDTAXCAL, isTrdTaxCalOpen);
            this.getView().getFormShowParameter().setCustomParam(FIELD_TRDTAXCALCATEGORIES,
                    SerializationUtils.serializeToBase64(trdTaxCalCategories));
            this.getView().cacheFormShowParameter();
            // 控制是否展示是否启用第三方算税
            setTrdTaxTagVisible();
            // 控制是否展示第三方算税种类
            setTrdCalCategoriesVisible();

        } else if (SWCStringUtils.equals(fieldKey, AFTERCALTYPE)) {
            // After-calculation type 2 drops the requirement on total and net salary; any other
            // value makes both required.
            String afterCalType = this.getModel().getDataEntity().getString(AFTERCALTYPE);
            if(SWCStringUtils.equals(afterCalType,"2")) {
                final FieldEdit netsalaryField = (FieldEdit) this.getControl(NET_SALARY);
                netsalaryField.setMustInput(false);
                final FieldEdit totalsalaryField = (FieldEdit) this.getControl(TOTAL_SALARY);
                totalsalaryField.setMustInput(false);
            } else {
                final FieldEdit netsalaryField = (FieldEdit) this.getControl(NET_SALARY);
                netsalaryField.setMustInput(true);
                final FieldEdit totalsalaryField = (FieldEdit) this.getControl(TOTAL_SALARY);
                totalsalaryField.setMustInput(true);
            }

        } else if (SWCStringUtils.equals(fieldKey, FIELD_ISTRDTAXCAL)) {
            // 无需确认时直接刷新
            if ( !showDataChangeConfirmPage(e.getChangeSet(), fieldKey)) {
                 // 同步改变分录
                openTaxCalChangeEvent(e);
                this.setTrdCalCategoriesVisible();
                setEntryFieldState(this.getModel());
            }
        } else if (SWCStringUtils.equals(fieldKey, FIELD_TRDTAXCALMETHOD)) {
            // A change of the third-party method rebuilds the entry at once, without a confirm.
            this.setTrdCalCategoriesVisible();
            changeOpenTaxCalEvent();
            setEntryFieldState(this.getModel());
        } else if (SWCStringUtils.equals(fieldKey, FIELD_TRDTAXCALCATEGORIES)) {
            // 无需确认时直接刷新
            if ( !showDataChangeConfirmPage(e.getChangeSet(), fieldKey)) {
                 // 同步改变分录
                openTaxCalChangeEvent(e);
                this.setTrdCalCategoriesVisible();
                setEntryFieldState(this.getModel());
            }
        } else if (SWCStringUtils.equals(fieldKey, FIELD_STANDARDITEM)) {
            this.updateSourceNameWhenPropertyChange(e);
        } else if (SWCStringUtils.equals(fieldKey, FIELD_BIZITEM)) {
            this.updateSourceNameWhenPropertyChange(e);
        } else if (SWCStringUtils.equals(fieldKey, FIELD_SOURCENAME) && SWCStringUtils.isEmpty((String)e.getChangeSet()[0].getNewValue())) {
            // Clearing the source name clears all three references it may show: formula, business
            // item and standard item.
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue(FIELD_FORMULA,null,rowIndex,parentRowIndex);
            this.getModel().setValue(FIELD_BIZITEM,null,rowIndex,parentRowIndex);
            this.getModel().setValue(FIELD_STANDARDITEM,null,rowIndex,parentRowIndex);
        }
    }

    /**
     * Returns true when a confirm was shown, telling the caller to wait for confirmCallBack, and
     * false when the change can be applied straight away.
     */
    private boolean showDataChangeConfirmPage(ChangeData[] changeSets, String fieldKey) {
        DynamicObjectCollection calruleitementry = (DynamicObjectCollection) this.getModel().getEntryEntity(CALRULEITEMENTRY);
        DynamicObjectCollection trdTaxCalCategories = getModel().getDataEntity().getDynamicObjectCollection(FIELD_TRDTAXCALCATEGORIES);
        if (ArrayUtils.isEmpty(changeSets)) {
            return false;
        }
        ChangeData changeData = changeSets[0];
        SWCPageCache cache = new SWCPageCache(this.getView());
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        Map<String, Object> cacheMap;
        String pageId = this.getView().getPageId();
        switch(fieldKey) {
            case FIELD_ISTRDTAXCAL:
                // The switch needs no confirm when both the entry and the chosen categories are
                // empty.
                if (CollectionUtils.isEmpty(calruleitementry) && CollectionUtils.isEmpty(trdTaxCalCategories)) {
                    return false;
                }

                // Old and new values are cached under a page-id key so the Cancel path in
                // confirmCallBack can restore the old one.
                cacheMap = new HashMap(2);
                cacheMap.put("oldValue", oldValue);
                cacheMap.put("newValue", newValue);
                cache.put(pageId + _ISTRDTAXCALCHANGEKEY, cacheMap);
                this.getView().showConfirm(ResManager.loadKDString("修改第三方算税，将会初始化计算规则里的个税计算配置相关信息，是否修改？", "CalRuleEdit_49", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("istrdtaxcalchangecallback"));
                break;

            case FIELD_TRDTAXCALCATEGORIES:
                // A category change asks only when the entry has rows; the old collection is
                // cached Base64-serialised, and only when it was not null.
                if (CollectionUtils.isEmpty(calruleitementry)) {
                    return false;
                }
                Map<String, String> categoryCacheMap = new HashMap(2);
                if (oldValue != null) {
                    categoryCacheMap.put("oldValue", SerializationUtils.serializeToBase64(oldValue));
                    cache.put(pageId + _TRDTAXCALCATEGORIESCHANGEKEY, categoryCacheMap);
                }

                this.getView().showConfirm(ResManager.loadKDString("修改第三方算税种类，将会刷新分录里对应个税种类的薪酬项目的“数据来源”与“分段折算策略”等信息，是否修改？", "CalRuleEdit_50", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("trdtaxcalcategorieschangecallback"));
        }
        return true;
    }

    /**
     * The method field is shown and required only with the switch on; when no direct-connect
     * partner is enabled it is locked and set to 1 if still empty.
     */
    private void setTrdCalCategoriesVisible() {
        Boolean isOpenTrdTaxCal = this.getModel().getDataEntity().getBoolean(FIELD_ISTRDTAXCAL);
        boolean isTaxDirectConnect = TaxDirectServiceHelper.getTaxDirectEnableStatus();
        // 控制个税计算方式是否可编辑
        FieldEdit trdTaxCalMethodEdit = this.getView().getControl(FIELD_TRDTAXCALMETHOD);
        if(!isOpenTrdTaxCal) {
            this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_TRDTAXCALMETHOD});
            trdTaxCalMethodEdit.setMustInput(false);
        } else {
            this.getView().setVisible(true, new String[]{FIELD_TRDTAXCALMETHOD});
            trdTaxCalMethodEdit.setMustInput(true);
            // 没有直联的合作伙伴，直联申报单选框控制不可编辑
            if (isTaxDirectConnect) {
                this.getView().setEnable(true, new String[]{FIELD_TRDTAXCALMETHOD});
            } else{
                this.getView().setEnable(false, new String[]{FIELD_TRDTAXCALMETHOD});
                // 未预置获取值的字段再进行初始化赋值。
                if (SWCObjectUtils.isEmpty(this.getModel().getValue(FIELD_TRDTAXCALMETHOD))) {
                    this.getModel().setValue(FIELD_TRDTAXCALMETHOD, "1");
                }
            }
        }
        String trdTaxCalMethod = this.getModel().getDataEntity().getString(FIELD_TRDTAXCALMETHOD);
        // 第三方算税方式是否为直联
        boolean isDirectConnect = "2".equals(trdTaxCalMethod);

        BasedataEdit taxTrdCalCategoriesEdit = this.getView().getControl(FIELD_TRDTAXCALCATEGORIES);
        // Method 2 hides the categories field and drops its requirement; otherwise categories are
        // shown and required. With the switch on trdlogo is set to a fixed id; with it off the
        // categories and trdlogo are cleared inside beginInit and endInit, so the category confirm
        // is not raised.
        if(isOpenTrdTaxCal) {
            if (isDirectConnect) {
                // 隐藏第三方算税种类
                this.getView().setVisible(false, new String[]{FIELD_TRDTAXCALCATEGORIES});
                taxTrdCalCategoriesEdit.setMustInput(false);
            } else {
                this.getView().setVisible(true, new String[]{FIELD_TRDTAXCALCATEGORIES});
                taxTrdCalCategoriesEdit.setMustInput(true);
            }
            //设置标志logo为第三方算税logo
            this.getModel().beginInit();
            this.getModel().setValue("trdlogo", Long.valueOf(2378991337241681920L));
            this.getModel().endInit();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_TRDTAXCALCATEGORIES});
            taxTrdCalCategoriesEdit.setMustInput(false);
            this.getModel().beginInit();
            this.getModel().setValue(FIELD_TRDTAXCALCATEGORIES, null);
            this.getModel().setValue("trdlogo",null);
            this.getModel().endInit();
        }

        this.getView().updateView(FIELD_TRDTAXCALCATEGORIES);
        this.getView().updateView(FIELD_TRDTAXCALMETHOD);

    }

    /**
     * 个税标签是否展示
     */
    private void showTaxTagFiled() {
        // The entry's taxtag column is visible only in mode 1.
        final String openTaxCal =  (String) this.getModel().getValue(FIELD_OPENTAXCAL);
        if(SWCStringUtils.equals("1", openTaxCal)) {
            this.getView().setVisible(true, new String[] { "taxtag" });
        } else {
            this.getView().setVisible(false, new String[] { "taxtag" });
        }
    }

    /**
     * 校验社保来源的薪资项目，仅薪酬项目系统分类为社会保险扣减的薪酬项目可设置【数据来源】为【社保业务数据】
     * @param parentRowIndex
     * @param rowIndex
     * @return
     */
    private boolean checkInsuranceSourceItemType(final int parentRowIndex, final int rowIndex) {

        // Allows data source 8 only for items of one fixed system type id; for other items the
        // data source is cleared and the error shown. A row without an item passes the check.
        DynamicObject salaryItem = (DynamicObject) this.getModel().getValue(FIELD_SALARYITEM, rowIndex, parentRowIndex);
        if(salaryItem != null){
            long salaryItemTypeId = salaryItem.getLong("salaryitemtype.id");
            if(salaryItemTypeId != 1393357138549742592L){
                this.getModel().setValue(FIELD_DATASOURCE, null, rowIndex, parentRowIndex);
                this.getView().showErrorNotification(ResManager.loadKDString("仅薪酬项目系统分类为“社会保险扣减”的薪酬项目，可设置数据来源为“社保业务数据”。",
                        "CalRuleEdit_40", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * 校验专项附加扣除来源的薪资项目，仅专项附加扣除类型的薪酬项目可设置【数据来源】为【专项附加扣除】
     * @param parentRowIndex
     * @param rowIndex
     * @return
     */
    private boolean checkIsAdditionalDecuctionItemType(final int parentRowIndex, final int rowIndex) {

        // Allows data source 5 only for items flagged as additional deductions; otherwise the data
        // source is cleared and the error shown. A row without an item passes.
        DynamicObject salaryItem = (DynamicObject) this.getModel().getValue(FIELD_SALARYITEM, rowIndex, parentRowIndex);
        if(salaryItem != null){
            boolean isAdditionalDecuction = salaryItem.getBoolean(FIELD_ISADDITIONALDECUSSION);
            if(!isAdditionalDecuction){
                this.getModel().setValue(FIELD_DATASOURCE, null, rowIndex, parentRowIndex);
                this.getView().showErrorNotification(ResManager.loadKDString("只有“专项附加扣除及其他”类型的薪酬项目，可设置数据来源为“专项附加扣除”。",
                        "CalRuleEdit_55", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * Fills a row after its salary item changes, using the same formula lookup as loadItemToEntity
     * for this single item and keeping the first match.
     */
    private void setValueBySalaryItem(DynamicObject newItem, DynamicObject oldItem, int rowIndex, int parentRowIndex) {
        if (newItem == null) {
            return;
        }
        long salaryItemId = newItem.getLong("id");
        //薪资项目自动获取其他值
        final QFilter qFilter = new QFilter("salaryitem", "=", (Object) salaryItemId);
        qFilter.and(new QFilter("status", "=", (Object) "C"));
        qFilter.and(new QFilter("enable", "=", (Object) "1"));
        qFilter.and(new QFilter("iscurrentversion", "=", (Object) "1"));

        final long countryId = this.getModel().getDataEntity().getLong("country.id");
        final QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
        qFilter.and(countryFilter);
        final long orgId = this.getModel().getDataEntity().getLong("createorg.id");
        qFilter.and(new QFilter("createorg", "=", (Object) orgId));
        final Date bsed = this.getView().getModel().getDataEntity().getDate("bsed");
        Long formulaId = null;
        if (bsed != null) {
            qFilter.and(new QFilter("firstbsed", "<=", (Object) bsed));
            final CalItemGroupServiceHelper calItemGroupServiceHelper = new CalItemGroupServiceHelper();
            final List<DynamicObject> formulaList = calItemGroupServiceHelper.selectSalaryItem(qFilter);
            if (!CollectionUtils.isEmpty(formulaList)) {
                formulaId = formulaList.get(0).getLong("id");
            }
        }

        String taxTag = newItem.getString("taxtag");
        String openTaxCal = (String) this.getModel().getValue(FIELD_OPENTAXCAL);
        // The data source comes from the tax-service helper and, in mode 2, from setDataSource;
        // the formula is kept only when the result is 1.
        String dataSource = TaxCalHSASServiceHelper.getDatasourceByTaxServiceAndOpenTaxCal(taxTag, openTaxCal);

        if (SWCStringUtils.equals("2",openTaxCal)) {
            dataSource = setDataSource(dataSource, newItem);
        }

        if (formulaId != null && !SWCStringUtils.equals("1",dataSource)) {
            formulaId = null;
        }

        this.getModel().setValue(FIELD_DATASOURCE, dataSource, rowIndex, parentRowIndex);
        this.getModel().setValue(FIELD_FORMULA, formulaId, rowIndex, parentRowIndex);
        this.getModel().setValue(FIELD_ISPAYOUTITEM, newItem.getLong(FIELD_ISPAYOUTITEM), rowIndex, parentRowIndex);
        this.getModel().setValue(FIELD_ISCOSTALLOT, newItem.getBoolean(FIELD_ISCOSTALLOT) ? "1" : "0", rowIndex, parentRowIndex);

        DynamicObject totalSalary = (DynamicObject) this.getModel().getValue(TOTAL_SALARY);
        DynamicObject netSalary = (DynamicObject) this.getModel().getValue(NET_SALARY);

        // When the replaced item was chosen as total or net salary, that header field is cleared;
        // a null old item counts as id 0.
        long oldItemId;
        if(oldItem==null) {
            oldItemId = 0L;
        } else {
            oldItemId = oldItem.getLong("id");
        }

        if(totalSalary != null && totalSalary.getLong("id")==oldItemId) {
            this.getModel().setValue(TOTAL_SALARY,null);
        }
        if(netSalary != null && netSalary.getLong("id")==oldItemId) {
            this.getModel().setValue(NET_SALARY,null);
        }
    }

    /**
     * 启用中国个税服务发生变化
     *
     * @param e
     */
    private void openTaxCalChangeEvent(PropertyChangedArgs e) {
        // Data source choices are refreshed first; with an empty entry only the tax tag and tax
        // category columns are updated.
        this.setDataSourceDropDownList();
        final DynamicObjectCollection entryDatas = (DynamicObjectCollection) this.getModel()
                .getEntryEntity(CALRULEITEMENTRY);
        if (entryDatas == null || entryDatas.size() == 0) {
            this.showTaxTagFiled();
            this.showTaxCategory();
            return;
        }
        SWCPageCache cache = new SWCPageCache(this.getView());
        // A true cancel marker means this change is the rollback set by openTaxCalCallBackEvent;
        // the marker is consumed and nothing else happens.
        Boolean isCancel = (Boolean) cache.get(this.getView().getPageId() + "_isOpenTaxCalCancel", Boolean.class);
        if (isCancel != null && isCancel == true) {
            cache.remove(this.getView().getPageId() + "_isOpenTaxCalCancel");
            return;
        }
        final ChangeData[] changeDatas = e.getChangeSet();
        final ChangeData data = changeDatas[0];
        String oldValue = (String) data.getOldValue();
        String newValue = (String) data.getNewValue();

        // The transitions 1 to 0, 0 to 1, 0 to 2 and 2 to 0 cache old and new values and ask
        // before the entry is rebuilt; any other transition, such as 1 to 2, asks nothing and
        // leaves the rows as they are.
        if (SWCStringUtils.equals(oldValue, "1") && SWCStringUtils.equals(newValue, "0")) {
            String pageId = this.getView().getPageId();
            Map<String, String> cacheMap = new HashMap<String, String>(2);
            cacheMap.put("oldValue", oldValue);
            cacheMap.put("newValue", newValue);
            cache.put(pageId + "_opentaxcalchange", cacheMap);
            this.getView().showConfirm(
                    ResManager.loadKDString("切换后，需要手工维护个税结果项目的数据来源。是否切换？", "CalRuleEdit_33",
                            "swc-hsas-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OPENTAXCAL_CHANGE_EVENT_CALLBACK));
        } else if (SWCStringUtils.equals(oldValue, "0") && SWCStringUtils.equals(newValue, "1")) {
            String pageId = this.getView().getPageId();
            Map<String, String> cacheMap = new HashMap<String, String>(2);
            cacheMap.put("oldValue", oldValue);
            cacheMap.put("newValue", newValue);
            cache.put(pageId + "_opentaxcalchange", cacheMap);
            this.getView().showConfirm(
                    ResManager.loadKDString("切换后，个税结果项目的数据来源将自动调整为个税云服务。是否切换？", "CalRuleEdit_34",
                            "swc-hsas-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OPENTAXCAL_CHANGE_EVENT_CALLBACK));
        } else if (SWCStringUtils.equals(oldValue, "0") && SWCStringUtils.equals(newValue, "2")) {
            String pageId = this.getView().getPageId();
            Map<String, String> cacheMap = new HashMap<String, String>(2);
            cacheMap.put("oldValue", oldValue);
            cacheMap.put("newValue", newValue);
            cache.put(pageId + "_opentaxcalchange", cacheMap);
            this.getView().showConfirm(
                    ResManager.loadKDString("修改中国个税服务，将会初始化计算规则里的个税计算配置相关信息，是否修改？", "CalRuleEdit_51",
                            "swc-hsas-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OPENTAXCAL_CHANGE_EVENT_CALLBACK));
        } else if (SWCStringUtils.equals(oldValue, "2") && SWCStringUtils.equals(newValue, "0")) {
            String pageId = this.getView().getPageId();
            Map<String, String> cacheMap = new HashMap<String, String>(2);
            cacheMap.put("oldValue", oldValue);
            cacheMap.put("newValue", newValue);
            cache.put(pageId + "_opentaxcalchange", cacheMap);
            this.getView().showConfirm(
                    ResManager.loadKDString("修改中国个税服务，将会初始化计算规则里的个税计算配置相关信息，是否修改？", "CalRuleEdit_51",
                            "swc-hsas-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OPENTAXCAL_CHANGE_EVENT_CALLBACK));
        }
    }

    /**
     * setDataSourceDropDownList 根据是否启用中国个税服务设置分录中"数据来源"的可选范围
     *
     */
    private void setDataSourceDropDownList() {
        // All eight data sources stay in the list: 5 is selectable only in mode 2, while 7 and 6
        // are hidden, so they cannot be picked by hand.
        String taxComputeMode = this.getModel().getDataEntity().getString(FIELD_OPENTAXCAL);
        final ComboEdit datasource = (ComboEdit) this.getView().getControl(FIELD_DATASOURCE);
        final ComboItem item1 = new ComboItem(ResManager.getLocaleString("计算公式", "CalRuleEdit_52", "swc-hsas-formplugin"), "1");
        final ComboItem item2 = new ComboItem(ResManager.getLocaleString("结果覆盖", "CalRuleEdit_53", "swc-hsas-formplugin"), "4");
        //"专项附加扣除"
        final ComboItem item3 = new ComboItem(ResManager.getLocaleString("专项附加扣除", "CalRuleEdit_54", "swc-hsas-formplugin"), "5");
        // 第三方算税
        final ComboItem item4 = new ComboItem(
                ResManager.getLocaleString("第三方算税", "CalRuleEdit_56", "swc-hsas-formplugin"), "7");
        // "个税云服务"
        final ComboItem item5 = new ComboItem(ResManager.getLocaleString("个税云服务", "CalRuleEdit_57", "swc-hsas-formplugin"), "6");
        // "社保业务数据"
        final ComboItem item6 = new ComboItem(
                ResManager.getLocaleString("社保业务数据", "CalRuleEdit_58", "swc-hsas-formplugin"), "8");
        // 定调薪项目
        final ComboItem item7 = new ComboItem(
                ResManager.getLocaleString("定调薪项目", "CalRuleEdit_60", "swc-hsas-formplugin"), "9");
        // 业务项目
        final ComboItem item8 = new ComboItem(
                ResManager.getLocaleString("业务项目", "CalRuleEdit_61", "swc-hsas-formplugin"), "10");
        item3.setItemVisible(Objects.equals(taxComputeMode, "2"));
        item4.setItemVisible(false);
        item5.setItemVisible(false);
        this.getView().updateView("calruleitementry.datasource");
        datasource.setComboItems(Lists.newArrayList(item1,item2,item3,item4, item5, item6,item7,item8));
    }

    /**
     * 个税分类是否展示
     */
    private void showTaxCategory() {
        // The entry's tax category column is visible only in mode 2.
        this.getView().setVisible(
                SWCStringUtils.equals("2", (String) this.getModel().getValue(FIELD_OPENTAXCAL)),
                new String[] { FIELD_TAXCATEGORY });
        this.getView().updateView("calruleitementry." + FIELD_TAXCATEGORY);
    }

    /**
     * After save, submit, unaudit, disable and enable, grid state such as selections is cleared;
     * save also reapplies field states, unsubmit and change reload tax settings, moves rewrite
     * calindex, and a successful audit sets key_auditsuccess, which locks the tax mode on this
     * page.
     */
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case "save":
            case "saveandnew": {
                final EntryGrid entryGrid = (EntryGrid) this.getControl(CALRULEITEMENTRY);
                entryGrid.clearEntryState();
                setEntryFieldState(this.getModel());
                break;
            }
            case "submit":
            case "unaudit":
            case "disable":
            case "enable": {
                final EntryGrid entryGrid = (EntryGrid) this.getControl(CALRULEITEMENTRY);
                entryGrid.clearEntryState();
                break;
            }
            case "unsubmit": {
                final EntryGrid entryGrid = (EntryGrid) this.getControl(CALRULEITEMENTRY);
                entryGrid.clearEntryState();
                loadOpenTaxCal(false);
                break;
            }
            case MOVEENTRYUP:
            case MOVEENTRYDOWN: {
                this.flushEntitySort();
                break;
            }
            case "change": {
                this.loadOpenTaxCal(false);
                break;
            }
            case "audit": {
                OperationResult result = args.getOperationResult();
                if(result.isSuccess()) {
                    getView().getPageCache().put("key_auditsuccess", "1");
                }
                break;
            }
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        // Area type and country status are set by AreaHelper before the row-level locks below.
        super.afterBindData(e);
        AreaHelper.initAreaTypeAndcountryStatus(this.getModel(), this.getView());
        this.setCostItemVisible();
        // This runs after setCostItemVisible, so CostHelper.isEnableCost decides the final
        // visibility of the cost allocation column.
        this.getView().setVisible(CostHelper.isEnableCost(),new String[]{FIELD_ISCOSTALLOT});

        // 数据来源为结果覆盖或个税云服务时，数据来源名称不可编辑
        DynamicObjectCollection calruleItemEntryColl = getModel().getEntryEntity(CALRULEITEMENTRY);
        // Rows with data source 4 or 6 get a locked source name.
        this.getModel().beginInit();
        for (int i = 0; i < calruleItemEntryColl.size(); ++i) {
            final DynamicObject dynamicObject = (DynamicObject) calruleItemEntryColl.get(i);
            String dataSource = dynamicObject.getString(FIELD_DATASOURCE);
            if (SWCStringUtils.equals("4", dataSource) || SWCStringUtils.equals("6", dataSource)) {
                this.getView().setEnable(false, i, new String[] {FIELD_SOURCENAME});
            }
        }
        this.getModel().endInit();
        getView().updateView(CALRULEITEMENTRY);
        // These writes are part of binding, not user edits, so the dirty flag is reset.
        this.getModel().setDataChanged(false);
        /**
         * 对打开的已审核的最新版本计算规则不允许更改使用中国个税服务方案
         */
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // An audited latest version sets key_auditsuccess, which makes loadOpenTaxCal lock the tax
        // mode; any other state removes the marker.
        if(dataEntity.getLong("boid") == dataEntity.getLong("id") && StringUtils.equals(dataEntity.getString("status"), "C")) {
            this.getView().getPageCache().put("key_auditsuccess", "1");
        } else {
            this.getView().getPageCache().remove("key_auditsuccess");
        }
    }

    /**
     * setCostItemVisible 设置是否计入成本字段可见性
     */
    private void setCostItemVisible() {
        // Shows or hides the cost allocation column from the isshowcostitem salary parameter; when
        // no parameters come back the column is left alone.
        final Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(0L);
        if (paramMap != null) {
            final Boolean isshowcostitem = (Boolean) paramMap.get("isshowcostitem");
            this.getView().setVisible(isshowcostitem, new String[]{FIELD_ISCOSTALLOT});
        }
    }

    /**
     * openFormulaF7 选择计算公式
     */
    private void openFormulaF7() {
        // Formula picker for adding rows, behind the same checks as the salary item picker. It
        // filters on main-org base data, formulas whose salary item is not yet in the entry,
        // enabled, status C, usetype 0, the area filter and first effective on or before the
        // rule's date.
        if (!this.checkAreaAndCountry()) {
            return;
        }
        if (!this.checkBsedComputeMode()) {
            return;
        }
        final List<QFilter> qFilters = new ArrayList<>();
        final ListShowParameter showParameter = (ListShowParameter) ShowFormHelper.createShowListForm("hsas_formula", true);
        showParameter.setHasRight(true);
        final MainEntityType billEntityType = this.getModel().getDataEntityType();
        final String mainOrgProp = billEntityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgProp)) {
            final DynamicObject mainOrgObj = (DynamicObject) this.getModel().getValue(mainOrgProp);
            if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                final long orgID = (Long) mainOrgObj.getPkValue();
                final IBaseDataService baseDataService = (IBaseDataService) this.getModel()
                        .getService(IBaseDataService.class);
                final QFilter qFilter = baseDataService.getBaseDataFilter("hsas_formula", orgID);
                qFilters.add(qFilter);
            }
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_formula"));
        final List<Long> billIds = this.getEntryItemIds();
        if (billIds.size() > 0) {
            qFilters.add(new QFilter("salaryitem", "not in", (Object) billIds));
        }
        qFilters.add(new QFilter("enable", "=", (Object) "1"));
        qFilters.add(new QFilter("status", "=", (Object) "C"));
        //过滤公式使用类型，只能选择普通薪资项目
        qFilters.add(new QFilter("usetype", "=", (Object) "0"));

        final String areaType = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
        final long countryId = this.getModel().getDataEntity().getLong(FIELD_COUNTRY + ".id");
        final QFilter areaFilter = AreaHelper.addAreaFilter(countryId, areaType);
        if(null!=areaFilter){
            qFilters.add(areaFilter);
        }
        // bsed is set here because checkBsedComputeMode has returned true.
        final Date bsedDate = (Date) this.getModel().getDataEntity().get("bsed");
        final QFilter dateFilter = new QFilter("firstbsed", "<=", (Object) bsedDate);
        qFilters.add(dateFilter);
        
        showParameter.getListFilterParameter().setQFilters(qFilters);
        this.getView().showForm((FormShowParameter) showParameter);
    }

    /**
     * Requires the effective date, and in the China case the tax mode, before any item or formula
     * is chosen, because both feed the date filters and data source rules.
     */
    private boolean checkBsedComputeMode() {
        if(this.getModel().getValue("bsed")==null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先填写生效日期。", "CalRuleEdit_35", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        if(getIsChinaCountry() && this.getModel().getValue(FIELD_OPENTAXCAL)==null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先填写中国个税服务。", "CalRuleEdit_59",
                            "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * checkArea 校验国家地区和所在区域类型是否选择正确
     *
     * @return
     */
    private boolean checkAreaAndCountry() {
        // AreaHelper decides whether area and country are complete; without them no item, formula
        // or total and net salary can be chosen.
        if (!AreaHelper.checkArea(this.getModel().getDataEntity())) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("请先选择国家/地区后，再选择“薪酬项目构成及计算公式”和“总薪资与净薪资”。",
                            "CalRuleEdit_26", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * The error shows the 1-based row number, so index 0 appears as row 1.
     */
    private boolean checkSalaryItemExist(final int index) {
        if (this.getModel().getValue(FIELD_SALARYITEM, index) == null) {
            this.getView().showErrorNotification(
                    MessageFormat.format(ResManager.loadKDString("第{0}行分录，请先填写薪酬项目。", "CalRuleEdit_36", "swc-hsas-formplugin", new Object[0]),
                            index + 1));
            return false;
        }
        return true;
    }

    /**
     * addFormulaRows 调用"计算公式"弹出框，往分录中新增行，这里进行循环给要新增的行字段赋值
     *
     * @param data 弹出界面选择的行
     */
    private void addFormulaRows(final ListSelectedRowCollection data) {
        // Each accepted formula becomes a row for its own salary item; the helper returns the
        // accepted formulas by key and puts a message for each rejected choice into errorMsgList.
        if (data == null || data.size() == 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(FIELD_SALARYITEM, new Object[0]);
        vs.addField(FIELD_DATASOURCE, new Object[0]);
        vs.addField(FIELD_SOURCENAME, new Object[0]);
        vs.addField(FIELD_FORMULA, new Object[0]);
        vs.addField(FIELD_ISPAYOUTITEM, new Object[0]);
        vs.addField(FIELD_ISCOSTALLOT, new Object[0]);

        model.beginInit();
        DynamicObject salaryItem = null;
        final List<String> errorMsgList = new ArrayList<>(10);
        final Map<String, DynamicObject> dataMap = CalItemGroupServiceHelper.getSelectFormulaMap(data, errorMsgList);
        DynamicObject tempFormula = null;

        final String openTaxCal = (String) this.getModel().getValue(FIELD_OPENTAXCAL);
        for (final Map.Entry<String, DynamicObject> entry : dataMap.entrySet()) {

            tempFormula = entry.getValue();
            salaryItem = tempFormula.getDynamicObject(FIELD_SALARYITEM);
            final boolean isCostAllot = salaryItem.getBoolean(FIELD_ISCOSTALLOT);
            // 默认数据来源为计算公式
            String datasource = "1";
            Object formulaPkValueId = tempFormula.getPkValue();
            String formulaName = tempFormula.getString("name");
            // In mode 2 setDataSource may change the data source; when it is no longer 1 the
            // formula and its name are dropped from the row.
            if (SWCStringUtils.equals("2",openTaxCal)) {
                datasource = setDataSource(datasource, salaryItem);
                if (!"1".equals(datasource)) {
                    formulaPkValueId = null;
                    formulaName = null;
                }
            }
            vs.addRow(new Object[]{salaryItem.getPkValue(), datasource, formulaName, formulaPkValueId, salaryItem.getString(FIELD_ISPAYOUTITEM), isCostAllot ? "1" : "0"});
        }
        model.batchCreateNewEntryRow(CALRULEITEMENTRY, vs);
        model.endInit();
        this.getView().updateView(CALRULEITEMENTRY);

        if (errorMsgList.size() > 0) {
            // The summary gives selected, accepted and rejected counts, for example 5 chosen with
            // 2 rejected gives 5, 3 and 2.
            final String totalMessage = MessageFormat.format(
                    ResManager.loadKDString("共添加{0}个公式，{1}个添加成功，{2}个添加失败。", "CalRuleEdit_17",
                            "swc-hsas-formplugin", new Object[0]),
                    data.size(), dataMap.size(), errorMsgList.size());
            this.showOperationResult(ResManager.loadKDString("添加公式", "CalRuleEdit_16", "swc-hsas-formplugin", new Object[0]),
                    totalMessage, errorMsgList);
        }
    }

    // 隐藏分录单元格
    private void hideOperationColumn(final ChangeData data) {
        // Hides viewsalaryitem on the changed row when it has no formula; rows with a formula keep
        // it.
        final DynamicObject entryObj = data.getDataEntity();
        final DynamicObject formula = entryObj.getDynamicObject(FIELD_FORMULA);
        if (formula != null) {
            return;
        }
        final int index = data.getRowIndex();
        final EntryGrid grid = (EntryGrid) this.getControl(CALRULEITEMENTRY);
        final List<String> operationKeys = new ArrayList<>(1);
        operationKeys.add("viewsalaryitem");
        grid.hideOperateItems(OPERATIONCOLUMN, index, operationKeys);
    }

    /**
     * Collects the formula id of every row that has one and passes them with the rule's name to a
     * helper that shows them together.
     */
    private void showAllFormula() {
        final DynamicObjectCollection collection = (DynamicObjectCollection) this
                .getModel().getEntryEntity(CALRULEITEMENTRY);
        final List<Long> formulaBaseIdList = new ArrayList<>(collection.size());
        DynamicObject itemObj = null;
        for (final DynamicObject entry : collection) {
            itemObj = (DynamicObject) entry.get(FIELD_FORMULA);
            if (itemObj != null) {
                formulaBaseIdList.add(itemObj.getLong("id"));
            }
        }
        CalItemGroupHelper.showAllFormula(formulaBaseIdList, this.getView(), (String) this.getModel().getDataEntity().get("name"));
    }

    /**
     * Restricts each F7 opened on this form according to its field.
     */
    public void beforeF7Select(final BeforeF7SelectEvent arg) {
        final String fieldKey = arg.getProperty().getName();
        switch (fieldKey) {
            case FIELD_FORMULA: {
                if(!checkBsedComputeMode()
                        || !this.checkSalaryItemExist(this.getModel().getEntryCurrentRowIndex(CALRULEITEMENTRY))) {
                    arg.setCancel(true);
                    break;
                }
                // The formula F7 lists only formulas of the row's salary item for this country,
                // with usetype 0 and first effective on or before the rule's date.
                final int index = this.getModel().getEntryCurrentRowIndex(CALRULEITEMENTRY);
                final DynamicObject obj = (DynamicObject) this.getModel().getEntryRowEntity("calruleitementry", index);
                final Long salaryItemId = (Long) obj.getLong("salaryitem.id");
                final ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
                final QFilter qFilter = new QFilter("salaryitem", "=", (Object) salaryItemId);
                final long countryId = this.getModel().getDataEntity().getLong("country.id");
                final QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
                qFilter.and(countryFilter);
                final Date bsedDate = (Date) this.getModel().getDataEntity().get("bsed");
                final QFilter dateFilter = new QFilter("firstbsed", "<=", (Object) bsedDate);
                qFilter.and(new QFilter("usetype", "=", (Object) "0"));
                qFilter.and(dateFilter);

                param.getListFilterParameter().setFilter(qFilter);
                break;
            }
            case TOTAL_SALARY:
            case NET_SALARY:{

                // Total and net salary may only be picked from items already in the entry.
                this.openSelectedSalaryItemF7(arg);
                break;
            }
            case FIELD_SALARYITEM: {
                if(!checkAreaAndCountry() || !checkBsedComputeMode()) {
                    arg.setCancel(true);
                    break;
                }

                final ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
                // The row's salary item F7 gets the same filters as the toolbar picker, including
                // the exclusion of items already in the entry.
                param.getListFilterParameter().getQFilters().addAll(this.getSalaryItemFilter());
                break;
            }
            case CUSTOMPRORATIONRULE: {
                this.addProrationRuleFilter(arg);
                break;
            }
            case FIELD_STANDARDITEM : {
                // Standard items are limited to the rule's country.
                final long countryId = this.getModel().getDataEntity().getLong("country.id");
                final QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
                arg.getCustomQFilters().add(countryFilter);
                break;
            }
        }
    }

    /**
     * addProrationRuleFilter 分段规则过滤条件
     *
     * @param arg 弹出过滤界面
     */
    private void addProrationRuleFilter(final BeforeF7SelectEvent arg) {
        // Limits proration rules to the rule's country, base data of the creating org, and rules
        // first effective on or before the rule's date.
        final ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        final DynamicObject data = this.getModel().getDataEntity();
        final List<QFilter> qFilters = new ArrayList<>(10);
        final long countryId = data.getLong(FIELD_COUNTRY + ".id");
        final QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
        final long createOrgId = data.getLong("createorg.id");
        final IBaseDataService baseDataService = (IBaseDataService) this.getModel()
                .getService(IBaseDataService.class);
        // 按创建组织获取分段规则的基础资料过滤
        final QFilter qFilter = baseDataService.getBaseDataFilter("hsas_prorationrule", createOrgId);
        final Date bsed = (Date) data.get("bsed");
        final QFilter filter = new QFilter("firstbsed", "<=", (Object) bsed);
        qFilters.add(countryFilter);
        qFilters.add(qFilter);
        qFilters.add(filter);
        showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
    }

    /**
     * The picker opens only when at least one entry row's item has data type number 1020_S; its
     * filter then lists the ids of the entry's salary items. Otherwise a message asks the user to
     * add an amount item and the F7 is cancelled.
     */
    private void openSelectedSalaryItemF7(final BeforeF7SelectEvent arg) {
        DynamicObjectCollection dyObjs = (DynamicObjectCollection) this.getModel()
                .getEntryEntity(CALRULEITEMENTRY);
        final String AMOUNT_TYPE = "1020_S";
        Set set = (Set) dyObjs.stream().filter(dyObj -> StringUtils.equals(dyObj.getString(FIELD_SALARYITEM + ".datatype.number"), AMOUNT_TYPE)).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(set)) {
            final List<Long> selectedSalaryItems = (List<Long>) dyObjs.stream().map(dyObj -> dyObj.getLong(FIELD_SALARYITEM + ".id")).collect(Collectors.toList());
            final QFilter qFilter = new QFilter("id", "in", selectedSalaryItems);
            final ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            return;
        }
        this.getView().showMessage(ResManager.loadKDString("没有可用的薪酬项目，请先在“薪酬项目构成及计算公式”中添加“金额”类型的薪酬项目。", "CalRuleEdit_20", "swc-hsas-formplugin", new Object[0]));
        arg.setCancel(true);
    }

    /**
     * checkOpenConfirmPage 判断是否弹框，并塞入回调id值
     *
     * @param changeSets
     * @return
     */
    private boolean checkOpenConfirmPage(final ChangeData[] changeSets, final Boolean isAraeType) {
        // Returns true when a confirm was raised for an area type or country switch. With an empty
        // entry and no total or net salary, AreaHelper updates the field status and false tells
        // the caller to reload at once.
        final DynamicObjectCollection calruleitementry = (DynamicObjectCollection) this.getModel()
                .getEntryEntity(CALRULEITEMENTRY);
        final Object netsalary = this.getModel().getDataEntity().get(NET_SALARY);
        final Object totalsalary = this.getModel().getDataEntity().get(TOTAL_SALARY);
        if (calruleitementry.isEmpty() && null == netsalary && null == totalsalary) {
            AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
            return false;
        }
        if (null == changeSets || changeSets.length == 0) {
            return false;
        }
        // customValue carries the old area type code, or the old country id, to the confirm, and
        // the callback id tells confirmCallBack which of the two changed.
        String customValue = "";
        String callBack = "";
        if (isAraeType) {
            final ChangeData changeData = changeSets[0];
            final Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                customValue = (String) changeData.getOldValue();
            }
            callBack = CALLBACK_AREATYPE;
        } else {
            final ChangeData changeData = changeSets[0];
            final Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                final DynamicObject country = (DynamicObject) oldValue;
                final Object countryId = country.get("id");
                customValue = String.valueOf(countryId);
            }
            callBack = FIELD_COUNTRY;
        }

        this.getView().showConfirm(ResManager.loadKDString("切换后，将清空“薪酬项目构成及计算公式”和“总薪资与净薪资”。是否切换？",
                        "CalRuleEdit_27", "swc-hsas-formplugin", new Object[0]), "",
                MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(callBack), null, customValue);
        return true;
    }

    /**
     * Move needs exactly one selected row; the dialog receives the row count as max and returns
     * rownumber to closedCallBack under callbackmovesync.
     */
    private void openMovePage() {
        final IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        final int[] rowIndexs = proxy.getEntryState(CALRULEITEMENTRY).getSelectedRows();
        if (rowIndexs == null || rowIndexs.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要操作的数据。", "CalRuleEdit_41", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        if (rowIndexs.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "CalRuleEdit_42",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calorderadjustment");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        final DynamicObjectCollection dyEntryEntity = (DynamicObjectCollection) this.getModel()
                .getEntryEntity(CALRULEITEMENTRY);
        final int entryEntitysize = dyEntryEntity.size();
        showParameter.setCustomParam("max", String.valueOf(entryEntitysize));
        final CloseCallBack closeCallBack = new CloseCallBack(this, "callbackmovesync");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 移动到
     *
     * @param returnData
     */
    public void setMove(final Map<String, Object> returnData) {
        // Moves the selected row to a 1-based target by shifting the rows in between; a result
        // other than ok, or no row number, changes nothing.
        final Object rowNumberObj = returnData.get("rownumber");
        final String clickStatus = (String) returnData.get("clickStatus");
        if (!SWCStringUtils.equals(clickStatus, "ok") || rowNumberObj == null) {
            return;
        }
        int rowNumber = Integer.parseInt(rowNumberObj.toString());
        final IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        final int[] rowIndexs = proxy.getEntryState(CALRULEITEMENTRY).getSelectedRows();
        final DynamicObjectCollection dyEntryEntity = (DynamicObjectCollection) this.getModel()
                .getEntryEntity(CALRULEITEMENTRY);
        final int entryEntitysize = dyEntryEntity.size();
        // The target is clamped into 1..size and then turned into an index, so 0 becomes row 1 and
        // 99 on a 10-row entry becomes row 10.
        if (rowNumber > entryEntitysize) {
            rowNumber = entryEntitysize;
        } else if (rowNumber < 1) {
            rowNumber = 1;
        }
        final List<Integer> moveList = new ArrayList<>(entryEntitysize);
        --rowNumber;
        if (rowIndexs[0] == rowNumber) {
            return;
        }
        // Example: index 4 moved to row 2 (index 1) shifts rows 1, 2 and 3 down by one, leaving
        // the selected row at index 1; moving index 1 to index 4 instead shifts rows 2 to 4 up.
        if (rowIndexs[0] > rowNumber) {
            for (int index = rowNumber; index <= rowIndexs[0] - 1; ++index) {
                moveList.add(index);
            }
            final int[] moveArray = new int[moveList.size()];
            for (int index = 0; index < moveList.size(); ++index) {
                moveArray[index] = moveList.get(index);
            }
            this.getModel().moveEntryRowsDown(CALRULEITEMENTRY, moveArray);
            // When the moved row was the last one (moving up) or the first (moving down), the
            // whole grid is refreshed.
            if (rowIndexs[0] == entryEntitysize - 1) {
                this.getView().updateView(CALRULEITEMENTRY);
            }
        } else if (rowIndexs[0] < rowNumber) {
            for (int index = rowIndexs[0] + 1; index <= rowNumber; ++index) {
                moveList.add(index);
            }
            final int[] moveArray = new int[moveList.size()];
            for (int index = 0; index < moveList.size(); ++index) {
                moveArray[index] = moveList.get(index);
            }
            this.getModel().moveEntryRowsUp(CALRULEITEMENTRY, moveArray);
            if (rowIndexs[0] == 0) {
                this.getView().updateView(CALRULEITEMENTRY);
            }
        }
        // calindex is rewritten for the new positions.
        this.flushEntitySort();
    }

    /**
     * checkAndConfirmItemDependon 校验子项目和公式（公式是否引用了子项目，引用的项目是否全部添加）
     */
    private boolean checkAndConfirmItemDependon(BeforeDoOperationEventArgs args, String opKey) {
        // Checks that every salary item used by the entry's formulas is also in the entry; an
        // empty entry passes.
        List<String> uniqueCodeList = new ArrayList<>(10);
        if(CollectionUtils.isEmpty(this.getModel().getEntryEntity(CALRULEITEMENTRY))) {
            return true;
        }
        // The helper fills uniqueCodeList with the codes to look up and returns a map from formula
        // name to missing codes; no codes means nothing to check.
        final Map<String, List<String>> tempDataMap = CalItemGroupHelper
                .checkFormulaDependOnSItemIsExist(this.getModel().getDataEntity(), "hsas_calrule", uniqueCodeList);
        if(uniqueCodeList.size()==0) {
            return true;
        }
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "name,uniquecode";
        QFilter qFilter = new QFilter("uniquecode", "in", uniqueCodeList);
        DynamicObject[] result = salaryItemHelper.query(fields, new QFilter[]{qFilter});

        // Names are looked up by unique code so dealErrorData can list the missing items by name.
        Map<String, String> salaryItemMap = new HashMap<>(result.length);
        for (DynamicObject salaryItem : result) {
            salaryItemMap.put(salaryItem.getString("uniquecode"), salaryItem.getString("name"));
        }
        // 存在未全部添加的项目
        if(tempDataMap != null && tempDataMap.size() != 0) {
            String confirmMsg = ResManager.loadKDString("计算公式中使用的薪酬项目未全部添加，是否要一键添加？", "CalRuleEdit_37",
                    "swc-hsas-formplugin", new Object[0]);
            String message = this.dealErrorData(salaryItemMap, tempDataMap);
            Map<String, Object> valueMap = new HashMap<>(2);
            // The queried items' ids travel as JSON in the confirm's custom value together with
            // the operation key, so the callback can add them or re-run the operation.
            List<Long> salaryItemIdList = Arrays.stream(result).map(salaryItem -> salaryItem.getLong("id")).collect(Collectors.toList());
            valueMap.put("salaryItemIdList", salaryItemIdList);
            valueMap.put("operationKey", opKey);
            String valueMapStr = null;
            try {
                valueMapStr = JSONUtils.toString(valueMap);
            } catch(Exception e) {
                LOGGER.error("项目依赖参数编码失败");
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }

            this.getView().showConfirm(confirmMsg, message, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                    new ConfirmCallBackListener("checkAndConfirmItemDependon"), null, valueMapStr);
            // The current operation is cancelled; it goes on only through
            // handleItemDependonCallback.
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Decodes the confirm's custom value and either adds the listed items or re-runs the
     * interrupted operation.
     */
    private void handleItemDependonCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
        Map<String, Object> valueMap;
        try {
            valueMap = (Map)JSONUtils.cast(messageBoxClosedEvent.getCustomVaule(), Map.class);
        } catch (Exception e) {
            LOGGER.error("解码失败");
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

            List<Object> salaryItemIdList = (List)valueMap.get("salaryItemIdList");
            if (CollectionUtils.isEmpty(salaryItemIdList)) {
                return;
            }
            // JSON decoding gives Integer for small numbers and Long for large ones, so every id
            // is widened to Long.
            List<Long> itemIdList = salaryItemIdList.stream().map(itemId -> {
                return itemId instanceof Long ? (Long) itemId : ((Integer)itemId).longValue();
            }).collect(Collectors.toList());

            String selectProperties = "id,name,number,ispayoutitem,taxtag,iscostallot,salaryitemtype,"
                    + "salaryitemtype.id,salaryitemtype.name,salaryitemtype.number,taxcategory,isadditionaldecuction";

            final QFilter filter = new QFilter("id", "in", itemIdList);
            DynamicObject[] coll = new SWCDataServiceHelper("hsbs_salaryitem")
                    .query(selectProperties, new QFilter[]{filter}, "number asc");

            final IDataModel dataModel = this.getModel();
            // Yes adds the items without re-running the operation, so it has to be started again.
            this.loadItemToEntity(coll, dataModel, null);

        } else {
            // Any other answer re-runs the operation with handleItemDependonCallback set so the
            // dependency check is skipped, and sets skipChangeTips in the page cache.
            String operationKey = (String) valueMap.get("operationKey");
            if (SWCStringUtils.isEmpty(operationKey)) {
                return;
            }
            final OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("handleItemDependonCallback", "true");

            getPageCache().put("skipChangeTips","true");
            this.getView().invokeOperation(operationKey, operateOption);
        }
    }

    /**
     * dealErrorData：针对公式中未添加的项目的数据做处理
     *
     * @param errorDataMap key为公式名称，value为未添加的子项编码集合
     * @return
     */
    private String dealErrorData(final Map<String, String> salaryItemMap,
            final Map<String, List<String>> errorDataMap) {
        // One line per formula, joined with newlines; the item names are joined with 、 and the
        // trailing separator cut. Example: F1 missing A and B named Alpha and Beta gives
        // F1：…缺少Alpha、Beta。
        final StringBuilder message = new StringBuilder();
        final StringBuilder param = new StringBuilder();
        final String msg = ResManager.loadKDString("{0}：计算公式使用的薪酬项目未全部添加，缺少{1}。", "CalRuleEdit_38",
                "swc-hsas-formplugin", new Object[0]);
        for (final Map.Entry<String, List<String>> entry : errorDataMap.entrySet()) {
            param.setLength(0);
            for (final String itemCode : entry.getValue()) {
                param.append(salaryItemMap.get(itemCode)).append('、');
            }
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(
                    MessageFormat.format(msg, entry.getKey(), param.substring(0, param.length() - 1)));
        }
        return message.toString();
    }

    // 打开业务项目选择界面
    private void openAllBizItemView(){
        //1、取当前操作行的业务项目pkId
        int currRowIndex = ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).getEntryState(CALRULEITEMENTRY).getFocusRow();

        // The focused row of the grid is used; a focus beyond the last row opens nothing.
        DynamicObjectCollection row = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        if (row == null || currRowIndex >= row.size()) {
            return;
        }
        Long selectedBizItemId = ((DynamicObject)row.get(currRowIndex)).getLong("bizitem.id");
        Long dataTypeId = ((DynamicObject)row.get(currRowIndex)).getLong("salaryitem.datatype.id");


        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_sencebizitemf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack( this, "hsas_sencebizitemf7");
        showParameter.setCloseCallBack( closeCallBack);
        showParameter.setCustomParam("isMulti",String.valueOf(false));
        // isEnableAtt comes from isEnableWtcInte.
        showParameter.setCustomParam("isEnableAtt",String.valueOf(this.isEnableWtcInte()));
        DynamicObject country = (DynamicObject)getModel().getValue("country");
        if (country != null) {
            showParameter.setCustomParam("country.id", String.valueOf(country.getLong("id")));
        }
        showParameter.setCustomParam("org.id", String.valueOf(((DynamicObject)getModel().getValue("org")).getLong("id")));
        showParameter.setCustomParam("pageFrom","hsas_calrule");
        showParameter.setCustomParam("dataTypeId",String.valueOf(dataTypeId));
        //2、已选业务项目pkId转成json字符串，设置到showParameter的removeBizItem参数上
        if(selectedBizItemId != 0L){
            Set<Long> selectedBizItemIdSet = new HashSet<>(1);
            selectedBizItemIdSet.add(selectedBizItemId);
            try {
                showParameter.setCustomParam("removeBizItem", JSONUtils.toString(selectedBizItemIdSet));
            } catch (Exception exception) {
                LOGGER.error("set selectedBizItemIds fails");
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Ignores null or 0 and writes the id to the focused row, whose propertyChanged then fills the
     * source name.
     */
    private void setBizItem(Object pkId){
        if(pkId == null || ((Long)pkId).longValue() == 0L){
            return;
        }

        int currRowIndex = ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).getEntryState(CALRULEITEMENTRY).getFocusRow();

        this.getModel().setValue("bizitem",pkId,currRowIndex);
    }

    /**
     * Clears or locks the row's fields according to its new data source, then rechecks the view
     * action.
     */
    private void changeDataSource(final PropertyChangedArgs e) {
            final ChangeData data = e.getChangeSet()[0];
            final String dataSource = (String) data.getNewValue();
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            // 1 clears business item, standard item and source name but keeps the formula, and
            // unlocks the source name.
            if(SWCStringUtils.equals("1",dataSource)) {
                this.getModel().setValue(FIELD_BIZITEM, null, rowIndex, parentRowIndex);
                this.getModel().setValue(FIELD_STANDARDITEM, null, rowIndex, parentRowIndex);
                this.getModel().setValue(FIELD_SOURCENAME, null, rowIndex, parentRowIndex);
                this.getView().setEnable(true,rowIndex,new String[] {FIELD_SOURCENAME});
            } else if(SWCStringUtils.equals("9",dataSource)) {
                // 9 is allowed only for items of the amount data type; otherwise the data source
                // is reset and a tip names the 1-based row.
                DynamicObjectCollection entry = (DynamicObjectCollection)getModel().getEntryEntity(CALRULEITEMENTRY);
                if (rowIndex >= entry.size()) {
                    return;
                }
                DynamicObject row = (DynamicObject)entry.get(rowIndex);
                if (row.getLong(FIELD_SALARYITEM + ".datatype.id") != DataTypeEnum.AMOUNT.getDbId()) {
                    getModel().setValue(FIELD_DATASOURCE, null);
                    this.getView().showTipNotification(
                            MessageFormat.format(ResManager.loadKDString("第{0}行分录，仅当薪酬项目数据类型为“金额”时，数据来源可设置为定调薪项目。",
                                    "CalRuleEdit_62", "swc-hsas-formplugin", new Object[0]), rowIndex + 1));
                    return;
                }

                this.getModel().setValue(FIELD_BIZITEM, null, rowIndex, parentRowIndex);
                this.getModel().setValue(FIELD_FORMULA, null, rowIndex, parentRowIndex);
                this.getModel().setValue(FIELD_SOURCENAME, null, rowIndex, parentRowIndex);
                this.getView().setEnable(true,rowIndex,new String[] {FIELD_SOURCENAME});
            } else if(SWCStringUtils.equals("10",dataSource)) {
                this.getModel().setValue(FIELD_FORMULA,null,rowIndex,parentRowIndex);
                this.getModel().setValue(FIELD_STANDARDITEM,null,rowIndex,parentRowIndex);
                this.getModel().setValue(FIELD_SOURCENAME,null,rowIndex,parentRowIndex);
                this.getView().setEnable(true,rowIndex,new String[] {FIELD_SOURCENAME});
            } else if(SWCStringUtils.equals("6",dataSource)) {
                    // 6 locks result cover at 0 and turns conversion on.
                    this.getModel().setValue(FIELD_ALLOWRESULTCOVER, "0", rowIndex, parentRowIndex);
                    this.getView().setEnable(false,rowIndex,new String[] {FIELD_ALLOWRESULTCOVER});
                    this.getModel().setValue(ISCONVERT, "1", rowIndex, parentRowIndex);
            } else if(SWCStringUtils.equals("8",dataSource)) {
                // 8 turns conversion on and, for an allowed item, clears every reference and
                // result cover, unlocks result cover and locks the source name.
                this.getModel().setValue(ISCONVERT,"1",rowIndex,parentRowIndex);
                boolean isSuccess = this.checkInsuranceSourceItemType(parentRowIndex, rowIndex);
                if(isSuccess){
                    this.getModel().setValue(FIELD_ALLOWRESULTCOVER, "0", rowIndex, parentRowIndex);
                    this.getModel().setValue(FIELD_SOURCENAME, null, rowIndex, parentRowIndex);
                    this.getModel().setValue(FIELD_BIZITEM, null, rowIndex, parentRowIndex);
                    this.getModel().setValue(FIELD_STANDARDITEM, null, rowIndex, parentRowIndex);
                    this.getModel().setValue(FIELD_FORMULA, null, rowIndex, parentRowIndex);
                    this.getView().setEnable(true,rowIndex,new String[] {FIELD_ALLOWRESULTCOVER});
                    this.getView().setEnable(false,rowIndex,new String[] {FIELD_SOURCENAME});
                }
            } else if(SWCStringUtils.equals("5",dataSource)){
                // 校验是否是专项附加扣除的薪资项目
                boolean isAdditionalDecuction = this.checkIsAdditionalDecuctionItemType(parentRowIndex, rowIndex);
                if (isAdditionalDecuction) {
                    this.getModel().setValue(ISCONVERT,"1", rowIndex, parentRowIndex);
                    this.getModel().setValue(FIELD_SOURCENAME, null, rowIndex, parentRowIndex);
                    this.getModel().setValue(FIELD_BIZITEM, null, rowIndex, parentRowIndex);
                    this.getModel().setValue(FIELD_STANDARDITEM, null, rowIndex, parentRowIndex);
                    this.getModel().setValue(FIELD_FORMULA, null, rowIndex, parentRowIndex);
                    this.getView().setEnable(false,rowIndex,new String[] {FIELD_SOURCENAME});
                }
            } else {
                // 其他数据来源：重置是否换算并清空来源信息
                this.getModel().setValue(ISCONVERT,"1",rowIndex,parentRowIndex);

                this.getModel().setValue(FIELD_SOURCENAME,null,rowIndex,parentRowIndex);
                this.getModel().setValue(FIELD_BIZITEM, null, rowIndex, parentRowIndex);
                this.getModel().setValue(FIELD_STANDARDITEM, null, rowIndex, parentRowIndex);
                this.getModel().setValue(FIELD_FORMULA, null, rowIndex, parentRowIndex);
                this.getView().setEnable(false,rowIndex,new String[] {FIELD_SOURCENAME});

            }
            // The view action is hidden again when the row is now without a formula.
            this.hideOperationColumn(data);

    }

    /**
     * Copies the chosen reference's name into the row's source name; a cleared reference leaves
     * the name as it was.
     */
    private void updateSourceNameWhenPropertyChange(PropertyChangedArgs e) {
        DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();

        if(newValue==null) {
            return;
        }
        int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.getModel().setValue(FIELD_SOURCENAME,newValue.getString("name"),rowIndex,parentRowIndex);
    }

    /**
     * True only when enableWtcInte is set and the scheme is FIELD_SCHEME_ONE or FIELD_SCHEME_TWO;
     * a missing scheme falls back to FIELD_SCHEME_THREE.
     */
    private boolean isEnableWtcInte() {
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        boolean enableWtcInte = Boolean.FALSE;
        if (paramMap != null) {
            Boolean wtcinte = (Boolean)paramMap.get("enableWtcInte");
            Integer scheme = (Integer)paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);
            if (wtcinte && (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme) || WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(scheme))) {
                enableWtcInte = Boolean.TRUE;
            }
        }

        return enableWtcInte;
    }
}
