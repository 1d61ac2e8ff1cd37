// Stand-in for the old Facebook SDK (sign-in service; README), reached only by sns/Facebook, which no route opens:
// nobody is ever signed in here.
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
