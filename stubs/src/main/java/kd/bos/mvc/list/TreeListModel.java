// Stand-in for the platform's TreeListModel: the tree of a tree list. Its nodes are rows of the
// node entity ("list"."tree" metadata, see kd.bos.form.FormMetadataCache) that pass the tree
// filters, hung under their parent node, else under the root; the current node restricts the
// list to rows whose tree field holds it (none for the root).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeListModel {
    private final String entity;
    private final String parentField;
    private final String textField;
    private final String listField;
    private final TreeNode root;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new LinkedHashMap<>();
    private Object currentNodeId;

    public TreeListModel(JSONObject tree) {
        entity = tree.getString("entity");
        parentField = tree.getString("parent") != null ? tree.getString("parent") : "parent";
        textField = tree.getString("text") != null ? tree.getString("text") : "name";
        listField = tree.getString("field") != null ? tree.getString("field") : "group";
        root = new TreeNode(null, tree.getString("root") != null ? tree.getString("root") : "0",
                tree.getString("rootText") != null ? tree.getString("rootText") : "All", true);
        currentNodeId = root.getId();
    }

    public List<QFilter> getTreeFilter() { return treeFilter; }

    public Map<String, Object> getQueryParas() { return queryParas; }

    public TreeNode getRoot() { return root; }

    public Object getCurrentNodeId() { return currentNodeId; }

    public void setCurrentNodeId(Object id) { currentNodeId = id; }

    public boolean isRootCurrent() { return root.getId().equals(String.valueOf(currentNodeId)); }

    /** The list filter of the current node, or null at the root. */
    public QFilter getNodeFilter() {
        if (isRootCurrent()) {
            return null;
        }
        String id = String.valueOf(currentNodeId);
        return new QFilter(listField, "=", id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id);
    }

    private static String idOf(Object v) {
        Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return id == null ? null : String.valueOf(id);
    }

    /** Loads the nodes under the root. */
    public void loadNodes() {
        root.setChildren(null);
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        Object order = queryParas.get("order");
        for (DynamicObject r : QueryServiceHelper.query(entity, "id," + parentField + "," + textField,
                treeFilter.toArray(new QFilter[0]), order == null ? null : order.toString())) {
            TreeNode n = new TreeNode(idOf(r.get(parentField)), idOf(r.get("id")), r.getString(textField), false);
            byId.put(n.getId(), n);
        }
        for (TreeNode n : byId.values()) {
            TreeNode p = n.getParentid() == null ? null : byId.get(n.getParentid());
            (p != null ? p : root).addChild(n);
        }
        List<String> shown = new ArrayList<>();
        byId.values().forEach(n -> shown.add(n.toString()));
        // The platform's TreeListModel writes nothing to the console; this stub prints the loaded
        // tree on every load.
        kd.bos.mvc.form.FormView.print("tree: " + root + " " + shown);
    }
}
