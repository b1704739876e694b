/*
 * Spreads runnables over two single-thread executors by connection hash, so work with the same
 * hash runs serially in submission order.
 */
package talravan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RepeaterPool {
    private static final int POOL_COUNT = 2;
    private static AtomicInteger threadCounter = new AtomicInteger(0);
    private static final ExecutorService[] executors = new ExecutorService[POOL_COUNT];

    static {
        for (int i = 0; i < POOL_COUNT; i++) {
            executors[i] = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    String threadName = String.format("RepeaterThread:%d", threadCounter.getAndIncrement());
                    return new Thread(r, threadName);
                }
            });
        }
    }

    public static void submitToRepeater(int connHash, Runnable runnable) {
        // Math.abs fixes negative remainders: hash -3 gives -3 % 2 = -1, so index 1; hash 4 gives
        // index 0.
        int index = Math.abs(connHash % POOL_COUNT);
        executors[index].submit(runnable);
    }
}
