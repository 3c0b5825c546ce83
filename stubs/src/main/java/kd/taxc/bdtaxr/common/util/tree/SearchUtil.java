// Stand-in for the tax base module's tree search: finds the cached tree nodes (see TreeUtils)
// whose text or data values contain the text, keeps their ids in the page cache ("_resultlist")
// and focuses the first; with none it tells the user.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class SearchUtil {
    /** exact: the text or a data value must equal the searched text instead of containing it. */
    public static void searchMember(String text, boolean exact, IFormView view, IPageCache cache, TreeView tree, String treeKey, List<String> dataKeys) {
        TreeNode root = TreeUtils.getCache(cache, treeKey, TreeNode.class);
        List<String> found = new ArrayList<>();
        collect(root, text, exact, dataKeys, found);
        cache.put("_resultlist", JSON.toJSONString(found));
        if (found.isEmpty()) {
            view.showTipNotification("未找到“" + text + "”。");
            return;
        }
        tree.focusNode(root.getTreeNode(found.get(0)));
    }

    @SuppressWarnings("unchecked")
    private static void collect(TreeNode node, String text, boolean exact, List<String> dataKeys, List<String> found) {
        if (node == null) {
            return;
        }
        List<String> values = new ArrayList<>();
        values.add(node.getText() == null ? "" : node.getText().toLowerCase());
        if (node.getData() instanceof Map) {
            dataKeys.forEach(k -> values.add(String.valueOf(((Map<String, Object>) node.getData()).get(k)).toLowerCase()));
        }
        if (values.stream().anyMatch(v -> exact ? v.equals(text) : v.contains(text))) {
            found.add(node.getId());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> collect(c, text, exact, dataKeys, found));
        }
    }
}
