package com.garteza.wrapper;

class Wrapper12 {
    // API Level 12 version (Honeycomb MR1)
    @SuppressWarnings("unused")
    static String keyCodeToString(int keyCode) {
        // Gives the decimal number of the key code, for example 29 becomes "29".
        return new StringBuilder().append(keyCode).toString();
    }
}
