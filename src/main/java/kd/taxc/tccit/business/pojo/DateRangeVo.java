/*
 * A plain mutable holder for four dates that computes nothing itself. Nothing ties the earlier
 * period to the current one, so callers must set all four consistently; a field that is never set
 * stays null.
 */
package kd.taxc.tccit.business.pojo;

import java.util.Date;

/**
 * A period and the period before it.
 */
public class DateRangeVo {

    private Date startDate;
    private Date endDate;
    /**
     * Start and end of the earlier period, set and read independently of the current one.
     */
    private Date lastStartDate;
    private Date lastEndDate;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getLastStartDate() {
        return lastStartDate;
    }

    public void setLastStartDate(Date lastStartDate) {
        this.lastStartDate = lastStartDate;
    }

    public Date getLastEndDate() {
        return lastEndDate;
    }

    public void setLastEndDate(Date lastEndDate) {
        this.lastEndDate = lastEndDate;
    }
}
