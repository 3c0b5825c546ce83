package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Qualification-based relief items of the intermediate table (资质减免中间表). The name is
 * PARENTCODE_CODE, optionally followed by _ORIGINAL or _NEW for the old and the current rule of
 * the same item. msg is the item name stored; keyword is matched against discount-tree names.
 */
public enum ApitudeMiddEnum {
    RJJCDLQY_110("线宽小于0.8微米（含）的集成电路生产企业减免企业所得税", "线宽小于0.8微米"),
    RJJCDLQY_120("线宽小于0.25微米的集成电路生产企业减免企业所得税", "线宽小于0.25微米"),
    RJJCDLQY_130("投资额超过80亿元的集成电路生产企业减免企业所得税", "投资额超过80亿元"),
    RJJCDLQY_131("投资额超过150亿元的集成电路生产企业减免企业所得税", "投资额超过150亿元"),
    RJJCDLQY_160("线宽小于130纳米的集成电路生产企业减免企业所得税", "线宽小于130纳米"),
    RJJCDLQY_250("线宽小于65纳米或投资额超过150亿元的集成电路生产企业减免企业所得税", "线宽小于65纳米"),
    RJJCDLQY_340("国家鼓励的重点软件企业减免企业所得税", "重点软件企业"),
    RJJCDLQY_140_ORIGINAL("新办集成电路设计企业减免企业所得税", "集成电路设计企业"),
    RJJCDLQY_140_NEW("国家鼓励的集成电路设计企业减免企业所得税", "集成电路设计企业"),
    RJJCDLQY_151_ORIGINAL("国家规划布局内重点集成电路设计企业减免企业所得税", "重点集成电路设计企业"),
    RJJCDLQY_151_NEW("国家鼓励的重点集成电路设计企业减免企业所得税", "重点集成电路设计企业"),
    RJJCDLQY_240_ORIGINAL("集成电路封装测试企业减免企业所得税", "集成电路封装测试企业"),
    RJJCDLQY_240_NEW("国家鼓励的集成电路封装测试企业减免企业所得税", "集成电路封装测试企业"),
    RJJCDLQY_330_ORIGINAL("集成电路关键专用材料生产企业减免企业所得税", "关键专用材料"),
    RJJCDLQY_330_NEW("国家鼓励的集成电路关键专用材料生产企业减免企业所得税", "关键专用材料"),
    RJJCDLQY_400_ORIGINAL("集成电路专用设备生产企业减免企业所得税", "专用设备生产企业"),
    RJJCDLQY_400_NEW("国家鼓励的集成电路专用设备生产企业减免企业所得税", "专用设备生产企业"),
    RJJCDLQY_500_ORIGINAL("新办软件企业减免企业所得税", "软件企业"),
    RJJCDLQY_500_NEW("国家鼓励的软件企业减免企业所得税", "软件企业"),
    RJJCDLQY_600_ORIGINAL("线宽小于130纳米的集成电路生产企业减免企业所得税（原政策）", "线宽小于130纳米"),
    RJJCDLQY_600_NEW("线宽小于28纳米的集成电路生产企业减免企业所得税", "线宽小于28纳米"),
    GXJSQYLX_HT001("国家需要重点扶持的高新技术企业减按15%的税率征收企业所得税", "高新技术企业"),
    GXJSQYLX_HT002("经济特区和上海浦东新区新设立的高新技术企业在区内取得的所得定期减免企业所得税", "新设立的高新技术企业"),
    JSXJXFWQY_110("技术先进型服务企业（服务外包类）减按15%的税率征收企业所得税", "服务外包类"),
    JSXJXFWQY_120("技术先进型服务企业（服务贸易类）减按15%的税率征收企业所得税", "服务贸易类"),
    JSXJXFWQY_130("从事污染防治的第三方企业减按15%的税率征收企业所得税", "污染防治的第三方企业"),
    JSXJXFWQY_210("设在西部地区的鼓励类产业企业减按15%的税率征收企业所得税", "西部地区的鼓励类产业"),
    JSXJXFWQY_220("海南自由贸易港鼓励类企业减按15%税率征收企业所得税", "海南自由贸易港"),
    JSXJXFWQY_230("新疆困难地区新办企业定期减免企业所得税", "新疆困难地区"),
    JSXJXFWQY_240("横琴粤澳深度合作区鼓励类产业企业减按15%税率征收企业所得税", "横琴粤澳深度合作区"),
    QTZZQYLX_ETC001("动漫企业自主开发、生产动漫产品定期减免企业所得税", "动漫企业"),
    QTZZQYLX_ETC002("经营性文化事业单位转制为企业的免征企业所得税", "经营性文化事业单位转制"),
    QTZZQYLX_ETC003("符合条件的生产和装配伤残人员专门用品企业免征企业所得税", "伤残人员专门用品"),
    QTZZQYLX_ETC004("前海深港现代服务业合作区鼓励类产业企业减按15%税率征收企业所得税", "前海深港现代服务业合作区"),
    QTZZQYLX_ETC009("其他", "其他"),
    SSYHQYLX_FTA001("享受区域性优惠的企业减免企业所得税", "区域性优惠"),
    SSYHQYLX_FTA002("中国（上海）自贸试验区临港新片区重点产业企业减按15%税率征收企业所得税", "临港新片区"),
    SSYHQYLX_FTA003("福建平潭综合实验区鼓励类产业企业减按15%税率征收企业所得税", "平潭综合实验区"),
    SSYHQYLX_FTA004("新疆喀什、霍尔果斯特殊经济开发区新办企业定期免征企业所得税", "喀什、霍尔果斯"),
    SSYHQYLX_FTA005("广州南沙先行启动区鼓励类产业企业减按15%税率征收企业所得税", "广州南沙"),
    SSYHQYLX_FTA006("民族自治地方的自治机关对本民族自治地方的企业减征或免征企业所得税", "民族自治地方"),
    SSYHQYLX_FTA007("北京冬奥组委、北京冬奥会测试赛赛事组委会免征企业所得税", "冬奥"),
    SSYHQYLX_FTA008("线宽小于130纳米的集成电路生产企业减免企业所得税（区域）", "线宽小于130纳米"),
    SSYHQYLX_FTA009("其他区域性减免企业所得税", "其他区域性"),
    HTSGHZQ("SSYHQYLX", "HTSGHZQ", "河套深港科技创新合作区深圳园区鼓励类产业企业减按15%税率征收企业所得税", "河套深港科技创新合作区"),
    ISXXWLQY_ISXXWLQY("符合条件的小型微利企业减免企业所得税", "小型微利企业");

    private final String parentCode;
    private final String code;
    private final String msg;
    private final String keyword;

    ApitudeMiddEnum(String msg, String keyword) {
        this(null, null, msg, keyword);
    }

    ApitudeMiddEnum(String parentCode, String code, String msg, String keyword) {
        String[] parts = name().split("_");
        this.parentCode = parentCode != null ? parentCode : parts[0];
        this.code = code != null ? code : parts[1];
        this.msg = msg;
        this.keyword = keyword;
    }

    public String getParentCode() { return parentCode; }

    public String getCode() { return code; }

    public String getMsg() { return msg; }

    public String getKeyword() { return keyword; }

    /** Every constant of the parent code and code, old and current rule alike. */
    public static List<ApitudeMiddEnum> filterByCode(String parentCode, String code) {
        return Arrays.stream(values()).filter(v -> v.parentCode.equals(parentCode) && v.code.equals(code))
                .collect(Collectors.toList());
    }
}
