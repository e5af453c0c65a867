/*
 * Adds a confirmation step after the list's "update" operation succeeds, then runs the bank-name
 * download. afterDoOperation raises the confirm box under a fixed callback id, and confirmCallBack
 * matches that id before calling download. BeBankHelper.downloadExecute reports its outcome as a
 * pair. An empty left string means success, and the right pair holds a refresh flag and the
 * message text.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bd.assistant.helper.BeBankHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 国家银行名称。列表插件
 */
public class BeBankNameListPlugin extends AbstractListPlugin {
    private static final String DATA_IMPORT_CALLBACK = "dataImportCallBack";
    private static final String PROJECT_NAME = "bos-bd-formplugin";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // The prompt appears only when the operation key is exactly "update" and its result
        // reports success. Failed updates and other operations pass through unchanged.
        if (StringUtils.equals(opKey, "update") && result.isSuccess()) {
            // 在线更新数据量过大, 会耗费过长时间, 是否继续?
            this.getView().showConfirm(ResManager.loadKDString("在线更新数据量过大, 会耗费过长时间, 是否继续?", "BeBankNameListPlugin_47", PROJECT_NAME, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_IMPORT_CALLBACK, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Comparing the callback id ties this handler to the confirm raised in afterDoOperation.
        // Confirm boxes from other sources reach only the base handling.
        if (callBackId.equals(DATA_IMPORT_CALLBACK) && result.equals(MessageBoxResult.Yes)) {
            this.download();
        }
    }

    /**
     * 下载文件
     */
    private void download() {
        Pair<String, Pair<Boolean, String>> result = BeBankHelper.downloadExecute();
        // An empty left string is the success signal. The message shows as a notification for 3000
        // ms, and the list reloads only when the inner flag is true.
        if (result.getLeft().length() < 1) {
            this.getView().showSuccessNotification(result.getRight().getRight(), 3000);
            if (result.getRight().getLeft()){
                this.getView().updateView();
            }
        } else {
            // When the left string is non-empty, it is passed next to the message text in a
            // default-type message box instead of a notification.
            this.getView().showMessage(result.getRight().getRight(), result.getLeft(), MessageTypes.Default);
        }
    }
}
