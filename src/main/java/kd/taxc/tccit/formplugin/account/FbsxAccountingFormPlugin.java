/*
 * Builds the editable entry grid for the "fbsx" accounting items of one organisation and tax
 * period (org, skssqq, skssqz from the form's custom parameters). When the form is created it
 * loads the stored accounting rows and, if adjustment detail exists, overwrites each row's amount
 * with the summed adjustments and saves them before showing the rows. Clicking a hyperlink cell
 * opens a modal detail-adjustment dialog with the clicked row's context. CELL_TYPES_MAP links the
 * three row item keys to the item numbers used by adjustment records and dialogs.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

public class FbsxAccountingFormPlugin extends AbstractAccountPlugin implements IDraftTypeObserver, HyperLinkClickListener {
	/**
	 * Columns read from the stored accounting entity and copied one-to-one into grid rows of the
	 * same field names, so each name must exist in both.
	 */
	private static final String fields = "id,item,amount";
    private static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
	private static final String ENTRYTYPE = RuleTypeEnum.FBSX.getName();
	private static final String ORIGNALAMOUNT = "orignalamount";

	/**
	 * Maps the stored "item" value of a row to its adjustment item number; a row whose item is not
	 * a key gets a null item number in createParams and hyperLinkClick, and matches no
	 * adjustments.
	 */
	private static final Map<String, String> CELL_TYPES_MAP = new LinkedHashMap<String, String>();
	static {
		CELL_TYPES_MAP.put("item1", "1401");
		CELL_TYPES_MAP.put("item2", "1402");
		CELL_TYPES_MAP.put("item3", "K01002");
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}
	/**
	 * Only the amount column is linked to drafts, whatever rows are passed in.
	 */
	@Override
	public Set<String> adaptDraftCellName(Set<String> rowSet) {
		return Collections.singleton("amount");
	}

	/**
	 * Copies the form's custom parameters rather than editing them, then adds the fbsx entry type
	 * and the row's item number.
	 */
	@Override
	public Map<String,Object> createParams(DynamicObject obj) {
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Map<String,Object> params = new HashMap<>(customParams);
		params.put("entrytype", "fbsx");
		params.put("itemnumber", CELL_TYPES_MAP.get(obj.get("item")));
		return params;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

		Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);

		IDataModel model = this.getModel();
		// The entity number comes from the draft-type object built from the custom parameters, and
		// rows are ordered by id so the grid order is stable.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
				draftTypeObjectVo.getFbsxAccounting().getNumber(), fields,
				new QFilter[] {orgFilter, skssqqFilter, skssqzFilter }, "id");

		// 获取对应的调整金额,合并保存
		DynamicObject[] adjustAmount = this.getAdjustAmount(customParams, draftTypeObjectVo);
		// Merging needs both adjustment records and accounting rows; with no rows there is nothing
		// to update or save.
		if(adjustAmount != null && dynamicObjects.length >0) {
			this.mergeSaveData(dynamicObjects, adjustAmount);
		}
		// Clears any existing rows before rebuilding, so with no stored records the grid is left
		// empty.
		model.deleteEntryData("entryentity");
		if (dynamicObjects.length > 0) {
			model.batchCreateNewEntryRow("entryentity", dynamicObjects.length);
			DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
			DynamicObjectType dot = entryentity.getDynamicObjectType();
			int rowIndex = 0;
			for (DynamicObject dynamicObject : dynamicObjects) {
				DynamicObject data = entryentity.get(rowIndex);
                // Copies id, item and amount into the same-named grid fields and enables each of
                // those cells row by row.
                for (String field : fields.split(",")) {
                    Object o = dynamicObject.get(field);
                    dot.getProperty(field).setValueFast(data, o);
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {field});
                }
                rowIndex++;
			}
            this.getView().updateView("entryentity");
		}
		// 是否只读
		boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
		// The readonly flag is applied after the rows are built, so it overrides the per-cell
		// enabling done above.
		if(readonly) {
		    this.getView().setEnable(Boolean.FALSE ,new String[]{"entryentity"} );
		}
	}

	// 合并保存
	private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts) {
		// For each accounting row, adjustments whose item number equals the mapped number or that
		// number followed by "_" are summed, and the sum replaces the row amount; for item1,
		// adjustments 1401 = 100 and 1401_ = 50 give an amount of 150. Rows with no match keep
		// their stored amount. All rows are saved afterwards, changed or not.
		for (DynamicObject dynamicObject : dynamicObjects) {
		    String item = dynamicObject.getString("item");
		    String ruleItem = CELL_TYPES_MAP.get(item);
		    DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> s.getString("itemnumber").equals(ruleItem) || s.getString("itemnumber").equals(ruleItem+"_"))
		            .collect(Collectors.toCollection(DynamicObjectCollection::new));
		    if(!CollectionUtils.isEmpty(collect)) {
		        BigDecimal totalamount = collect.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		        dynamicObject.set("amount",totalamount);
		    }
		}
		SaveServiceHelper.save(dynamicObjects);
		return dynamicObjects;
	}

	// 获取调整金额
	private DynamicObject[] getAdjustAmount(Map<String,Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
	    // Selects adjustment-detail records for the same org and period, limited to the fbsx entry
	    // type.
	    Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        QFilter entrytypeFilter = new QFilter("entrytype", "=", ENTRYTYPE);
        QFilter[] filters = new QFilter[] {orgFilter, startFilter, endFilter, entrytypeFilter};
        String selectPrope = "adjustamount,totalamount,ruleid,entrytype,itemnumber";
        return BusinessDataServiceHelper.load(draftTypeObjectVo.getAdjustDetail().getNumber(),selectPrope, filters);
	}

	/**
	 * Puts the clicked column, entry type, item number and detail entity name into the form's own
	 * custom-parameter map, which is then handed to the dialog.
	 */
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		customParams.put("columnType", evt.getFieldName());
		customParams.put("entrytype",  ENTRYTYPE);

		// 点击时要把页面的总金额传递过去
		String orignalamount = this.getPageCache().get(ORIGNALAMOUNT);
		// A non-blank amount cached in the page under ORIGNALAMOUNT takes precedence; only
		// otherwise is the clicked row's amount sent as the original amount.
		BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", evt.getRowIndex());
		customParams.put("originalamount", StringUtil.isBlank(orignalamount)? amount : new BigDecimal(orignalamount));

		// The item value is read from the model of the grid that fired the click, then mapped to
		// its item number.
		String key = ((Control)evt.getSource()).getKey();
		EntryGrid itemsEntity = this.getControl(key);
		String type = String.valueOf(itemsEntity.getModel().getValue("item"));
		customParams.put("itemnumber", CELL_TYPES_MAP.get(type));

		// 明细实体名称
		DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
		customParams.put("entryname", draftTypeObjectVo.getFbsxAccounting().getDetail());
		showForm(customParams);
	}

	/**
	 * Opens the detail-adjustment dialog modally in add-new mode.
	 */
	private void showForm(Map<String, Object> customParams) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(TCCIT_DETAIL_TZ_DIALOG);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParams(customParams);

		// The close callback is keyed by the dialog form id, so returning from the dialog is
		// reported back to this plugin under that key.
		CloseCallBack closeCallBack = new CloseCallBack(this, TCCIT_DETAIL_TZ_DIALOG);
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}
    
}
