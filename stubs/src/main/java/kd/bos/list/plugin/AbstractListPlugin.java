// Stand-in for the platform's AbstractListPlugin: base of list plug-ins; list hooks run by
// kd.bos.mvc.list.ListView.
package kd.bos.list.plugin;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    private ListView list() { return (ListView) getView(); }

    public ListSelectedRowCollection getSelectedRows() { return list().getSelectedRows(); }

    public List<Long> getSelectedMainOrgIds() { return list().getSelectedMainOrgIds(); }

    public ControlFilters getControlFilters() { return list().getControlFilters(); }

    public void setFilter(SetFilterEvent e) {}

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {}

    public void billListHyperLinkClick(HyperLinkClickArgs args) {}

    public void filterContainerInit(FilterContainerInitArgs args) {}

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {}
}
