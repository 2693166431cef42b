/*
 * Checks how AspectRatioImageView turns a 200x100 drawable with 10 px padding into a measured size
 * under each aspect-ratio mode and measure spec, and how a ratio of a named ancestor's width caps
 * that size. Each case builds a fresh view from attributes, measures it once and compares both
 * dimensions.
 */
package com.cytetix.bestinstrumental;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view of a 200x100 drawable with 10 px of padding on every side. */
    private static AspectRatioImageView view(AttributeSet attrs) {
        // The attributes go to the constructor, so the mode and ancestor settings are in place
        // before the drawable and padding are set.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // All four sides are padded, so every expected size below is the content size plus 20 in
        // each direction.
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    /** That view, measured against the given specs. */
    private static AspectRatioImageView measure(AttributeSet attrs, int widthSpec, int heightSpec) {
        AspectRatioImageView view = view(attrs);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static AttributeSet mode(String mode) {
        // The mode is given as flag names in XML form, so "heightFromWidth|widthFromHeight" sets
        // both bits.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode).build();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int unspecified() {
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Test
    public void eachModeSizesTheViewFromTheDrawable() {
        // No mode: the plain ImageView measure, the drawable's own height plus padding.
        AspectRatioImageView plain = measure(Robolectric.buildAttributeSet().build(), exactly(300), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, plain.getMeasuredWidth());
        // AT_MOST 300 is well above 120, so the height was not clamped and nothing scaled it to
        // the 300 width.
        assertEquals(120, plain.getMeasuredHeight());

        // Height from width: 280 of content width gives 140, plus padding.
        AspectRatioImageView heightFromWidth = measure(mode("heightFromWidth"), exactly(300), unspecified());
        // The unspecified height spec leaves the mode free to pick any height.
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(160, heightFromWidth.getMeasuredHeight());

        // Width from height: 80 of content height gives 160, plus padding.
        AspectRatioImageView widthFromHeight = measure(mode("widthFromHeight"), unspecified(), exactly(100));
        // The unspecified width lets the derived 180 stand without clamping.
        assertEquals(180, widthFromHeight.getMeasuredWidth());
        assertEquals(100, widthFromHeight.getMeasuredHeight());

        // Both bits fit the drawable inside a 300x300 box: the width limits, 280x140 plus padding.
        AspectRatioImageView fitted = measure(mode("heightFromWidth|widthFromHeight"), exactly(300), exactly(300));
        // Fitting to the height would need a content width of 560 for a content height of 280,
        // beyond the 280 available, so the width wins and the height spec's 300 is not used.
        assertEquals(300, fitted.getMeasuredWidth());
        assertEquals(160, fitted.getMeasuredHeight());

        // In a vertically scrolling parent the height is unspecified, and the width alone scales.
        AspectRatioImageView scrolled = measure(mode("heightFromWidth|widthFromHeight"), exactly(300), unspecified());
        // With no height limit there is no box to fit into, so the result matches the
        // heightFromWidth case.
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(160, scrolled.getMeasuredHeight());
    }

    @Test
    public void anAncestorWithTheGivenIdCapsTheSpace() {
        // relativeToId names the ancestor by id, and widthRatio is the fraction of that ancestor's
        // width that is used.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "heightFromWidth")
                .addAttribute(R.attr.relativeToId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = view(attrs);

        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The fixed 400 px layout width is the ancestor value the result depends on; the ancestor
        // itself is never measured.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The FrameLayout in between makes the id a grandparent, so the lookup has to walk past
        // the direct parent.
        ancestor.addView(parent);
        parent.addView(view);

        // The ancestor's fixed width 400 at ratio 0.5, less padding, caps the content width at
        // 180, so the height is 90 plus padding while the width keeps its spec.
        view.measure(exactly(300), unspecified());
        // The cap only shrinks the width used for the height; the EXACTLY spec still fixes the
        // measured width at 300.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(110, view.getMeasuredHeight());
    }
}
