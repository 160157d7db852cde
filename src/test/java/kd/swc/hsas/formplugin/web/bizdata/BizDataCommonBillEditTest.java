/*
 * Runs the business data bill edit scenario and checks the numeric item handling. The item gives
 * the decimal field scale 2 and shows its number fields, and a value past 13 integer or 10
 * fraction digits is refused. Switching items asks first, and the save is cancelled.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataCommonBillEditTest {
    @Test
    void numberItemGetsScaleAndBadInputIsRefused() {
        Scenario.Result r = ScenarioFiles.run("p13/BizDataCommonBillEdit");
        assertTrue(r.logged("billStatus VIEW"));
        assertTrue(r.logged("controlMetadata decimalvalue {\"item\":{\"sc\":2}}"));
        assertTrue(r.logged("visible decimalvalue,maxvalue,minvalue,scalelimit,frequency true"));
        assertTrue(r.logged("notification.error 值的格式不正确，要求整数部分不能大于13位，小数部分不能大于10位。"));
        assertTrue(r.logged("confirm changeBizItem 切换后，将清空已填写的值。是否切换？"));
        // After the switch, item 5 is set and maxvalue holds 99.5 as a string.
        assertEquals(5L, ((kd.bos.dataentity.entity.DynamicObject) r.view.getModel().getValue("bizitem")).getLong("id"));
        assertEquals("99.5", r.view.getModel().getValue("maxvalue"));
        assertTrue(r.logged("operation save cancelled"));
    }
}
