// Stand-in for the Facebook SDK (sign-in service; README).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // The stand-in signs in through its own dialog, so no activity result belongs to it.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
