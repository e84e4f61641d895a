package com.dalvato.clonephone.media;

import static com.dalvato.sync.client.media.MediaTestSupport.addPhoto;
import static com.dalvato.sync.client.media.MediaTestSupport.context;
import static com.dalvato.sync.client.media.MediaTestSupport.drainPhotoFetches;
import static com.dalvato.sync.client.media.MediaTestSupport.installMediaStore;
import static com.dalvato.sync.client.media.MediaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import uk.co.ee.clonephone.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaLocalSelectionActivityTest {

    /** The camera photos of the media store are listed with their thumbnails; select all and back return them. */
    @Test
    public void choosesCameraPhotosToBackUp() throws Exception {
        installMediaStore();
        final long red = addPhoto("DCIM/Camera/red.jpg", Color.RED);
        final long blue = addPhoto("DCIM/Camera/blue.jpg", Color.BLUE);
        addPhoto("Download/other.jpg", Color.GREEN);

        Intent intent = new Intent(context(), MediaLocalSelectionActivity.class)
                .putExtra(MediaSelectionActivity.PARAM_MEDIA_TYPE, 1)
                .putExtra(MediaSelectionActivity.PARAM_DB_ID, 4096);
        final Activity activity = Robolectric.buildActivity(MediaLocalSelectionActivity.class, intent).setup().get();
        final List<Integer> colors = new ArrayList<Integer>();
        waitFor(() -> {
            colors.clear();
            collectThumbnailColors(activity.findViewById(R.id.grid), colors);
            return colors.size() == 2;
        });
        // each thumbnail has the colour of its photo
        assertEquals(new HashSet<Integer>(Arrays.asList(Color.RED, Color.BLUE)), new HashSet<Integer>(colors));

        activity.findViewById(R.id.button_left).performClick();
        assertEquals(String.format(activity.getString(R.string.media_selection_count), 2),
                ((TextView) activity.findViewById(R.id.selected_count)).getText().toString());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new HashSet<String>(Arrays.asList(Long.toString(red), Long.toString(blue))), new HashSet<String>(
                Arrays.asList(shadowOf(activity).getResultIntent().getStringArrayExtra("syncids"))));
        drainPhotoFetches();
    }

    private static void collectThumbnailColors(View a_View, List<Integer> a_Colors) {
        if (a_View.getId() == R.id.photo && ((ImageView) a_View).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) a_View).getDrawable()).getBitmap() != null) {
            // the pure colour the JPEG came nearest to
            int pixel = ((BitmapDrawable) ((ImageView) a_View).getDrawable()).getBitmap().getPixel(48, 48);
            a_Colors.add(Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255));
        } else if (a_View instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++) {
                collectThumbnailColors(((ViewGroup) a_View).getChildAt(i), a_Colors);
            }
        }
    }
}
