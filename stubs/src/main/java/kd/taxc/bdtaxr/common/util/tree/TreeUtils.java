// Stand-in for the tax base module's tree helper of left-hand org and scheme trees: builds a
// TreeView from flat nodes and keeps the whole tree (root) as JSON in the page cache under the
// tree's key, from which nodes are looked up, focused and expanded. A built tree is printed.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {
    /** All orgs (bos_org: id, number, name). */
    public static DynamicObjectCollection getOrgLists() {
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[0], "number");
    }

    /** Links the nodes by parent id under the node whose parent is blank, shows it and caches it. */
    public static void build(TreeView tree, List<TreeNode> nodes, IPageCache cache, boolean openAll) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        nodes.forEach(n -> {
            n.setIsOpened(openAll);
            byId.put(n.getId(), n);
        });
        TreeNode root = null;
        for (TreeNode n : nodes) {
            TreeNode parent = n.getParentid() == null ? null : byId.get(n.getParentid());
            if (parent != null) {
                parent.addChild(n);
            } else if (root == null) {
                root = n;
            }
        }
        if (root != null) {
            tree.addNode(root);
            cache.put(tree.getKey(), JSON.toJSONString(root));
            kd.bos.mvc.form.FormView.print("tree " + tree.getKey() + ": " + shown(root));
        }
    }

    private static String shown(TreeNode n) {
        StringBuilder b = new StringBuilder(n.toString());
        if (n.getChildren() != null) {
            b.append(" [");
            n.getChildren().forEach(c -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ", ").append(shown(c)));
            b.append(']');
        }
        return b.toString();
    }

    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String json = cache.get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }

    /** The cached node of the id, or null. */
    public static TreeNode getTreeNode(IPageCache cache, TreeView tree, String id) {
        TreeNode root = getCache(cache, tree.getKey(), TreeNode.class);
        return root == null || id == null ? null : root.getTreeNode(id);
    }

    /** Opens the nodes down to the level (the root is level 0). */
    public static void expand(TreeView tree, IPageCache cache, int level) {
        TreeNode root = getCache(cache, tree.getKey(), TreeNode.class);
        if (root != null) {
            open(root, level);
            cache.put(tree.getKey(), JSON.toJSONString(root));
        }
    }

    private static void open(TreeNode node, int level) {
        node.setIsOpened(true);
        if (level > 0 && node.getChildren() != null) {
            node.getChildren().forEach(c -> open(c, level - 1));
        }
    }

    /** Focuses the node of the id (the node chosen before, after a refused click). */
    public static void checkNode(IPageCache cache, TreeView tree, String id) {
        TreeNode node = getTreeNode(cache, tree, id);
        if (node != null) {
            tree.focusNode(node);
        }
    }
}
