package com.dalvato.widget;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.tools.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import uk.co.ee.clonephone.R;

/**
 * Activity used to select, take a photo or import a avatar image.<br/>
 * It requires the extra {@link #EXTRA_WITH_AVATAR} to display the picture
 * avatar, along with this the intent {@link #ACTION_PICK_AVATAR} must resolve
 * correctly.<br/>
 * For example,
 * &lt;intent-filter&gt;&lt;action android:name
 * ="com.dalvato.widget.AddPhotoActivity.PICK_AVATAR" /
 * &gt;&lt;category android:name="android.intent.category.DEFAULT" /
 * &gt;&lt;/intent-filter /&gt;<br/>
 * 
 * 
 */
public class AddPhotoActivity extends ListActivity {
	
	 
	/** Activity action for adding a photo. */
	public static final String ACTION_ADD_PHOTO = AddPhotoActivity.class
			.getName() + ".ADD_PHOTO";

	/** Activity action for picking an avatar. */
	public static final String ACTION_PICK_AVATAR = AddPhotoActivity.class
			.getName() + ".PICK_AVATAR";

	/** Bitmap identifier for avatar. */
	public static final String EXTRA_BITMAP = "EXTRA_BITMAP";

	/** If 'avatar' selection menu is enabled. */
	public static final String EXTRA_WITH_AVATAR = "EXTRA_WITH_AVATAR";

	/** If Social Network content is available. */
	public static final String EXTRA_WITH_SOCIAL_NETWORKS = "EXTRA_WITH_SOCIAL_NETWORKS";

	/** Social network type to exclude from social network selection. */
	public static final String EXTRA_EXCLUDE_SOCIAL_NETWORK_TYPE = "EXTRA_EXCLUDE_SOCIAL_NETWORK_TYPE";

	/** Avatar identifier extra. */
	public static final String EXTRA_AVATAR_ID = "EXTRA_AVATAR_ID";
	
	/** Extra boolean for enable/disable cropping. */
	public static final String EXTRA_CROP = "EXTRA_CROP";

	/** Extra for image resize width */
	public static final String EXTRA_RESIZE_WIDTH = "EXTRA_RESIZE_WIDTH";

	/** Extra for image resize height */
	public static final String EXTRA_RESIZE_HEIGHT = "EXTRA_RESIZE_HEIGHT";
	
	/** Temporary file name used in Taking Pictures */
	public static final String TEMP_FILE_NAME = "temp_picture.jpg";

	/**
	 * Result flag : Photo selected in avatar, to be retrieved in
	 * getResultExtras()
	 */
	public static final int SELECT_PHOTO_AVATAR = 1;

	/**
	 * Result flag : Photo selected locally, to be retrieved in
	 * getResultExtras()
	 */
	public static final int SELECT_PHOTO_LOCAL = 2;

	/** Result flag : Error, select nothing */
	public static final int SELECT_PHOTO_ERROR = 3;

	/** Activity request code for add local photo */
	private static final int REQUEST_PICK_PHOTO = 0;

	/** Activity request code for add photo from camera */
	private static final int REQUEST_TAKE_PICTURE = 1;
	
	/** Activity request code for cropping an image */
	private static final int REQUEST_CROP_IMAGE = 2;

	/** Activity request code for pick avatar */
	private static final int REQUEST_PICK_AVATAR = 3;

	/** Default resize width value (same with default resize height) */
	private static final int RESIZE_WIDTH = 160;

	/** Default resize height value (same with default resize width) */
	private static final int RESIZE_HEIGHT = 160;

	/** TAG. */
	private static final String TAG = AddPhotoActivity.class.getSimpleName()
			+ " - ";

	/** Enable/Disable avatar as a choice in the menu. */
	protected boolean mWithAvatar;

	/** Enable/Disable social network content as a choice in the menu. */
	protected boolean mWithSocialNetworks;

	/**
	 * Social network type to exclude. Don't show this social network type.
	 * Default value is -1 (not set).
	 */
	protected int mExcludedSocialNetworkType;

	/** For crop activity */
	private boolean mCrop;
	private int mResizeWidth = RESIZE_WIDTH;
	private int mResizeHeight = RESIZE_HEIGHT;

	/** Whether the activity is paused. */
	protected boolean mPaused;

	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		// Must come before setContentView; the window feature can't be requested once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.add_photo);

		final Intent intent = getIntent();
		mWithAvatar = intent.getBooleanExtra(EXTRA_WITH_AVATAR, false);
		mWithSocialNetworks = intent.getBooleanExtra(
				EXTRA_WITH_SOCIAL_NETWORKS, false);
		mExcludedSocialNetworkType = intent.getIntExtra(
				EXTRA_EXCLUDE_SOCIAL_NETWORK_TYPE, -1);

		// Cropping is on unless the caller turns it off, and the target size defaults to 160x160.
		mCrop = intent.getBooleanExtra(EXTRA_CROP, true);
		mResizeWidth = intent.getIntExtra(EXTRA_RESIZE_WIDTH, RESIZE_WIDTH);
		mResizeHeight = intent.getIntExtra(EXTRA_RESIZE_HEIGHT, RESIZE_HEIGHT);

		setListAdapter();
	}

	/**
	 * Used to define the adapter for this Activity.
	 */
	protected void setListAdapter() {
		setListAdapter(new BSelectModeAdapter());
	}

	@Override
	protected void onPause() {
		// The flag is set before the superclass pauses and cleared only after it resumes, so it is
		// true for the whole paused span.
		mPaused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
	}

	/**
	 * Called when 'pick photo, 'take photo', 'pick avatar' is done.
	 * @param a_RequestCode Code for request activity.
	 * @param a_ResultCode Code for result of request activity.
	 * @param a_Data Data for result.
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode,
			Intent a_Data) {
		// Grab temporary picture file
		File tempFile = this.getFileStreamPath(TEMP_FILE_NAME);

		// The temp file path is computed for every request, though only the pick, camera and crop
		// branches use it.
		switch (a_RequestCode) {
		// On RESULT_OK this branch reads a_Data without a null check, so the picker must return an
		// intent.
		case REQUEST_PICK_PHOTO: {
			if (a_ResultCode != RESULT_OK) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				// Get temporary image Uri
				Uri imageUri = a_Data.getData();

				if (mCrop) {
					// Recreates an empty temp file in private storage so the crop activity writes
					// into a fresh file.
					deleteFile(TEMP_FILE_NAME);
					try {
						openFileOutput(TEMP_FILE_NAME,
								Context.MODE_PRIVATE);
					} catch (FileNotFoundException error) {
						// Opening a private file for writing is treated as unable to fail.
						throw new AssertionError(error);
					}

					// Time to crop image
					doCropImage(imageUri, tempFile);

				} else {
					// Exported bitmap from image uri
					Bitmap bitmap = null;

					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at half width and height: a 4000x3000 image becomes 2000x1500, and
					// outWidth/outHeight report those decoded sizes.
					options.inSampleSize = 2;

					try {
						InputStream in = getContentResolver().openInputStream(imageUri);
						try {
							bitmap = BitmapFactory.decodeStream(in, null, options);
						} finally {
							if (in != null) try { in.close(); } catch (IOException io) { }
						}
						if (AppConfig.DEBUG)
							Log.d("CLONEPHONE", TAG + "image dimensions:" +
									" width=" + options.outWidth + " height=" + options.outHeight);

						// Only images larger than the target on either side are scaled down;
						// smaller ones are returned at their decoded size.
						if ((options.outWidth > mResizeWidth)
								|| (options.outHeight > mResizeHeight)) {
							// resize the bitmap
							Bitmap resizedBitmap = ImageTools.scaleDown(bitmap,
									mResizeWidth, mResizeHeight);
							// The original is recycled once the scaled copy exists, so only the
							// copy may be used from here on.
							bitmap.recycle();
							bitmap = resizedBitmap;
						}

						Intent data = new Intent();
						if (bitmap != null) {
							data.putExtra(EXTRA_BITMAP, bitmap);

							// The result code is SELECT_PHOTO_LOCAL rather than RESULT_OK; callers
							// must check for it and read EXTRA_BITMAP.
							setResult(SELECT_PHOTO_LOCAL, data);
						} else {
							// A picked file that does not decode as an image gives no bitmap.
							setResult(SELECT_PHOTO_ERROR, data);
						}

						finish();
					} catch (FileNotFoundException error) {
						// On this failure no result is set and the activity is not finished.
						Log.e("CLONEPHONE", TAG + "onActivityResult", error);
					}
				}
			}
		}
			break;

		case REQUEST_TAKE_PICTURE: {
			if (a_ResultCode != RESULT_OK) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				Uri imageToCropUri = null;

				if (AppConfig.DEBUG)
					Log.d("CLONEPHONE", TAG + "data=" + a_Data);
				if (a_Data != null) {
					if (AppConfig.DEBUG)
						Log.d("CLONEPHONE", TAG + "data.getData()="
								+ a_Data.getData());
				}

				// First check temporary file then image file intent
				Bitmap bitmap = null;

				// Without a data Uri the camera is assumed to have written to the temp file given
				// as EXTRA_OUTPUT.
				if ((a_Data == null) || (a_Data.getData() == null)) {

					bitmap = ImageTools.retryDecodeFile(tempFile
							.getAbsolutePath());

					imageToCropUri = Uri.fromFile(tempFile);

				} else {
					try {
						bitmap = ImageTools.retryDecodeUri(
								getContentResolver(), a_Data.getData());
					} catch (FileNotFoundException error) {
						throw new AssertionError(error);
					}

					imageToCropUri = a_Data.getData();

				}

				// Sometimes the image file may not be find, use intent bitmap
				if (bitmap == null && a_Data != null
						&& a_Data.getParcelableExtra("data") != null) {
					// Falls back to the "data" extra, which may hold a Bitmap when neither the
					// file nor the Uri decoded.
					Parcelable thumbnail = a_Data.getParcelableExtra("data");
					if (thumbnail != null && thumbnail instanceof Bitmap) {
						bitmap = (Bitmap) thumbnail;

						// The bitmap now lives only in memory, so the Uri is cleared to keep it
						// from being sent to the crop activity.
						imageToCropUri = null;
					}
				}

				// Cropping needs a Uri; with the in-memory fallback the bitmap is scaled and
				// returned directly.
				if (mCrop && (imageToCropUri != null)) {
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", TAG + "imageUriStr="
								+ imageToCropUri);
					}
					doCropImage(imageToCropUri, tempFile);

				} else {
					// Continue without crop activity
					if ((bitmap != null)
							&& ((bitmap.getWidth() > mResizeWidth) || (bitmap
									.getHeight() > mResizeHeight))) {
						// resize the bitmap
						Bitmap resizedBitmap = ImageTools.scaleDown(bitmap,
								mResizeWidth, mResizeHeight);
						bitmap.recycle();
						bitmap = resizedBitmap;
					}

					// Get image downloaded
					Intent data = new Intent();
					if (bitmap != null) {
						data.putExtra(EXTRA_BITMAP, bitmap);
						setResult(SELECT_PHOTO_LOCAL, data);
					} else {
						// No bitmap could be obtained, so an empty intent goes back with the error
						// code.
						setResult(SELECT_PHOTO_ERROR, data);
					}

					finish();
				}
			}
		}
			break;

		case REQUEST_CROP_IMAGE:
			if (a_ResultCode != RESULT_OK) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "tempFile.getAbsolutePath()=" + tempFile.getAbsolutePath());
				
				// The crop activity wrote its result to the temp file passed as "EXTRA_OUTPUT".
				Bitmap resultBitmap = ImageTools.retryDecodeFile(tempFile
						.getAbsolutePath());
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "resultBitmap=" + resultBitmap);
				if (AppConfig.DEBUG && resultBitmap != null) Log.d("CLONEPHONE", TAG + "cropped image dimensions:" +
							" width=" + resultBitmap.getWidth() + " height=" + resultBitmap.getHeight());

				// Get image downloaded
				Intent data = new Intent();
				if (resultBitmap != null) {
					data.putExtra(EXTRA_BITMAP, resultBitmap);
					setResult(SELECT_PHOTO_LOCAL, data);
				} else {
					setResult(SELECT_PHOTO_ERROR, data);
				}

				finish();
			}
			break;

		case REQUEST_PICK_AVATAR:
			if (a_ResultCode != RESULT_OK) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				// The avatar picker's intent is returned unchanged; only the result code is
				// replaced.
				setResult(SELECT_PHOTO_AVATAR, a_Data);

				finish();
			}
			break;

		default:
			break;
		} // End of switch-case request
	}

	/**
	 * Only the width is passed to the crop activity; "EXTRA_CIRCLE" is copied from this activity's
	 * own intent and defaults to false.
	 */
	private void doCropImage(Uri imageUri, File output) throws AssertionError {
		Intent cropImageIntent = new Intent(this, ImageCroppingActivity.class);
		cropImageIntent.setData(imageUri);
		cropImageIntent.putExtra("EXTRA_OUTPUT", Uri
		        .fromFile(output));
		cropImageIntent.putExtra(EXTRA_RESIZE_WIDTH,
		        mResizeWidth);

		boolean isCircle = getIntent().getBooleanExtra(
		        "EXTRA_CIRCLE", false);

		cropImageIntent.putExtra("EXTRA_CIRCLE", isCircle);
		startActivityForResult(cropImageIntent, REQUEST_CROP_IMAGE);
	}

	/**
	 * Listener for list items click events.
	 * 
	 * @param a_Position
	 *            the index in the adapter.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int a_Position, long id) {
		// Positions must match the order in BSelectModeAdapter.getView; position 2 exists only
		// when mWithAvatar is true.
		switch (a_Position) {
		case 0: // pick photo
			doPickPhotoAction();
			break;
		case 1: // take a photo
			doTakePicture();
			break;
		case 2: // pick avatar
			doPickAvatar();
			break;
		default:
			break;
		}
	}

	protected void doPickPhotoAction() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_PHOTO);
	}

	protected void doTakePicture() {
		// File preparation
		deleteFile(TEMP_FILE_NAME);
		try {
			this.openFileOutput(TEMP_FILE_NAME, Context.MODE_PRIVATE);
		} catch (FileNotFoundException error) {
			throw new AssertionError(error);
		}
		File tempFile = this.getFileStreamPath(TEMP_FILE_NAME);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		// EXTRA_VIDEO_QUALITY 1 is the high-quality setting.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // best quality
		startActivityForResult(intent, REQUEST_TAKE_PICTURE);
	}

	protected void doPickAvatar() {
		Intent intent = new Intent(ACTION_PICK_AVATAR);
		startActivityForResult(intent, REQUEST_PICK_AVATAR);
	}

	/**
	 * Returns null here, so getIconView keeps the default typeface unless a subclass overrides
	 * both this and getFont.
	 */
	public IGetFont getManageNewGetFont() {
		return null;
	}

	public String getFont() {
		return null;
	}

	public interface IGetFont {
		IGetFont getManageNewGetFont();

		String getFont();
	}

	public class BSelectModeAdapter extends BaseAdapter {

		// /////////////////////////////////////////////////////////////////////
		// Adapter methods
		// /////////////////////////////////////////////////////////////////////

		/**
		 * @return The number of item.
		 * 
		 */
		public int getCount() {

			int total;
			// The count decides which rows exist; without the avatar option, position 2 is never
			// shown.
			if (mWithAvatar) {
				total = 3; // pick, take, avatar
			} else {
				total = 2; // pick, take
			}

			return total;
		}

		public Object getItem(int a_Position) {
			return Integer.valueOf(a_Position);
		}

		public long getItemId(int a_Position) {
			return a_Position;
		}

		public boolean areAllItemsSelectable() {
			return true;
		}

		/**
		 * Builds the view of the menu item at the given position.
		 * 
		 */
		public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {

			View result;

			switch (a_Position) {
			case 0: // pick photo
				result = getIconView(R.drawable.ic_photo_selection_pick,
						R.string.as_select_photo_choice);
				break;
			case 1: // take a photo
				result = getIconView(R.drawable.picture_take_photo_icon,
						R.string.as_take_photo_choice);
				break;
			case 2: // pick avatar
				result = getIconView(R.drawable.picture_select_icon,
						R.string.as_pick_avatar_choice);
				break;
			default:
				// Positions past the three known rows get no view.
				result = null;
				break;
			}

			return result;
		}

		/**
		 * Create a LinearLayout which contain a markingIcon and Text as it is
		 * returned with a getView method.
		 * 
		 * @param a_MarkingIconId
		 *            the id of the marking Icon.
		 * @param a_TextId
		 *            the id of the text to display.
		 * @return a view linear layout containing all components.
		 */

		private View getIconView(int a_MarkingIconId, int a_TextId) {
			return getIconView(a_MarkingIconId,
					AddPhotoActivity.this.getString(a_TextId));
		}

		private View getIconView(int a_MarkingIconId, String a_Text) {

			final TextView tWidget = new TextView(AddPhotoActivity.this);
			tWidget.setTextColor(AddPhotoActivity.this.getResources().getColor(
					R.color.marking_base));

			final ImageView iWidget = new ImageView(AddPhotoActivity.this);
			iWidget.setImageResource(a_MarkingIconId);

			final LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpImage.bottomMargin = 5;
			lpImage.topMargin = 5;
			lpImage.leftMargin = 12;
			iWidget.setLayoutParams(lpImage);

			tWidget.setText(a_Text);
			tWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.text_medium));

			// A custom typeface needs both overrides to return non-null; if the font can't be
			// loaded the default stays.
			if (getManageNewGetFont() != null && getFont() != null) {
				Typeface TypefaceEx = AppResProxy.getFont(
						AddPhotoActivity.this, getFont());
				if (TypefaceEx != null) {
					tWidget.setTypeface(TypefaceEx);
				}
			}

			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			lp.leftMargin = 10;
			tWidget.setLayoutParams(lp);
			tWidget.setGravity(Gravity.CENTER_VERTICAL);

			final LinearLayout line = new LinearLayout(AddPhotoActivity.this);
			line.addView(iWidget);
			line.addView(tWidget);

			return line;
		}
	}
}
