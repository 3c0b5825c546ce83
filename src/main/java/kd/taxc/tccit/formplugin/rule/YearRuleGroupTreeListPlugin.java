/*
 * Serves the tree list of the annual rule groups, giving the base its parent node and the
 * share-plan form that the other rule lists also use.
 */
package kd.taxc.tccit.formplugin.rule;

/**
 * Tree list tccit_year_rule_group: the annual (年报申报项) rule groups under tree node
 * 1928961000000000000, with share plans picked from tccit_sbx_shareplan.
 */
public class YearRuleGroupTreeListPlugin extends AbstractRuleCollectTreeListPlugin {
    public static final Long PARENT_TREE_ID = 1928961000000000000L;

    @Override
    protected String sharePlanFormId() {
        return "tccit_sbx_shareplan";
    }

    @Override
    protected Long getParentTreeId() {
        return PARENT_TREE_ID;
    }
}
