// Stand-in for the image pipeline library: fetches images over the network (plain here).
package fetching;

public class NetworkFetcher {}
