// Stand-in for the platform: a tree control: the nodes it shows, the focused and expanded nodes, node clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.base.BaseView;

public class TreeView extends Control {
    private final TreeState state = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public TreeState getTreeState() {
        return state;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void updateNode(TreeNode node) {
        nodes.removeIf(n -> n.getId() != null && n.getId().equals(node.getId()));
        nodes.add(node);
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        state.focusNode = focus;
        ((BaseView) view).record("tree focus " + node.getId());
    }

    public void expand(String nodeId) {
        state.expandedNodes.add(nodeId);
        ((BaseView) view).record("tree expand " + nodeId);
    }

    /** A click on the node (by the user or the code): the click listeners get it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** What the client knows of the tree: the focused node ({id, parentid, text}, null before any) and the expanded ones. */
    public static class TreeState {
        private Map<String, Object> focusNode;
        private final Set<String> expandedNodes = new LinkedHashSet<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public Set<String> getExpandedNodes() {
            return expandedNodes;
        }
    }
}
