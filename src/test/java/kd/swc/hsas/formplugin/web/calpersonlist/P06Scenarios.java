package kd.swc.hsas.formplugin.web.calpersonlist;

import kd.bos.host.Scenario;

/** Checks on the rows a p06 scenario run changed. */
final class P06Scenarios {
    private P06Scenarios() {
    }

    static boolean changed(Scenario.Result r, String text) {
        return r.changes.stream().anyMatch(c -> c.contains(text));
    }
}
