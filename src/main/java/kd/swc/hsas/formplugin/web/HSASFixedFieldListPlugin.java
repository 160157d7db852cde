/*
 * Marks chosen list columns as fixed when a list form opens, based on which bill form the list
 * shows. The table from bill form id to column keys is built once per plugin instance in
 * initialize. beforeCreateListColumns reads it through getFixedFieldKeyList, so initialize must
 * run before any columns are created. Lists opened as lookups and forms with no entry keep their
 * columns unchanged. A flag in the page cache makes the fixing happen only once per page.
 */
package kd.swc.hsas.formplugin.web;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 薪酬福利专用-固定列
 */
public final class HSASFixedFieldListPlugin extends SWCDataBaseList {
    /**
     * 默认固定字段集合
     */
    private Map<String,List<String>> fixFieldListMap;

    /**
     * 操作列key
     */
    private static final String OP_COLUMN = "listoperationcolumnap";
    /**
     * 参数：是否已进行了字段固定操作
     */
    private static final String PARAM_ISFIXED = "param_isfixed";

    @Override
    public void initialize(){
        super.initialize();

        // The map must be filled here, before the platform asks for list columns, because
        // getFixedFieldKeyList reads it without a null check.
        initFixFieldListMap();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // F7或者引入不做处理
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // A list shown as a lookup (F7 selection) keeps its default column layout; only lists
        // opened normally get fixed columns.
        if (listShowParameter.isLookUp()) {
            return;
        }
        // 固定字段
        List<String> fixedFieldKeyList = getFixedFieldKeyList();
        // CollectionUtils.isEmpty is also true for null, so a bill form id that has no key in the
        // map (get returns null) stops here, just as an empty list does.
        if (CollectionUtils.isEmpty(fixedFieldKeyList)) {
            return;
        }
        // 防止重复固定
        IPageCache pageCache = this.getView().getPageCache();
        // The flag lives in the page cache rather than in a field, so it persists across calls for
        // the same page. Any non-empty value counts as already fixed, and once it is set, later
        // column builds for this page return here without touching the columns.
        String isFixed = pageCache.get(PARAM_ISFIXED);
        if (SWCStringUtils.isNotEmpty(isFixed)) {
            return;
        }
        // 根据key固定字段
        List<IListColumn> columns = args.getListColumns().stream()
                .filter(column -> fixedFieldKeyList.contains(column.getListFieldKey()))
                .collect(Collectors.toList());
        // Only columns whose list field key equals one of the configured keys are fixed, and
        // configured keys with no matching column are ignored; for hsas_person a column keyed
        // employee.empnumber is fixed while one keyed name is not.
        columns.forEach(column -> column.setFixed(true));
        // 已设置，缓存标识
        pageCache.put(PARAM_ISFIXED, Boolean.TRUE.toString());
    }

    /**
     * Looks up the key list by the bill form id of the list being shown and returns null when that
     * id has no entry; the list returned is the one stored in the map itself.
     */
    private List<String> getFixedFieldKeyList(){
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String formId = listShowParameter.getBillFormId();
        return this.fixFieldListMap.get(formId);
    }

    private void initFixFieldListMap(){
        // The map is rebuilt on every initialize, and its keys are bill form ids, not list form
        // ids.
        this.fixFieldListMap = Maps.newHashMapWithExpectedSize(16);
        // 薪资结构
        List<String> salaryBlockFixFieldList = new ArrayList<>();
        salaryBlockFixFieldList.add("salaryfile.person.name");
        salaryBlockFixFieldList.add("salaryfile.employee.empnumber");
        salaryBlockFixFieldList.add("salaryfile.number");
        // One list instance is registered under four form ids, so these forms always fix the same
        // three columns, and any change to the list affects all four.
        fixFieldListMap.put("hsas_salarystru",salaryBlockFixFieldList);
        fixFieldListMap.put("hsas_regularitem",salaryBlockFixFieldList);
        fixFieldListMap.put("hsas_paysetting",salaryBlockFixFieldList);
        fixFieldListMap.put("hsas_costallot",salaryBlockFixFieldList);

        // 候选人f7
        List<String> calpersonFixFieldList = new ArrayList<>();
        calpersonFixFieldList.add("number");
        calpersonFixFieldList.add("person.name");
        calpersonFixFieldList.add("person.empnumber");
        fixFieldListMap.put("hsas_calpersonf7",calpersonFixFieldList);

        // 算薪任务
        List<String> taskFixFieldList = new ArrayList<>();
        taskFixFieldList.add("number");
        // Non-field keys such as this one are matched by the same plain string comparison as data
        // field paths.
        taskFixFieldList.add("mergelistcolumnap");
        fixFieldListMap.put("hsas_calpayrolltask",taskFixFieldList);

        // 算薪明细
        List<String> paydetailFixFieldList = new ArrayList<>();
        paydetailFixFieldList.add("salaryfilehis.employee.name");
        paydetailFixFieldList.add("salaryfilehis.employee.empnumber");
        paydetailFixFieldList.add("salaryfilehis.number");
        paydetailFixFieldList.add("onholdstatus");
        fixFieldListMap.put("hsas_paydetail",paydetailFixFieldList);

        // 个人
        List<String> hsasPersonFixFieldList = new ArrayList<>();
        hsasPersonFixFieldList.add("employee.person.name");
        hsasPersonFixFieldList.add("employee.empnumber");
        hsasPersonFixFieldList.add("number");
        fixFieldListMap.put("hsas_person",hsasPersonFixFieldList);

        // 历史个人
        List<String> hsasPersonHisFixFieldList = new ArrayList<>();
        hsasPersonHisFixFieldList.add("name");
        hsasPersonHisFixFieldList.add("empnumber");
        fixFieldListMap.put("hsas_personhis",hsasPersonHisFixFieldList);

        // 任职信息
        List<String> empposInfoFixFieldList = new ArrayList<>();
        // The operation column is fixed here through its literal key, which is the same string
        // held in OP_COLUMN.
        empposInfoFixFieldList.add("listoperationcolumnap");
        empposInfoFixFieldList.add("company.name");
        empposInfoFixFieldList.add("adminorg.name");
        empposInfoFixFieldList.add("position.name");
        fixFieldListMap.put("hsas_empposinfowithent",empposInfoFixFieldList);

        // 任职经历
        List<String> empposInfoEntHisFixFieldList = new ArrayList<>();
        empposInfoEntHisFixFieldList.add("person.name");
        empposInfoEntHisFixFieldList.add("person.empnumber");
        empposInfoEntHisFixFieldList.add("company.name");
        empposInfoEntHisFixFieldList.add("adminorg.name");
        empposInfoEntHisFixFieldList.add("position.name");
        fixFieldListMap.put("hsas_empposinfo_enthis",empposInfoEntHisFixFieldList);

        // 薪资档案
        List<String> salaryFileFixFieldList = new ArrayList<>();
        salaryFileFixFieldList.add("employee.person.name");
        salaryFileFixFieldList.add("employee.empnumber");
        salaryFileFixFieldList.add("number");
        fixFieldListMap.put("hsas_salaryfile",salaryFileFixFieldList);
        // As with the salary structure forms, hsas_salaryfile and hsas_salaryfileextend share one
        // list instance.
        fixFieldListMap.put("hsas_salaryfileextend",salaryFileFixFieldList);

        // 保留待发单
        List<String> onholdFixFieldList = new ArrayList<>();
        onholdFixFieldList.add("person.name");
        onholdFixFieldList.add("person.empnumber");
        fixFieldListMap.put("hsas_onholdbill",onholdFixFieldList);

        // 薪资档案-人员银行卡
        List<String> perBankCardInSFFixFieldList = new ArrayList<>();
        perBankCardInSFFixFieldList.add("person.name");
        perBankCardInSFFixFieldList.add("employee.empnumber");
        perBankCardInSFFixFieldList.add("number");
        // This key is an hsbs form id; the lookup goes purely by the bill form id string, whatever
        // its prefix.
        fixFieldListMap.put("hsbs_perbankcard",perBankCardInSFFixFieldList);

        //个人专长-职称
        List<String> proTitleFixFieldList = new ArrayList<>();
        proTitleFixFieldList.add("listoperationcolumnap");
        fixFieldListMap.put("hsas_perprotitle",proTitleFixFieldList);
        //个人专长-职业资格
        List<String> ocpqualFixFieldList = new ArrayList<>();
        ocpqualFixFieldList.add("listoperationcolumnap");
        fixFieldListMap.put("hsas_perocpqual",ocpqualFixFieldList);
        //个人专长-从业资格
        List<String> practqualFixFieldList = new ArrayList<>();
        practqualFixFieldList.add("listoperationcolumnap");
        fixFieldListMap.put("hsas_perpractqual",practqualFixFieldList);

        List<String> bankCardOpFixFieldList = new ArrayList<>();
        bankCardOpFixFieldList.add("person.name");
        bankCardOpFixFieldList.add("person.empnumber");
        bankCardOpFixFieldList.add("operate");
        bankCardOpFixFieldList.add("changetype");
        fixFieldListMap.put("hsas_bankcardoplog",bankCardOpFixFieldList);

        //薪资核算实例
        List<String> calListViewFixFieldList = new ArrayList<>();
        // fseq is matched like any other key; only a column that reports exactly this key is
        // fixed.
        calListViewFixFieldList.add("fseq");
        calListViewFixFieldList.add("createorg.name");
        calListViewFixFieldList.add("number");
        calListViewFixFieldList.add("name");
        fixFieldListMap.put("hsas_callistview",calListViewFixFieldList);
        // 工资发放银行卡汇总表
        List<String> PerBankCardExtFixFieldList = new ArrayList<>();
        PerBankCardExtFixFieldList.add("fseq");
        PerBankCardExtFixFieldList.add("listoperationcolumnap");
        PerBankCardExtFixFieldList.add("number");
        fixFieldListMap.put("hsas_perbankcardext",PerBankCardExtFixFieldList);
    }

}
