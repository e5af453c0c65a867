// Stand-in for the platform: the tree part of a tree list page.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    /** Focuses the root node and clicks it, so the list reloads for it. */
    void focusRootNode();

    /** Shows the node's children again (expanded or not). */
    void refreshTreeNode(String nodeId, boolean expand);
}
