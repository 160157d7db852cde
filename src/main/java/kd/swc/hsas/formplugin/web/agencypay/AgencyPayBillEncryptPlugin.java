/*
 * Encrypts the entry amounts of bills produced by a conversion. afterConvert visits every target
 * bill of the conversion's target main type and each row of its "entry" collection. For each row
 * it moves the plain amount into an encoded text field and clears the plain field. encodeAmount
 * truncates the value to six decimals and encodes its string form. Rows whose amount is null are
 * skipped and keep their fields as they were.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * 转换插件：转换后加密分录金额
 *
 */
public class AgencyPayBillEncryptPlugin extends AbstractConvertPlugIn {

    private static final String ENTRY_ENTITY = "entry";

    private static final String FIELD_AMOUNT = "e_amount";
    private static final String FIELD_ENCRYPT_AMOUNT = "e_encryptamount";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetSet = e.getTargetExtDataEntitySet();
        // With no target set there is nothing to encrypt, so the method returns early.
        if (targetSet == null) {
            return;
        }
        // 目标实体标识
        String targetEntityNumber = getTgtMainType().getName();
        for (ExtendedDataEntity billDataEntity : targetSet.FindByEntityKey(targetEntityNumber)) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObjectCollection entryCol = targetBill.getDynamicObjectCollection(ENTRY_ENTITY);
            for (DynamicObject entry : entryCol) {
                BigDecimal amount = entry.getBigDecimal(FIELD_AMOUNT);
                if (amount == null) {
                    continue;
                }
                // The plain amount is cleared and only the encoded copy is stored, so the entry no
                // longer holds the readable value.
                entry.set(FIELD_AMOUNT, null);
                entry.set(FIELD_ENCRYPT_AMOUNT, encodeAmount(amount));
            }
        }
    }

    public static String encodeAmount(BigDecimal amount) {
        // RoundingMode.DOWN truncates rather than rounds, so 12.3456789 becomes 12.345678 and 5
        // becomes 5.000000. The encoded text therefore always carries exactly six decimals.
        amount = amount.setScale(6, RoundingMode.DOWN);
        return Encrypters.encode(amount.toString());
    }

}
