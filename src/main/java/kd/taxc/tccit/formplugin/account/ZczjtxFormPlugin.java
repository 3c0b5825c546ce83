/*
 * Builds and shows a two-sheet summary of asset depreciation and amortization amounts for one
 * organization and tax period, keyed by the sheet name "B105046" or "B105046-1". calc and
 * calcSummaryResult start from asset rules, filter them by item id for the current sheet, and sum
 * detail-cell amounts per rule into one summary record each. calc also deletes and saves those
 * records. afterCreateNewData optionally recalculates, then initData reads the stored records back
 * into the entry grid. The grid is a tree with group subtotals for "B105046" and a flat list for
 * the other sheet; both end in a grand-total row. Clicking an amount, or building link parameters,
 * opens a modal detail form filtered by rule and column.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.dto.DraftAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
*资产折旧、摊销汇总表单插件
*/
public class ZczjtxFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
	
	/**
	 * Form id of the modal detail dialog opened from a clicked amount.
	 */
	public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
	
	public static final String ITEM_NO = "itemno";
	public static final String RULEID = "ruleid";
	public static final String ITEM_NAME = "itemname";
	public static final String ITEM_TYPE = "itemtype";
	public static final String ORGID = "orgid";
	public static final String SKSSQQ = "skssqq";
	public static final String SKSSQZ = "skssqz";
	
	/**
	 * Each constant maps to a stored field key whose spelling differs from the constant name, such
	 * as KJZCYZ to "zczzyz"; hyperLinkClick and getEntryType compare raw keys, so renaming a key
	 * must be done in both places.
	 */
	private static final String ZCLX = "zclx";
	private static final String JSZJTXLX = "jszjtxlx";
	private static final String KJZCYZ = "zczzyz";
	private static final String BNKJZJTX = "bnzjtxzzje";
	private static final String LJKJZJTX = "ljzjtxzzje";
	private static final String JSJC = "zcjsjc";
	private static final String BNSWJZTX = "bnsszjtxze";
	private static final String LJSWZJTX = "ljsszjtxje";
	private static final String NSTZ = "nstz";
	private static final String XSJSZJZCDZCASS = "bnxsjszc";
	private static final String JSZJTXTJE = "jszjtxtxtje";
	private static final String BNJSZJTXJE = "bnjszjtxje";
	private static final String LJJSZJTXJE = "ljjszjtxje";

	private static final String SHEETNAME = "sheetname";
	
	private static final String TREEENTRY_ENTITY = "entryentity";
	
	/**
	 * Item primary keys admitted as rules for sheet "B105046-1" in getDynamicObjects; a rule whose
	 * item is not listed produces no summary row.
	 */
	private static final LinkedHashSet<Long> JSZJTXLX_NUMBER_ID = Sets.newLinkedHashSet(Lists.newArrayList(
			1047847042044562432L,1047847042044562433L,1047847042044562434L,1047847042044562435L,1047847042044562436L,
			1047847042044562437L,1047847042044562438L,1047847042044562439L,1077499487422929920L,1077499487422929921L,
			1077499487422929922L,1077499487422929923L,1077499487422929924L,1387672323133332480L,1387672323133332481L,
			1387672323133332482L,1387672323133332483L,1635569381629077504L,1635569381629077505L,1635570807944215552L,
			1635570807944215553L,1635570807944215554L, 1635570807944215555L,1635570807944215556L,1635570807944215557L,
			1635570807944215558L,1635570807944215559L));
	
	/**
	 * Item primary keys admitted as rules for sheet "B105046"; the ids are matched against the
	 * rule item's primary key value.
	 */
	private static final LinkedHashSet<Long> ZCLX_NUMBER_ID = Sets.newLinkedHashSet(Lists.newArrayList(
			1047826637544131584L,1047830549621804032L,1047831307624811520L,1047831592359332864L,1047832511733992448L,
			1047832511733992449L,1047833159166757888L,1047833159166757889L,1047836115488377856L,1047836115488377857L,
			1047836115488377858L,1047836115488377859L,1047836115488377860L,1047836115488377861L,1047836115488377862L,
			1047836115488377863L,1047844198574885888L,1047844862667426816L,1047844862667426817L,1047844862667426818L,
			1047844862667426819L,1047845521374481408L,1047845521374481409L));
	
	public static final String TCCIT_ZCZJTX_SUMMARY = "tccit_zczjtx_summary";
	public static final String TCCIT_ZCZJTX_SUMMARY01 = "tccit_zczjtx_summary01";
	
	/**
	 * Ordered walk list for the tree view: each single-digit group code is followed by its child
	 * item codes, and this order alone fixes the order of parent and child rows in the tree.
	 */
	public final List<String> itemTypes = Lists.newArrayList("1","701020101","701020102","701020103","701020104",
			"701020105","701020106", "2","701020201","701020202","3","701020301", "701020302","701020303","701020304",
			"701020305","701020306","701020307","701020308", "4","701020401", "701020402","701020403","701020404",
			"701020405", "5","701020501", "6","701020502");
	
	/**
	 * Group codes that become parent rows in initTreeData; any other entry in itemTypes is treated
	 * as a child code.
	 */
	private final List<String> fixedRowList = Lists.newArrayList("1", "2", "3", "4", "5", "6");
	
	private static final Map<String, String> fixedRowMap = new HashMap<String, String>(16);
	/**
	 * Maps each group code to its child item codes; initTreeData uses it to decide whether a group
	 * has data, and appendFixedRow uses it to choose the records included in the group subtotals.
	 */
	private static final Map<String, List<String>> fixedRowItemMap = new HashMap<String, List<String>>(16);
	
	private static Log logger = LogFactory.getLog(ZczjtxFormPlugin.class);
	
	/**
	 * Current sheet name, set by the constructor or by afterCreateNewData; it picks the table, the
	 * rule filter and the grid layout.
	 */
	private String sheetname;
	
	static {
        fixedRowMap.put("1", ResManager.loadKDString("固定资产", "ZczjtxFormPlugin_1", "taxc-tccit", new Object[0]));
        fixedRowMap.put("2", ResManager.loadKDString("生产性生物", "ZczjtxFormPlugin_2", "taxc-tccit", new Object[0]));
        fixedRowMap.put("3", ResManager.loadKDString("无形资产", "ZczjtxFormPlugin_3", "taxc-tccit", new Object[0]));
        fixedRowMap.put("4", ResManager.loadKDString("长期待摊费", "ZczjtxFormPlugin_4", "taxc-tccit", new Object[0]));
        fixedRowMap.put("5", ResManager.loadKDString("油气勘探投", "ZczjtxFormPlugin_5", "taxc-tccit", new Object[0]));
        fixedRowMap.put("6", ResManager.loadKDString("油气开发投", "ZczjtxFormPlugin_6", "taxc-tccit", new Object[0]));
        
        fixedRowItemMap.put("1", Lists.newArrayList("701020101","701020102","701020103","701020104","701020105","701020106"));
        fixedRowItemMap.put("2", Lists.newArrayList("701020201","701020202"));
        fixedRowItemMap.put("3", Lists.newArrayList("701020301", "701020302","701020303","701020304","701020305","701020306","701020307","701020308"));
        fixedRowItemMap.put("4", Lists.newArrayList("701020401", "701020402","701020403","701020404","701020405"));
        fixedRowItemMap.put("5", Lists.newArrayList("701020501"));
        fixedRowItemMap.put("6", Lists.newArrayList("701020502"));
    }
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);		
		// Hyperlink clicks on amount cells of the entry grid are routed to hyperLinkClick.
		EntryGrid entryGrid = this.getControl(TREEENTRY_ENTITY);
		entryGrid.addHyperClickListener(this);		
	}
	
	public ZczjtxFormPlugin() {
	    
	}
	
	public ZczjtxFormPlugin(String sheetname) {
	    this.sheetname = sheetname;
	}

	/**
	 * Reads the stored summary for the org, period and sheet from the form's custom parameters and
	 * fills the grid. If no record matches, it returns before beginInit, so the grid keeps its
	 * existing rows.
	 */
	private void initData() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();	
		Long orgid = Long.parseLong((String)customParams.get(ORGID));
		Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
		Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
		QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
		QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(SKSSQZ, QCP.equals, skssqz);
		QFilter sheetFilter = new QFilter(SHEETNAME, QCP.equals, sheetname);
			
		String selectFields = "itemno, itemname, itemtype, zczzyz, bnzjtxzzje, ljzjtxzzje, zcjsjc, bnsszjtxze,"
				+ "ljsszjtxje,nstz,bnxsjszc,bnjszjtxje,ljjszjtxje,jszjtxtxtje,orgid, skssqq, skssqz,"
				+ "ruleid,sheetname";

		// Sorting by itemno keeps the flat view in the order in which getDynamicObjects numbered
		// the rules.
		DynamicObjectCollection query = QueryServiceHelper.query(getTableName(sheetname), selectFields,
				new QFilter[] { orgFilter, dateFilter, sheetFilter }, "itemno");
		if (CollectionUtils.isEmpty(query)) {
			return;
		}

		IDataModel model = getModel();
		// Existing rows are cleared inside beginInit, so rows for another period or sheet never
		// stay mixed with the new ones; endInit is called by the two fill methods.
		model.beginInit();
		model.deleteEntryData(TREEENTRY_ENTITY);

		if ("B105046".equals(sheetname)) {
			DynamicObjectCollection treeEntryEntity = getModel().getEntryEntity(TREEENTRY_ENTITY);
			DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();

			// 树形组件
			initTreeData(query, model, dynamicObjectType);
		} else {
			DynamicObjectCollection treeEntryEntity = getModel().getEntryEntity(TREEENTRY_ENTITY);
			DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();
			initData(model, query, dynamicObjectType);
		}

	}

	/**
	 * Builds the tree by walking itemTypes. A group code adds a parent row (id = code, pid 0) only
	 * when at least one record's item type belongs to that group, and it resets the child counter.
	 * Each matching record for a child code adds a row under the latest parent, numbered
	 * parent-child. For example, the second kept group with three records of its first child code
	 * gives rows "2", "2-1", "2-2", "2-3".
	 */
	private void initTreeData(DynamicObjectCollection query, IDataModel model,
			DynamicObjectType dynamicObjectType) {
		// Child rows take this pid, so a child code must come after its group code in itemTypes or
		// it is attached to the previous group.
		long pid = 0;
		int itemno = 1; // 子行序号
		int parentItemno = 0; // 父行序号
		List<Integer> parentItemnoList = new ArrayList<>();
		for (String itemType : itemTypes) {
			if (fixedRowList.contains(itemType)) {
				DynamicObject keyObject = new DynamicObject(dynamicObjectType);
				Optional<DynamicObject> isPresentObj = query.stream()
						.filter(e -> (fixedRowItemMap.get(itemType).contains(e.getString(ITEM_TYPE)))).findFirst();
				if (!isPresentObj.isPresent()) {
					continue;
				}
				// The new row's index is passed to appendFixedRow and remembered in
				// parentItemnoList for the collapse call below.
				int index = this.getModel().createNewEntryRow(TREEENTRY_ENTITY, keyObject);
				keyObject.set("id", Long.parseLong(itemType));
				keyObject.set("pid", 0L);
				pid = Long.parseLong(itemType);
				parentItemno++;
				appendFixedRow(query, model, index, itemType, String.valueOf(parentItemno));
				parentItemnoList.add(index);
				itemno = 1;
			} else {
				List<DynamicObject> objects = query.stream().filter(e -> itemType.equals(e.getString(ITEM_TYPE)))
						.collect(Collectors.toList());
				// Child codes with no stored record are skipped without advancing the numbering.
				if (CollectionUtils.isEmpty(objects)) {
					continue;
				}
				for (DynamicObject dynamicObject : objects) {
					DynamicObject keyObject = new DynamicObject(dynamicObjectType);
					int index = this.getModel().createNewEntryRow(TREEENTRY_ENTITY, keyObject);
					// The row id is the item code itself, so several records of the same code get
					// equal ids.
					keyObject.set("id", Long.parseLong(itemType));
					keyObject.set("pid", pid);
					model.setValue(ITEM_NO, parentItemno + "-" + itemno, index);
					model.setValue(RULEID, dynamicObject.getLong(RULEID), index);
					model.setValue(ITEM_NAME, dynamicObject.getString(ITEM_NAME), index);
					model.setValue(ZCLX, dynamicObject.getString(ITEM_TYPE), index);
					model.setValue(BNSWJZTX, formatData(dynamicObject.getBigDecimal(BNSWJZTX)), index);
					model.setValue(LJSWZJTX, formatData(dynamicObject.getBigDecimal(LJSWZJTX)), index);
					model.setValue(NSTZ, formatData(dynamicObject.getBigDecimal(NSTZ)), index);
					// The flat-sheet columns are hidden only when at least one child row is
					// written.
					getView().setVisible(false, JSZJTXLX, XSJSZJZCDZCASS, JSZJTXTJE);
					model.setValue(KJZCYZ, formatData(dynamicObject.getBigDecimal(KJZCYZ)), index);
					model.setValue(BNKJZJTX, formatData(dynamicObject.getBigDecimal(BNKJZJTX)), index);
					model.setValue(LJKJZJTX, formatData(dynamicObject.getBigDecimal(LJKJZJTX)), index);
					model.setValue(JSJC, formatData(dynamicObject.getBigDecimal(JSJC)), index);
					itemno++;
				}
			}
		}
		model.endInit();
		// The grand-total row is added after endInit; its number is one past the last parent
		// number, so three kept groups give "4".
		appendCountRow(query, model, model.createNewEntryRow(TREEENTRY_ENTITY), parentItemno);
		this.getView().updateView(TREEENTRY_ENTITY);
		TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRY_ENTITY);
		treeEntryGrid.setCollapse(false);
		// Passes the row indexes of the parent rows collected above to the tree grid.
		treeEntryGrid.collapse(parentItemnoList.stream().mapToInt(Integer::intValue).toArray());
	}

	/**
	 * Flat view for the other sheet: one row per stored record, in query order. The stored
	 * accelerated-depreciation amounts for this year and cumulative go into the BNSWJZTX and
	 * LJSWZJTX grid columns, which hyperLinkClick maps back to the accelerated entry types.
	 */
	private void initData(IDataModel model, DynamicObjectCollection query, DynamicObjectType dynamicObjectType) {
		for (DynamicObject dynamicObject : query) {
			DynamicObject keyObject = new DynamicObject(dynamicObjectType);
			int rowIndex = this.getModel().createNewEntryRow(TREEENTRY_ENTITY, keyObject);
			model.setValue(ITEM_NO, dynamicObject.getString(ITEM_NO), rowIndex);
			model.setValue(RULEID, dynamicObject.getLong(RULEID), rowIndex);
			model.setValue(ITEM_NAME, dynamicObject.getString(ITEM_NAME), rowIndex);
			model.setValue(JSZJTXLX, dynamicObject.getString(ITEM_TYPE), rowIndex);
			model.setValue(BNSWJZTX, formatData(dynamicObject.getBigDecimal(BNJSZJTXJE)), rowIndex);
			model.setValue(XSJSZJZCDZCASS, formatData(dynamicObject.getBigDecimal(XSJSZJZCDZCASS)), rowIndex);
			model.setValue(JSZJTXTJE, formatData(dynamicObject.getBigDecimal(JSZJTXTJE)), rowIndex);
			model.setValue(LJSWZJTX, formatData(dynamicObject.getBigDecimal(LJJSZJTXJE)), rowIndex);
			// These two tree-only columns are hidden on every iteration; they are reached only
			// because initData returns early on an empty query.
			getView().setVisible(false, ZCLX, NSTZ);
			model.setValue(KJZCYZ, formatData(dynamicObject.getBigDecimal(KJZCYZ)), rowIndex);
			model.setValue(BNKJZJTX, formatData(dynamicObject.getBigDecimal(BNKJZJTX)), rowIndex);
			model.setValue(LJKJZJTX, formatData(dynamicObject.getBigDecimal(LJKJZJTX)), rowIndex);
			model.setValue(JSJC, formatData(dynamicObject.getBigDecimal(JSJC)), rowIndex);
		}
		model.endInit();
		// The total row is numbered one past the record count, so five records give row number 6.
		appendCountRow(query, model, model.createNewEntryRow(TREEENTRY_ENTITY), query.size());
		this.getView().updateView(TREEENTRY_ENTITY);
	}
	
	/**
	 * Fills a group parent row with subtotals over the records whose item type is in the group's
	 * child list. The sheet is read from the first record, which exists because initData returns
	 * early on an empty query. Subtotal cells get the "<nolink>" prefix, while NSTZ and JSZJTXTJE
	 * are written without it.
	 */
	private void appendFixedRow(DynamicObjectCollection query, IDataModel model,
			int rowIndex, String itemType, String itemno) {
		model.setValue(ITEM_NO, itemno, rowIndex);
		model.setValue(RULEID, 0L, rowIndex);
		model.setValue(ITEM_NAME, fixedRowMap.get(itemType), rowIndex);
		if ("B105046".equals(query.get(0).getString(SHEETNAME))) {
			model.setValue(ZCLX, "*", rowIndex);
			model.setValue(BNSWJZTX, "<nolink>" + formatData(getSum(query, BNSWJZTX, fixedRowItemMap.get(itemType))), rowIndex);
			model.setValue(LJSWZJTX, "<nolink>" + formatData(getSum(query, LJSWZJTX, fixedRowItemMap.get(itemType))), rowIndex);
			model.setValue(NSTZ, formatData(getSum(query, NSTZ, fixedRowItemMap.get(itemType))), rowIndex);
		} else {
			model.setValue(JSZJTXLX, "*", rowIndex);
			model.setValue(XSJSZJZCDZCASS, "<nolink>"+formatData(getSum(query, XSJSZJZCDZCASS, fixedRowItemMap.get(itemType))), rowIndex);
			model.setValue(JSZJTXTJE, formatData(getSum(query, JSZJTXTJE, fixedRowItemMap.get(itemType))), rowIndex);
			// As in the flat view, the accelerated amounts are shown in the tax-depreciation
			// columns of this sheet.
			model.setValue(BNSWJZTX, "<nolink>"+formatData(getSum(query, BNJSZJTXJE, fixedRowItemMap.get(itemType))), rowIndex);
			model.setValue(LJSWZJTX, "<nolink>"+formatData(getSum(query, LJJSZJTXJE, fixedRowItemMap.get(itemType))), rowIndex);
		}
		model.setValue(KJZCYZ, "<nolink>" + formatData(getSum(query, KJZCYZ, fixedRowItemMap.get(itemType))), rowIndex);
		model.setValue(BNKJZJTX, "<nolink>" +formatData(getSum(query, BNKJZJTX, fixedRowItemMap.get(itemType))), rowIndex);
		model.setValue(LJKJZJTX, "<nolink>" +formatData(getSum(query, LJKJZJTX, fixedRowItemMap.get(itemType))), rowIndex);
		model.setValue(JSJC, "<nolink>" +formatData(getSum(query, JSJC, fixedRowItemMap.get(itemType))), rowIndex);
	}
	
	/**
	 * Writes the grand-total row over every record in the query, with the same column choice and
	 * prefixes as appendFixedRow. The numbering argument is the last parent or record number, and
	 * it is incremented here.
	 */
	private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex, int parentItemno) {
		parentItemno += 1;
		model.setValue(ITEM_NO, parentItemno, rowIndex);
		model.setValue(RULEID, 0L, rowIndex);
		model.setValue(ITEM_NAME, ResManager.loadKDString("合计", "ZczjtxFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
		if ("B105046".equals(query.get(0).getString(SHEETNAME))) {
			model.setValue(ZCLX, "*", rowIndex);
			model.setValue(BNSWJZTX, "<nolink>"+formatData(getSum(query, BNSWJZTX)), rowIndex);
			model.setValue(LJSWZJTX, "<nolink>"+formatData(getSum(query, LJSWZJTX)), rowIndex);
			model.setValue(NSTZ, formatData(getSum(query, NSTZ)), rowIndex);
		} else {
			model.setValue(JSZJTXLX, "*", rowIndex);
			model.setValue(XSJSZJZCDZCASS, "<nolink>"+formatData(getSum(query, XSJSZJZCDZCASS)), rowIndex);
			model.setValue(JSZJTXTJE, formatData(getSum(query, JSZJTXTJE)), rowIndex);
			model.setValue(BNSWJZTX, "<nolink>"+formatData(getSum(query, BNJSZJTXJE)), rowIndex);
			model.setValue(LJSWZJTX, "<nolink>"+formatData(getSum(query, LJJSZJTXJE)), rowIndex);
		}
		model.setValue(KJZCYZ, "<nolink>" + formatData(getSum(query, KJZCYZ)), rowIndex);
		model.setValue(BNKJZJTX, "<nolink>" +formatData(getSum(query, BNKJZJTX)), rowIndex);
		model.setValue(LJKJZJTX, "<nolink>" +formatData(getSum(query, LJKJZJTX)), rowIndex);
		model.setValue(JSJC, "<nolink>" +formatData(getSum(query, JSJC)), rowIndex);
	}

	/**
	 * Adds one field across every record; an empty collection gives zero.
	 */
	private BigDecimal getSum(DynamicObjectCollection query, String name) {
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
	
	/**
	 * Same sum, limited to records whose item type is in itemList; no match gives zero.
	 */
	private BigDecimal getSum(DynamicObjectCollection query, String name, List<String> itemList) {
        return query.stream()
        		.filter(e -> (itemList.contains(e.getString(ITEM_TYPE))))
        		.map(s -> s.getBigDecimal(name))
        		.reduce(BigDecimal.ZERO, BigDecimal::add);
    }


	/**
	 * Rounds half-up to two decimals before formatting, so 1234.565 becomes "1234.57" and 0.004
	 * becomes "0.00"; a null amount throws NullPointerException.
	 */
	private String formatData(BigDecimal data) {
		String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		return DataFormat.formatMicrometer(text);
	}
	
	/**
	 * Recomputes and saves the summary for the org and period in the parameters. The period's rows
	 * in this sheet's table are deleted first, so when a policy is supplied with asset1 false the
	 * method returns null and leaves that period with no rows.
	 */
	public DynamicObjectCollection calc(Map<String, Object> customParams) {
		Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        clearCurrentPeriod(orgid, skssqq, skssqz, sheetname);
        
        Object policy = customParams.get("policy");
        if(policy!=null && !((DynamicObject)policy).getBoolean("asset1")) {
        	logger.info("ZczjtxFormPlugin asset1 is false");
        	return null;
        }
        
        DynamicObjectCollection sum = getDynamicObjects(customParams, orgid, skssqq, skssqz, sheetname);
        // Only newly built records are saved; the delete above stops them from being added next to
        // records from an earlier run.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));

		return sum;

	}

	/**
	 * Builds one unsaved summary record per matching rule. The "orglist" entries are parsed to
	 * longs, so a non-numeric entry throws NumberFormatException. A sheet name other than the two
	 * known ones leaves the rule list empty and returns an empty collection.
	 */
	private DynamicObjectCollection getDynamicObjects(Map<String, Object> customParams, Long orgid, Date skssqq,
			Date skssqz, String sheetname) {
		DynamicObjectCollection sum = new DynamicObjectCollection();
        List<String> orglist = (List<String>) customParams.get("orglist");
        List<DynamicObject> sellRuleListTotal = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.ASSETS);
        List<DynamicObject> sellRuleList = new ArrayList<>();
        if("B105046".equals(sheetname)) {
            sellRuleList = sellRuleListTotal.stream().filter(p -> p.get("item") != null && ZCLX_NUMBER_ID.contains(p.getDynamicObject("item").getPkValue())).collect(Collectors.toList());
        } else if("B105046-1".equals(sheetname)) {
            sellRuleList = sellRuleListTotal.stream().filter(p -> p.get("item") != null && JSZJTXLX_NUMBER_ID.contains(p.getDynamicObject("item").getPkValue())).collect(Collectors.toList());
        }
        logger.info("ZczjtxFormPlugin sellRuleListTotal size:{}",sellRuleListTotal.size());
        int index = 0;
        List<String> entryTypeList =  Arrays.asList(
        		KJZCYZ,BNKJZJTX,LJKJZJTX,JSJC,BNSWJZTX,LJSWZJTX,BNJSZJTXJE,LJJSZJTXJE,XSJSZJZCDZCASS);
        List<Long> ruleList = sellRuleList.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // Detail amounts are fetched once for all kept rules and the nine entry types, then split
        // per rule by getAmount.
        List<DraftAmountDto> amountList = getCellAmountList(customParams, entryTypeList, null, ruleList, "tccit_zczjtx_detail");
        if (!sellRuleList.isEmpty()) {
			String sellRuleTypeName = sellRuleList.get(0).getDataEntityType().getName();
			// 根据规则行项次编码进行升序排序
			if ("tccit_year_rule".equals(sellRuleTypeName)) {
				sellRuleList = sellRuleList.stream()
						.sorted(Comparator.comparing(v -> v.getString("item.number"),
								Comparator.nullsLast(Comparator.naturalOrder())))
						.collect(Collectors.toList());
			}
		}
        // Row numbers run 1, 2, 3… in the final rule order, and initData later sorts the stored
        // rows by that number.
        for(DynamicObject rule:sellRuleList) {
        	DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(getTableName(sheetname));
        	index++;
        	dynamicObject.set(ITEM_NO, index);
        	dynamicObject.set(ITEM_NAME, rule.getString("name"));
        	dynamicObject.set(RULEID, rule.getLong("id"));
        	dynamicObject.set(ITEM_TYPE, rule.getDynamicObject("item").getString("number"));
        	dynamicObject.set(SHEETNAME, sheetname);
        	dynamicObject.set(KJZCYZ, getAmount(amountList, KJZCYZ, rule.getString("id")));  
        	BigDecimal bnkjzjtx = getAmount(amountList, BNKJZJTX, rule.getString("id"));
        	dynamicObject.set(BNKJZJTX, bnkjzjtx);     	
        	dynamicObject.set(LJKJZJTX, getAmount(amountList, LJKJZJTX, rule.getString("id"))); 
        	dynamicObject.set(JSJC, getAmount(amountList, JSJC, rule.getString("id")));
        	if ("B105046".equals(sheetname)) {
        		BigDecimal bnswjztx = getAmount(amountList, BNSWJZTX, rule.getString("id"));
        		dynamicObject.set(BNSWJZTX, bnswjztx);
        		dynamicObject.set(LJSWZJTX, getAmount(amountList, LJSWZJTX, rule.getString("id")));
        		// Tax adjustment equals book depreciation minus tax depreciation for this year, so
        		// 1000.00 and 800.00 give 200.00; it is rounded half-up to two decimals.
        		dynamicObject.set(NSTZ, bnkjzjtx.subtract(bnswjztx).setScale(2,BigDecimal.ROUND_HALF_UP));
        	} else {
        		dynamicObject.set(BNJSZJTXJE, getAmount(amountList, BNJSZJTXJE, rule.getString("id")));
        		// 本年加速折旧金额同时写入本年税收折旧列
        		dynamicObject.set(BNSWJZTX, getAmount(amountList, BNJSZJTXJE, rule.getString("id")));
        		dynamicObject.set(LJJSZJTXJE, getAmount(amountList, LJJSZJTXJE, rule.getString("id")));
        		BigDecimal xsjszjzcdzcass = getAmount(amountList, XSJSZJZCDZCASS, rule.getString("id"));
        		dynamicObject.set(XSJSZJZCDZCASS, xsjszjzcdzcass);
        		// Again, this year's accelerated amount minus the amount of assets written off in
        		// one go: 500.00 minus 120.00 gives 380.00.
        		dynamicObject.set(JSZJTXTJE, getAmount(amountList, BNJSZJTXJE, rule.getString("id")).subtract(xsjszjzcdzcass).setScale(2,BigDecimal.ROUND_HALF_UP));
        	}
        	dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
        	sum.add(dynamicObject);
        }
		return sum;
	}

	/**
	 * Sums every DTO whose rule id string and entry type both match, so duplicate DTOs add
	 * together; an empty or null list, or no match, gives zero.
	 */
	private BigDecimal getAmount(List<DraftAmountDto> amountList, String entryType, String ruleId) {
		if (CollectionUtils.isEmpty(amountList)) {
			return BigDecimal.ZERO;
		}
		return amountList.stream().filter(e -> e.getRuleId().equals(ruleId) && e.getEntrytype().equals(entryType))
				.map(s -> s.getAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Deletes by org and period only; the sheet name chooses the table, and the sheetname column
	 * is not filtered.
	 */
	private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz, String sheetname) {
		QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(SKSSQZ, QCP.equals, skssqz);    
        DeleteServiceHelper.delete(getTableName(sheetname), new QFilter[]{ orgFilter, dateFilter});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Sets the instance sheet name before any recalculation, because calc and initData read
		// that field and not the parameter map.
		sheetname = (String)customParams.get("sheetname");
		OpenDraftService.getPolicyCustomer(customParams);
		if (this.canReCalc(customParams)) {
			// Recalculation, when canReCalc allows it, must come before initData so the grid shows
			// the records it has just saved.
			calcForTXHandle(()->calc(customParams));
		}
		initData();
	}
	
	/**
	 * Reads a single detail cell amount for one rule through the inherited getCellAmount; a
	 * non-numeric ruleid throws NumberFormatException.
	 */
	private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String ruleid) {		
		 return getCellAmount(customParams,null, entrytype,null,null,Long.valueOf(ruleid),"tccit_zczjtx_detail");
	}

	/**
	 * Opens the detail dialog for a clicked amount. The rule id is read from the grid's model
	 * without a row index. On sheet "B105046-1" the two tax-depreciation columns are remapped to
	 * the accelerated entry types, because initData showed the accelerated amounts in those
	 * columns. A missing sheet name throws NullPointerException at the equals call.
	 */
	public void hyperLinkClick(HyperLinkClickEvent evt) {			
		String key = ((Control) evt.getSource()).getKey();
		EntryGrid itemsEntity = this.getControl(key);					
		String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String sheetname = (String)customParams.get("sheetname");
		String fieldName = evt.getFieldName();
		customParams.put("entrytype", fieldName);	
		if (sheetname.equals("B105046-1")) {
			if ("bnsszjtxze".equals(fieldName)) {
				customParams.put("entrytype", "bnjszjtxje");
			} else if ("ljsszjtxje".equals(fieldName)) {
				customParams.put("entrytype", "ljjszjtxje"); 	
			}
		}
		customParams.put("ruleid", ruleid);
		// The detail form receives the rule id under both keys.
		customParams.put("itemnumber", ruleid);									
		customParams.put("entryname", "tccit_zczjtx_detail"); 	
		this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
	}

	/**
	 * Opens the given form as a modal in add-new status, carrying the parameter map.
	 */
	private void showForm(Map<String, Object> customParams, String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParams(customParams);
		getView().showForm(parameter);			
	}
	
	@Override
	public void calcSummery(Map<String, Object> customParams) {
		// Uses the sheet name already held by this instance, not one from customParams.
		logger.info("ZczjtxFormPlugin sheetname:" + sheetname);
		calcForTXHandle(()->calc(customParams));
	}
	
	@Override
	public void deleteData(EngineModel model) {
		// Clears the stored summary for both sheets, since the engine model carries no sheet name;
		// each name selects its own table for the inherited six-argument clearCurrentPeriod.
		ArrayList<String> sheetnames = Lists.newArrayList("B105046", "B105046-1");
        for(String sheetname : sheetnames) {
        	Long orgid = Long.parseLong(model.getOrgId());
            Date skssqq = DateUtils.stringToDate(model.getStartDate());
            Date skssqz = DateUtils.stringToDate(model.getEndDate());
            clearCurrentPeriod(null, orgid, skssqq, skssqz, getTableName(sheetname), null);
        }     
	}
	
	@Override
	public Set<String> linkAmountCellNames(String entryName) {		
		// Amount columns that can link to detail cells; entryName is not consulted, and NSTZ is
		// absent, so the adjustment column does not link.
		return Sets.newHashSet(KJZCYZ, BNKJZJTX, LJKJZJTX, JSJC, BNSWJZTX, XSJSZJZCDZCASS, JSZJTXTJE, LJSWZJTX);	
	}	

	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String ruleid = row.getString(RULEID);
		customParams.put("entryname", "tccit_zczjtx_detail");
		customParams.put("entrytype", getEntryType(customParams, column));
		customParams.put("columnType", column);
		customParams.put("ruleid", ruleid);							
		customParams.put("itemnumber", ruleid);							
		return customParams;
	}

	/**
	 * Returns the detail entry type for a grid column, remapping the two tax-depreciation columns
	 * on sheet "B105046-1". It also writes the result into customParams, and createParams then
	 * writes the same value again.
	 */
	private String getEntryType(Map<String, Object> customParams, String column) {
		String entrytype = column;
		String sheetname = (String)customParams.get("sheetname");
		if (sheetname.equals("B105046-1")) {
			if ("bnsszjtxze".equals(column)) {
				customParams.put("entrytype", "bnjszjtxje");
				entrytype = "bnjszjtxje";
			} else if ("ljsszjtxje".equals(column)) {
				customParams.put("entrytype", "ljjszjtxje"); 
				entrytype = "ljjszjtxje";
			}
		}
		return entrytype;
	}
	
	@Override
	public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
		Long orgId = Long.parseLong((String)customParams.get(ORGID));
        Date startDate = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        Date endDate = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
        return getDynamicObjects(customParams, orgId, startDate, endDate, sheetname);
	}
	
	/**
	 * Only "B105046" uses the first table; every other value, null included, maps to the second.
	 */
	private String getTableName(String sheetname) {
        return "B105046".equals(sheetname) ? TCCIT_ZCZJTX_SUMMARY : TCCIT_ZCZJTX_SUMMARY01;
    }	
}
