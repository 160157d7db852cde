/*
 * Checks that agency pay bills store amounts only in encrypted form, using Encrypters to build and
 * read the expected values.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.encrypt.Encrypters;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class AgencyPayBillEncryptPluginTest {
    @Test
    void convertedAmountsAreStoredOnlyEncoded() {
        Scenario.Result r = ScenarioFiles.run("p11/AgencyPayBillEncryptPlugin");
        String bill = r.changes.get(0);
        assertTrue(bill.startsWith("inserted hsas_agencypaybill"));
        // The first entry for pay detail 11 stores 12.345678 encrypted, and pay detail 13 has an
        // entry as well.
        assertTrue(bill.contains("{\"e_encryptamount\":\"" + Encrypters.encode("12.345678") + "\",\"e_paydetail\":11,"));
        assertTrue(bill.contains("{\"e_paydetail\":13,"));
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the exact
        // number of e_amount occurrences. Zero means no plain amount field was written.
        assertEquals(0, bill.split("e_amount", -1).length - 1);
    }

    @Test
    void amountIsTruncatedToSixDecimals() {
        assertEquals("5.000000", Encrypters.decode(AgencyPayBillEncryptPlugin.encodeAmount(new BigDecimal("5"))));
        // 5 gains six zero places, and -0.9999999 becomes -0.999999 rather than -1.000000, so
        // extra digits are cut toward zero.
        assertEquals("-0.999999", Encrypters.decode(AgencyPayBillEncryptPlugin.encodeAmount(new BigDecimal("-0.9999999"))));
    }
}
