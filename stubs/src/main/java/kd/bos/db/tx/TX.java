// Stand-in for the platform's TX: transactions over the in-memory store (kd.bos.orm.MemoryStore).
// required() joins the transaction open on this thread, else begins one; requiresNew() always
// begins one. Beginning takes a snapshot of the store; closing the handle that began it commits,
// or, after markRollback() on any handle of it, restores the snapshot. (A requiresNew inside
// another transaction commits on its own, but a later rollback of the outer one restores the
// outer snapshot, undoing it too.)
// TXHandle.commit() commits the work so far and keeps the transaction open.
// Hook: TX.addListener(listener) is told when a transaction begins, commits (also on each
// TXHandle.commit()) or rolls back (the raw-SQL stand-in ties its connection to it); `depth()`
// gives how many are open on this thread.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.orm.MemoryStore;

public final class TX {
    /** Told of transactions that begin and end (calls come on the transaction's thread). */
    public interface Listener {
        default void begin(boolean requiresNew) {
        }

        default void commit() {
        }

        default void rollback() {
        }
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static void addListener(Listener l) { LISTENERS.add(l); }

    public static void removeListener(Listener l) { LISTENERS.remove(l); }

    public static int depth() { return OPEN.get().size(); }

    public static TXHandle required() {
        Deque<TXHandle> open = OPEN.get();
        return open.isEmpty() ? begin(false) : new TXHandle(open.peek(), null);
    }

    public static TXHandle required(String name) { return required(); }

    public static TXHandle requiresNew() { return begin(true); }

    public static TXHandle requiresNew(String name) { return requiresNew(); }

    private static TXHandle begin(boolean requiresNew) {
        TXHandle h = new TXHandle(null, MemoryStore.snapshot());
        OPEN.get().push(h);
        LISTENERS.forEach(l -> l.begin(requiresNew));
        return h;
    }

    static void committed() {
        LISTENERS.forEach(Listener::commit);
    }

    static void end(TXHandle h, boolean rollback) {
        OPEN.get().remove(h);
        if (rollback) {
            MemoryStore.restore(h.snapshot());
            LISTENERS.forEach(Listener::rollback);
        } else {
            LISTENERS.forEach(Listener::commit);
        }
    }
}
