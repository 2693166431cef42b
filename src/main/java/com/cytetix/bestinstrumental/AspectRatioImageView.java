/*
 * Sizes an ImageView so that one or both of its sides follow the drawable's intrinsic proportions.
 * The constructor reads a mode bitmask, two ratios and an ancestor id once. onMeasure first takes
 * the content space from the incoming specs and may shrink it to a fraction of that ancestor's
 * size. It then picks a branch by mode and passes an EXACTLY spec to ImageView's own measuring for
 * each side it derives. With no drawable, or a non-positive intrinsic size that the branch needs,
 * the incoming specs pass through unchanged.
 */
package com.cytetix.bestinstrumental;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final double  widthRatio;
    private final double  heightRatio;
    /**
     * Id of the ancestor whose size caps the available space; View.NO_ID turns the cap off.
     */
    private final int     relativeToId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Ratios default to 1.0 and the id to View.NO_ID.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Mode 1 sets only heightFromWidth, 2 only widthFromHeight and 3 both; 0 or a missing
        // attribute leaves both false, so the view measures like a plain ImageView.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeToId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycling happens only after every value has been copied into the final fields, because
        // the TypedArray may not be read once it is recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Spec sizes are taken whatever the spec mode, minus padding, so the later formulas work
        // on content size and add the padding back.
        double assignedWidth = widthSize - paddingWidth;
        double assignedHeight = heightSize - paddingHeight;

        // Limit the available size to a fraction of the ancestor with the given id
        if (relativeToId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Walks up the view tree to the first ancestor with the id; the break after a match
            // means the nearest match decides, even when its layout params are null.
            while (parent != null
                    && parent instanceof View) {
                if (((View) parent).getId() == relativeToId) {
                    final ViewGroup.LayoutParams layoutParams = ((View) parent).getLayoutParams();

                    if (layoutParams != null) {
                        // A fixed layout size is preferred to the measured one, since MATCH_PARENT
                        // and WRAP_CONTENT are negative. Example: parent width 1000, widthRatio
                        // 0.5 and 20px horizontal padding gives 480.
                        final double widthFromRatio = (layoutParams.width > 0 ? layoutParams.width : ((View) parent).getMeasuredWidth()) * widthRatio - paddingWidth;
                        final double heightFromRatio = layoutParams.height > 0 ? layoutParams.height * heightRatio - paddingHeight : ((View) parent).getMeasuredHeight() * heightRatio - paddingHeight;

                        // The cap can only shrink the space, and a non-positive result is ignored:
                        // with 900 assigned and 480 from the ratio, 480 is used; with 300
                        // assigned, 300 stays.
                        if (widthFromRatio > 0 && assignedWidth > widthFromRatio) {
                            assignedWidth = widthFromRatio;
                        }

                        if (heightFromRatio > 0 && assignedHeight > heightFromRatio) {
                            assignedHeight = heightFromRatio;
                        }
                    }
                    break;
                }
                parent = parent.getParent();
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (heightFromWidth && widthFromHeight) {
                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Taking the smaller scale keeps both sides within bounds. Example: a 200x100
                    // drawable in a 300x300 box gives min(1.5, 3) = 1.5, so 300x150 plus padding.
                    // Adding 0.5 rounds to the nearest pixel. An unspecified side, as in a
                    // scrolling parent, does not bound the box, so the other side alone scales.
                    final double factor = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(assignedWidth / drawableWidth)
                            : widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(assignedHeight / drawableHeight)
                            : Math.min(Math.abs(assignedWidth / drawableWidth), Math.abs(assignedHeight / drawableHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + drawableWidth * factor) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + drawableHeight * factor) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without an intrinsic size reports -1, so the view falls back to
                    // ImageView's normal measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                final double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    // The width spec passes through and the height becomes content width times
                    // drawable height over drawable width. Example: 300px content width and a
                    // 200x100 drawable gives 150 plus paddingHeight, as an EXACTLY spec.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + assignedWidth * drawable.getIntrinsicHeight() / drawableWidth) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                final double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // This mirrors the height-from-width branch: 300px content height with a
                    // 200x100 drawable gives 600 plus paddingWidth, while the height spec passes
                    // through.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + assignedHeight * drawable.getIntrinsicWidth() / drawableHeight) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
