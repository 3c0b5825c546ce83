// Stand-in for the platform's TreeView: a tree of TreeNodes with a focus node (printed when a
// plug-in sets it); a node click (runner) fires the tree node click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focusNode;

    public void addTreeNodeClickListener(TreeNodeClickListener l) { listen("treenode", l); }

    public void addNode(TreeNode node) { nodes.add(node); }

    public void deleteAllNodes() { nodes.clear(); }

    public void focusNode(TreeNode node) {
        focusNode = node;
        kd.bos.mvc.form.FormView.print("focus " + key + ": " + node);
    }

    /** The node with this id among the added nodes and their children, or null. */
    public TreeNode findNode(String id) {
        for (TreeNode n : nodes) {
            TreeNode f = id.equals(n.getId()) ? n : n.getTreeNode(id, 100);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Runner: a click on node `nodeId`; it becomes the focus node. */
    public void fireTreeNodeClick(String nodeId) {
        TreeNode n = findNode(nodeId);
        if (n != null) {
            focusNode = n;
        }
        for (TreeNodeClickListener l : this.<TreeNodeClickListener>listeners("treenode")) {
            l.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }
}
