// Stand-in for the platform: the model of a tree list: nodes built from the grouping entity's records.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeListModel implements ITreeModel {
    /** The id of the root node (it stands for no record). */
    public static final String ROOT_ID = "root";
    private final GroupProp groupProp;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private TreeNode root;
    private Object currentNodeId = ROOT_ID;

    public TreeListModel(GroupProp groupProp, String rootText) {
        this.groupProp = groupProp;
        this.root = new TreeNode("", ROOT_ID, rootText);
        refreshNode(ROOT_ID);
    }

    @Override
    public GroupProp getGroupProp() {
        return groupProp;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    /** Reads the node's descendants again: the grouping entity's records that pass the tree filter. */
    @Override
    public void refreshNode(String nodeId) {
        TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
        if (node == null) {
            return;
        }
        MainEntityType type = groupProp.getEntityType();
        String parent = groupProp.getName();
        String sort = type.getProperty("longnumber") != null ? "longnumber" : type.getNumberProperty();
        List<DynamicObject> rows = QueryServiceHelper.query(type.getName(),
                "id," + type.getNameProperty() + "," + parent, treeFilter.toArray(new QFilter[0]), sort);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String parentId = row.getLong(parent) == 0L ? ROOT_ID : String.valueOf(row.getLong(parent));
            nodes.put(row.getString("id"), new TreeNode(parentId, row.getString("id"), row.getString(type.getNameProperty())));
        }
        node.setChildren(null);
        for (TreeNode child : nodes.values()) {
            TreeNode parentNode = nodes.get(child.getParentid());
            if (parentNode != null) {
                parentNode.addChild(child);
            } else if (ROOT_ID.equals(node.getId()) || node.getId().equals(child.getParentid())) {
                node.addChild(child);
            }
        }
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }
}
