// Stand-in for the tax base library's tree search: nodes whose text holds the words, and stepping through the tree's nodes.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

public class SearchUtil {

    /** The nodes under and including root whose text contains the words, ignoring case, depth first; none for blank words. */
    public static List<TreeNode> getList(String text, TreeNode root) {
        List<TreeNode> found = new ArrayList<>();
        if (text != null && !text.trim().isEmpty() && root != null) {
            search(text.trim().toLowerCase(), root, found);
        }
        return found;
    }

    private static void search(String words, TreeNode node, List<TreeNode> found) {
        if (node.getText() != null && node.getText().toLowerCase().contains(words)) {
            found.add(node);
        }
        node.getChildren().forEach(child -> search(words, child, found));
    }

    /**
     * Selects the node before (key btns[0]) or after (key btns[1]) the focused one in depth-first order of the tree
     * cached under treeKey, going round at either end; with no node focused, the first or the last.
     */
    public static void getLeftOrRight(IPageCache cache, IFormView view, String key, TreeView treeView, String[] btns, String treeKey) {
        List<String> ids = new ArrayList<>();
        String json = cache.get(treeKey);
        if (json != null) {
            for (TreeNode top : SerializationUtils.fromJsonString(json, TreeNode.class).getChildren()) {
                flatten(top, ids);
            }
        }
        if (ids.isEmpty()) {
            view.showTipNotification("暂无相关数据。");
            return;
        }
        int step = key.equals(btns[0]) ? -1 : 1;
        int current = ids.indexOf(treeView.getFocusNodeId());
        int next = current < 0 ? (step < 0 ? ids.size() - 1 : 0) : Math.floorMod(current + step, ids.size());
        TreeUtils.checkNode(cache, treeView, ids.get(next));
    }

    private static void flatten(TreeNode node, List<String> ids) {
        ids.add(node.getId());
        node.getChildren().forEach(child -> flatten(child, ids));
    }
}
