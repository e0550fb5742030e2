package com.calvezo.player.output;

import android.view.View;
import android.view.ViewGroup;

import com.calvezo.player.R;
import com.calvezo.player.dlna.output.DlnaOutputDeviceManagerPlugin;
import com.calvezo.player.output.view.ActionBarVisibilityEvent;
import com.calvezo.player.output.view.MediaRouteActionProviderExt;
import com.espian.showcaseview.view.ShowcaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;
import standin.upnp.UpnpControlPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CastButtonTest extends RemoteOutputTest {

    @Before
    public void setUp() {
        // The renderer is on before setUp connects, so a remote route exists from the start.
        UpnpControlPoint.getInstance().setRendererOn(true);
        setUp(new DlnaOutputDeviceManagerPlugin(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void castButtonsShowOnlyWhileARemoteRouteExistsWithTheirHintOnce() throws Exception {
        // Posted sticky before the provider is created, and removed at the end so it does not
        // reach other tests.
        EventBus.getDefault().postSticky(new ActionBarVisibilityEvent(true));
        final MediaRouteActionProviderExt actionProvider = new MediaRouteActionProviderExt(mController.get());
        actionProvider.setActivity(mController.get());
        // The provider uses the manager's selector, so it follows the same routes as the top-panel
        // button.
        actionProvider.setRouteSelector(mManager.getMediaRouteSelector());
        actionProvider.onCreateActionView();
        openLocally("http://127.0.0.1/vod/movie.mp4");
        final View topPanelButton = mFragment.getView().findViewById(R.id.media_route_button);

        assertEquals(View.VISIBLE, topPanelButton.getVisibility());
        assertTrue(actionProvider.isVisible());
        // The first time a route shows up, exactly one showcase hint is added to the window.
        assertEquals(1, countShowcases());

        UpnpControlPoint.getInstance().setRendererOn(false);
        // 2.5 s after the renderer goes off, both buttons are gone and the hint is removed.
        idle(2500);
        assertEquals(View.GONE, topPanelButton.getVisibility());
        assertFalse(actionProvider.isVisible());
        assertEquals(0, countShowcases());

        UpnpControlPoint.getInstance().setRendererOn(true);
        idle(0);
        assertEquals(View.VISIBLE, topPanelButton.getVisibility());
        assertTrue(actionProvider.isVisible());
        // The buttons return with the route, but the hint stays gone: it is shown only once.
        assertEquals(0, countShowcases());
        // The provider is paused before the test ends.
        actionProvider.pause();
        EventBus.getDefault().removeStickyEvent(ActionBarVisibilityEvent.class);
    }

    private int countShowcases() {
        // Only direct children of the decor view are counted, which is where the hint is added.
        final ViewGroup decor = (ViewGroup) mController.get().getWindow().getDecorView();
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            count += decor.getChildAt(i) instanceof ShowcaseView ? 1 : 0;
        }
        return count;
    }
}
