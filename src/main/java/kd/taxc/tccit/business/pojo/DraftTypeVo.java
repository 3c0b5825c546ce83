/*
 * An immutable pair of entity numbers; engines take the summary table from number and the detail
 * table from detail, as the real-estate engine does.
 */
package kd.taxc.tccit.business.pojo;

/**
 * One draft section: the entity number of its summary and the entity number of its details.
 */
public class DraftTypeVo {

    private final String number;
    private final String detail;

    public DraftTypeVo(String number, String detail) {
        this.number = number;
        this.detail = detail;
    }

    public String getNumber() {
        return number;
    }

    public String getDetail() {
        return detail;
    }
}
