package kd.swc.hsas.formplugin.web.accumulator.accmember;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AccMemberPluginTest {
    @Test
    void membersShowOwnValueAndWeightedResult() {
        Scenario.Result r = P10Scenarios.run("AccMemberPlugin");
        System.out.println(P10Scenarios.column(r, "accmemberentry", "itemnumber"));
        System.out.println(P10Scenarios.column(r, "accmemberentry", "initvalue"));
        System.out.println(P10Scenarios.column(r, "accmemberentry", "accresultvalue"));
        System.out.println(P10Scenarios.column(r, "accmemberentry", "accpercent"));
    }
}
