/*
 * Computes one cell of a summary sheet from its row type, column type and the run's custom params.
 */
package kd.taxc.tccit.business.calc;

import java.util.Map;

/**
 * One cell of a summary sheet: the amount of a row and column for the given custom params.
 */
public interface CalAmount {

    Object calcAmount(String rowType, String columnType, Map<String, Object> customParams);
}
