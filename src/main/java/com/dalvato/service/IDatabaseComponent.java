/*
 * Contract for one slice of the shared core database. A component owns some tables, creates and
 * upgrades them through callbacks shaped like those of SQLiteOpenHelper, and answers
 * ContentProvider-shaped calls for the URIs routed to it by provider id. open attaches the
 * component to the shared helper, and onOpen brings its tables to the configured version.
 */
package com.dalvato.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Part of the core database: its own tables, reached through the URIs whose first path segment is
 * its provider id.
 */
public interface IDatabaseComponent {

	/** @return the first path segment of the URIs this component serves */
	public String getProviderId();

	/** @return the version of this component's tables */
	public int getProviderVersion();

	/** Creates the tables. */
	public void onCreate(SQLiteDatabase a_Db);

	/** Upgrades the tables from a_OldVersion to a_NewVersion. */
	public void onUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion);

	/** Attaches the component to the shared database helper. */
	public void open(Context a_Context, SQLiteOpenHelper a_SqliteOpenHelper);

	/** Creates or upgrades the tables when the database is opened. */
	public void onOpen(SQLiteDatabase a_Db, ServiceParserConfig.TDatabaseComponentClass a_DbVersion, boolean a_ResetVersion);

	/**
	 * Same shape as ContentProvider.getType, for the URIs this component serves.
	 */
	public String getType(Uri a_Uri);

	/**
	 * Same shape as ContentProvider.delete: the selection and its arguments are passed through
	 * unchanged.
	 */
	public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs);

	/**
	 * Same shape as ContentProvider.insert: it takes the values of one row.
	 */
	public Uri insert(Uri a_Uri, ContentValues a_Values);

	/**
	 * Same shape as ContentProvider.query, with the sort order passed as the last argument.
	 */
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort);

	/**
	 * Same shape as ContentProvider.update: it takes new values plus a selection.
	 */
	public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs);
}
