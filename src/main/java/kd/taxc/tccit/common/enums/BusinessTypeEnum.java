/*
 * Maps the business type codes "1" to "3" to constants whose display text comes from a
 * MultiLangEnumBridge and is read again on each getKeyword call.
 */
package kd.taxc.tccit.common.enums;

import kd.taxc.tccit.business.pojo.MultiLangEnumBridge;

public enum BusinessTypeEnum {
    YBQY("1", new MultiLangEnumBridge("一般企业", "BusinessTypeEnum_0", "taxc-tccit")),
    KDQZJG("2", new MultiLangEnumBridge("跨地区经营汇总纳税企业总机构", "BusinessTypeEnum_1", "taxc-tccit")),
    KDQFZJG("3", new MultiLangEnumBridge("跨地区经营汇总纳税企业分支机构", "BusinessTypeEnum_2", "taxc-tccit"));

    private String code;
    private MultiLangEnumBridge keyword;

    BusinessTypeEnum(String code, MultiLangEnumBridge keyword) {
        this.code = code;
        this.keyword = keyword;
    }

    public String getCode() {
        return this.code;
    }

    public String getKeyword() {
        return this.keyword.loadKDString();
    }

    /**
     * Linear scan by code, so "2" returns KDQZJG; an unknown or null code returns null.
     */
    public static BusinessTypeEnum getBusinessTypeEnumByCode(String code) {
        for (BusinessTypeEnum collect : values()) {
            if (collect.getCode().equals(code)) {
                return collect;
            }
        }
        return null;
    }
}
