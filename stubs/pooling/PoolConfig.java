// Stand-in for the image pipeline library: memory pool sizes.
package pooling;

public final class PoolConfig {
    private PoolConfig() {}

    public static PoolConfig defaults() {
        return new PoolConfig();
    }
}
