// Stand-in for the tax base module's TaxOrgTakeRelationServiceHelper (tctb.helper package): the
// same period relation as helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper.
package kd.taxc.bdtaxr.common.tctb.helper;

public class TaxOrgTakeRelationServiceHelper extends kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper {
}
