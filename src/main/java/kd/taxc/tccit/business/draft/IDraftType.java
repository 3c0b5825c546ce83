/*
 * Gives each draft variant a way to name the entities of its draft sections.
 */
package kd.taxc.tccit.business.draft;

import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * A draft variant (filing "nssb" or accrual "sjjt"): the entity of each draft section.
 */
public interface IDraftType {
    DraftTypeObjectVo getDraftTypeObjectVo();
}
