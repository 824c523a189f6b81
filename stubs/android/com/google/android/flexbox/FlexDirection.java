// Stands in for flexbox's com.google.android.flexbox.FlexDirection (the served 3.x is AndroidX): constants for the main axis.
package com.google.android.flexbox;

public final class FlexDirection {
    public static final int ROW = 0;
}
