/*
 * An ImageView that sizes itself to match its drawable's aspect ratio. The constructor reads the
 * layout attributes once into final fields. onMeasure starts from the measure spec limits minus
 * padding and may tighten them to a fraction of a chosen ancestor's size. It then derives exact
 * width and height from the drawable's intrinsic size, depending on which sides the aspectKeep
 * flags fix, and passes them to ImageView as EXACTLY specs. Every case it cannot size falls back
 * to ImageView's own measuring.
 */
package com.cydevia.laguseventeen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean keepAspectWidth;
    private final boolean keepAspectHeight;
    /**
     * Id of the ancestor whose size caps this view; -1 means no ancestor cap.
     */
    private final int parentViewId;
    /**
     * Fractions of that ancestor's width and height. When both are 1, the ancestor is never
     * consulted.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectKeep is a bit flag: 1 keeps width, 2 keeps height, and 3 sets both.
        keepAspectWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectKeep, 0) & 1) == 1;
        keepAspectHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectKeep, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every value is copied into fields before the TypedArray is recycled, as it must not be
        // used afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        // Padding is removed so the limits apply to the image content alone. An unspecified side
        // has no limit.
        double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - hPadding;
        double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - vPadding;

        // Limit the size to a fraction of the ancestor view with the configured id
        if (parentViewId != -1) {
            if (widthRatio != 1 || heightRatio != 1) {
                // Walks upward and stops at the first ancestor with the matching id. It also stops
                // at the first parent that is not a View, such as the view root, and then no cap
                // applies.
                for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                    final View parentView = (parent instanceof View) ? (View) parent : null;
                    if (parentView != null) {
                        if (parentView.getId() == parentViewId) {
                            final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                            if (lp != null) {
                                // An explicit positive layout width wins. MATCH_PARENT and
                                // WRAP_CONTENT are negative, so the ancestor's last measured width
                                // is used instead. E.g. width 1000, widthRatio 0.5 and 20 of
                                // horizontal padding give maxW 480.
                                final double parentWidth = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
                                final double maxW = parentWidth * widthRatio - hPadding;
                                final double maxH;
                                if (lp.height > 0) {
                                    maxH = lp.height * heightRatio - vPadding;
                                } else {
                                    maxH = parentView.getMeasuredHeight() * heightRatio - vPadding;
                                }
                                // A cap can only tighten a limit, never loosen it. A non-positive
                                // cap, e.g. from a measured size of 0 before the first layout, is
                                // ignored.
                                if (maxW > 0 && maxWidth > maxW) {
                                    maxWidth = maxW;
                                }
                                if (maxH > 0 && maxHeight > maxH) {
                                    maxHeight = maxH;
                                }
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (keepAspectWidth && keepAspectHeight) {
                double dwidth = drawable.getIntrinsicWidth();
                double dheight = drawable.getIntrinsicHeight();
                final double scale;
                // Drawables without an intrinsic size fall back to default measuring, as does a
                // view with no limit on either side.
                if (!(dwidth > 0 && dheight > 0) || Double.isInfinite(maxWidth) && Double.isInfinite(maxHeight)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Taking the smaller scale keeps both sides within their limits. An infinite side
                // gives an infinite ratio, so the other side decides. E.g. 300x300 limits and a
                // 600x400 drawable: the scales are 0.5 and 0.75, so 0.5 wins and the drawable
                // becomes 300x200.
                scale = Math.min(Math.abs(maxWidth / dwidth), Math.abs(maxHeight / dheight));
                dwidth *= scale;
                dheight *= scale;
                // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                // back because measure specs cover the whole view.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dwidth + 0.5) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (dheight + 0.5)
                        + vPadding, MeasureSpec.EXACTLY));
            } else if (keepAspectWidth) {
                final double dwidth = drawable.getIntrinsicWidth();
                if (!(dwidth > 0) || Double.isInfinite(maxWidth)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double dheight = drawable.getIntrinsicHeight();
                // Height follows the width limit, which the view takes. E.g. maxWidth 300 with a
                // 600x400 drawable gives 300x200 plus padding.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxWidth + 0.5) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((maxWidth * dheight / dwidth) + 0.5) + vPadding, MeasureSpec.EXACTLY));
            } else if (keepAspectHeight) {
                // E.g. maxHeight 200 with a 600x400 drawable gives a width of 300.
                final double dheight = drawable.getIntrinsicHeight();
                if (!(dheight > 0) || Double.isInfinite(maxHeight)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double dwidth = drawable.getIntrinsicWidth();
                // Width follows the height limit, which the view takes.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((maxHeight * dwidth / dheight) + 0.5) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (maxHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
            } else {
                // With no aspectKeep flag, the limits computed above are not used.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no intrinsic size to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
