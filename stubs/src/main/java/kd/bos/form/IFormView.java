// Stand-in for the platform's IFormView: an open form page (see kd.bos.mvc.form.FormView).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<?> type);

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showFieldTip(FieldTip tip);

    void showOperationResult(OperationResult result);

    OperationResult invokeOperation(String operationKey);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    void showLoading(Object text);

    void showLoading(Object text, int delay);

    void hideLoading();

    void hideLoading(boolean immediately);

    void addClientCallBack(String name, int delay);

    void openUrl(String url);
}
