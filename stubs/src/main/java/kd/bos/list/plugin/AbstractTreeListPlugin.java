// Stand-in for the platform's AbstractTreeListPlugin: base of tree list plug-ins; refreshNode
// loads the tree's nodes (plug-ins add tree filters first, then call it).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public TreeListModel getTreeModel() { return ((ListView) getView()).getTreeModel(); }

    public void initTreeToolbar(EventObject e) {}

    public void refreshNode(RefreshNodeEvent e) { ((ListView) getView()).loadTree(); }

    public void treeNodeClick(TreeNodeEvent e) {}
}
