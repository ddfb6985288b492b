// Stand-in, for this project, of the TiVo HME SDK Ticker (written from the project's callers).
package com.tivo.hme.sdk.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread that calls its clients at the times they ask for.
 */
public class Ticker {
    private final List<Object[]> entries = new ArrayList<>();
    private final Thread thread;

    public Ticker(String name, int priority) {
        thread = new Thread(this::run, name);
        thread.setPriority(priority);
        thread.setDaemon(true);
        thread.start();
    }

    /** Calls client.tick(time, arg) at the absolute time (milliseconds since 1970). */
    public synchronized void add(Client client, long time, Object arg) {
        entries.add(new Object[] {client, time, arg});
        notifyAll();
    }

    public synchronized void remove(Client client, Object arg) {
        entries.removeIf(e -> e[0] == client && (arg == null || arg.equals(e[2])));
        notifyAll();
    }

    private void run() {
        while (true) {
            Object[] due = null;
            synchronized (this) {
                long now = System.currentTimeMillis();
                long next = Long.MAX_VALUE;
                for (Object[] e : entries) {
                    if ((Long) e[1] <= now) {
                        due = e;
                        break;
                    }
                    next = Math.min(next, (Long) e[1]);
                }
                if (due == null) {
                    try {
                        wait(next == Long.MAX_VALUE ? 0 : next - now);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                entries.remove(due);
            }
            try {
                long again = ((Client) due[0]).tick((Long) due[1], due[2]);
                if (again > 0) {
                    add((Client) due[0], again, due[2]);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Called on the ticker's thread. */
    public interface Client {
        /** @return the next absolute time to be called at, or 0 to stop */
        long tick(long time, Object arg);
    }
}
