// Stand-in for the platform: the model of a tree list's tree (its root, the current node, the group property).
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode getRoot();

    void setRoot(TreeNode root);

    GroupProp getGroupProp();

    /** Raises refreshNode on the tree-list plug-ins; the node's children become the event's child nodes. */
    void refreshNode(Object nodeId);

    /** The filters of the tree's records (live; the plug-ins give them anew at each refreshNode). */
    List<QFilter> getTreeFilter();
}
