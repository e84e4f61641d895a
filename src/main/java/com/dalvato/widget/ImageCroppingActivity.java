/*
 * Shows a decoded photo with a movable, resizable square or circular crop frame on top, then
 * writes the selected region as a JPEG to a file and finishes with a result code. onCreate
 * validates the Intent, decodes the bitmap and wires the views; onWindowFocusChanged then computes
 * how the bitmap maps onto the view and places a starting frame. The two touch listeners keep the
 * frame's layout margins and size up to date through moveCropZone and resizeCropZone, which also
 * reposition the handle. When the OK button is pressed, the frame's screen geometry is converted
 * back to bitmap pixels to extract and save the crop.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.ee.clonephone.R;

/**
 * Display a photo and allow the user to crop it, then save the cropped photo.
 * 
 * Pass an image {@link Uri} as {@link Intent#getData data}. You must specify
 * the {@link #EXTRA_OUTPUT} extra: this is the file:// Uri where the cropped
 * photo will be saved. For example
 * 
 * <pre>
 * i.putExtra(ImageCroppingActivity.EXTRA_OUTPUT, mPhotoTempUri);
 * </pre>
 * 
 * Then start the Intent with {@link Activity#startActivityForResult}.
 * 
 * The crop zone is square; the {@link #EXTRA_CIRCLE} extra displays a circular
 * crop zone instead.
 * 
 * The cropped photo will be saved as a JPEG. If the
 * {@link #EXTRA_RESIZE_WIDTH} extra is provided, the photo is scaled to that
 * width; otherwise it keeps the size of the cropped area.
 * 
 */
public class ImageCroppingActivity extends Activity {
	// Log
	private static final String TAG = ImageCroppingActivity.class
			.getSimpleName() + " - ";

	/**
	 * Pass a file:// {@link android.net.Uri Uri} Intent extra giving the location
	 * where the cropped photo should be saved. The photo will be saved in
	 * JPEG format.
	 */
	public static final String EXTRA_OUTPUT = "EXTRA_OUTPUT";

	/**
	 * An Intent Extra that specifies the desired width of the saved image.
	 */
	public static final String EXTRA_RESIZE_WIDTH = "EXTRA_RESIZE_WIDTH";

	/**
	 * A boolean Intent Extra that selects a circular crop zone.
	 */
	public static final String EXTRA_CIRCLE = "EXTRA_CIRCLE";

	/**
	 * Border thickness in dp; it is multiplied by the display density when the frame's border is
	 * excluded from the saved region.
	 */
	public static final int STROKE_WIDTH = 3;

	/**
	 * Result returned when the crop bitmap still cannot be allocated after the second attempt.
	 */
	public static final int RESULT_MEMORY_ISSUE = RESULT_FIRST_USER + 1;

	private ImageView mImage;
	private FrameLayout.LayoutParams mCropZoneLayoutParams;
	private FrameLayout.LayoutParams mHandleLayoutParams;
	private View mCropZone;
	private ImageView mHandle;
	private Uri mOutputUri;
	/**
	 * Target output width in pixels, or -1 when EXTRA_RESIZE_WIDTH is absent, in which case the
	 * crop keeps its natural size.
	 */
	private int mResizeWidth;
	/**
	 * True until the first window-focus callback, when view sizes are known and the initial frame
	 * can be placed.
	 */
	private boolean mFirstTime;
	private ViewGroup mParent;
	private float mDensity;
	private int mImageHeight;
	private int mImageWidth;
	/**
	 * Width/height ratios of the bitmap and of the ImageView, compared to decide which axis limits
	 * the scaling.
	 */
	private double mDrawableRatio;
	private double mImageRatio;
	private int mBitmapHeight;
	private int mBitmapWidth;
	/**
	 * Screen pixels per bitmap pixel for the displayed photo; screen offsets are divided by it to
	 * get bitmap coordinates.
	 */
	private double mScaleFactor;
	/**
	 * Empty bands above and left of the scaled photo inside the view; the frame is clamped to them
	 * and they are subtracted before extraction.
	 */
	private int mTopMargin;
	private int mLeftMargin;
	private boolean mCircle;
	/**
	 * Intrinsic width of the handle drawable, used as both its horizontal and vertical size so the
	 * handle is centred on its anchor point.
	 */
	private int mHandleWidth;

	private final View.OnTouchListener mCropZoneOnTouchListener = new View.OnTouchListener() {
		private int mDragOriginX;
		private int mDragOriginY;

		public boolean onTouch(View v, MotionEvent event) {

			final int eventaction = event.getAction();
			switch (eventaction) {
			case MotionEvent.ACTION_DOWN:
				// Store the finger's offset from the frame's top-left corner so the frame moves
				// with the finger instead of jumping its corner under it.
				mDragOriginX = (int) event.getRawX()
						- mCropZoneLayoutParams.leftMargin;
				mDragOriginY = (int) event.getRawY()
						- mCropZoneLayoutParams.topMargin;
				break;

			case MotionEvent.ACTION_MOVE:
				final int lp_x_tmp = (int) event.getRawX()
						- mDragOriginX;
				final int lp_y_tmp = (int) event.getRawY()
						- mDragOriginY;
				moveCropZone(lp_x_tmp, lp_y_tmp);
				break;

			case MotionEvent.ACTION_UP:

				break;
			default:
				break;
			}
			return true;
		}
	};

	private final View.OnTouchListener mHandleOnTouchListener = new View.OnTouchListener() {
		private int mDragHandleOriginX;
		private int mDragHandleOriginY;

		// The handle sits centred on a point of the frame; dragging turns the finger position back
		// into that point and resizes the frame from it.
		public boolean onTouch(View v, MotionEvent event) {

			final int eventaction = event.getAction();
			switch (eventaction) {
			case MotionEvent.ACTION_DOWN:
				// Subtracting half the handle width makes the origin refer to the handle's centre,
				// which updateHandlePosition places on the frame corner.
				mDragHandleOriginX = (int) event.getRawX()
						- mHandleLayoutParams.leftMargin - mHandleWidth / 2;
				mDragHandleOriginY = (int) event.getRawY()
						- mHandleLayoutParams.topMargin - mHandleWidth / 2;

				break;

			case MotionEvent.ACTION_MOVE:
				int x = (int) event.getRawX() - mDragHandleOriginX;
				int y = (int) event.getRawY() - mDragHandleOriginY;

				// Keep the crop zone square
				if (((double) (x - mCropZoneLayoutParams.leftMargin))
						/ ((double) (y - mCropZoneLayoutParams.topMargin)) > 1) {
					y = x - mCropZoneLayoutParams.leftMargin
							+ mCropZoneLayoutParams.topMargin;
				} else {
					x = y - mCropZoneLayoutParams.topMargin
							+ mCropZoneLayoutParams.leftMargin;
				}
				// Ignore drags that would make the frame 15 pixels or smaller on a side, so it
				// cannot collapse or flip.
				if (x > mCropZoneLayoutParams.leftMargin + 15
						&& y > mCropZoneLayoutParams.topMargin + 15) {
					// In circle mode the handle sits at 80% of the side, so scale back to full size.
					double handleFraction = mCircle ? 0.8 : 1.0;
					// In circle mode a 100-pixel drag yields a side of 100 / 0.8 = 125, the
					// inverse of the 0.8 factor in updateHandlePosition.
					resizeCropZone((int) ((x - mCropZoneLayoutParams.leftMargin) / handleFraction),
							(int) ((y - mCropZoneLayoutParams.topMargin) / handleFraction));
				} else {
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:

				break;
			default:
				break;
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, as Android only accepts window features before content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.commoneditor_image_resize);

		mFirstTime = true;

		mParent = (ViewGroup) findViewById(R.id.commoneditor_container);
		mDensity = getResources().getDisplayMetrics().density;

		Intent intent = getIntent();
		Uri photoUri = intent.getData();
		if (photoUri == null) {
			throw new IllegalArgumentException("data must be set");
		}
		mOutputUri = intent.getParcelableExtra(EXTRA_OUTPUT);
		if (mOutputUri == null) {
			throw new IllegalArgumentException("EXTRA_OUTPUT must be set");
		}
		if (!"file".equals(mOutputUri.getScheme())) {
			throw new IllegalArgumentException(
					"EXTRA_OUTPUT must be a file:// uri");
		}

		mImage = (ImageView) findViewById(R.id.commoneditor_image_view);
		Bitmap photo;
		try {
			photo = ImageTools.retryDecodeUri(getContentResolver(), photoUri);
		} catch (FileNotFoundException e) {
			Log.e("CLONEPHONE", TAG + "Cannot open file", e);
			throw new IllegalArgumentException("data");
		}
		if (photo == null) {
			Log.d("CLONEPHONE", TAG + "File doesn't contain photo");
			// A Uri that decodes to no bitmap ends the activity without setting a result, and the
			// buttons are not wired up.
			finish();
		} else {
			mBitmapWidth = photo.getWidth();
			mBitmapHeight = photo.getHeight();
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "mBitmapWidth=" + mBitmapWidth);
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "mBitmapHeight=" + mBitmapHeight);

			mImage.setImageBitmap(photo);

			mResizeWidth = intent
					.getIntExtra(EXTRA_RESIZE_WIDTH, -1);

			mCircle = intent.getBooleanExtra(EXTRA_CIRCLE, false);

			// Must run after mCircle is read, because it picks which frame view to use and hides
			// the other.
			initCropZoneAndHandle();

			Button ok = (Button) findViewById(R.id.commoneditor_button_ok);
			ok.setOnClickListener(mButtonOkOnClickListener);

			Button cancel = (Button) findViewById(R.id.commoneditor_button_cancel);
			cancel.setOnClickListener(mButtonCancelOnClickListener);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasfocus) {
		super.onWindowFocusChanged(hasfocus);
		if (mFirstTime) {
			// View sizes are not yet laid out during onCreate, so the bitmap-to-view mapping is
			// computed on the first focus gain instead.
			initImageValues();

			// Starting frame is 100 dp square, e.g. 200 pixels at density 2, centred in the image
			// view; resizing first lets moveCropZone clamp with the final size.
			int initWidth = (int) (100 * mDensity);
			resizeCropZone(initWidth, initWidth);

			moveCropZone((mImageWidth - initWidth) / 2,
					(mImageHeight - initWidth) / 2);

			mFirstTime = false;
		}
	}

	private final View.OnClickListener mButtonOkOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			BitmapDrawable drawable = (BitmapDrawable) mImage.getDrawable();
			Bitmap tempBitmap = drawable.getBitmap();
			int bitmapWidth = tempBitmap.getWidth();
			int bitmapHeight = tempBitmap.getHeight();
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "bitmapWidth=" + bitmapWidth);
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "bitmapHeight=" + bitmapHeight);

			// Convert the frame from parent coordinates to bitmap pixels: remove the letterbox
			// margin, skip the border (twice the stroke at the start, four times across the
			// width), then divide by the scale. Example: density 2, scale 0.5, frame left 110,
			// margin 10, width 200 gives x (110 - 10 + 12) / 0.5 = 224 and width (200 - 24) / 0.5
			// = 352.
			int extractX = (int) ((mCropZoneLayoutParams.leftMargin
					- mLeftMargin + STROKE_WIDTH * mDensity * 2) / mScaleFactor);
			int extractY = (int) ((mCropZoneLayoutParams.topMargin - mTopMargin + STROKE_WIDTH
					* mDensity * 2) / mScaleFactor);
			int extractWidth = (int) ((mCropZoneLayoutParams.width - STROKE_WIDTH
					* mDensity * 4) / mScaleFactor);
			int extractHeight = (int) ((mCropZoneLayoutParams.height - STROKE_WIDTH
					* mDensity * 4) / mScaleFactor);

			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "extractX=" + extractX);
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "extractY=" + extractY);
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "extractWidth=" + extractWidth);
			if (AppConfig.DEBUG)
				Log.d("CLONEPHONE", TAG + "extractHeight=" + extractHeight);

			Matrix m = null;
			if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "mResizeWidth="+mResizeWidth );
			// A uniform scale of mResizeWidth / extractWidth is applied to both axes, e.g. 176 /
			// 352 = 0.5, so the square crop stays square.
			if (mResizeWidth != -1) {
				m = new Matrix();
				float ratio = (float) mResizeWidth / extractWidth;
				if (AppConfig.DEBUG)Log.d("CLONEPHONE", TAG + "resizeFactor=" + ratio);
				m.preScale(ratio, ratio);
			}

			Bitmap cropped = null;
			try {
				cropped = Bitmap.createBitmap(tempBitmap, extractX, extractY,
						extractWidth, extractHeight, m, false);
			} catch (OutOfMemoryError e) {
				Log.w("CLONEPHONE", TAG
						+ "Couldn't extract bitmap: retrying once", e);

				// Free memory before retrying
				System.gc();

				try {
					// Last try: if this fails, give up
					cropped = Bitmap.createBitmap(tempBitmap, extractX,
							extractY, extractWidth, extractHeight, m, false);
				} catch (OutOfMemoryError ex) {
					Log.w("CLONEPHONE", TAG
							+ "Couldn't extract bitmap after trying twice: giving up",
							ex);

					setResult(ImageCroppingActivity.RESULT_MEMORY_ISSUE);
					finish();

					return;
				}
			}
			try {
				File file = new File(mOutputUri.getPath());
				// Ensure the output directory exists; mkdirs failing is not checked, and would
				// surface as FileNotFoundException below.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				boolean saved = cropped
						.compress(Bitmap.CompressFormat.JPEG, 85, out);
				try {
					out.close();
				} catch (IOException e) {
					Log.w("CLONEPHONE", TAG + "close", e);
				}
				if (!saved) {
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
			} catch (FileNotFoundException e) {
				Log.e("CLONEPHONE", TAG + "Cannot create FileOutputStream", e);
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			setResult(RESULT_OK);
			finish();
		}
	};

	private final View.OnClickListener mButtonCancelOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	private void initCropZoneAndHandle() {
		if (mCircle) {
			// Both frame variants are declared in the layout; the unused one is hidden so only one
			// is visible and receives touches.
			mCropZone = findViewById(R.id.activity_snapsharer_cropzone_border_onlycircle);
			findViewById(R.id.activity_snapsharer_cropzone_border).setVisibility(View.GONE);
		} else {
			mCropZone = findViewById(R.id.activity_snapsharer_cropzone_border);
			findViewById(R.id.activity_snapsharer_cropzone_border_onlycircle).setVisibility(View.GONE);
		}

		mCropZoneLayoutParams = (FrameLayout.LayoutParams) mCropZone
				.getLayoutParams();
		mCropZone.setOnTouchListener(mCropZoneOnTouchListener);

		mHandle = (ImageView) findViewById(R.id.activity_snapsharer_handle);

		mHandleLayoutParams = (FrameLayout.LayoutParams) mHandle
				.getLayoutParams();

		mHandleWidth = mHandle.getDrawable().getIntrinsicWidth();

		mHandle.setOnTouchListener(mHandleOnTouchListener);

	}

	/**
	 * Computes where the photo is drawn, assuming it is scaled uniformly to fit inside the view
	 * and centred. Requires a laid-out view, otherwise widths are zero.
	 */
	private void initImageValues() {
		mImageWidth = mImage.getWidth();
		mImageHeight = mImage.getHeight();
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "mImageWidth=" + mImageWidth);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "mImageHeight=" + mImageHeight);

		mDrawableRatio = (double) mBitmapWidth / mBitmapHeight;
		mImageRatio = (double) mImageWidth / mImageHeight;
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "drawableRatio=" + mDrawableRatio);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "imageRatio=" + mImageRatio);

		// A relatively taller bitmap is limited by height and centred horizontally. Example:
		// bitmap 1000 by 2000 in a 600 by 800 view gives scale 0.4 and a left margin of (600 -
		// 400) / 2 = 100.
		if (mDrawableRatio < mImageRatio) {
			mScaleFactor = (double) mImageHeight / mBitmapHeight;
			mTopMargin = 0;
			mLeftMargin = (int) ((mImageWidth - mScaleFactor * mBitmapWidth) / 2.0d);
		} else {
			mScaleFactor = (double) mImageWidth / mBitmapWidth;
			mLeftMargin = 0;
			mTopMargin = (int) ((mImageHeight - mScaleFactor * mBitmapHeight) / 2.0d);
		}

		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "mScaleFactor=" + mScaleFactor);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "mTopMargin=" + mTopMargin);
		if (AppConfig.DEBUG)
			Log.d("CLONEPHONE", TAG + "mLeftMargin=" + mLeftMargin);
	}

	/**
	 * Places the frame's top-left corner at (x, y), clamped so the frame stays between the
	 * letterbox margins of the parent, then moves the handle with it.
	 */
	void moveCropZone(final int x, final int y) {
		int x_tmp = x;
		int y_tmp = y;

		if (x_tmp < mLeftMargin)
			x_tmp = mLeftMargin;
		if (y_tmp < mTopMargin)
			y_tmp = mTopMargin;

		// If moved right or bottom beyond limits, set new position
		if (x >= mParent.getWidth() - mLeftMargin
				- mCropZoneLayoutParams.width)
			x_tmp = mParent.getWidth() - mLeftMargin
					- mCropZoneLayoutParams.width - 1;

		if (y >= mParent.getHeight() - mTopMargin
				- mCropZoneLayoutParams.height)
			y_tmp = mParent.getHeight() - mTopMargin
					- mCropZoneLayoutParams.height - 1;

		mCropZoneLayoutParams.leftMargin = x_tmp;
		mCropZoneLayoutParams.topMargin = y_tmp;

		mCropZone.setLayoutParams(mCropZoneLayoutParams);

		updateHandlePosition();
	}

	/**
	 * Resizes the crop zone if it still fits inside the image bounds.
	 * 
	 * @param width
	 * @param height
	 */
	void resizeCropZone(final int width, final int height) {
		// The resize is applied only when both new edges stay strictly inside the parent less its
		// margins; otherwise it is dropped entirely rather than clamped.
		if (mCropZoneLayoutParams.leftMargin + width < mParent.getWidth()
				- mLeftMargin
				&& mCropZoneLayoutParams.topMargin + height < mParent
						.getHeight()
						- mTopMargin) {
			mCropZoneLayoutParams.width = width;
			mCropZoneLayoutParams.height = height;
			mCropZone.setLayoutParams(mCropZoneLayoutParams);
			updateHandlePosition();
		}
	}

	private void updateHandlePosition() {
		// The handle is centred on the bottom-right corner of a square frame, or 80% of the way
		// along each side for a circle, matching the factor undone in the handle's touch listener.
		if (mCircle) {
			mHandleLayoutParams.leftMargin = (int) (mCropZoneLayoutParams.leftMargin
					+ 0.8
					* mCropZoneLayoutParams.width
					- mHandleWidth / 2);
			mHandleLayoutParams.topMargin = (int) (mCropZoneLayoutParams.topMargin
					+ 0.8
					* mCropZoneLayoutParams.height
					- mHandleWidth / 2);
		} else {
			mHandleLayoutParams.leftMargin = mCropZoneLayoutParams.leftMargin
					+ mCropZoneLayoutParams.width - mHandleWidth / 2;
			mHandleLayoutParams.topMargin = mCropZoneLayoutParams.topMargin
					+ mCropZoneLayoutParams.height - mHandleWidth / 2;
		}
		mHandle.setLayoutParams(mHandleLayoutParams);
	}
}
