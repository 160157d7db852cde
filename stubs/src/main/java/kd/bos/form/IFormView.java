// Stand-in for the platform's form view: what a plug-in sees and drives of its page.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares what a plug-in can ask of its page: its model and controls, related views, messages and
 * confirms, operations, returned data and view updates. Only signatures are given here, so what
 * each call does depends on the implementing class.
 */
public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int rowIndex, String... keys);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue);

    /** The variant with confirm settings; its custom value is a varargs so that a bare null types argument picks the ConfirmTypes one. */
    void showConfirm(String message, String detail, MessageBoxOptions options, Map<String, Object> settings,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String... customValue);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String operateName);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    Object getReturnData();

    void setReturnData(Object data);

    void close();

    void sendFormAction(IFormView view);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    <T> T getService(Class<T> type);

    void cacheFormShowParameter();

    void download(String url);

    void refresh();

    void setFormTitle(kd.bos.dataentity.entity.LocaleString title);

    void showLoading(kd.bos.dataentity.entity.LocaleString message);

    void hideLoading();

    void addCustomControls(String... keys);

    kd.bos.form.container.FormRoot getRootControl();

    void createControlIndex(java.util.List<Control> items);

    void openUrl(String url);

    void addClientCallBack(String name);

    void scrollIntoView(String key);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showFieldTip(FieldTip fieldTip);

    void updateView(String key, int rowIndex, int columnIndex);

    IFormView getParentViewNoPlugin();
}
