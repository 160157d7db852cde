/*
 * Exports pay details (hsas_paydetail) to bank offer files. Each detail goes out with the chosen
 * template of its paying bank's category: the template's details are written to one file that the
 * user downloads, recorded as one bank offer record (hsas_bankofferrrec) and marked exported. The
 * outcome is kept in the "hsas" application cache under the record id for the progress dialog, and
 * the details' locks are released at the end.
 */
package kd.swc.hsas.business.bankoffer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BankOfferExportService {

    /**
     * Exports the pay details of idList; lockFailAndMsgMap holds the details that could not be
     * locked, which count as failed. progressMap receives successNum, failNum and failMsgs.
     */
    public void checkPayDetailByBankOfferTpl(List<Long> idList, List<BankOfferSelectTplDTO> selectBankList,
            String recordId, IFormView view, Map<String, Object> progressMap, Map<Long, String> lockFailAndMsgMap,
            String operate, String lockUuid) {
        Map<Long, String> failMap = new LinkedHashMap<>(lockFailAndMsgMap);
        int successNum = 0;
        try {
            Map<Long, BankOfferSelectTplDTO> tplByCate = new HashMap<>(16);
            if (selectBankList != null) {
                // The dialog's choice may arrive serialized, as it crosses from the dialog's page.
                JSON.parseArray(JSON.toJSONString(selectBankList), BankOfferSelectTplDTO.class)
                        .forEach(tpl -> tplByCate.put(tpl.getBankCateId(), tpl));
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            DynamicObject[] details = helper.query(
                    "id,billno,bankofferstatus,amount,agentpaybank.bank_cate.id,perbankcard.bankcardnum,perbankcard.username",
                    new QFilter[] {new QFilter("id", "in", idList)});
            Map<Long, List<DynamicObject>> detailsByTpl = new LinkedHashMap<>(16);
            for (DynamicObject detail : details) {
                BankOfferSelectTplDTO tpl = tplByCate.get(detail.getLong("agentpaybank.bank_cate.id"));
                if (tpl == null) {
                    String msg = ResManager.loadKDString("发放明细{0}：未选择其付款银行类别的报盘模板。",
                            "BankOfferExportService_0", "swc-hsas-business");
                    failMap.put(detail.getLong("id"), MessageFormat.format(msg, detail.getString("billno")));
                    continue;
                }
                detailsByTpl.computeIfAbsent(tpl.getTplId(), key -> new ArrayList<>(16)).add(detail);
            }
            SWCDataServiceHelper recHelper = new SWCDataServiceHelper("hsas_bankofferrrec");
            int fileIndex = 0;
            for (Map.Entry<Long, List<DynamicObject>> group : detailsByTpl.entrySet()) {
                fileIndex++;
                StringBuilder file = new StringBuilder("billno,bankcardnum,username,amount\n");
                DynamicObject rec = recHelper.generateEmptyDynamicObject();
                rec.set("number", recordId + "-" + fileIndex);
                rec.set("bankoffertpl", group.getKey());
                for (DynamicObject detail : group.getValue()) {
                    file.append(detail.getString("billno")).append(',')
                            .append(detail.getString("perbankcard.bankcardnum")).append(',')
                            .append(detail.getString("perbankcard.username")).append(',')
                            .append(detail.get("amount")).append('\n');
                    rec.getDynamicObjectCollection("entryentity").addNew().set("paydetail", detail.getLong("id"));
                    detail.set("bankofferstatus", BankOfferEnum.EXPORTED.getCode());
                    successNum++;
                }
                recHelper.saveOne(rec);
                view.download(writeFile(rec.getString("number"), file.toString()));
            }
            helper.save(details);
        } finally {
            PayDetailLockHelper.unlockData(lockUuid, operate, idList);
        }
        progressMap.put("successNum", successNum);
        progressMap.put("failNum", failMap.size());
        progressMap.put("failMsgs", new ArrayList<>(failMap.values()));
        AppCache.get("hsas").put(recordId, JSON.toJSONString(progressMap));
    }

    /** Keeps one bank offer file in the temporary file cache and gives its download url. */
    private String writeFile(String number, String content) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("bankoffer_" + number + ".csv",
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), 10000);
    }
}
