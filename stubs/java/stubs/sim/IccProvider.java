/*
 * Stand-in for the device's SIM phone book provider (content://icc/adn), which Robolectric does not
 * have. It replaces android's IccProvider with an in-memory SQLite table of the SIM contacts and the
 * columns the app reads: name, number and emails (comma separated). A test puts contacts on the SIM
 * with insert, as the device's provider allows.
 * A test registers it with: Robolectric.setupContentProvider(IccProvider.class, "icc")
 */
package stubs.sim;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class IccProvider extends ContentProvider {

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, emails TEXT)");
		return true;
	}

	@Override
	public String getType(Uri a_Uri) {
		return null;
	}

	@Override
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_SortOrder) {
		return mDb.query(table(a_Uri), a_Projection, a_Selection, a_SelectionArgs, null, null, a_SortOrder);
	}

	@Override
	public Uri insert(Uri a_Uri, ContentValues a_Values) {
		return ContentUris.withAppendedId(a_Uri, mDb.insertOrThrow(table(a_Uri), null, a_Values));
	}

	@Override
	public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_SelectionArgs) {
		// Update and delete always throw in this stub, unlike Android's IccProvider, which changes
		// and removes SIM contacts through them.
		throw new UnsupportedOperationException("update " + a_Uri);
	}

	@Override
	public int delete(Uri a_Uri, String a_Selection, String[] a_SelectionArgs) {
		throw new UnsupportedOperationException("delete " + a_Uri);
	}

	/**
	 * @return the table of the one URI served: content://icc/adn
	 */
	private static String table(Uri a_Uri) {
		if (!"adn".equals(a_Uri.getPath().substring(1))) {
			throw new IllegalArgumentException("Unknown URI " + a_Uri);
		}
		return "adn";
	}
}
