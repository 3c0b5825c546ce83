/*
 * Holds the identifying fields of a draft export (draft number, organisation, the skssqq/skssqz
 * period, purpose, levy and declare types) both as typed fields and as entries in the map it
 * extends. Each setter writes its field and then puts the same value under a lowercase key, so
 * code that reads the object as a plain map sees every value set through a setter. Getters read
 * only the fields, so a value put straight into the map is not returned by a getter.
 */
package kd.taxc.tccit.common.dto;

import java.util.HashMap;

@SuppressWarnings("all")
public class DraftExportDto extends HashMap<String, Object> {
    private String draftnumber;
    private String orgId;
    private String orgName;
    private String skssqq;
    private String skssqz;
    private String draftpurpose;
    private String levyType;
    private String declareType;


    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
        // The map key is all lowercase ("orgid"), unlike the field name; a null argument still
        // creates an entry, with a null value.
        super.put("orgid", orgId);
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
        super.put("orgname", orgName);
    }

    public String getDraftnumber() {
        return draftnumber;
    }

    public void setDraftnumber(String draftnumber) {
        this.draftnumber = draftnumber;
        super.put("draftnumber", draftnumber);
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
        super.put("skssqq", skssqq);
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
        super.put("skssqz", skssqz);
    }

    public String getDraftpurpose() {
        return draftpurpose;
    }

    public void setDraftpurpose(String draftpurpose) {
        this.draftpurpose = draftpurpose;
        super.put("draftpurpose", draftpurpose);
    }

    public String getLevyType() {
        return levyType;
    }

    public void setLevyType(String levyType) {
        this.levyType = levyType;
        super.put("levytype", levyType);
    }

    public String getDeclareType() {
        return declareType;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
        super.put("declaretype", declareType);
    }
}
