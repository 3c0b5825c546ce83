/*
 * Changes only the declaration kind written for an org outside any scheme, from "1" to "3", so
 * createPolicy's one-row tree marks the org as a branch.
 */
package kd.taxc.tccit.business.batch.impl.handler;

import kd.taxc.tccit.business.batch.impl.HjBatchDraftService;

/**
 * The annual working paper of a sharing branch (its draft takes the head office's allocation):
 * the same policy and header, the branch standing alone in the policy's tree as a branch.
 */
public class HjYearBranchDraftService extends HjBatchDraftService {
    @Override
    protected String getOwnDeclaration() {
        return "3";
    }
}
