package com.dalvato.sync.client.engine.encoder.file;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.media.connector.file.IUploadEvent;
import com.dalvato.sync.client.media.connector.file.TFileId;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.VersionTools;

import java.util.Map;

/**
 * Stores the parameters used to search files in the device filesystem
 */
public class TFileParams extends TConnectorParameters {	
	private static final String TAG = "TFileParams - ";
	
	/**
	 * TYPE_MUSIC, TYPE_VIDEO and TYPE_PHOTO are single bits (1, 2 and 4). The combined types are
	 * their OR, e.g. TYPE_PHOTO_VIDEO = 4 | 2 = 6 and TYPE_ALL = 7. getExtensions tests these
	 * bits, so any new type must keep this layout.
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_MUSIC = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_MUSIC_VIDEO = 3;
	public static final int TYPE_PHOTO = 4;
	public static final int TYPE_MUSIC_PHOTO = 5;
	public static final int TYPE_PHOTO_VIDEO = 6;
	public static final int TYPE_ALL = 7;
	public static final int TYPE_COUNT = 3;
	
	/**
	 * Passing this value as the refresh date makes the constructor read the date from preferences
	 * instead of storing the value.
	 */
	public static final int DEFAULT_REFRESH_SYNC_DATE = -1;

	public int MediaType;
	public TFileId[] ItemIds;
	public String[] FileGuids;
	public boolean ExcludeFiles;
	public String FolderGuid;
	public String OwnerUid;

	public long SizeMax;
	public long TotalSizeMax;
	public long RefreshSyncDate;
	public String DirectoryName;

	public String[] ExtParams;	// Extensions parameters
	public IUploadEvent EventHandler;
	
	public TFileParams(Object a_Context, int a_Type, TFileId[] a_ItemIds, String a_FolderGuid, String a_OwnerUid, IUploadEvent a_Handler, Map a_strParams, long a_RefreshSyncDate) {
		this(a_Context, a_Type, a_ItemIds, null, false, a_FolderGuid, a_OwnerUid, a_strParams, 0, a_RefreshSyncDate, null, a_Handler);
	}

	/**
	 * This overload passes 0 as the refresh date, so preferences are never read for it.
	 */
	public TFileParams(Object a_Context, int a_Type, TFileId[] a_ItemIds, String a_FolderGuid, IUploadEvent a_Handler, Map a_strParams) {
		this(a_Context, a_Type, a_ItemIds, null, false, a_FolderGuid, null, a_strParams, 0, 0, null, a_Handler);
	}
	
	public TFileParams(Object a_Context, int a_Type, String a_FolderGuid, String a_OwnerUid, Map a_strParams, long a_SizeMax, long a_RefreshSyncDate, String a_DirectoryName) {
		this(a_Context, a_Type, null, null, false, a_FolderGuid, a_OwnerUid, a_strParams, a_SizeMax, a_RefreshSyncDate, a_DirectoryName, null);
	}

	public TFileParams(Object a_Context, int a_Type, String[] a_FileGuids, boolean a_ExcludeFiles, Map a_strParams, long a_SizeMax) {
		this(a_Context, a_Type, null, a_FileGuids, a_ExcludeFiles, null, null, a_strParams, a_SizeMax, 0, null, null);
	}

	public TFileParams(Object a_Context, String a_FolderGuid, String a_DirectoryName, Map a_strParams, long a_RefreshSyncDate) {
		this(a_Context, 0, null, null, false, a_FolderGuid, null, a_strParams, 0, a_RefreshSyncDate, a_DirectoryName, null);
	}

	// @param a_strParams if equals to null, so prefs is not used
	public TFileParams(Object a_Context, String a_FolderGuid, String a_DirectoryName, Map a_strParams) {
		this(a_Context, 0, null, null, false, a_FolderGuid, null, a_strParams, 0, 0, a_DirectoryName, null);
	}

	public TFileParams(Object a_Context, int a_Type, String[] a_FileGuids, boolean a_ExcludeFiles, String a_FolderGuid, String a_OwnerUid,
			Map a_strParams, long a_SizeMax, long a_RefreshSyncDate, String a_DirectoryName) {
		this(a_Context, a_Type, null, a_FileGuids, a_ExcludeFiles, a_FolderGuid, a_OwnerUid, a_strParams, a_SizeMax, a_RefreshSyncDate, a_DirectoryName, null);
	}

	/**
	 *
	 * @param a_DirectoryName client storage datastore path
	 * @param a_strParams
	 *            If a_params is null, user preferences are not taken into
	 *            account.
	 */
	private TFileParams(Object a_Context, int a_Type, TFileId[] a_ItemIds, String[] a_FileGuids, boolean a_ExcludeFiles,
			String a_FolderGuid, String a_OwnerUid, Map a_strParams, long a_SizeMax, long a_RefreshSyncDate, String a_DirectoryName,
			IUploadEvent a_Handler) {
		// Must run first: setRefreshSyncDate below reads mContext, which the base class holds.
		super(a_Context, a_strParams);

		MediaType = a_Type;
		ItemIds = a_ItemIds;
		FileGuids = a_FileGuids;
		ExcludeFiles = a_ExcludeFiles;
		FolderGuid = a_FolderGuid;
		OwnerUid = a_OwnerUid;
		SizeMax = a_SizeMax;
		DirectoryName = a_DirectoryName;
		EventHandler = a_Handler;

		setRefreshSyncDate(a_RefreshSyncDate);

		// Null when the map is null or has no non-empty "fileExtensions" entry; getExt then falls
		// back to the default lists.
		ExtParams = getExtensionsParams(a_strParams);

		// Media store directory from the parameters overrides the given directory
		String dir = (a_strParams != null) ? (String) a_strParams.get("MediaStoreDirectory") : null;
		if (dir != null) {
			DirectoryName = dir;
		}
	}

	/**
	 * -1 takes the last instant upload date from "Settings". If that is absent it takes the base
	 * date, and if that is absent too it takes 1. Any other value, including 0, is stored as
	 * given.
	 */
	private void setRefreshSyncDate(long a_RefreshSyncDate) {
		if (a_RefreshSyncDate == DEFAULT_REFRESH_SYNC_DATE) {
			// Retrieve the last instant upload date from preferencies
			long baseDate = PreferencesManager.getLong((Context) mContext, "Settings", "baseinstantuploaddate", 1);
			RefreshSyncDate = PreferencesManager.getLong((Context) mContext, "Settings", "lastinstantuploaddate", baseDate);
		} else {
			RefreshSyncDate = a_RefreshSyncDate;
		}
	}

	/**
	 * Returns extensions parameters, as stored in preferences.
	 *
	 * @param a_strParams
	 *            Preferences.
	 * @return Array of allowed extension. Null if error.
	 */
	public static String[] getExtensionsParams(Map a_strParams) {
		// The value is split on commas without trimming, so "jpg, png" yields "jpg" and " png",
		// and the second never matches. An empty string gives null (the defaults), not an empty
		// array.
		if (a_strParams != null) {
			String temp = (String) a_strParams.get("fileExtensions");
			// Successful retrieval of string parameters
			if (false == TextUtils.isEmpty(temp)) {
				return temp.split(",");
			}
		}
		return null;
	}


	/**
	 * Returns extensions associated to current file type.
	 *
	 * @return Array of allowed extensions associated to current file type.
	 */
	public String[] getExt() {
		return getExtensions(ExtParams, this.MediaType);
	}

	/**
	 * Returns extensions associated to current media type.
	 *
	 * @param a_strParams
	 *            Preferences.
	 * @param a_MediaType
	 *            can be TFileParams.TYPE_PHOTO, TFileParams.TYPE_VIDEO,
	 *            TFileParams.TYPE_MUSIC or a combination of these types.
	 * @return Array of allowed extensions associated to current file type.
	 */
	public static String[] getExtensions(Map a_strParams, int a_MediaType) {
		return getExtensions(TFileParams.getExtensionsParams(a_strParams), a_MediaType);
	}

	/**
	 * Returns extensions associated to current media type.
	 *
	 * @param a_Extensions
	 *            Array of allowed extensions.
	 * @param a_MediaType
	 *            can be TFileParams.TYPE_PHOTO, TFileParams.TYPE_VIDEO,
	 *            TFileParams.TYPE_MUSIC or a combination of these types.
	 * @return Array of allowed extensions associated to current file type.
	 */
	public static String[] getExtensions(String[] a_Extensions, int a_MediaType) {
		// Lists are appended in the order photo, video, music. With a custom list, each matching
		// flag appends the whole list again: TYPE_PHOTO_VIDEO with {"jpg","mp4"} gives four
		// entries. With null, the per-type defaults are concatenated. TYPE_UNKNOWN (0) returns
		// null.
		String[] ext = null;

		if ((a_MediaType & TFileParams.TYPE_PHOTO) > 0) {
			ext = getExtPhoto(a_Extensions);
		}

		if ((a_MediaType & TFileParams.TYPE_VIDEO) > 0) {
			if (ext != null) {
				String[] ext2 = getExtVideo(a_Extensions);
				String[] temp = ext;
				// The first temp.length slots copy the previous result and the rest come from
				// ext2, e.g. 3 photo + 2 video defaults give 5 entries.
				ext = new String[ext.length + ext2.length];
				for (int i = 0; i < ext.length; i++) {
					if (i < temp.length) {
						ext[i] = temp[i];
					} else {
						ext[i] = ext2[i - temp.length];
					}
				}
			} else {
				ext = getExtVideo(a_Extensions);
			}
		}

		if ((a_MediaType & TFileParams.TYPE_MUSIC) > 0) {
			if (ext != null) {
				String[] ext2 = getExtMusic(a_Extensions);
				String[] temp = ext;
				ext = new String[ext.length + ext2.length];
				for (int i = 0; i < ext.length; i++) {
					if (i < temp.length) {
						ext[i] = temp[i];
					} else {
						ext[i] = ext2[i - temp.length];
					}
				}
			} else {
				ext = getExtMusic(a_Extensions);
			}
		}

		return ext;
	}

	/**
	 * Returns media content provider URI.
	 *
	 * @param a_MediaType
	 *            Media type.
	 * @return URI
	 */
	public static Uri getMediaUri(int a_MediaType) {
		// Only exact single types map to a URI; combined values and TYPE_UNKNOWN return null.
		if (a_MediaType == TFileParams.TYPE_PHOTO) {
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if (a_MediaType == TFileParams.TYPE_VIDEO) {
			return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else if (a_MediaType == TFileParams.TYPE_MUSIC) {
			return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		} else {
			return null;
		}
	}

	/**
	 * Returns file type associated to file name extension.
	 * <p>
	 * Filter defined in strValues is not taken into account.
	 * </p>
	 *
	 * @param a_FileName File name.
	 * @return TFileParams.TYPE_PHOTO, TFileParams.TYPE_VIDEO or
	 *         TFileParams.TYPE_MUSIC if success. Otherwise it returns
	 *         TFileParams.TYPE_UNKNOWN.
	 */
	public static int getDefaultFileType(String a_FileName) {
		// Uses only the default lists and ignores preferences. The extension is the text after the
		// last dot, compared case-insensitively: "a.tar.JPG" gives "JPG", which is TYPE_PHOTO. A
		// name with no dot, or ending in a dot (empty extension), gives TYPE_UNKNOWN. Photo is
		// checked before video, and video before music.
		String[] extPhoto = getDefaultExtPhoto();
		String[] extVideo = getDefaultExtVideo();
		String[] extMusic = getDefaultExtMusic();
		int i;

		if (a_FileName != null) {
			int index = a_FileName.lastIndexOf('.');
			if (index > -1) {
				String extension = a_FileName.substring(index + 1);
				for (i = 0; i < extPhoto.length; i++) {
					if (extension.equalsIgnoreCase(extPhoto[i])) {
						return TFileParams.TYPE_PHOTO;
					}
				}
				for (i = 0; i < extVideo.length; i++) {
					if (extension.equalsIgnoreCase(extVideo[i])) {
						return TFileParams.TYPE_VIDEO;
					}
				}
				for (i = 0; i < extMusic.length; i++) {
					if (extension.equalsIgnoreCase(extMusic[i])) {
						return TFileParams.TYPE_MUSIC;
					}
				}
			}
		}

		return TFileParams.TYPE_UNKNOWN;
	}

	/**
	 * Returns String array of picture extensions. If input array is null,
	 * default picture extensions are returned.
	 *
	 * @param a_Extensions
	 *            String array of extensions. Can be null.
	 * @return String array of extensions. Never null.
	 */
	private static String[] getExtPhoto(String[] a_Extensions) {
		return (a_Extensions == null) ? getDefaultExtPhoto() : a_Extensions;
	}

	/**
	 * Returns String array of video extensions. If input array is null,
	 * default video extensions are returned.
	 *
	 * @param a_Extensions
	 *            String array of extensions. Can be null.
	 * @return String array of extensions. Never null.
	 */
	private static String[] getExtVideo(String[] a_Extensions) {
		return (a_Extensions == null) ? getDefaultExtVideo() : a_Extensions;
	}

	/**
	 * Returns String array of music extensions. If input array is null,
	 * default music extensions are returned.
	 *
	 * @param a_Extensions
	 *            String array of extensions. Can be null.
	 * @return String array of extensions. Never null.
	 */
	private static String[] getExtMusic(String[] a_Extensions) {
		return (a_Extensions == null) ? getDefaultExtMusic() : a_Extensions;
	}

	/**
	 * Returns file type associated to file name extension.
	 * <p>
	 * Filter defined in strValues is not taken into account.
	 * </p>
	 *
	 * @param a_Extensions
	 *            Extension params, e.g. (jpg,mp4,avi). Null if it should be
	 *            ignored.
	 * @param a_FileName
	 *            File name.
	 * @return TFileParams.TYPE_PHOTO, TFileParams.TYPE_VIDEO or
	 *         TFileParams.TYPE_MUSIC if success. Otherwise it returns
	 *         TFileParams.TYPE_UNKNOWN.
	 */
	public static int getFileType(String[] a_Extensions, String a_FileName) {
		// When a_Extensions is non-null, all three lists are the same array, so any match returns
		// TYPE_PHOTO. Only null input lets video and music be told apart.
		String[] extPhoto = getExtPhoto(a_Extensions);
		String[] extVideo = getExtVideo(a_Extensions);
		String[] extMusic = getExtMusic(a_Extensions);
		int i;

		if (a_FileName != null) {
			int index = a_FileName.lastIndexOf('.');
			if (index > -1) {
				String extension = a_FileName.substring(index + 1);

				for (i = 0; i < extPhoto.length; i++) {
					if (extension.equalsIgnoreCase(extPhoto[i])) {
						return TFileParams.TYPE_PHOTO;
					}
				}
				for (i = 0; i < extVideo.length; i++) {
					if (extension.equalsIgnoreCase(extVideo[i])) {
						return TFileParams.TYPE_VIDEO;
					}
				}
				for (i = 0; i < extMusic.length; i++) {
					if (extension.equalsIgnoreCase(extMusic[i])) {
						return TFileParams.TYPE_MUSIC;
					}
				}
			}
		}

		return TFileParams.TYPE_UNKNOWN;
	}

	/**
	 * Returns if file whose file name is given as input, is allowed to use.
	 *
	 * @param a_FileType
	 *            Can be TFileParams.TYPE_ALL, TFileParams.TYPE_PHOTO,
	 *            TFileParams.TYPE_VIDEO or TFileParams.TYPE_MUSIC.
	 * @param a_Extensions
	 *            Extension parts, e.g. (jpg,mp4,avi). Null if all file
	 *            extensions are allowed. Empty if no file extensions are
	 *            allowed.
	 * @param a_FileName
	 *            File name.
	 * @return True if file can be used, otherwise false.
	 */
	public static boolean belongsToFilter(int a_FileType, String[] a_Extensions, String a_FileName) {
		// Only the three single types replace a null list with their defaults. TYPE_ALL, combined
		// types and any other value keep a_Extensions as given, so a null list there accepts every
		// name. An empty array accepts none, and a null file name is rejected whenever a list
		// applies.
		boolean res = true;

		switch (a_FileType) {
		case TFileParams.TYPE_PHOTO:
			a_Extensions = getExtPhoto(a_Extensions);
			break;
		case TFileParams.TYPE_VIDEO:
			a_Extensions = getExtVideo(a_Extensions);
			break;
		case TFileParams.TYPE_MUSIC:
			a_Extensions = getExtMusic(a_Extensions);
			break;
		default:
			break;
		}

		// Verify if extension is allowed
		if (a_Extensions != null) {
			res = false;
			if (a_FileName != null) {
				int index = a_FileName.lastIndexOf('.');
				if (index > -1) {
					String extension = a_FileName.substring(index + 1);
					for (int i = 0; i < a_Extensions.length; i++) {
						if (extension.equalsIgnoreCase(a_Extensions[i])) {
							res = true;
							break;
						}
					}
				}
			}
		}

		return res;
	}

	/**
	 * Returns syncml field id associateds to file type.
	 *
	 * @param a_fileType
	 *            File type.
	 * @return syncml field id.
	 */
	public static int getDbIdFromType(int a_fileType) {
		// Only the single types, TYPE_PHOTO_VIDEO and TYPE_UNKNOWN have an id. Any other value is
		// logged and gives -1.
		int result = -1;

		switch (a_fileType) {
		case TFileParams.TYPE_PHOTO:
			result = 4096;
			break;
		case TFileParams.TYPE_VIDEO:
			result = 8192;
			break;
		case TFileParams.TYPE_PHOTO_VIDEO:
			result = 524288;
			break;
		case TFileParams.TYPE_MUSIC:
			result = 8388608;
			break;
		case TFileParams.TYPE_UNKNOWN:
			result = 4;
			break;
		default:
			Log.e("CLONEPHONE_SRV", TAG + "storeAdditionalFields: unknown file type " + a_fileType);
			break;
		}
		return result;
	}

	/**
	 * Returns the default photo extensions.
	 *
	 * @return Picture extensions.
	 */
	public static String[] getDefaultExtPhoto() {
		// Returns a new array on each call, so a caller may change it without affecting later
		// calls.
		if (VersionTools.getSdkVersion() <= Build.VERSION_CODES.GINGERBREAD) {
			// No GIF extension up to Gingerbread
			return new String[] { "jpg", "bmp", "png" };
		} else {
			return new String[] { "jpg", "gif", "bmp", "png" };
		}
	}

	/**
	 * Returns the default video extensions.
	 *
	 * @return Video extensions.
	 */
	public static String[] getDefaultExtVideo() {
		if (VersionTools.getSdkVersion() <= Build.VERSION_CODES.GINGERBREAD) {
			// No AVI and WMV extension up to Gingerbread
			return new String[] { "3gp", "mp4" };
		} else if (VersionTools.getSdkVersion() > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// 	3GA, 3GP, 3GPP, AVI, WMV, MPEG after Ice Cream Sandwich
			return new String[] { "3gp", "3gpp", "3ga", "mp4", "avi", "wmv", "mpg" };
		} else {
			// AVI,WMV from Gingerbread MR1 to Ice Cream Sandwich
			return new String[] { "3gp", "mp4", "avi", "wmv" };
		}
	}

	/**
	 * Returns the default music extensions.
	 *
	 * @return Music extensions.
	 */
	public static String[] getDefaultExtMusic() {
		// Upper case is harmless here because every comparison uses equalsIgnoreCase, so
		// "song.mp3" matches "MP3".
		return new String[] { "AAC", "AMR", "FLAC", "MP3", "M4A", "OGG", "WMA", "WAV" };
	}
}
