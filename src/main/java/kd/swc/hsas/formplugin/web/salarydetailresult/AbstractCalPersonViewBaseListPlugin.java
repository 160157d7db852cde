/*
 * Builds a payroll calculation person list whose entity type, columns, row data and summary row
 * are reshaped at runtime from a salary result template chosen for the page. The chosen template
 * id sits in the hsas_calresulttpl_appcache application cache under "<pageId>_calResultTplCache":
 * an empty value means the plain person list, "0" means every salary item of the task, and any
 * other value names a template record. getEntityType clones the base entity type, adds one
 * property per salary item plus currency properties, and stores the item map, the
 * uniquecode-to-transposed-property map, the task id and the view in fields. The column builders
 * and the two nested ListDataProvider classes read those fields, so getEntityType has to run
 * first. doSwitchTpl rewrites the cache entry, reruns getEntityType on the existing bill list and
 * refreshes the view.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SumDataLoadOnFirstSetEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.inte.api.IInteService;
import kd.bos.list.BillList;
import kd.bos.list.DateListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;
import kd.swc.hsas.business.cal.utils.SystemParamUtils;
import kd.swc.hsas.business.salarydeatilresult.SalaryDetailResultEntityTypeBillList;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salarydeatilresult.service.SalaryDetailResultListService;
import kd.swc.hsas.common.vo.CalPersonStatusDefault;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxDirectServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class AbstractCalPersonViewBaseListPlugin extends SWCDataBaseList {
    public final Log log = LogFactory.getLog(AbstractCalPersonViewBaseListPlugin.class);

    private static final String EXPORT_PERMID = "4730fc9f000004ae";

    protected static final String OP_SWITCHTPL = "donothing_switchtpl";
    /**
     * Page cache key of the currency toggle, whose stored Boolean can be absent, true or false;
     * showCurrency and both getSummaryResults methods treat absent like false, while
     * CalDetailResultLoadDataImpl.getData passes the raw value, null included, on to the result
     * service.
     */
    protected static final String SHOW_CURRENCY = "showcurrency";


    /**
     * Salary items of the current template keyed by unique code, each value a map read with the
     * keys "seq", "uniquecode", "name", "id", "dataType", "showType", "dataLength" and "scale".
     * Only getEntityType assigns it, and only when the helper returns a non-empty map; while it is
     * null or empty both data providers return rows untouched.
     */
    private Map<String, Map<String, Object>> calResultTplMap;
    /**
     * Unique code to property name on the transposed query sub-bill, built by
     * getItemUniqueCodeAndTransProMap; a value is null when the sub-bill has no entry for that
     * item. getColumnKey reads it, so getEntityType assigns it before calling addItemProp.
     */
    private Map<String, String> itemUniqueCodeAndTransProMap;
    /**
     * True when any template item has dataType "amount"; only then does the transposed-query
     * provider write a currency value into each row.
     */
    private boolean isContainsAmountItemCalResultTpl;

    /**
     * View captured by getEntityType so that the nested providers, showCurrency and
     * setShowCurrencyVal can open an SWCPageCache on it; it stays null until getEntityType has run
     * once.
     */
    private IFormView pageView;
    /**
     * Name of the shared currency property and its hidden column; amount items whose unique code
     * does not start with "SL_" or "SI_" use it as their control property, while those prefixed
     * items get their own "<itemId>_c" currency property.
     */
    private static final String CURRENCY_KEY = "salarydetailcurrency_c";

    /**
     * Task id copied from the "payrolltaskdataid" show parameter by getEntityType;
     * buildCalPersonColumns and both providers read this field, while most other methods read the
     * show parameter again.
     */
    private Long calTaskId;

    public static final String SMALL_K = "smallk";

    public static final String SMALL_K_CALLBACK = "smallk_callback";

    private static final int summaryType = 1;

    /**
     * First summary list computed by CalDetailResultLoadDataImpl.getSummaryResults; once set it is
     * returned unchanged by every later call on this plugin instance, since nothing in the class
     * clears it.
     */
    private List<SummaryResult> cacheSummaryResultList;

    /**
     * Bill list built once by createBillList and returned on later calls; doSwitchTpl pushes a
     * freshly built entity type into it.
     */
    private SalaryDetailResultEntityTypeBillList billList;

    /**
     * Field keys grouped by type from hsbs_callistfieldcfg by groupSpecialFields; createListColumn
     * looks keys up in these three collections to choose a decimal, date or operation column.
     */
    private Set<String> numberFields = new NullableConcurrentHashSet(16);
    private Set<String> dateFields = new NullableConcurrentHashSet(16);
    /**
     * Config rows keyed by field; the row's "number" names the hsas_calperson operation behind the
     * column and its "name" becomes the caption in the default column layout.
     */
    private Map<String, DynamicObject> operationFields = new NullableConcurrentHashMap<>(16, true);
    protected static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    // maximum number of sort priorities taken from the list view
    protected static final int SORT_COUNT_MAX =5;

    protected static final String FIELD_SEND_STATUS = "sendstatus";
    private static final String FIELD_TAX_DIRECT_CAL_STATUS = "taxdirectcalstatus";

    /**
     * Filters handed to getAmountFieldTotalValueByCalResult when CalDetailResultLoadDataImpl
     * totals the amount columns; it starts empty and nothing in this class adds to it.
     */
    protected List<QFilter> cacheFilterList = new ArrayList<>(10);

    /*
     * Fields shown as date columns
     */
    private static final String[] FORMATE_DATE =
            {"manascoperecordv.startdate", "manascoperecordv.enddate", "empposorgrelhrv.enddate"};

   /**
    * Asks the framework to load the summary row together with the first data load only when the
    * auto-sum parameter is on; otherwise the event keeps its default.
    */
   @Override
    public void sumDataLoadOnFirstSet(SumDataLoadOnFirstSetEvent args) {
        if (getIsAutoSum()) {
            args.setSumDataLoadOnFirst(true);
        }
    }

    /**
     * Whether the summary row is loaded automatically.
     *
     * @return
     */
    private boolean getIsAutoSum() {
        // Reads the SWC_HSAS_CALPERSONLIST_AUTOSUM system parameter, with false passed as the
        // fallback.
        return SystemParamUtils.getBooleanSysTemParamValue("SWC_HSAS_CALPERSONLIST_AUTOSUM", false);
    }

    /**
     * @param btnStr
     * @param isShow
     */
    protected void hideOrShowOptionBtn(String[] btnStr, Boolean isShow) {
        // Applies one visibility value to every control key in btnStr; an empty array changes
        // nothing.
        for (String str : btnStr) {
            this.getView().setVisible(isShow, str);
        }
    }

    /**
     * Builds the columns of the salary detail result page. With no template cached it returns just
     * the incoming first column; with "0" it appends person and salary item columns to the
     * incoming list itself and returns that list. Otherwise it returns a new list: the incoming
     * first column, frozen identity columns, frozen detail and mark operation columns, the
     * template's other person fields, one column per salary item, the hidden currency column and
     * the incoming fifth column hidden. The incoming list must hold at least one column.
     */
    protected List<IListColumn> loadCalResultDetailInfo(List<IListColumn> columns, boolean ishandleproration, boolean isEnableRetro) {

        List<IListColumn> newColumns = new ArrayList<>(10);
        // The incoming first column heads every list this method builds, so columns.get(0) must
        // exist even when no template is cached.
        newColumns.add(columns.get(0));
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = this.getView().getPageId();
        String calResultTplId = appCache.get(pageId + "_calResultTplCache", String.class);
        if (SWCStringUtils.isEmpty(calResultTplId)) {
            return newColumns;
        } else {
            // The "0" branch appends into the caller's columns rather than newColumns, which is
            // why that list is the one returned.
            if (SWCStringUtils.equals("0", calResultTplId)) {
                SalaryResultNoTplSet(columns,ishandleproration,isEnableRetro);
                return columns;
            }
        }
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        // Field key to caption for the person fields of the template; its iteration order decides
        // both the frozen columns and the order of the remaining person columns.
        Map<String, String> calPersonListInfo = helper.getCalPersonListInfo(Long.valueOf(calResultTplId),getView());
        // these columns are always frozen
        List<String> fixedColumnNumberList =
                Arrays.asList(new String[] {"empnumber", "name", "filenumber"});
        // Frozen columns follow the helper map's order, not the order of fixedColumnNumberList; a
        // template lacking one of the three keys simply gets fewer frozen columns.
        List<String> fixedColumnList = calPersonListInfo.keySet().stream()
                .filter(single -> fixedColumnNumberList.contains(single)).collect(Collectors.toList());
        // seq numbers the added columns from 1: with two frozen fields they take 1 and 2, the two
        // operation columns move seq on to 5 although they receive no seq themselves, and the next
        // person field gets 5.
        int seq = 1;
        for (String columnKey : fixedColumnList) {
            String columnName = calPersonListInfo.get(columnKey);
            ListColumn newColumn = helper.createListColumn(columnKey, columnName, seq);
            newColumn.setFixed(true);
            newColumns.add(newColumn);
            seq++;
        }

        String caption = ResManager.loadKDString("\u8be6\u7ec6\u7ed3\u679c", "AbstractCalPersonViewBaseListPlugin_11", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // Operation column that triggers donothing_viewcalresultform; its item name comes from the
        // hsas_calperson form metadata in createOpreationColum.
        IListColumn viewDetailColumn = this.createOpreationColum("viewdetailresult", caption, "donothing_viewcalresultform");
        viewDetailColumn.setFixed(true);
        newColumns.add(viewDetailColumn);
        seq++;

        caption = ResManager.loadKDString("\u6807\u8bb0", "AbstractCalPersonViewBaseListPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]);
        viewDetailColumn = this.createOpreationColum("calpersonmark",caption,"viewcalpersonmark");
        viewDetailColumn.setFixed(true);
        newColumns.add(viewDetailColumn);
        seq++;


        // The user's date format is read once and reused for each date column of the loop.
        IInteService service = ServiceFactory.getService(IInteService.class);
        String dateFormat =  service.getDateFormat(RequestContext.get().getCurrUserId());
        for (Map.Entry<String, String> entry : calPersonListInfo.entrySet()) {
            String fieldId = entry.getKey();
            // Frozen fields were already added above and are skipped so they appear only once.
            if(fixedColumnList.contains(fieldId)) {
                continue;
            }
            String fieldName = entry.getValue();
            // The payroll year is numeric, so it gets a decimal column with zero hidden instead of
            // the helper's default column.
            if (SWCStringUtils.equals("caltask.payrollyear", fieldId)) {
                DecimalListColumn decimalCol = new DecimalListColumn();
                decimalCol.setZeroShow(false);
                // show the year without separators or decimals
                decimalCol.setDisplayFormatString("0");
                decimalCol.setCaption(new LocaleString(fieldName));
                decimalCol.setKey(fieldId);
                decimalCol.setListFieldKey(fieldId);
                decimalCol.setFieldName(fieldId);
                decimalCol.setSeq(seq);
                decimalCol.setFixed(false);
                newColumns.add(decimalCol);
                seq++;
                continue;
            }
            Set<String> formateSet = new HashSet<>(FORMATE_DATE.length);
            formateSet.addAll(Arrays.asList(FORMATE_DATE));
            // Only the keys in FORMATE_DATE become date columns here; every other person field
            // goes through helper.createListColumn.
            if (formateSet.contains(fieldId)) {
                DateListColumn dateListColumn = new DateListColumn();
                // use the current user's date format
                dateListColumn.setDisplayFormatString(dateFormat);
                dateListColumn.setCaption(new LocaleString(fieldName));
                dateListColumn.setKey(fieldId);
                dateListColumn.setListFieldKey(fieldId);
                dateListColumn.setFieldName(fieldId);
                dateListColumn.setSeq(seq);
                dateListColumn.setFixed(false);
                newColumns.add(dateListColumn);
                seq++;
                continue;
            }
            ListColumn newColumn = helper.createListColumn(fieldId, fieldName, seq);
            newColumn.setFixed(false);
            newColumns.add(newColumn);
            seq++;
        }
        // This local task id is read from the show parameter again rather than from the field set
        // by getEntityType; it scopes the template's items to the task.
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        Map<String, Map<String, Object>> calResultTplInfo = helper.getCalResultTplInfo(Long.valueOf(calResultTplId), getView(), calTaskId);
        // Without salary items, the currency column and the hidden status column are not added
        // either.
        if (calResultTplInfo == null || calResultTplInfo.size() == 0) {
            return newColumns;
        }
        // Item columns use the same key rule as addItemProp, so each column lines up with a
        // property getEntityType added to the entity type.
        addItemColum(calResultTplInfo, newColumns);
        log.info("loadCalResultDetailInfo add currency!!!!");
        // Hidden column keyed CURRENCY_KEY, matching the property addCurrencyProp adds in
        // getEntityType.
        addCurrencyColum(newColumns);

        // The incoming column at index 4 is kept but hidden through setVisible(0); with fewer than
        // five incoming columns nothing is appended.
        if (columns.size() >= 5) {
            IListColumn calStatusColumn = columns.get(4);
            calStatusColumn.setVisible(0);
            newColumns.add(calStatusColumn);
        }
        return newColumns;
    }

    /**
     * Adds the hidden currency column.
     * @param columns
     */
    private void addCurrencyColum(List<IListColumn> columns) {
        // The column is hidden and uses CURRENCY_KEY as both key and list field key, so it binds
        // to the currency property without being shown.
        ListColumn currencyColumn = new ListColumn();
        String currencyName = ResManager.loadKDString("\u85aa\u8d44\u660e\u7ec6\u7ed3\u679c\u8868_\u5e01\u79cd", "AbstractCalPersonViewBaseListPlugin_15", SWC_HSAS_FORMPLUGIN, new Object[0]);
        currencyColumn.setCaption(new LocaleString(currencyName));
        currencyColumn.setKey(CURRENCY_KEY);
        currencyColumn.setListFieldKey(CURRENCY_KEY);
        currencyColumn.setVisible(0);
        columns.add(currencyColumn);
    }

    /**
     * Adds a list column for each salary item, ordered by seq.
     *
     * @param calResultTplInfo
     * @param columns
     */
    private void addItemColum(Map<String, Map<String, Object>> calResultTplInfo, List<IListColumn> columns) {
        // Appends one column per salary item in ascending "seq" order. The column key is
        // getColumnKey(uniqueCode) in transposed-query mode and otherwise the unique code without
        // underscores in lower case, so "SL_001" becomes "sl001"; an empty key skips the item.
        // dataType NUM and AMOUNT both give a zero-showing decimal column with summary enabled,
        // anything else a plain column, and SI_ or SL_ items also get a header tip.
        List<Map<String, Object>> calResultTplList = new ArrayList<>(10);
        for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
            calResultTplList.add(calResultTplObj);
        }
        Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                // Each item map must carry an Integer under "seq"; the cast unboxes it and the
                // difference sorts the lower seq first, so 3 comes before 7.
                int seq1 = (int) o1.get("seq");
                int seq2 = (int) o2.get("seq");
                return seq1 - seq2;
            }
        });


        String name = "";
        String columnKey = "";
        for (Map<String, Object> itemMap : calResultTplList) {

            String uniqueCode = (String) itemMap.get("uniquecode");
            name = (String) itemMap.get("name");
            String dataType = (String) itemMap.get("dataType");

            // In transposed-query mode getColumnKey needs itemUniqueCodeAndTransProMap, which
            // getEntityType fills; items without a transposed property yield "" and are skipped
            // below.
            boolean userQuerySetting = CalPersonListHelper.isUseTransQuery();
            if (userQuerySetting) {
                columnKey = getColumnKey(uniqueCode);
            } else {
                columnKey = uniqueCode.replace("_", "").toLowerCase();
            }
            if (SWCStringUtils.isEmpty(columnKey)) {
                continue;
            }

            // Column types here go by "dataType", while addItemProp picks property types by
            // "showType".
            if (SWCShowType.NUM.getCode().equals(dataType)) {
                DecimalListColumn decimalCol = new DecimalListColumn();
                decimalCol.setCaption(new LocaleString(name));
                decimalCol.setKey(columnKey);
                decimalCol.setListFieldKey(columnKey);
                decimalCol.setZeroShow(true);
                decimalCol.setSummary(1);
                // The SI_/SL_ prefix test here ignores case.
                if (SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_")
                        || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")) {
                    Tips ctlTips = new Tips();
                    setSalaryTips(ctlTips, name, itemMap);
                    decimalCol.setCtlTips(ctlTips);
                }
                columns.add(decimalCol);
                continue;
            } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
                DecimalListColumn decimalCol = new DecimalListColumn();
                decimalCol.setCaption(new LocaleString(name));
                decimalCol.setKey(columnKey);
                decimalCol.setListFieldKey(columnKey);
                decimalCol.setZeroShow(true);
                decimalCol.setSummary(1);
                if (SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_")
                        || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")) {
                    Tips ctlTips = new Tips();
                    setSalaryTips(ctlTips, name, itemMap);
                    decimalCol.setCtlTips(ctlTips);
                }
                columns.add(decimalCol);
                continue;
            }
            ListColumn column = new ListColumn();
            column.setCaption(new LocaleString(name));
            column.setKey(columnKey);
            column.setListFieldKey(columnKey);
            if (SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_")
                    || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")) {
                Tips ctlTips = new Tips();
                setSalaryTips(ctlTips, name, itemMap);
                column.setCtlTips(ctlTips);
            }
            columns.add(column);
        }

    }

    /**
     * Builds the header tip of a salary item column.
     *
     * @param ctlTips
     * @param tipTitle
     * @param itemMap
     */
    private void setSalaryTips(Tips ctlTips, String tipTitle, Map<String, Object> itemMap) {
        // Fills a text tip whose body lists, one per line, the item's data type name and its
        // payout flag, each under the display name of the matching hsbs_salaryitem property, then
        // adds a line under the totalsalary or netsalary display name of hsas_calrule when the
        // item is flagged so. The Boolean values are unboxed into boolean, so itemMap has to hold
        // "ispayoutitem", "istotalsalary" and "isnetsalary"; a missing key yields null and the
        // unboxing throws a NullPointerException.
        ctlTips.setType("text");
        ctlTips.setTitle(new LocaleString(tipTitle));
        boolean ispayoutitem = MapUtils.getBoolean(itemMap, "ispayoutitem");
        String dataTypeName = MapUtils.getString(itemMap, "dataTypeName");
        boolean isTotalSalaryItem = MapUtils.getBoolean(itemMap, "istotalsalary");
        boolean isNetSalaryItem = MapUtils.getBoolean(itemMap, "isnetsalary");

        MainEntityType mainEntityType =
                EntityMetadataCache.getDataEntityType("hsbs_salaryitem");
        MainEntityType calRuleEntityType =
                EntityMetadataCache.getDataEntityType("hsas_calrule");
        // The payout flag text comes from resource key AbstractCalPersonViewBaseListPlugin_1 when
        // ispayoutitem is true and _2 otherwise; the total and net lines below always use _1.
        String tipsContent = String.format("%s:%s\n%s:%s",
                mainEntityType.getProperty("datatype").getDisplayName().getLocaleValue(), dataTypeName,
                mainEntityType.getProperty("ispayoutitem").getDisplayName().getLocaleValue(),
                ispayoutitem ? ResManager.loadKDString("\u662f", "AbstractCalPersonViewBaseListPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0])
                        : ResManager.loadKDString("\u5426", "AbstractCalPersonViewBaseListPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0]));
        if (isTotalSalaryItem) {
            tipsContent += String.format("\n%s:%s",
                    calRuleEntityType.getProperty("totalsalary").getDisplayName().getLocaleValue(),
                    ResManager.loadKDString("\u662f", "AbstractCalPersonViewBaseListPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]));

        }
        if (isNetSalaryItem) {
            tipsContent += String.format("\n%s:%s",
                    calRuleEntityType.getProperty("netsalary").getDisplayName().getLocaleValue(),
                    ResManager.loadKDString("\u662f", "AbstractCalPersonViewBaseListPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]));
        }
        ctlTips.setContent(new LocaleString(tipsContent));
    }

    /**
     * Returns a clone of the list's entity type extended for the page. pageType
     * "salaryDetailResultPage" switches the base entity from hsas_calperson to the calculation
     * result bill chosen by CalPersonListHelper. Besides building the type it records pageView and
     * calTaskId and, for a template, calResultTplMap, itemUniqueCodeAndTransProMap and
     * isContainsAmountItemCalResultTpl, which the column builders and data providers read later.
     * createBillList and doSwitchTpl both call it.
     */
    protected MainEntityType getEntityType() {
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        String billName = "hsas_calperson";
        if (SWCStringUtils.equals(pageType, "salaryDetailResultPage")) {
            boolean isUserQueryFlag = CalPersonListHelper.isUseTransQuery();
            billName = CalPersonListHelper.getCalResultBillType(isUserQueryFlag);
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billName);
        MainEntityType mainEntityType = null;
        try {
            // Cloning keeps the properties added below on a copy instead of on the instance
            // EntityMetadataCache returned; a failed clone is rethrown as KDBizException carrying
            // the full stack trace.
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ", e1);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e1));
        }
        if (mainEntityType == null) {
            return mainType;
        }

        pageView = this.getView();
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        this.calTaskId = calTaskId;
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = this.getView().getPageId();
        String calResultTplId = appCache.get(pageId + "_calResultTplCache", String.class);
        // Without a template only the sendstatus property, in direct connection mode, and the
        // calstatus combo items are adjusted; the template fields keep whatever values they
        // already held.
        if (SWCStringUtils.isEmpty(calResultTplId)) {
            addSendStatusPropIfDirectTrdCal(mainEntityType, calTaskId);
            calStatusComboProp(mainEntityType);
            return mainEntityType;
        } else {
            // "0" takes every salary item of the task instead of the items of one template.
            if (SWCStringUtils.equals(calResultTplId, "0")) {
                SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
                Map<String, Map<String, Object>> calResultTplInfo = helper.getSalaryItemByCalTaskId(calTaskId);
                // With no items the clone is returned without item properties and the template
                // fields are left as they were.
                if (calResultTplInfo == null || calResultTplInfo.size() == 0) {
                    return mainEntityType;
                }
                this.calResultTplMap = calResultTplInfo;
                // itemUniqueCodeAndTransProMap is set before addItemProp because getColumnKey,
                // called from addItemProp in transposed-query mode, reads it.
                this.itemUniqueCodeAndTransProMap = getItemUniqueCodeAndTransProMap(calResultTplInfo);
                this.isContainsAmountItemCalResultTpl = isContainsAmountItemCalResultTpl(calResultTplInfo);
                addItemProp(calResultTplInfo, mainEntityType);

                addCurrencyProp(mainEntityType, CURRENCY_KEY);

                return mainEntityType;
            }
        }
        // The durations of the template lookup and of the property building are written to the
        // info log.
        long startTime = System.currentTimeMillis();
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        Map<String, Map<String, Object>> calResultTplInfo = helper.getCalResultTplInfo(Long.valueOf(calResultTplId), getView(), calTaskId);
        long endTime = System.currentTimeMillis();
        log.info("0511 getEntityType getCalResultTplInfo use time: {}", endTime - startTime);
        if (calResultTplInfo == null || calResultTplInfo.size() == 0) {
            return mainEntityType;
        }
        this.calResultTplMap = calResultTplInfo;
        this.itemUniqueCodeAndTransProMap = getItemUniqueCodeAndTransProMap(calResultTplInfo);
        this.isContainsAmountItemCalResultTpl = isContainsAmountItemCalResultTpl(calResultTplInfo);
        startTime = System.currentTimeMillis();
        addItemProp(calResultTplInfo, mainEntityType);
        addCurrencyProp(mainEntityType, CURRENCY_KEY);
        endTime = System.currentTimeMillis();
        log.info("0511 getEntityType addItemProp use time:{}", endTime - startTime);
        return mainEntityType;
    }

    /**
     * Sets the combo items of the calculation status field.
     *
     * @param mainEntityType
     */
    private void calStatusComboProp(MainEntityType mainEntityType) {
        // Sets the calstatus combo items from the default list held by CalPersonStatusDefault,
        // seeding that list on first use from the uncached hsas_calperson metadata. A new
        // ArrayList copy is passed to setComboItems. When the task has neither tax calculation
        // enabled nor direct connection mode, the PUSHTAX_ERROR, PRECAL_CALED, TAXCAL_ERROR and
        // PULLTAX_ERROR items are dropped from this entity type's combo.
        List<ValueMapItem> calStatusDefault = CalPersonStatusDefault.getCalStatusValueMapItems();
        // The calstatus property is cast to BillStatusProp, so the entity type must declare it as
        // a bill status field.
        ComboProp comboProp = (BillStatusProp) mainEntityType.getProperty("calstatus");
        // getDataEntityTypeNoCache reads the metadata without the cache, and its items are copied
        // into a new list before being stored as the default.
        if (calStatusDefault == null || calStatusDefault.isEmpty()) {
            ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityTypeNoCache("hsas_calperson").getProperty("calstatus");
            List<ValueMapItem> getCalStatusValueMapItems = property.getComboItems();
            List<ValueMapItem> defaultItems = new ArrayList<>(getCalStatusValueMapItems);
            CalPersonStatusDefault.setCalStatusValueMapItems(defaultItems);
        }
        List<ValueMapItem> valueMapItems = new ArrayList<>(CalPersonStatusDefault.getCalStatusValueMapItems());
        comboProp.setComboItems(valueMapItems);

        // The task id comes from the show parameter; both checks below query the task with it.
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        if (!enableTax && !isDirectTrdCalMode(calTaskId)) {
            // without tax calculation the tax related states are not offered
            comboProp.getComboItems().removeIf((item) ->
                    SWCStringUtils.equals(item.getValue(), CalStateEnum.PUSHTAX_ERROR.getCode())
                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.PRECAL_CALED.getCode())
                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.TAXCAL_ERROR.getCode())
                    || SWCStringUtils.equals(item.getValue(), CalStateEnum.PULLTAX_ERROR.getCode()));
        }
    }

    /**
     * add currrency field
     *
     * @param mainEntityType
     * @param currencyKey
     */
    protected void addCurrencyProp(DynamicObjectType mainEntityType, String currencyKey) {
        // Adds a currency property named currencyKey bound to bd_currency, with a LongProp named
        // currencyKey + "_id", aliased Fid, as its reference id. The reference id's ordinal is the
        // property count before the addition plus one, so a type holding 40 properties gives
        // ordinal 41. It is called with CURRENCY_KEY and, for SL_ and SI_ amount items, with
        // "<itemId>_c", such as "1001_c".
        int index = mainEntityType.getProperties().size();
        CurrencyProp currencyProp = new CurrencyProp();
        currencyProp.setName(currencyKey);
        String currencyName = ResManager.loadKDString("\u85aa\u8d44\u660e\u7ec6\u7ed3\u679c\u8868_\u5e01\u79cd", "AbstractCalPersonViewBaseListPlugin_15", SWC_HSAS_FORMPLUGIN, new Object[0]);
        currencyProp.setDisplayName(new LocaleString(currencyName));
        currencyProp.setBaseEntityId("bd_currency");
        currencyProp.setComplexType(EntityMetadataCache.getDataEntityType("bd_currency"));
        // reference id property
        index++;
        LongProp longProp = new LongProp();
        longProp.setName(currencyKey + "_id");
        LocaleString displayName = new LocaleString();
        displayName.setLocaleValue(currencyName);
        longProp.setDisplayName(displayName);
        longProp.setAlias("Fid");
        longProp.setOrdinal(index);
        currencyProp.setRefIdProp(longProp);

        mainEntityType.addProperty(currencyProp);
    }

    /**
     * add property
     *
     * @param calResultTplInfo
     * @param mainEntityType
     */
    protected void addItemProp(Map<String, Map<String, Object>> calResultTplInfo, DynamicObjectType mainEntityType) {

        // Adds one property per salary item, in ascending "seq" order, using the same key rule as
        // addItemColum so that properties and columns match. showType TEXT gives a TextProp capped
        // at dataLength, NUM a DecimalProp and AMOUNT an AmountProp, both with precision 23, the
        // item's scale, nullable values and a summary field, and DATE a DateProp; other show types
        // add nothing. Missing "dataLength" or "scale" count as 0. getEntityType and
        // CalDetailResultLoadDataImpl.getData both call it.
        List<Map<String, Object>> calResultTplList = new ArrayList<>(10);
        for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
            calResultTplList.add(calResultTplObj);
        }
        Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                int seq1 = (int) o1.get("seq");
                int seq2 = (int) o2.get("seq");
                return seq1 - seq2;
            }
        });

        for (Map<String, Object> itemMap : calResultTplList) {
            int dataLength = 0;
            int scale = 0;

            String uniqueCode = (String) itemMap.get("uniquecode");
            String name = (String) itemMap.get("name");
            String showType = (String) itemMap.get("showType");
            if (itemMap.get("dataLength") != null) {
                dataLength = (int) itemMap.get("dataLength");
            }
            if (itemMap.get("scale") != null) {
                scale = (int) itemMap.get("scale");
            }
            // "id" must be a Long; it names the per-item currency property of SL_ and SI_ amount
            // items.
            Long itemId = (Long) itemMap.get("id");
            String columnKey;

            boolean userQuerySetting = CalPersonListHelper.isUseTransQuery();
            if (userQuerySetting) {
                columnKey = getColumnKey(uniqueCode);
            } else {
                columnKey = uniqueCode.replace("_", "").toLowerCase();
            }
            if (SWCStringUtils.isEmpty(columnKey)) {
                continue;
            }
            if (SWCShowType.TEXT.getCode().equals(showType)) {
                TextProp property = new TextProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                property.setMaxLenth(dataLength);
                mainEntityType.addProperty(property);
            } else if (SWCShowType.NUM.getCode().equals(showType)) {
                DecimalProp property = new DecimalProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                property.setPrecision(23);
                property.setScale(scale);
                property.setZeroShow(true);
                property.setEnableNull(true);
                SummaryToField summaryToField = new SummaryToField();
                summaryToField.setFieldId(columnKey);
                summaryToField.setFieldKey(columnKey);
                summaryToField.setFieldName(name);
                summaryToField.setSumType(summaryType);
                property.setSummaryToField(summaryToField);
                mainEntityType.addProperty(property);
            } else if (SWCShowType.DATE.getCode().equals(showType)) {
                DateProp property = new DateProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                mainEntityType.addProperty(property);
            } else if (SWCShowType.AMOUNT.getCode().equals(showType)) {
                AmountProp property = new AmountProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                property.setPrecision(23);
                property.setScale(scale);
                property.setZeroShow(true);
                property.setEnableNull(true);
                property.setSysField(true);
                SummaryToField summaryToField = new SummaryToField();
                summaryToField.setFieldId(columnKey);
                summaryToField.setFieldKey(columnKey);
                summaryToField.setFieldName(name);
                summaryToField.setSumType(summaryType);
                property.setSummaryToField(summaryToField);
                // SL_/SI_ items carry their own currency field
                boolean flag = uniqueCode.startsWith("SL_")
                        || uniqueCode.startsWith("SI_");
                // This prefix test is case-sensitive. An item with id 1001 and unique code "SL_5"
                // is controlled by "1001_c", and that currency property is added to the type
                // before the amount property itself.
                if (!flag) {
                    property.setControlPropName(CURRENCY_KEY);
                } else {
                    property.setControlPropName(itemId + "_c");
                    addCurrencyProp(mainEntityType, itemId + "_c");
                }
                mainEntityType.addProperty(property);
            }
        }
    }

    /**
     * Builds the bill list only once and returns the same instance afterwards. Building it calls
     * getEntityType, which also fills the template fields; the entity id is always the calculation
     * result bill type from CalPersonListHelper, whatever the page type. The view must be a
     * ListView, and the new list replaces the control with the same key in the root container so
     * the form renders it.
     */
    @Override
    protected BillList createBillList(String key) {
        if (billList != null) {
            return billList;
        }
        long startTmie = System.currentTimeMillis();
        billList = new SalaryDetailResultEntityTypeBillList(this.getEntityType());
        billList.setKey(key);
        boolean isUserQueryFlag = CalPersonListHelper.isUseTransQuery();
        String billName = CalPersonListHelper.getCalResultBillType(isUserQueryFlag);
        billList.setEntityId(billName);
        long endTime = System.currentTimeMillis();
        log.info("0511 createBillList getEntityType use time:{}", endTime - startTmie);
        ListView listView = (ListView) this.getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);

        startTmie = System.currentTimeMillis();
        Container rootControl = (Container) this.getView().getRootControl();
        replaceBillList(rootControl.getItems(), billList);
        endTime = System.currentTimeMillis();
        log.info("0511 createBillList replaceBillList use time:{}", endTime - startTmie);

        return billList;
    }

    /**
     * Walks the control tree depth first and replaces a control whose key equals billList's key.
     * The return only ends the current level; after a match inside a nested container the outer
     * loop goes on scanning its remaining siblings.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            } else {
                if (control instanceof Container) {
                    replaceBillList(((Container) control).getItems(), billList);
                }
            }
        }
    }

    /**
     * Guards and opens the template picker. It cancels the operation with a tip when the task has
     * no template or only one, or when the task's payroll group, resolved from its group version,
     * has none. Otherwise it opens a modal single-select hsas_calresulttpl lookup limited to the
     * group's templates that are also among the task's templates and meet the bsed, status and
     * enable conditions, preselects the template cached for this page, and receives the choice
     * through the close callback key "closeSwitchTpl".
     */
    public void switchTemplete(BeforeDoOperationEventArgs args) {
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        DynamicObjectCollection calResultTplInfos = SalaryDetailResultListHelper.getCalResultTplInfo(calTaskId);
        if (calResultTplInfos == null || calResultTplInfos.size() == 0) {
            String msg = ResManager
                    .loadKDString("\u5f53\u524d\u85aa\u8d44\u6838\u7b97\u7ec4\u672a\u8bbe\u7f6e\u85aa\u8d44\u660e\u7ec6\u7ed3\u679c\u6a21\u677f\u3002",
                            "AbstractCalPersonViewBaseListPlugin_3", SWC_HSAS_FORMPLUGIN, new Object[0]);
            this.getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        // With a single template there is nothing to switch to, so the operation is cancelled.
        if (calResultTplInfos.size() == 1) {
            String msg = ResManager
                    .loadKDString("\u8be5\u6a21\u677f\u4e3a\u5f53\u524d\u85aa\u8d44\u6838\u7b97\u7ec4\u552f\u4e00\u6a21\u677f\u3002",
                            "AbstractCalPersonViewBaseListPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]);
            this.getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        // The task record must be present, since its payrollgroupv.id is read directly.
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        long payRollGroupVid = taskInfo.getLong("payrollgroupv.id");
        long payRollGroupId = helper.getPayGroupIdByVid(payRollGroupVid);
        DynamicObjectCollection calResultTpls = helper.getCalResultTpl(payRollGroupId);
        if (calResultTpls == null || calResultTpls.size() == 0) {
            String msg = ResManager
                    .loadKDString("\u5f53\u524d\u85aa\u8d44\u6838\u7b97\u7ec4\u672a\u8bbe\u7f6e\u85aa\u8d44\u660e\u7ec6\u7ed3\u679c\u6a21\u677f\u3002",
                            "AbstractCalPersonViewBaseListPlugin_3", SWC_HSAS_FORMPLUGIN, new Object[0]);
            this.getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        // Ids of the task's templates; the group query above only decides whether to continue,
        // while the picker's id filter uses these ids.
        Set<Long> calResultTplIds = calResultTplInfos.stream().map((obj) -> {
            return obj.getLong("id");
        }).collect(Collectors.toSet());
        // audited, enabled, effective templates of the payroll group
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        // bsed is compared with today's date with the time part removed.
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("id", "in", calResultTplIds);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_calresulttpl");
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("\u9009\u62e9\u6a21\u677f", "AbstractCalPersonViewBaseListPlugin_4", SWC_HSAS_FORMPLUGIN, new Object[0]));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        showParameter.setHasRight(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeSwitchTpl"));
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = this.getView().getPageId();
        // The template currently cached for the page becomes the preselected row; it is null when
        // none has been chosen.
        Long selectedId = appCache.get(pageId + "_calResultTplCache", Long.class);
        showParameter.setSelectedRow(selectedId);
        this.getView().showForm(showParameter);
    }

    /**
     * Stores the chosen template id under "<pageId>_calResultTplCache", then gives the existing
     * bill list an entity type rebuilt by getEntityType, which also resets calResultTplMap and the
     * key map the providers read. The refresh operation then reloads the list with the new
     * template; when no bill list exists yet only the cache write and the refresh happen.
     */
    public void doSwitchTpl(Long calResultTplId) {
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = this.getView().getPageId();
        appCache.put(pageId +"_calResultTplCache", calResultTplId);
        if (billList != null) {
            billList.setEntityType(this.getEntityType());
        }
        this.getView().invokeOperation("refresh");

    }

    /**
     * Data provider that loads a page of rows and then fills the salary item values and currency
     * through SalaryDetailResultListService, using the template fields of the outer plugin. Its
     * summaries come from the service's amount totals and are computed once per plugin instance.
     */
    public class CalDetailResultLoadDataImpl extends ListDataProvider {
        boolean isSelectAllRows = false;
        @Override
        protected boolean isOnlyPK4SelectedAllRows() {
            isSelectAllRows = true;
            return true;
        }
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Rows are loaded first; without a template map they are returned as they come.
            DynamicObjectCollection calResultDatas = super.getData(start, limit);
            if (calResultTplMap == null || calResultTplMap.size() == 0) {
                return calResultDatas;
            }
            if (isSelectAllRows) {
                return calResultDatas;
            }
            // The item and currency properties are added to the loaded collection's own type so
            // that the service can write item values and the currency into each row.
            addItemProp(calResultTplMap, calResultDatas.getDynamicObjectType());
            addCurrencyProp(calResultDatas.getDynamicObjectType(), CURRENCY_KEY);
            SWCPageCache pageCache = new SWCPageCache(pageView);
            Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);

            SalaryDetailResultListService service = new SalaryDetailResultListService();
            // The service fills the values for the task held in the calTaskId field, with
            // showCurrency passed on as read, null included.
            service.getCalResultItemData(calResultDatas, calResultTplMap, calTaskId, CURRENCY_KEY,
                    showCurrency);

            // Sum fields are set on the query builder after each page load, in the same seq order
            // and key rule as the item properties.
            if (isShowSum()) {
                List<ListField> summaryFieldList = getSummaryFieldList(calResultTplMap);
                this.getQueryBuilder().setSumFields(summaryFieldList);
            }

            return calResultDatas;
        }

        /**
         * Returns the cached totals when present. Otherwise showCurrency starts true, a user
         * currency format whose cnyShowPrefix is "3" turns it off, and if it is still on the page
         * toggle decides, absent counting as false; so with any other prefix and no toggle the
         * totals come back without currency. The service then totals the amount items for the task
         * and template under cacheFilterList and the permission app id, and the result is cached
         * for later calls.
         */
        @Override
        public List<SummaryResult> getSummaryResults() {
            String appId = getCheckRightAppId("/UHMBBGZQ65X");
            SalaryDetailResultListService service = new SalaryDetailResultListService();
            SWCPageCache pageCache = new SWCPageCache(pageView);
            if (cacheSummaryResultList != null) {
                return cacheSummaryResultList;
            }
            Boolean showCurrency = true;
            IInteService inteService = ServiceFactory.getService(IInteService.class);
            Map<String, String> currencyFormat = inteService.getCurrencyFormat(RequestContext.get().getCurrUserId());
            String cnyShowPrefix = null;
            if (currencyFormat != null) {
                cnyShowPrefix = currencyFormat.get("cnyShowPrefix");
                // "3" means the currency sign is not shown
                if ("3".equals(cnyShowPrefix)) {
                    showCurrency = false;
                } else {
                    showCurrency = true;
                }
            }
            if (showCurrency) {
                showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
                if (showCurrency == null) {
                    showCurrency = false;
                }
            }

            List<SummaryResult> summaryResultList = new ArrayList<>();
            service.getAmountFieldTotalValueByCalResult(calTaskId, calResultTplMap, summaryResultList,
                    showCurrency, cnyShowPrefix, appId, cacheFilterList);
            cacheSummaryResultList = summaryResultList;
            return summaryResultList;
        }

        /**
         * Whether the summary row is shown.
         *
         * @return
         */
        private boolean isShowSum() {
            // Reads SWC_HSAS_CALPERSONLIST_SHOWSUM with true as the fallback, so sum fields are
            // set unless the parameter is turned off.
            return SystemParamUtils.getBooleanSysTemParamValue("SWC_HSAS_CALPERSONLIST_SHOWSUM", true);
        }
    }

    /**
     * Builds the summary fields of the salary item columns.
     *
     * @param calResultTplInfo
     * @return
     */
    protected List<ListField> getSummaryFieldList(Map<String, Map<String, Object>> calResultTplInfo) {
        // Builds one summing ListField per item kept by
        // SalaryDetailResultListHelper.filterSumFields, in ascending "seq" order and with the same
        // key rule as addItemProp, so each field names an existing item property. Items whose key
        // comes out empty are left out. Reassigning calResultTplInfo only rebinds the local
        // parameter.
        List<ListField> summaryFieldList = new ArrayList<>(10);
        calResultTplInfo = SalaryDetailResultListHelper.filterSumFields(calResultTplInfo);
        List<Map<String, Object>> calResultTplList = new ArrayList<>(10);
        for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
            calResultTplList.add(calResultTplObj);
        }
        Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                int seq1 = (int) o1.get("seq");
                int seq2 = (int) o2.get("seq");
                return seq1 - seq2;
            }
        });
        for (Map<String, Object> itemMap : calResultTplList) {
            String uniqueCode = (String) itemMap.get("uniquecode");
            String showType = (String) itemMap.get("showType");
            String columnKey;
            boolean userQuerySetting = CalPersonListHelper.isUseTransQuery();
            if (userQuerySetting) {
                columnKey = getColumnKey(uniqueCode);
            } else {
                columnKey = uniqueCode.replace("_", "").toLowerCase();
            }
            if (SWCStringUtils.isEmpty(columnKey)) {
                continue;
            }
            ListField field = new ListField();
            field.setKey(columnKey);
            field.setListFieldKey(columnKey);
            field.setSummary(summaryType);
            summaryFieldList.add(field);
        }
        return summaryFieldList;
    }

    /**
     * Adds a filter on the selected rows to the given filters.
     *
     * @param filterList
     * @param selectRows
     * @return
     */
    protected QFilter[] getQueryFilters(List<QFilter> filterList, long[] selectRows) {
        // Appends an id-in filter for the selected rows to filterList, which is the caller's own
        // list when one is passed, and returns the list as an array. A null list starts a new one
        // and null or empty selectRows add nothing, so passing both as null gives an empty array.
        if (filterList == null) {
            filterList = new ArrayList<>(10);
        }
        if (selectRows != null && selectRows.length > 0) {
            filterList.add(new QFilter("id", "in", selectRows));
        }
        return filterList.toArray(new QFilter[filterList.size()]);
    }

    /**
     * Builds the query filter from the task, permissions, filter container, list and selected rows.
     *
     * @param selectRows
     * @return
     */
    protected QFilter[] getQueryFilters(Long calTaskId, long[] selectRows,String permissionId) {
        // Combines into one AND filter the task id, the data-rule permission filters for
        // hsas_calperson under permissionId, the fast, custom and scheme filters cached in the
        // filtercontainerap filter container, the bill list's general filters and the selected row
        // ids. The returned array always holds exactly that one filter. A filter group missing
        // from the cached values contributes nothing.
        HSASCalListFilterParser parser = new HSASCalListFilterParser();
        FilterContainer filterContainer =
                (FilterContainer)this.getControl("filtercontainerap");
        Map<String, List<Map<String, List<Object>>>> filterValues =
                filterContainer.getCachedFilterValues().createMapFilterValues();
        List<LinkedHashMap<String, List<Object>>> schemeFilter = new ArrayList<>();
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>();
        List<LinkedHashMap<String, List<Object>>> customFilter = new ArrayList<>();
        // Each group is cast through a raw List to the parser's element type; an absent key leaves
        // the empty list created above.
        if (filterValues.get("schemefilter") != null) {
            schemeFilter =
                    (List<LinkedHashMap<String, List<Object>>>)(List)filterValues.get("schemefilter");
        }
        if (filterValues.get("fastfilter") != null) {
            fastFilter = (List<LinkedHashMap<String, List<Object>>>)(List)filterValues.get("fastfilter");
        }
        if (filterValues.get("customfilter") != null) {
            customFilter =
                    (List<LinkedHashMap<String, List<Object>>>)(List)filterValues.get("customfilter");
        }
        QFilter[] sFilter = parser.parseSchemeFilter(schemeFilter);
        QFilter[] fFilter = parser.parseFastFilter(fastFilter);
        QFilter[] cFilter = parser.parseCustomFilter(customFilter);
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(getCheckRightAppId("/UHMBBGZQ65X"),"hsas_calperson",permissionId);

        // A null permission result adds no data-rule condition.
        if (authorizedDataRuleQFilter != null) {
            for (QFilter qFilter : authorizedDataRuleQFilter) {
                filter = filter.and(qFilter);
            }
        }
        // Fast, custom and scheme filters are joined in that order; margeFilter tolerates a null
        // array from the parser.
        filter = margeFilter(filter, fFilter);
        filter = margeFilter(filter, cFilter);
        filter = margeFilter(filter, sFilter);

        // When no billlistap control is found, the list's general filters are skipped.
        BillList billList = this.getControl("billlistap");
        if(billList != null){
            List<QFilter> billListFilters = billList.generalFilterParameter().getQFilters();
            if (billListFilters != null && !billListFilters.isEmpty()) {
                for (QFilter qFilter : billListFilters) {
                    filter = filter.and(qFilter);
                }
            }
        }

        // Null or empty selectRows leave the filter unrestricted by id.
        if (selectRows != null && selectRows.length > 0) {
            filter = filter.and("id", "in", selectRows);
        }

        QFilter[] filters = {filter};
        return filters;
    }

    /**
     * Folds every filter of the array into filter with AND, starting from the first element when
     * filter is null; a null array returns filter unchanged.
     */
    private QFilter margeFilter(QFilter filter, QFilter[] filters) {
        if (filters != null) {
            for (QFilter qFilter : filters) {
                if (filter == null) {
                    filter = qFilter;
                } else {
                    filter = filter.and(qFilter);
                }
            }
        }
        return filter;
    }

    /**
     * Shows an error and cancels the operation when the task from the show parameter can no longer
     * be loaded, returning false so the caller can stop; otherwise it returns true without
     * touching args.
     */
    public boolean checkCalTaskExists(BeforeDoOperationEventArgs args) {
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("\u5f53\u524d\u85aa\u8d44\u6838\u7b97\u4efb\u52a1\u5df2\u88ab\u5220\u9664\u3002\u65e0\u6cd5\u6267\u884c\u64cd\u4f5c\u3002",
                            "AbstractCalPersonViewBaseListPlugin_6", SWC_HSAS_FORMPLUGIN, new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }
    /**
     * Drops the page cache entry "<pageId>_cacheCalPersonIds".
     */
    public void delCacheCalPersonIds(){
        SWCPageCache  pageCache = new SWCPageCache(this.getView());
        pageCache.remove(this.getView().getPageId() + "_"+"cacheCalPersonIds");
    }

    /**
     * Sets the showcurrency label to the caption of resource _14 while the toggle is true and to
     * that of _13 when it is false or absent, so the caption tracks setShowCurrencyVal's toggle.
     * It reads the page cache through pageView, which getEntityType assigns.
     */
    protected void showCurrency() {
        SWCPageCache pageCache = new SWCPageCache(pageView);
        Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
        Label label = this.getControl("showcurrency");
        if (showCurrency == null) {
            label.setText(ResManager.loadKDString("\u663e\u793a\u5e01\u79cd", "AbstractCalPersonViewBaseListPlugin_13", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        if (showCurrency) {
            label.setText(ResManager.loadKDString("\u9690\u85cf\u5e01\u79cd", "AbstractCalPersonViewBaseListPlugin_14", SWC_HSAS_FORMPLUGIN, new Object[0]));

        } else {
            label.setText(ResManager.loadKDString("\u663e\u793a\u5e01\u79cd", "AbstractCalPersonViewBaseListPlugin_13", SWC_HSAS_FORMPLUGIN, new Object[0]));

        }

    }

    /**
     * Toggles the show-currency flag and refreshes the list.
     */
    protected void setShowCurrencyVal() {
        // An absent flag becomes true, so successive calls store true, false, true; every call
        // ends with a refresh so the providers reread the flag.
        SWCPageCache pageCache = new SWCPageCache(pageView);
        Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
        if (showCurrency == null) {
            pageCache.put(SHOW_CURRENCY, true);
            this.getView().invokeOperation("refresh");
            return;

        }
        if (showCurrency) {
            pageCache.put(SHOW_CURRENCY, false);
        } else {
            pageCache.put(SHOW_CURRENCY, true);
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * Creates an operation column.
     *
     * @param key
     * @param caption
     * @param operateStr
     * @return
     */
    private ListOperationColumn createOpreationColum(String key, String caption, String operateStr) {
        // Wraps one visible operation item in a list operation column; the item's name is that of
        // the operateStr operation in the hsas_calperson form metadata, which must be a
        // FormOperate. No seq is set on the column.
        ListOperationColumn column = new ListOperationColumn();
        List<OperationColItem> items = new ArrayList<>(10);
        OperationColItem copyItem = new OperationColItem();
        FormOperate op = (FormOperate) FormMetadataCache.getFormOperation("hsas_calperson", operateStr);
        copyItem.setOperationName(op.getOperateName());
        copyItem.setOperationKey(operateStr);
        copyItem.setVisible(true);
        items.add(copyItem);
        column.setOperationColItems(items);
        column.setName(new LocaleString(caption));
        column.setCaption(new LocaleString(caption));
        column.setFieldName(key);
        column.setKey(key);
        return column;
    }

    /**
     * Lays out the person columns in salary-result-page mode, which skips font colors and the
     * order-by setup, then appends every salary item column of the task.
     */
    private void SalaryResultNoTplSet(List<IListColumn> columns,boolean ishandleproration ,boolean isEnableRetro){
        boolean isSalaryResultPage = true;
        buildCalPersonColumns(columns,ishandleproration,isSalaryResultPage,isEnableRetro);
        buildSalaryItemColumns(columns);
    }

    /**
     * Appends item columns for all salary items of the task from the show parameter; nothing is
     * appended when the task has none.
     */
    private void buildSalaryItemColumns(List<IListColumn> columns){
        Long  calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        Map<String, Map<String, Object>> calResultTplInfo = helper.getSalaryItemByCalTaskId(calTaskId);
        if (calResultTplInfo == null || calResultTplInfo.size() == 0) {
            return;
        }
        addItemColum(calResultTplInfo,columns);
    }

    /**
     * Appends person columns, taken from the list view named by the calListViewVid show parameter
     * when present and otherwise from a fixed default layout. It then freezes every column up to
     * the last one marked frozen and, except on the salary result page, builds an order-by from up
     * to five sort priorities plus "id asc", sets it on billlistap and caches it under
     * "calpersonorderby". It uses the calTaskId field, which getEntityType assigns.
     */
    protected void buildCalPersonColumns(List<IListColumn> columns,boolean  ishandleproration,boolean isSalaryResultPage,boolean  isEnableRetro) {
        Map<Long,String> colorMap = new HashMap<>(16);
        Set<String> freezeLines = new HashSet<>(16);


        SWCDataServiceHelper colorHelper = new SWCDataServiceHelper("hsas_calcolor");
        // All calculation colors are read to map each color id to its number for setFontColor.
        DynamicObject[] colorDys = colorHelper.query("id,number",new QFilter[] {});
        Map<Integer,String> sortPriorityMap = new HashMap<>(16);
        StringBuilder sortPrioritySb = new StringBuilder();
        for(DynamicObject dy : colorDys){
            colorMap.put(dy.getLong("id"),dy.getString("number"));
        }
        boolean isDirectTrdCal = isDirectTrdCalMode(calTaskId);

        String calListViewIdStr = (String)this.getView().getFormShowParameter().getCustomParam("calListViewVid");
        if(!SWCStringUtils.isEmpty(calListViewIdStr)){
             // The parameter must parse as a long and the list view record must exist.
             long calListViewId = Long.parseLong(calListViewIdStr);
            SWCDataServiceHelper  calListViewHelper = new SWCDataServiceHelper("hsas_callistview");
            DynamicObject calListView  = calListViewHelper.queryOne(calListViewId);
            DynamicObjectCollection viewEntry = calListView.getDynamicObjectCollection("columnentryentity");
            // Fills the type groups before createListColumn relies on them in the loop.
            groupSpecialFields();
            // List view columns are numbered from 2.
            int seq = 2;
            for(int i = 0 ; i < viewEntry.size() ; i++){
                DynamicObject dy = (DynamicObject)viewEntry.get(i);
                String key = dy.getString("field");
                boolean isDisplay = dy.getBoolean("isdisplay");
                if(isDisplay){
                    // tax direct connection columns only apply in that mode
                    if (!isDirectTrdCal && isTaxDirectColumnField(key)) {
                        continue;
                    }
                    String displayname = dy.getString("displayname");
                    if (SWCStringUtils.isEmpty(displayname)) {
                        displayname = dy.getString("fieldname");
                    }
                    IListColumn newColumn = createListColumn(key, displayname, seq);
                    // Status columns, and every column on the salary result page, keep the default
                    // font color.
                    if (!isSalaryResultPage
                            && !SWCStringUtils.equals(key, "calstatus")
                            && !SWCStringUtils.equals(key, "onholdstatus")) {
                        setFontColor(dy, newColumn, colorMap);
                    }
                    columns.add(newColumn);
                    // The freeze mark records the column's list field key, which createListColumn
                    // may have remapped for history tasks.
                    boolean isFreezeColumn = dy.getBoolean("isfreezecolumn");
                    if(isFreezeColumn){
                        freezeLines.add(newColumn.getListFieldKey());
                    }
                    seq ++;
                }
                // Sort settings are collected for every entry, shown or not, except sendstatus; an
                // equal sortpriority overwrites the earlier entry, and sort values other than 1
                // and 2 add nothing.
                int sortPriority = dy.getInt("sortpriority");
                // 1 = ascending, 2 = descending
                int sortType = dy.getInt("sort");
                if(!SWCStringUtils.equals(FIELD_SEND_STATUS, key)){
                    if(sortType == 1){
                        sortPriorityMap.put(sortPriority,key +" asc ");
                    }else if(sortType == 2){
                        sortPriorityMap.put(sortPriority,key +" desc ");
                    }
                }
            }

            // These removals scan the whole columns list, including columns the caller put in
            // before this method ran.
            Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
            if (!enableTax) {
                columns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));
            }
            if (!ishandleproration) {
                columns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "isproration"));
            }
            if (!isEnableRetro) {
                columns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "retrocal"));
            }
        }else{
            // In the default layout the three identity columns take seq 1 to 3.
            int seq = 1;
            columns.add(createListColumn("filenumber", ResManager.loadKDString("\u6863\u6848\u7f16\u53f7",
                    "CalPersonViewListPlugin_5", SWC_HSAS_FORMPLUGIN, new Object[0]), seq++));
            columns.add(createListColumn("name", ResManager.loadKDString("\u59d3\u540d",
                    "CalPersonViewListPlugin_6", SWC_HSAS_FORMPLUGIN, new Object[0]), seq++));
            columns.add(createListColumn("empnumber", ResManager.loadKDString("\u5de5\u53f7",
                    "CalPersonViewListPlugin_7", SWC_HSAS_FORMPLUGIN, new Object[0]), seq++));
            // This runs after the three identity columns, so on the first pass those are created
            // before the type groups are filled.
            groupSpecialFields();
            for (Map.Entry<String, DynamicObject> entry : operationFields.entrySet()) {
                DynamicObject operatField = entry.getValue();
                columns.add(createOpreationColum(operatField.getString("field"),
                        operatField.getString("name"),operatField));
            }
            CalPersonListHelper listHelper = new CalPersonListHelper();
            Map<String, String> statusMap = listHelper.getStatusMap();
            Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
            if (!enableTax) {
                statusMap.remove("taxstatus");
            }
            // history tasks have no tax, pay or allot status
            if(isHisTask(calTaskId)) {
                statusMap.remove("taxstatus");
                statusMap.remove("paystatus");
                statusMap.remove("allotstatus");
            }
            // Each remaining status gets a column in map order, continuing seq from 4.
            for (Map.Entry<String, String> me : statusMap.entrySet()) {
                IListColumn statusColumn = createListColumn(me.getKey(), me.getValue(), seq);
                columns.add(statusColumn);
                seq++;
            }
            IListColumn addTypeColumn = createListColumn("addfiletype", ResManager.loadKDString("\u6dfb\u52a0\u65b9\u5f0f",
                    "CalPersonViewListPlugin_4", SWC_HSAS_FORMPLUGIN, new Object[0]), seq++);


            IListColumn adminOrgColumn = createListColumn("salaryfilev.adminorg.name", ResManager.loadKDString("\u7ba1\u7406\u90e8\u95e8",
                    "CalPersonViewListPlugin_8", SWC_HSAS_FORMPLUGIN, new Object[0]), seq++);
            IListColumn empGroupColumn = createListColumn("salaryfilev.empgroup.name", ResManager.loadKDString("\u85aa\u8d44\u6863\u6848\u5206\u7ec4",
                    "CalPersonViewListPlugin_9", SWC_HSAS_FORMPLUGIN, new Object[0]), seq++);
            columns.add(addTypeColumn);
            columns.add(adminOrgColumn);
            columns.add(empGroupColumn);
            // The default layout always sorts by filenumber first.
            sortPriorityMap.put(1,"filenumber asc");
        }

        // With frozen keys at indexes 1 and 3, maxFixColumn becomes 4 and columns 0 to 3 are
        // fixed, including the unmarked ones in between.
        int maxFixColumn = 0;

        // freeze everything up to the last frozen column
        for(int i = 0 ; i < columns.size() ; i++){
            if(freezeLines.contains(columns.get(i).getListFieldKey())){
                maxFixColumn = i+1;
            }
        }
        for(int i = 0 ; i < maxFixColumn ; i++){
            columns.get(i).setFixed(true);
        }

        // Priorities 1 to SORT_COUNT_MAX are joined in order: with {1: "name asc ", 3: "empnumber
        // desc "} the order-by is "name asc ,empnumber desc ,id asc". Priorities outside that
        // range are ignored, and "id asc" always comes last so rows with equal sort values keep a
        // fixed order.
        if(!isSalaryResultPage) {
            for (int i = 1; i <= SORT_COUNT_MAX; i++) {
                String order = sortPriorityMap.get(i);
                if (order != null) {
                    if (sortPrioritySb.length() > 0) {
                        sortPrioritySb.append(',').append(order);
                    } else {
                        sortPrioritySb.append(order);
                    }
                }
            }
            if (sortPrioritySb.length() > 0) {
                sortPrioritySb.append(',');
            }
            sortPrioritySb.append("id asc");
            BillList billList = this.getControl("billlistap");
            String orderby = sortPrioritySb.toString();
            // The billlistap control must exist on this path.
            billList.setOrderBy(orderby);
            log.info("calperson query order is:{}", orderby);
            this.getPageCache().put("calpersonorderby",orderby);
        }

    }

    /**
     * Queries the number, date and operation rows of hsbs_callistfieldcfg on every call, but folds
     * them into numberFields, dateFields and operationFields only while numberFields or dateFields
     * is still empty; after that later calls leave the groups as they are.
     */
    private void groupSpecialFields() {
        SWCDataServiceHelper calFieldHelper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter numberFilter = new QFilter("type", "in", Arrays.asList("number","date","operation"));
        DynamicObject[] fields = calFieldHelper.query("field,type,number,name",new QFilter[] {numberFilter});
        if (numberFields.isEmpty() || dateFields.isEmpty()) {
            for (DynamicObject dynamicObject : fields) {
                if (SWCStringUtils.equals(dynamicObject.getString("type"), "number")) {
                    numberFields.add(dynamicObject.getString("field"));
                } else if (SWCStringUtils.equals(dynamicObject.getString("type"), "date")) {
                    dateFields.add(dynamicObject.getString("field"));
                }else if (SWCStringUtils.equals(dynamicObject.getString("type"), "operation")) {
                    operationFields.put(dynamicObject.getString("field"),dynamicObject);
                }
            }
        }
    }


    /**
     * Picks the column class from the key's type group, checking number, date and operation fields
     * in that order, and otherwise builds a plain ListColumn; before groupSpecialFields has filled
     * the groups every key takes the plain branch. For history tasks the salary file's admin org
     * and employee group keys are replaced by the person record's own fields, and "hasAdminOrg" or
     * "hasEmpGroup" is set in the page cache.
     */
    private IListColumn createListColumn(String key, String caption, int colIndex) {

        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // history tasks keep admin org and employee group on the person record
        if (isHisTask(calTaskId)) {
            if (SWCStringUtils.equals(key, "salaryfilev.adminorg.name")) {
                key = "adminorg.name";
                getPageCache().put("hasAdminOrg", Boolean.TRUE.toString());
            } else if (SWCStringUtils.equals(key, "salaryfilev.empgroup.name")) {
                key = "empgroup.name";
                getPageCache().put("hasEmpGroup", Boolean.TRUE.toString());
            }
        }

        // Operation columns are built from their config row and get no seq.
        DynamicObject operationField = operationFields.get(key);
        if (numberFields.contains(key)) {
            DecimalListColumn decimalCol = new DecimalListColumn();
            decimalCol.setZeroShow(false);
            // Among number fields only the payroll year gets the "0" display format.
            if (SWCStringUtils.equals("caltask.payrollyear", key)) {
                decimalCol.setDisplayFormatString("0");
            }
            makeListColumn(decimalCol, key, caption, colIndex);
            return decimalCol;
        } else if (dateFields.contains(key)) {
            DateListColumn dateListColumn = new DateListColumn();
            // The user's date format is looked up again for each date column.
            IInteService service = ServiceFactory.getService(IInteService.class);
            String dateFormat = service.getDateFormat(RequestContext.get().getCurrUserId());
            dateListColumn.setDisplayFormatString(dateFormat);
            makeListColumn(dateListColumn, key, caption, colIndex);
            return dateListColumn;
        } else if (operationField != null) {
            ListOperationColumn column = this.createOpreationColum(key, caption, operationField);
            return column;
        } else {
            ListColumn col = new ListColumn();
            makeListColumn(col, key, caption, colIndex);
            return col;
        }
    }

    /**
     * Whether the task is a history task; the result is cached on the page.
     *
     * @param calTaskId
     * @return
     */
    protected boolean isHisTask(Long calTaskId) {
        // Reads "isHisTask" from the page cache and loads it through cacheTaskInfo when absent. If
        // the task is not found nothing is cached, the result is false and the next call queries
        // again.
        String isHisTask = this.getPageCache().get("isHisTask");
        if (SWCStringUtils.isNotEmpty(isHisTask)) {
            return SWCStringUtils.equals(Boolean.TRUE.toString(), isHisTask);
        }
        cacheTaskInfo(calTaskId);
        return SWCStringUtils.equals(Boolean.TRUE.toString(), this.getPageCache().get("isHisTask"));
    }

    /**
     * Caches the task type and proration flag on the page.
     *
     * @param calTaskId
     */
    protected void cacheTaskInfo(Long calTaskId) {
        // Reads tasktype and ishandleproration of the task and caches "isHisTask" as "true" when
        // tasktype equals "2" and "false" otherwise, plus "isProration" as the raw flag string; a
        // missing task writes nothing.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTask = helper.queryOriginalOne("tasktype,ishandleproration", new QFilter[]{
                new QFilter("id", "=", calTaskId)
        });
        if (calTask != null) {
            this.getPageCache().put("isHisTask", String.valueOf(SWCStringUtils.equals(calTask.getString("tasktype"), "2")));
            this.getPageCache().put("isProration", calTask.getString("ishandleproration"));
        }
    }
    /**
     * Returns false for a null id without querying; otherwise loads the three tax settings of the
     * task's calculation rule version and lets TaxDirectServiceHelper decide. Each call queries
     * the task again.
     */
    public boolean isDirectTrdCalMode(Long taskId){
        if (taskId == null) return false;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task =  helper.queryOriginalOne("calrulev.opentaxcal,calrulev.istrdtaxcal,calrulev.trdtaxcalmethod",
                new QFilter[]{new QFilter("id","=",taskId)});
        return TaxDirectServiceHelper.isTaxDirectConnect(task);
    }
    // columns that only apply to tax direct connection
    private boolean isTaxDirectColumnField(String fieldKey){
        // True for sendstatus and taxdirectcalstatus only.
        return SWCStringUtils.equals(FIELD_SEND_STATUS, fieldKey)
                ||SWCStringUtils.equals(FIELD_TAX_DIRECT_CAL_STATUS, fieldKey);
    }

    /**
     * In direct connection mode registers a String property sendstatus on the type unless one is
     * already there, so repeated calls on the same type do not register it twice.
     */
    public void addSendStatusPropIfDirectTrdCal(DynamicObjectType mainEntityType,Long taskId){
        if(!isDirectTrdCalMode(taskId)) return;

        if(mainEntityType.getProperties().containsKey(FIELD_SEND_STATUS)) return;
        mainEntityType.registerProperty(FIELD_SEND_STATUS,String.class,null,false);

    }

    /**
     * The color number is looked up by the entry's calcolor id; an id missing from colorMap passes
     * null to setForeColor.
     */
    private  void setFontColor(DynamicObject dy,IListColumn column,Map<Long,String> colorMap){
        String color = colorMap.get(dy.getLong("calcolor.id"));
        column.setForeColor(color);
    }


    /**
     * Same as the string variant except that the operation key is the config row's "number", which
     * must name a FormOperate of hsas_calperson.
     */
    private ListOperationColumn createOpreationColum(String key, String caption, DynamicObject operationField) {
        ListOperationColumn column = new ListOperationColumn();
        List<OperationColItem> items = new ArrayList<>(10);
        OperationColItem copyItem = new OperationColItem();
        FormOperate op = (FormOperate) FormMetadataCache.getFormOperation("hsas_calperson", operationField.getString("number"));
        copyItem.setOperationName(op.getOperateName());
        copyItem.setOperationKey(operationField.getString("number"));
        copyItem.setVisible(true);
        items.add(copyItem);
        column.setOperationColItems(items);
        column.setName(new LocaleString(caption));
        column.setCaption(new LocaleString(caption));
        column.setFieldName(key);
        column.setKey(key);
        return column;
    }


    /**
     * key is used as column key, list field key and field name alike, so all three bind to the
     * same entity property.
     */
    private void makeListColumn(ListColumn listColumn, String key, String caption, int colIndex) {
        listColumn.setCaption(new LocaleString(caption));
        listColumn.setKey(key);
        listColumn.setListFieldKey(key);
        listColumn.setFieldName(key);
        listColumn.setSeq(colIndex);
    }

    /**
     * Returns "subBillName.property" for the item's unique code, or "" if it has no transposed property.
     */
    public String getColumnKey(String uniqueCode) {
        // Returns "" when the map is empty, the item has no transposed property or no query
        // sub-bill name is configured, and callers skip such items. With sub-bill "sub" and
        // "SL_001" mapped to "item5" the result is "sub.item5".
        if(CollectionUtils.isEmpty(itemUniqueCodeAndTransProMap)){
            return "";
        }
        String columnKey = itemUniqueCodeAndTransProMap.get(uniqueCode);
        if (SWCStringUtils.isEmpty(columnKey)) {
            return "";
        }
        String transBillName = CalPersonListHelper.getQuerySubBillName();
        if(SWCStringUtils.isEmpty(transBillName)){
            return "";
        }
        columnKey = transBillName + '.' + columnKey;
        return columnKey;
    }

    /**
     * Provider for transposed-query mode, where item columns are keyed "<sub-bill>.<property>"
     * through getColumnKey. After loading a page it only writes the payroll group currency into
     * each row and sets the sum fields; its summaries come from the framework and then get each
     * item's precision and, for amounts, the currency sign.
     */
    public class CalDetailResultLoadDataTransQueryImpl extends ListDataProvider {
        boolean isSelectAllRows = false;

        @Override
        protected boolean isOnlyPK4SelectedAllRows() {
            // As in the other provider, the flag stays true once set, and getData then returns
            // rows without currency values.
            isSelectAllRows = true;
            return true;
        }

        /**
         * Rows come back unchanged when there is no template map or when only primary keys were
         * loaded for a select-all.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection calResultDatas = super.getData(start, limit);
            if (calResultTplMap == null || calResultTplMap.size() == 0) {
                return calResultDatas;
            }
            if (isSelectAllRows) {
                return calResultDatas;
            }

            SWCPageCache pageCache = new SWCPageCache(pageView);
            Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);

            SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
            DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
            // Every row gets the currency of the task's payroll group version, so the task must
            // exist.
            DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");
            List<Long> calPersonList = new ArrayList<>(calResultDatas.size());
            SalaryDetailResultListService service = new SalaryDetailResultListService();
            log.info("getCalResultItemData showCurrency is:{}", showCurrency);
            // Currency values are written only when the template holds an amount item.
            if (isContainsAmountItemCalResultTpl) {
                for (DynamicObject dataObj : calResultDatas) {
                    calPersonList.add(dataObj.getLong("id"));
                    service.buildCurrencyVal(dataObj, calCurrency, "currency", showCurrency);
                }
            }

            // Sum fields are set after the page load with the same keys as the item columns.
            if (isShowSum()) {
                List<ListField> summaryFieldList =
                        getSummaryFieldList(calResultTplMap);
                this.getQueryBuilder().setSumFields(summaryFieldList);
            }

            return calResultDatas;
        }

        /**
         * Adjusts two sources: the floating summary row cached as "billlistap_fbd" and the
         * summaries computed by the framework. While the currency toggle is on the cached row is
         * removed; while it is off or absent a cached row is reparsed, given item precision and
         * written back, as "[]" when it parses to an empty list. The fresh summaries always get
         * the precision treatment.
         */
        @Override
        public List<SummaryResult> getSummaryResults() {
            SWCPageCache pageCache = new SWCPageCache(pageView);
            Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
            if(showCurrency == null) {
                showCurrency = false;
            }
            String floatBottomDataKey = String.format("%s_%s", "billlistap", "fbd");
            String floatBottomDataStr = AbstractCalPersonViewBaseListPlugin.this.getPageCache().get(floatBottomDataKey);
            if(showCurrency){
                AbstractCalPersonViewBaseListPlugin.this.getPageCache().remove(floatBottomDataKey);
            }

            if (floatBottomDataStr != null && !showCurrency) {
                // re-apply precision to the cached floating summary row
                List<SummaryResult> floatBottomData = SerializationUtils.fromJsonStringToList(
                        floatBottomDataStr, SummaryResult.class);
                if (floatBottomData != null) {
                    Map<String, String> transProAndItemUniqueCodeMap =
                            buildTransProAndItemUniqueCodeMap();
                    applyAmountPrecision(floatBottomData, transProAndItemUniqueCodeMap);
                    AbstractCalPersonViewBaseListPlugin.this.getPageCache().put(floatBottomDataKey, floatBottomData.isEmpty() ? "[]"
                            : SerializationUtils.toJsonString(floatBottomData));
                }
            }
            List<SummaryResult> summaryResultList = super.getSummaryResults();
            Map<String, String> transProAndItemUniqueCodeMap = buildTransProAndItemUniqueCodeMap();
            applyAmountPrecision(summaryResultList, transProAndItemUniqueCodeMap);
            return summaryResultList;
        }

        /**
         * Inverts itemUniqueCodeAndTransProMap to property to unique code, skipping items without
         * a property; the map must be non-null, which getEntityType ensures once a template is
         * loaded. When two codes share a property, the one iterated last wins.
         */
        private Map<String, String> buildTransProAndItemUniqueCodeMap() {
            Map<String, String> transProAndItemUniqueCodeMap = new HashMap<>(16);
            itemUniqueCodeAndTransProMap.forEach((uniqueCode, tranPro) -> {
                if (SWCStringUtils.isNotEmpty(tranPro)) {
                    transProAndItemUniqueCodeMap.put(tranPro, uniqueCode);
                }
            });
            return transProAndItemUniqueCodeMap;
        }

        /**
         * For summary fields whose name starts with "<sub-bill>_item", ignoring case, removes the
         * "<sub-bill>_" text to get the transposed property, maps it to a unique code and reads
         * that item's template info. Amount items get precision equal to their scale plus the
         * shown sign of the task's payroll group currency; num items only get the precision. With
         * sub-bill "sub", "sub_item12" becomes "item12", and an amount item with scale 2 then
         * shows two decimals with the sign.
         */
        private void applyAmountPrecision(List<SummaryResult> summaryResults,
                                          Map<String, String> transProAndItemUniqueCodeMap) {

            SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
            DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
            DynamicObject currencyObj = taskInfo.getDynamicObject("payrollgroupv.currency");
            // The task's payroll group currency must exist, as its sign is read directly.
            String currencySign = currencyObj.getString("sign");

            String querySubBillName = CalPersonListHelper.getQuerySubBillName();
            // Without a query sub-bill no field name can match, so the summaries are left as they
            // are.
            if(SWCStringUtils.isEmpty(querySubBillName)){
                return;
            }
            for (SummaryResult summaryResult : summaryResults) {
                String fieldName = summaryResult.getFieldName();
                if (!SWCStringUtils.startsWithIgnoreCase(fieldName,
                        querySubBillName + '_' + "item")) {
                    continue;
                }
                String replaceFieldName =
                        SWCStringUtils.replace(fieldName, querySubBillName + '_', "");
                String uniqueCode = transProAndItemUniqueCodeMap.get(replaceFieldName);
                if (SWCStringUtils.isEmpty(uniqueCode)) {
                    continue;
                }
                Map<String, Object> itemInfo = calResultTplMap.get(uniqueCode);
                if (itemInfo == null) {
                    continue;
                }
                if ("amount".equals(itemInfo.get("dataType"))) {
                    // "scale" must be an Integer for the cast to unbox.
                    int scale = (int) itemInfo.get("scale");
                    NumberPrecision numberPrecision = summaryResult.getNumberPrecision();
                    numberPrecision.setPrecision(scale);
                    numberPrecision.setSign(currencySign);
                    numberPrecision.setShowSign(true);
                    summaryResult.setNumberPrecision(numberPrecision);
                } else if ("num".equals(itemInfo.get("dataType"))) {
                    int scale = (int) itemInfo.get("scale");
                    NumberPrecision numberPrecision = summaryResult.getNumberPrecision();
                    numberPrecision.setPrecision(scale);
                    summaryResult.setNumberPrecision(numberPrecision);
                }
            }
        }

        /**
         * Whether the summary row is shown.
         *
         * @return
         */
        private boolean isShowSum() {
            // Same parameter and fallback as the other provider's isShowSum.
            return SystemParamUtils.getBooleanSysTemParamValue("SWC_HSAS_CALPERSONLIST_SHOWSUM", true);
        }
    }

    /**
     * Maps each template item's unique code to its property on the current version of the
     * hsbs_caltabletransch row whose number is the query sub-bill name. Item ids go through
     * String.valueOf, so Integer and Long ids both parse. The result is empty for an empty
     * template, a missing sub-bill name or no such row, and an item without an entry maps to null.
     */
    public Map<String, String> getItemUniqueCodeAndTransProMap(
            Map<String, Map<String, Object>> calResultTplMap) {
        Map<String, String> itemUniqueCodeAndTransProMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(calResultTplMap)) {
            return itemUniqueCodeAndTransProMap;
        }
        Map<Long, String> itemIdMap = new HashMap<>(16);
        calResultTplMap.forEach((uniqueCode, value) -> {
            itemIdMap.put(Long.valueOf(String.valueOf(value.get("id"))), uniqueCode);
        });

        String transBillName = CalPersonListHelper.getQuerySubBillName();
        if(SWCStringUtils.isEmpty(transBillName)){
            return itemUniqueCodeAndTransProMap;
        }

        SWCDataServiceHelper transChHelper = new SWCDataServiceHelper("hsbs_caltabletransch");
        QFilter filter = new QFilter("iscurrentversion", "=", "1").and(
                new QFilter("number", "=", transBillName));
        // Loads the item entries with each entry's item and property.
        DynamicObject transChQueryDy = transChHelper.loadOne("itementry,item,property", new QFilter[] {filter});
        if(transChQueryDy == null){
            return itemUniqueCodeAndTransProMap;
        }
        Map<Long, String> itemIdTranPropertyMap = new HashMap<>(16);
        DynamicObjectCollection itementry = transChQueryDy.getDynamicObjectCollection("itementry");
        for (DynamicObject dy : itementry) {
            itemIdTranPropertyMap.put(dy.getLong("item.id"), dy.getString("property"));
        }
        itemIdMap.forEach((itemId, uniqueCode) -> {
            itemUniqueCodeAndTransProMap.put(uniqueCode, itemIdTranPropertyMap.get(itemId));
        });
        return itemUniqueCodeAndTransProMap;
    }

    /**
     * True when at least one item's "dataType" equals "amount"; false for null or empty input.
     */
    public boolean isContainsAmountItemCalResultTpl(
            Map<String, Map<String, Object>> calResultTplInfo) {
        if (CollectionUtils.isEmpty(calResultTplInfo)) {
            return false;
        }
        return calResultTplInfo.values().stream().anyMatch((item) ->
                "amount".equals(item.get("dataType")));
    }
}
