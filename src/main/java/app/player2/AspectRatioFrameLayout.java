/*
 * Frame layout that, after the normal measure pass, reshapes itself to a stored aspect ratio. It
 * changes one measured side and then re-measures with exact specs. The setters store the ratio or
 * resize mode and request a new layout only when the value changes.
 */
package app.player2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.util.LogUtil;

public final class AspectRatioFrameLayout extends FrameLayout {
    private int resizeMode = 0;
    /**
     * A value of 0 or below means no ratio is set yet, so the measured size is kept.
     */
    private float aspectRatio;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getResizeMode() {
        return resizeMode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String ms = View.MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "") + " x " + View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
        LogUtil.debug("ARFL", "provided: " + ms);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(resizeMode == 3 || aspectRatio <= 0) {
            return;
        }
        int width = getMeasuredWidth(); int height = getMeasuredHeight();
        float providedAspectRatio = (float)width/(float)height;
        // This is the relative gap between the wanted and the measured ratio; within 1 percent,
        // the measured size stands.
        float aspRatioDiff = (aspectRatio / providedAspectRatio) - 1;
        if(Math.abs(aspRatioDiff) <= 0.01f) {
            LogUtil.debug("ARFL", "skip measure");
            return;
        }
        // resize modes: 1 keeps the width, 2 keeps the height, 4 zooms, others fit
        if(resizeMode == 2 || (resizeMode != 1 && (resizeMode == 4 ? aspRatioDiff > 0 : !(aspRatioDiff > 0)))) {
            width = (int) (height * aspectRatio);
        }
        else {
            height = (int) (width / aspectRatio);
        }
        LogUtil.debug("ARFL", "final " + width + " x " + height);
        // The exact specs force the children to the new size, which in mode 4 may exceed what the
        // parent offered.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public void setResizeMode(int i) {
        if (this.resizeMode != i) {
            this.resizeMode = i;
            requestLayout();
        }
    }
}
