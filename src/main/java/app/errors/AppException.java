package app.errors;

import v5.j_2;

public class AppException extends j_2 {
    public AppException(String msg) {
        super(msg);
    }
}
