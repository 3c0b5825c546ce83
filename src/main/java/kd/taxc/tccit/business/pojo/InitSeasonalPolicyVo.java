/*
 * Plain mutable bean of eleven properties, each with a getter and a setter. Only suittype has a
 * default; every other property starts as null.
 */
package kd.taxc.tccit.business.pojo;

import java.math.BigDecimal;

public class InitSeasonalPolicyVo {

    /**
     * Initial value of suittype for every new instance; it is only a field initialiser, so
     * setSuittype(null) still leaves suittype null.
     */
    private static final String DEFAULT_SUITTYPE = "1";

    // 是否非法
    private Boolean illegal;
    // 适用类型
    private String suittype = DEFAULT_SUITTYPE;
    // 期初从业人数
    private Integer sospersonnum;
    // 期末从业人数
    private Integer eospersonnum;
    // 是否存在之前的草稿
    private Boolean existsPreviousDraft;

    private String prepaytype;
    private String levytype;

    private String residenttype;

    private String checkcollectway;

    /**
     * Kept as BigDecimal so a rate keeps its exact decimal scale; it is null until set.
     */
    private BigDecimal taxableincomerate;

    private String yjprofitslogic;

    public String getPrepaytype() {
        return prepaytype;
    }

    public void setPrepaytype(String prepaytype) {
        this.prepaytype = prepaytype;
    }

    public Boolean getIllegal() {
        return illegal;
    }

    public void setIllegal(Boolean illegal) {
        this.illegal = illegal;
    }

    public String getSuittype() {
        return suittype;
    }

    /**
     * Overwrites the default with whatever is passed, including null.
     */
    public void setSuittype(String suittype) {
        this.suittype = suittype;
    }

    public Integer getSospersonnum() {
        return sospersonnum;
    }

    public void setSospersonnum(Integer sospersonnum) {
        this.sospersonnum = sospersonnum;
    }

    public Integer getEospersonnum() {
        return eospersonnum;
    }

    public void setEospersonnum(Integer eospersonnum) {
        this.eospersonnum = eospersonnum;
    }

    public Boolean getExistsPreviousDraft() {
        return existsPreviousDraft;
    }

    public void setExistsPreviousDraft(Boolean existsPreviousDraft) {
        this.existsPreviousDraft = existsPreviousDraft;
    }

    public String getLevytype() {
        return levytype;
    }

    public void setLevytype(String levytype) {
        this.levytype = levytype;
    }

    public String getResidenttype() {
        return residenttype;
    }

    public void setResidenttype(String residenttype) {
        this.residenttype = residenttype;
    }

    public String getCheckcollectway() {
        return checkcollectway;
    }

    public void setCheckcollectway(String checkcollectway) {
        this.checkcollectway = checkcollectway;
    }

    public BigDecimal getTaxableincomerate() {
        return taxableincomerate;
    }

    public void setTaxableincomerate(BigDecimal taxableincomerate) {
        this.taxableincomerate = taxableincomerate;
    }

    public String getYjprofitslogic() {
        return yjprofitslogic;
    }

    public void setYjprofitslogic(String yjprofitslogic) {
        this.yjprofitslogic = yjprofitslogic;
    }
       
}
