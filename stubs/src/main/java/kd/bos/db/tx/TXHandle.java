// Stand-in for the platform's TXHandle: a handle on a transaction (see TX). close() ends the
// transaction when this handle began it: rollback if marked, else commit. commit() commits the
// work so far and keeps the transaction open (a later rollback returns to that point).
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {
    private final TXHandle owner;
    private Map<String, List<DynamicObject>> snapshot;
    private boolean rollback;
    private boolean ended;

    TXHandle(TXHandle owner, Map<String, List<DynamicObject>> snapshot) {
        this.owner = owner;
        this.snapshot = snapshot;
    }

    Map<String, List<DynamicObject>> snapshot() { return snapshot; }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollback = true;
        }
    }

    /** Commits the work so far; the transaction stays open and a later rollback returns here. */
    public void commit() {
        if (owner == null && !ended && !rollback) {
            TX.committed();
            snapshot = kd.bos.orm.MemoryStore.snapshot();
        }
    }

    public void close() {
        if (owner == null && !ended) {
            ended = true;
            TX.end(this, rollback);
        }
    }
}
