/*
 * Maps a qualification type code and a card number to the relief item that the qualification is
 * filed under. filterByCode returns every constant matching a pair, in declaration order. For the
 * _ORIGINAL/_NEW card numbers it therefore returns both, and the caller chooses the policy.
 * getKeyword returns the same text as getMsg, so the stored item name and the discount-tree search
 * text cannot drift apart.
 */
package kd.taxc.tccit.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Qualification reliefs of the relief middle table: a qualification type code (parentCode), the
 * company-type number of the qualification card (code), the item name stored (msg) and the text
 * looked up in the discount tree (keyword). _ORIGINAL / _NEW mark the old and the current policy
 * of the same card number.
 */
public enum ApitudeMiddEnum {
    /**
     * Each plain software card number has one constant, so filterByCode returns a single item for
     * it.
     */
    RJJCDLQY_110("RJJCDLQY", "110", Names.SOFT), RJJCDLQY_120("RJJCDLQY", "120", Names.SOFT),
    RJJCDLQY_130("RJJCDLQY", "130", Names.SOFT), RJJCDLQY_131("RJJCDLQY", "131", Names.SOFT),
    RJJCDLQY_160("RJJCDLQY", "160", Names.SOFT), RJJCDLQY_250("RJJCDLQY", "250", Names.SOFT),
    RJJCDLQY_340("RJJCDLQY", "340", Names.SOFT),
    /**
     * ORIGINAL and NEW carry identical fields and differ only as constants.
     * filterByCode("RJJCDLQY", "140") returns both, ORIGINAL first.
     */
    RJJCDLQY_140_ORIGINAL("RJJCDLQY", "140", Names.SOFT), RJJCDLQY_140_NEW("RJJCDLQY", "140", Names.SOFT),
    RJJCDLQY_151_ORIGINAL("RJJCDLQY", "151", Names.SOFT), RJJCDLQY_151_NEW("RJJCDLQY", "151", Names.SOFT),
    RJJCDLQY_240_ORIGINAL("RJJCDLQY", "240", Names.SOFT), RJJCDLQY_240_NEW("RJJCDLQY", "240", Names.SOFT),
    RJJCDLQY_330_ORIGINAL("RJJCDLQY", "330", Names.SOFT), RJJCDLQY_330_NEW("RJJCDLQY", "330", Names.SOFT),
    RJJCDLQY_400_ORIGINAL("RJJCDLQY", "400", Names.SOFT), RJJCDLQY_400_NEW("RJJCDLQY", "400", Names.SOFT),
    RJJCDLQY_500_ORIGINAL("RJJCDLQY", "500", Names.SOFT), RJJCDLQY_500_NEW("RJJCDLQY", "500", Names.SOFT),
    RJJCDLQY_600_ORIGINAL("RJJCDLQY", "600", Names.SOFT), RJJCDLQY_600_NEW("RJJCDLQY", "600", Names.SOFT),
    GXJSQYLX_HT001("GXJSQYLX", "HT001", Names.HIGH_TECH), GXJSQYLX_HT002("GXJSQYLX", "HT002", Names.HIGH_TECH),
    JSXJXFWQY_110("JSXJXFWQY", "110", Names.SERVICE), JSXJXFWQY_120("JSXJXFWQY", "120", Names.SERVICE),
    JSXJXFWQY_130("JSXJXFWQY", "130", Names.SERVICE), JSXJXFWQY_210("JSXJXFWQY", "210", Names.SERVICE),
    JSXJXFWQY_220("JSXJXFWQY", "220", Names.SERVICE), JSXJXFWQY_230("JSXJXFWQY", "230", Names.SERVICE),
    JSXJXFWQY_240("JSXJXFWQY", "240", Names.SERVICE),
    QTZZQYLX_ETC001("QTZZQYLX", "ETC001", Names.OTHER), QTZZQYLX_ETC002("QTZZQYLX", "ETC002", Names.OTHER),
    QTZZQYLX_ETC003("QTZZQYLX", "ETC003", Names.OTHER), QTZZQYLX_ETC004("QTZZQYLX", "ETC004", Names.OTHER),
    QTZZQYLX_ETC009("QTZZQYLX", "ETC009", Names.OTHER),
    SSYHQYLX_FTA001("SSYHQYLX", "FTA001", Names.AREA), SSYHQYLX_FTA002("SSYHQYLX", "FTA002", Names.AREA),
    SSYHQYLX_FTA003("SSYHQYLX", "FTA003", Names.AREA), SSYHQYLX_FTA004("SSYHQYLX", "FTA004", Names.AREA),
    SSYHQYLX_FTA005("SSYHQYLX", "FTA005", Names.AREA), SSYHQYLX_FTA006("SSYHQYLX", "FTA006", Names.AREA),
    SSYHQYLX_FTA007("SSYHQYLX", "FTA007", Names.AREA), SSYHQYLX_FTA008("SSYHQYLX", "FTA008", Names.AREA),
    SSYHQYLX_FTA009("SSYHQYLX", "FTA009", Names.AREA),
    /**
     * parentCode and code are the same string, so the pair is ("HTSGHZQ", "HTSGHZQ").
     */
    HTSGHZQ("HTSGHZQ", "HTSGHZQ", Names.AREA),
    /**
     * This is the only constant whose text is written inline rather than taken from Names.
     */
    ISXXWLQY_ISXXWLQY("ISXXWLQY", "ISXXWLQY", "符合条件的小型微利企业减免企业所得税");

    private final String parentCode;
    private final String code;
    private final String msg;

    ApitudeMiddEnum(String parentCode, String code, String msg) {
        this.parentCode = parentCode;
        this.code = code;
        this.msg = msg;
    }

    public String getParentCode() {
        return parentCode;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /** The discount-tree item name the relief is filed under. */
    public String getKeyword() {
        return msg;
    }

    /**
     * A linear scan over all constants. A null argument never matches, because the stored codes
     * are called with equals. No match gives an empty list, never null.
     */
    public static List<ApitudeMiddEnum> filterByCode(String parentCode, String code) {
        List<ApitudeMiddEnum> out = new ArrayList<>();
        for (ApitudeMiddEnum e : values()) {
            if (e.parentCode.equals(parentCode) && e.code.equals(code)) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * The shared texts sit in a nested class because enum constant arguments cannot refer to the
     * enum's own static fields, which are set only after the constants.
     */
    private static final class Names {
        static final String SOFT = "软件、集成电路企业减免企业所得税";
        static final String HIGH_TECH = "高新技术企业减按15%的税率征收企业所得税";
        static final String SERVICE = "技术先进型服务企业减按15%的税率征收企业所得税";
        static final String OTHER = "其他专项优惠减免企业所得税";
        static final String AREA = "特定区域企业减免企业所得税";
    }
}
