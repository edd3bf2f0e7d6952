// Stand-in for the Facebook SDK's CallbackManager. Logins are cancelled by LoginManager without an
// activity of their own, so no activity result here belongs to Facebook.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
