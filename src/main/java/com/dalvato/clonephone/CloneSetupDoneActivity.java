/*
 * Builds the screen shown once clone setup is done, from three intent extras: the selected
 * database ids, a first-use flag and a sync action value. onCreate picks the help text and Wi-Fi
 * prompt, shows the clone button unless the action is 2, and chooses between heading-plus-bullets
 * and subtitle layouts. Tapping "clone now" returns RESULT_OK and closes the screen. A sync
 * broadcast receiver is registered in onResume and unregistered in onDestroy, with a flag guarding
 * both calls. While it is registered, sync-started and sync-state broadcasts close the screen when
 * this is not a first use.
 */
package com.dalvato.clonephone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.service.impl.PhoneStateManager;

import uk.co.ee.clonephone.R;

public class CloneSetupDoneActivity extends Activity {

    /**
     * Prefix for every log message, which all go under the shared "CLONEPHONE" tag; it is the
     * simple class name followed by " - ".
     */
    private static final String TAG = CloneSetupDoneActivity.class.getSimpleName() + " - ";

    /**
     * Result code: Wi-Fi is off
     */
    public static final int RESULT_WIFI_OFF = 11;

    /**
     * Get back to this Activity for result.
     */
    public static final int REQUEST_CODE_WIFI_SETTINGS = 1;

    /**
     * Read from the "firstUse" extra, defaulting to true when absent; it decides the header layout
     * and whether sync broadcasts close this screen.
     */
    private boolean isFirstUse;

    /**
     * Created in registerSyncReceiver and set back to null in unregisterSyncReceiver, so it is
     * non-null exactly while mSyncReceiverRegistered is true.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Flag that indicates whether the broadcast has been registered.
     */
    private boolean mSyncReceiverRegistered;

    /**
     * The sync action: backup or restore
     */
    private int mSyncAction;

    /**
     * Will be called when activity is started.
     *
     * @param savedInstanceState Bundle with persisted activity data.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onCreate");
        }

        Intent intent = getIntent();

        // Scanned by isMediaSelected to decide whether the Wi-Fi help text applies.
        int[] a_DbIds = intent.getIntArrayExtra("databasesIds");
        isFirstUse = intent.getBooleanExtra("firstUse", true);
        // Defaults to 3 when the extra is missing; only the value 2 changes behaviour here, by
        // switching the Wi-Fi-off text and hiding the clone button.
        mSyncAction = intent.getIntExtra("synaction", 3);

        // Removes title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Setting the content must come after requestWindowFeature, because Android rejects window
        // features requested once content has been added.
        setContentView(R.layout.clone_setup_done_activity);

        // Title bar
        ((TextView)findViewById(R.id.sectionTitleText)).setText(R.string.header_clone_phone);
        try {
            // Any failure while applying typefaces is only logged, so the screen still opens with
            // the layout's default fonts.
            initFonts();
        } catch (Exception e) {
            Log.e("CLONEPHONE", TAG + " onCreate ", e);
        }

        TextView textView = (TextView)findViewById(R.id.cloneSetup_text_3);
        TextView textView1 = (TextView)findViewById(R.id.cloneSetup_text_3_1);

        if (isMediaSelected(a_DbIds)) {// check if a media is selected for
                                       // backup/restore

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "onCreate  isMediaSelected true ");
            }

            // check wifi status
            int help_text_resId;
            String text;
            // When Wi-Fi is not the active network, the help text embeds a "turn Wi-Fi on" string
            // and the whole text view opens the Wi-Fi settings.
            if (!PhoneStateManager.isWifiNetWork(this)) {
                // sync action 2: restore
                if (mSyncAction == 2) {
                    // For action 2 the second line is made visible but is not given text here, so
                    // it shows whatever text the layout already defines.
                    help_text_resId = R.string.popup_restore_wifi_unavailable;

                    findViewById(R.id.cloneSetup_text_3_1_layout).setVisibility(View.VISIBLE);
                    textView1.setVisibility(View.VISIBLE);
                } else {

                    help_text_resId = R.string.wifi_off_cloneSetup_text_3;
                    textView1.setText(R.string.wifi_off_cloneSetup_text_3_1);
                    findViewById(R.id.cloneSetup_text_3_1_layout).setVisibility(View.VISIBLE);
                    textView1.setVisibility(View.VISIBLE);

                }

                // The turn_wifi_on_link string is passed as a format argument into the chosen help
                // string; the result is parsed as HTML further down.
                text = getResources().getString(help_text_resId,
                        getResources().getString(R.string.turn_wifi_on_link));
                // The listener covers the entire text view, not just the link portion of the text.
                textView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Redirect to Wi-Fi settings
                        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),
                                REQUEST_CODE_WIFI_SETTINGS);
                    }
                });

            } else {
                // With Wi-Fi active no prompt is needed, so the second line and its container are
                // hidden.
                help_text_resId = R.string.wifi_on_cloneSetup_text_3;
                text = getResources().getString(help_text_resId);
                textView1.setVisibility(View.GONE);
                findViewById(R.id.cloneSetup_text_3_1_layout).setVisibility(View.GONE);

            }
            findViewById(R.id.cloneSetup_text_3_layout).setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            // Html.fromHtml turns markup in the resource string into styled text.
            textView.setText(Html.fromHtml(text));
        } else {

            if (AppConfig.DEBUG) {
                Log.d("CLONEPHONE", TAG + "onCreate  isMediaSelected false ");
            }
            // With no media selected, a generic message replaces the Wi-Fi text; the first line
            // stays visible in both branches while the second is hidden.
            textView.setText(R.string.cloneSetup_text_2);// if no items selected,
                                                         // show options msg
            textView.setVisibility(View.VISIBLE);

            textView1.setVisibility(View.GONE);
            findViewById(R.id.cloneSetup_text_3_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.cloneSetup_text_3_1_layout).setVisibility(View.GONE);
        }

        // Clone now button
        Button button = (Button)findViewById(R.id.btn_clone_now);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the caller the user chose to clone now.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        // for restore, hide clone button
        if (mSyncAction == 2) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }

        // If First use then Bullets will be visible only if any text will be
        // present
        // else header title will be visible.
        textView = (TextView)findViewById(R.id.headersubtitle);
        // The two local variables are reused here for the header views; from this point they no
        // longer refer to the help-text views.
        textView1 = (TextView)findViewById(R.id.heading2);

        ImageView imageView1 = (ImageView)findViewById(R.id.bullet_1);
        ImageView imageView2 = (ImageView)findViewById(R.id.bullet_2);

        if (isFirstUse == true) {

            textView.setVisibility(View.GONE);
            textView1.setVisibility(View.VISIBLE);

            TextView txt1 = (TextView)findViewById(R.id.cloneSetup_text_3);

            // Each bullet mirrors whether its help text has content, so this check must run after
            // the texts are set above.
            if (TextUtils.isEmpty(txt1.getText())) {
                imageView1.setVisibility(View.GONE);
            } else {
                imageView1.setVisibility(View.VISIBLE);
            }

            // This text is set only in the non-restore Wi-Fi-off branch; otherwise it holds
            // whatever the layout provides.
            TextView txt2 = (TextView)findViewById(R.id.cloneSetup_text_3_1);
            if (TextUtils.isEmpty(txt2.getText())) {
                imageView2.setVisibility(View.GONE);
            } else {
                imageView2.setVisibility(View.VISIBLE);
            }

        } else {

            // When it is not a first use, the subtitle replaces the heading and both bullets are
            // hidden regardless of text.
            textView.setVisibility(View.VISIBLE);
            textView1.setVisibility(View.GONE);

            imageView1.setVisibility(View.GONE);
            imageView2.setVisibility(View.GONE);

        }

    }

    /**
     * Will be called when activity resumed.
     */
    @Override
    protected void onResume() {
        // Registration runs on every resume; the flag inside registerSyncReceiver makes repeated
        // resumes a no-op.
        super.onResume();

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onResume");
        }

        // Register Sync broadcast receiver
        registerSyncReceiver();
    }

    /**
     * Will be called when activity paused.
     */
    @Override
    protected void onPause() {
        // The receiver is not unregistered here, so broadcasts keep arriving while the screen is
        // paused, until onDestroy.
        super.onPause();

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onPause");
        }
    }

    /**
     * Will be called when activity destroyed.
     */
    @Override
    protected void onDestroy() {

        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onDestroy");
        }

        // Unregistration happens before the superclass teardown.
        unregisterSyncReceiver();
        super.onDestroy();
    }

    /**
     * Register the broadcast receiver which purpose is to manage all the
     * actions during Sync sessions.
     */
    private void registerSyncReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "registerSyncReceiver");
        }

        // The flag stops the same activity from registering a second receiver.
        if (mSyncReceiverRegistered == false) {

            mSyncReceiverRegistered = true;
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (AppConfig.DEBUG) {
                        Log.d("CLONEPHONE",
                                TAG + "registerSyncReceiver - onReceive : " + intent.getAction());
                    }

                    // Sync terminated event
                    if (intent.getAction().equalsIgnoreCase(
                            "uk.co.ee.clonephone.service.sync.SyncManager.syncterminated")) {

                        // A terminated sync is only logged; the screen stays open.
                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE", TAG + "registerSyncReceiver ACTION_SYNC_TERMINATED");
                        }

                    } // Sync started event
                    else if (intent.getAction().equalsIgnoreCase(
                            "uk.co.ee.clonephone.service.sync.SyncManager.syncstarted")) {

                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE", TAG + "registerSyncReceiver ACTION_SYNC_STARTED");
                        }

                        // Only a screen opened with firstUse false closes itself when a sync
                        // starts; a first-use screen stays.
                        if (isFirstUse == false) {
                            resumeMain();
                        }
                    }// Sync state event
                    else if (intent.getAction().equalsIgnoreCase(
                            "uk.co.ee.clonephone.service.sync.SyncManager.syncstate")) {

                        if (AppConfig.DEBUG) {
                            Log.d("CLONEPHONE", TAG + "registerSyncReceiver ACTION_SYNC_STATE");
                        }

                        if (isFirstUse == false) {
                            resumeMain();
                        }
                    }// Sync cannot start event
                    else if (intent.getAction().equalsIgnoreCase(
                            "uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart")) {

                        // syncretcode defaults to 0; only the value 8219 is logged, and no case
                        // changes the screen.
                        int error = intent.getIntExtra("syncretcode", 0);
                        if (error == 8219) {

                            if (AppConfig.DEBUG) {
                                Log.d("CLONEPHONE", TAG + "registerSyncReceiver ACTION_SYNC_CANNOT_START");
                            }
                        }
                    }
                }
            };

            // Action list the BroadcastReceiver must handle
            IntentFilter iFilter = new IntentFilter(
                    "uk.co.ee.clonephone.service.sync.SyncManager.syncstarted");
            iFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncstate");
            iFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.synccannotstart");
            iFilter.addAction("uk.co.ee.clonephone.service.sync.SyncManager.syncterminated");
            // Only broadcasters holding AppConfig.PERMISSION_INTERNAL_BROADCAST reach this
            // receiver, and the null handler means onReceive runs on the main thread.
            registerReceiver(mBroadcastReceiver, iFilter, AppConfig.PERMISSION_INTERNAL_BROADCAST, null);
        }
    }

    /**
     * Unregister the Sync broadcast receiver
     */
    private void unregisterSyncReceiver() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "unregisterSyncReceiver");
        }

        // The guard avoids calling unregisterReceiver for a receiver that was never registered,
        // which Android rejects with IllegalArgumentException.
        if (mSyncReceiverRegistered == true) {
            mSyncReceiverRegistered = false;

            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Leaves this screen.
     */
    public void resumeMain() {
        // No result is set here, so the caller receives RESULT_CANCELED unless a result was set
        // earlier.
        finish();
    }

    /**
     * Check whether the list of databases selected for synchronisation contains
     * some media or document, if so Wi-Fi settings must be accessed
     * 
     * @return boolean : true when checked database is data that requires a
     *         WiFi
     */
    private boolean isMediaSelected(int[] a_dbId) {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "isMediaSelected");
        }

        // The method returns true at the first id matching one of the three listed values and
        // false otherwise, including for an empty array; for example, {2, 8192} skips 2 and
        // returns true on 8192.
        for (int i = 0; i < a_dbId.length; i++) {
            switch (a_dbId[i]) {
                case 4096:
                case 8192:
                case 8388608:
                    return true;
                default:
                    continue;
            }
        }
        return false;
    }

    /**
     * Initializes Custom Font for Heading,subHeading and Heading, used inside
     * the layout.
     */
    private void initFonts() {

        // Two typefaces are loaded: the bold heading font goes to the title, subtitle, second
        // heading and button, and the body font goes to the two help texts.
        String name = getString(R.string.font_ee_nobblee_bold);

        // load Font
        Typeface font = AppResProxy.getFont(this, name);

        // Set Font
        TextView txt = (TextView)findViewById(R.id.sectionTitleText);
        txt.setTypeface(font);

        TextView txtTitle = (TextView)findViewById(R.id.headersubtitle);
        txtTitle.setTypeface(font);

        TextView txtScanTitle = (TextView)findViewById(R.id.heading2);
        txtScanTitle.setTypeface(font);

        Button button = (Button)findViewById(R.id.btn_clone_now);
        button.setTypeface(font);

        name = getString(R.string.font_arial);
        // load Font
        font = AppResProxy.getFont(this, name);

        // Set body Font
        txt = (TextView)findViewById(R.id.cloneSetup_text_3);
        txt.setTypeface(font);

        txt = (TextView)findViewById(R.id.cloneSetup_text_3_1);
        txt.setTypeface(font);

    }

    /**
     * Returning from the Wi-Fi settings only logs; onCreate does not run again, so the Wi-Fi help
     * text is not recomputed for the new network state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE", TAG + "onActivityResult");
        }
    }
}
