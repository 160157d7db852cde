/*
 * Runs the stored calculation person picker scenario with its own steps and collects, in order,
 * every log line mentioning rows. The expected sequence is [1], then [1,2,4], then [1] again. It
 * shows the show-processed checkbox widening the list and then narrowing it back.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalPersonF7TplPluginTest {
    @Test
    void showDealedCheckboxReloadsTheListWithAndWithoutProcessedPersons() {
        Scenario.Result r = ScenarioFiles.run("p12/CalPersonF7List");
        // The filter keeps every list reload in log order, so the string comparison also checks
        // the order of the three loads.
        List<String> rows = r.log.stream().filter(l -> l.contains("rows")).collect(Collectors.toList());
        assertEquals("[hsas_calpersonf7[list]: rows [1], hsas_calpersonf7[list]: rows [1,2,4], hsas_calpersonf7[list]: rows [1]]",
            rows.toString());
    }
}
