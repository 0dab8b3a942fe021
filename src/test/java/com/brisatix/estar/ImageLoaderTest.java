/*
 * Checks the ImageLoader that EstarApplication sets up on three paths. An HTTP icon is fetched
 * into one view and then shown in a second view from memory. An "icon:" key is resolved to an
 * installed app's own icon. An unreachable URL leaves the view's placeholder in place, yet the
 * view is still tagged with that URL.
 */
package com.brisatix.estar;

import static com.brisatix.estar.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.brisatix.estar.image.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    ImageLoader loader;
    String iconUrl;

    @Before
    public void loader() throws Exception {
        // server() is called here for its base address, which the icon URL is built on.
        iconUrl = TestSupport.server().base() + "/icons/com.example.chat.png";
        EstarApplication app = (EstarApplication) context();
        app.initImageFetcher(300, null);
        loader = app.getImageFetcher();
    }

    @Test
    public void anIconUrlEndsOnItsViewAndASecondLoadComesFromTheCache() {
        ImageView first = new ImageView(context());
        loader.load(iconUrl, first);
        TestSupport.waitFor(() -> first.getDrawable() != null);
        // The fetched icon is 48 pixels wide, which shows the decoded bitmap reached the view.
        assertEquals(48, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

        ImageView second = new ImageView(context());
        // Nothing waits here, so finding the same Bitmap object at once shows it came from the
        // cache and not from a new fetch.
        loader.displayImage(iconUrl, second);
        assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) second.getDrawable()).getBitmap());
    }

    @Test
    public void anInstalledAppShowsItsOwnIcon() {
        TestSupport.install("com.example.torch", "Torch Light", 10020);
        ImageView view = new ImageView(context());
        loader.loadImage("icon:com.example.torch", view);
        assertNotNull(view.getDrawable());
    }

    @Test
    public void aFailedFetchLeavesThePlaceholder() throws Exception {
        ImageView view = new ImageView(context());
        view.setImageResource(R.drawable.image_loading);
        Drawable placeholder = view.getDrawable();
        // Port 1 on the loopback address normally refuses connections, so the fetch fails quickly.
        loader.load("http://127.0.0.1:1/icons/none.png", view);
        // The sleep gives the failing fetch time to end before pending main-thread work is run.
        Thread.sleep(300);
        TestSupport.idle();
        assertSame(placeholder, view.getDrawable());
        assertTrue(view.getTag().equals("http://127.0.0.1:1/icons/none.png"));
    }
}
