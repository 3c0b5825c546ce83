/*
 * Reads an org's qualification cards and tests the high-tech ones against a period.
 * getApitudeEntryEntity fetches the cards from the tax registration, and findSuitOneCard and show
 * then filter them. The two tests differ: findSuitOneCard keeps only cards that cover the whole
 * period, while show accepts any overlap. The static map, filled once at class load, translates
 * card types into relief codes.
 */
package kd.taxc.tccit.business.apitude;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * Qualification cards (apitudeentryentity of the tax registration or the policy). Card types:
 * "1" software and IC enterprise, "2" technologically advanced service enterprise, "3"
 * preferential-area enterprise, "4" high-tech enterprise, "5" other special qualification.
 */
public class ApitudeService {
    public static final String HIGH_TECH = "4";

    /**
     * Filled once in the static block and handed out as the same instance by getApitudeTypeMap, so
     * a caller that changes it changes it for every later caller.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("1", "RJJCDLQY");
        TYPES.put("2", "JSXJXFWQY");
        TYPES.put("3", "SSYHQYLX");
        TYPES.put("4", "GXJSQYLX");
        TYPES.put("5", "QTZZQYLX");
    }

    /** Card type -> qualification type code of the relief middle table. */
    public static Map<String, String> getApitudeTypeMap() {
        return TYPES;
    }

    /** The org's qualification cards from its tax registration (empty without one). */
    public static DynamicObjectCollection getApitudeEntryEntity(Long orgId) {
        TaxResult<DynamicObject> main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        // A failed registration lookup yields a new empty collection, so callers can iterate the
        // result without a null check.
        return main.isSuccess() ? main.getData().getDynamicObjectCollection("apitudeentryentity") : new DynamicObjectCollection();
    }

    /** The high-tech cards valid through the whole period (start on or before it, no end or ending on or after it). */
    public static List<DynamicObject> findSuitOneCard(DynamicObjectCollection cards, Date start, Date end) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject card : cards) {
            Date from = card.getDate("apitudestartdate");
            Date to = card.getDate("apitudeenddate");
            // This is a containment test. For a calendar-year period, a card that starts in the
            // previous year and has no end passes, while a card that starts in March of that year
            // fails because from is after start. A card with no start date is never kept.
            if (HIGH_TECH.equals(card.getString("apitudetype")) && from != null && !from.after(start) && (to == null || !to.before(end))) {
                out.add(card);
            }
        }
        return out;
    }

    /** True when a high-tech card is in force at some time in the period. */
    public static Boolean show(DynamicObjectCollection cards, Date start, Date end) {
        // A null collection counts as having no high-tech card.
        if (cards == null) {
            return Boolean.FALSE;
        }
        for (DynamicObject card : cards) {
            Date from = card.getDate("apitudestartdate");
            Date to = card.getDate("apitudeenddate");
            // This is an overlap test, the mirror of findSuitOneCard: the card must start no later
            // than the period end and end no earlier than its start. A card that starts in the
            // last month of the period therefore already counts, and cards without a start date
            // are skipped here too.
            if (HIGH_TECH.equals(card.getString("apitudetype")) && from != null && !from.after(end) && (to == null || !to.before(start))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
