package kd.taxc.tccit.business.upgrade;

import kd.bos.service.upgrade.IUpgradeService;

/**
 * Upgrade service of the accrued tax payable (jtynse) on quarterly drafts. It has no SQL patch
 * step of its own: DraftSmallEnterprsesUpgradeService logs under its name, and both hooks keep
 * the defaults.
 */
public class JtynseUpgradeService implements IUpgradeService {
}
