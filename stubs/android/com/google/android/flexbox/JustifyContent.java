// Stands in for flexbox's com.google.android.flexbox.JustifyContent (the served 3.x is AndroidX): constants for main-axis alignment.
package com.google.android.flexbox;

public final class JustifyContent {
    public static final int FLEX_START = 0;
}
