// Stand-in for the platform's embedded AI assistant service. The assistant itself is not here:
// mounting, chats and cards are written to the host log, a chat is kept as a gai_chat row, and
// the answer of a chat is read from the store (gai_chatdata: traceid, data as a JSON array).
package kd.bos.gptas.api.embedctrl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.gptas.api.embedctrl.dto.ShowStyle;
import kd.bos.gptas.api.embedctrl.dto.card.ButtonItem;
import kd.bos.gptas.api.embedctrl.dto.user.AgentParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class EmbeddedControlService {
    public static EmbeddedControlService create() {
        return new EmbeddedControlService();
    }

    /** Mounts the assistant's control in a container of the page. */
    public void show(IFormView view, AgentParameter parameter, ShowStyle style) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("agents", parameter.getAgents().stream().map(a -> a.getId() + ":" + a.getType()).collect(Collectors.toList()));
        detail.put("title", parameter.getTitle());
        detail.put("mounting", String.valueOf(parameter.getMountingMethod()));
        detail.put("container", style.getContainerKey());
        Host.log(view.getFormId(), "assistant show " + style.getKey(), detail);
    }

    public void newChat(IFormView view, String key, JSONObject request) {
        Host.log(view.getFormId(), "assistant newChat " + key, request);
    }

    /** Sends the user's input with the page's context to the assistant: kept as a gai_chat row. */
    public void chat(String chatSessionId, Long skillId, String input, Map<String, String> params) {
        DynamicObject row = new DynamicObject(Store.type("gai_chat"));
        row.set("sessionid", chatSessionId);
        row.set("skillid", skillId);
        row.set("input", input);
        row.set("params", new JSONObject(new LinkedHashMap<>(params)).toJSONString());
        Store.save(row);
        Host.log("gptas", "chat " + chatSessionId, input);
    }

    /** The answer of a chat, as the JSON array the assistant keeps; "[]" before it answers. */
    public String getChatData(String chatTraceId) {
        for (DynamicObject row : Store.rows("gai_chatdata")) {
            if (String.valueOf(chatTraceId).equals(row.getString("traceid"))) {
                return row.getString("data");
            }
        }
        return "[]";
    }

    public void sendButtonCard(String chatSessionId, String chatTraceId, List<ButtonItem> items) {
        Host.log("gptas", "buttonCard " + chatTraceId,
            items.stream().map(i -> i.getKey() + ":" + i.getText()).collect(Collectors.toList()));
    }
}
