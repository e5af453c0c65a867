// Stand-in for the platform: the base of tree-list plug-ins. It hears the list toolbar items, the tree
// toolbar buttons (btnnew, btnedit, btndel: treeToolbarClick) and the tree's node clicks, and deletes a
// group after the "group_bar_del" confirm.
package kd.bos.list.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.operate.EntityOperate;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    private static final List<String> TREE_BUTTONS = Arrays.asList("btnnew", "btnedit", "btndel");

    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view instanceof AbstractListView) {
            treeListView = ((AbstractListView) view).getTreeListView();
        }
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (Control c : ((BaseView) getView()).getControls().values()) {
            if (c instanceof Toolbar) {
                ((Toolbar) c).addItemClickListener(this);
            }
        }
        addClickListeners(TREE_BUTTONS.toArray(new String[0]));
        treeListView.getTreeView().addTreeNodeClickListener(this);
    }

    @Override
    public void click(EventObject e) {
        if (e.getSource() instanceof Control && TREE_BUTTONS.contains(((Control) e.getSource()).getKey().toLowerCase())) {
            treeToolbarClick(e);
        }
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    /** By default a node click reloads the list. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        ((IListView) getView()).refresh();
    }

    public void treeToolbarClick(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void listRowClick(ListRowClickEvent e) {
    }

    /** The modal form of the tree's group entity; the node goes in as custom parameter "id", the close comes back under actionId. */
    public BillShowParameter createFormShowParameter(String entityId, String nodeId, String actionId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", nodeId);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        return parameter;
    }

    /** Yes to "group_bar_del": the group entity's delete operation on the current node, then its parent node is rebuilt. */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (!"group_bar_del".equals(e.getCallBackId()) || e.getResult() != MessageBoxResult.Yes) {
            return;
        }
        ITreeModel model = getTreeModel();
        String entityId = model.getGroupProp().getBaseEntityId();
        DynamicObject group = BusinessDataServiceHelper.loadSingle(model.getCurrentNodeId(), entityId);
        OperationResult result = EntityOperate.execute(entityId, "delete",
                group == null ? new DynamicObject[0] : new DynamicObject[] {group}, OperateOption.create());
        if (!result.isSuccess()) {
            StringBuilder text = new StringBuilder(String.valueOf(result.getMessage()));
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                text.append(' ').append(error.getMessage());
            }
            getView().showErrorNotification(text.toString());
            return;
        }
        getView().showSuccessNotification("删除成功。");
        TreeNode node = model.getRoot().getTreeNode(String.valueOf(model.getCurrentNodeId()), Integer.MAX_VALUE);
        TreeNode parent = node == null ? null : model.getRoot().getTreeNode(node.getParentid(), Integer.MAX_VALUE);
        if (parent == null) {
            parent = model.getRoot();
        } else {
            parent.getChildren().remove(node);
        }
        model.refreshNode(parent.getId());
        ((IListView) getView()).refresh();
    }
}
