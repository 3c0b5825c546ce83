/*
 * Marks an Observer that recomputes and saves its summary from the custom params alone, with no
 * open view.
 */
package kd.taxc.tccit.business.calc;

import java.util.Map;

/**
 * A seasonal overview page that batch runs can ask to recompute and save its rows for an org and
 * period without a view.
 */
public interface SeasonCalcObserver extends Observer {
    @Override
    void calcSummery(Map<String, Object> customParams);
}
