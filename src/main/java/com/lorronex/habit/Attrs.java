package com.lorronex.habit;

/**
 * Styleables read by the Facebook login button and the Facebook share preference.
 */
public final class Attrs {
    public static final class PlatformAttrs {
        /** Index 0: the comma-separated Facebook permissions. */
        public static final int[] FacebookPlatform = R.styleable.FacebookPlatform;
    }
}
