package com.dalvato.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Reads and writes contact photos as fields of kind 256 through ContactAccess.
 */
public class ContactPhotoTools {
	/**
	 * Debug TAG 
	 */
	private static final String TAG = "ContactPhotoTools - ";

	/**
	 * Thumbnails are scaled to exactly 60 by 60, so the source aspect ratio is not kept.
	 */
	protected static final int PHOTO_SMALL_WIDTH = 60;
	protected static final int PHOTO_SMALL_HEIGHT = 60;

	/**
	 * The raw contact id comes from the handle resolved for a_i64PersonId; a_Bytes is stored as
	 * the field blob unchanged.
	 */
	public static void setContactPhoto(Context a_Context, ContactAccess a_ContactAccess, long a_i64PersonId, byte[] a_Bytes) {

		ContactField cField = new ContactField();

		// photo field kind
		cField.Kind = 256;

		ContactHandle cHandle = ContactAccessFactory.create( a_Context , a_i64PersonId);
		cField.RawContactId = cHandle.RawContactId;

		cField.Blob = a_Bytes;

		a_ContactAccess.updateFirstField( cField ); 

	}


	public static Bitmap getDefaultPhoto(Context a_Context, boolean a_Large)
	{
		// a_Large picks the full default image, otherwise the thumbnail.
		return a_Large ? getDefaultPhotoMan(a_Context) : getDefaultPhotoManThumbnail(a_Context);
	}

	public static Bitmap getDefaultPhotoManThumbnail(Context a_Context)
	{
		InputStream inputStream = a_Context.getResources().openRawResource( AppResProxy.drawable.avatar_default_man_thumbnail );
		return BitmapFactory.decodeStream(inputStream);
	}

	public static Bitmap getDefaultPhotoMan(Context a_Context)
	{
		InputStream inputStream = a_Context.getResources().openRawResource( AppResProxy.drawable.avatar_default_man );
		return BitmapFactory.decodeStream(inputStream);
	}

	@Deprecated
	private static Bitmap loadPhoto(Context a_Context, Uri a_ContactUri, boolean a_Large, boolean a_NullIfEmpty)
	{
		// A missing photo yields null when a_NullIfEmpty is true, else the default image.
		Bitmap contactImage = loadPhotoCustom(a_Context, a_ContactUri, a_Large);

		if (contactImage == null)
		{
			if (a_NullIfEmpty == true)
				contactImage = null;
			else
				contactImage = getDefaultPhoto(a_Context, a_Large);
		}
		return contactImage;
	}

	private static Bitmap loadPhoto(Context a_Context, ContactHandle a_ContactHandle, boolean a_Large, boolean a_NullIfEmpty)
	{
		// Same fallback as the Uri overload: null when a_NullIfEmpty is true, else the default
		// image.
		Bitmap contactImage = loadPhotoCustom(a_Context, a_ContactHandle, a_Large);

		if (contactImage == null)
		{
			if (a_NullIfEmpty == true)
				contactImage = null;
			else
				contactImage = getDefaultPhoto(a_Context, a_Large);
		}
		return contactImage;
	}

	/**
	 * Loads the contact photo of the specified contact uri and returns it as a {@link Bitmap}
	 * from our custom contact provider
	 * 
	 * @param a_ContactUri the uri of the contact owning the photo
	 * @return A {@link Bitmap} of the contact image or null if not present
	 */
	@Deprecated
	private static Bitmap loadPhotoCustom(Context a_Context, Uri a_ContactUri, boolean a_Large)
	{
		Bitmap contactImage = null;

		ContactAccess cAccess = ContactAccessFactory.create(a_Context);
		// The contact id is parsed from the last path segment of the uri; a segment that is not a
		// number makes Long.valueOf throw NumberFormatException.
		ContactFieldsIterator qC = cAccess.getFields( ContactAccessFactory.create(Long.valueOf( a_ContactUri.getLastPathSegment() ) ), 256L);

		if (qC != null)
		{
			ContactField cField = qC.next();

			// Fields are skipped until one of kind 256 is found; the first such field is the one
			// used.
			while (cField != null && 256 != cField.Kind)
			{
				cField = qC.next();
			}

			// if the contact picture blob exists
			if (cField != null && cField.Blob != null) 
			{
				// decode it into a bitmap
				InputStream is = new ByteArrayInputStream( cField.Blob );
				Bitmap bm = BitmapFactory.decodeStream(is);

				if (bm != null) 
				{
					if ( a_Large == true )
					{
						contactImage = bm;
					}
					else
					{
						// Scaling is done without filtering.
						contactImage = Bitmap.createScaledBitmap(bm, PHOTO_SMALL_WIDTH, PHOTO_SMALL_HEIGHT, false);
					}
				} 
			}
			qC.close();
		} 

		return contactImage;
	}

	/**
	 * Loads the contact photo of the specified contact handle and returns it as a {@link Bitmap}
	 * from our custom contact provider
	 * 
	 * @param a_ContactHandle the handle of the contact owning the photo
	 * @return A {@link Bitmap} of the contact image or null if not present
	 */
	private static Bitmap loadPhotoCustom(Context a_Context, ContactHandle a_ContactHandle, boolean a_Large)
	{
		Bitmap contactImage = null;

		ContactAccess cAccess = ContactAccessFactory.create(a_Context);
		ContactFieldsIterator qC = cAccess.getFields( a_ContactHandle , 256L);

		if (qC != null)
		{
			ContactField cField = qC.next();

			while (cField != null && 256 != cField.Kind)
			{
				cField = qC.next();
			}

			// Unlike the Uri overload, an OutOfMemoryError while decoding or scaling is caught
			// here and the call yields null; the iterator is closed either way.
			try
			{
				// if the contact picture blob exists
				if (cField != null && cField.Blob != null) 
				{
					// decode it into a bitmap
					InputStream is = new ByteArrayInputStream( cField.Blob );
					Bitmap bm = BitmapFactory.decodeStream(is);

					if (bm != null) 
					{
						if ( a_Large == true )
						{
							contactImage = bm;
						}
						else
						{
							contactImage = Bitmap.createScaledBitmap(bm, PHOTO_SMALL_WIDTH, PHOTO_SMALL_HEIGHT, false);
						}
					} 
				}
			}
			catch (OutOfMemoryError e) 
			{
				if (AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "OutOfMemoryError can not decode contact photo", e);
			}
			finally
			{
				qC.close();
			}
		} 

		return contactImage;
	}

	/**
	 * Loads the contact photo of the specified contact uri and returns it as a {@link Bitmap}
	 * It will go look up in our provider
	 * Make it synchronized to make sure loadPhoto doesn't run on several threads at once.
	 * 
	 * @param a_ContactUri the uri of the contact owning the photo
	 * @return A {@link Bitmap} of the contact image, or the default image (or null if a_NullIfEmpty) if not found
	 */
	@Deprecated
	public synchronized static Bitmap getPhoto(Context a_Context, Uri a_ContactUri, boolean a_bbig, boolean a_NullIfEmpty)
	{
		return loadPhoto(a_Context, a_ContactUri, a_bbig, a_NullIfEmpty);
	}

	public synchronized static Bitmap getPhoto(Context a_Context, ContactHandle a_ContactHandle, boolean a_bbig, boolean a_NullIfEmpty)
	{
		return loadPhoto(a_Context, a_ContactHandle, a_bbig, a_NullIfEmpty);
	}

	public static byte[] getContactPhotoAsByteArray(Context a_Context, ContactAccess a_ContactAccess, long a_i64PersonId) {
		return getContactPhotoAsByteArray( a_ContactAccess , ContactAccessFactory.create( a_Context ,  a_i64PersonId) );
	}

	/**
	 * Returns the blob of the first field of kind 256, or null when the contact has none.
	 */
	public static byte[] getContactPhotoAsByteArray(ContactAccess a_ContactAccess, ContactHandle a_Handle) {

		byte[] pic = null;
		ContactFieldsIterator cfi = a_ContactAccess.getAllFields( a_Handle , 256L, null);

		try {

			if( cfi.hasNext() ) 
			{
				ContactField cField = cfi.next();
				pic = cField.Blob;

			} // else the contact does not contain an image, leave pic null


		} finally {
			if( cfi != null ) 
				cfi.close();
		}

		return pic;
	}


	/**
	 * a_Options is passed straight to the decoder. The result is null when no photo data exists or
	 * the bytes cannot be decoded.
	 */
	public static Bitmap getContactPhotoAsBitmapFromPhotoId(ContactAccess a_ContactAccess, long a_i64PhotoId, BitmapFactory.Options a_Options) {

		Bitmap photobm = null;

		byte[] photo = a_ContactAccess.getPhotoData(a_i64PhotoId);
		if( photo != null ) 
		{
			photobm = BitmapFactory.decodeByteArray(photo, 0 , photo.length , a_Options );
		} // else the contact does not contain an image, leave photobm null


		return photobm;
	}
	
	
}
