package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Reads the host log and the seed rows of a p07 scenario. */
final class P07Scenarios {
    private P07Scenarios() {
    }

    /** Whether the host log of the run, steps taken after it included, holds the text. */
    static boolean logged(String text) {
        return kd.bos.host.Host.log().stream().anyMatch(l -> l.contains(text));
    }

    static JSONArray rows(JSONObject sc, String entity) {
        return sc.getJSONObject("data").getJSONArray(entity);
    }
}
