/*
 * Counts live instances per name in a static map shared by every instance: the constructor adds
 * one to the name's count and the finalizer subtracts one. Each change is logged through DiagUtils
 * on a background thread.
 */
package dortator.pda.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 诊断: 对象计数
 * 
 *
 */
@Deprecated
public class DiagRefCount {

    private static final Map<String, Integer> count = new HashMap<String, Integer>();

    final String name;

    public DiagRefCount(String name) {
        this.name = name;
        // Locking the shared map keeps the read-then-put update from losing counts when threads
        // create or finalize instances at the same time.
        synchronized (count) {
            Integer i = count.get(name);
            count.put(name, i == null ? 1 : i + 1);
            DiagUtils.rconsoleLogT("<<<<<<New " + name + "  " + count.get(name));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        synchronized (count) {
            Integer i = count.get(name);
            if (name != null) {
                count.put(name, i - 1);
            }
            DiagUtils.rconsoleLogT(">>>>>Free " + name + "  " + count.get(name));
        }
    }
}
