package kd.swc.hsas.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.mvc.list.ListView;

class BizDataHRImportPermIgnoreValidatorTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void permissionSlotIsSkipped() {
        BizDataHRImportPermIgnoreValidator validator = new BizDataHRImportPermIgnoreValidator();
        assertEquals(kd.hr.impt.common.enu.ValidatorOrderEnum.IGNORE, validator.setValidatorRole());
        kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs args = new kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs();
        new BizDataHrImportPlugin().beforeInitValidator(args);
        assertTrue(args.getValidators().get(kd.hr.impt.common.enu.ValidatorEnum.DATA_RULE_PERM_VALIDATOR) instanceof BizDataHRImportPermIgnoreValidator);
    }
}
