/*
 * The page shown in a salary file container when the employee has no record of that kind: it
 * shows the message its opener passed as "emptyPageShowMessage" in the "cardname" label. An opener
 * builds it with the page kind, the target container and the show type, and shows its
 * getFormShowParameter().
 */
package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.swc.hsas.common.enums.DefaultEmptyPageEnum;
import kd.swc.hsas.common.utils.SalaryFileUtils;

public class DefaultEmptyPage {
    public static final String SHOW_MESSAGE = "emptyPageShowMessage";
    private static final String LABEL_CARDNAME = "cardname";

    private DefaultEmptyPageEnum pageType;
    private String targetKey;
    private ShowType showType;
    private final Map<String, Object> customParams = new HashMap<>(16);
    private String showMessage;

    public DefaultEmptyPage() {
    }

    public DefaultEmptyPage(DefaultEmptyPageEnum pageType, String targetKey, ShowType showType) {
        this.pageType = pageType;
        this.targetKey = targetKey;
        this.showType = showType;
    }

    /** Fills the empty page from its show parameter before it binds. */
    public static void initPage(IFormView view) {
        Object message = view.getFormShowParameter().getCustomParam(SHOW_MESSAGE);
        Label label = view.getControl(LABEL_CARDNAME);
        if (message != null && label != null) {
            label.setText(message.toString());
        }
    }

    /** Text of the empty card: an audited file invites adding the sub-page's data, others only say there is none. */
    public static String buildCardNameValue(String status, String pageNumber) {
        String pageName = SalaryFileUtils.getPageNameByPageNumber(pageNumber);
        if ("C".equals(status)) {
            return ResManager.loadKDString("暂无{0}，可点击“新增”进行维护。", "DefaultEmptyPage_0", "swc-hsas-business", pageName);
        }
        return ResManager.loadKDString("暂无{0}。", "DefaultEmptyPage_1", "swc-hsas-business", pageName);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setShowMessage(String showMessage) {
        this.showMessage = showMessage;
    }

    public FormShowParameter getFormShowParameter() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(pageType.getFormId());
        parameter.getOpenStyle().setShowType(showType);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.getCustomParams().putAll(customParams);
        if (showMessage != null) {
            parameter.setCustomParam(SHOW_MESSAGE, showMessage);
        }
        return parameter;
    }
}
