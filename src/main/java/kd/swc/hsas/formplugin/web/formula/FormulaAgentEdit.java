/*
 * Connects an embedded AI assistant to the salary formula editing page. The floatabovethecontainer
 * operation runs in two steps. beforeDoOperation first checks that a salary item is chosen, and
 * afterDoOperation then mounts a process agent that floats over the split panel. Events raised by
 * that control reach customEvent, which forwards chats with the form context, offers a button card
 * once an answer exists, and on a button click writes the answer into the formula editor control.
 * extractChatResult serves all of these steps: it pulls the plaintext-fenced text out of the
 * stored chat data.
 */
package kd.swc.hsas.formplugin.web.formula;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.gptas.api.embedctrl.EmbeddedControlService;
import kd.bos.gptas.api.embedctrl.EmbeddedCustomEventArgs;
import kd.bos.gptas.api.embedctrl.EmbeddedCustomEventExecutor;
import kd.bos.gptas.api.embedctrl.dto.Agent;
import kd.bos.gptas.api.embedctrl.dto.ShowStyle;
import kd.bos.gptas.api.embedctrl.dto.card.ButtonItem;
import kd.bos.gptas.api.embedctrl.dto.user.AgentParameter;
import kd.bos.gptas.api.embedctrl.dto.user.MountingMethod;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 公式编辑器AI助手
 */
public class FormulaAgentEdit extends SWCDataBaseEdit {

    private static final Log log = LogFactory.getLog(FormulaAgentEdit.class);
    /**
     * Field holding the current expression, which is sent as chat context under the key
     * originalexp.
     */
    private static final String ORIGINALEXP = "originalexp";
    private static final String FORMULAEDITOR = "formulaeditor";
    /**
     * Id of the process agent that gets mounted; it is passed on as a string.
     */
    private static final Long PROCESS_ID = 2403695658608489472L;
    /**
     * Key of the embedded control. It is the ShowStyle key when the control is mounted, and
     * customEvent ignores any event with another key, so both uses must stay equal.
     */
    private static final String PROCESS_KEY = "customcontrolap";
    /**
     * These constants are both the button keys placed on the answer card and the event names that
     * customEvent switches on for clicks, so the card and the switch share them.
     */
    private static final String REPLACE_FORMULA = "replaceFormula";
    private static final String INSERT_FORMULA = "insertFormula";
    private static final String REGENERATE_FORMULA = "reGenerateFormula";
    private static final String DEPRECATE_BTN = "deprecateBtn";
    /**
     * A single service instance shared by every page of this plugin class; each call passes the
     * view or session id itself.
     */
    private static final EmbeddedControlService embeddedControlService = EmbeddedControlService.create();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes the operation source is always a FormOperate.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "floatabovethecontainer":
                DynamicObject salaryitem = getModel().getDataEntity().getDynamicObject("salaryitem");
                // Cancelling here stops afterDoOperation from mounting the assistant, so the agent
                // never opens while no salary item is chosen.
                if (salaryitem == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择薪酬项目。", "FormulaAgentEdit_0", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "floatabovethecontainer":
                // 顶部浮动
                List<Agent> agents = new ArrayList<>(4);
                // A single agent of type PROCESS; the list capacity of four is only an initial
                // size.
                Agent agent = new Agent(PROCESS_ID.toString(), Agent.Type.PROCESS);
                agents.add(agent);
                AgentParameter agentParameter = new AgentParameter(agents, "kingdee/gai/images/pc/icon/Cosmic_48_48.png", ResManager.loadKDString("计算公式助手", "FormulaAgentEdit_1", "swc-hsas-formplugin", new Object[0]));
                agentParameter.setMountingMethod(MountingMethod.floatAboveTheContainer);
                // Mounts the control into the container splitpanelap1 under PROCESS_KEY, and that
                // key is what later marks this control's events.
                ShowStyle floatabovethecontainerShowStyle = new ShowStyle(PROCESS_KEY, "splitpanelap1", false, null);
                floatabovethecontainerShowStyle.setSmall(false);
                embeddedControlService.show(this.getView(), agentParameter, floatabovethecontainerShowStyle);
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getKey();
        // Events from any other custom control are ignored entirely, including the fallback
        // executor in the default branch.
        if (!HRStringUtils.equals(PROCESS_KEY, key)) {
            return;
        }
        String eventArgs = e.getEventArgs();
        // The request may be null, so the branches that read it check it first; newChat passes it
        // through as it is.
        JSONObject request = JSON.parseObject(eventArgs);
        IPageCache cache = this.getPageCache();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (name) {
            case "newChat":
                try {
                    embeddedControlService.newChat(this.getView(), e.getKey(), request);
                } catch (Exception ex) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("系统异常，请联系管理员。", "FormulaAgentEdit_6",
                                    "swc-hsas-formplugin", new Object[0]));
                }
                break;
            case "chat":
                // 点击发送按钮触发事件
                if (request != null) {
                    String chatSessionId = request.getString("id");
                    HashMap<String, String> params = new HashMap<>();
                    // 注入pageId
                    params.put("pageId", this.getView().getPageId());
                    // 注入公式编辑器上下文参数，如薪酬项目，缺省引用数据，国家地区等等
                    DynamicObject salaryitem = dataEntity.getDynamicObject("salaryitem");
                    if (salaryitem != null) {
                        params.put("salaryitem_name", salaryitem.getString("name"));
                        params.put("salaryitem_number", salaryitem.getString("number"));
                    }
                    // Organization, area type and the current expression are always put, while the
                    // salary item keys appear only when that reference is set.
                    params.put("createorg_name", dataEntity.getString("createorg.name"));
                    params.put("createorg_number", dataEntity.getString("createorg.number"));
                    params.put("createorg_id", dataEntity.getString("createorg.id"));
                    params.put("areatype", dataEntity.getString("areatype"));
                    DynamicObject country = dataEntity.getDynamicObject("country");
                    if (country != null) {
                        params.put("country_name", country.getString("name"));
                        params.put("country_number", country.getString("number"));
                        params.put("country_id", country.getString("id"));
                    } else {
                        // Without a country, country_id is still sent as "0" so that key is always
                        // present, while the country name and number are left out.
                        params.put("country_id", "0");
                    }
                    params.put("originalexp", dataEntity.getString(ORIGINALEXP));
                    // Keeps the user's prompt in the page cache under a page-scoped key; for page
                    // id abc the key is promptContentabcinput.
                    cache.put("promptContent" + this.getView().getPageId() + "input", request.getString("input"));
                    try {
                        // The skill id comes from the request. A failure is shown as a generic
                        // error notification and is not rethrown.
                        embeddedControlService.chat(chatSessionId, request.getLong("skillId"), request.getString("input"), params);
                    } catch (Exception ex) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("系统异常，请联系管理员。", "FormulaAgentEdit_6",
                                        "swc-hsas-formplugin", new Object[0]));
                    }
                }
                break;
            case "getButtonCard":
                if (request != null) {
                    String chatTraceId = request.getString("chatTraceId");
                    String chatResult = embeddedControlService.getChatData(chatTraceId);
                    // Replace and insert buttons are offered only when a fenced formula can be
                    // extracted from the answer.
                    String result = extractChatResult(chatResult);
                    if (HRStringUtils.isNotEmpty(result)) {
                        ButtonItem replaceFormulaBtn = new ButtonItem(REPLACE_FORMULA, ResManager.loadKDString("替换公式体", "FormulaAgentEdit_2", "swc-hsas-formplugin", new Object[0]), null, ButtonItem.Type.PRIMARY);
                        ButtonItem insertFormulaBtn = new ButtonItem(INSERT_FORMULA, ResManager.loadKDString("插入公式体", "FormulaAgentEdit_3", "swc-hsas-formplugin", new Object[0]), null, ButtonItem.Type.SECOND);
                        List<ButtonItem> cardItems = new ArrayList<>(2);
                        cardItems.add(replaceFormulaBtn);
                        cardItems.add(insertFormulaBtn);
                        try {
                            embeddedControlService.sendButtonCard(request.getString("id"), chatTraceId, cardItems);
                        } catch (Exception ex) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("系统异常，请联系管理员。", "FormulaAgentEdit_6",
                                            "swc-hsas-formplugin", new Object[0]));
                        }
                    } else {
                        // With no extractable formula an empty list is still sent, so the card
                        // request gets an answer without buttons.
                        List<ButtonItem> cardItems = new ArrayList<>(2);
                        try {
                            embeddedControlService.sendButtonCard(request.getString("id"), chatTraceId, cardItems);
                        } catch (Exception ex) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("系统异常，请联系管理员。", "FormulaAgentEdit_6",
                                            "swc-hsas-formplugin", new Object[0]));
                        }
                    }
                }
                break;
            case REPLACE_FORMULA:
                if (request != null) {
                    String chatTraceId = request.getString("chatTraceId");
                    // The answer is fetched again by trace id instead of being kept from
                    // getButtonCard, so a click depends only on the stored chat data; when no
                    // formula is found, nothing happens and no message is shown.
                    String chatResult = embeddedControlService.getChatData(chatTraceId);
                    String result = extractChatResult(chatResult);
                    if (HRStringUtils.isNotEmpty(result)) {
                        replaceFormula(result);
                    }
                }
                break;
            case INSERT_FORMULA:
                if (request != null) {
                    String chatTraceId = request.getString("chatTraceId");
                    String chatResult = embeddedControlService.getChatData(chatTraceId);
                    String result = extractChatResult(chatResult);
                    if (HRStringUtils.isNotEmpty(result)) {
                        // Unlike replaceFormula, this asks the editor for insertValue, which adds
                        // the text to the existing expression rather than overwriting it.
                        CustomControl formulaeditor = (CustomControl) this.getView().getControl(FORMULAEDITOR);
                        Map<String, String> data = new HashMap<>(16);
                        data.put("method", "insertValue");
                        data.put("value", result);
                        // The current time in milliseconds makes each payload differ even when the
                        // same text is sent twice.
                        data.put("date", String.valueOf(System.currentTimeMillis()));
                        formulaeditor.setData(data);
                    }
                }
                break;
            default:
                // Every other event of this control, such as those not handled above, is handed to
                // the generic embedded executor with the original name and raw arguments.
                EmbeddedCustomEventArgs embeddedCustomEventArgs = new EmbeddedCustomEventArgs(this.getView(), e.getKey(), e.getEventName(), e.getEventArgs());
                try {
                    EmbeddedCustomEventExecutor.execute(embeddedCustomEventArgs);
                } catch (Exception ex) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("系统异常，请联系管理员。", "FormulaAgentEdit_6",
                                    "swc-hsas-formplugin", new Object[0]));
                }
        }
    }

    /**
     * Parses the chat data as a JSON array and reads each item's contentTag. For
     * x```plaintext\nA+B\n``` the opening fence sits at index 1, the text starts at 13, and the
     * result is \nA+B\n, untrimmed.
     */
    private static String extractChatResult(String chatResult) {
        String result = null;
        log.info("chatResult:{}", chatResult);
        JSONArray chatData = (JSONArray) JSON.parse(chatResult);
        for (Object chatDatum : chatData) {
            JSONObject chatDatumJson = (JSONObject) chatDatum;
            String contentTag = chatDatumJson.getString("contentTag");
            // 公式编辑器要求大模型的返回内容必须使用```plaintext```包裹
            int startIndex = contentTag.indexOf("```plaintext");
            // 12 is the length of the opening fence, so the search for the closing fence starts
            // after it and the substring leaves out both fences.
            int endIndex = contentTag.indexOf("```", startIndex + 12);
            // Every item is scanned and a later match overwrites an earlier one, so the last
            // fenced block wins; null is returned when no item matches.
            if (startIndex != -1 && endIndex != -1) {
                result = contentTag.substring(startIndex + 12, endIndex);
            }
        }
        return result;
    }

    /**
     * Overwrites the whole editor content through the control's setValue method, using the same
     * payload shape as the insert path.
     */
    private void replaceFormula(final String originalExp) {
        CustomControl formulaeditor = (CustomControl) this.getView().getControl(FORMULAEDITOR);
        // 调用自定义控件 (Common_CustomControl)（Formulaeditor）的setValue方法、需要参数 (Map)Object paramMap ；
        Map<String, Object> data = new HashMap<>(16);
        data.put("method", "setValue");
        data.put("value", originalExp);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

}
