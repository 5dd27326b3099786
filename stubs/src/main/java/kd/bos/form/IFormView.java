// Stand-in for the host platform (kd.bos): an open form as its plugins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    String getPageId();

    String getEntityId();

    String getFormId();

    IFormView getParentView();

    IFormView getView(String pageId);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void returnDataToParent(Object data);

    void close();

    void invokeOperation(String operationKey);

    void refresh();

    void updateView();

    void updateView(String key);

    void download(String url);

    void openUrl(String url);

    void sendFormAction(IFormView view);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
