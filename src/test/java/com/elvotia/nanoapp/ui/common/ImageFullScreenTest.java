/*
 * Opens the full-screen image activity with an image URL and a thumbnail URL and checks which one
 * ends up shown. One URL points at a local PNG file and the other at a port with no listener, so
 * loading it fails fast. A shown image means the loading holder is gone and the image view has a
 * drawable, while a failed load ends with a toast and the spinner hidden.
 */
package com.elvotia.nanoapp.ui.common;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import com.elvotia.nanoapp.R;
import com.parse.ParseUser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageFullScreenTest {
    /**
     * Nothing listens on this local port in the test setup, so a load is refused at once instead
     * of timing out.
     */
    private static final String CLOSED_PORT = "http://127.0.0.1:9/missing.png";

    @Before public void setUp() throws Exception {
        ParseUser.logOut();
        signUp();
    }

    private static ImageFullScreenActivity open(String imageUrl, String thumbnailUrl) {
        Intent intent = new Intent(app(), ImageFullScreenActivity.class)
                .putExtra(ImageFullScreenActivity.extraKeys.getImageUrlKey(), imageUrl)
                .putExtra(ImageFullScreenActivity.extraKeys.getThumbnailUrlKey(), thumbnailUrl);
        return Robolectric.buildActivity(ImageFullScreenActivity.class, intent).setup().get();
    }

    private static void awaitShown(ImageFullScreenActivity activity) throws Exception {
        await(() -> activity.findViewById(R.id.loadingHolder).getVisibility() == View.GONE);
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
    }

    @Test public void showsTheImageElseTheThumbnail() throws Exception {
        String picture = Uri.fromFile(png()).toString();
        // The image is shown when it loads even though its thumbnail would fail; the second call
        // has only a thumbnail, which is then shown.
        awaitShown(open(picture, CLOSED_PORT));
        awaitShown(open(null, picture));
        // No toast appeared in either case, so the failing thumbnail in the first did not count as
        // an error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void aFailedLoadShowsTheToast() throws Exception {
        ImageFullScreenActivity activity = open(CLOSED_PORT, null);
        await(() -> "Could not load image. Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingAnimation).getVisibility());
    }
}
