/*
 * Serves the tree list of the book rule groups, giving the base class a fixed parent node and the
 * share-plan form to pick from.
 */
package kd.taxc.tccit.formplugin.rule;

/**
 * Tree list tccit_book_rule_group: the tax-book item (台账项目) rule groups under tree node
 * 1928972000000000000, with share plans picked from tccit_sbx_shareplan.
 */
public class BookRuleGroupTreeListPlugin extends AbstractRuleCollectTreeListPlugin {
    public static final Long PARENT_TREE_ID = 1928972000000000000L;

    @Override
    protected String sharePlanFormId() {
        return "tccit_sbx_shareplan";
    }

    @Override
    protected Long getParentTreeId() {
        return PARENT_TREE_ID;
    }
}
