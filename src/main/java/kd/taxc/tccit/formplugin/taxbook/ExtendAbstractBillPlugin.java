package kd.taxc.tccit.formplugin.taxbook;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Common base of the tax-book bill plug-ins: a bill plug-in, so that it receives both the form
 * events and the data-model import events.
 */
public class ExtendAbstractBillPlugin extends AbstractBillPlugIn {
}
