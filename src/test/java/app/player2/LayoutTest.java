/*
 * Measures the two frame layouts under chosen MeasureSpec sizes and modes and compares each
 * measured size as a "WxH" string, with an aspect ratio of 1.5 throughout.
 */
package app.player2;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two measuring layouts: the aspect-ratio frame and the auto-sizing frame. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(makeMeasureSpec(width, widthMode), makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioFrameFitsKeepsOrFixesASide() {
        AspectRatioFrameLayout frame = new AspectRatioFrameLayout(context);
        frame.setAspectRatio(1.5f);
        // A 1000x500 box is wider than 1.5, so the width shrinks to 500 × 1.5 = 750; at 600x1000
        // the height shrinks instead, to 600 / 1.5 = 400.
        assertEquals("750x500", measure(frame, 1000, EXACTLY, 500, EXACTLY));
        assertEquals("600x400", measure(frame, 600, EXACTLY, 1000, EXACTLY));
        // Within 1% of the ratio the given size stays.
        assertEquals("1000x665", measure(frame, 1000, EXACTLY, 665, EXACTLY));
        // Mode 1 keeps the width and derives the height: 1000 / 1.5 = 666.67, cut to 666. Mode 3
        // keeps both given sides.
        frame.setResizeMode(1);
        assertEquals("1000x666", measure(frame, 1000, EXACTLY, 500, EXACTLY));
        frame.setResizeMode(3);
        assertEquals("1000x500", measure(frame, 1000, EXACTLY, 500, EXACTLY));
    }

    @Test
    public void autoSizeFrameDerivesTheFreeSide() {
        AutoSizeFrameLayout frame = new AutoSizeFrameLayout(context, null, 0);
        frame.addView(new View(context));
        frame.setAspectRatio(1.5f);
        // With the width exact at 900 the height becomes 900 / 1.5 = 600 under a 2000 limit; with
        // the height exact at 600 the width becomes 600 × 1.5 = 900.
        assertEquals("900x600", measure(frame, 900, EXACTLY, 2000, AT_MOST));
        assertEquals("900x600", measure(frame, 2000, AT_MOST, 600, EXACTLY));
        // Neither side fixed: shrink to fit.
        assertEquals("750x500", measure(frame, 1000, AT_MOST, 500, AT_MOST));
        assertEquals("600x400", measure(frame, 600, AT_MOST, 1000, AT_MOST));
        // Both fixed: kept.
        assertEquals("1000x500", measure(frame, 1000, EXACTLY, 500, EXACTLY));
    }
}
