/*
 * Turns icon tokens written between ICON_START and ICON_END, such as "{gmd-settings}", into the
 * single glyph character of the matching icon. The typeface is chosen by the three characters
 * after the opening brace ("gmd"), and the icon by the inner text with hyphens turned into
 * underscores ("gmd_settings"). findIcons copies a Spanned into a new SpannableStringBuilder,
 * while findIconsFromEditable edits an Editable in place after clearing its spans. Both first
 * record the text's existing ParcelableSpan and CharacterStyle spans, shift them left by the
 * characters each replaced token removes, and return them after the icon entries, so applyStyles
 * can set everything back on a Spannable.
 */
package com.mikepenz.iconics.c;

import android.content.Context;
import android.text.Editable;
import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.util.Log;

import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;
import com.mikepenz.iconics.utils.IconicsTypefaceSpan;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class IconicsUtils {
    /**
     * Delimiters used by both scanners; because they are not final, changing them changes which
     * tokens are recognised everywhere.
     */
    public static char ICON_START = '{';
    public static char ICON_END = '}';

    /**
     * start and end are the indexes of the opening and closing delimiters. At least five
     * characters must lie between them, for example "{gmd-x}" with start 0 and end 6. Returns
     * null, leaving the text untouched, when the font id is unknown, the icon name is unknown, or
     * getIcon throws IllegalArgumentException.
     */
    static private d placeFontIcon(Editable editable, int start, int end, HashMap<String, ITypeface> fonts) {
        if (end - start < 6) // icon is too small
            return null;
        else {
            String iconName = editable.subSequence(start + 1, end).toString().replace("-", "_");
            String fontId = editable.subSequence(start + 1, start + 4).toString();
            try {
                ITypeface font = fonts.get(fontId);
                if (font != null) {
                    IIcon icon = font.getIcon(iconName);
                    if (icon != null) {
                        // Replaces the whole token, both braces included, with one character, so
                        // the text shrinks by end - start characters.
                        editable.replace(start, end + 1, String.valueOf(icon.getCharacter()));
                        return new d(start, start + 1, iconName, fonts.get(fontId));
                    } else {
                        Log.e(Iconics.TAG, "Wrong icon name: " + iconName);
                        return null;
                    }
                } else {
                    Log.e(Iconics.TAG, "Wrong fontId: " + iconName);
                    return null;
                }
            } catch (IllegalArgumentException e) {
                Log.e(Iconics.TAG, "Wrong icon name: " + iconName);
                return null;
            }
        }
    }

    /**
     * spannedLast holds the whole token, braces included, so here six characters are enough, for
     * example "{gmd-}". On success only the glyph is appended to spannedOut, and the returned
     * entry covers that last character.
     */
    static private d placeFontIcon(SpannableStringBuilder spannedOut, SpannableStringBuilder spannedLast,
                                   HashMap<String, ITypeface> fonts) {
        if (spannedLast.length() < 6) { // icon too small
            spannedOut.append(spannedLast);
            return null;
        } else {
            String iconName = spannedLast.subSequence(1, spannedLast.length() - 1).toString().replace("-", "_");
            String fontId = spannedLast.subSequence(1, 4).toString();
            try {
                ITypeface font = fonts.get(fontId);
                if (font != null) {
                    IIcon icon = font.getIcon(iconName);
                    if (icon != null) {
                        spannedOut.append(icon.getCharacter());
                        return new d(spannedOut.length() - 1, spannedOut.length(), iconName, fonts.get(fontId));
                    } else
                        Log.e(Iconics.TAG, "Wrong icon name: " + iconName);
                } else
                    Log.e(Iconics.TAG, "Wrong fontId: " + iconName);
            } catch (IllegalArgumentException e) {
                Log.e(Iconics.TAG, "Wrong icon name: " + iconName);
            }
        }
        // Any failure appends the raw token unchanged, so no text is lost.
        spannedOut.append(spannedLast);
        return null;
    }

    /**
     * Builds a new text instead of changing the input, so the input Spanned is left as it was.
     */
    static public e findIcons(Spanned spanned, HashMap<String, ITypeface> fonts) {
        LinkedList<d> spanData = new LinkedList<>();
        LinkedList<d> oldSpanData = new LinkedList<>();

        //cache the old spans
        for (ParcelableSpan span : spanned.getSpans(0, spanned.length(), android.text.ParcelableSpan.class)) {
            d tmp = new d(spanned.getSpanStart(span), spanned.getSpanEnd(span), span, spanned.getSpanFlags
                    (span));
            oldSpanData.add(tmp);
        }

        for (CharacterStyle characterStyle : spanned.getSpans(0, spanned.length(), android.text.style.CharacterStyle.class)) {
            d tmp = new d(spanned.getSpanStart(characterStyle), spanned.getSpanEnd(characterStyle),
                    characterStyle, spanned.getSpanFlags(characterStyle));
            oldSpanData.add(tmp);
        }

        // Running total of characters removed by earlier replaced tokens. Subtracting it from i
        // maps the input index to the already-shifted positions of the recorded spans.
        int diff = 0;

        SpannableStringBuilder spannedOut = new SpannableStringBuilder();
        SpannableStringBuilder spannedLast = new SpannableStringBuilder();
        for (int i = 0; i < spanned.length(); i++) {
            Character current = spanned.charAt(i);
            // A new opening brace flushes any unfinished token as plain text, so in "{ab{gmd-x}"
            // the first "{ab" is copied as it is.
            if (current == ICON_START) {
                spannedOut.append(spannedLast);
                spannedLast = new SpannableStringBuilder();
                spannedLast.append(current);
            } else if (current == ICON_END) {
                spannedLast.append(current);
                // A closing brace with no pending token leaves just "}" in spannedLast, which is
                // too short and is copied through as plain text.
                if (spannedLast.length() > 5) {
                    d spanDataTmp = placeFontIcon(spannedOut, spannedLast, fonts);
                    if (spanDataTmp != null) {
                        spanData.add(spanDataTmp);
                        //correct all the oldSpans, which are located after the icons
                        for (d data : oldSpanData) {
                            // Moves recorded positions that lie past the closing brace left by the
                            // token length minus one. For "{gmd-settings}", which is 14 characters
                            // long, later positions move back by 13.
                            if (data.a > i - diff)
                                data.a -= spannedLast.length() - 1;
                            if (data.b > i - diff)
                                data.b -= spannedLast.length() - 1;
                        }
                        diff += spannedLast.length() - 1;
                    }
                } else {
                    spannedOut.append(spannedLast);
                    //oldSpans stay like they are
                }
                spannedLast = new SpannableStringBuilder();
            } else { // chars in between
                // Characters outside a token go straight to the output; characters inside a token
                // wait in spannedLast until the token closes or is flushed.
                if (spannedLast.length() == 0)
                    spannedOut.append(current);
                else
                    spannedLast.append(current);
            }
        }
        // Flushes a token left open at the end of the text, so trailing unclosed text is kept.
        spannedOut.append(spannedLast);
        spanData.addAll(oldSpanData);
        return new e(spannedOut, spanData);
    }

    /**
     * Changes the Editable in place and returns the icon entries followed by the recorded spans;
     * the caller is expected to reapply them, since the spans are cleared below.
     */
    static public LinkedList<d> findIconsFromEditable(Editable editable, HashMap<String, ITypeface> fonts) {
        LinkedList<d> spanData = new LinkedList<>();
        LinkedList<d> oldSpanData = new LinkedList<>();

        //cache the old spans
        for (ParcelableSpan span : editable.getSpans(0, editable.length(), android.text.ParcelableSpan.class)) {
            d tmp = new d(editable.getSpanStart(span), editable.getSpanEnd(span), span, editable.getSpanFlags
                    (span));
            oldSpanData.add(tmp);
        }

        for (CharacterStyle characterStyle : editable.getSpans(0, editable.length(), android.text.style.CharacterStyle.class)) {
            d tmp = new d(editable.getSpanStart(characterStyle), editable.getSpanEnd(characterStyle),
                    characterStyle, editable.getSpanFlags(characterStyle));
            oldSpanData.add(tmp);
        }
        try {
            // Runs after the spans are recorded, so they can still be reapplied later. Any
            // exception from clearing is ignored and scanning continues.
            editable.clearSpans();
        } catch (Exception ignored) {
        }

        // Index of the latest opening delimiter, or -1 when no token is open.
        int last = -1;
        for (int i = 0; i < editable.length(); i++) {
            Character current = editable.charAt(i);
            if (current == ICON_START)
                last = i;
            else if (current == ICON_END) {
                if (last > -1) {
                    d spanDataTmp = placeFontIcon(editable, last, i, fonts);
                    if (spanDataTmp != null) {
                        spanData.add(spanDataTmp);
                        //correct all the oldSpans, which are located after the icons
                        for (d data : oldSpanData) {
                            // The token removed i - last characters. Entries past the closing
                            // brace move entirely; entries that start before it but end past it
                            // only have their end moved. For "{gmd-settings}" at index 0, that
                            // shift is 13.
                            if (data.a > i) {
                                data.a -= i - last;
                                data.b -= i - last;
                            } else if (data.b > i)
                                data.b -= i - last;
                        }
                        // The text just shrank, so scanning resumes at last + 1, right after the
                        // inserted glyph, rather than skipping characters.
                        i = last;
                    }
                }
                last = -1;
            }
        }
        spanData.addAll(oldSpanData);
        return spanData;
    }

    /**
     * For each entry, the entry's own span object f, or else e, is reapplied with flags g. Entries
     * without either get an IconicsTypefaceSpan over [a, b) that uses d's typeface.
     */
    static public void applyStyles(Context context, Spannable spannable,
                                   List<d> allSpans, List<CharacterStyle> allStyles,
                                   HashMap<String, List<CharacterStyle>> iconStyles) {
        for (d span : allSpans) {
            if (span.f != null) {
                spannable.setSpan(span.f, span.a, span.b, span.g);
            } else if (span.e != null) {
                spannable.setSpan(span.e, span.a, span.b, span.g);
            } else {
                spannable.setSpan(new IconicsTypefaceSpan("sans-serif", span.d.getTypeface(context)), span.a, span.b, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Styles registered for the key c take priority over allStyles, and the two are never
            // combined. Each style is wrapped, because a single CharacterStyle object can only be
            // attached to one region of a Spannable.
            if (iconStyles != null && iconStyles.containsKey(span.c)) {
                for (CharacterStyle style : iconStyles.get(span.c)) {
                    spannable.setSpan(CharacterStyle.wrap(style), span.a, span.b, span.g);
                }
            } else if (allStyles != null) {
                for (CharacterStyle style : allStyles) {
                    spannable.setSpan(CharacterStyle.wrap(style), span.a, span.b, span.g);
                }
            }
        }
    }
}
