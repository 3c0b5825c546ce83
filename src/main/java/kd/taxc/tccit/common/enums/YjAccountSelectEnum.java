/*
 * Describes selectable account entries, each with a type key, an order number, a list form id and
 * a display name resolved through MultiLangEnumBridge. getEnum maps a displayed name back to its
 * constant. Order values are not unique, so they can rank entries but cannot identify one.
 */
package kd.taxc.tccit.common.enums;

import java.util.Arrays;

import kd.taxc.tccit.business.pojo.MultiLangEnumBridge;

public enum YjAccountSelectEnum {
    /**
     * FBSX uses order -1. TAXPAYDETAIL and ACCOUNTPROFIT share order 1 and the same name key, and
     * no constant uses order 2.
     */
    FBSX("fbsx", -1, "tccit_fbsx_accounting", new MultiLangEnumBridge("附报事项", "YjAccountSelectEnum_15", "taxc-tccit")),
    ASSETSDATA("assetsdata", 0, "tccit_assets_data", new MultiLangEnumBridge("资产总额", "YjAccountSelectEnum_0", "taxc-tccit")),
    TAXPAYDETAIL("taxpaydetail", 1, "tccit_accounting_profit", new MultiLangEnumBridge("会计利润", "YjAccountSelectEnum_1", "taxc-tccit")),
    ACCOUNTPROFIT("accountprofit", 1, "tccit_account_profit_sec", new MultiLangEnumBridge("会计利润", "YjAccountSelectEnum_1", "taxc-tccit")),
    HOUSEPROJECT("houseproject", 3, "tccit_fdctdyw_list", new MultiLangEnumBridge("房地产特定业务", "YjAccountSelectEnum_2", "taxc-tccit")),
    ZERORATINGIN("zeroratingin", 4, "tccit_zeroratingin_list", new MultiLangEnumBridge("不征税收入", "YjAccountSelectEnum_3", "taxc-tccit")),
    NONTAX("nontax", 5, "tccit_nontax_list", new MultiLangEnumBridge("免税收入", "YjAccountSelectEnum_4", "taxc-tccit")),
    TREDUCED("treduced", 6, "tccit_treduced_list", new MultiLangEnumBridge("减计收入", "YjAccountSelectEnum_5", "taxc-tccit")),
    /**
     * This type key is mixed case, unlike the lower-case keys of the other constants.
     */
    ADD_DEDUCTION("AddDeduction", 7, "tccit_add_deduction_list", new MultiLangEnumBridge("加计扣除", "YjAccountSelectEnum_6", "taxc-tccit")),
    INCRED("incred", 8, "tccit_incred_list", new MultiLangEnumBridge("所得减免", "YjAccountSelectEnum_7", "taxc-tccit")),
    TECH_TRANS("tech_trans", 9, "tccit_techtrans_list", new MultiLangEnumBridge("技术转让", "YjAccountSelectEnum_8", "taxc-tccit")),
    APPORTION("apportion", 10, "tccit_apportion_list", new MultiLangEnumBridge("税款分摊", "YjAccountSelectEnum_9", "taxc-tccit")),
    YJQYYH("yjqyyh", 11, "tccit_yj_qyyh_list", new MultiLangEnumBridge("区域优惠", "YjAccountSelectEnum_10", "taxc-tccit")),
    ASSERT_ACCE_DEPRE("assert_acce_depre", 12, "tccit_assert_list", new MultiLangEnumBridge("资产加速折旧\\摊销", "YjAccountSelectEnum_11", "taxc-tccit")),
    RECOUP_DEFICIT("recoup_deficit", 13, "tccit_recoup_deficit", new MultiLangEnumBridge("弥补以前年度亏损", "YjAccountSelectEnum_12", "taxc-tccit")),
    DEDUCT_INCOME("deduct_income", 14, "tccit_dmsdse_accounting", new MultiLangEnumBridge("抵免所得税额", "YjAccountSelectEnum_13", "taxc-tccit"));


    private String type;

    private Integer order;

    private String listTab;

    /**
     * Kept as a bridge rather than a String, so the display text is produced again on each getName
     * call.
     */
    private MultiLangEnumBridge name;


    YjAccountSelectEnum(String type, Integer order, String listTab, MultiLangEnumBridge name) {
        this.type = type;
        this.order = order;
        this.listTab = listTab;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public Integer getOrder() {
        return order;
    }

    public String getListTab() {
        return listTab;
    }

    /**
     * Returns the bridge's loadKDString result, so the text can differ with the language in effect
     * at the time of the call.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matches the loaded display text, so name must be given in the language getName currently
     * yields. The label shared by TAXPAYDETAIL and ACCOUNTPROFIT always resolves to TAXPAYDETAIL,
     * the first declared. An unmatched name makes Optional.get throw NoSuchElementException.
     */
    public static YjAccountSelectEnum getEnum(String name) {
        return Arrays.stream(values())
                .filter(s -> s.getName().equals(name))
                .findFirst()
                .get();
    }
}
