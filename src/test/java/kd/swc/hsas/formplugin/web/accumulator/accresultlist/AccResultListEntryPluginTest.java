/*
 * Opens the accumulator result entry form from the p10 scenario and checks the columns added to
 * its entry at run time. It checks property scale and flags on the entry's DynamicObjectType and
 * the items of the matching EntryGrid control.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AccResultListEntryPluginTest {
    @Test
    void resultColumnsAreAddedToTheEntryAtRunTime() {
        Scenario.Result r = ScenarioFiles.run("p10/AccResultListEntryPlugin");
        DynamicObjectType entry = r.view.getModel().getEntryEntity("entryentity").getDynamicObjectType();
        DecimalProp value = (DecimalProp) entry.getProperty("resultvalue");
        // resultvalue carries ten decimal places and is optional here, while adjustamount is
        // required.
        assertEquals(10, value.getScale());
        assertFalse(value.isMustInput());
        assertTrue(((FieldProp) entry.getProperty("adjustamount")).isMustInput());
        // The employee number column, reached through the employee reference, is ignored when
        // saving to the database.
        assertTrue(((FieldProp) entry.getProperty("employee.empnumber")).isDbIgnore());
        EntryGrid grid = r.view.getControl("entryentity");
        // The grid ends up with eighteen columns, with reaccdimension last at index 17.
        assertEquals(18, grid.getItems().size());
        assertEquals("reaccdimension", grid.getItems().get(17).getKey());
    }
}
