// Stand-in for the image pipeline library: the executor images are decoded on.
package executors;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ExecutorFactory {
    private ExecutorFactory() {}

    public static Executor create() {
        return Executors.newFixedThreadPool(2);
    }
}
