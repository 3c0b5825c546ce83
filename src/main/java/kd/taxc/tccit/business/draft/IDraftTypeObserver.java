/*
 * Chooses the draft variant by draft purpose and returns its section entities.
 */
package kd.taxc.tccit.business.draft;

import java.util.Map;

import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * Picks the draft section entities by draft purpose: "sjjt" (accrual) or anything else, "nssb"
 * by default (filing).
 */
public interface IDraftTypeObserver {
    default DraftTypeObjectVo getDraftTypeObjectVo(Map<String, Object> params) {
        // Null params or a missing "draftpurpose" fall back to "nssb".
        Object purpose = params == null ? null : params.get("draftpurpose");
        return getDraftTypeObjectVo(purpose == null ? "nssb" : String.valueOf(purpose));
    }

    default DraftTypeObjectVo getDraftTypeObjectVo(String draftpurpose) {
        // Only the exact text "sjjt" chooses the accrual variant; every other value, including a
        // mistyped one, gets the filing variant.
        IDraftType type = "sjjt".equals(draftpurpose) ? new SjjtDraftTypeService() : new NssbDraftTypeService();
        return type.getDraftTypeObjectVo();
    }
}
