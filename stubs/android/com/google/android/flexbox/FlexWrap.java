// Stands in for flexbox's com.google.android.flexbox.FlexWrap (the served 3.x is AndroidX): constants for whether items wrap onto new lines.
package com.google.android.flexbox;

public final class FlexWrap {
    public static final int WRAP = 1;
}
