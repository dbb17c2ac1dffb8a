package com.garteza.wrapper;

import android.view.KeyEvent;

class Wrapper12 {
    // API Level 12 version (Honeycomb MR1)
    @SuppressWarnings("unused")
    static String keyCodeToString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }
}
