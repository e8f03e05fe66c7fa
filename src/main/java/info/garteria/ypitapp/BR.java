/*
 * Holds a single data-binding id constant, _all, set to zero.
 */
package info.garteria.ypitapp;

@SuppressWarnings("UnusedDeclaration")
public class BR {
    public static final int _all = 0;
}
