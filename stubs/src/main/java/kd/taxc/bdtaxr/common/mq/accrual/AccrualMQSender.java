// Stand-in for the tax base module's AccrualMQSender: publishes an accrual draft to the message
// queue; here the message is recorded as an output line.
package kd.taxc.bdtaxr.common.mq.accrual;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

public class AccrualMQSender {
    public static void sendMQ(DynamicObject draft) {
        FormView.print("mq ACCRUAL: draft id=" + draft.getPkValue() + " billno=" + draft.getString("billno"));
    }
}
