// Stand-in for the host platform's tree control: its nodes and focused node; a node click reaches the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormHost;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private String focusNodeId;

    public TreeView(String key, FormHost view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
        focusNodeId = null;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    /** what a user's click on a node does: the node gets the focus and the listeners are told */
    public void treeNodeClick(String nodeId) {
        focusNodeId = nodeId;
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        new ArrayList<>(listeners).forEach(listener -> listener.treeNodeClick(event));
    }
}
