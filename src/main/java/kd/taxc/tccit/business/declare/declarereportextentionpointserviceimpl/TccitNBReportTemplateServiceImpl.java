/*
 * Locks and hides parts of the annual report template. Two of the hooks look up formulas of type
 * "1" or "4" for a set of cell keys in the current template. They evaluate those formulas against
 * the request's business data into a scratch map, then lock every cell that is on a fixed lock
 * list or whose computed value is "1". The third hook hides, and stops calculating, any sheet
 * whose indicator value in the data being shown is "0". No state is shared between calls, and each
 * hook changes the template object it is given and returns that same object.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.DeclareReportTemplateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.tccit.business.policy.YearReportPreSelectService;

/**
 * 年报模板解析
 * 
 */
public class TccitNBReportTemplateServiceImpl implements DeclareReportTemplateService {

    @Override
    public TemplateVo parseTemplateByCalResponse(TemplateVo template, DeclareRequestModel requestModel,
            DeclareResponseModel responseModel, Map<String, EntityField> typeMap) {

        // The query keeps only formulas that belong to this template, whose key is one of the
        // preselect cell keys, and whose formula type is "1" or "4".
        List<QFilter> listFilters = new ArrayList<>();
        listFilters.add(new QFilter("formulakey", QCP.in, YearReportPreSelectService.cellKeyList));
        listFilters.add(new QFilter("templateid", QCP.equals, String.valueOf(requestModel.getTemplateId())));
        listFilters.add(new QFilter("formulatype", QCP.equals, "1")
            .or(new QFilter("formulatype", QCP.equals, "4")));
        Map<String, FormulaVo> formulaVoMap = QueryFormulaService.getFormulaVoMap(listFilters);
        List<String> lockCells = new ArrayList<>(YearReportPreSelectService.LOCK_CELLS);
        if (EmptyCheckUtils.isNotEmpty(requestModel.getReportItemsMappings())) {
            Map<String, FormulaVo> newFormulaVoMap = new HashMap<>(16);
            // The item mappings are turned around so that a mapped key points back to its source
            // key. If two source keys map to the same key, the first one the stream meets is kept.
            // For example, {a=x, b=x} becomes {x=a}.
            Map<String, String> secondReportItemsMappings = requestModel.getReportItemsMappings().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (oldKey, newKey) -> oldKey));
            for (Map.Entry<String, FormulaVo> entry : formulaVoMap.entrySet()) {
                // A formula key with no reverse mapping keeps its own key, so formulas are never
                // dropped here, only renamed.
                newFormulaVoMap.put(secondReportItemsMappings.getOrDefault(entry.getKey(), entry.getKey()),
                        entry.getValue());
            }
            formulaVoMap = newFormulaVoMap;
            //锁定
            List<String> newLockCells = lockCells.stream().map(v -> secondReportItemsMappings.getOrDefault(v, v))
                    .collect(Collectors.toList());
            // The list is refilled in place rather than reassigned because the cell lambda below
            // reads lockCells, and a variable read in a lambda must stay effectively final.
            lockCells.clear();
            lockCells.addAll(newLockCells);
        }
        CalFormulaContext calFormulaContext = new CalFormulaContext();
        Map<String, String> initTableDataMap = new HashMap<>(YearReportPreSelectService.cellKeyList.size());
        // The business map is copied into a new HashMap so that the evaluation does not work on
        // the request's own map. Results are read back from initTableDataMap, which starts empty.
        calFormulaContext.calcUnknownKeys(initTableDataMap, new HashMap<>(requestModel.getBusinessMap()),
                formulaVoMap, typeMap);
        template.getTemplate().stream().forEach(sheet -> sheet.getRowList().stream()
            .forEach(row -> row.stream().forEach(cell -> {
                String cellKey = cell.getCellKey();
                // Cells with a blank key cannot match any lock rule, so they are skipped.
                if (StringUtil.isBlank(cellKey)) {
                    return;
                }

                // A cell is locked if it is on the lock list, or if its evaluated formula gave
                // exactly "1". A missing result or any other value leaves the cell's style as it
                // is.
                if (lockCells.contains(cellKey)
                        || (initTableDataMap.containsKey(cellKey) && initTableDataMap.get(cellKey).equals("1"))) {
                    // A cell with no style gets a new Style, so that the lock flag has somewhere
                    // to live.
                    Style style = cell.getStyle();
                    if (style == null) {
                        style = new Style();
                    }
                    style.setLocked(true);
                    cell.setStyle(style);
                }
            })));

        return template;
    }

    /**
     * 根据当前传入的数据判断表单是否申报过，并进行特殊处理（目前年报主要用申报了那些预缴子表来判断）
     * 
     * @param requestModel
     * @param currentMap
     *            当前要展示的数据
     * @param sheetCollectionVo
     *            原始模板
     */
    @Override
    public SheetCollectionVo loadTemplateSheetByCurrentData(DeclareRequestModel requestModel,
            Map<String, String> currentMap, SheetCollectionVo sheetCollectionVo) {
        // 用来保存没申报过的sheet编码
        List<String> notDeclaredSheets = new ArrayList<>();
        // 检查重要sheet是否存在当前数据中，不存在不显示
        YearReportPreSelectService.cellKeyList.stream().forEach(key -> {
            // Each preselect key needs at least three '#'-separated parts. The indicator key is
            // built from them: "a#b#c" becomes "a_b#a_c", and part b is the sheet number that may
            // be hidden.
            String[] split = key.split("#");
            StringBuilder cellKey = new StringBuilder(split[0]).append("_").append(split[1]).append("#").append(split[0]).append("_")
                    .append(split[2]);
            // Only an explicit "0" marks a sheet as not declared. A missing key or any other value
            // leaves the sheet shown.
            if ("0".equals(currentMap.get(cellKey.toString()))) {
                notDeclaredSheets.add(split[1]);
            }
        });
        // 将没申报过的sheet不显示
        List<SheetVo> sheetVos = sheetCollectionVo.getSheetVos();
        Map<String, String> vomapping = SheetVoMapping();
        for (SheetVo sheetVo : sheetVos) {
            // A sheet is hidden when either its own number or its mapped base number is in the
            // list. Unmapped numbers look up null, and null never matches.
            if (!notDeclaredSheets.contains(sheetVo.getNumber())&&!notDeclaredSheets.contains(vomapping.get(sheetVo.getNumber()))) {
                continue;
            }
            // Hidden sheets also have calculation switched off, so their formulas are not run.
            sheetVo.setVisiable(false);
            sheetVo.setCalulate(false);
        }
        return sheetCollectionVo;

    }

    //sheetVo映射重复sheet
    private Map<String, String> SheetVoMapping() {
        // The map is rebuilt as an anonymous HashMap subclass on every call. It maps each suffixed
        // duplicate sheet number to its base sheet number.
        return new HashMap<String, String>(16) {
            {
                put("A100000_2024", "A100000");
                put("A105080_2024", "A105080");
                put("A107012_2024", "A107012");
                put("A107050_2024", "A107050");
                put("A109000_2024", "A109000");
                put("A109010_2024", "A109010");
                put("A199999_2024", "A199999");
            }
        };
    }

    /**
     * 根据当前展示的数据对模板进行处理，如格式化，锁定
     * 
     * @param requestModel
     * @param responseModel
     * @param typeMap
     *            字段类型
     * @param showData
     *            当前要展示的数据
     */
    @Override
    public TemplateVo parseTemplateByCurrentData(TemplateVo template, DeclareRequestModel requestModel,
            DeclareResponseModel responseModel, Map<String, EntityField> typeMap, Map<String, String> showData) {
        // 需要检查申报sheet进行优化
        String format = "tccit_qysds_tab_%s#tccit_qysds_tab_tabname";
        // keys drives the formula lookup, and mustLocks lists cells that are locked regardless of
        // what the formulas return.
        List<String> keys = getKeys(format);
        List<String> mustLocks = getmustLockKeys(format);
        List<QFilter> listFilters = new ArrayList<>();
        listFilters.add(new QFilter("formulakey", QCP.in, keys));
        listFilters.add(new QFilter("templateid", QCP.equals, String.valueOf(requestModel.getTemplateId())));
        listFilters.add(new QFilter("formulatype", QCP.equals, "1")
                .or(new QFilter("formulatype", QCP.equals, "4")));
        Map<String, FormulaVo> formulaVoMap = QueryFormulaService.getFormulaVoMap(listFilters);
        CalFormulaContext calFormulaContext = new CalFormulaContext();
        // The business map is copied before evaluation, and the results land in initTableDataMap,
        // which is then checked cell by cell.
        Map<String, String> initTableDataMap = new HashMap<>(keys.size());
        calFormulaContext.calcUnknownKeys(initTableDataMap, new HashMap<>(requestModel.getBusinessMap()), formulaVoMap,
                typeMap);
        template.getTemplate().stream().forEach(sheet -> sheet.getRowList().stream()
                .forEach(row -> row.stream().forEach(cell -> {
                    String cellKey = cell.getCellKey();
                    if (StringUtil.isBlank(cellKey)) {
                        return;
                    }
                    // The lock rule is the same as in parseTemplateByCalResponse, but it uses the
                    // must-lock keys built from the format instead of the fixed lock list.
                    if (mustLocks.contains(cellKey)
                            || (initTableDataMap.containsKey(cellKey) && initTableDataMap.get(cellKey).equals("1"))) {
                        Style style = cell.getStyle();
                        if (style == null) {
                            style = new Style();
                        }
                        style.setLocked(true);
                        cell.setStyle(style);
                    }
                })));

        return template;
    }

    /**
     * Builds one formula key per sheet code, in the order of the sheet list.
     */
    public List<String> getKeys(String format) {
        return YearReportPreSelectService.sheets.stream()
            .map(sheet -> String.format(format, sheet))
            .collect(Collectors.toList());
    }

    /**
     * Builds the keys of sheets that must always be locked, using the same format.
     */
    public List<String> getmustLockKeys(String format) {
        return YearReportPreSelectService.mustLockSheets.stream()
                .map(sheet -> String.format(format, sheet))
                .collect(Collectors.toList());
    }
}
