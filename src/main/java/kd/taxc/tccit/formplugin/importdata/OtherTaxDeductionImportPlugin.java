/*
 * Validates an imported other-deduction bill, which holds one organisation, one year and a list of
 * preferential project rows, before the parent class imports it. beforeImportData loads the
 * currently valid projects once through getAllProject, then checks each row in order. The project
 * must exist, and projects numbered 400 or 500 are refused for orgs that OrgGroupService.exists
 * reports. The name must not repeat within the file or in saved bills for the same org and year
 * (checkProject). Finally, jmbl, jmse and type must fit the project number. The first failure logs
 * one message and returns false, so later rows are not checked.
 */
package kd.taxc.tccit.formplugin.importdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * @类名: 其他抵扣-优惠
 */
public class OtherTaxDeductionImportPlugin extends ExtendIImportPlugin {
    @SuppressWarnings("unchecked")
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {

        JSONObject org = (JSONObject) data.get("org");
        String yearStr = (String) data.get("year");
        // The year value is parsed as a date and widened to its whole calendar year; startDate and
        // endDate bound the duplicate search in checkProject.
        Date date = DateUtils.stringToDate(yearStr);
        Date startDate = DateUtils.getFirstDateOfYear(date);
        Date endDate = DateUtils.getLastDateOfYear(date);

        JSONArray entryentity = (JSONArray) data.get("entryentity");
        if (entryentity.size() == 0) {
            importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“优惠项目”不能为空。", "OtherTaxDeductionImportPlugin_0", "taxc-tccit", new Object[0])));
            return false;
        }

        // 校验数据
        Map<String, DynamicObject> allProjects = getAllProject();

        // Serves only as a set of names already accepted from this file; the stored row object is
        // not read again.
        Map<String, JSONObject> projectNames = new HashMap<>(entryentity.size());
        for (Object object : entryentity) {
            JSONObject obj = (JSONObject) object;
            JSONObject project = obj.getJSONObject("project");
            // 优惠项目是否存在
            String projectName = project.getString("projectname");
            if (!allProjects.containsKey(projectName)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“优惠项目”不存在或不在有效期内。", "OtherTaxDeductionImportPlugin_1", "taxc-tccit", new Object[0])));
                return false;
            }
            // 当组织为企业所得税汇总纳税分支机构且优惠项目编码为400或500时，不允许创建
            if (Lists.newArrayList("400", "500").contains(allProjects.get(projectName).getString("number")) && OrgGroupService.exists(org.getString("number"), new Date())) {
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“%1$s”组织为企业所得税汇总纳税分支机构，不允许创建“%2$s”。", "OtherTaxDeductionImportPlugin_2", "taxc-tccit", new Object[0]), org.getString("number"), projectName)));
                return false;
            }
            // projectNames is tested first, so a repeat inside the file is caught without a query,
            // while a first occurrence costs checkProject's two queries. Either kind of repeat
            // goes to the else branch and its already-exists message.
            if (!projectNames.containsKey(projectName) && !checkProject(org.getString("number"), projectName, startDate, endDate)) {
                projectNames.put(projectName, obj);
                String jmse = obj.getString("jmse");
                String type = obj.getString("type");
                String jmbl = obj.getString("jmbl");
                DynamicObject projectObj = allProjects.get(projectName);
                String code = projectObj.getString("number");
                // Projects 400 and 500 take a reduction ratio (jmbl) and no jmse; every other
                // project must leave jmbl blank and may give jmse.
                if ("400".equals(code) || "500".equals(code)) {
                    if (StringUtils.isBlank(jmbl)) {
                        importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写“减免比例”。", "OtherTaxDeductionImportPlugin_6", "taxc-tccit", new Object[0])));
                        return false;
                    }

                } else {
                    if (StringUtils.isNotBlank(jmbl)) {
                        String msg = String.format(ResManager.loadKDString("“%s”无需填列减免比例。", "OtherTaxDeductionImportPlugin_4", "taxc-tccit", new Object[0]), projectName);
                        importlogs.add(new ImportLogger.ImportLog(msg));
                        return false;
                    }
                }
                if (StringUtils.isNotBlank(jmse)) {
                    // jmse must parse as a number here; a non-numeric jmse makes the BigDecimal
                    // constructor throw out of this method instead of writing a log entry.
                    if (!"400".equals(code) && !"500".equals(code) && new BigDecimal(jmse).compareTo(BigDecimal.ZERO) < 0) {
                        importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“减免税额”须满足条件：减免税额≥0。", "OtherTaxDeductionImportPlugin_5", "taxc-tccit", new Object[0])));
                        return false;
                    }
                    if ("400".equals(code) || "500".equals(code)) {
                        String msg = String.format(ResManager.loadKDString("“%s”无需填列减免税额。", "OtherTaxDeductionImportPlugin_7", "taxc-tccit", new Object[0]), projectName);
                        importlogs.add(new ImportLogger.ImportLog(msg));
                        return false;

                    }
                }

                // Flags a mismatch when a non-500 project has a type other than "qt", or when
                // project 500 has type "qt". So every project except 500 needs type "qt", 500 must
                // not use it, and a null type counts as not "qt".
                if (!"500".equals(code) && !"qt".equals(type) || "500".equals(code) && "qt".equals(type)) {
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“优惠项目”与“优惠类型”不匹配，请确认填列的内容。", "OtherTaxDeductionImportPlugin_8", "taxc-tccit", new Object[0])));
                    return false;
                }
            } else {
                String msg = String.format(ResManager.loadKDString("已存在相同优惠项目“%s”，请修改。", "OtherTaxDeductionImportPlugin_3", "taxc-tccit", new Object[0]), projectName);
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            }
        }

        return super.beforeImportData(data, option, importlogs);
    }

    /**
     * 同一组织，同一年度下是否已经存在该优惠项目的数据
     */
    private boolean checkProject(String orgNumber, String projectName, Date startDate, Date endDate) {
        // 同一组织，同一年度下是否已经存在该优惠项目的数据
        QFilter filter = new QFilter("org.number", "=", orgNumber);
        // Saved bills match on org number and on a year field falling inside the imported calendar
        // year.
        filter.and(new QFilter("year", ">=", startDate));
        // 年度结束日期取当天最后时刻
        endDate = DateUtils.getDayLast(endDate);
        // getDayLast moves the upper bound to the last moment of December 31, so a year value
        // stored with a time on that day still matches.
        filter.and(new QFilter("year", "<=", endDate));
        // 查询其他抵扣-优惠表单
        DynamicObjectCollection col = QueryServiceHelper.query("tccit_other_deductions", "id,entryentity.project", new QFilter[]{filter});
        // One id is collected per matching entry row, so a bill with several rows contributes
        // several ids.
        List<Long> ids = new ArrayList<>(col.size());
        for (DynamicObject object : col) {
            ids.add(object.getLong("entryentity.project"));
        }

        // The project ids are resolved to names in a second query. The method answers true on the
        // first name equal to projectName; a null projectName always yields false.
        QFilter entryFilter = new QFilter("id", "in", ids);
        // 基础档案-优惠规则
        DynamicObjectCollection projectCol = QueryServiceHelper.query("tpo_tccit_bizdef_entry", "id,number,projectname", new QFilter[]{entryFilter});
        for (DynamicObject object : projectCol) {
            if (projectName != null && projectName.equals(object.getString("projectname"))) {
                return true;
            }
        }
        return false;
    }

    private Map<String, DynamicObject> getAllProject() {
        Date now = new Date();
        // Restricts the result to entries under one fixed bizdef whose validity window contains
        // the current moment; a null expired date counts as open-ended.
        QFilter filter = new QFilter("bizdef", "=", 1117362391152070656L);
        filter.and(new QFilter("validfrom", "<=", now));
        filter.and(new QFilter("expired", ">=", now).or(new QFilter("expired", "is null", null)));

        DynamicObjectCollection projectCol = QueryServiceHelper.query("tpo_tccit_bizdef_entry", "id,number,projectname", new QFilter[]{filter});
        Map<String, DynamicObject> projects = new HashMap<>(projectCol.size());
        for (DynamicObject obj : projectCol) {
            // Keyed by projectname, so rows are matched by name, not number. If two valid entries
            // share a name, the later one in the query result replaces the earlier.
            projects.put(obj.getString("projectname"), obj);
        }
        return projects;
    }
}
