/*
 * Fills the entry grid of a reduced-tax draft form and opens a detail dialog from it. When the
 * form is created, afterCreateNewData loads stored records for the org and tax period given in the
 * form's custom parameters. If a ruleid parameter is present, it also loads adjustment detail
 * rows, and mergeSaveData writes their summed totals into each matching record's zysbtze and saves
 * the records before they are copied into the grid. Clicking a hyperlink cell opens a modal detail
 * form for the rule. createParams and adaptDraftCellName answer the draft observer interface.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class DmsdseDraftFormPlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {
    /**
     * Entry type name used both to filter adjustment detail rows and as the entrytype parameter
     * passed to the detail dialog.
     */
    private final static String ENTRYTYPE = RuleTypeEnum.DMSDSE.getName();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The hyperlink listener is attached only to entryentity, so hyperLinkClick below fires
        // for cells of that grid.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        // orgid, skssqq and skssqz must be present in the custom parameters as strings, and orgid
        // must parse as a long, otherwise parseLong throws before anything is loaded.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);
        IDataModel model = this.getModel();
        // Empty when no ruleid parameter was passed; the stored records are then shown unchanged
        // and nothing is saved.
        DynamicObject[] adjustAmount = this.getAdjustAmount(customParams, draftTypeObjectVo);
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getDmsdse().getNumber(), "taxorg,org,skssqq,skssqz,rule,zysbtze,amount,dmbl,type", new QFilter[]{orgFilter, startFilter, endFilter});
        if (adjustAmount.length > 0) {
            // Merging saves the records first, so the grid shows the adjusted zysbtze values that
            // are now persisted.
            genericObjects = this.mergeSaveData(genericObjects, adjustAmount);
        }
        // Existing rows are cleared before the refill so rows are not appended twice; if nothing
        // was loaded the grid stays empty.
        this.getModel().deleteEntryData("entryentity");
        if (genericObjects.length > 0) {

            // Creates one row per loaded record, then fills the rows by position so that record i
            // lands in row i.
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);
            DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
            DynamicObjectType dot = entryentity.getDynamicObjectType();
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                DynamicObject data = entryentity.get(rowIndex);
                dot.getProperty("itemtype").setValueFast(data, dynamicObject.get("rule"));
                BigDecimal reductratio = dynamicObject.getBigDecimal("dmbl");
                dot.getProperty("dmbl").setValueFast(data, reductratio);
                dot.getProperty("amount").setValueFast(data, dynamicObject.get("amount"));
                dot.getProperty("zysbtze").setValueFast(data, dynamicObject.get("zysbtze"));
                rowIndex++;
            }
            // The grid is refreshed once, after all rows are written, so the view shows the filled
            // values.
            this.getView().updateView("entryentity");
        }
        // When the caller passes readonly as true, the whole grid is disabled after filling, so
        // the data is shown but cannot be edited.
        boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        }


    }


    /**
     * Loads adjustment detail rows of this entry type for the same org and period. For ruleid
     * "123" the filters keep rows whose ruleid is 123 or 0 and whose itemnumber is "123" or
     * "123_". A blank or missing ruleid returns an empty array without querying.
     */
    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        String ruleid = (String) customParams.get("ruleid");
        if (StringUtils.isBlank(ruleid)) {
            return new DynamicObject[0];
        }
        QFilter ruleIdFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0L});
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        QFilter itemnumberFilter = new QFilter("itemnumber", "=", ruleid).or(new QFilter("itemnumber", "=", ruleid + "_"));
        QFilter entrytypeFilter = new QFilter("entrytype", "=", ENTRYTYPE);
        QFilter[] filters = new QFilter[]{orgFilter, startFilter, endFilter, ruleIdFilter, itemnumberFilter, entrytypeFilter};
        String selectPrope = "taxorg,ruleid,entrytype,adjustamount,totalamount,itemnumber";
        return BusinessDataServiceHelper.load(draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope, filters);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String entrytype = evt.getFieldName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The rule is read from the model's itemtype value without a row index, and its id becomes
        // both itemnumber and ruleid for the dialog; columnType carries the clicked field name.
        String ruleid = String.valueOf(((DynamicObject) this.getModel().getValue("itemtype")).get("id"));
        String itemchoicename = String.valueOf(((DynamicObject) this.getModel().getValue("itemtype")).get("itemchoicename.number"));
        customParams.put("itemnumber", ruleid);
        customParams.put("columnType", entrytype);
        customParams.put("entrytype", ENTRYTYPE);
        customParams.put("ruleid", ruleid);
        DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);
        // entryname is taken from the draft type object built from the parameter map after this
        // click's values were put into it.
        customParams.put("entryname", draftTypeObjectVo.getDmsdse().getDetail());
        // Keeps any draftpurpose already present and falls back to nssb.
        customParams.put("draftpurpose", customParams.getOrDefault("draftpurpose", "nssb"));
        // The dialog opens modally in add-new mode with the same parameter map.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParams(customParams);
        parameter.setFormId("tccit_detail_tz_dialog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(parameter);
    }

    /**
     * Sets each record's zysbtze to the sum of totalamount over all adjustment rows whose ruleid
     * string equals the record's rule_id, then saves every record, matched or not. For example,
     * two matching rows with totalamount 100 and 50 give zysbtze 150, and a record with no match
     * keeps its stored zysbtze.
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Date startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
        DateUtils.getTaxLimit(startDate, endDate);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String ruleid = dynamicObject.getString("rule_id");
            String itemnumber = dynamicObject.getDynamicObject("rule").getString("itemchoicename.number");
            long taxorgId = dynamicObject.getLong("taxorg_id");
            DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> s.getString("ruleid").equals(ruleid)).collect(Collectors.toCollection(DynamicObjectCollection::new));
            if (CollectionUtils.isEmpty(collect)) continue;
            BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            dynamicObject.set("zysbtze", adjustAmount);
        }
        SaveServiceHelper.save(dynamicObjects);
        return dynamicObjects;
    }


    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> params = new HashMap<>(customParams);
        String ruleid = obj.getString("itemtype_id");
        params.put("entrytype", "dmsdse");
        params.put("itemnumber", ruleid);
        params.put("ruleid", ruleid);
        return params;
    }


    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        return Collections.singleton("zysbtze");
    }
}
