// Stand-in for the platform's BillView: the view of a bill or plain form (see FormView).
package kd.bos.mvc.bill;

import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    public BillView(FormShowParameter showParameter, FormMetadataCache.FormConfig config) {
        super(showParameter, config);
    }
}
