/*
 * Turns a sheet definition, set up by subclass constructors through the fluent row, rules, etype
 * and related calls, into summary rows. build evaluates cells on demand through a per-run Ctx.
 * cell replaces each token of a formula by a fetched amount, an external value or another memoized
 * cell, then passes the arithmetic to CalculateService and rounds the result. calc wraps build in
 * a delete-then-save transaction, and calcSummaryResult returns the rows unsaved with convertDyn
 * set. show reads the stored rows back into the entry grid, where linked cells open the adjustment
 * dialog.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.dto.DraftProperties;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * Shared engine of the annual working-paper sheets that are a table over the year's rule details
 * and adjustments. A sheet names its summary entity, its detail entity and its amount columns, and
 * either
 * <ul>
 * <li>fixed rows: each cell is a formula over the cell's own fetched amount {@code {#}} (details of
 * the org and period with the cell's entry type and the row's item number, plus the manual
 * adjustments in tccit_adjust_detail), other cells ({@code {row}} = same column, {@code {row|col}},
 * {@code {@col}} = same row) and values read from other sheets ({@code {$key}}, see external); a
 * cell without formula is its fetched amount; or</li>
 * <li>rule rows: one row per rule of a rule type whose item number matches, each column fetched by
 * rule id or derived from the row's other columns, with an optional total row (itemtype count).</li>
 * </ul>
 * It saves the rows for the org and period (year run and form open), builds them unsaved for the
 * report dynamic rows (convertDyn), deletes them, shows them on its form with drill-down to the
 * adjustment dialog, and gives the report row properties of fixed rows.
 */
public abstract class YearSheetEngine extends AbstractEngine implements Observer, HyperLinkClickListener {

    /**
     * Key of the entry grid, used both by the hyperlink listener and by show.
     */
    protected static final String ENTRY = "entryentity";
    /**
     * itemtype of the appended total row; such a row is never linked to details.
     */
    protected static final String COUNT = "count";
    /** Formula value that leaves a cell empty (the column does not apply to the row). */
    protected static final String NONE = "-";
    private static final Pattern TOKEN = Pattern.compile("\\{([^}]+)}");

    protected final String summary;
    protected final String detail;
    /**
     * Amount columns in order; a fixed row's formulas are matched to them by position.
     */
    protected final String[] cols;
    /**
     * Insertion-ordered, so declaration order gives the 1-based itemno, the draft property order
     * and the display order.
     */
    private final Map<String, String[]> rows = new LinkedHashMap<>();
    /**
     * Row types and column names share this map; entryType looks up the row first.
     */
    private final Map<String, String> entryTypes = new HashMap<>();
    /**
     * Fixed row type to the detail item number used by fetch and by drill-down; a row without an
     * entry uses its own type.
     */
    private final Map<String, String> items = new HashMap<>();
    private final Set<String> rates = new HashSet<>();
    /**
     * Rule mode only: column to a formula over the same row's columns; a column without one is
     * fetched.
     */
    private final Map<String, String> derived = new HashMap<>();
    private final List<String> deps = new ArrayList<>();
    /**
     * Null selects fixed rows; once rules sets it, build, formula, cell and show switch to rule
     * rows.
     */
    private RuleTypeEnum ruleType;
    private List<String> ruleItems = Collections.emptyList();
    /**
     * Receives the rule's name in rule mode, or the row code under codeItemno; in fixed mode a
     * null leaves the name unset.
     */
    private String nameField;
    private String itemNameField;
    private boolean totalRow;
    private boolean codeItemno;
    /**
     * Name of a boolean field of the policy object; null means no gate.
     */
    private String gate;

    protected YearSheetEngine(String summary, String detail, String... cols) {
        this.summary = summary;
        this.detail = detail;
        this.cols = cols;
    }

    /* ------------------------------------------------------------ sheet definition */

    /** A fixed row with one formula per column (in column order); a missing or null one is {#}. */
    protected YearSheetEngine row(String type, String... formulas) {
        // Replaces an earlier definition of the same row type but keeps its first position, since
        // LinkedHashMap keeps the original insertion order.
        rows.put(type, formulas);
        return this;
    }

    /** The detail entry type of a column or of a row (a row's wins); default the column name. */
    protected YearSheetEngine etype(String colOrRow, String entrytype) {
        entryTypes.put(colOrRow, entrytype);
        return this;
    }

    /** The detail item number of a fixed row (default its itemtype). */
    protected YearSheetEngine item(String row, String itemnumber) {
        items.put(row, itemnumber);
        return this;
    }

    /** Rows or columns holding ratios: kept to 6 places instead of 2. */
    protected YearSheetEngine rate(String... rowsOrCols) {
        rates.addAll(Arrays.asList(rowsOrCols));
        return this;
    }

    /** Rule rows: rules of the type whose item number is listed (an entry ending in * is a prefix). */
    protected YearSheetEngine rules(RuleTypeEnum type, String nameField, String... itemNumbers) {
        this.ruleType = type;
        this.nameField = nameField;
        this.ruleItems = Arrays.asList(itemNumbers);
        return this;
    }

    /** Rule rows: the field that gets the rule item's name. */
    protected YearSheetEngine itemName(String field) {
        this.itemNameField = field;
        return this;
    }

    /** Rule rows: a column computed from the row's other columns ({@code {@col}}). */
    protected YearSheetEngine derive(String col, String formula) {
        // Example: derive nstzje as {@ssje}-{@zzje}; fetched amounts of 80 and 100 give -20.00.
        derived.put(col, formula);
        return this;
    }

    /** Rule rows: append a total row (itemtype count, name 合计) when saving. */
    protected YearSheetEngine total() {
        this.totalRow = true;
        return this;
    }

    /** Fixed rows: itemno holds the row code, not its position; name field gets the code too. */
    protected YearSheetEngine codeItemno(String nameField) {
        // Also makes getDraftProperties use the row code, matching the itemno that build writes.
        this.codeItemno = true;
        this.nameField = nameField;
        return this;
    }

    /** The policy flag (tccit_policy_confirm) that must be on for the sheet to have rows. */
    protected YearSheetEngine gate(String policyFlag) {
        this.gate = policyFlag;
        return this;
    }

    /** Sheets whose summaries this one reads. */
    protected YearSheetEngine after(Class<?>... sheets) {
        for (Class<?> c : sheets) {
            deps.add(c.getSimpleName());
        }
        return this;
    }

    /** Values read from other sheets for the {$key} tokens. */
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        // Returns no values, so any {$key} token resolves to zero unless a subclass overrides
        // this.
        return new HashMap<>(4);
    }

    /* ------------------------------------------------------------ year run and report */

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // The year run saves the rows.
        calc(customParams);
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // Copied, so the convertDyn flag does not leak into the caller's params.
        Map<String, Object> params = new HashMap<>(customParams);
        // Makes fetch read working-copy details (datastatus 0) and suppresses the total row.
        params.put("convertDyn", true);
        return build(params);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Converts the model's string dates first, then removes only this summary's rows for the
        // org and period.
        clear(Long.parseLong(model.getOrgId()), DateUtils.stringToDate(model.getStartDate()),
                DateUtils.stringToDate(model.getEndDate()));
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        Map<String, List<String>> map = new HashMap<>(2);
        // Keyed by this concrete sheet's simple class name; the list is copied so callers cannot
        // change deps.
        map.put(getClass().getSimpleName(), new ArrayList<>(deps));
        return map;
    }

    @Override
    public List<DraftProperties> getDraftProperties() {
        List<DraftProperties> list = new ArrayList<>(rows.size());
        int i = 0;
        for (String type : rows.keySet()) {
            // The numbers match the itemno that build gives fixed rows: the row code under
            // codeItemno, else the 1-based declaration position. Rule-row sheets have no fixed
            // rows and return an empty list.
            list.add(new DraftProperties(codeItemno ? type : String.valueOf(++i), type, type));
        }
        return list;
    }

    /** Deletes the period's rows and saves the new ones in one transaction (rolled back on error). */
    protected void calc(Map<String, Object> params) {
        // Built before the transaction, so the new rows are queried before the old rows are
        // deleted. On a RuntimeException the delete is rolled back and the earlier rows remain.
        DynamicObjectCollection result = build(params);
        try (TXHandle tx = TX.required()) {
            try {
                clear(orgid(params), start(params), end(params));
                SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    protected void clear(Long orgid, Date skssqq, Date skssqz) {
        DeleteServiceHelper.delete(summary, periodFilters(orgid, skssqq, skssqz));
    }

    /** The sheet's rows for the org and period, unsaved. */
    protected DynamicObjectCollection build(Map<String, Object> params) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        Object policy = params.get("policy");
        // The gate applies only when params carry a DynamicObject policy; without one, rows are
        // built regardless of the flag.
        if (gate != null && policy instanceof DynamicObject && !((DynamicObject) policy).getBoolean(gate)) {
            return result;
        }
        // external runs once per build, and the single Ctx means each cell is evaluated at most
        // once in this build.
        Ctx c = new Ctx(params, external(params));
        if (ruleType == null) {
            int i = 0;
            for (String type : rows.keySet()) {
                i++;
                // Under codeItemno the row code is passed as itemno instead of the position.
                DynamicObject o = newRow(params, codeItemno ? type : i, type);
                if (nameField != null) {
                    o.set(nameField, type);
                }
                for (String col : cols) {
                    // Columns are visited in order, but a formula may first evaluate other rows
                    // and columns through cell's memo.
                    o.set(col, cell(c, type, col));
                }
                result.add(o);
            }
            return result;
        }
        // Rule mode gives one row per matching rule, with the rule item's number as itemtype, so
        // several rules may share an itemtype; ruleid tells them apart.
        List<DynamicObject> rules = rules(params);
        for (int i = 0; i < rules.size(); i++) {
            DynamicObject rule = rules.get(i);
            DynamicObject o = newRow(params, i + 1, rule.getDynamicObject("item").getString("number"));
            o.set("ruleid", rule.getLong("id"));
            o.set(nameField, rule.getString("name"));
            if (itemNameField != null) {
                o.set(itemNameField, rule.getDynamicObject("item").getString("name"));
            }
            for (String col : cols) {
                // The rule id string is the row key in Ctx; cell turns it back into the Long that
                // fetch filters on.
                o.set(col, cell(c, rule.getString("id"), col));
            }
            result.add(o);
        }
        // The total row is skipped for report rows (convertDyn) and when no rule matched.
        if (totalRow && !Boolean.TRUE.equals(params.get("convertDyn")) && !result.isEmpty()) {
            // Example: three rules get itemno 1 to 3, and the total row gets itemno 4.
            DynamicObject o = newRow(params, rules.size() + 1, COUNT);
            o.set(nameField, ResManager.loadKDString("合计", "YearSheetEngine_0", "taxc-tccit"));
            for (String col : cols) {
                // Each column of the total adds that column over the rule rows already built.
                o.set(col, result.stream().map(r -> r.getBigDecimal(col)).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            result.add(o);
        }
        return result;
    }

    protected DynamicObject newRow(Map<String, Object> params, Object itemno, String itemtype) {
        // Creates an unsaved object of the summary entity and stamps it with the org and period
        // that periodFilters and show query by.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(summary);
        o.set("itemno", itemno);
        o.set("itemtype", itemtype);
        o.set("orgid", orgid(params));
        o.set("skssqq", start(params));
        o.set("skssqz", end(params));
        return o;
    }

    private List<DynamicObject> rules(Map<String, Object> params) {
        // Rules are requested for the run's org list, while fetch still filters details by the
        // single orgid.
        List<Long> orgs = orgs(params);
        // Rules without an item are dropped before their number is matched.
        return RuleService.getSharingAndOrgRules(orgs, ruleType).stream()
                .filter(r -> r.getDynamicObject("item") != null && matches(r.getDynamicObject("item").getString("number")))
                .collect(Collectors.toList());
    }

    private boolean matches(String number) {
        // Example: the entry 80101* matches any number starting with 80101, the entry 60108
        // matches only 60108, and a null number matches nothing.
        return number != null && ruleItems.stream().anyMatch(i -> i.endsWith("*") ? number.startsWith(i.substring(0, i.length() - 1)) : i.equals(number));
    }

    /** The orglist of the run (tax orgs of the policy), else the org itself. */
    @SuppressWarnings("unchecked")
    protected static List<Long> orgs(Map<String, Object> params) {
        // orglist holds org ids as strings, which are parsed to Long.
        List<String> orglist = (List<String>) params.get("orglist");
        if (orglist == null || orglist.isEmpty()) {
            // A missing or empty list falls back to the run's own orgid.
            return Lists.newArrayList(orgid(params));
        }
        return orglist.stream().map(Long::parseLong).collect(Collectors.toList());
    }

    /* ------------------------------------------------------------ cells */

    private static final class Ctx {
        /**
         * Per-build state: params and the external values stay fixed, vals memoizes each row|col
         * cell (null for NONE), and busy holds the cells under evaluation to detect cycles.
         */
        final Map<String, Object> params;
        final Map<String, BigDecimal> ext;
        final Map<String, BigDecimal> vals = new HashMap<>();
        final Set<String> busy = new HashSet<>();

        Ctx(Map<String, Object> params, Map<String, BigDecimal> ext) {
            this.params = params;
            this.ext = ext;
        }
    }

    private String formula(String row, String col) {
        // Rule mode ignores the row, so every rule row shares the same derived formulas.
        if (ruleType != null) {
            return derived.get(col);
        }
        String[] f = rows.get(row);
        // The column's position picks the formula. A formula array shorter than cols leaves the
        // later columns null, and so does an undeclared row; cell treats null as {#}.
        int i = Arrays.asList(cols).indexOf(col);
        return f == null || i >= f.length ? null : f[i];
    }

    /** The value of a cell: rows are evaluated on demand, so a formula may name any row. */
    private BigDecimal cell(Ctx c, String row, String col) {
        // row|col is unique per cell; rule rows use the rule id as the row part.
        String key = row + "|" + col;
        if (c.vals.containsKey(key)) {
            return c.vals.get(key);
        }
        String f = formula(row, col);
        // NONE is memoized as null and skips evaluation; a formula that references such a cell
        // reads zero.
        if (NONE.equals(f)) {
            c.vals.put(key, null);
            return null;
        }
        // add fails when the cell is already on the evaluation stack, for example row 3 = {4} with
        // row 4 = {3}.
        if (!c.busy.add(key)) {
            throw new IllegalStateException(summary + ": formula cycle at " + key);
        }
        // No formula means the cell's own fetched amount.
        Matcher m = TOKEN.matcher(f == null ? "{#}" : f);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String t = m.group(1);
            BigDecimal v;
            if ("#".equals(t)) {
                // Fixed rows filter by item number (default the row type) and rule rows by rule
                // id, never both.
                v = fetch(c.params, entryType(row, col), ruleType == null ? items.getOrDefault(row, row) : null,
                        ruleType == null ? null : Long.valueOf(row));
            } else if (t.startsWith("$")) {
                // A key missing from the external values reads as zero.
                v = c.ext.getOrDefault(t.substring(1), BigDecimal.ZERO);
            } else if (t.startsWith("@")) {
                v = cell(c, row, t.substring(1));
            } else if (t.contains("|")) {
                v = cell(c, t.substring(0, t.indexOf('|')), t.substring(t.indexOf('|') + 1));
            } else {
                // A bare token names a row in the same column; an undeclared row type still
                // evaluates, as its own fetched amount.
                v = cell(c, t, col);
            }
            // Each value is inlined in parentheses as plain decimal text, so negatives stay
            // correct: {1}-{5} with 10 and -3 becomes (10)-(-3). A null value reads as 0.
            m.appendReplacement(sb, "(" + (v == null ? BigDecimal.ZERO : v).toPlainString() + ")");
        }
        m.appendTail(sb);
        // Each cell is rounded half up before other cells use it: to 6 places for rate rows or
        // columns, else to 2.
        BigDecimal v = new BigDecimal(CalculateService.calculate(sb.toString()))
                .setScale(rates.contains(row) || rates.contains(col) ? 6 : 2, RoundingMode.HALF_UP);
        c.busy.remove(key);
        // The rounded value is memoized, so later references reuse it instead of recomputing.
        c.vals.put(key, v);
        return v;
    }

    protected String entryType(String row, String col) {
        // Checks the row mapping first, then the column mapping, else uses the column name itself;
        // in rule mode the row is the rule id.
        return entryTypes.getOrDefault(row, entryTypes.getOrDefault(col, col));
    }

    /**
     * Sum of the detail amounts of the org and period with the entry type (and the item number, or
     * the rule) plus the adjustments booked on them, unrounded. Like getCellAmount: the working
     * copy (datastatus 0) when building report rows, else the confirmed rows.
     */
    protected BigDecimal fetch(Map<String, Object> params, String entrytype, String itemnumber, Long ruleId) {
        // A sheet without a detail entity fetches zero for every {#}.
        if (detail == null) {
            return BigDecimal.ZERO;
        }
        List<QFilter> filters = Lists.newArrayList(new QFilter("org", QCP.equals, orgid(params)),
                new QFilter("skssqq", QCP.equals, start(params)), new QFilter("skssqz", QCP.equals, end(params)),
                new QFilter("entrytype", QCP.equals, entrytype));
        if (ruleId != null) {
            filters.add(new QFilter("ruleid", QCP.equals, ruleId));
        }
        if (itemnumber != null) {
            // Also matches the item number with a trailing underscore.
            filters.add(new QFilter("itemnumber", QCP.equals, itemnumber).or(new QFilter("itemnumber", QCP.equals, itemnumber + "_")));
        }
        // Report rows read the working copy (datastatus 0); saving reads datastatus 1 or a single
        // blank.
        QFilter status = Boolean.TRUE.equals(params.get("convertDyn")) ? new QFilter("datastatus", QCP.equals, "0")
                : new QFilter("datastatus", QCP.equals, "1").or(new QFilter("datastatus", QCP.equals, " "));
        // Adjustments share the org, period, entry type, rule and item filters, and always take
        // the status filter.
        List<QFilter> adjust = new ArrayList<>(filters);
        adjust.add(status);
        // Details take the status filter only when the detail entity has a datastatus property.
        if (EntityMetadataCache.getDataEntityType(detail).getProperties().containsKey("datastatus")) {
            filters.add(status);
        }
        BigDecimal amount = QueryServiceHelper.query(detail, "amount", filters.toArray(new QFilter[0])).stream()
                .map(o -> o.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The detail total seeds the reduce, so adjustments add onto it: details of 100 and
        // adjustments of -20 give 80.
        return QueryServiceHelper.query("tccit_adjust_detail", "adjustamount", adjust.toArray(new QFilter[0])).stream()
                .map(o -> o.getBigDecimal("adjustamount")).reduce(amount, BigDecimal::add);
    }

    /* ------------------------------------------------------------ helpers for external values */

    protected static Long orgid(Map<String, Object> params) {
        // orgid may be stored as a number or as text; it is parsed from its string form.
        return Long.parseLong(String.valueOf(params.get("orgid")));
    }

    protected static Date start(Map<String, Object> params) {
        // skssqq must be stored as a String, or the cast throws.
        return DateUtils.stringToDate((String) params.get("skssqq"));
    }

    protected static Date end(Map<String, Object> params) {
        return DateUtils.stringToDate((String) params.get("skssqz"));
    }

    /**
     * Summary entities filter on orgid, whereas fetch filters details on org.
     */
    protected static QFilter[] periodFilters(Long orgid, Date skssqq, Date skssqz) {
        return new QFilter[]{new QFilter("orgid", QCP.equals, orgid), new QFilter("skssqq", QCP.equals, skssqq),
                new QFilter("skssqz", QCP.equals, skssqz)};
    }

    /** Sum of a field of another summary for the org and period, with extra conditions. */
    protected static BigDecimal sum(Map<String, Object> params, String entity, String field, QFilter... more) {
        List<QFilter> filters = Lists.newArrayList(periodFilters(orgid(params), start(params), end(params)));
        filters.addAll(Arrays.asList(more));
        // Null values are skipped, so an empty result gives zero.
        return QueryServiceHelper.query(entity, field, filters.toArray(new QFilter[0])).stream()
                .map(o -> o.getBigDecimal(field)).filter(v -> v != null).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Sum of a field of another summary's rows with these itemtypes. */
    protected static BigDecimal sumOf(Map<String, Object> params, String entity, String field, String... itemtypes) {
        return sum(params, entity, field, new QFilter("itemtype", QCP.in, Arrays.asList(itemtypes)));
    }

    /** Sales (operating) income, the base of the entertainment and advertising limits: A100000-1
     * row 001 plus the deemed-sales income of A105010. */
    protected static BigDecimal salesIncome(Map<String, Object> params) {
        return sumOf(params, "tccit_dg_a100000_1_sum", "amount", "001").add(sum(params, "tccit_thinkofsell_summary", "income"));
    }

    /** Total wages and salaries allowed (B105014-1 row 1, tax amount): the base of the staff-cost limits. */
    protected static BigDecimal wages(Map<String, Object> params) {
        return sumOf(params, "tccit_salary_summary", "ssje", "1");
    }

    /** "{a}+{b}+..." for a total row. */
    protected static String plus(String... rows) {
        // Example: plus of 1, 5 and 9 gives {1}+{5}+{9}; with no rows it gives an empty string.
        return Arrays.stream(rows).map(r -> "{" + r + "}").collect(Collectors.joining("+"));
    }

    /* ------------------------------------------------------------ form */

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for hyperlink clicks on the entry grid; hyperLinkClick handles
        // them.
        super.registerListener(e);
        EntryGrid grid = this.getControl(ENTRY);
        grid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Runs before canReCalc and calc, which read the same params.
        OpenDraftService.getPolicyCustomer(params);
        // Recalculates and saves only when canReCalc allows; the grid is filled from the stored
        // rows either way.
        if (canReCalc(params)) {
            calc(params);
        }
        show(params);
    }

    /** Fills the grid from the stored rows: fixed rows in sheet order, rule rows by itemno. */
    protected void show(Map<String, Object> params) {
        // Reads the stored rows rather than a fresh build, so the grid shows what was last saved;
        // the itemno order is the rule-row order.
        List<DynamicObject> stored = new ArrayList<>(QueryServiceHelper.query(summary, "*",
                periodFilters(orgid(params), start(params), end(params)), "itemno"));
        if (ruleType == null) {
            List<String> order = new ArrayList<>(rows.keySet());
            // Fixed rows are re-sorted by declaration position; an undeclared itemtype gets -1 and
            // sorts first.
            stored.sort((a, b) -> Integer.compare(order.indexOf(a.getString("itemtype")), order.indexOf(b.getString("itemtype"))));
        }
        IDataModel model = getModel();
        // Cleared first, so a period with no rows shows an empty grid.
        model.deleteEntryData(ENTRY);
        if (stored.isEmpty()) {
            return;
        }
        // Rows are created in one batch and then filled by index.
        model.batchCreateNewEntryRow(ENTRY, stored.size());
        DynamicObjectCollection entry = model.getEntryEntity(ENTRY);
        for (int i = 0; i < stored.size(); i++) {
            DynamicObject s = stored.get(i);
            DynamicObject r = entry.get(i);
            for (IDataEntityProperty p : entry.getDynamicObjectType().getProperties()) {
                String f = p.getName();
                // Copies every grid field found on the stored entity except id; amount columns
                // become formatted text, other fields their string value.
                if (!"id".equals(f) && s.getDataEntityType().getProperties().containsKey(f)) {
                    r.set(f, Arrays.asList(cols).contains(f) ? text(s, f) : s.getString(f));
                }
            }
        }
        getView().updateView(ENTRY);
    }

    private String text(DynamicObject s, String col) {
        BigDecimal v = s.getBigDecimal(col);
        // Empty cells, such as NONE cells, show blank.
        if (v == null) {
            return "";
        }
        // Ratio cells keep their digits without trailing zeros; other amounts show 2 places
        // through formatMicrometer.
        String t = rates.contains(col) || rates.contains(s.getString("itemtype")) ? v.stripTrailingZeros().toPlainString()
                : DataFormat.formatMicrometer(v.setScale(2, RoundingMode.HALF_UP).toPlainString());
        // Unlinked cells get the <nolink> prefix; linked cells are left plain.
        return linked(s.getString("itemtype"), col) ? t : "<nolink>" + t;
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Names every amount column; linked decides each cell separately.
        return new HashSet<>(Arrays.asList(cols));
    }

    /** Whether a cell takes its own details (and so opens the adjustment dialog). */
    protected boolean linked(String type, String column) {
        // A field outside cols is treated as NONE, so it is never linked.
        String f = Arrays.asList(cols).contains(column) ? formula(type, column) : NONE;
        // A cell is linked when there is a detail entity, the row is not the total, and its
        // formula is absent or contains {#}. For example, {@sjfse} is not linked, while
        // {$profit}+{#} is.
        return detail != null && !COUNT.equals(type) && (f == null || f.contains("{#}"));
    }

    /** Drill-down params of a linked cell, else null. */
    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        String type = row.getString("itemtype");
        if (!linked(type, column)) {
            return null;
        }
        // The drill-down keys are written into the form's own custom params map.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        params.put("entryname", detail);
        params.put("entrytype", entryType(type, column));
        params.put("columnType", column);
        String ruleid = ruleType == null ? null : row.getString("ruleid");
        params.put("ruleid", ruleid);
        // Rule rows pass the rule id as itemnumber as well as ruleid.
        params.put("itemnumber", ruleType == null ? items.getOrDefault(type, type) : ruleid);
        return params;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        DynamicObject row = getModel().getEntryEntity(ENTRY).get(evt.getRowIndex());
        // Returns on unlinked cells. For linked cells, createParams has written the drill-down
        // keys before the custom params are passed to the dialog.
        if (createParams(row, evt.getFieldName()) == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        // Opens the adjustment dialog modally in add-new status.
        parameter.setFormId(TCCIT_DETAIL_TZ_DIALOG);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
        getView().showForm(parameter);
    }
}
