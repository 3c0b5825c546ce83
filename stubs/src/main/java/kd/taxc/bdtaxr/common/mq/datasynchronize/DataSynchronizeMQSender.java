// Stand-in for the tax base module's DataSynchronizeMQSender: asks for a declaration's data to be
// synchronized to the recognition entries; here the message is recorded as an output line.
package kd.taxc.bdtaxr.common.mq.datasynchronize;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.form.FormView;

public class DataSynchronizeMQSender {
    public static void sendMessage(SynchronizeParam param) {
        FormView.print("mq data synchronize: " + SerializationUtils.toJsonString(param));
    }
}
