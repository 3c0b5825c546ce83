// Stand-in for the tax base module's TemplateEnum: draft template types and the declaration type
// they draft for.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {
    QYSDSJB("draft_qysdsjb", "qysdsjb"),
    QYSDSNB("draft_qysdsnb", "qysdsnb");

    private final String draftType;
    private final String declareType;

    TemplateEnum(String draftType, String declareType) {
        this.draftType = draftType;
        this.declareType = declareType;
    }

    public String getDraftType() { return draftType; }

    public String getDeclareType() { return declareType; }

    public static TemplateEnum getEnumByDraftType(String draftType) {
        for (TemplateEnum e : values()) {
            if (e.draftType.equals(draftType)) {
                return e;
            }
        }
        return null;
    }

    /** Both draft purposes (nssb, sjjt) draft on the same template. */
    public static TemplateEnum getEnumByDeclareType(String declareType, String draftpurpose) {
        for (TemplateEnum e : values()) {
            if (e.declareType.equals(declareType)) {
                return e;
            }
        }
        return null;
    }
}
