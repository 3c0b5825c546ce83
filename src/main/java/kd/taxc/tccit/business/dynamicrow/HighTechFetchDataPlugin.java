/*
 * Computes one cell value for a tax form row from the organization's qualification records and
 * assist parameters. query reads the org id and tax period from the param map and loads the org's
 * qualification entries through ApitudeService. findSuitOneCard keeps the entries that match the
 * period, and query returns an empty string when none match. Otherwise getAmount picks a value by
 * row code ("1" or "2") and column code (sde or rate). The choice depends on whether a matched
 * entry has company type number HT002, and on how many years the declaration year lies after that
 * entry's profit year. getAmount also writes isshanghai and declarediff back into the caller's
 * param map, so the caller sees them after query returns.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.apitude.ApitudeService;

/**
 * 填充《纳税调整优惠及减免税明细表（A107010）》中计算逻辑所需的变量
 *
 */
public class HighTechFetchDataPlugin extends AbstractCodeGetValueBasePlugin{
    //应纳税所得额
    private static final String SDE="sde";
    //税率
    private static final String RATE="rate";
    //减免税额
    private static final String JMSE="jmse";

    /**
     * 自定义插件方法, 根据自定义插件多参数的值(范例参数如下所示), 返回需要的值
     *
     * @param param 自定义插件多参数, 返回值将填入数据批量计算方案根节点的"自定义插件参数"下
     * @return 自定义插件, 需要填充的数据
     * <p>
     * 返回数据要求:
     * <p>
     * 跟实际值名一一对应
     * </p>
     * <p>
     * 例如:
     * <p>
     * 代码中填写的自定义参数名为{sfsy}, 返回值为{"sfsy":"1"}
     * </p>
     * <p>
     * 数据批量计算方案的填值公式就可以引用实际值{sfsy}
     * </p>
     */
    @Override
    public String query(Map<String, Object> param) {
        String value="";
        String itemType=(String) param.get("codePluginParam0");
        String ynssdeStr=(String) param.get("codePluginParam1");
        String column=(String) param.get("codePluginParam2");
        // Long.parseLong throws NumberFormatException when orgid is missing or not numeric, before
        // any lookup is made.
        Long orgid = Long.parseLong((String)param.get("orgid"));
        //获取税款所属期
        Date skssqq = DateUtils.stringToDate((String)param.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)param.get("skssqz"));
        DynamicObjectCollection apitudeEntryEntity = ApitudeService.getApitudeEntryEntity(orgid);

        //筛选符合条件的备案
        List<DynamicObject> list=  ApitudeService.findSuitOneCard(apitudeEntryEntity, skssqq, skssqz);

        // No matching entry gives an empty string rather than "0", so the caller receives no
        // number at all.
        if (CollectionUtils.isEmpty(list)) {
            return value;
        }
        BigDecimal ynssde = BigDecimal.ZERO;
        //每一行的应纳税所得额是相同的
        try {
            // Any parse failure, including a null parameter (NullPointerException is also caught),
            // leaves the taxable income at zero.
            ynssde=new BigDecimal(ynssdeStr);
        }catch (Exception e){
            ynssde = BigDecimal.ZERO;
        }

        BigDecimal amount=getAmount(param,list, itemType,column,ynssde);
        return String.valueOf(amount);
    }


   /**
    * 获取第2、3行的值
    * @param row 1：第一行，2：第二行  3：第三行  
    * @param  column sde：应纳税所得额  rate：当期适用税率   jmse：减免税额
    * @param ynssde 应纳税所得额
    */
    private BigDecimal getAmount(Map<String, Object> customParams, List<DynamicObject> list, String row, String column, BigDecimal ynssde) {
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        //获取申报年度
        int declareYear= DateUtils.getYearOfDate(DateUtils.stringToDate(skssqq));
        Boolean isshanghai=false;
        if (list!=null &&list.size()>0){
            // True when at least one matched entry has company type number HT002.
            isshanghai=list.stream().anyMatch(s -> "HT002".equals(s.getDynamicObject("companytype").getString("number")));
        }
        // Stored as the text "true" or "false" in the shared map, alongside the plugin parameters.
        customParams.put("isshanghai", isshanghai.toString());
        if (isshanghai){//适用上海政策
            // Among the HT002 entries, the one with the earliest profit year is used; the Optional
            // is present because anyMatch found at least one such entry.
            DynamicObject suitOne = list.stream().filter(s -> s.getDynamicObject("companytype").getString("number").equals("HT002"))
                    .min(Comparator.comparing(s -> s.getInt("profitmyear"))).get();
            //盈利年度
            Integer profitmYear =Integer.valueOf(suitOne.getString("profitmyear"));
            //申报年度与盈利年度之差
            Integer diff= declareYear-profitmYear;
            // Example: profit year P and declaration year P+3 give diff 3, published here as "3".
            customParams.put("declarediff", String.valueOf(diff));
            // diff 0 through 4 spans five years, counting the profit year itself; a negative diff
            // falls to the else branch.
            if (diff>=0 && diff<=4){//盈利年度起五年内
                // For diff 0 or 1, row 1 gets zero income and rate (SYSL − GXJSQYSL)/100, and row
                // 2 gets the full income and rate SYSL/100. For example, SYSL 25 and GXJSQYSL 15
                // give 0.1000 and 0.2500.
                if(diff==0||diff==1){
                    if ("1".equals(row)){
                        if (SDE.equals(column)){
                            return BigDecimal.ZERO;
                        }else if (RATE.equals(column)){
                            BigDecimal gxjsqysl= getRate(orgid, "GXJSQYSL",skssqq, skssqz);
                            BigDecimal sysl= getRate(orgid, "SYSL", skssqq, skssqz);
                            // Result scale is 4 with half-up rounding, turning percentage
                            // parameters into fractions.
                            return sysl.subtract(gxjsqysl).divide(new BigDecimal("100"),4, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    if ("2".equals(row)){
                        if (SDE.equals(column)){
                            return ynssde;
                        }else if (RATE.equals(column)){
                            BigDecimal sysl= getRate(orgid, "SYSL", skssqq, skssqz);
                            return sysl.divide(new BigDecimal("100"),4, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                }else if (diff>1&&diff<=4){
                    if ("1".equals(row)){
                        if (SDE.equals(column)){
                            return BigDecimal.ZERO;
                        }else if (RATE.equals(column)){
                            BigDecimal gxjsqysl= getRate(orgid, "GXJSQYSL",skssqq, skssqz);
                            BigDecimal sysl= getRate(orgid, "SYSL", skssqq, skssqz);
                            return sysl.subtract(gxjsqysl).divide(new BigDecimal("100"),4, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    if ("2".equals(row)){
                        if (SDE.equals(column)){
                            return ynssde;
                        }else if (RATE.equals(column)){
                            BigDecimal sysl= getRate(orgid, "SYSL", skssqq, skssqz);
                            return sysl.divide(new BigDecimal("200"),4, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                }
            } else {
                if ("1".equals(row)){
                    if (SDE.equals(column)){
                        return ynssde;
                    }else if (RATE.equals(column)){
                        BigDecimal gxjsqysl= getRate(orgid, "GXJSQYSL",skssqq, skssqz);
                        BigDecimal sysl= getRate(orgid, "SYSL", skssqq, skssqz);
                        return sysl.subtract(gxjsqysl).divide(new BigDecimal("100"),4, BigDecimal.ROUND_HALF_UP);
                    }
                }
                if ("2".equals(row)){
                    return BigDecimal.ZERO;
                }
            }

        } else {
            // Without any HT002 entry the result is the same as outside the window: row 1 gets the
            // full income and the rate difference, and row 2 gets zero.
            if ("1".equals(row)){
                if (SDE.equals(column)){
                    return ynssde;
                }else if (RATE.equals(column)){
                    BigDecimal gxjsqysl= getRate(orgid, "GXJSQYSL",skssqq, skssqz);
                    BigDecimal sysl= getRate(orgid, "SYSL", skssqq, skssqz);
                    return sysl.subtract(gxjsqysl).divide(new BigDecimal("100"),4, BigDecimal.ROUND_HALF_UP);
                }
            }
            if ("2".equals(row)){
                return BigDecimal.ZERO;
            }
        }
        // Any other row code (for example "3") or column code (for example jmse) ends here with
        // zero.
        return BigDecimal.ZERO;
    }

    //根据编码获取相应的比例
    private BigDecimal getRate(String orgId,String code,String startdate, String enddate ){
        // Only the first returned value is used; an empty list gives zero, and a non-numeric value
        // makes new BigDecimal throw.
        List<String> deductionRateList = AssistService.queryAssistParams(code, orgId, startdate, enddate);
        return CollectionUtils.isEmpty(deductionRateList)?BigDecimal.ZERO:new BigDecimal(deductionRateList.get(0));
    }
}
