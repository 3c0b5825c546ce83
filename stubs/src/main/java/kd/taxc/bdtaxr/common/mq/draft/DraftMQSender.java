// Stand-in for the tax base module's DraftMQSender: publishes a draft's change to the message
// queue; here the message is recorded as an output line.
package kd.taxc.bdtaxr.common.mq.draft;

import java.util.Date;

import kd.bos.dataentity.entity.Conv;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

public class DraftMQSender {
    public static void sendMQ(DynamicObject draft, Date start, Date end, String type, String event) {
        FormView.print("mq " + type + " " + event + ": draft id=" + draft.getPkValue() + " billno=" + draft.getString("billno")
                + " org=" + Conv.toString(draft.get("org_id") != null ? draft.get("org_id") : draft.get("org"))
                + " period=" + FormView.show(start) + ".." + FormView.show(end));
    }
}
