/*
 * Keeps registered sheet observers and notifies them so each one recomputes its summary with the
 * same custom params.
 */
package kd.taxc.tccit.business.calc;

import java.util.Map;

/**
 * The subject of the year run's sheets (observers): notifying runs every sheet's summary with the
 * run's params.
 */
public interface Subject {

    void registerObserver(Observer o);

    void notifyObservers(Map<String, Object> customParams);
}
