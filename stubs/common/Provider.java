// Stand-in for the image pipeline library: something that supplies a value on demand.
package common;

public interface Provider {
    Object get();
}
