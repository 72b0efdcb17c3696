/*
 * Stand-in for the Facebook SDK's CallbackManager: an activity hands its onActivityResult to it,
 * and it passes the result of the stand-in Facebook screen (FacebookActivity) to the callback
 * registered for that request code.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
