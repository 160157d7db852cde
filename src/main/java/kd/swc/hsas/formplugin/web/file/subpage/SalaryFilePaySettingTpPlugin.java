/*
 * Supplies the sample rows shown in a pay-setting template grid that has two entries. getEntryKeys
 * names the entries and buildEntryData returns the rows for one entry key. Each row is a map from
 * field key to value, built by buildRow. The first entry's rows use bare field keys and the second
 * entry's rows add the suffix "1" to every key, so one builder serves both grids. Text values come
 * from ResManager.loadKDString, so the samples follow the user's language, while amounts are
 * BigDecimal values with a fixed scale.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.formplugin.web.mulgrid.AbstractDataGridPlugin;

/**
 * Description 雇员薪酬档案-发薪设置模板Tp
 */
public final class SalaryFilePaySettingTpPlugin extends AbstractDataGridPlugin {

    /**
     * Entry whose rows use unsuffixed field keys such as "payrate".
     */
    private static final String ENTRY_KEY = "entryentity";
    /**
     * Entry whose rows use field keys ending in "1", such as "payrate1".
     */
    private static final String ENTRY_KEY1 = "entryentity1";

    @Override
    protected List<String> getEntryKeys() {
        // Each key listed here needs a matching branch in buildEntryData; any other key falls
        // through to the empty list.
        return Arrays.asList(ENTRY_KEY, ENTRY_KEY1);
    }

    // 按分录标识构建模板示例数据
    @Override
    protected List<Map<String, Object>> buildEntryData(String entryKey) {
        if (ENTRY_KEY.equals(entryKey)) {
            List<Map<String, Object>> tempData = new ArrayList<>(3);
            // A single ratio-based row with payrate 100.00 and payamount 0, paid by bank transfer
            // to the employee's own card. The empty suffix keeps the keys unsuffixed.
            tempData.add(buildRow("",
                    ResManager.loadKDString("全部", "SalaryFilePaySettingTpPlugin_0", "swc-hsas-formplugin"),
                    ResManager.loadKDString("人民币", "SalaryFilePaySettingTpPlugin_1", "swc-hsas-formplugin"),
                    ResManager.loadKDString("指定比例", "SalaryFilePaySettingTpPlugin_2", "swc-hsas-formplugin"),
                    new BigDecimal("100.00"), new BigDecimal("0"), ResManager.loadKDString("A公司", "SalaryFilePaySettingTpPlugin_3", "swc-hsas-formplugin"),
                    ResManager.loadKDString("银行转账", "SalaryFilePaySettingTpPlugin_4", "swc-hsas-formplugin"),
                    ResManager.loadKDString("张步", "SalaryFilePaySettingTpPlugin_5", "swc-hsas-formplugin"),
                    ResManager.loadKDString("本人", "SalaryFilePaySettingTpPlugin_6", "swc-hsas-formplugin"), "6214************1111",
                    ResManager.loadKDString("招商银行深圳分行营业部", "SalaryFilePaySettingTpPlugin_7", "swc-hsas-formplugin")));
            return tempData;
        } else if (ENTRY_KEY1.equals(entryKey)) {
            List<Map<String, Object>> tempData = new ArrayList<>(3);
            // A fixed-amount row: payrate 0 and payamount 300.00 in a non-default currency, paid
            // in cash. The card holder, relation and card number are empty strings because no card
            // is involved.
            tempData.add(buildRow("1",
                    ResManager.loadKDString("工资实发", "SalaryFilePaySettingTpPlugin_8", "swc-hsas-formplugin"),
                    ResManager.loadKDString("美元", "SalaryFilePaySettingTpPlugin_9", "swc-hsas-formplugin"),
                    ResManager.loadKDString("指定金额", "SalaryFilePaySettingTpPlugin_10", "swc-hsas-formplugin"),
                    new BigDecimal("0"), new BigDecimal("300.00"), ResManager.loadKDString("B公司", "SalaryFilePaySettingTpPlugin_11", "swc-hsas-formplugin"),
                    ResManager.loadKDString("现金实发", "SalaryFilePaySettingTpPlugin_12", "swc-hsas-formplugin"),
                    "",
                    "", "", ""));

            // A fixed amount of 3000.00 by bank transfer to a card held by a family member.
            // Several rows for the same salary item show that one item can be split across payees.
            tempData.add(buildRow("1",
                    ResManager.loadKDString("工资实发", "SalaryFilePaySettingTpPlugin_8", "swc-hsas-formplugin"),
                    ResManager.loadKDString("人民币", "SalaryFilePaySettingTpPlugin_1", "swc-hsas-formplugin"),
                    ResManager.loadKDString("指定金额", "SalaryFilePaySettingTpPlugin_10", "swc-hsas-formplugin"),
                    new BigDecimal("0"), new BigDecimal("3000.00"), ResManager.loadKDString("A公司", "SalaryFilePaySettingTpPlugin_3", "swc-hsas-formplugin"),
                    ResManager.loadKDString("银行转账", "SalaryFilePaySettingTpPlugin_4", "swc-hsas-formplugin"),
                    ResManager.loadKDString("张丽", "SalaryFilePaySettingTpPlugin_13", "swc-hsas-formplugin"),
                    ResManager.loadKDString("妻子", "SalaryFilePaySettingTpPlugin_14", "swc-hsas-formplugin"), "6214************2222",
                    ResManager.loadKDString("招商银行深圳分行营业部", "SalaryFilePaySettingTpPlugin_7", "swc-hsas-formplugin")));

            // A ratio row at 100.00 paying the item to the employee's own card at a different
            // bank.
            tempData.add(buildRow("1",
                    ResManager.loadKDString("工资实发", "SalaryFilePaySettingTpPlugin_8", "swc-hsas-formplugin"),
                    ResManager.loadKDString("人民币", "SalaryFilePaySettingTpPlugin_1", "swc-hsas-formplugin"),
                    ResManager.loadKDString("指定比例", "SalaryFilePaySettingTpPlugin_2", "swc-hsas-formplugin"),
                    new BigDecimal("100.00"), new BigDecimal("0"), ResManager.loadKDString("A公司", "SalaryFilePaySettingTpPlugin_3", "swc-hsas-formplugin"),
                    ResManager.loadKDString("银行转账", "SalaryFilePaySettingTpPlugin_4", "swc-hsas-formplugin"),
                    ResManager.loadKDString("张局", "SalaryFilePaySettingTpPlugin_15", "swc-hsas-formplugin"),
                    ResManager.loadKDString("本人", "SalaryFilePaySettingTpPlugin_6", "swc-hsas-formplugin"), "6214************3333",
                    ResManager.loadKDString("中国工商银行深圳市分行营业部", "SalaryFilePaySettingTpPlugin_16", "swc-hsas-formplugin")));

            // Same shape as the row above, but under the "other" salary item and with a different
            // card number. It shows that items other than net pay can be set up too.
            tempData.add(buildRow("1",
                    ResManager.loadKDString("其他", "SalaryFilePaySettingTpPlugin_17", "swc-hsas-formplugin"),
                    ResManager.loadKDString("人民币", "SalaryFilePaySettingTpPlugin_1", "swc-hsas-formplugin"),
                    ResManager.loadKDString("指定比例", "SalaryFilePaySettingTpPlugin_2", "swc-hsas-formplugin"),
                    new BigDecimal("100.00"), new BigDecimal("0"), ResManager.loadKDString("A公司", "SalaryFilePaySettingTpPlugin_3", "swc-hsas-formplugin"),
                    ResManager.loadKDString("银行转账", "SalaryFilePaySettingTpPlugin_4", "swc-hsas-formplugin"),
                    ResManager.loadKDString("张局", "SalaryFilePaySettingTpPlugin_15", "swc-hsas-formplugin"),
                    ResManager.loadKDString("本人", "SalaryFilePaySettingTpPlugin_6", "swc-hsas-formplugin"), "6214************4444",
                    ResManager.loadKDString("中国工商银行深圳市分行营业部", "SalaryFilePaySettingTpPlugin_16", "swc-hsas-formplugin")));
            return tempData;
        } else {
            // An unknown key yields an immutable empty list rather than null, so callers can
            // iterate without a null check.
            return Collections.emptyList();
        }
    }

    /**
     * Arguments are positional: the twelfth is stored under the salaryitemshow key, so callers
     * must keep this parameter order.
     */
    private Map<String, Object> buildRow(String suffix, String salaryitemmark, String currency,
                                               String paymentway, BigDecimal payrate, BigDecimal payamount,
                                               String paysubject, String paytype, String perbankcardname,
                                               String perbankcardrel, String perbankcardno,
                                               String salaryitemshow) {
        // LinkedHashMap keeps the put order, so the keys come out in the column order below.
        Map<String, Object> row = new LinkedHashMap<>();
        // Every key gets the same suffix. For example, suffix "1" turns "payrate" into "payrate1",
        // which matches the second entry's field names.
        row.put("salaryitemmark" + suffix, salaryitemmark);
        row.put("currency" + suffix, currency);
        row.put("paymentway" + suffix, paymentway);
        row.put("payrate" + suffix, payrate);
        row.put("payamount" + suffix, payamount);
        row.put("paysubject" + suffix, paysubject);
        row.put("paytype" + suffix, paytype);
        row.put("perbankcardname" + suffix, perbankcardname);
        row.put("perbankcardrel" + suffix, perbankcardrel);
        row.put("perbankcardno" + suffix, perbankcardno);
        row.put("salaryitemshow" + suffix, salaryitemshow);
        return row;
    }

}
