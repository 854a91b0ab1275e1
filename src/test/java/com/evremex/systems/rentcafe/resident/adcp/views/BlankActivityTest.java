/*
 * Checks that BlankActivity builds the fragment whose class name is in its intent extras, passes
 * it the argument bundle, and shows the title extra in the action bar. ImageViewFragment is given
 * two image addresses: one is served by the local web service and the other sits on a loopback
 * port that refuses connections. So the test also checks that an image that fails to load is
 * dropped from the pager.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.ImageViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.host.AppHost;
import stubs.webservice.ResidentWebService;

@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {

    @Test
    public void opensTheFragmentNamedInItsExtrasWithItsArguments() throws Exception {
        ResidentWebService service = AppHost.startWebService();
        try {
            // Removing the endpoint path leaves the server root, so the first image is served by
            // the same local server.
            String base = service.url().replace("/mobileresidentws.aspx", "");
            Bundle args = new Bundle();
            args.putSerializable(ImageViewFragment.BUNDLE_KEY_IMAGE_URLS,
                    new ArrayList<>(Arrays.asList(base + "/images/a.png", "http://127.0.0.1:1/unreachable.png")));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivity.class)
                    .putExtra(BlankActivity.BUNDLE_KEY_START_WITH_FRAGMENT_NAME, ImageViewFragment.class.getCanonicalName())
                    .putExtra(BlankActivity.BUNDLE_KEY_START_FRAGMENT_WITH_ARGS, args)
                    .putExtra(BlankActivity.BUNDLE_KEY_FRAGMENT_TITLE, "Photos");

            BlankActivity activity = AppHost.start(BlankActivity.class, intent);
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);

            assertTrue(fragment instanceof ImageViewFragment);
            assertEquals("Photos", activity.getSupportActionBar().getTitle().toString());
            ViewPager pager = fragment.getView().findViewById(R.id.pager_fragment_image_view_content);
            // only the address that answers with an image stays
            AppHost.runUntil(() -> pager.getAdapter().getCount() == 1);
            assertEquals(1, pager.getAdapter().getCount());
        } finally {
            // The finally block stops the server even when an assertion fails.
            service.stop();
        }
    }
}
