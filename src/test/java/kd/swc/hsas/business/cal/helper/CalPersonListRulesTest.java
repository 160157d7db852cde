/*
 * Checks the fast filter parser of the calc person lists and the progress bookkeeping of the batch
 * delete task, using the in-memory host Store and the app cache. Host.reset clears the stored rows
 * before each seeding, and Store.load applies the parser's QFilters to those rows. The delete test
 * seeds a task, two persons and an open progress record, runs the task, and then reads the record
 * back from the cache.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsas.business.task.DeleteCalPersonTask;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Rules the person list jobs rest on: fast filter search, batch delete progress. */
class CalPersonListRulesTest {
    /**
     * Builds one fast filter condition in the map shape the parser reads: the fields to search go
     * under "FieldName" and the search texts under "Value".
     */
    private static LinkedHashMap<String, List<Object>> condition(List<Object> fields, Object... values) {
        LinkedHashMap<String, List<Object>> c = new LinkedHashMap<>();
        c.put("FieldName", fields);
        c.put("Value", Arrays.asList(values));
        return c;
    }

    @Test
    void fastFilterNeedsATextAndEveryConditionMustMatchInSomeField() {
        HSASCalListFilterParser parser = new HSASCalListFilterParser();
        // An empty list of conditions, or a condition whose only text is blank, gives null instead
        // of a filter array.
        assertNull(parser.parseFastFilterUseAnd(new ArrayList<>()));
        assertNull(parser.parseFastFilterUseAnd(Collections.singletonList(condition(Arrays.asList("name"), " "))));

        Host.reset();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", "赵六");
        row.put("number", "F202");
        Store.insert("hsas_salaryfile", row);
        // Every condition must match in at least one of its fields: "赵" matches the name and "F2"
        // matches number F202, so the row passes.
        QFilter[] both = parser.parseFastFilterUseAnd(Arrays.asList(condition(Arrays.asList("number", "name"), "赵"),
            condition(Arrays.asList("number"), "F2")));
        assertEquals(1, Store.load("hsas_salaryfile", both).size());
        // The first condition still matches, but "F3" matches no field, so the combined filter
        // drops the row.
        QFilter[] one = parser.parseFastFilterUseAnd(Arrays.asList(condition(Arrays.asList("number", "name"), "赵"),
            condition(Arrays.asList("number"), "F3")));
        assertEquals(0, Store.load("hsas_salaryfile", one).size());
        // the filter text reads back into the same filter, as the search keeps it in the page cache
        assertEquals(1, Store.load("hsas_salaryfile", QFilter.of(both[0].toString())).size());
    }

    @Test
    void batchDeleteAddsItsPersonsAndFailuresToTheOpenProgress() {
        Host.reset();
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("id", 11L);
        Store.insert("hsas_calpayrolltask", task);
        // Person 101 has calstatus "1" and person 102 has "4"; only 101 is deleted, and 102 yields
        // the one failure.
        for (long id = 101; id <= 102; id++) {
            Map<String, Object> person = new LinkedHashMap<>();
            person.put("id", id);
            person.put("caltask", Collections.singletonMap("id", 11L));
            person.put("calstatus", id == 101 ? "1" : "4");
            Store.insert("hsas_calperson", person);
        }
        CalPersonOPProgressInfo progress = new CalPersonOPProgressInfo();
        // A progress record is already open at 5000 of 6000 under "delperson_progress_" plus the
        // task id, and the task adds to it rather than starting over.
        progress.setTotal(6000);
        progress.setFinish(5000);
        SWCAppCache.get("hsas").put("delperson_progress_11", progress);
        List<String> fails = new DeleteCalPersonTask().execute(Arrays.asList(101L, 102L), 11L, "hsas");
        CalPersonOPProgressInfo after = SWCAppCache.get("hsas").get("delperson_progress_11", CalPersonOPProgressInfo.class);
        // 5000 plus the two persons handled, one deleted and one failed, gives 5002.
        assertEquals(5002, after.getFinish());
        // The messages the task returns equal the fail list stored in the progress record.
        assertEquals(fails, after.getFailList());
        assertEquals(1, fails.size());
        assertTrue(Store.find("hsas_calperson", 101L) == null && Store.find("hsas_calperson", 102L) != null);
    }
}
