// Stand-in for the platform: the model of a tree list's tree.
package kd.bos.mvc.list;

import java.util.ArrayList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeListModel implements ITreeModel {
    private final BaseView view;
    private final GroupProp groupProp;
    private TreeNode root;
    private Object currentNodeId;
    private List<QFilter> treeFilter = new ArrayList<>();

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

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    /**
     * The node (found from the root) then holds the event's child nodes, when the plug-ins gave any; else, on a
     * parent-based tree, the records that pass the tree filters the plug-ins gave.
     */
    @Override
    public void refreshNode(Object nodeId) {
        treeFilter = new ArrayList<>();
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        view.fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).refreshNode(e);
            }
        });
        TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(nodeId), Integer.MAX_VALUE);
        if (node != null && e.getChildNodes() != null) {
            node.setChildren(new ArrayList<>(e.getChildNodes()));
        } else if (node != null && groupProp instanceof ParentBasedataProp) {
            node.setChildren(childrenFromRecords(node));
        }
    }

    /**
     * The children of a parent-based tree (the entity's own records) when no plug-in gave any: the records below
     * the node, each with its subtree; a top record (no parent) hangs under the root.
     */
    private List<TreeNode> childrenFromRecords(TreeNode node) {
        MainEntityType type = groupProp.getEntityType();
        String parent = groupProp.getName();
        String sort = type.getProperty("longnumber") != null ? "longnumber" : type.getNumberProperty();
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(type.getName(), "id," + type.getNameProperty() + "," + parent,
                treeFilter.toArray(new QFilter[0]), sort)) {
            String parentId = row.getLong(parent) == 0L ? root.getId() : String.valueOf(row.getLong(parent));
            nodes.put(row.getString("id"), new TreeNode(parentId, row.getString("id"), row.getString(type.getNameProperty())));
        }
        List<TreeNode> children = new ArrayList<>();
        for (TreeNode child : nodes.values()) {
            TreeNode parentNode = nodes.get(child.getParentid());
            if (parentNode != null) {
                parentNode.addChild(child);
            }
            if (node.getId().equals(child.getParentid())) {
                children.add(child);
            }
        }
        return children;
    }
}
