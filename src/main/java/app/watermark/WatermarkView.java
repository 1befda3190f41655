/*
 * Custom view that redraws every watermark on each draw pass, reusing one Paint whose color, alpha
 * and size are reset for each item.
 */
package app.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws the watermarks over the video.
 */
public class WatermarkView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Watermark[] wms = new Watermark[0];

    public WatermarkView(Context context) {
        super(context);
    }

    public void setWms(Watermark[] wms) {
        // null becomes an empty array, so onDraw never meets a null array; invalidate schedules
        // the redraw.
        this.wms = wms == null ? new Watermark[0] : wms;
        invalidate();
    }

    public void release() {
        setWms(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Watermark wm : wms) {
            paint.setColor(wm.color);
            // setAlpha after setColor replaces the color's own alpha byte; alpha 0.5 gives
            // round(127.5) = 128.
            paint.setAlpha(Math.round(wm.alpha * 255));
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, wm.size,
                    getResources().getDisplayMetrics()));
            // y positions the text's baseline, not its top, so the glyphs rise above that point.
            canvas.drawText(wm.text, wm.x * getWidth(), wm.y * getHeight(), paint);
        }
    }
}
