// Stand-in for the tax base library's org helper: the org tree from bos_org, an org's status and the default org view.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtils {

    public static final String BOS_ORG = "bos_org";

    /** the id of the tree's root, which holds the top orgs and is no org itself */
    public static final String ROOT_ID = "root";

    /** the one org view the store knows: the orgs' parent links */
    public static final long DEFAULT_VIEW_ID = 1L;

    /**
     * Fills the tree with the enabled orgs by their parent links, ordered by number, and keeps the tree in the page
     * cache as JSON under the tree's key: a root (id "root") whose children are the orgs without an enabled parent.
     */
    public static void buildOrgTree(IFormView view, TreeView treeView, IPageCache cache) {
        DynamicObjectCollection orgs = QueryServiceHelper.query(BOS_ORG, "id,number,name,parent.id as parentid",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number");
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject org : orgs) {
            String id = org.getString("id");
            nodes.put(id, new TreeNode(org.getString("parentid"), id, org.getString("name")));
        }
        TreeNode root = new TreeNode(null, ROOT_ID, "");
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null) {
                node.setParentid(ROOT_ID);
                root.addChild(node);
            } else {
                parent.addChild(node);
            }
        }
        root.getChildren().forEach(treeView::addNode);
        cache.put(treeView.getKey(), SerializationUtils.toJsonString(root));
        if (root.getChildren().isEmpty() && view != null) {
            view.showTipNotification("暂无相关数据。");
        }
    }

    /** The org's status, or null for no such org. */
    public static String getOrgStatusById(String orgId) {
        if (orgId == null || orgId.trim().isEmpty()) {
            return null;
        }
        DynamicObject org = QueryServiceHelper.queryOne(BOS_ORG, "status", new QFilter[]{new QFilter("id", "=", Long.parseLong(orgId.trim()))});
        return org == null ? null : org.getString("status");
    }

    public static long getLocalDefaultViewId() {
        return DEFAULT_VIEW_ID;
    }
}
