/*
 * Bundles the organisation, the skssqq to skssqz period, the draft purpose and a few flags for a
 * seasonal calculation. It also keeps ready-made equality QFilters on the org, skssqq and skssqz
 * fields. The full constructor and the setters for those three values rebuild the matching filter
 * each time, so a filter always reflects the last value set. The no-argument constructor leaves
 * every filter null until those setters run. isNewDraftDate is derived from skssqz alone, against
 * a fixed cutoff date.
 */
package kd.taxc.tccit.common.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

@SuppressWarnings("unused")
public class SecSeasonalCalcParams implements Serializable {

    private Long orgId;
    private Date skssqq;
    private Date skssqz;

    private String draftpurpose;

    private QFilter orgFilter;
    private QFilter skssqqFilter;
    private QFilter skssqzFilter;
    /**
     * A skssqz equal to the cutoff gives compareTo 0 and so true; a skssqz one day earlier gives a
     * positive result and so false. Only the constructor and setSkssqz refresh this flag.
     */
    private boolean isNewDraftDate;// 是否是新版清算季度

    private String businesstype;
    private String participation;
    private Boolean smallType;

    public SecSeasonalCalcParams() {
    }

    public SecSeasonalCalcParams(Long orgId, Date skssqq, Date skssqz, String draftpurpose, Boolean smallType) {
        this.orgId = orgId;
        this.orgFilter = new QFilter("org", "=", orgId);
        this.skssqq = skssqq;
        this.skssqqFilter = new QFilter("skssqq", "=", skssqq);
        this.skssqz = skssqz;
        this.skssqzFilter = new QFilter("skssqz", "=", skssqz);
        // skssqz must not be null here, since Date.compareTo reads its argument's time.
        this.isNewDraftDate = DateUtils.stringToDate2("2025-09-30").compareTo(skssqz)<=0;
        this.draftpurpose = draftpurpose;
        this.smallType = smallType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
        this.orgFilter = new QFilter("org", "=", orgId);
    }

    public Date getSkssqq() {
        return skssqq;
    }

    /**
     * Changing the period start leaves isNewDraftDate as it was, because the flag depends only on
     * skssqz.
     */
    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
        this.skssqqFilter = new QFilter("skssqq", "=", skssqq);
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
        this.skssqzFilter = new QFilter("skssqz", "=", skssqz);
        this.isNewDraftDate = DateUtils.stringToDate2("2025-09-30").compareTo(skssqz)<=0;
    }

    public String getDraftpurpose() {
        return draftpurpose;
    }

    public void setDraftpurpose(String draftpurpose) {
        this.draftpurpose = draftpurpose;
    }

    public QFilter getOrgFilter() {
        return orgFilter;
    }

    public QFilter getSkssqqFilter() {
        return skssqqFilter;
    }

    public QFilter getSkssqzFilter() {
        return skssqzFilter;
    }

    public boolean isNewDraftDate() {
        return isNewDraftDate;
    }

    public String getBusinesstype() {
        return businesstype;
    }

    public void setBusinesstype(String businesstype) {
        this.businesstype = businesstype;
    }

    public String getParticipation() {
        return participation;
    }

    public void setParticipation(String participation) {
        this.participation = participation;
    }

    public Boolean getSmallType() {
        return smallType;
    }

    public void setSmallType(Boolean smallType) {
        this.smallType = smallType;
    }
}
