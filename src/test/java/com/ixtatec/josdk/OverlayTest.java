/*
 * Robolectric tests that drive the SDK's floating overlay through login, activity lifecycle calls
 * and touch input, checking when it appears and disappears, the window type it gets for one
 * activity class, sidebar toggling, and where dragging puts the window. Each test first calls the
 * harness's start() and then reads sdk, activity and the current overlay through the statically
 * imported harness. Those values are shared harness state, so a test that swaps the activity does
 * so by reassigning it there.
 */
package com.ixtatec.josdk;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.apportable.activity.VerdeActivity;
import com.ixtatec.josdk.plugin.R;
import com.ixtatec.josdk.plugin.widget.PluginManagerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.ixtatec.josdk.Harness.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void overlayComesAboutASecondAfterLoginAndFollowsTheLifecycle() {
        sdk.login(activity, new Recorder());
        // The overlay must still be absent 500 ms after login and present by 1500 ms, so it
        // appears somewhere between those two clock points.
        idle(500);
        assertNull(overlay());
        idle(1000);
        PluginManagerView overlay = overlay();
        assertNotNull(overlay);

        sdk.onActivityPaused(activity);
        idle(100);
        assertNull(overlay());
        // assertSame shows that resume re-adds the same view instance rather than building a new
        // one.
        sdk.onActivityResume(activity);
        idle(100);
        assertSame(overlay, overlay());

        // Once the activity is destroyed, a later resume does not bring the overlay back, even
        // after a full second.
        sdk.onActivityPaused(activity);
        sdk.onActivityDestroy(activity);
        sdk.onActivityResume(activity);
        idle(1000);
        assertNull(overlay());
    }

    @Test
    public void alertWindowOfTheSpecialActivityKeepsItsTypeInTheSidebar() throws Exception {
        // The harness activity is paused before a VerdeActivity replaces it, so the SDK sees the
        // lifecycle move over to the new activity.
        sdk.onActivityPaused(activity);
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        sdk.onActivityCreate(activity, null);
        sdk.onActivityResume(activity);
        PluginManagerView overlay = login(new Recorder());

        phoneLogin(overlay);
        // For this activity class the overlay window must stay TYPE_SYSTEM_ALERT after phone login
        // has opened the sidebar.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
        sdk.onActivityPaused(activity);
        idle(100);
        assertNull(overlay());
    }

    @Test
    public void dragBarClickTogglesTheSidebarAndOutsideTouchCollapses() throws Exception {
        PluginManagerView overlay = login(new Recorder());
        phoneLogin(overlay);
        View dragBar = overlay.findViewById(R.id.dragbar);
        assertTrue(shown(overlay, R.id.sidebar));

        dragBar.performClick();
        assertFalse(shown(overlay, R.id.sidebar));
        assertTrue(dragBar.isShown());
        dragBar.performClick();
        assertTrue(shown(overlay, R.id.sidebar));

        // ACTION_OUTSIDE at (-5,-5) stands for a touch outside the overlay window. It must
        // collapse the sidebar but leave the drag bar visible.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -5, -5, 0));
        assertFalse(shown(overlay, R.id.sidebar));
        assertTrue(dragBar.isShown());
    }

    @Test
    public void dragMovesTheWindowInsideTheScreenAndTheSpotOutlivesAResume() throws Exception {
        PluginManagerView overlay = login(new Recorder());
        phoneLogin(overlay);
        View dragBar = overlay.findViewById(R.id.dragbar);
        // This click collapses the sidebar, so only the drag bar is shown. The bounds maxX and
        // maxY are then the decor view size less the drag bar size.
        dragBar.performClick();
        int maxX = activity.getWindow().getDecorView().getWidth() - dragBar.getWidth();
        int maxY = activity.getWindow().getDecorView().getHeight() - dragBar.getHeight();

        drag(dragBar, 10, 10, 40, 30);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // Dragging from (10,10) to (40,30) moves the window by the finger delta, giving x 0+30=30
        // and y 0+20=20. The second MOVE to the same point must add nothing.
        assertEquals(30, lp.x);
        assertEquals(20, lp.y);

        // A drag of 4990 pixels overshoots the screen, so x and y must be clamped to maxX and
        // maxY.
        drag(dragBar, 10, 10, 5000, 5000);
        lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(maxX, lp.x);
        assertEquals(maxY, lp.y);

        // The overlay is fetched again after pause and resume, and it must keep the clamped
        // position.
        sdk.onActivityPaused(activity);
        sdk.onActivityResume(activity);
        idle(100);
        lp = (WindowManager.LayoutParams) overlay().getLayoutParams();
        assertEquals(maxX, lp.x);
        assertEquals(maxY, lp.y);
    }

    /**
     * Feeds the view a down, two moves to the target and an up, with rising event times.
     */
    private static void drag(View view, int fromX, int fromY, int toX, int toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
