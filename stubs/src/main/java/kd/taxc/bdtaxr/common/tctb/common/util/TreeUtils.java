// Stand-in for the tax base module's TreeUtils (tctb package): builds a tree from flat nodes (as
// children lists, or shown in a TreeView like kd.taxc.bdtaxr.common.util.tree.TreeUtils), keeps
// objects in a page cache as JSON, and queries orgs (bos_org) by a field's value.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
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
    /** Hangs each node under the node whose id is its parent id; nodes without one are roots. */
    public static List<TreeNode> buildWithChildren(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        nodes.forEach(n -> byId.put(n.getId(), n));
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode n : nodes) {
            TreeNode parent = n.getParentid() == null ? null : byId.get(n.getParentid());
            if (parent != null && parent != n) {
                parent.addChild(n);
            } else {
                roots.add(n);
            }
        }
        return roots;
    }

    public static void putCache(IPageCache cache, String key, Object value) {
        cache.put(key, JSON.toJSONString(value));
    }

    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String json = cache.get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }

    public static void build(TreeView tree, List<TreeNode> nodes, IPageCache cache, boolean openAll) {
        kd.taxc.bdtaxr.common.util.tree.TreeUtils.build(tree, nodes, cache, openAll);
    }

    public static void expand(TreeView tree, IPageCache cache, int level) {
        kd.taxc.bdtaxr.common.util.tree.TreeUtils.expand(tree, cache, level);
    }

    public static QFilter convertParam(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    public static DynamicObjectCollection queryOrgListByCondition(QFilter filter) {
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[] {filter});
    }
}
