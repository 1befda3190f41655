/*
 * Frame layout that matches a stored aspect ratio by deriving only the side its parent left free.
 * A side with an EXACTLY spec is kept and the other side is computed from it. When both sides are
 * free, the larger one is cut down so the result fits inside the measured box. When both are
 * fixed, the measured size is kept.
 */
package app.player2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.util.LogUtil;

public class AutoSizeFrameLayout extends FrameLayout {
    /**
     * A value of 0 or below disables the adjustment, and setAspectRatio requests a layout only
     * when the value changes.
     */
    private float aspectRatio;

    public AutoSizeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String ms = View.MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "") + " x " + View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
        LogUtil.debug("AutoSFL", "provided: " + ms);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(aspectRatio <= 0) {
            return;
        }
        int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int width = getMeasuredWidth();
        int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int height = getMeasuredHeight();
        LogUtil.debug("AutoSFL", "measured: " + width + " x " + height);
        float providedAspectRatio = (float)width/(float)height;
        float aspRatioDiff = (aspectRatio / providedAspectRatio) - 1;
        if(Math.abs(aspRatioDiff) <= 0.01f) {
            LogUtil.debug("AutoSFL", "skip measure");
            return;
        }
        if(!(heightSpecMode == View.MeasureSpec.EXACTLY && widthSpecMode == View.MeasureSpec.EXACTLY)) {
            if(widthSpecMode != View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                width = (int) (height * aspectRatio);
            } else if(heightSpecMode != View.MeasureSpec.EXACTLY && widthSpecMode == View.MeasureSpec.EXACTLY) {
                height = (int) (width / aspectRatio);
            }
            else {
                // Example: measured 1080 x 1920 with ratio 16/9. 1080 is not above 3413, so the
                // height becomes 607 and the result is 1080 x 607.
                if(width > (height * aspectRatio)) {
                    width = (int) (height * aspectRatio);
                }
                else {
                    height = (int) (width / aspectRatio);
                }
            }
        }
        LogUtil.debug("AutoSFL", "final " + width + " x " + height);
        // Re-measures the children at the chosen size; in the both-exact case this only repeats
        // the first pass.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }
}
