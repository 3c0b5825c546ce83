/*
 * Converts between Date and java.time values through the JVM's default zone, so the same Date can
 * give a different day under another zone.
 */
package kd.taxc.tccit.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions between Date and the java.time types, in the system zone.
 */
public class LocalDateUtils {

    public static Date localDate2Date(LocalDate localDate) {
        // A LocalDate becomes the instant of midnight at the start of that day in the default
        // zone.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDateTime date2LocalDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
