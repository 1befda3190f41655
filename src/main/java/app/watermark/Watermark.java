/*
 * Immutable description of one watermark text; WatermarkView multiplies x and y by its width and
 * height and turns size from sp into pixels.
 */
package app.watermark;

/**
 * A text drawn over the video: color (ARGB), alpha 0..1, size in sp, and position as fractions
 * (0..1) of the view's width (x) and height (y).
 */
public final class Watermark {
    public final String text;
    public final int color;
    public final float alpha;
    public final float size;
    public final float x, y;

    public Watermark(String text, int color, float alpha, float size, float x, float y) {
        this.text = text;
        this.color = color;
        this.alpha = alpha;
        this.size = size;
        this.x = x;
        this.y = y;
    }
}
