package com.lorronex.habit;

/**
 * Styleables read from the entries of xml/translators.
 */
public final class PlatformAttrs {
    public static final class Styleable {
        /** Indices 0, 1, 2: text, link and image URL of a translator. */
        public static final int[] Translator = R.styleable.Translator;
    }
}
