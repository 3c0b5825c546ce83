/*
 * Sets matchsmall to a Boolean that says whether a seasonal return meets the small low-profit
 * thresholds, checked against the grid row whose itemno is "9". afterBindData sets false for
 * business type "3" and otherwise evaluates every "9" row; propertyChanged re-evaluates when that
 * row's sumamount is edited. changMatchsmall reads its own inputs from the model and custom
 * parameters. Whenever it sets false it calls extracted, which removes the rows claiming the small
 * low-profit reduction among those with "12" in their itemno.
 */
package kd.taxc.tccit.formplugin.seasonal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;

public class SmallMicroEnterprisePlugin extends AbstractFormPlugin {
    private static final String SUM_AMOUNT = "sumamount";
    private static final String IS_SMALL_TYPE = "matchsmall";

    @Override
    public void afterBindData(EventObject e) {
        String businesstype = (String) getModel().getValue("businesstype");
        // Business type "3" is set false without consulting the thresholds or the policy, and no
        // rows are removed.
        if (StringUtil.equals("3", businesstype)) {
            getModel().setValue(IS_SMALL_TYPE, Boolean.FALSE);
        } else {
            DynamicObjectCollection treeentrys = getModel().getEntryEntity("treeentryentity");
            if (treeentrys.size() > 0) {
                for (int i = 0; i < treeentrys.size(); i++) {
                    String itemno = treeentrys.get(i).getString("itemno");
                    if (StringUtil.equals("9", itemno)) {
                        changMatchsmall(i);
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
            String itemno = (String) getModel().getValue("itemno", e.getChangeSet()[0].getRowIndex());
            if (StringUtil.equals("9", itemno)) {
                // Only the first change's row is considered; edits to other rows' amounts leave
                // matchsmall alone.
                changMatchsmall(e.getChangeSet()[0].getRowIndex());
            }
        }
        super.propertyChanged(e);
    }

    private void changMatchsmall(int index) {
        BigDecimal peopleavg = (BigDecimal) getModel().getValue("peopleavg");
        BigDecimal assetsavg = (BigDecimal) getModel().getValue("assetsavg");
        // The averages are form-level values, while the amount comes from the row at index, which
        // callers pass only for itemno "9" rows.
        BigDecimal sumamount9 = (BigDecimal) getModel().getValue(SUM_AMOUNT, index);
        String businesstype = (String) getModel().getValue("businesstype");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A missing or non-numeric orgid in the custom parameters makes parseLong throw before any
        // check.
        Long orgId = Long.parseLong((String) customParams.get("orgid"));
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        //查询优惠条件为否，之后的条件才能进行判定
        boolean isNotLimit = false;
        if (StringUtil.isNoneBlank(skssqq, skssqz) && orgId != null) {
            String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
            //查询季度预缴政策
            DynamicObject policy = SeasonalPolicyService.getPolicy(orgId, DateUtils.stringToDate2(skssqq, "yyyy-MM-dd"), DateUtils.stringToDate2(skssqz, "yyyy-MM-dd"), draftpurpose);
            // Requires a found policy whose illegal flag is false; with no policy or blank period
            // dates isNotLimit stays false and neither business type can become true.
            isNotLimit = (policy != null && Boolean.FALSE.equals(policy.getBoolean("illegal")));
        }
        // businesstype must be non-null; types other than "1" and "2" fall to default and leave
        // matchsmall as it was.
        switch (businesstype) {
            case "1":
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
                DynamicObject orgpatternDy = org.getDynamicObject("orgpattern");
                // No orgpattern on the org means nothing is set for type "1".
                if (Objects.nonNull(orgpatternDy)) {
                    String orgpattern = orgpatternDy.getString("name");
                    if (StringUtil.equals(ResManager.loadKDString("分公司", "SmallMicroEnterprisePlugin_0", "taxc-tccit", new Object[0]), orgpattern)) {
                        getModel().setValue(IS_SMALL_TYPE, Boolean.FALSE);
                        extracted();
                        getView().updateView("treeentryentity");
                        break;
                    } else if (isNotLimit && peopleavg.compareTo(BigDecimal.valueOf(300L)) <= 0 && assetsavg.compareTo(BigDecimal.valueOf(5000L)) <= 0 && sumamount9 != null && sumamount9.compareTo(BigDecimal.valueOf(3000000L)) <= 0) {
                        getModel().setValue(IS_SMALL_TYPE, Boolean.TRUE);
                        break;
                    } else {
                        getModel().setValue(IS_SMALL_TYPE, Boolean.FALSE);
                        extracted();
                        getView().updateView("treeentryentity");
                        break;
                    }
                }
                break;
            case "2":
                if (isNotLimit && peopleavg.compareTo(BigDecimal.valueOf(300L)) <= 0 && assetsavg.compareTo(BigDecimal.valueOf(5000L)) <= 0 && sumamount9 != null && sumamount9.compareTo(BigDecimal.valueOf(3000000L)) <= 0) {
                    getModel().setValue(IS_SMALL_TYPE, Boolean.TRUE);
                    break;
                } else {
                    getModel().setValue(IS_SMALL_TYPE, Boolean.FALSE);
                    extracted();
                    getView().updateView("treeentryentity");
                    break;
                }
            default:
                break;
        }

        // matchsmall is refreshed on every call, even when no case set it.
        getView().updateView(IS_SMALL_TYPE);
    }

    private void extracted() {
        DynamicObjectCollection entitys = getModel().getEntryEntity("treeentryentity");
        if (entitys.size() > 0) {
            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < entitys.size(); i++) {
                DynamicObject dynamicObject = entitys.get(i);
                String itemno = dynamicObject.getString("itemno");
                // Substring match on "12", so itemnos such as "12.1" are also checked, together
                // with the localized reduction text in the name.
                if (itemno.contains("12")) {
                    String name = dynamicObject.getString("name");
                    if (name.contains(ResManager.loadKDString("符合条件的小型微利企业减免企业所得税", "SmallMicroEnterprisePlugin_1", "taxc-tccit", new Object[0]))) {
                        list.add(i);
                    }
                }
            }

            if (list.size() > 0) {
                // Deleting from the last collected index backwards keeps the remaining indices
                // pointing at the intended rows.
                for (int j = list.size() - 1; j >= 0; j--) {
                    getModel().deleteEntryRow("treeentryentity", list.get(j));
                }
            }
        }
    }
}
