// Stand-in for the image pipeline library: listens to pipeline events.
package common;

public interface EventListener {}
