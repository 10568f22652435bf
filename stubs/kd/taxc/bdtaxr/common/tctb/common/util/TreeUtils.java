// Stand-in for the tax base library's tree helper: finds and selects nodes of a tree kept in the page cache under the tree's key.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class TreeUtils {

    /** Selects the node as a click would, telling the tree's listeners; nothing for a blank id or one not in the tree. */
    public static void checkNode(IPageCache cache, TreeView treeView, String nodeId) {
        if (getTreeNode(cache, treeView, nodeId) != null) {
            treeView.treeNodeClick(nodeId);
        }
    }

    /** Selects the first org of the tree, if any. */
    public static void checkFirstNode(IPageCache cache, TreeView treeView) {
        List<TreeNode> nodes = getNodes(cache, treeView.getKey());
        if (!nodes.isEmpty()) {
            treeView.treeNodeClick(nodes.get(0).getId());
        }
    }

    /** The node of the tree with this id, or null. */
    public static TreeNode getTreeNode(IPageCache cache, TreeView treeView, String nodeId) {
        if (nodeId == null || nodeId.trim().isEmpty()) {
            return null;
        }
        for (TreeNode node : getNodes(cache, treeView.getKey())) {
            if (nodeId.equals(node.getId())) {
                return node;
            }
        }
        return null;
    }

    /** The tree's nodes in depth-first order, without the root that holds the top nodes. */
    static List<TreeNode> getNodes(IPageCache cache, String treeKey) {
        List<TreeNode> nodes = new ArrayList<>();
        String json = cache.get(treeKey);
        if (json != null) {
            TreeNode root = SerializationUtils.fromJsonString(json, TreeNode.class);
            root.getChildren().forEach(child -> collect(child, nodes));
        }
        return nodes;
    }

    private static void collect(TreeNode node, List<TreeNode> nodes) {
        nodes.add(node);
        node.getChildren().forEach(child -> collect(child, nodes));
    }
}
