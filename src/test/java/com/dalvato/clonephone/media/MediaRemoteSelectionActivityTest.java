package com.dalvato.clonephone.media;

import static com.dalvato.sync.client.media.MediaTestSupport.context;
import static com.dalvato.sync.client.media.MediaTestSupport.drainPhotoFetches;
import static com.dalvato.sync.client.media.MediaTestSupport.installMediaStore;
import static com.dalvato.sync.client.media.MediaTestSupport.jpeg;
import static com.dalvato.sync.client.media.MediaTestSupport.serve;
import static com.dalvato.sync.client.media.MediaTestSupport.startApp;
import static com.dalvato.sync.client.media.MediaTestSupport.sync;
import static com.dalvato.sync.client.media.MediaTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncCoreServices;
import com.dalvato.sync.client.media.MediaTestSupport;
import com.dalvato.sync.client.media.provider.MediaTables;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubs.syncml.SyncMLServer;
import uk.co.ee.clonephone.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaRemoteSelectionActivityTest {

    /**
     * The screen lists the photos of the server with their thumbnails (getFile connector); the one
     * chosen is then restored into the phone.
     */
    @Test
    public void browsesTheServerPhotosAndRestoresTheChosenOne() throws Exception {
        installMediaStore();
        startApp("media");
        byte[] red = jpeg(Color.RED);
        String redId = serve("./Photo", "red.jpg", red);
        serve("./Photo", "blue.jpg", jpeg(Color.BLUE));
        // The video is served too, so the photo listing (type 1) must show only the two photos.
        serve("./Video", "trip.mp4", "trip".getBytes());

        Intent intent = new Intent(context(), MediaRemoteSelectionActivity.class)
                .putExtra(MediaSelectionActivity.PARAM_MEDIA_TYPE, 1)
                .putExtra(MediaSelectionActivity.PARAM_DB_ID, 16384);
        final Activity activity = Robolectric.buildActivity(MediaRemoteSelectionActivity.class, intent).setup().get();
        final Map<Integer, View> tiles = new HashMap<Integer, View>();
        // Two tiles with bitmaps means both photo thumbnails have arrived through the server.
        waitFor(() -> {
            tiles.clear();
            collectTiles(activity.findViewById(R.id.grid), tiles);
            return tiles.size() == 2;
        });
        assertTrue(tiles.containsKey(Color.RED) && tiles.containsKey(Color.BLUE));

        // The map holds the thumbnail's parent view, which is the clickable tile.
        tiles.get(Color.RED).performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        String[] chosen = shadowOf(activity).getResultIntent().getStringArrayExtra("syncids");
        // Exactly one id comes back, the one serve returned for red.jpg. It is then handed to the
        // restore sync as photoguids.
        assertArrayEquals(new String[] { redId }, chosen);
        drainPhotoFetches();

        // The restore sync receives only the chosen ids through the photoguids parameter. The
        // ending intent it returns carries syncok.
        Intent end = sync(SyncCoreServices.createStartSyncIntent().setSyncParameter("databases", new int[] { 4096 })
                .setSyncParameter("syncmodes", new int[] { 205 }).setSyncParameter("syncmaintype", "restore")
                .setSyncParameter("photoguids", chosen));
        assertTrue(end.getBooleanExtra("syncok", false));
        Cursor cursor = context().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA }, null, null, null);
        // One image only: blue.jpg was not chosen and must not be restored.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("red.jpg", cursor.getString(0));
        // The restored file is compared byte for byte with what the server held.
        assertArrayEquals(red, Files.readAllBytes(new File(cursor.getString(1)).toPath()));
        cursor.close();
    }

    /** More first shows the next page of what the first sync received, without asking the server again. */
    @Test
    public void moreShowsWhatWasReceived() throws Exception {
        installMediaStore();
        startApp("media");
        // batch is what the first sync brings in, THUMB_PAGE_COUNT pages of THUMB_PAGE_SIZE rows.
        // Serving six more leaves photos the first sync does not take.
        int batch = AppConfig.THUMB_PAGE_COUNT * AppConfig.THUMB_PAGE_SIZE;
        for (int i = 0; i < batch + 6; i++) {
            serve("./Photo", "p" + i + ".jpg", jpeg(Color.GRAY));
        }
        Intent intent = new Intent(context(), MediaRemoteSelectionActivity.class)
                .putExtra(MediaSelectionActivity.PARAM_MEDIA_TYPE, 1)
                .putExtra(MediaSelectionActivity.PARAM_DB_ID, 16384);
        final MediaRemoteSelectionActivity activity = Robolectric.buildActivity(MediaRemoteSelectionActivity.class, intent)
                .setup().get();
        // the end of the first sync has reached the screen
        waitFor(() -> listed(activity) == AppConfig.THUMB_PAGE_SIZE && ended());
        // The extra second lets work queued after the end broadcast settle before More is tapped.
        MediaTestSupport.idle(1000);

        // button_next shows the second page, which must come from rows the first sync already
        // stored.
        activity.findViewById(R.id.button_next).performClick();
        waitFor(() -> listed(activity) == 2 * AppConfig.THUMB_PAGE_SIZE);
        MediaTestSupport.idle(2000);
        // A single alert on the server shows that More sent no new sync request.
        assertEquals(1, SyncMLServer.alerts().size());
        // The table still holds exactly batch rows, so the six photos beyond the batch were never
        // fetched.
        assertTrue(listedOnce(batch));
        drainPhotoFetches();
    }

    /** The screen's sync ends while the screen is paused (behind a popup); back, the screen holds no wake lock. */
    @Test
    public void syncEndingWhilePausedIsTakenIn() throws Exception {
        installMediaStore();
        startApp("media");
        serve("./Photo", "red.jpg", jpeg(Color.RED));
        Intent intent = new Intent(context(), MediaRemoteSelectionActivity.class)
                .putExtra(MediaSelectionActivity.PARAM_MEDIA_TYPE, 1)
                .putExtra(MediaSelectionActivity.PARAM_DB_ID, 16384);
        ActivityController<MediaRemoteSelectionActivity> controller = Robolectric.buildActivity(MediaRemoteSelectionActivity.class, intent)
                .setup();

        // Pausing at once makes the sync end arrive while the screen is paused.
        controller.pause();
        waitFor(MediaRemoteSelectionActivityTest::ended);
        // Gives the screen time to handle the end it received while paused.
        MediaTestSupport.idle(500);
        controller.resume();
        // mWakeLock is read by reflection. After resume it must not be held.
        assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getField(controller.get(), "mWakeLock")).isHeld());
        drainPhotoFetches();
    }

    private static boolean ended() {
        // Loops over an array snapshot of the broadcasts sent so far. Matching the action's suffix
        // ignores its package prefix.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
            if (sent.getAction().endsWith("SyncManager.syncterminated")) {
                return true;
            }
        }
        return false;
    }

    /** The rows of the screen's list */
    private static int listed(MediaRemoteSelectionActivity a_Activity) {
        // Returns -1 when the adapter has no cursor yet, so that case is not mistaken for an empty
        // list.
        return a_Activity.mAdapter.getCursor() == null ? -1 : a_Activity.mAdapter.getCursor().getCount();
    }

    /** Whether the browsing table holds a_Count rows, each a photo of the server at its own place */
    private static boolean listedOnce(int a_Count) {
        Cursor cursor = context().getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
                new String[] { "_guid", "_pos" }, null, null, "_pos");
        boolean ok = cursor.getCount() == a_Count;
        // Stops at the first row with a null _guid or a position out of step. For example,
        // positions 0, 1, 3 fail at the third row.
        for (int i = 0; ok && cursor.moveToNext(); i++) {
            ok = cursor.getString(0) != null && cursor.getInt(1) == i;
        }
        cursor.close();
        return ok;
    }

    /** The tiles showing a thumbnail, by the pure colour the thumbnail came nearest to. */
    private static void collectTiles(View a_View, Map<Integer, View> a_Tiles) {
        if (a_View.getId() == R.id.photo && ((ImageView) a_View).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) a_View).getDrawable()).getBitmap() != null) {
            // Pixel (2, 2) is sampled near the corner. Each channel is divided by 128 and scaled
            // to 0 or 255 to get the pure colour.
            int pixel = ((BitmapDrawable) ((ImageView) a_View).getDrawable()).getBitmap().getPixel(2, 2);
            // Keyed by colour, so a second tile of the same colour replaces the first.
            a_Tiles.put(Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255),
                    (View) a_View.getParent());
        } else if (a_View instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++) {
                collectTiles(((ViewGroup) a_View).getChildAt(i), a_Tiles);
            }
        }
    }
}
