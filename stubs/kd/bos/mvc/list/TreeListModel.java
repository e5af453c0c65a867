// Stand-in for the platform: the model of a tree list's tree.
package kd.bos.mvc.list;

import java.util.ArrayList;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.base.BaseView;

public class TreeListModel implements ITreeModel {
    private final BaseView view;
    private final GroupProp groupProp;
    private TreeNode root;
    private Object currentNodeId;

    public TreeListModel(BaseView view, GroupProp groupProp) {
        this.view = view;
        this.groupProp = groupProp;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        currentNodeId = nodeId;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public GroupProp getGroupProp() {
        return groupProp;
    }

    /** The node (found from the root) then holds the event's child nodes, when the plug-ins gave any. */
    @Override
    public void refreshNode(Object nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        view.fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).refreshNode(e);
            }
        });
        TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(nodeId), Integer.MAX_VALUE);
        if (node != null && e.getChildNodes() != null) {
            node.setChildren(new ArrayList<>(e.getChildNodes()));
        }
    }
}
