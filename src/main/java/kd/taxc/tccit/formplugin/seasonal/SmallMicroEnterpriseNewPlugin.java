/*
 * Decides whether a seasonal return meets the small low-profit rule and records the result in
 * matchsmall as the string "0", "1" or "2". afterBindData reads the tax period and organization
 * from the grandparent view. It sets "0" for a single non-listed month when the organization's
 * card deadline is "aysb"; otherwise it sets "2" for business type "3" or runs changMatchsmall for
 * each row whose itemno is "25". propertyChanged reruns changMatchsmall when that row's sumamount
 * is edited. Whenever changMatchsmall sets "2", extracted deletes the grid rows that claim the
 * small low-profit reduction.
 */
package kd.taxc.tccit.formplugin.seasonal;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;

public class SmallMicroEnterpriseNewPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(SmallMicroEnterpriseNewPlugin.class);
    private static final String SUM_AMOUNT = "sumamount";
    private static final String IS_SMALL_TYPE = "matchsmall";
    /**
     * Month numbers absent from this list (3, 6, 9, 12) make notEndMonth false in afterBindData.
     */
    List<Integer> NOT_END_MONTHS = Lists.newArrayList(1, 2, 4, 5, 7, 8, 10, 11);


    @Override
    public void afterBindData(EventObject e) {
        String businesstype = (String) getModel().getValue("businesstype");
        // The period dates and org come from the model of the parent's parent view; a missing view
        // anywhere in that chain yields null.
        Date skssqq = (Date) Optional.ofNullable(this.getView().getParentView()).map(s -> s.getParentView()).map(s -> s.getModel().getValue("skssqq")).orElseGet(() -> null);
        Date skssqz = (Date) Optional.ofNullable(this.getView().getParentView()).map(s -> s.getParentView()).map(s -> s.getModel().getValue("skssqz")).orElseGet(() -> null);
        String org = (String) Optional.ofNullable(this.getView().getParentView()).map(s -> s.getParentView()).map(s -> (DynamicObject) s.getModel().getValue("org")).map(s -> s.getString("id")).orElseGet(() -> null);
        // Without all three values the method returns at once, before the super call, and
        // matchsmall keeps its bound value.
        if (skssqq == null || skssqz == null || org == null) return;

        DynamicObject qysdsCard = OrgGroupService.getQysdsCard(org);
        // With no card found, deadline stays empty and the "aysb" branch below cannot be taken.
        String deadline = "";
        if (qysdsCard != null) {
            deadline = qysdsCard.getString("deadline");
        }

        int startMonth = DateUtils.getMonthOfDate(skssqq);
        int endMonth = DateUtils.getMonthOfDate(skssqz);
        // True only when start and end share a month listed in NOT_END_MONTHS: both in month 4
        // gives true, months 4 and 6 give false, and both in 6 gives false.
        boolean notEndMonth = (startMonth == endMonth && NOT_END_MONTHS.contains(startMonth));
        logger.info("小型微利企业判断参数：businesstype-{}，deadline-{}，notEndMonth-{}", businesstype, deadline, notEndMonth);
        if ("aysb".equals(deadline) && notEndMonth) {
            getModel().setValue("matchsmall", "0");
        } else {
            if (StringUtil.equals("3", businesstype)) {
                getModel().setValue("matchsmall", "2");
            } else {
                BigDecimal peopleavg = (BigDecimal) getModel().getValue("peopleavg");
                BigDecimal assetsavg = (BigDecimal) getModel().getValue("assetsavg");
                DynamicObjectCollection treeentrys = getModel().getEntryEntity("treeentryentity");
                logger.info("小型微利企业判断参数：peopleavg-{}，assetsavg-{}，treeentrysSize-{}", peopleavg, assetsavg, treeentrys.size());
                // Every row with itemno "25" is evaluated, each call using the same form-level
                // averages but that row's own sumamount.
                if (treeentrys.size() > 0) {
                    for (int i = 0; i < treeentrys.size(); i++) {
                        String itemno = treeentrys.get(i).getString("itemno");
                        if (StringUtil.equals("25", itemno)) {
                            changMatchsmall(peopleavg, assetsavg, businesstype, i);
                        }
                    }
                }
            }
        }
        super.afterBindData(e);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (StringUtil.equals(SUM_AMOUNT, key)) {
            // The row index comes from the first change only, and only an edit to a "25" row's
            // amount recomputes matchsmall.
            String itemno = (String) getModel().getValue("itemno", e.getChangeSet()[0].getRowIndex());
            if (StringUtil.equals("25", itemno)) {
                BigDecimal peopleavg = (BigDecimal) getModel().getValue("peopleavg");
                BigDecimal assetsavg = (BigDecimal) getModel().getValue("assetsavg");
                String businesstype = (String) getModel().getValue("businesstype");
                changMatchsmall(peopleavg, assetsavg, businesstype, e.getChangeSet()[0].getRowIndex());
            }
        }
        super.propertyChanged(e);
    }

    private void changMatchsmall(BigDecimal peopleavg, BigDecimal assetsavg, String businesstype, int index) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // These values come from the form's own custom parameters, not from the grandparent view
        // used in afterBindData; a missing or non-numeric orgid makes parseLong throw.
        Long orgId = Long.parseLong((String) customParams.get("orgid"));
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        //查询优惠条件为否，之后的条件才能进行判定
        boolean isNotLimit = false;
        if (StringUtil.isNoneBlank(skssqq, skssqz) && orgId != null) {
            String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
            //查询季度预缴政策
            DynamicObject policy = SeasonalPolicyService.getPolicy(orgId, DateUtils.stringToDate2(skssqq, "yyyy-MM-dd"), DateUtils.stringToDate2(skssqz, "yyyy-MM-dd"), draftpurpose);
            // True only when a policy is found for the org, period and draft purpose (default
            // "nssb") and its illegal flag is false; otherwise neither business type can reach
            // "1".
            isNotLimit = (policy != null && Boolean.FALSE.equals(policy.getBoolean("illegal")));
        }
        //查询第25行的行值
        BigDecimal sumamount25 = (BigDecimal) getModel().getValue(SUM_AMOUNT, index);
        // businesstype must not be null, since switching on a null String throws; values other
        // than "1" and "2" leave matchsmall unchanged.
        switch (businesstype) {
            case "1":
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
                // When the org has no orgpattern, nothing is set for type "1" and matchsmall keeps
                // its previous value.
                DynamicObject orgpatternDy = org.getDynamicObject("orgpattern");
                if (Objects.nonNull(orgpatternDy)) {
                    String orgpattern = orgpatternDy.getString("name");
                    // An org whose pattern name equals the localized branch-company text always
                    // gets "2", whatever its figures.
                    if (StringUtil.equals(ResManager.loadKDString("分公司", "SmallMicroEnterprisePlugin_0", "taxc-tccit", new Object[0]), orgpattern)) {
                        getModel().setValue(IS_SMALL_TYPE, "2");
                        extracted();
                        getView().updateView("treeentryentity");
                        break;
                    } else if (isNotLimit && peopleavg.compareTo(BigDecimal.valueOf(300L)) <= 0 && assetsavg.compareTo(BigDecimal.valueOf(5000L)) <= 0 && sumamount25 != null && sumamount25.compareTo(BigDecimal.valueOf(3000000L)) <= 0) {
                        getModel().setValue(IS_SMALL_TYPE, "1");
                        break;
                    } else {
                        getModel().setValue(IS_SMALL_TYPE, "2");
                        extracted();
                        getView().updateView("treeentryentity");
                        break;
                    }
                }
                break;
            case "2":
                if (isNotLimit && peopleavg.compareTo(BigDecimal.valueOf(300L)) <= 0 && assetsavg.compareTo(BigDecimal.valueOf(5000L)) <= 0 && sumamount25 != null && sumamount25.compareTo(BigDecimal.valueOf(3000000L)) <= 0) {
                    getModel().setValue(IS_SMALL_TYPE, "1");
                    break;
                } else {
                    getModel().setValue(IS_SMALL_TYPE, "2");
                    extracted();
                    getView().updateView("treeentryentity");
                    break;
                }
            default:
                break;
        }

        getView().updateView(IS_SMALL_TYPE);
    }

    private void extracted() {
        DynamicObjectCollection entitys = getModel().getEntryEntity("treeentryentity");
        if (entitys.size() > 0) {
            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < entitys.size(); i++) {
                DynamicObject dynamicObject = entitys.get(i);
                String itemno = dynamicObject.getString("itemno");
                // This is a substring match, so any itemno containing "28" (such as "28.1") is
                // checked; the row must also carry the localized small low-profit reduction text
                // in its name.
                if (itemno.contains("28")) {
                    String name = dynamicObject.getString("name");
                    if (name.contains(ResManager.loadKDString("符合条件的小型微利企业减免企业所得税", "SmallMicroEnterprisePlugin_1", "taxc-tccit", new Object[0]))) {
                        list.add(i);
                    }
                }
            }

            if (list.size() > 0) {
                // Deletes from the highest index down so earlier indices stay valid: for [3, 5],
                // row 5 goes first, whereas deleting 3 first would shift the other row to 4.
                for (int k = list.size() - 1; k >= 0; k--) getModel().deleteEntryRow("treeentryentity", list.get(k));
            }
        }
    }
}
