// Stand-in for the Facebook SDK (sign-in service; README).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
