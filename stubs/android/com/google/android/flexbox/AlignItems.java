// Stands in for flexbox's com.google.android.flexbox.AlignItems (the served 3.x is AndroidX): constants for cross-axis alignment of the items in a line.
package com.google.android.flexbox;

public final class AlignItems {
    public static final int STRETCH = 4;
}
