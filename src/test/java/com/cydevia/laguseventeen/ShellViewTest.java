/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each case builds a view with a
 * 2:1 drawable and passes it a pair of measure specs. The expected size keeps that ratio within
 * the spec limits. When width and height ratios are set, it also stays within caps equal to the
 * toolbar frame's 1000x600 size times each ratio.
 */
package com.cydevia.laguseventeen;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class ShellViewTest {
    /**
     * Built but not set up; frames made by view() stay outside any window unless a test attaches
     * one.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A 200x100 image in a view made from the given attributes, inside a 1000x600 frame with id toolbar. */
    private AspectRatioImageView view(final String keep, final String widthRatio, final String heightRatio) {
        // aspectKeep is always set; parentViewId and both ratios are added together only when
        // widthRatio is given, so heightRatio must be given with it.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectKeep, keep);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.parentViewId, "@id/toolbar")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        v.setImageDrawable(d);
        FrameLayout frame = new FrameLayout(activity);
        // The frame carries the id that parentViewId points at, so its 1000x600 layout size is
        // what the caps are taken from.
        frame.setId(R.id.toolbar);
        frame.setLayoutParams(new LayoutParams(1000, 600));
        frame.addView(v);
        return v;
    }

    private static int[] measure(final AspectRatioImageView v, final int w, final int wMode, final int h, final int hMode) {
        // Each side gets its own size and mode, so a case can mix EXACTLY, AT_MOST and
        // UNSPECIFIED.
        v.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
        return new int[] {v.getMeasuredWidth(), v.getMeasuredHeight()};
    }

    @Test
    public void sizesItselfFromItsDrawable() {
        // Width kept at an exact 300 gives a height of 300 / 2 = 150. Height kept at an exact 120
        // gives a width of 240, inside the 800 limit. Keeping both within 400x400 lets width bind
        // first, giving 400x200.
        assertArrayEquals(new int[] {300, 150}, measure(view("width", null, null), 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));
        assertArrayEquals(new int[] {240, 120}, measure(view("height", null, null), 800, MeasureSpec.AT_MOST, 120, MeasureSpec.EXACTLY));
        assertArrayEquals(new int[] {400, 200}, measure(view("width|height", null, null), 400, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
        // One kept side takes its limit, here the frame's cap of 1000 * 0.3.
        assertArrayEquals(new int[] {300, 150}, measure(view("width", "0.3", "0.5"), 800, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));
        // In a vertical list the height is unspecified, so the width alone limits the image.
        assertArrayEquals(new int[] {400, 200}, measure(view("width|height", null, null), 400, MeasureSpec.AT_MOST, 0, MeasureSpec.UNSPECIFIED));
        // Capped by the frame: 1000 * 0.3 wide, 600 * 0.5 high.
        assertArrayEquals(new int[] {300, 150}, measure(view("width|height", "0.3", "0.5"), 800, MeasureSpec.AT_MOST, 800, MeasureSpec.AT_MOST));
    }

    @Test
    public void noAncestorWithTheIdInAWindowLeavesTheLimits() {
        AspectRatioImageView v = view("width|height", "0.3", "0.5");
        FrameLayout frame = (FrameLayout) v.getParent();
        // Once the frame is in a window and no ancestor has the toolbar id, the ratios set no
        // caps, and the result is the plain 400x200.
        frame.setId(R.id.recycler);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(frame);
        assertArrayEquals(new int[] {400, 200}, measure(v, 400, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
    }

    @Test
    public void nonPositiveCapIsIgnored() {
        // Ratios of 0 and -1 set no cap, so the size is the same 400x200 as with no ratios at all.
        assertArrayEquals(new int[] {400, 200}, measure(view("width|height", "0", "-1"), 400, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
    }
}
