/*
 * Checked exception type carrying only a message, built on FirebaseException.
 */
package app.errors;

import com.google.firebase.FirebaseException;

public class AppException extends FirebaseException {
    public AppException(String msg) {
        super(msg);
    }
}
