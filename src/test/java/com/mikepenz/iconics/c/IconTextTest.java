/*
 * Tests that IconicsUtils swaps brace placeholders for the icon character of the matching font.
 * Unknown names, unknown prefixes, short tokens and an unclosed brace stay as text. The spans that
 * were already there are moved left. source and fonts build fresh inputs for each test. findIcons
 * returns new text and leaves its input alone, while findIconsFromEditable rewrites its argument.
 * The resulting list is then passed to applyStyles, which adds typefaces and styles.
 */
package com.mikepenz.iconics.c;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.typeface.ITypeface;
import com.mikepenz.iconics.utils.IconicsTypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Icon placeholders in text, with the real GoogleMaterial and FontAwesome fonts. */
@RunWith(RobolectricTestRunner.class)
public class IconTextTest {

    /**
     * Only the first two placeholders resolve; the rest must come through unchanged, the last
     * because its brace never closes.
     */
    private static final String SOURCE = "A {gmd-settings} B {faw-star} C {gmd-no-such} {zzz-star} {ab} end {faw-star";
    /**
     * Its length, 14 plus 10 = 24, is the text the two resolved tokens remove before "end".
     */
    private static final String TOKENS = "{gmd-settings}{faw-star}";
    private final ITypeface material = new GoogleMaterial();
    private final ITypeface awesome = new FontAwesome();
    private final char settings = GoogleMaterial.Icon.gmd_settings.getCharacter();
    private final char star = FontAwesome.Icon.faw_star.getCharacter();
    private final String expected = "A " + settings + " B " + star + " C {gmd-no-such} {zzz-star} {ab} end {faw-star";
    private final StyleSpan bold = new StyleSpan(Typeface.BOLD);

    /**
     * Keys are each font's own mapping prefix, so lookups go by that prefix rather than by a
     * hard-coded string.
     */
    private HashMap<String, ITypeface> fonts() {
        HashMap<String, ITypeface> fonts = new HashMap<>();
        fonts.put(material.getMappingPrefix(), material);
        fonts.put(awesome.getMappingPrefix(), awesome);
        return fonts;
    }

    private SpannableStringBuilder source() {
        SpannableStringBuilder text = new SpannableStringBuilder(SOURCE);
        // "end" sits at 62 in SOURCE; bold covers 62 to 65.
        int end = SOURCE.indexOf("end");
        text.setSpan(bold, end, end + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** The icons at 2 and 6, then the bold span copied (once as parcelable, once as style), moved left. */
    private void assertSpans(List<d> spans) {
        // Two icon entries plus the bold span recorded twice give four.
        assertEquals(4, spans.size());
        assertEquals(Arrays.asList(2, 3, "gmd_settings"), Arrays.asList(spans.get(0).a, spans.get(0).b, spans.get(0).c));
        assertSame(material, spans.get(0).d);
        assertEquals(Arrays.asList(6, 7, "faw_star"), Arrays.asList(spans.get(1).a, spans.get(1).b, spans.get(1).c));
        assertSame(awesome, spans.get(1).d);
        // Each token shrinks to one character: 62 - 24 + 2 = 40.
        int end = SOURCE.indexOf("end") - TOKENS.length() + 2;
        assertEquals("end", expected.substring(end, end + 3));
        assertEquals(Arrays.asList(end, end + 3, end, end + 3), Arrays.asList(spans.get(2).a, spans.get(2).b, spans.get(3).a, spans.get(3).b));
        assertSame(bold, spans.get(2).e);
        assertSame(bold, spans.get(3).f);
        assertEquals(Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, spans.get(3).g);
    }

    @Test
    public void spannedGetsNewTextWithIconsAndMovedSpans() {
        SpannableStringBuilder text = source();
        e result = IconicsUtils.findIcons(text, fonts());
        assertEquals(expected, result.a.toString());
        // findIcons must not touch the text it was given.
        assertEquals(SOURCE, text.toString());
        assertSpans(result.b);
    }

    @Test
    public void editableIsChangedInPlace() {
        SpannableStringBuilder text = source();
        List<d> spans = IconicsUtils.findIconsFromEditable(text, fonts());
        // Here the same builder now holds the replaced text.
        assertEquals(expected, text.toString());
        assertSpans(spans);
    }

    @Test
    public void spannableGetsIconTypefacesAndStyles() {
        Context context = RuntimeEnvironment.getApplication();
        e result = IconicsUtils.findIcons(source(), fonts());
        // applyStyles sets spans on a Spannable, so the returned text is copied into one.
        Spannable out = new SpannableString(result.a);
        ForegroundColorSpan red = new ForegroundColorSpan(Color.RED);
        BackgroundColorSpan blue = new BackgroundColorSpan(Color.BLUE);
        HashMap<String, List<CharacterStyle>> iconStyles = new HashMap<>();
        // Only gmd_settings gets its own style; other icons fall back to the general list.
        iconStyles.put("gmd_settings", Collections.<CharacterStyle>singletonList(blue));
        IconicsUtils.applyStyles(context, out, result.b, Collections.<CharacterStyle>singletonList(red), iconStyles);

        IconicsTypefaceSpan[] typefaces = out.getSpans(0, out.length(), IconicsTypefaceSpan.class);
        assertEquals(2, typefaces.length);
        for (IconicsTypefaceSpan span : typefaces) {
            TextPaint paint = new TextPaint();
            span.updateDrawState(paint);
            // Material's icon is at 2 and FontAwesome's at 6, so the span start tells which font
            // to expect.
            ITypeface font = out.getSpanStart(span) == 2 ? material : awesome;
            assertSame(font.getTypeface(context), paint.getTypeface());
            assertEquals(out.getSpanStart(span) + 1, out.getSpanEnd(span));
        }
        // The icon's own style wins: settings gets blue and no red.
        assertEquals(Collections.singletonList(blue), styles(out, 2));
        assertEquals(Collections.singletonList(red), styles(out, 6));
        int end = expected.indexOf("end");
        assertSame(bold, out.getSpans(end, end + 3, StyleSpan.class)[0]);
        assertEquals(end, out.getSpanStart(bold));
        // Red is expected twice at "end", once for each of the two entries covering it.
        assertEquals(Arrays.asList(red, red), styles(out, end));
    }

    private static List<Object> styles(Spannable text, int at) {
        List<Object> found = new java.util.ArrayList<>();
        for (CharacterStyle style : text.getSpans(at, at + 1, CharacterStyle.class)) {
            // Wrapped styles report a different underlying span; spans that return themselves,
            // such as the bold StyleSpan, are skipped.
            if (style != style.getUnderlying()) found.add(style.getUnderlying());
        }
        return found;
    }
}
