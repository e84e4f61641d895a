package com.dalvato.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;

/**
 * Utility class for images
 */
public class ImageTools {
	private static final String TAG = "ImageTools - ";
	
	// File types
	public static final int TYPE_BMP = 3;
	/**
	 * These values are the row indexes of MAGIC_NUMBERS that getImageType returns, so the
	 * constants and the table rows must stay in the same order.
	 */
	public static final int TYPE_PNG = 2;
	public static final int TYPE_GIF = 1;
	public static final int TYPE_JPEG = 0;
	public static final int TYPE_UNKNOWN = -1;

	public static final int BITMAP_CUSTOM_WIDTH = 54;
	public static final int BITMAP_LARGE_CUSTOM_WIDTH = 82;
	
	public static final int MASK_ROUND_RECT = 0;
	public static final int MASK_CIRCLE = 1;
	/**
	 * Selects whether the cached masks are circles or rounded rectangles.
	 */
	private static int MASK_TYPE = MASK_ROUND_RECT;

	/**
	 * Masks are cached through soft references, so the garbage collector may clear them under
	 * memory pressure. Each user rebuilds its mask when get() returns null.
	 */
	private static SoftReference<Bitmap> BITMAP_MASK_CUSTOM_REF = null;
	private static SoftReference<Bitmap> BITMAP_MASK_LARGE_CUSTOM_REF = null;
	private static SoftReference<Bitmap> BITMAP_MASK_60_REF = null;
	private static SoftReference<Bitmap> BITMAP_MASK_54_REF = null;
	private static SoftReference<Bitmap> BITMAP_MASK_128_REF = null;
	
	/** Headers for the different types of supported picture */
	private static final byte[][] MAGIC_NUMBERS = {
		{(byte)0xff, (byte)0xd8}, // jpeg
		{0x47, 0x49, 0x46}, // gif
		{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A}, // png
		{0x42, 0x4D}  // bmp
	}; 

	/**
	 * Creates a mirrored reflection of the bottom third of the bitmap, fading
	 * out, and appends it below the original image.
	 * 
	 * @param a_Bitmap
	 *            : original image
	 * @return image with its reflection
	 */
	public static Bitmap rotateImage(Bitmap a_Bitmap) {
		Bitmap image = null;
		if (a_Bitmap != null) {
			// crop bitmap: use only one third of original image
			int halfHeight = a_Bitmap.getHeight() / 3;

			// rotate
			Matrix matrix = new Matrix();
			// Mirroring horizontally and then rotating 180 degrees amounts to a vertical flip,
			// which turns the cropped strip upside down as a reflection.
			matrix.preScale(-1, 1);
			matrix.postRotate(180);

			// The strip is the bottom third of the image. For a height of 90, rows 60 to 89 are
			// taken.
			Bitmap newBitmap = Bitmap.createBitmap(a_Bitmap, 0, a_Bitmap
					.getHeight()
					- halfHeight, a_Bitmap.getWidth(), halfHeight, matrix,
					false);

			// image to apply the new bitmap
			image = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap
					.getHeight()
					+ halfHeight + 1, Bitmap.Config.ARGB_4444);

			int bmWidth = newBitmap.getWidth();
			int bmHeight = newBitmap.getHeight();

			// add transparency to face
			int[] colorsTo = new int[bmWidth * bmHeight];
			newBitmap.getPixels(colorsTo, 0, bmWidth, 0, 0, bmWidth, bmHeight);

			// alpha decrease per line
			int alphaPad = (int) (200.0f / bmHeight);
			int alpha = 200;
			int colorCount = 0;
			for (int i = 0; i < colorsTo.length; i++) {
				if (colorCount == bmWidth) {
					colorCount = 0;
					alpha = alpha - alphaPad;
				}

				// only change the alpha of non transparent pixels
				if ((colorsTo[i] & 0xFF000000) != 0) {
					// The shift binds tighter than the mask. The new alpha replaces the old one,
					// and the RGB bits are kept.
					colorsTo[i] = (alpha << 24 & 0xFF000000)
							| (colorsTo[i] & 0x00FFFFFF);
				}
				colorCount++;
			}

			newBitmap = Bitmap.createBitmap(colorsTo, bmWidth, bmHeight,
					Bitmap.Config.ARGB_4444);

			// draw to the new bitmap
			Canvas canvas = new Canvas(image);
			canvas.drawBitmap(a_Bitmap, 0.0f, 0.0f, null);
			// Drawing at height + 1 leaves one undrawn row between the image and its reflection.
			// That is why the target is one row taller.
			canvas.drawBitmap(newBitmap, 0, a_Bitmap.getHeight() + 1, null);
		}
		return image;
	}

	/**
	 * Convert a bitmap to a byte array
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap, CompressFormat format, int jpegQuality) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The quality argument is ignored by lossless formats such as PNG.
		bitmap.compress(format, jpegQuality, stream);
		return stream.toByteArray();
	}

	/**
	 * Scale down the image if too big
	 * @param a_Bitmap : bitmap to scale
	 * @param a_MaxWidth : Maximum width
	 * @param a_MaxHeight : Maximum height
	 * @return the scaled bitmap, or the source bitmap if small enough
	 */
	public static Bitmap scaleDown(Bitmap a_Bitmap, int a_MaxWidth, int a_MaxHeight)
	{
		if (a_Bitmap.getWidth() > a_MaxWidth)
			{
			// Scales down by width first, keeping the ratio. 800x600 with a maximum width of 400
			// gives a ratio of 2 and a height of 300. Height is then checked on the scaled
			// result.
			int newHeight = (int)(a_Bitmap.getHeight()/((double)a_Bitmap.getWidth()/(double)a_MaxWidth));
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "resizing image to " + a_MaxWidth + "x" + newHeight);
			a_Bitmap = Bitmap.createScaledBitmap(a_Bitmap, a_MaxWidth, newHeight, true);
			}
		if (a_Bitmap.getHeight() > a_MaxHeight)
			{
			int newWidth = (int)(a_Bitmap.getWidth()/((double)a_Bitmap.getHeight()/(double)a_MaxHeight));
			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "resizing image to " + newWidth + "x" + a_MaxHeight);
			a_Bitmap = Bitmap.createScaledBitmap(a_Bitmap, newWidth, a_MaxHeight, true);
			}
		return a_Bitmap;
	}

	/**
	 * Create a round rect bitmap from a bitmap
	 * @param a_Bitmap : source bitmap
	 * @param a_Round : round size ( 4 generally )
	 * @return the new rounded bitmap
	 */
	public static Bitmap createRoundRecBitmap(Bitmap a_Bitmap, int a_Round ) {
		
		Bitmap dest = null;
		if ( a_Bitmap != null )
		{

			Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
			
			// Rect for baseColor 
			RectF rect;
			Bitmap mask = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
			dest = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(), Bitmap.Config.RGB_565 );
			Canvas canvasD = new Canvas(dest);
			Canvas canvasM = new Canvas(mask);
			rect = new RectF( 0, 0, a_Bitmap.getWidth(), a_Bitmap.getHeight() );	
			paint.setStyle(Paint.Style.FILL);
			canvasD.drawBitmap( a_Bitmap, 0, 0, paint );

			paint.setColor(Color.BLACK);
		    canvasM.drawRoundRect(rect, a_Round, a_Round, paint);
		    // DST_IN keeps the destination scaled by the mask's alpha. The source must be drawn on
		    // dest before the mask, or there is nothing to keep.
		    paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_IN ));
			canvasD.drawBitmap( mask, 0, 0, paint );
		}
		return dest;
		
	}

	public static Bitmap createRoundRecMask(int a_Size, int a_Round )
	{
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		RectF rect = new RectF( 0, 0, a_Size, a_Size );
		Bitmap bitmap = Bitmap.createBitmap(a_Size, a_Size, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas(bitmap);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(rect, a_Round, a_Round, paint);
		return bitmap;
		
	}
	
	public static Bitmap createCircleMask(int a_Size)
	{
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		// For an odd size such as 55, the radius is 27 and the circle is centred at 27, so the
		// last row and column stay outside it.
		int radius = a_Size/2;
		Bitmap bitmap = Bitmap.createBitmap(a_Size, a_Size, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas(bitmap);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(radius, radius, radius, paint);
		return bitmap;
		
	}
	
	public static void createBitmapMaskCustom()
	{
		if (MASK_TYPE == MASK_CIRCLE )
		{
			BITMAP_MASK_CUSTOM_REF= new SoftReference<Bitmap>(createCircleMask(BITMAP_CUSTOM_WIDTH));
		}
		else
		{
			BITMAP_MASK_CUSTOM_REF= new SoftReference<Bitmap>(createRoundRecMask(BITMAP_CUSTOM_WIDTH, 4));
		}
	}
	
	public static void createLargeBitmapMaskCustom()
	{
		if (MASK_TYPE == MASK_CIRCLE )
		{
			BITMAP_MASK_LARGE_CUSTOM_REF= new SoftReference<Bitmap>(createCircleMask(BITMAP_LARGE_CUSTOM_WIDTH));
		}
		else
		{
			BITMAP_MASK_LARGE_CUSTOM_REF= new SoftReference<Bitmap>(createRoundRecMask(BITMAP_LARGE_CUSTOM_WIDTH, 4));
		}
	}
	
	public static void createBitmapMask54()
	{
		if (MASK_TYPE == MASK_CIRCLE )
		{
			BITMAP_MASK_54_REF= new SoftReference<Bitmap>(createCircleMask(54));
		}
		else
		{
			BITMAP_MASK_54_REF= new SoftReference<Bitmap>(createRoundRecMask(54, 4));
		}
	}
	public static void createBitmapMask60()
	{
		if (MASK_TYPE == MASK_CIRCLE )
		{
			BITMAP_MASK_60_REF= new SoftReference<Bitmap>(createCircleMask(60));
		}
		else
		{
			BITMAP_MASK_60_REF= new SoftReference<Bitmap>(createRoundRecMask(60, 4));
		}
	}
	
	public static void createBitmapMask128()
	{
		if (MASK_TYPE == MASK_CIRCLE )
		{
			BITMAP_MASK_128_REF= new SoftReference<Bitmap>(createCircleMask(128));
		}
		else
		{
			BITMAP_MASK_128_REF= new SoftReference<Bitmap>(createRoundRecMask(128, 6));
		}
	}
	
	/**
	 * Create a mask image from a source image ( supposed same size )
	 */
	public static Bitmap createMaskBitmap(Bitmap a_Bitmap, Bitmap a_Mask )
	{


		Bitmap dest = null;
		// Returns null if either bitmap is null.
		if ((a_Bitmap != null) && (a_Mask != null))
		{
			
			// Normalize size, made the bitmap same size as the mask
			if ( (a_Bitmap.getWidth() != a_Mask.getWidth()) || (a_Bitmap.getHeight() != a_Mask.getHeight()))
				{
				// The mask size wins, and the source is stretched to it without filtering.
				a_Bitmap = Bitmap.createScaledBitmap( a_Bitmap, a_Mask.getWidth(), a_Mask.getHeight(), false);
				}

			Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		
			dest = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(), Bitmap.Config.RGB_565 );
			Canvas canvasD = new Canvas(dest);
	
			paint.setStyle(Paint.Style.FILL);
		    canvasD.drawBitmap( a_Bitmap, 0, 0, paint );
		    // The source must already be on the canvas before the mask is drawn with DST_IN.
		    paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_IN ));
		    canvasD.drawBitmap( a_Mask, 0, 0, paint );

		}
		return dest;
		
	}
	
	/**
	 * create a custom mask ( 54x54 )
	 */
	public static Bitmap createMaskBitmapCustom(Bitmap a_Bitmap)
	{

		Bitmap dest = null;
		if (a_Bitmap != null)
		{
			// Normalize size, made the bitmap same size as the mask
			Bitmap bitmapTmp;
			if ((a_Bitmap.getWidth() != BITMAP_CUSTOM_WIDTH) || (a_Bitmap.getHeight() != BITMAP_CUSTOM_WIDTH))
				{
				bitmapTmp = Bitmap.createScaledBitmap( a_Bitmap, BITMAP_CUSTOM_WIDTH, BITMAP_CUSTOM_WIDTH, false);
				}
			else
				{
				bitmapTmp = a_Bitmap;
				}
			
			Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		
			dest = Bitmap.createBitmap(BITMAP_CUSTOM_WIDTH, BITMAP_CUSTOM_WIDTH, Bitmap.Config.RGB_565 );
			Canvas canvasD = new Canvas(dest);

			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + " createMaskBitmapCustom, width = " + canvasD.getWidth() + ", height = " +  canvasD.getHeight());
			
			paint.setStyle(Paint.Style.FILL);
		    canvasD.drawBitmap( bitmapTmp, 0, 0, paint );
		    // When the input is already BITMAP_CUSTOM_WIDTH square, bitmapTmp is the caller's
		    // bitmap, so the caller's bitmap is recycled here and must not be used afterwards.
		    if (bitmapTmp!=null) bitmapTmp.recycle();
		    paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_IN ));
			// The cached mask is rebuilt when it was never made or the soft reference has been
			// cleared.
			Bitmap mask = (BITMAP_MASK_CUSTOM_REF == null) ? null : BITMAP_MASK_CUSTOM_REF.get();
			while (mask == null) { createBitmapMaskCustom(); mask = BITMAP_MASK_CUSTOM_REF.get(); }
		    
		    canvasD.drawBitmap( mask, 0, 0, paint );

		}
		return dest;
		
	}

	/**
	 * create a large custom mask ( 82x82 )
	 */
	public static Bitmap createMaskLargeBitmapCustom(Bitmap a_Bitmap)
	{

		Bitmap dest = null;
		if (a_Bitmap != null)
		{
			// Normalize size, made the bitmap same size as the mask
			Bitmap bitmapTmp;
			if ((a_Bitmap.getWidth() != BITMAP_LARGE_CUSTOM_WIDTH) || (a_Bitmap.getHeight() != BITMAP_LARGE_CUSTOM_WIDTH))
				{
				bitmapTmp = Bitmap.createScaledBitmap( a_Bitmap, BITMAP_LARGE_CUSTOM_WIDTH, BITMAP_LARGE_CUSTOM_WIDTH, false);
				}
			else
				{
				bitmapTmp = a_Bitmap;
				}
			
			Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		
			dest = Bitmap.createBitmap(BITMAP_LARGE_CUSTOM_WIDTH, BITMAP_LARGE_CUSTOM_WIDTH, Bitmap.Config.RGB_565 );
			Canvas canvasD = new Canvas(dest);

			if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + " createMaskLargeBitmapCustom, width = " + canvasD.getWidth() + ", height = " +  canvasD.getHeight());
			
			paint.setStyle(Paint.Style.FILL);
		    canvasD.drawBitmap( bitmapTmp, 0, 0, paint );
		    // When the input is already BITMAP_LARGE_CUSTOM_WIDTH square, this recycles the
		    // caller's bitmap, so the caller must not use it afterwards.
		    if (bitmapTmp!=null) bitmapTmp.recycle();
		    paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_IN ));
			Bitmap mask = (BITMAP_MASK_LARGE_CUSTOM_REF == null) ? null : BITMAP_MASK_LARGE_CUSTOM_REF.get();
			while (mask == null) { createLargeBitmapMaskCustom(); mask = BITMAP_MASK_LARGE_CUSTOM_REF.get(); }
		    
		    canvasD.drawBitmap( mask, 0, 0, paint );

		}
		return dest;
		
	}
	
	/**
	 * create a custom mask ( 60x60 )
	 */
	public static Bitmap createMaskBitmap60(Bitmap a_Bitmap)
	{

		Bitmap dest = null;
		if (a_Bitmap != null)
		{
			// Normalize size, made the bitmap same size as the mask
			if ((a_Bitmap.getWidth() != 60) || (a_Bitmap.getHeight() != 60))
				a_Bitmap = Bitmap.createScaledBitmap( a_Bitmap, 60, 60, false);

			
			Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		
			dest = Bitmap.createBitmap(a_Bitmap.getWidth(), a_Bitmap.getHeight(), Bitmap.Config.RGB_565 );
			Canvas canvasD = new Canvas(dest);

			
			paint.setStyle(Paint.Style.FILL);
		    canvasD.drawBitmap( a_Bitmap, 0, 0, paint );
		    paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_IN ));
			Bitmap mask = (BITMAP_MASK_60_REF == null) ? null : BITMAP_MASK_60_REF.get();
			while (mask == null) { createBitmapMask60(); mask = BITMAP_MASK_60_REF.get(); }
		    
		    canvasD.drawBitmap( mask, 0, 0, paint );

		}
		return dest;
		
	}

	public static Bitmap createMaskBitmap54(Bitmap a_Bitmap)
	{

		Bitmap dest = null;
		if (a_Bitmap != null)
		{
			// Normalize size, made the bitmap same size as the mask
			if ((a_Bitmap.getWidth() != 54) || (a_Bitmap.getHeight() != 54))
				a_Bitmap = Bitmap.createScaledBitmap( a_Bitmap, 54, 54, false);

			
			Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		
			dest = Bitmap.createBitmap( a_Bitmap.getWidth(), a_Bitmap.getHeight(), Bitmap.Config.RGB_565 );
			Canvas canvasD = new Canvas(dest);

			
			paint.setStyle(Paint.Style.FILL);
		    canvasD.drawBitmap( a_Bitmap, 0, 0, paint );
		    paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_IN ));
			Bitmap mask = (BITMAP_MASK_54_REF == null) ? null : BITMAP_MASK_54_REF.get();
			while (mask == null) { createBitmapMask54(); mask = BITMAP_MASK_54_REF.get(); }
		    
		    canvasD.drawBitmap( mask, 0, 0, paint );

		}
		return dest;
		
	}
	/**
	 * create a custom mask ( 128x128 )
	 */
	public static Bitmap createMaskBitmap128(Bitmap a_Bitmap)
	{

		Bitmap dest = null;
		if (a_Bitmap != null)
		{
			// Normalize size, made the bitmap same size as the mask
			Bitmap bitmapTmp;

			if ((a_Bitmap.getWidth() != 128) || (a_Bitmap.getHeight() != 128))
				bitmapTmp = Bitmap.createScaledBitmap( a_Bitmap, 128, 128, false);
			else
				bitmapTmp = a_Bitmap;
			
			Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		
			dest = Bitmap.createBitmap(bitmapTmp.getWidth(), bitmapTmp.getHeight(), Bitmap.Config.RGB_565 );
			Canvas canvasD = new Canvas(dest);

			
			paint.setStyle(Paint.Style.FILL);
		    canvasD.drawBitmap( bitmapTmp, 0, 0, paint );
		    paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_IN ));
			Bitmap mask = (BITMAP_MASK_128_REF == null) ? null : BITMAP_MASK_128_REF.get();
			while (mask == null) { createBitmapMask128(); mask = BITMAP_MASK_128_REF.get(); }
		    
		    canvasD.drawBitmap( mask, 0, 0, paint );

		}
		return dest;
		
	}


	/**
	 * The whole compressed image is held in memory before the stream is returned.
	 */
	public static InputStream bitmapToInputStream(Bitmap bitmap, CompressFormat format, int jpegQuality) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(format, jpegQuality, stream);
		return new ByteArrayInputStream(stream.toByteArray());
	}

	
	/**
	 * compatiblity between android 1.5 and 1.6 creation of bitmapDrawable are
	 * different the present methode embody the difference in Bitmapfactory
	 * 
	 * @param a_Context
	 *            take intial context :
	 * @param a_Bitmap
	 *            : Bitmap
	 * @return a BiMapDrawable
	 */
	public static BitmapDrawable createBitmapDrawable(Context a_Context, Bitmap a_Bitmap) {
		Constructor<BitmapDrawable> c;
		BitmapDrawable bd;
		try {
			// Above SDK 3 the constructor that takes Resources is used, so the drawable gets the
			// context's density. Any reflection failure yields null.
			if (VersionTools.getSdkVersion() > 3) {
				c = BitmapDrawable.class
				.getConstructor(new Class[] { Resources.class, Bitmap.class });
				bd = c.newInstance(new Object[] { a_Context.getResources(),
						a_Bitmap });
			} else {
				c = BitmapDrawable.class
				.getConstructor(new Class[] { Bitmap.class });
				bd = c.newInstance(new Object[] { a_Bitmap });
			}
		} catch (Exception e) {
			Log.e("CLONEPHONE", TAG + "createBitmapDrawable exception" + e);
			bd = null;
		}
		return bd;
	}

	/**
	 * 	Try to decode a bitmap stream
	 * 
	 * @param inputStream : stream to decode
	 * @return bitmap or null if failed
	 * @throws OutOfMemoryError if it was not possible to create the bitmap
	 */
	public static Bitmap retryDecodeStream(InputStream inputStream) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		Bitmap tmpBitmap = null;
		boolean bDone = false;
		
		// The 1024 read limit lets a retry rewind only if the decoder read no more than 1024
		// bytes. If reset fails, the failure is logged and the loop retries from the stream's
		// current position.
		if (inputStream.markSupported())
			inputStream.mark(1024);
		
		while (!bDone) {
			try {
				tmpBitmap = BitmapFactory.decodeStream(inputStream, null, opts);
				// decodeStream returns null for undecodable data instead of throwing, so that also
				// ends the loop with null.
				bDone = true;
				
			} catch (OutOfMemoryError o) {
				// inSampleSize runs from 1 to 10, so there are at most ten decode attempts before
				// the error is rethrown. The decoder rounds sample sizes down to a power of two,
				// so 3 decodes like 2.
				if (opts.inSampleSize == 10) {
					Log.e("CLONEPHONE", TAG + "Too many tries, giving up", o);
					throw o;
				}
				System.gc();
				System.runFinalization();
				System.gc();
				
				opts.inSampleSize += 1;
				Log.w("CLONEPHONE", TAG + "Image is too big, trying with opts.inSampleSize=" + opts.inSampleSize, o);
				
				if (inputStream.markSupported())
					try {
					inputStream.reset();
					} catch (IOException io)	{
						Log.w("CLONEPHONE", TAG + "Couldn't reset inputstream", io);
					}
				else 
					{
					Log.e("CLONEPHONE", TAG + "Mark is not supported for this inpustream, cannot retry: giving up");
					tmpBitmap = null;
					bDone = true;
					}
			}
		}
		return tmpBitmap;
	}
	
	/**
	 * 	Try to decode a bitmap file
	 * 
	 * @param file : path of the file to decode
	 * @return bitmap or null if failed
	 * @throws OutOfMemoryError if it was not possible to create the bitmap
	 */
	public static Bitmap retryDecodeFile(String file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		Bitmap tmpBitmap = null;
		boolean bDone = false;
		
		
		while (!bDone) {
			try {
				tmpBitmap = BitmapFactory.decodeFile(file, opts);
				bDone = true;
				
			} catch (OutOfMemoryError o) {
				if (opts.inSampleSize == 10) {
					Log.e("CLONEPHONE", TAG + "Too many tries, giving up", o);
					throw o;
				}
				System.gc();
				System.runFinalization();
				System.gc();
				
				opts.inSampleSize += 1;
				Log.w("CLONEPHONE", TAG + "Image is too big, trying with opts.inSampleSize=" + opts.inSampleSize, o);
				
			}
		}
		return tmpBitmap;
	}
	
	/**
	 * 	Try to decode a bitmap byte array
	 * 
	 * @param data : byte array to decode
	 * 
	 * @param offset
	 * @param length
	 * @return bitmap or null if failed
	 * @throws OutOfMemoryError if it was not possible to create the bitmap
	 */
	public static Bitmap retryDecodeByteArray(byte[] data, int offset, int length) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		Bitmap tmpBitmap = null;
		boolean bDone = false;
		
		
		while (!bDone) {
			try {
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "retryDecodeByteArray length " + length);
				tmpBitmap = BitmapFactory.decodeByteArray(data, offset, length, opts);
				bDone = true;
				
			} catch (OutOfMemoryError o) {
				Log.e("CLONEPHONE", TAG + "Out of Memory, giving up opts.inSampleSize " + opts.inSampleSize, o);
				if (opts.inSampleSize == 10) {
					Log.e("CLONEPHONE", TAG + "Too many tries, giving up", o);
					throw o;
				}
				System.gc();
				System.runFinalization();
				System.gc();
				
				opts.inSampleSize += 1;

				Log.w("CLONEPHONE", TAG + "Image is too big, trying with opts.inSampleSize=" + opts.inSampleSize, o);
				
			}
		}
		return tmpBitmap;
	}
	
	/**
	 * 	Decode a bitmap inputstream.
	 * 
	 * @param contentResolver : Will be used to open the inputstream from the given Uri
	 * @param uri : Uri that points to the stream containing the image
	 * @return bitmap
	 * @throws OutOfMemoryError if it was not possible to create the bitmap
	 * @throws FileNotFoundException if the Uri is not valid
	 */
	public static Bitmap retryDecodeUri(ContentResolver contentResolver, Uri uri) throws FileNotFoundException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		Bitmap tmpBitmap = null;
		boolean bDone = false;
		
		
		while (!bDone) {
			try {
				// A fresh stream is opened on every attempt, so no mark or reset is needed here.
				InputStream in = contentResolver.openInputStream(uri);
				try {
					tmpBitmap = BitmapFactory.decodeStream(in, null, opts);
				} finally {
					if (in != null) try { in.close(); } catch (IOException io) { }
				}
				bDone = true;
				
			} catch (OutOfMemoryError o) {
				if (opts.inSampleSize == 10) {
					Log.e("CLONEPHONE", TAG + "Too many tries, giving up", o);
					throw o;
				}
				
				System.gc();
				System.runFinalization();
				System.gc();
				
				opts.inSampleSize += 1;
				Log.w("CLONEPHONE", TAG + "Image is too big, trying with opts.inSampleSize=" + opts.inSampleSize, o);
				
			}
		}
		return tmpBitmap;
	}

	/**
	 * Determine the type of image based on its magic number
	 */
	public static int getImageType(byte[] a_Data) {
		// Data of 10 bytes or fewer always gives TYPE_UNKNOWN, even if a header matches. The
		// longest signature is 8 bytes, so a_Data[j] stays in range.
		if (a_Data != null && a_Data.length > 10) {
			for (int i=0; i < MAGIC_NUMBERS.length; i++) {
				boolean found = true;
				for (int j=0; j < MAGIC_NUMBERS[i].length && found; j++) {
					if (a_Data[j] != MAGIC_NUMBERS[i][j]) {
						found = false;
					} 
				}
				if (found) {
					// The row index is the result, so TYPE_JPEG is 0, TYPE_GIF is 1, TYPE_PNG is 2
					// and TYPE_BMP is 3.
					return i;
				}
			}
		}
		
		return -1;
	}

	public static byte[] convertToJpg(byte[] a_Data) {
		// a_Data must not be null. The result is JPEG at quality 85, or null if the data cannot be
		// decoded.
		Bitmap tmpBitmap = ImageTools.retryDecodeByteArray(a_Data, 0, a_Data.length);
		if (tmpBitmap != null)
		{
			return bitmapToByteArray(tmpBitmap, CompressFormat.JPEG, 85);
		}
		else
			return null;

	}
	
	/**
	 * Convert a drawable to a bitmap
	 * @param sprite
	 * @param bitmapConfig
	 * @return a bitmap that contains the drawable
	 */
	public static Bitmap drawableToBitmap
	    (Drawable sprite, Bitmap.Config bitmapConfig) {

	    // Drawables with no intrinsic size report -1, which createBitmap rejects, so the sprite
	    // must have an intrinsic width and height.
	    int width = sprite.getIntrinsicWidth();
	    int height = sprite.getIntrinsicHeight();

	    Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
	    Canvas canvas = new Canvas(bitmap);
	    sprite.setBounds(0, 0, width, height);
	    sprite.draw(canvas);

	    return bitmap;
	}
	
	/**
	 * Convert a drawable to a bitmap with 32bpp
	 * @param sprite
	 * @return a bitmap that contains the drawable
	 */
	public static Bitmap drawableToBitmap
		(Drawable sprite) {
		return drawableToBitmap (sprite, Config.ARGB_8888);
	}

	
	/**
	 * put a bitmap (overlay) at center of another one (case a smaller is put on a bigger bitmap)
	 * @param bitmap 
	 * @param overlay
	 */
	public static void putOverlay( Bitmap bitmap, Bitmap overlay ) {
		// An overlay of 60 on a bitmap of 100 gives an offset of 20. A larger overlay gets a
		// negative offset and is cropped evenly on both sides.
		int left = (bitmap.getWidth() - overlay.getWidth()) / 2; //left position
		int top = (bitmap.getHeight() - overlay.getHeight()) / 2; //top position
		// The target bitmap is drawn into in place, so it must be mutable.
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(overlay, left, top, paint);
	}
	
	/**
	 * Create a bitmap for display of pre-set width and height.
	 * The image is scaled, keeping its ratio, to fit in the bitmap and is placed in the middle of it;
	 * the rest of the bitmap is filled up with black pixels.
	 * So, there is no distortion in the scaling
	 * @param a_bitmap : image to be displayed
	 * @param a_width
	 * @param a_height
	 * @return a bitmap of the given size containing a resized version of the given bitmap
	 */
	public static Bitmap createSizedBitmap(Bitmap a_bitmap, int a_width, int a_height) {
		Bitmap bitmap = null;
		
		boolean bIsLoaded = false;
		int cErrors = 0;
		while (!bIsLoaded) {
			try
			{
				int bw = a_bitmap.getWidth();
				int bh = a_bitmap.getHeight();
				double bf = (double)bw / (double)bh;
				int width = a_width;
				// Fits the image by width first and then by height if needed. 400x300 into 200x200
				// gives 200x150 with top 25. 300x400 into 200x200 gives a height of 266, which is
				// too tall, so the size becomes 150x200 with left 25.
				int height = (int)(a_width / bf);
				
				if (height > a_height) {
					width = (int)(width * ((double)a_height/ (double)height));
					height = a_height;
				}
				
				Bitmap b2 = Bitmap.createScaledBitmap(a_bitmap, width, height, true);
				bitmap = Bitmap.createBitmap(a_width, a_height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				
				//clear previous image
				canvas.drawColor(Color.BLACK);
				
				int left = (a_width - width) / 2; //left position
				int top = (a_height - height) / 2; //top position
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				canvas.drawBitmap(b2, left, top, paint);
				b2.recycle();
				bIsLoaded = true;
			} catch (OutOfMemoryError e)
			{
				// Gives three attempts in total: cErrors is 0, then 1, then 2, and the third
				// failure is rethrown.
				if (cErrors == 2) {
					Log.e("CLONEPHONE", TAG + "Too many tries, giving up", e);
					throw e;
				} else {
					cErrors += 1;
					System.gc();
					System.runFinalization();
					System.gc();
				}
			}
		}
		return bitmap;
	}
	
	
	/**
	 * resize the image
	 * 	
	 * @param a_InputStream raw data of the input stream
	 * @param newHeight  		max height output
	 * @param newWidth	  		max width outpu
	 * @param a_bLargestImage	If true is the largst image that is won't be reduce to fit in the frame. The final size will have an modified width or height
	 * @return the resized data
	 */
	public static byte[] getResizedData(InputStream a_InputStream, 
			float newHeight,
			float newWidth, 
			boolean a_bLargestImage,
			boolean a_bReduceOnly
			) 
	{
		byte[] data = null;
		
		if ( a_InputStream != null )
		{

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			// Decodes at full size with no out-of-memory retry. Returns null if the stream is
			// null, the data cannot be decoded or the resize yields nothing.
			Bitmap bm = BitmapFactory.decodeStream(a_InputStream, null, opts);
			if ( bm!= null)
			{
				bm = getResizedBitmap( bm, newHeight, newWidth,  a_bLargestImage, a_bReduceOnly);
				if ( bm!= null)
					data = ImageTools.bitmapToByteArray( bm, CompressFormat.JPEG, 85);
			}
		}
		return data;
	}
	/**
	 * resize the image
	 * 	
	 * @param a_InputStream raw data of the input stream 
	 * @param newHeight  		max height output
	 * @param newWidth	  		max width outpu
	 * @param a_Ouput	  		stream output
	 * @param a_bLargestImage	If true is the largst image that is won't be reduce to fit in the frame. The final size will have an modified width or height
	 * @return true if the resized image was written to the output
	 */
	public static boolean resizeBitmap( InputStream a_InputStream, 
			float newHeight,
			float newWidth, 
			OutputStream a_Ouput, 
			boolean a_bLargestImage,
			boolean a_bReduceOnly
			) 
	{
		if ( a_InputStream != null )
		{
			Bitmap bm = BitmapFactory.decodeStream(a_InputStream, null, null);

			if ( bm!= null)
			{
				bm = getResizedBitmap( bm, newHeight, newWidth,  a_bLargestImage, a_bReduceOnly);
				if ( bm!= null)
				{
					// The result is always JPEG at quality 85. Neither stream is closed by this
					// method.
					bm.compress(CompressFormat.JPEG, 85, a_Ouput);
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Resize taking in account the ratio
	 * 
	 * @param bm	Bitmap to resize
	 * @param newHeight  		max height output
	 * @param newWidth	  		max width outpu
	 * @param a_bLargestImage	If true is the largst image that is won't be reduce to fit in the frame. The final size will have an modified width or height
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, float newHeight, float newWidth, boolean a_bLargestImage,
			boolean a_bReduceOnly) {
		Bitmap bRet = null;
		if (bm != null) {
			
			int sourceWidth = bm.getWidth();
			int sourceHeight = bm.getHeight();
			if (a_bReduceOnly && newWidth >= sourceWidth && newHeight >= sourceHeight) {
				if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "getResizedBitmap: Source " + sourceWidth + " X " + sourceHeight + ", Dest " + newWidth + " X " + newHeight 
						+ " => don't resize because reduce only");
				// The same instance is returned unscaled, so a caller that recycles the source
				// also invalidates the result.
				bRet = bm;
			} else if ( newWidth == 0 || newHeight == 0 ) {
				Log.e("CLONEPHONE", TAG + "getResizedBitmap: invalid destination size");
			} else {
				
				// Adjust ratio between the image and the frame 
				float percentW = ( (float) sourceWidth / (float) newWidth );
				float percentH = ( (float) sourceHeight / (float) newHeight );

				// Depend of the value of a_bLargestImage we use the larger or smaller ratio ( and of course the opposite for the other )
				float percent;
				// percentW and percentH are source-to-frame ratios. For 800x600 into 400x400 they
				// are 2 and 1.5. The max gives 400x300, which fits inside the frame. The min gives
				// 533x400, which fills the frame and overflows its width.
				if ( a_bLargestImage)
					percent =  Math.min( percentW, percentH );
				else
					percent =  Math.max( percentW, percentH );
				int destWidth = (int) ((float) sourceWidth / percent);
				int destHeight = (int) ((float) sourceHeight / percent);
				if (AppConfig.DEBUG) Log.v("CLONEPHONE", TAG + "getResizedBitmap: Source " + sourceWidth + " X " + sourceHeight + ", Dest " + destWidth + " X " + destHeight + " => resize");

				bRet = Bitmap.createScaledBitmap( bm, destWidth, destHeight, false );
			}
		} else {
			Log.e("CLONEPHONE", TAG + "getResizedBitmap: invalid bitmap");
		}
		return bRet;
	}

}
