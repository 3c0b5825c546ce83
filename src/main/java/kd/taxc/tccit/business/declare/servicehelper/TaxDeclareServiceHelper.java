/*
 * Reads an org's enterprise income tax filing interval from its tax registration, using the
 * "qysds" tax code.
 */
package kd.taxc.tccit.business.declare.servicehelper;

import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;

/**
 * Declaration facts of an org read from its tax registration.
 */
public class TaxDeclareServiceHelper {
    /** The org's enterprise income tax filing interval: "aysb" (monthly) or "ajsb" (quarterly). */
    public static String getOrgLimit(long orgId) {
        // Returns whatever the registration holds, so callers must handle any value other than the
        // two documented codes.
        return TaxBaseDataUtils.getTaxLimit("qysds", orgId);
    }
}
