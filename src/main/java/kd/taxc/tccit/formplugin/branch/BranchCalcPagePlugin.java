/*
 * Fills the branch summary of the calculation page when an observer triggers a recalculation; all
 * of the work is done by BranchCalcPageService, using the page's custom parameters.
 */
package kd.taxc.tccit.formplugin.branch;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.BranchCalcPageService;

/**
 * The tax calculation page of a sharing branch's annual working paper: its summary rows 1-5
 * (allocation ratio and tax from the head office's return, reduction, tax to pay), saved for the
 * org and period and synced to the annual draft bill.
 */
public class BranchCalcPagePlugin extends AbstractFormPlugin implements Observer {
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        new BranchCalcPageService().buildBranchOfficeSummary(customParams);
    }
}
