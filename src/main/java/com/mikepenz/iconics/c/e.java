package com.mikepenz.iconics.c;

import android.text.SpannableStringBuilder;

import java.util.LinkedList;

/**
 * The text with its icons put in, and the spans that belong on it.
 */
public class e {
    public SpannableStringBuilder a;
    /**
     * b lists icon spans first, then copied ones, in a's coordinates.
     */
    public LinkedList<d> b;

    public e(SpannableStringBuilder text, LinkedList<d> spans) {
        this.a = text;
        this.b = spans;
    }
}
