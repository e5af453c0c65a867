// Stand-in for the platform: a form page; it raises the plug-ins' events and records what the user sees.
package kd.bos.mvc.base;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.EntityOperate;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.SessionManager;

/**
 * Keeps a form page in memory: its controls, plug-ins, visible and enabled flags, waiting confirms
 * and client call-backs, and raises plug-in events at once on a copy of the plug-in list. Unlike
 * the platform, nothing is sent to a client. Messages, confirms, progress and visibility changes
 * are only added to the page's list and the session journal. Clicks and confirm answers come from
 * calls such as click, itemClick and answer.
 */
public class BaseView implements IFormView {
    protected FormShowParameter showParameter;
    protected FormConfig config;
    protected String entityId;
    protected IDataModel model;
    protected final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Boolean> enabled = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> shown = new ArrayList<>();
    private final Deque<Object[]> confirms = new ArrayDeque<>();
    private Object returnData;
    private final Deque<String> clientCallBacks = new ArrayDeque<>();

    public void init(FormShowParameter showParameter, FormConfig config, String entityId, IDataModel model) {
        this.showParameter = showParameter;
        this.config = config;
        this.entityId = entityId;
        this.model = model;
    }

    public FormConfig getConfig() {
        return config;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Raises an event on every plug-in, in their order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** Records one thing the user sees on this page. */
    public void record(String text) {
        shown.add(text);
        SessionManager.getCurrent().getJournal().add("[" + getPageId() + "] " + text);
    }

    public List<String> getShown() {
        return shown;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    /** The confirms waiting for an answer, oldest first: {message, options, listener}. */
    public Deque<Object[]> getConfirms() {
        return confirms;
    }

    public Object getReturnData() {
        return returnData;
    }

    // ---- the user's actions ----

    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        checkUsable(key);
        control.click();
        deliverClientCallBacks();
    }

    /** A user's click or entry on a control the page has hidden or disabled is refused. */
    public void checkUsable(String key) {
        if (!isVisible(key) || !isEnabled(key)) {
            throw new IllegalStateException("control " + key + " is " + (isVisible(key) ? "disabled" : "hidden"));
        }
    }

    public void itemClick(String itemKey) {
        if (!isVisible(itemKey)) {
            throw new IllegalStateException("toolbar item " + itemKey + " is hidden");
        }
        for (Control c : controls.values()) {
            if (c instanceof Toolbar && ((Toolbar) c).getItems().containsKey(itemKey)) {
                ((Toolbar) c).itemClick(itemKey);
                return;
            }
        }
        throw new IllegalArgumentException("no toolbar item " + itemKey);
    }

    /** Answers the oldest confirm; Yes (OK counts as Yes) or the box's negative answer. */
    public void answer(boolean yes) {
        Object[] confirm = confirms.poll();
        if (confirm == null) {
            throw new IllegalStateException("no confirm is waiting");
        }
        MessageBoxResult result = yes ? MessageBoxResult.Yes
                : confirm[1] == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        record("answered " + result);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[2];
        if (listener != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getParentView() {
        return getView(showParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("message: " + message + " | " + detail);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int millis) {
        // The display time in millis is ignored in this stub, so the notification is recorded the
        // same way as the one-argument form.
        showSuccessNotification(message);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Object[] {message, options, listener});
        record("confirm: " + message + " [" + options + "]");
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, MessageTypes type,
            ConfirmCallBackListener listener) {
        confirms.add(new Object[] {message, options, listener});
        record("confirm: " + title + " | " + message + " [" + options + "]");
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        parameter.setPageId(SessionManager.getCurrent().newPageId());
        record("form opened: " + parameter.getPageId() + " " + parameter);
        FormRuntime.open(parameter);
    }

    /** The page holds its show parameter itself, so there is nothing more to keep. */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
            record("visible " + key + ": " + value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
            record("enabled " + key + ": " + value);
        }
    }

    @Override
    public void updateView() {
        record("view updated");
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** beforeClosed (may cancel), pageRelease, then the parent's closedCallBack gets the return data. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        fire(p -> p.pageRelease(new EventObject(this)));
        IFormView parent = getParentView();
        SessionManager.getCurrent().remove(getPageId());
        record("closed");
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            ((AbstractFormPlugin) callBack.getPlugin())
                    .closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void updateView(String key) {
        record("view updated: " + key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("control " + key + ": " + metadata);
    }

    /**
     * Does nothing in this stub, while the platform's view sends the pending actions of the given
     * view to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * The delay in milliseconds is ignored in this stub, unlike the platform, whose client calls
     * back after that time. The name only waits here until deliverClientCallBacks runs, which
     * click calls after the control's click.
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
    }

    @Override
    public void showProgressLoading(LocaleString message, int percentage) {
        record("progress: " + message.getLocaleValue() + " " + percentage + "%");
    }

    @Override
    public void hideLoading() {
        record("progress hidden");
    }

    /**
     * The client's call-backs: each waiting one is raised on the plug-ins (clientCallBack), until
     * none waits; a page that keeps asking is stopped after 1000 calls.
     */
    public void deliverClientCallBacks() {
        for (int i = 0; !clientCallBacks.isEmpty(); i++) {
            if (i == 1000) {
                record("client call-backs stopped after 1000 calls: " + clientCallBacks.peek());
                clientCallBacks.clear();
                return;
            }
            ClientCallBackEvent e = new ClientCallBackEvent(this, clientCallBacks.poll());
            fire(p -> p.clientCallBack(e));
        }
    }

    /** beforeDoOperation, the operation, afterDoOperation with its result. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, Collections.emptyMap());
    }

    /** The operation run with these operate-option variables set, as a caller of the operation sets them. */
    public OperationResult invokeOperation(String operateKey, Map<String, String> options) {
        FormOperate operate = new FormOperate(operateKey, operationType(operateKey), this);
        options.forEach(operate.getOption()::setVariableValue);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRowsForOperation());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = executeOperation(operate);
        if (result.isSuccess()) {
            record("operation " + operateKey + ": success"
                    + (operate.getOption().getVariables().isEmpty() ? "" : " " + new TreeMap<>(operate.getOption().getVariables())));
            if ("save".equals(operate.getType()) && getParentView() instanceof IListView) {
                getParentView().getPageCache().put("listdatachanged", "1");
            }
        } else {
            StringBuilder text = new StringBuilder("operation " + operateKey + " failed:");
            if (result.getMessage() != null) {
                text.append(' ').append(result.getMessage());
            }
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                text.append(' ').append(error.getMessage());
            }
            record(text.toString());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The type of an operation: the form's own operations first, then the entity's; null when unknown. */
    protected String operationType(String operateKey) {
        Map<String, Object> op = config.getOperations().getJSONObject(operateKey);
        if (op == null && entityId != null) {
            op = EntityOperate.getOperation(entityId, operateKey);
        }
        if (op == null) {
            return null;
        }
        return op.get("type") == null ? operateKey : op.get("type").toString();
    }

    protected OperationResult executeOperation(FormOperate operate) {
        OperationResult result = new OperationResult();
        if (operate.getType() == null) {
            result.setSuccess(false);
            result.setMessage("no operation " + operate.getOperateKey());
        } else if ("refresh".equals(operate.getType())) {
            updateView();
        } else if ("close".equals(operate.getType())) {
            close();
        } else if ("new".equals(operate.getType()) && model != null) {
            // the page takes a new record: afterCreateNewData, afterBindData
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
            fire(p -> p.afterBindData(new EventObject(this)));
        } else if ("copy".equals(operate.getType()) && model != null) {
            // the page's record becomes a new copy of itself (no id, unaudited), then afterCopyData
            DynamicObject copy = model.getDataEntity().copy();
            copy.set("id", 0L);
            copy.getDataEntityState().setFromDatabase(false);
            ((FormDataModel) model).setData(copy);
            fire(p -> p.afterCopyData(new EventObject(this)));
        } else {
            if ("save".equals(operate.getType())
                    && Boolean.parseBoolean(String.valueOf(showParameter.<Object>getCustomParam("isPersonalizeData")))) {
                // a page opened to personalise a record saves the use org's copy of it
                operate.getOption().setVariableValue("isPersonalizeData", "true");
            }
            result = EntityOperate.execute(entityId, operate.getOperateKey(), getOperationData(), operate.getOption());
        }
        return result;
    }

    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /** The records an operation works on: the form's record. */
    protected DynamicObject[] getOperationData() {
        return model == null || model.getDataEntity() == null ? new DynamicObject[0]
                : new DynamicObject[] {model.getDataEntity()};
    }
}
