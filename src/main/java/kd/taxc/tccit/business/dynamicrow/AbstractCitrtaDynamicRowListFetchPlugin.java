package kd.taxc.tccit.business.dynamicrow;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;

/**
 * Base of the dynamic-row sources of the group accrual declaration ("citrta"): they read the
 * parameters CitrtaInitParams builds (latestSkssqq, latestSkssqz) from the extend params.
 */
public abstract class AbstractCitrtaDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {
}
