// Stand-in for the platform's ListShowParameter: show parameter of a list (or an F7 picker list)
// of the bill form `billFormId`; list and tree filters restrict the rows shown.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private Long useOrgId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() { return billFormId; }

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    public boolean isLookUp() { return lookUp; }

    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }

    public boolean isMultiSelect() { return multiSelect; }

    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    /**
     * Both flags only feed describe here, which prints nofilter unless both stay true; on the
     * platform they hide the list's filter panel and quick filter.
     */
    public void setShowFilter(boolean showFilter) { this.showFilter = showFilter; }

    public void setShowQuickFilter(boolean showQuickFilter) { this.showQuickFilter = showQuickFilter; }

    /** The org whose data the picker shows (recorded). */
    public void setUseOrgId(long useOrgId) { this.useOrgId = useOrgId; }

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    public ListFilterParameter getTreeFilterParameter() { return treeFilterParameter; }

    @Override
    public String describe() {
        return billFormId + " list" + (lookUp ? " lookup" : "") + (multiSelect ? " multi" : "")
                + (showFilter && showQuickFilter ? "" : " nofilter")
                + (listFilterParameter.getQFilters().isEmpty() ? "" : " filter=" + listFilterParameter.getQFilters())
                + (treeFilterParameter.getQFilters().isEmpty() ? "" : " treefilter=" + treeFilterParameter.getQFilters())
                + (useOrgId == null ? "" : " useOrg=" + useOrgId)
                + " show=" + getOpenStyle().getShowType() + " params=" + getCustomParams();
    }
}
