// Stand-in for the platform: a tree control; expanding and focusing nodes is recorded on the page.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.base.BaseView;

public class TreeView extends Control {
    private String focusNodeId;

    public void expand(String nodeId) {
        ((BaseView) view).record("tree " + key + " expanded " + nodeId);
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
        ((BaseView) view).record("tree " + key + " focused " + node.getId());
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }
}
