/*
 * Export plugin for pay settings that runs serially and rewrites the bank card column of each
 * template row just before it is written. It collects the pay setting ids from the exported rows'
 * keys and queries their entries with the bank card number. It then maps each entry id to its card
 * number and puts the matching number into each row's bank card cell, using the row's entry id
 * cell.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:薪资档案 薪酬方案 导出  银行卡号处理
 *
 */
public final class SalaryFilePaySettingHRExportPlugin implements HRExportPlugin {

    private static final Log log = LogFactory.getLog(SalaryFilePaySettingHRExportPlugin.class);

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // Rows are exported in serial mode rather than in parallel.
        args.setSerialModel(Boolean.TRUE);
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        long startTime = System.currentTimeMillis();
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // An empty batch returns before the log line and the query.
        if (tplDataRows == null || tplDataRows.isEmpty()) {
            return;
        }
        log.info("SWC_HSAS_SALARYFILE, SalaryFilePaySettingHRExportPlugin..beforeWriteData: progress start.");

        //薪酬方案
        Set<Long> paysettingIds = args.getRowDataPkIds().values().stream().
                map(mapItem -> mapItem.get("hsas_paysetting")).
                map(val -> (Long) ObjectConverter.convert(val, Long.class, false)).
                collect(Collectors.toSet());

        // The query returns one result per entry of the collected pay settings, with the entry id
        // under "entryentity" and the card number under the nested path.
        HRBaseServiceHelper paySettingHelper = HRBaseServiceHelper.create("hsas_paysetting");
        QFilter filter = new QFilter("id", "in", paysettingIds);
        List<DynamicObject> paySettingDyObjs = paySettingHelper.queryOriginalCollection(
                "entryentity,entryentity.perbankcard.bankcardnum", filter.toArray());
        if (paySettingDyObjs == null || paySettingDyObjs.isEmpty()) {
            return;
        }

        // Entries without a card number are left out; if two results share an entry id, the first
        // card number is kept.
        Map<String, String> bankCardInfo = paySettingDyObjs.stream().filter(paySettingDyObj ->
                paySettingDyObj.getString("entryentity.perbankcard.bankcardnum") != null)
                .collect(Collectors.toMap(paySettingDyObj -> paySettingDyObj.getString("entryentity"),
                paySettingDyObj -> paySettingDyObj.getString("entryentity.perbankcard.bankcardnum"),
                        (oldVal, newVal) -> { return oldVal; } ));

        // The whole row is scanned before writing, so the entry id cell and the card cell can
        // appear in any order.
        for (Map<Integer, Map<String, Object>> tplDataRow : tplDataRows) {
            String bankcardnum = null;
            Map<String, Object> backCardMap = null;
            for (Map<String, Object> valMap : tplDataRow.values()) {
                if ("entryentity_id".equals(valMap.get("key"))) {
                    bankcardnum = bankCardInfo.get(valMap.get("val"));
                } else if ("bankcardnum".equals(valMap.get("key"))) {
                    backCardMap = valMap;
                }
            }
            // The card cell gets the looked-up number, or null when the row has no entry id cell
            // or no match; rows without a card cell are left unchanged.
            if (backCardMap != null) {
                backCardMap.put("val", bankcardnum);
            }
        }
        log.info("SWC_HSAS_SALARYFILE, SalaryFilePaySettingHRExportPlugin..beforeWriteData: progress end, and cost time={}.",
                (System.currentTimeMillis() - startTime));
    }
}
