/*
 * Draws both scrim-inset layouts into a 100 by 100 bitmap with red as the inset colour and checks
 * that only the inset strips turn red. NATIVE graphics mode makes drawing set real pixels that can
 * be read back. The insets are left 5, top 10, right 15 and bottom 20. Each probe therefore falls
 * in exactly one strip, for example y 90 lies in the bottom strip from 80 to 100, and the centre
 * lies in none.
 */
package cloud.torviria.ahmadajmi;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    /**
     * Exact 100 by 100 measure and layout come before the insets, so the strips are computed
     * against the full size; the casts reach each layout's own fitSystemWindows, which View
     * declares protected.
     */
    private static Bitmap draw(View view, Rect insets) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        if (view instanceof ScrimInsetsFrameLayout) ((ScrimInsetsFrameLayout) view).fitSystemWindows(insets);
        else ((ScrimInsetsLinearLayout) view).fitSystemWindows(insets);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void bothLayoutsPaintTheScrimOverTheInsetsOnly() {
        // Opaque red as insetForeground lets the pixels be compared with Color.RED exactly.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        View[] layouts = {
                new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs),
                new ScrimInsetsLinearLayout(RuntimeEnvironment.getApplication(), attrs)};
        for (View layout : layouts) {
            Bitmap bitmap = draw(layout, new Rect(5, 10, 15, 20));
            assertEquals(Color.RED, bitmap.getPixel(50, 5));   // top
            assertEquals(Color.RED, bitmap.getPixel(50, 90));  // bottom
            assertEquals(Color.RED, bitmap.getPixel(2, 50));   // left
            assertEquals(Color.RED, bitmap.getPixel(90, 50));  // right
            // A value of 0 is fully transparent: nothing paints the centre, so it keeps the fresh
            // bitmap's initial value.
            assertEquals(0, bitmap.getPixel(50, 50));          // middle left alone
        }
    }
}
