// Stand-in for the stream extractor library (no registry serves it), under the names our files
// use: the extraction failure.
package A7;

public class d_2 extends Exception {
    public d_2(String message) {
        super(message);
    }
}
