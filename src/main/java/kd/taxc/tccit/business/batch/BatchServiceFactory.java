/*
 * Maps each category and batch type pair to a handler class name in a static table filled once
 * when the class loads, and builds an IBatchHandler from that name on request.
 */
package kd.taxc.tccit.business.batch;

import com.google.common.collect.HashBasedTable;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class BatchServiceFactory {
    private static HashBasedTable<String, String, String> table = HashBasedTable.create();

    static {
        table.put("qysdsjb", "sjjt", "kd.taxc.tccit.business.batch.impl.handler.AccrualHandlerService");
        table.put("qysdsjb", "draft", "kd.taxc.tccit.business.batch.impl.handler.YjDraftHandlerService");
        table.put("qysdsjb", "declare", "kd.taxc.tccit.business.batch.impl.handler.YjDeclareHandlerService");
        table.put("qysdsnb", "draft", "kd.taxc.tccit.business.batch.impl.handler.HjDraftHandlerService");
        table.put("qysdsnb", "declare", "kd.taxc.tccit.business.batch.impl.handler.HjDeclareHandlerService");
    }

    /**
     * Example: ("qysdsnb", "sjjt") has no entry, so the lookup returns null and a RuntimeException
     * is thrown instead of a handler being created.
     */
    public static IBatchHandler createHandler(String category, String batchType) {
        String className = table.get(category, batchType);

        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("对应的接口没有实现。", "BatchServiceFactory_0", "taxc-tccit", new Object[0])));
        }
        return (IBatchHandler) TypesContainer.createInstance(className);
    }
}
