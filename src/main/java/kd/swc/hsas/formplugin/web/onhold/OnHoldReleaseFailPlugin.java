/*
 * Shows why a release failed and lets the user open the platform's operation-result dialog for
 * details. afterCreateNewData copies releaseInfo from the show parameters into a label and
 * errorMsg into an HTML control. Clicking btnmore opens ide_showoperationresult as a modal and
 * passes pkNumbers and operateName on. Before that, setFailMessageToCache writes the serialized
 * failure list to the page cache under operationresult.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class OnHoldReleaseFailPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        // Registering the listener is what lets click below receive btnmore presses.
        this.addClickListeners("btnmore");
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        /**
         * 页面显示formShowParameter的数据
         */
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String releaseInfo = (String) parameter.getCustomParam("releaseInfo");
        Label label = this.getControl("releaseinfo");
        label.setText(releaseInfo);

        /**
         * 显示失败原因内容
         */
        Html content=this.getControl("fcontent");
        // The error text is set as HTML content, not as plain label text.
        content.setConent((String) parameter.getCustomParam("errorMsg"));
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        if ("btnmore".equals(key)) {
            FormShowParameter param=this.getView().getFormShowParameter();
            IFormView view = this.getView();
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ide_showoperationresult");
            parameter.setCustomParam("pkNumbers", param.getCustomParam("pkNumbers"));
            parameter.setCustomParam("operateName", param.getCustomParam("operateName"));
            // The cache entry is written before showForm so it is already in place when the dialog
            // opens.
            this.setFailMessageToCache();
            view.showForm(parameter);
        }
    }

    private void setFailMessageToCache() {
        FormShowParameter param = this.getView().getFormShowParameter();
        Object operateName = param.getCustomParam("operateName");
        IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        OperationResult operationResult = new OperationResult();
        // Errors are added to the list taken from the new result so that they are serialized along
        // with it.
        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
        Object failListObj = param.getCustomParam("failList");
        // Without a failList the result carries no errors, but it is still serialized and cached.
        if (failListObj != null) {
            @SuppressWarnings("unchecked")
            List<String> faiList = (List<String>) failListObj;

            for (String message : faiList) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();

                errorInfo.setMessage(message);
                // The title is set only when operateName was passed; each message becomes its own
                // entry at Error level.
                if(operateName != null) {
                    errorInfo.setTitle(operateName.toString());
                }
                errorInfo.setErrorLevel(String.valueOf(ErrorLevel.Error));
                allErrorInfo.add(errorInfo);
            }
        }
        // Complex properties are included through the option set above, so the error entries end
        // up in the cached string.
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
    }

}
