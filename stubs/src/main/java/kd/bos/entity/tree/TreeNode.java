// Stand-in for the platform's TreeNode: a node of a tree view (id, parent id, text, children).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private String type;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isOpened = isOpened;
    }

    public String getParentid() { return parentid; }

    public void setParentid(String parentid) { this.parentid = parentid; }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public Object getData() { return data; }

    public void setData(Map<String, String> data) { this.data = data; }

    public List<TreeNode> getChildren() { return children; }

    public void setChildren(List<TreeNode> children) { this.children = children; }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or a descendant with this id, searched down to any depth. */
    public TreeNode getTreeNode(String nodeId) { return getTreeNode(nodeId, Integer.MAX_VALUE); }

    /** This node or a descendant with this id, at most `depth` levels below; null if none. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode c : children) {
                TreeNode f = c.getTreeNode(nodeId, depth - 1);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public String toString() { return id + ":" + text; }
}
