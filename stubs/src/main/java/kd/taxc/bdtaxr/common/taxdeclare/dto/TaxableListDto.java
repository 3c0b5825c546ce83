// Stand-in for the tax base module's TaxableListDto: one entry of the taxable list (org, period
// and the template type to file).
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.util.Date;

/**
 * A plain mutable holder; every field starts null until its setter runs.
 */
public class TaxableListDto {
    private Long org;
    private Date skssqq;
    private Date skssqz;
    private String templatetype;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }
}
