// Stand-in for the tax base module's MQSender: publishes a message to a topic; here the message is
// recorded as an output line.
package kd.taxc.bdtaxr.common.mq;

import kd.bos.mvc.form.FormView;

public class MQSender {
    public static void send(String topic, String message) {
        FormView.print("mq " + topic + ": " + message);
    }
}
