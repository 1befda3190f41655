/*
 * Frame layout that creates and holds a full-size SurfaceView marked secure, which keeps its
 * content out of screenshots and non-secure displays. It exposes the surface holder so callbacks
 * can be registered.
 */
package app.player2;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public final class SurfaceContainerView extends FrameLayout {
    public SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;

    public SurfaceContainerView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public SurfaceContainerView(Context context, AttributeSet attrs, int defaultattr) {
        super(context, attrs, defaultattr);
        // Green applies only when the layout attributes set no background.
        if (getBackground() == null) {
            setBackgroundColor(Color.GREEN);
        }
        this.surfaceView = new SurfaceView(context);
        this.surfaceView.setSecure(true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(this.surfaceView, params);
        this.surfaceHolder = this.surfaceView.getHolder();
    }

    public void setSurfCallback(SurfaceHolder.Callback hcallback) {
        // A null callback is ignored. Each non-null one is added, so repeated calls register
        // several callbacks.
        if (hcallback != null) {
            this.surfaceHolder.addCallback(hcallback);
        }
    }
}
