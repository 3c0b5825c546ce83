/*
 * Gives the quarterly draft grid pages their shared behaviour. After data binding it looks up
 * adjustment records for every grid row and colours the matching cells. It also opens modal
 * dialogs whose closing returns to the same plug-in, checks amount sizes, and reruns the
 * loss-recovery engine to replace stored rows. Subclasses supply the mapping from a row to query
 * params and from entry types to grid columns. The record entity comes from getDraftTypeObjectVo
 * applied to the form's custom params.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.engine.refactoring.RecoupDeficitEngine;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.bos.entity.report.CellStyle;

/**
 * Base of the quarterly draft grid pages (profit, accelerated depreciation, credits, extra items,
 * loss recovery): marks the cells that carry manual adjustments, opens the adjustment dialog and
 * recomputes the loss-recovery paper after an edit.
 */
public abstract class AbstractAccountPlugin extends AbstractFormPlugin implements IDraftTypeObserver {

    /** The adjustment query params of a grid row (org, period, entrytype, itemnumber, ...). */
    public abstract Map<String, Object> createParams(DynamicObject row);

    /** The grid columns that show the adjusted entry types. */
    public abstract Set<String> adaptDraftCellName(Set<String> entrytypes);

    /**
     * Left empty, so no control events are hooked at this level.
     */
    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding so the grid rows exist when their cells are styled. The entry is
        // always "entryentity".
        markEditCells("entryentity", getDraftTypeObjectVo(getView().getFormShowParameter().getCustomParams()).getAdjustRecord().getNumber());
    }

    /**
     * Colours the cells of rows that have adjustment records: per row the records of its params'
     * org, period, entry types (comma-joined) and item number (with or without a trailing "_").
     */
    protected void markEditCells(String entryName, String adjustRecordEntity) {
        DynamicObjectCollection rows = getModel().getEntryEntity(entryName);
        List<CellStyle> styles = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> params = createParams(rows.get(i));
            String entrytype = params == null ? null : (String) params.get("entrytype");
            // Rows whose params are null or carry no entrytype are skipped, so createParams can
            // leave a row unmarked by returning null.
            if (entrytype == null || entrytype.isEmpty()) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>();
            // orgid must be present and numeric. A missing one becomes "null", Long.parseLong
            // throws, and marking stops for the whole grid.
            filters.add(new QFilter("org", "=", Long.parseLong(String.valueOf(params.get("orgid")))));
            filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate((String) params.get("skssqq"))));
            filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate((String) params.get("skssqz"))));
            // entrytype may join several types with commas. "a,b" matches records of either type.
            filters.add(new QFilter("entrytype", "in", Arrays.asList(entrytype.split(","))));
            Object item = params.get("itemnumber");
            if (item != null) {
                // Matches the item number as is and with a trailing underscore, so records saved
                // under "1001_" also mark the row for 1001.
                filters.add(new QFilter("itemnumber", "in", Arrays.asList(item.toString(), item + "_")));
            }
            // Runs one query per row. The set keeps each entry type found only once.
            Set<String> found = QueryServiceHelper.query(adjustRecordEntity, "entrytype", filters.toArray(new QFilter[0]))
                    .stream().map(r -> r.getString("entrytype")).collect(Collectors.toCollection(HashSet::new));
            // adaptDraftCellName is called only when records were found. Every column key it
            // returns gets the colour on row i.
            for (String column : found.isEmpty() ? Collections.<String>emptySet() : adaptDraftCellName(found)) {
                CellStyle style = new CellStyle();
                style.setRow(i);
                style.setFieldKey(column);
                style.setBackColor("#DCFAE4");
                styles.add(style);
            }
        }
        // All styles go to the grid in a single call, and the grid is not touched when nothing
        // matched.
        if (!styles.isEmpty()) {
            EntryGrid grid = getView().getControl(entryName);
            grid.setCellStyle(styles);
        }
    }

    /** Opens the form modally (new) with the params; its closing calls back this plug-in. */
    protected void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        // The callback's action id is the form id, so the close handler can tell which dialog
        // closed.
        parameter.setCloseCallBack(new CloseCallBack(this, formId));
        getView().showForm(parameter);
    }

    /** True when every value of the field has at most 13 integer digits. */
    protected boolean checkAmountValue(List<DynamicObject> rows, String field) {
        // Checks the absolute integer part, cut toward zero, so -9999999999999.99 passes and
        // 10000000000000 fails. Null values pass, and an empty list gives true.
        return rows.stream().map(r -> r.getBigDecimal(field)).allMatch(v -> v == null
                || v.abs().setScale(0, java.math.RoundingMode.DOWN).compareTo(new BigDecimal("9999999999999")) <= 0);
    }

    /**
     * Recomputes the loss-recovery paper from the edited rows (handed to the engine under the
     * summary key it reads) and replaces its stored rows of the org and period.
     */
    protected void recalcRecoupDeficit(DraftTypeObjectVo vo, String summaryKey, List<DynamicObject> rows, Map<String, Object> customParams) {
        String orgid = String.valueOf(customParams.get("orgid"));
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        DraftEngineContext context = new DraftEngineContext();
        // The engine reads the edited rows from its context under summaryKey. A new list holding
        // the same rows is put there.
        context.getSummaryDataMap().put(summaryKey, new ArrayList<>(rows));
        EngineModel model = new EngineModel(orgid, skssqq, skssqz);
        // Every custom param is copied into the engine model, so the engine sees the values the
        // page was opened with.
        customParams.forEach(model::addCustom);
        List<DynamicObject> recoup = new RecoupDeficitEngine(context).calDraftData(model);
        // The old rows of the org and period are deleted only after the engine has returned the
        // new ones, so an exception in the calculation leaves them untouched.
        DeleteServiceHelper.delete(vo.getRecoupDeficit().getNumber(), new QFilter[]{new QFilter("org", "=", Long.parseLong(orgid)),
                new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)), new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz))});
        // Saves whatever the engine returned. An empty result leaves the paper with no rows for
        // that period.
        SaveServiceHelper.save(recoup.toArray(new DynamicObject[0]));
    }
}
