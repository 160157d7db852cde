/*
 * Checks that the import validator reports the IGNORE order and that the import plugin puts it in
 * the data rule permission slot.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.mvc.list.ListView;

class BizDataHRImportPermIgnoreValidatorTest {
    @Test
    void permissionSlotIsSkipped() {
        BizDataHRImportPermIgnoreValidator validator = new BizDataHRImportPermIgnoreValidator();
        assertEquals(kd.hr.impt.common.enu.ValidatorOrderEnum.IGNORE, validator.setValidatorRole());
        kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs args = new kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs();
        // beforeInitValidator fills the args' validator map, and the permission entry must be this
        // validator.
        new BizDataHrImportPlugin().beforeInitValidator(args);
        assertTrue(args.getValidators().get(kd.hr.impt.common.enu.ValidatorEnum.DATA_RULE_PERM_VALIDATOR) instanceof BizDataHRImportPermIgnoreValidator);
    }
}
