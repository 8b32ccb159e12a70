/*
 * Checked exception that ends a flow on a user cancel or stop; PADoIt logs it without showing an
 * error dialog.
 */
package kz.dorrelio.clientloader;

public class IntException extends Exception {
    public IntException(String err) {
        super(err);
    }
}
