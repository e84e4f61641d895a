package com.dalvato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.account.ContactAccount;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactCallTools;
import com.dalvato.service.DeviceService;
import com.dalvato.sync.client.connector.pim.PimFixture;
import com.dalvato.tools.TMethodsField;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import uk.co.ee.clonephone.R;

/**
 * The widgets the contact and photo screens are built from, driven as their
 * hosts drive them (no screen of the app hosts them yet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /** A contact screen that hands its dialogs to ContactCallTools, as the tools ask of their host. */
    public static class CallHost extends Activity {
        ContactCallTools mTools;

        @Override
        protected Dialog onCreateDialog(int a_Id) {
            return mTools.onCreateDialog(a_Id, "Call");
        }
    }

    /** A screen of pages, as a subclass of ListMyActivity builds it. */
    public static class PagesHost extends ListMyActivity {
        @Override
        protected void onCreate(Bundle a_State) {
            super.onCreate(a_State);
            setup(0);
        }

        @Override
        protected void addItems() {
            addItem(new Item("photos", Page.class.getName(), null));
        }
    }

    /** A page that keeps the result it is handed. */
    public static class Page extends MyActivity {
        Intent mResult;

        @Override
        protected void onCreate(Bundle a_State) {
            mRootView = new android.widget.FrameLayout(mContext);
        }

        @Override
        protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
            mResult = a_Data;
        }
    }

    /**
     * The contact account chooser lists the phone's accounts and hands the checked ones to its
     * handler; the e-mail field proposes the only e-mail account of the phone.
     */
    @Test
    public void theAccountChooserAndTheEmailFieldOfferThePhonesAccounts() {
        AccountManager lManager = AccountManager.get(PimFixture.context());
        shadowOf(lManager).addAccount(new Account("me@gmail.com", "com.google"));
        PimFixture.registerProviders();
        Activity lHost = Robolectric.buildActivity(Activity.class).setup().get();

        final ContactAccount[][] lSaved = new ContactAccount[1][];
        BContactAccountChooserActivity lChooser = new BContactAccountChooserActivity();
        assertTrue(lChooser.onCreate(null, lHost, new BContactAccountChooserActivity.IActionClick() {
            public void saveSelectedData(ContactAccount[] a_Selected) {
                lSaved[0] = a_Selected;
            }

            public ContactAccount[] loadSelectedData() {
                return null;
            }
        }, ((ApplicationEx) lHost.getApplication()).getContactAccountParserConfig()));
        ListView lList = new ListView(lHost);
        lList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lList.setAdapter(lChooser.createAdapter(lHost, R.layout.contact_account_list_item));
        int lGoogle = -1;
        for (int i = 0; i < lList.getAdapter().getCount(); i++) {
            View lRow = lList.getAdapter().getView(i, null, lList);
            if ("me@gmail.com".equals(((TextView) lRow.findViewById(R.id.details)).getText().toString())) {
                lGoogle = i;
            }
        }
        lList.setItemChecked(lGoogle, true);
        lChooser.managedCheckedItem(lList.getCheckedItemPositions());
        assertEquals("me@gmail.com", lSaved[0][0].name);
        // a row checked, then unchecked, is not handed over
        lList.setItemChecked(lGoogle == 0 ? 1 : 0, true);
        lList.setItemChecked(lGoogle == 0 ? 1 : 0, false);
        lChooser.managedCheckedItem(lList.getCheckedItemPositions());
        assertEquals(1, lSaved[0].length);

        EmailAccountAutoCompleteTextView lEmail = new EmailAccountAutoCompleteTextView(lHost);
        lEmail.startProcessing(lHost.getApplication());
        await(() -> lEmail.getAdapter() != null);
        assertEquals("me@gmail.com", lEmail.getText().toString());
    }

    /**
     * A contact with two numbers: the field dialog lists both and calls the one picked; the
     * methods dialog returns the method picked.
     */
    @Test
    public void theFieldAndMethodDialogsReturnThePick() throws Exception {
        PimFixture.registerProviders();
        long lRaw = PimFixture.addContact(
                new Object[] {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada"},
                new Object[] {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "07700900111", Phone.TYPE, Phone.TYPE_MOBILE},
                new Object[] {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "02079460000", Phone.TYPE, Phone.TYPE_HOME});
        CallHost lHost = Robolectric.buildActivity(CallHost.class).setup().get();
        lHost.mTools = new ContactCallTools(lHost);
        lHost.mTools.setContactHandle(ContactAccessFactory.create(lHost,
                android.content.ContentUris.withAppendedId(android.provider.ContactsContract.RawContacts.CONTENT_URI, lRaw)));
        lHost.mTools.call();
        Dialog lDialog = ShadowDialog.getLatestDialog();
        ListView lNumbers = (ListView) lDialog.findViewById(android.R.id.list);
        assertEquals(2, lNumbers.getAdapter().getCount());
        shadowOf(lNumbers).performItemClick(1);
        idle();
        Intent lCall = shadowOf(lHost).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, lCall.getAction());
        assertEquals(Uri.parse("tel:02079460000"), lCall.getData());

        TMethodsField lHome = new TMethodsField();
        lHome.Value = "02079460000";
        TMethodsField lWork = new TMethodsField();
        lWork.Value = "02079460001";
        MethodsListDialog lMethods = new MethodsListDialog(lHost, "Numbers", new TMethodsField[] {lHome, lWork});
        lMethods.show();
        shadowOf((ListView) lMethods.findViewById(android.R.id.list)).performItemClick(1);
        assertFalse(lMethods.isShowing());
        assertEquals(lWork, lMethods.getSelectedPhoneNumber());
    }

    /** The import dialog starts the SIM import, takes its count and closes at its end. */
    @Test
    public void theImportDialogFollowsTheSimImport() throws Exception {
        PimFixture.registerProviders();
        for (String lName : new String[] {"Ann", "Bob"}) {
            ContentValues lValues = new ContentValues();
            lValues.put("name", lName);
            lValues.put("number", "+44" + lName.length());
            PimFixture.context().getContentResolver().insert(Uri.parse("content://icc/adn"), lValues);
        }
        PimFixture.startService();
        Activity lHost = Robolectric.buildActivity(Activity.class).setup().get();
        ImportProgressDialog lDialog = new ImportProgressDialog(lHost);
        lDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        lDialog.show();
        lDialog.startServiceAndImport();
        await(() -> !lDialog.isShowing());
        // The count the import sent set the bar's end, and the end of the import closed it.
        assertEquals(2, lDialog.getMax());
        android.database.Cursor lContacts = PimFixture.context().getContentResolver().query(
                android.provider.ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
        assertEquals(2, lContacts.getCount());
        lContacts.close();
    }

    /** In the photo viewer a double tap on the picture zooms it in; another zooms it back. */
    @Test
    public void aDoubleTapZoomsThePhoto() {
        Activity lHost = Robolectric.buildActivity(Activity.class).setup().get();
        MyGallery lGallery = new MyGallery(lHost);
        final ImageViewTouch lImage = new ImageViewTouch(lHost, null);
        lImage.setTouchListener(lGallery);
        Bitmap lPhoto = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        lImage.setImageRotateBitmapReset(new RotateBitmap(lPhoto, 0), true);
        lGallery.setAdapter(new BaseAdapter() {
            public int getCount() {
                return 1;
            }

            public Object getItem(int a_Position) {
                return lPhoto;
            }

            public long getItemId(int a_Position) {
                return a_Position;
            }

            public View getView(int a_Position, View a_Convert, ViewGroup a_Parent) {
                lImage.setLayoutParams(new android.widget.Gallery.LayoutParams(400, 300));
                return lImage;
            }
        });
        lHost.setContentView(lGallery);
        idle();
        assertEquals(1f, lImage.getScale(), 0.01f);
        doubleTap(lGallery, 200, 150);
        await(() -> lImage.getScale() > 1.5f);
        assertTrue(lImage.getScale() > 1.5f);
        doubleTap(lGallery, 200, 150);
        await(() -> lImage.getScale() < 1.01f);
        assertEquals(1f, lImage.getScale(), 0.01f);
    }

    /**
     * The avatar pick: "Select a photo" opens the gallery, the picked photo goes to the cropping
     * screen, whose square crop comes back as the chosen picture, at the size asked for.
     */
    @Test
    public void aPickedPhotoIsCroppedIntoTheAvatar() throws Exception {
        assertEquals(AddPhotoActivity.class.getName(), PimFixture.context().getPackageManager()
                .resolveActivity(new Intent(AddPhotoActivity.ACTION_ADD_PHOTO), 0).activityInfo.name);
        AddPhotoActivity lAdd = Robolectric.buildActivity(AddPhotoActivity.class,
                new Intent(AddPhotoActivity.ACTION_ADD_PHOTO).putExtra(AddPhotoActivity.EXTRA_RESIZE_WIDTH, 96)).setup().get();
        assertEquals(2, lAdd.getListView().getAdapter().getCount());
        shadowOf(lAdd.getListView()).performItemClick(0);
        Intent lGallery = shadowOf(lAdd).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, lGallery.getAction());

        File lFile = new File(lAdd.getFilesDir(), "picked.png");
        Bitmap lPicked = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        lPicked.eraseColor(Color.BLUE);
        try (FileOutputStream lOut = new FileOutputStream(lFile)) {
            lPicked.compress(Bitmap.CompressFormat.PNG, 100, lOut);
        }
        shadowOf(lAdd).receiveResult(lGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(lFile)));
        Intent lCrop = shadowOf(lAdd).getNextStartedActivity();
        assertEquals(ImageCroppingActivity.class.getName(), lCrop.getComponent().getClassName());

        ImageCroppingActivity lCropping = Robolectric.buildActivity(ImageCroppingActivity.class, lCrop).setup().windowFocusChanged(true).get();
        lCropping.findViewById(R.id.commoneditor_button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(lCropping).getResultCode());
        shadowOf(lAdd).receiveResult(lCrop, Activity.RESULT_OK, null);
        assertEquals(AddPhotoActivity.SELECT_PHOTO_LOCAL, shadowOf(lAdd).getResultCode());
        Bitmap lAvatar = shadowOf(lAdd).getResultIntent().getParcelableExtra(AddPhotoActivity.EXTRA_BITMAP);
        assertEquals(96, lAvatar.getWidth());
        assertEquals(96, lAvatar.getHeight());
        int lPixel = lAvatar.getPixel(48, 48);
        assertTrue(Color.blue(lPixel) > 240 && Color.red(lPixel) < 16 && Color.green(lPixel) < 16);
    }

    /** Without cropping, a picked file that is no image comes back as an error, not as a picture. */
    @Test
    public void aPickedFileThatIsNoImageIsAnError() throws Exception {
        AddPhotoActivity lAdd = Robolectric.buildActivity(AddPhotoActivity.class,
                new Intent(AddPhotoActivity.ACTION_ADD_PHOTO).putExtra(AddPhotoActivity.EXTRA_CROP, false)).setup().get();
        shadowOf(lAdd.getListView()).performItemClick(0);
        Intent lGallery = shadowOf(lAdd).getNextStartedActivity();
        File lFile = new File(lAdd.getFilesDir(), "picked.txt");
        try (FileOutputStream lOut = new FileOutputStream(lFile)) {
            lOut.write("no image".getBytes("UTF-8"));
        }
        shadowOf(lAdd).receiveResult(lGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(lFile)));
        assertEquals(AddPhotoActivity.SELECT_PHOTO_ERROR, shadowOf(lAdd).getResultCode());
    }

    /**
     * A pages screen brought back from its saved state hands a picker's result, which comes
     * before it resumes, to its page.
     */
    @Test
    public void aResultReachesThePageOfARecreatedScreen() {
        Bundle lState = new Bundle();
        Robolectric.buildActivity(PagesHost.class).setup().saveInstanceState(lState);
        PagesHost lPages = Robolectric.buildActivity(PagesHost.class).create(lState).start()
                .restoreInstanceState(lState).postCreate(lState).get();
        Intent lPicked = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        lPages.onActivityResult(1, Activity.RESULT_OK, lPicked);
        assertEquals(lPicked, ((Page) lPages.mCurrentActivity).mResult);
    }

    /** The list loader stops at once when the screen stops right after a scroll has ended. */
    @Test
    public void theListLoaderStopsRightAfterAScroll() throws Exception {
        Activity lHost = Robolectric.buildActivity(Activity.class).setup().get();
        final ScrollListManager lLoader = new ScrollListManager(lHost, new ListView(lHost), new ScrollListManager.BaseAdapter() {
            public boolean isLoading() {
                return false;
            }

            public void setLoading(boolean a_IsLoading) {
            }
        }, false);
        Thread lScreen = new Thread(() -> {
            lLoader.forceRedraw();
            lLoader.stop();
        });
        lScreen.setDaemon(true);
        lScreen.start();
        lScreen.join(3000);
        assertFalse(lScreen.isAlive());
    }

    /** A scroll that starts while an item's details are loading does not wait for that load. */
    @Test
    public void aScrollDoesNotWaitForTheItemBeingLoaded() throws Exception {
        Activity lHost = Robolectric.buildActivity(Activity.class).setup().get();
        final CountDownLatch lLoading = new CountDownLatch(1);
        final ScrollListManager.ItemCache lItem = new ScrollListManager.ItemCache() {
            public boolean detailsLoaded() {
                return false;
            }

            public boolean loadDetails(Context a_Context) {
                lLoading.countDown();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                return true;
            }

            public void showDetails(Context a_Context) {
            }
        };
        ListView lList = new ListView(lHost);
        lList.setAdapter(new BaseAdapter() {
            public int getCount() {
                return 1;
            }

            public Object getItem(int a_Position) {
                return lItem;
            }

            public long getItemId(int a_Position) {
                return a_Position;
            }

            public View getView(int a_Position, View a_Convert, ViewGroup a_Parent) {
                TextView lRow = new TextView(a_Parent.getContext());
                lRow.setText("row");
                lRow.setTag(lItem);
                return lRow;
            }
        });
        lHost.setContentView(lList);
        idle();
        ScrollListManager lLoader = new ScrollListManager(lHost, lList, new ScrollListManager.BaseAdapter() {
            public boolean isLoading() {
                return false;
            }

            public void setLoading(boolean a_IsLoading) {
            }
        }, false);
        lLoader.onScrollStateChanged(lList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(lLoading.await(3, TimeUnit.SECONDS));
        long lStart = System.nanoTime();
        lLoader.onScrollStateChanged(lList, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertTrue(System.nanoTime() - lStart < TimeUnit.MILLISECONDS.toNanos(1000));
        lLoader.stop();
    }

    private static void doubleTap(View a_View, float a_X, float a_Y) {
        long lNow = SystemClock.uptimeMillis();
        for (long lAt : new long[] {lNow, lNow + 100}) {
            a_View.dispatchTouchEvent(MotionEvent.obtain(lAt, lAt, MotionEvent.ACTION_DOWN, a_X, a_Y, 0));
            a_View.dispatchTouchEvent(MotionEvent.obtain(lAt, lAt + 20, MotionEvent.ACTION_UP, a_X, a_Y, 0));
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier a_Done) {
        for (int i = 0; i < 500 && !a_Done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
