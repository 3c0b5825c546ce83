/*
 * Serves the tree list of the prepayment rule groups, naming the tree node the base lists under
 * and the shared share-plan form.
 */
package kd.taxc.tccit.formplugin.rule;

/**
 * Tree list tccit_yj_rule_group: the prepayment (预缴申报项) rule groups under tree node
 * 1928968000000000000, with share plans picked from tccit_sbx_shareplan.
 */
public class YjRuleGroupTreeListPlugin extends AbstractRuleCollectTreeListPlugin {
    public static final Long PARENT_TREE_ID = 1928968000000000000L;

    @Override
    protected String sharePlanFormId() {
        return "tccit_sbx_shareplan";
    }

    @Override
    protected Long getParentTreeId() {
        return PARENT_TREE_ID;
    }
}
