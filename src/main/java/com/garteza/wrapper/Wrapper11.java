/*
 * Thin static pass-through to View.setSystemUiVisibility, applying the given flags to the view.
 */
package com.garteza.wrapper;

import android.view.View;

class Wrapper11 {
    // API Level 11 version (Honeycomb)
    @SuppressWarnings("unused")
    static void View_setSystemUiVisibility(View view, int visibility) {
        view.setSystemUiVisibility(visibility);
    }
}
