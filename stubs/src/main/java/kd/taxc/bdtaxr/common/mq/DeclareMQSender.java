// Stand-in for the tax base module's DeclareMQSender: publishes a declaration's change for the
// taxable list; here the message is recorded as an output line.
package kd.taxc.bdtaxr.common.mq;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

public class DeclareMQSender {
    public static void sendTaxableListMQ(DynamicObject declare, Date start, Date end, String type, String event) {
        FormView.print("mq " + type + " " + event + ": declaration id=" + declare.getPkValue() + " billno=" + declare.getString("billno")
                + " type=" + declare.getString("type") + " period=" + FormView.show(start) + ".." + FormView.show(end));
    }
}
