package com.mikepenz.iconics.c;

import android.text.ParcelableSpan;
import android.text.style.CharacterStyle;

import com.mikepenz.iconics.typeface.ITypeface;

/**
 * One span of an icon text: an icon (name and font) or a span copied from the source, with its
 * start, end and flags.
 */
public class d {
    /**
     * a is the start and b the end, exclusive. The scans shift both after each replaced token.
     */
    public int a;
    public int b;
    public String c;
    public ITypeface d;
    public ParcelableSpan e;
    public CharacterStyle f;
    /**
     * Icon entries leave g at 0, and applyStyles passes it to setSpan for their styles.
     */
    public int g;

    public d(int start, int end, String icon, ITypeface font) {
        this.a = start;
        this.b = end;
        this.c = icon;
        this.d = font;
    }

    public d(int start, int end, ParcelableSpan span, int flags) {
        this.a = start;
        this.b = end;
        this.e = span;
        this.g = flags;
    }

    public d(int start, int end, CharacterStyle style, int flags) {
        this.a = start;
        this.b = end;
        this.f = style;
        this.g = flags;
    }
}
