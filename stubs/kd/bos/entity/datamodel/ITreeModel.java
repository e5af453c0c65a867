// Stand-in for the platform: the model of a tree list: grouping property, nodes, current node, tree filter.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    GroupProp getGroupProp();

    TreeNode getRoot();

    void setRoot(TreeNode root);

    void refreshNode(String nodeId);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    List<QFilter> getTreeFilter();
}
