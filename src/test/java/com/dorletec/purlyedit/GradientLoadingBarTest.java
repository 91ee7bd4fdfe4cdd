/*
 * Robolectric tests for GradientLoadingBar, run in native graphics mode inside MainActivity with
 * the frame clock paused. Each test sets visibility and progress, steps the main looper by a
 * chosen number of milliseconds, then draws the bar over black into a bitmap and reads pixels
 * along row 1. Red pixels mark the fill, the track colour marks the unfilled part, and the
 * greenest fill pixel marks the white streak. The isDirty flag, which drawing clears, shows
 * whether the frames that ran since the last draw asked for a redraw.
 */
package com.dorletec.purlyedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GradientLoadingBarTest {
    /** The track's 10% white over the black that render() lays under the bar. */
    private static final int TRACK = 0xFF1A1A1A;

    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private GradientLoadingBar bar;

    @Before
    public void setUp() {
        // Frames run only as the clock is advanced, so the shimmer is seen mid-sweep.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bar = controller.get().findViewById(R.id.loading_bar);
    }

    private void show(int progress) {
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(progress);
        // One frame lays out the newly visible bar, so getWidth is nonzero when the tests read it.
        advance(16);
    }

    private static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Draws the bar over black into a bitmap 8 px wider than the bar; drawing clears its dirty flag. */
    private Bitmap render() {
        Bitmap b = Bitmap.createBitmap(bar.getWidth() + 8, bar.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        bar.draw(c);
        return b;
    }

    private static boolean isRed(int pixel) {
        // Red must be above half and beat green by more than 0x40, so grey track pixels and pale
        // streak pixels both fail.
        return Color.red(pixel) > 0x80 && Color.red(pixel) > Color.green(pixel) + 0x40;
    }

    /** The streak is white, so it shows where the red fill has the most green. */
    private static int streakAt(Bitmap b, int fill) {
        int best = 0;
        for (int x = 0; x < fill; x++) {
            // Strict comparison keeps the leftmost maximum; with fill 0 or an even row the result
            // stays 0.
            if (Color.green(b.getPixel(x, 1)) > Color.green(b.getPixel(best, 1))) best = x;
        }
        return best;
    }

    /** Over 200 ms of frames, the bar is marked for redraw and its streak moves right. */
    private void assertStreakMoves(int fill) {
        advance(200);
        int before = streakAt(render(), fill);
        advance(200);
        // render cleared the flag, so it can only be set again if the frames since then
        // invalidated the bar.
        assertTrue(bar.isDirty());
        // The streak must gain more than 20 px in 200 ms, for example from x 40 to beyond 60.
        assertTrue(streakAt(render(), fill) > before + 20);
    }

    @Test
    public void startInflatesTheBarHidden() {
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void progressFillsThatFractionAndIsClamped() {
        show(25);
        int w = bar.getWidth();
        Bitmap b = render();
        // With width 400, pixel 99 must be fill and pixel 100 track, so the fill ends exactly at a
        // quarter.
        assertTrue(isRed(b.getPixel(w / 4 - 1, 1)));
        assertEquals(TRACK, b.getPixel(w / 4, 1));

        bar.setProgress(-5);
        // Negative progress counts as zero, leaving no fill at x 0.
        assertEquals(TRACK, render().getPixel(0, 1));

        bar.setProgress(150);
        b = render();
        assertTrue(isRed(b.getPixel(w - 1, 1)));
        // Progress 150 counts as 100: the last bar pixel is filled, but pixel w in the 8 px margin
        // stays black, so nothing is drawn past the bar.
        assertEquals(Color.BLACK, b.getPixel(w, 1));
    }

    @Test
    public void drawsTrackGradientAndStreakWithinTheFill() {
        show(50);
        int fill = bar.getWidth() / 2;
        advance(534); // the streak is now halfway along the fill
        Bitmap b = render();

        for (int x = fill; x < bar.getWidth(); x++) assertEquals(TRACK, b.getPixel(x, 1));
        int left = b.getPixel(2, 1), right = b.getPixel(fill - 1, 1);
        assertTrue(isRed(left) && isRed(right));
        // The gradient brightens towards the fill's right end, by more than 0x40 of red.
        assertTrue(Color.red(left) + 0x40 < Color.red(right));
        int streak = streakAt(b, fill);
        assertTrue(streak > fill / 4 && streak < fill * 3 / 4);
        assertTrue(Color.green(b.getPixel(streak, 1)) > Color.green(right) + 0x40);
    }

    @Test
    public void shimmerRedrawsOnlyWhilePartlyFilledAndVisible() {
        show(50);
        assertStreakMoves(bar.getWidth() / 2);

        // At either end of the range, 100 ms of frames after a draw must not mark the bar dirty
        // again.
        for (int progress : new int[]{0, 100}) {
            bar.setProgress(progress);
            render();
            advance(100);
            assertFalse(bar.isDirty());
        }

        bar.setProgress(50);
        bar.setVisibility(View.GONE);
        // Lets the hide take effect before the draw that clears the flag.
        advance(16);
        render();
        advance(100);
        assertFalse(bar.isDirty());
    }

    @Test
    public void shimmerStopsOnceTheActivityIsDestroyed() {
        show(50);
        controller.pause().stop().destroy();
        render();
        advance(200);
        assertFalse(bar.isDirty());
    }

    @Test
    public void shimmerMovesAgainOnceTheBarIsAttachedAgain() {
        show(50);
        ViewGroup parent = (ViewGroup) bar.getParent();
        // Removing and re-adding detaches and reattaches the bar without changing its progress.
        parent.removeView(bar);
        parent.addView(bar);
        advance(16);
        assertStreakMoves(bar.getWidth() / 2);
    }
}
