// Stand-in for the platform: a page as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int millis);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** A confirm with a title; the type (may be null) only changes its look. */
    void showConfirm(String title, String message, MessageBoxOptions options, MessageTypes type,
            ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    /** Keeps the page's show parameter (with the custom parameters changed since it opened). */
    void cacheFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    /** The client calls the page back under that name after the delay. */
    void addClientCallBack(String name, int milliseconds);

    void showProgressLoading(LocaleString message, int percentage);

    void hideLoading();

    /** A service of the page: its page cache (IPageCache), else null. */
    @SuppressWarnings("unchecked")
    default <T> T getService(Class<T> type) {
        return type == IPageCache.class ? (T) getPageCache() : null;
    }
}
