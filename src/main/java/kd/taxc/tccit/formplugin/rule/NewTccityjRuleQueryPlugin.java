/*
 * Builds a tree of item nodes from the year-item and discount-item tables, labels each node with
 * how many rules of the current org fall under its leaf items, and fills the entity grid with the
 * rules of the selected node. getNodeList walks each top-level item down to its leaves with
 * searchAllLeaf and stores in the page cache every node's leaf id list under the node id, the four
 * per-type totals and a node-id-to-type map. refreshRules, click and getNodeListCache read those
 * entries back, so getNodeList must run first, which afterCreateNewData does through createTree.
 * getrules is the single query path for rules, joining the org's private rules with rules shared
 * to it through share plans. The page cache key currentnode carries the selected node between tree
 * clicks, org or showdisable changes and the refresh operation.
 */
package kd.taxc.tccit.formplugin.rule;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

/**
 * 优惠事项、折旧、利润规则维护
 */
public class NewTccityjRuleQueryPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
	/**
	 * Keys of the card panel, image and flex controls; registerListener subscribes to their
	 * clicks, and click opens a rule form only when one of these keys is the source.
	 */
	private static Set<String> profigsKeys = Sets.newHashSet("cardflexpanelap12", "cardflexpanelap22", "cardentryflexpanelap42", "cardentryflexpanelap2", "cardflexpanelap4", "image",
			"cardentryflexpanelap32", "cardflexpanelap32", "cardentryflexpanelap52", "flex");
	/**
	 * Model field for the show-disabled toggle; when it is false, getrules adds an enable = "1"
	 * condition, so disabled rules are neither counted in the tree nor listed in the grid.
	 */
	private static final String SHOWDISABLE = "showdisable";
	/**
	 * Model field holding the organisation; every rule query is scoped to its id, and when it is
	 * null getrules returns an empty collection.
	 */
	private static final String ORG = "org";

	/**
	 * Subscribes clicks for the toolbar and every card key, and sends node clicks of treeviewap to
	 * treeNodeClick; click acts only on the card keys.
	 */
	@Override
	public void registerListener(EventObject e) {
		addClickListeners("toolbarap");
		addClickListeners(profigsKeys.toArray(new String[0]));
		TreeView treeView = this.getView().getControl("treeviewap");
		treeView.addTreeNodeClickListener(this);
	}

	/**
	 * Runs for a new page. It sets the org to the default org id, reads it back from the model as
	 * the referenced object, and builds the tree with disabled rules hidden. That build also fills
	 * the page cache that every other handler reads.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.getModel().setValue(ORG, PermissionUtils.getDefaultOrgId());
		DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
		this.createTree(org, false);
	}

	/**
	 * Full build. getNodeList queries the items, walks them to their leaves and writes all leaf
	 * lists, totals and the type map to the page cache before the tree control is filled.
	 */
	private void createTree(DynamicObject org, boolean showdisable) {
		List<TreeNode> nodeList = this.getNodeList(org, showdisable);
		TreeView treeView = this.getView().getControl("treeviewap");
		IPageCache cache = this.getPageCache();
		TreeUtils.build(treeView, nodeList, cache, false);
		TreeUtils.expand(treeView, cache, 1);
		// Root "0" is the first node of getNodeList, so the root is focused, shown and cached.
		treeView.focusNode(nodeList.get(0));
		this.refreshRules("0");
		// Storing "0" means a later org change or refresh reloads the all-rules view until a node
		// is clicked.
		this.getPageCache().put("currentnode", nodeList.get(0).getId());
	}

	/**
	 * Rebuilds only the counts. getNodeListCache recounts rules for the current org and toggle but
	 * takes its node set from leaf lists already cached, so createTree must have run earlier on
	 * this page.
	 */
	private void createTreeCache(DynamicObject org, boolean showdisable, String currentnode) {
		TreeView treeView = (TreeView) getView().getControl("treeviewap");
		List<TreeNode> nodeList = this.getNodeListCache(org, showdisable);
		// Starts as an empty node. If no node id equals currentnode, including when currentnode is
		// null, this empty node is the one that gets focused.
		TreeNode foucsnode = new TreeNode();
		for (TreeNode node : nodeList) {
			if (node.getId().equals(currentnode)) {
				foucsnode = node;
			}
		}
		IPageCache cache = this.getPageCache();
		TreeUtils.build(treeView, nodeList, cache, false);
		TreeUtils.expand(treeView, cache, 1);
		treeView.focusNode(foucsnode);
	}

	/**
	 * Records the clicked id as currentnode, so org changes, the refresh operation and card clicks
	 * know which node is selected, then reloads the grid for it.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(source.getKey(), "treeviewap")) {
			String id = (String) evt.getNodeId();
			this.getPageCache().put("currentnode", id);
			this.refreshRules(id);
		}
	}

	/**
	 * Reads the toggle before checking which property changed. Only org and showdisable changes
	 * recount the tree and reload the grid for the stored node; other properties are ignored.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		Boolean showdisable = (Boolean) this.getModel().getValue(SHOWDISABLE);
		String name = e.getProperty().getName();
		if (ORG.equals(name) || SHOWDISABLE.equals(name)) {
			DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
			String currentnode = this.getPageCache().get("currentnode");
			this.createTreeCache(org, showdisable, currentnode);
			this.refreshRules(currentnode);
		}
	}

	/**
	 * The refresh operation does the same recount and reload as an org or toggle change, keeping
	 * the selected node instead of going back to the root.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if (afterDoOperationEventArgs.getOperateKey().equals("refresh")) {
			Boolean showdisable = (Boolean) this.getModel().getValue(SHOWDISABLE);
			DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
			String currentnode = this.getPageCache().get("currentnode");
			this.createTreeCache(org, showdisable, currentnode);
			this.refreshRules(currentnode);
		}
	}

	/**
	 * Node "0" lists the rules under all four cached per-type totals. Any other node looks up its
	 * type in the cached typemap and lists the rules under its own cached leaf list.
	 */
	private void refreshRules(String number) {
		Boolean showdisable = (Boolean) this.getModel().getValue(SHOWDISABLE);
		// Read for every node but used only in the non-root branch, where it holds the leaf ids
		// that getNodeList cached under this node's id.
		String schildlist = this.getPageCache().get(number);
		if (number.equals("0")) {
            String profitstjosn = this.getPageCache().get("profitslist");
            String accelistjosn = this.getPageCache().get("accelist");
            String yhxmlistjosn = this.getPageCache().get("yhxmlist");
            String nstzlistjosn = this.getPageCache().get("nstzlist");
            List<Long> profitst = SerializationUtils.fromJsonStringToList(profitstjosn, Long.class);
            List<Long> accelist = SerializationUtils.fromJsonStringToList(accelistjosn, Long.class);
            List<Long> yhxmlist = SerializationUtils.fromJsonStringToList(yhxmlistjosn, Long.class);
            List<Long> nstzlist = SerializationUtils.fromJsonStringToList(nstzlistjosn, Long.class);
            this.loadyjAllCard(profitst, accelist, yhxmlist, nstzlist, showdisable);
        }

		else {
			String map = this.getPageCache().get("typemap");
            // typemap is the id-to-type map that getNodeList serialized; the root id "0" is not in
            // it, which is why the root takes the branch above.
            Map<String,String> currenttypes = (Map<String,String>) SerializationUtils.fromJsonString(map,Map.class);
            String currenttype = currenttypes.get(number);
            List<Long> list = SerializationUtils.fromJsonStringToList(schildlist, Long.class);
            this.loadCard(list, showdisable, currenttype);
        }
	}

    /**
     * Clears the grid, then appends rows in a fixed order: profits rules, then yhxm, then acce,
     * then nstz. Each group reads its own name column for the type cell.
     */
    private void loadyjAllCard(List<Long> profitslist, List<Long> accelist, List<Long> yhxmlist, List<Long> nstzlist, boolean showdisable) {
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
        this.getModel().deleteEntryData("entity");
        // deleteEntryData has already run, so a form without an entity entry ends with the clear
        // and nothing loaded.
        if (this.getModel().getDataEntityType().getProperty("entity") != null) {
            DynamicObjectCollection profitsrules = getrules(profitslist, org, showdisable, "profits");
            // Rows are created and filled between beginInit and endInit, and updateView then sends
            // the rebuilt entry to the client.
            this.getModel().beginInit();
            for (DynamicObject rule : profitsrules) {
                int row = this.getModel().createNewEntryRow("entity");
                this.getModel().setValue("ruleid", rule.get("id"), row);
                this.getModel().setValue("rulename", rule.get("name"), row);
                this.getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
                this.getModel().setValue("type", rule.getString("item.name"), row);
                this.getModel().setValue("profitsenable", rule.get("enable"), row);
                this.getModel().setValue("ruletype", rule.get("ruletype"), row);
                // The colour and icon are set through a client call per row, so it needs the index
                // of the row just created.
                this.setBackgroundAndImage(row, rule.getString("ruletype"));
            }
            DynamicObjectCollection yhxmrules = getrules(yhxmlist, org, showdisable, "yhxm");
            for (DynamicObject rule : yhxmrules) {
                int row = this.getModel().createNewEntryRow("entity");
                this.getModel().setValue("ruleid", rule.get("id"), row);
                this.getModel().setValue("rulename", rule.get("name"), row);
                this.getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
                this.getModel().setValue("type", rule.getString("itemchoicename.name"), row);
                this.getModel().setValue("profitsenable", rule.get("enable"), row);
                this.getModel().setValue("ruletype", rule.get("ruletype"), row);
                this.setBackgroundAndImage(row, rule.getString("ruletype"));
            }
            DynamicObjectCollection accerules = getrules(accelist, org, showdisable, "acce");
            for (DynamicObject rule : accerules) {
                int row = this.getModel().createNewEntryRow("entity");
                this.getModel().setValue("ruleid", rule.get("id"), row);
                this.getModel().setValue("rulename", rule.get("name"), row);
                this.getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
                this.getModel().setValue("type", rule.getString("depreciatetype.name"), row);
                this.getModel().setValue("profitsenable", rule.get("enable"), row);
                this.getModel().setValue("ruletype", rule.get("ruletype"), row);
                this.setBackgroundAndImage(row, rule.getString("ruletype"));
            }
            // nstz rules come from the last branch of getrules, the other-rule table, and show
            // their item name like profits rules do.
            DynamicObjectCollection nstzrules = getrules(nstzlist, org, showdisable, "nstz");
            for (DynamicObject rule : nstzrules) {
                int row = this.getModel().createNewEntryRow("entity");
                this.getModel().setValue("ruleid", rule.get("id"), row);
                this.getModel().setValue("rulename", rule.get("name"), row);
                this.getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
                this.getModel().setValue("type", rule.getString("item.name"), row);
                this.getModel().setValue("profitsenable", rule.get("enable"), row);
                this.getModel().setValue("ruletype", rule.get("ruletype"), row);
                this.setBackgroundAndImage(row, rule.getString("ruletype"));
            }
            this.getModel().endInit();
            this.getView().updateView("entity");
        }
    }

	/**
	 * Lists the rules of one type whose item field is in the given leaf ids; type selects both the
	 * rule table in getrules and the column shown as type.
	 */
	private void loadCard(List<Long> number, boolean showdisable,String type) {
		DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
		DynamicObject query = null;
		this.getModel().deleteEntryData("entity");
		if (this.getModel().getDataEntityType().getProperty("entity") != null) {
			DynamicObjectCollection rules = getrules(number, org, showdisable, type);
            this.getModel().beginInit();
            for (DynamicObject rule : rules) {
				int row = this.getModel().createNewEntryRow("entity");
				this.getModel().setValue("ruleid", rule.get("id"), row);
				this.getModel().setValue("rulename", rule.get("name"), row);
				this.getModel().setValue("rulemodifydate", rule.get("modifytime"), row);
                String projname = "";
                // profits and nstz rules name their item through item, acce through
                // depreciatetype, and every other type through itemchoicename.
                if (type.equals("profits") || type.equals("nstz")) {
                    projname = rule.getString("item.name");
                } else if (type.equals("acce")) {
                    projname = rule.getString("depreciatetype.name");
                } else {
                    projname = rule.getString("itemchoicename.name");
                }
                this.getModel().setValue("type", projname, row);
				this.getModel().setValue("profitsenable", rule.get("enable"), row);
				this.getModel().setValue("ruletype", rule.get("ruletype"), row);
				this.setBackgroundAndImage(row, rule.getString("ruletype"));
			}
			this.getModel().endInit();
			this.getView().updateView("entity");
		}

	}


	/**
	 * Queries one rule table chosen by type. profits, acce and yhxm each have their own table, and
	 * every other type, including nstz and yjother, uses the other-rule table. A null item list
	 * adds no item condition, which the tree uses to count all rules at once. A null org skips all
	 * queries and returns an empty collection.
	 */
	private static DynamicObjectCollection getrules(List<Long> number, DynamicObject org, boolean showdisable,String type) {
        DynamicObjectCollection rules = new DynamicObjectCollection();
        ArrayList<Long> ruleids = new ArrayList<>();
        if (null != org) {
            if (type.equals("profits")) {
                // Ids of profits rules named in share plans that list this org; these join the
                // org's own private rules in the result.
                DynamicObjectCollection sharingRules = getSbxSharePlan(org, "profits");
                for (DynamicObject sharingRule : sharingRules) {
                    Long ruleid = sharingRule.getLong("ruleid");
                    ruleids.add(ruleid);
                }
                QFilter qFilter3 = new QFilter("org", "=", org.get("id"));
                QFilter qFilter4 = new QFilter("ruletype", "=", "private");
                // Example: number [13, 14] keeps only rules whose item is 13 or 14; number null
                // uses 1=1, so every item passes.
                QFilter qFilter5 = number != null ? new QFilter("item", "in", number) : QFilter.of("1=1");
                QFilter qFilter6 = showdisable ? QFilter.of("1=1") : new QFilter("enable", "=", "1");
                QFilter qFilter7 = new QFilter("id", "in", ruleids);
                // Built as org and private and item and enable, or shared id, with the item and
                // enable conditions appended again after the or, so they appear on both sides of
                // it.
                QFilter[] enalbefilter = {qFilter3.and(qFilter4).and(qFilter5).and(qFilter6).or(qFilter7).and(qFilter5).and(qFilter6)};
                DynamicObjectCollection rule = QueryServiceHelper.query("tccit_profits_rule", "id,enable,ruletype,name,modifytime,item,item.name", enalbefilter);
                rules.addAll(rule);
            }

            else if (type.equals("acce")) {
                // Share plans record depreciation rules under type depreciate, not acce.
                DynamicObjectCollection sharingRules = getSbxSharePlan(org, "depreciate");
                for (DynamicObject sharingRule : sharingRules) {
                    Long ruleid = sharingRule.getLong("ruleid");
                    ruleids.add(ruleid);
                }
                QFilter qFilter3 = new QFilter("org", "=", org.get("id"));
                QFilter qFilter4 = new QFilter("ruletype", "=", "private");
                QFilter qFilter5 = number != null ? new QFilter("depreciatetype", "in", number) : QFilter.of("1=1");
                QFilter qFilter6 = showdisable ? QFilter.of("1=1") : new QFilter("enable", "=", "1");
                QFilter qFilter7 = new QFilter("id", "in", ruleids);
                QFilter[] enalbefilter = {qFilter3.and(qFilter4).and(qFilter5).and(qFilter6).or(qFilter7).and(qFilter5).and(qFilter6)};
                DynamicObjectCollection rule = QueryServiceHelper.query("tccit_depreciate_rule", "id,enable,ruletype,name,modifytime,depreciatetype,depreciatetype.name", enalbefilter);
                rules.addAll(rule);
            }

            else if (type.equals("yhxm")) {
                // Preferential item rules are looked up in share plans under type income.
                DynamicObjectCollection sharingRules = getSbxSharePlan(org, "income");
                for (DynamicObject sharingRule : sharingRules) {
                    Long ruleid = sharingRule.getLong("ruleid");
                    ruleids.add(ruleid);
                }
                QFilter qFilter3 = new QFilter("org", "=", org.get("id"));
                QFilter qFilter4 = new QFilter("ruletype", "=", "private");
                QFilter qFilter5 = number != null ? new QFilter("itemchoicename", "in", number) : QFilter.of("1=1");
                QFilter qFilter6 = showdisable ? QFilter.of("1=1") : new QFilter("enable", "=", "1");
                QFilter qFilter7 = new QFilter("id", "in", ruleids);
                QFilter[] enalbefilter = {qFilter3.and(qFilter4).and(qFilter5).and(qFilter6).or(qFilter7).and(qFilter5).and(qFilter6)};
                DynamicObjectCollection rule = QueryServiceHelper.query("tccit_preferential_item", "id,enable,ruletype,name,modifytime,itemchoicename,itemchoicename.name", enalbefilter);
                rules.addAll(rule);
            }

            else {
                // Every remaining type, nstz included, reads share plans of type yjother and
                // queries the other-rule table.
                DynamicObjectCollection sharingRules = getSbxSharePlan(org, "yjother");
                for (DynamicObject sharingRule : sharingRules) {
                    Long ruleid = sharingRule.getLong("ruleid");
                    ruleids.add(ruleid);
                }
                QFilter qFilter3 = new QFilter("org", "=", org.get("id"));
                QFilter qFilter4 = new QFilter("ruletype", "=", "private");
                QFilter qFilter5 = number != null ? new QFilter("item", "in", number) : QFilter.of("1=1");
                QFilter qFilter6 = showdisable ? QFilter.of("1=1") : new QFilter("enable", "=", "1");
                QFilter qFilter7 = new QFilter("id", "in", ruleids);
                QFilter[] enalbefilter = {qFilter3.and(qFilter4).and(qFilter5).and(qFilter6).or(qFilter7).and(qFilter5).and(qFilter6)};
                DynamicObjectCollection rule = QueryServiceHelper.query("tccit_other_rule", "id,enable,ruletype,name,modifytime,item,item.name", enalbefilter);
                rules.addAll(rule);
            }
        }
        return rules;
    }

	/**
	 * Returns one row per shared rule of the given share type in plans whose org entries include
	 * this org, with the rule id as ruleid. The group and type columns are selected, but callers
	 * here read only ruleid.
	 */
	private static DynamicObjectCollection getSbxSharePlan(DynamicObject org, String type) {
		List<QFilter> sbxPlanQfilters = Lists.newArrayList(
				new QFilter("orgentity.org", "=", org.get("id")).and(new QFilter("ruleentity.type", "=", type)));
		return QueryServiceHelper.query("tccit_sbx_shareplan",
				"ruleentity.rule as ruleid, ruleentity.rule.group as groupid,ruleentity.type as type",
				sbxPlanQfilters.toArray(new QFilter[0]));
	}

	/**
	 * Sends per-row display properties to the entity grid on the client. Private rules get one
	 * background colour and icon; every other rule type gets the other pair.
	 */
	private void setBackgroundAndImage(int row, String ruletype) {
		Map<String, Object> propertiesMap = new HashMap<>(16);
		Map<String, Object> pmap = new HashMap<>(16);
		if ("private".equals(ruletype)) {
			propertiesMap.put("bc", "#FFF2E9");
			propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
		} else {
			propertiesMap.put("bc", "#E7F0FF");
			propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
		}
		// The same property map is applied under both the currentflex and currentimage keys for
		// the row.
		pmap.put("currentflex", propertiesMap);
		pmap.put("currentimage", propertiesMap);
		ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		client.invokeControlMethod("entity", "setCustomProperties", new Object[] { row, pmap });
	}

	/**
	 * Handles only the card keys. The first selected grid row gives the rule id to edit; with no
	 * selection the id is null, so openRuleForm opens a new rule.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (profigsKeys.contains(key)) {
			EntryGrid itemsEntity = (EntryGrid) this.getControl("entity");
			int[] selectRows = itemsEntity.getSelectRows();
			Object pkid = selectRows.length > 0 ? this.getModel().getValue("ruleid", selectRows[0]) : null;
			if (key.contains("profits") && !"flex".equals(key)) {
				pkid = null;
			}
            // The form to open follows the selected node: its cached type for a normal node, or a
            // lookup of the id across the tables for the root, which lists rules of every type.
            String currentnode = this.getPageCache().get("currentnode");
            String map = this.getPageCache().get("typemap");
            Map<String,String> currenttypes = (Map<String,String>) SerializationUtils.fromJsonString(map,Map.class);
            String currenttype = currenttypes.get(currentnode);
            // Root lookup order is profits, depreciation, preferential item; an id found in none
            // of them opens the other-rule form, which is where nstz rules are stored.
            if(currentnode.equals("0")){
                if (QueryServiceHelper.exists("tccit_profits_rule", pkid)) {
                    this.openRuleForm("tccit_profits_rule", pkid);
                } else if (QueryServiceHelper.exists("tccit_depreciate_rule", pkid)) {
                    this.openRuleForm("tccit_depreciate_rule", pkid);
                } else if(QueryServiceHelper.exists("tccit_preferential_item", pkid)){
                    this.openRuleForm("tccit_preferential_item", pkid);
                }else{
                    this.openRuleForm("tccit_other_rule", pkid);
                }
            }else{
                // Node types map to forms the same way getrules maps them to tables, so nstz nodes
                // open the other-rule form.
                if(currenttype.equals("profits")){
                    this.openRuleForm("tccit_profits_rule", pkid);
                }else if(currenttype.equals("acce")){
                    this.openRuleForm("tccit_depreciate_rule", pkid);
                }else if(currenttype.equals("yhxm")){
                    this.openRuleForm("tccit_preferential_item", pkid);
                }else{
                    this.openRuleForm("tccit_other_rule", pkid);
                }
            }
        }
    }

    /**
     * Opens the rule form in a new main tab, as a new bill when pkid is null and in edit mode on
     * that id otherwise. pkid and this page's own ruletype custom parameter are passed on. The
     * close callback uses formId as its action id.
     */
    private void openRuleForm(String formId, Object pkid) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("pkid", pkid);
        customParams.put("ruletype", this.getView().getFormShowParameter().getCustomParams().get("ruletype"));
        showParameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

	/**
	 * Returns the leaf ids under currentid, or currentid itself when it has no children, and
	 * caches each descendant's leaf list under its id. Example: node 10 with a leaf child 11 and a
	 * child 12 whose children 13 and 14 are leaves returns [11, 13, 14]. It caches 11 as [11], 12
	 * as [13, 14], 13 as [13] and 14 as [14]; node 10 itself is cached by the caller.
	 */
	private List<Long> searchAllLeaf(Long currentid,String projtype) {
        QFilter filter1 = new QFilter("subtable.parentid", "=", currentid);
        QFilter filter2 = new QFilter("type", "=", projtype);
        ArrayList<Long> leaflist = new ArrayList<>();
        DynamicObjectCollection dcs1 = null;
		// acce, profits and nstz items are read from the year-item table and every other type from
		// the discount-item table; children match on parent id and on the same type.
		if(projtype.equals("acce") || projtype.equals("profits") || projtype.equals("nstz")){
			dcs1 = QueryServiceHelper.query("tpo_tccit_yearitems", "subtable.id as id" ,new QFilter[]{filter1,filter2});
		}else{
			dcs1 = QueryServiceHelper.query("tpo_discount_items", "subtable.id as id" ,new QFilter[]{filter1,filter2});
		}
        // With no children the node is a leaf and stands for itself.
        if(dcs1.isEmpty()){
            leaflist.add(currentid);
        }else{
            for(DynamicObject child:dcs1){
                Long childid = Long.parseLong(child.getString("id"));
                List<Long> curentchildlist = searchAllLeaf(childid,projtype);
                String schildlist = SerializationUtils.toJsonString(curentchildlist);
                // This cache entry under the child id is what later lets getNodeList show the
                // child as a tree node and lets refreshRules list its rules.
                this.getPageCache().put(child.getString("id"),schildlist);
				// A child whose leaf list has one entry is added by that entry.
				if(1 == curentchildlist.size()){
					leaflist.addAll(curentchildlist);
				}else{
					// Calls the search again for this child, which repeats its queries and
					// rewrites its descendants' cache entries, and adds the same leaf ids.
					leaflist.addAll(searchAllLeaf(childid,projtype));
				}
            }
        }
		return leaflist;
	}

	/**
	 * Builds the tree nodes under a synthetic root "0" and fills the page cache with a leaf list
	 * per node id, the four per-type totals and the typemap. For each type it walks the top-level
	 * items (parent id 0) with searchAllLeaf. It then counts, for each cached node, the rules
	 * whose item falls in that node's leaf list.
	 */
	public List<TreeNode> getNodeList(DynamicObject org, boolean showdisable) {
        List<TreeNode> nodeList = new ArrayList<>();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        HashMap<String, String> typemap = new HashMap<>();
        long sumchild = 0;
        TreeNode root = new TreeNode();
        root.setId("0");
        nodeList.add(root);

		QFilter pfilter1 = new QFilter("subtable.typecopy", "in", "profits");
		QFilter pfilter2 = new QFilter("subtable.parentid", "=", 0L);
		// Every profits row, used below to build nodes; the next query keeps only the top-level
		// rows that start the leaf walks.
		DynamicObjectCollection res1 = QueryServiceHelper.query("tpo_tccit_yearitems", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid" ,new QFilter[]{pfilter1});
		DynamicObjectCollection profits = QueryServiceHelper.query("tpo_tccit_yearitems", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid" ,new QFilter[]{pfilter1, pfilter2});
		List<Long> profitslist = new ArrayList<>();
		for(DynamicObject profit:profits){
			String profitsId = profit.getString("id");
			String profitsprojtype = profit.getString("type");
			List<Long> rootlist = searchAllLeaf(Long.parseLong(profitsId),profitsprojtype);
			profitslist.addAll(rootlist);
			String profitschildlist = SerializationUtils.toJsonString(rootlist);
			// Top-level nodes are cached here because searchAllLeaf caches only the children it
			// visits.
			this.getPageCache().put(profitsId,profitschildlist);
		}
		String profitschildlist = SerializationUtils.toJsonString(profitslist);
		this.getPageCache().put("profitslist", profitschildlist);

        // Discount items are limited to these two item set numbers.
        QFilter filter1 = (new QFilter("number", "=", "2021_discount_items")).or("number", "=", "2021_discount_items_hdzs");
        QFilter filter2 = new QFilter("subtable.typecopy", "in", "yhxm");
		QFilter filter3 = new QFilter("subtable.parentid", "=", 0L);
        DynamicObjectCollection res2 = QueryServiceHelper.query("tpo_discount_items", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid",
                new QFilter[]{filter1, filter2});
		DynamicObjectCollection yhxms = QueryServiceHelper.query("tpo_discount_items", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid",
				new QFilter[]{filter1, filter2, filter3});
		List<Long> ids = new ArrayList<>();
		for(DynamicObject yhxm:yhxms){
			String yhxmId = yhxm.getString("id");
			String yhxmtype = yhxm.getString("type");
			List<Long> yhxmrlist = searchAllLeaf(Long.parseLong(yhxmId),yhxmtype);
			ids.addAll(yhxmrlist);
			String yhxmschildlist = SerializationUtils.toJsonString(yhxmrlist);
			this.getPageCache().put(yhxmId,yhxmschildlist);
		}
		String yhxmschildlist = SerializationUtils.toJsonString(ids);
		this.getPageCache().put("yhxmlist",yhxmschildlist);

		QFilter afilter1 = new QFilter("subtable.typecopy", "in", "acce");
		QFilter afilter2 = new QFilter("subtable.parentid", "=", 0L);
		DynamicObjectCollection res3 = QueryServiceHelper.query("tpo_tccit_yearitems", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid" ,new QFilter[]{afilter1});
		// acce and nstz each read a single top-level row with queryOne, so the leaf list of that
		// one row also serves as the per-type total.
		DynamicObject acce = QueryServiceHelper.queryOne("tpo_tccit_yearitems", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid" ,new QFilter[]{afilter1, afilter2});
		String acceId = acce.getString("id");
		String accetype = acce.getString("type");
		List<Long> accerlist = searchAllLeaf(Long.parseLong(acceId),accetype);
		String acceschildlist = SerializationUtils.toJsonString(accerlist);
		this.getPageCache().put(acceId,acceschildlist);
		this.getPageCache().put("accelist", acceschildlist);

        QFilter nfilter1 = new QFilter("subtable.typecopy", "in", "nstz");
        QFilter nfilter2 = new QFilter("subtable.parentid", "=", 0L);
        DynamicObjectCollection res4 = QueryServiceHelper.query("tpo_tccit_yearitems", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid" ,new QFilter[]{nfilter1});
        DynamicObject nstz = QueryServiceHelper.queryOne("tpo_tccit_yearitems", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid" ,new QFilter[]{nfilter1, nfilter2});
        String nstzId = nstz.getString("id");
        String nstztype = nstz.getString("type");
        List<Long> nstzlist = searchAllLeaf(Long.parseLong(nstzId),nstztype);
        String nstzchildlist = SerializationUtils.toJsonString(nstzlist);
        this.getPageCache().put(nstzId,nstzchildlist);
        this.getPageCache().put("nstzlist", nstzchildlist);

		collection.addAll(res1);
		collection.addAll(res2);
        collection.addAll(res3);
        collection.addAll(res4);
		// Rules are fetched once per type with no item filter and then counted per node in memory.
		DynamicObjectCollection getAllProfitsRules = getrules(null, org, showdisable, "profits");
		DynamicObjectCollection getAllAcceRules = getrules(null, org, showdisable, "acce");
		DynamicObjectCollection getAllYhxmRules = getrules(null, org, showdisable, "yhxm");
        DynamicObjectCollection getAllYjotherRules = getrules(null, org, showdisable, "yjother");

        for (DynamicObject entry : collection) {
			String Id = entry.getString("id");
			String name = entry.getString("projname");
			String parentid = entry.getString("parentid");
			String projtype = entry.getString("type");
            // typemap records the type of every row, including rows that get no node, for
            // refreshRules and click to look up later.
            typemap.put(Id,projtype);
            TreeNode leftRoot = new TreeNode();
			leftRoot.setParentid(parentid);
			leftRoot.setId(Id);
            // 获取所有下级目录id
            String schildlist = this.getPageCache().get(Id);

			// A row becomes a node only if the page cache holds a leaf list under its id.
			if(schildlist != null){
                List<Long> childlist = SerializationUtils.fromJsonStringToList(schildlist, Long.class);
                long currentunm = 0L;
                if (projtype.equals("profits")) {
                    // Example: leaf list [13, 14] with profits rules whose items are 13, 13, 14
                    // and 99 gives a count of 3 and the label name(3).
                    currentunm = getAllProfitsRules.stream().filter(s -> childlist.contains(s.getLong("item"))).count();
                } else if(projtype.equals("acce")) {
                    currentunm = getAllAcceRules.stream().filter(s -> childlist.contains(s.getLong("depreciatetype"))).count();
                } else if(projtype.equals("yhxm")) {
                    currentunm = getAllYhxmRules.stream().filter(s -> childlist.contains(s.getLong("itemchoicename"))).count();
                } else {
					currentunm = getAllYjotherRules.stream().filter(s -> childlist.contains(s.getLong("item"))).count();
				}
                // Only top-level counts feed the root total, so a rule is not added again for each
                // level above its leaf.
                if(parentid.equals("0")){
                    sumchild += currentunm;
                }
                String num = String.valueOf(currentunm);
                leftRoot.setText(name + "(" + num + ")");
                nodeList.add(leftRoot);
            }

		}
		// The root text is the localized resource string with the summed top-level counts filled
		// in.
		root.setText(String.format(ResManager.loadKDString("全部(%s)", "NewTccityjRuleQueryPlugin_0", "taxc-tccit", new Object[0]), sumchild));
        String map = SerializationUtils.toJsonString(typemap);
        this.getPageCache().put("typemap",map);
        return nodeList;
    }

    /**
     * Recounts nodes like getNodeList for a new org or toggle, but does not walk the items or
     * write to the cache. Nodes come only from leaf lists cached by an earlier getNodeList, and
     * the typemap and per-type totals stay as they were.
     */
    public List<TreeNode> getNodeListCache(DynamicObject org, boolean showdisable) {
        long sum = 0L;
        TreeNode root = new TreeNode();
        root.setId("0");
        List<TreeNode> nodeList = new ArrayList<>();
        nodeList.add(root);
        DynamicObjectCollection collection = new DynamicObjectCollection();
        DynamicObjectCollection res1 = QueryServiceHelper.query("tpo_tccit_yearitems", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{new QFilter("subtable.typecopy", "in", "profits")});
        QFilter filter1 = (new QFilter("number", "=", "2021_discount_items")).or("number", "=", "2021_discount_items_hdzs");
        QFilter filter2 = new QFilter("subtable.typecopy", "in", "yhxm");
        DynamicObjectCollection res2 = QueryServiceHelper.query("tpo_discount_items", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid", new QFilter[]{filter1, filter2});
        DynamicObjectCollection res3 = QueryServiceHelper.query("tpo_tccit_yearitems", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid" ,new QFilter[]{new QFilter("subtable.typecopy", "in", "acce")});
        DynamicObjectCollection res4 = QueryServiceHelper.query("tpo_tccit_yearitems", "type, subtable.id as id, subtable.projname as projname, subtable.parentid as parentid" ,new QFilter[]{new QFilter("subtable.typecopy", "in", "nstz")});
        collection.addAll(res1);
        collection.addAll(res2);
        collection.addAll(res3);
        collection.addAll(res4);
        DynamicObjectCollection getAllProfitsRules = getrules(null, org, showdisable, "profits");
        DynamicObjectCollection getAllAcceRules = getrules(null, org, showdisable, "acce");
        DynamicObjectCollection getAllYhxmRules = getrules(null, org, showdisable, "yhxm");
		DynamicObjectCollection getAllYjotherRules = getrules(null, org, showdisable, "yjother");
        for (DynamicObject entry : collection) {
            String Id = entry.getString("id");
            String name = entry.getString("projname");
            String parentid = entry.getString("parentid");
            String type = entry.getString("type");

            TreeNode leftRoot = new TreeNode();
            leftRoot.setParentid(parentid);
            leftRoot.setId(Id);
            // 获取所有下级目录id
            String schildlist = this.getPageCache().get(Id);

            if(schildlist != null){
                List<Long> childlist = SerializationUtils.fromJsonStringToList(schildlist, Long.class);
                long currentunm = 0L;
                if (type.equals("profits")) {
                    currentunm = getAllProfitsRules.stream().filter(s -> childlist.contains(s.getLong("item"))).count();
                } else if(type.equals("acce")) {
                    currentunm = getAllAcceRules.stream().filter(s -> childlist.contains(s.getLong("depreciatetype"))).count();
                } else if(type.equals("yhxm")) {
                    currentunm = getAllYhxmRules.stream().filter(s -> childlist.contains(s.getLong("itemchoicename"))).count();
                } else {
					currentunm = getAllYjotherRules.stream().filter(s -> childlist.contains(s.getLong("item"))).count();
				}
                if(parentid.equals("0")){
                    sum += currentunm;
                }
                String num = String.valueOf(currentunm);
                leftRoot.setText(name + "(" + num + ")");
                nodeList.add(leftRoot);
            }
        }
        root.setText(String.format(ResManager.loadKDString("全部(%s)", "NewTccityjRuleQueryPlugin_0", "taxc-tccit", new Object[0]), sum));
        return nodeList;
    }

}
