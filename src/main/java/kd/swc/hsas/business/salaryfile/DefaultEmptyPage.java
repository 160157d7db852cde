// Product page model: the default empty page shown in a container in place of a salary-file sub-page
// that has no data yet.
package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.swc.hsas.common.enums.DefaultEmptyPageEnum;
import kd.swc.hsas.common.utils.SalaryFileUtils;

public class DefaultEmptyPage {

    private final DefaultEmptyPageEnum pageType;
    private final String targetKey;
    private final ShowType showType;
    private final Map<String, Object> customParams = new HashMap<>(16);
    private String showMessage;

    public DefaultEmptyPage(DefaultEmptyPageEnum pageType, String targetKey, ShowType showType) {
        this.pageType = pageType;
        this.targetKey = targetKey;
        this.showType = showType;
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
            parameter.setCustomParam("emptyPageShowMessage", showMessage);
        }
        return parameter;
    }
}
