/*
 * Computes each row of a summary sheet from other sheets' summary entities. calcAmount either adds
 * this sheet's own listed rows through getSum, or sums one field over every QueryFilterSum source.
 * Each source query joins the base filters from getBaseQfilters with the source's own filter.
 * Subclass constructors register sources, totals and dependencies through source, totalOf and
 * after. getNodeDependentOn reports those dependencies, and getDraftProperties builds one property
 * per itemtype.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.dto.DraftProperties;
import kd.taxc.tccit.formplugin.draft.AbstractSummaryPlugin;

/**
 * Summary sheets of A105000 whose rows each add up the adjustment column of other sheets (rows of
 * given itemtypes, or all but their total row) and whose total rows add up their own rows.
 */
public abstract class RowSourceSummaryPlugin extends AbstractSummaryPlugin {

    /**
     * Row type to the sources it adds up; a row type found in neither map evaluates to zero.
     */
    private final Map<String, List<QueryFilterSum>> sources = new HashMap<>();
    /**
     * Total row type to the row types it adds; checked before sources, so a total row never
     * queries.
     */
    private final Map<String, List<String>> totals = new HashMap<>();
    /**
     * Simple class names of the sheets this summary reads, returned by getNodeDependentOn.
     */
    private final List<String> deps = new ArrayList<>();

    /** A field of another sheet summed over the org's period rows that pass the filter. */
    protected static final class QueryFilterSum {
        final String entity;
        final String field;
        final QFilter filter;

        QueryFilterSum(String entity, String field, QFilter filter) {
            this.entity = entity;
            this.field = field;
            this.filter = filter;
        }
    }

    /** Rows of these itemtypes. */
    protected static QueryFilterSum rows(String entity, String field, String... itemtypes) {
        return new QueryFilterSum(entity, field, new QFilter("itemtype", QCP.in, Arrays.asList(itemtypes)));
    }

    /** All rows but the total row (itemtype count). */
    protected static QueryFilterSum items(String entity, String field) {
        // count is the itemtype YearSheetEngine gives a sheet's total row, so excluding it keeps
        // each amount from being added twice.
        return new QueryFilterSum(entity, field, new QFilter("itemtype", QCP.not_equals, "count"));
    }

    /** All rows passing the filter (all rows when it is null). */
    protected static QueryFilterSum where(String entity, String field, QFilter filter) {
        return new QueryFilterSum(entity, field, filter);
    }

    protected void source(String row, QueryFilterSum... from) {
        // A second call for the same row replaces its earlier sources.
        sources.put(row, Arrays.asList(from));
    }

    protected void totalOf(String row, String... rows) {
        totals.put(row, Arrays.asList(rows));
    }

    protected void after(Class<?>... sheets) {
        Arrays.stream(sheets).forEach(c -> deps.add(c.getSimpleName()));
    }

    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        if (totals.containsKey(rowType)) {
            // Passes a copy, so the registered list itself is not handed out.
            return getSum(new ArrayList<>(totals.get(rowType)), columnType);
        }
        BigDecimal amount = BigDecimal.ZERO;
        for (QueryFilterSum s : sources.getOrDefault(rowType, new ArrayList<>())) {
            // Builds fresh base filters for each source, because the source's own filter is
            // appended to this list.
            List<QFilter> filters = getBaseQfilters(customParams);
            if (s.filter != null) {
                filters.add(s.filter);
            }
            // Null field values are skipped, and the running amount seeds each reduce, so sources
            // accumulate: sources totalling 40 and -15 give 25.
            amount = QueryServiceHelper.query(s.entity, s.field, filters.toArray(new QFilter[0])).stream()
                    .map(o -> o.getBigDecimal(s.field)).filter(v -> v != null).reduce(amount, BigDecimal::add);
        }
        return amount;
    }

    @Override
    public void deleteData(EngineModel model) {
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Deletes only this summary's rows for the org and for the period whose bounds the model
        // gives as strings.
        clearCurrentPeriod(Long.parseLong(model.getOrgId()), skssqq, skssqz, getSummaryName());
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        Map<String, List<String>> map = new HashMap<>(2);
        // Copied, so callers cannot alter deps.
        map.put(getClass().getSimpleName(), new ArrayList<>(deps));
        return map;
    }

    @Override
    public List<DraftProperties> getDraftProperties() {
        List<DraftProperties> list = new ArrayList<>(16);
        // The itemtype fills all three constructor arguments.
        for (String itemType : getItemTypes()) {
            list.add(new DraftProperties(itemType, itemType, itemType));
        }
        return list;
    }
}
