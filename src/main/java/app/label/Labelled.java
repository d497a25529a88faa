/*
 * Defines a generic interface whose implementations each report a text label.
 */
package app.label;

public interface Labelled<T> {
    String label();
}
