/*
 * Runs a content provider over one SQLite database of media-sync tables: onCreate builds every
 * table at the current schema, onUpgrade walks an older schema forward one numbered step at a
 * time, and query, insert, update and delete serve URIs that the static UriMatcher turns into
 * integer codes. Every data method switches on that same code, so a path must be registered in the
 * static block and handled in each switch that should accept it; an unmatched code ends in
 * IllegalArgumentException. Numeric row URIs narrow the operation to that _id, joined with any
 * caller selection. Each insert, update or delete that returns normally then sends a change
 * notification.
 */
package com.dalvato.sync.client.media.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Relies on members inherited from BAbstractDatabaseComponent: _openHelper for readable and
 * writable database handles, getContext for the ContentResolver, and sendNotify after inserts and
 * updates.
 */
public class MediaProvider extends BAbstractDatabaseComponent {
    /**
     * Prefixed to every debug log message of this class, which are written only when
     * AppConfig.DEBUG is set.
     */
    private static final String TAG = "MediaProvider - ";
    /** Provider ID */
    public static final String PROVIDER_ID = "media";
    
    /**
     * The schema number this code produces; onUpgrade's last block moves 20 to 21, so raising this
     * value needs a new block for the old value at the end of onUpgrade and the matching table
     * change in onCreate.
     */
    protected static final int PROVIDER_VERSION = 21;
  
    /**
     * Built once in the static block and only read afterwards; match returns the code registered
     * for a path, or NO_MATCH for anything else, which falls to the default branch of every
     * switch.
     */
    private static final UriMatcher URL_MATCHER;
    /**
     * Codes are only compared in the switches, so they just need to be distinct; each _ID code
     * pairs with the collection code just above it for the same table.
     */
    private static final int FILES = 1;
    private static final int FILES_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUMS_ID = 4;
    private static final int THUMBNAILS = 5;
    private static final int THUMBNAILS_ID = 6;
    private static final int TRACKS = 7;
    private static final int TRACKS_ID = 8;
    private static final int BROWSING = 9;
    private static final int BROWSING_ID = 10;
    private static final int COMMENT = 13;
    private static final int COMMENT_ID = 14;
    private static final int COMMENT_USER_PROFILE = 15;
    private static final int USER_PROFILE = 16;
    private static final int USER_PROFILE_ID = 17;
    private static final int EVENT_USER_PROFILE = 18;
    private static final int TIMELINE = 19;
    private static final int NODE = 20;
    private static final int NODE_ID = 21;
    private static final int NODE_ACCESS = 22;
    private static final int NODE_ACCESS_ID = 23;
    private static final int SHARING = 24;
    private static final int SHARING_ID = 25;
    
    static {
        // Starting from NO_MATCH makes the root and any unregistered path resolve to no code.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // All paths below are registered under this one authority, so a URI with any other
        // authority yields NO_MATCH even when its path matches.
        String authority = "uk.co.ee.clonephone.provider";
 
        URL_MATCHER.addURI(authority, "media/files", FILES);
        // The "#" wildcard matches only a numeric segment, so in every _ID branch
        // getLastPathSegment returns digits, which is what lets those branches paste it straight
        // into an "_id=" clause.
        URL_MATCHER.addURI(authority, "media/files/#", FILES_ID);
        URL_MATCHER.addURI(authority, "media/albums", ALBUMS);
        URL_MATCHER.addURI(authority, "media/albums/#", ALBUMS_ID);
        URL_MATCHER.addURI(authority, "media/thumbnails", THUMBNAILS);
        URL_MATCHER.addURI(authority, "media/thumbnails/#", THUMBNAILS_ID);
        URL_MATCHER.addURI(authority, "media/browsing", BROWSING);
        URL_MATCHER.addURI(authority, "media/browsing/#", BROWSING_ID);
        URL_MATCHER.addURI(authority, "media/comment", COMMENT);
        URL_MATCHER.addURI(authority, "media/comment/#", COMMENT_ID);
        // A join URI with no _ID form; only query handles it, while getType, getTableName,
        // getContentUri, delete and update reach their default branch and throw.
        URL_MATCHER.addURI(authority, "media/comment_user_profile", COMMENT_USER_PROFILE);
        URL_MATCHER.addURI(authority, "media/user_profile", USER_PROFILE);
        URL_MATCHER.addURI(authority, "media/user_profile/#", USER_PROFILE_ID);
        // Like comment_user_profile, a read-only join: only query has a case for this code.
        URL_MATCHER.addURI(authority, "media/event_user_profile", EVENT_USER_PROFILE);
        URL_MATCHER.addURI(authority, "media/timeline", TIMELINE);
        URL_MATCHER.addURI(authority, "media/node", NODE);
        URL_MATCHER.addURI(authority, "media/node/#", NODE_ID);
        URL_MATCHER.addURI(authority, "media/node_access", NODE_ACCESS);
        URL_MATCHER.addURI(authority, "media/node_access/#", NODE_ACCESS_ID);
        URL_MATCHER.addURI(authority, "media/sharing", SHARING);
        URL_MATCHER.addURI(authority, "media/sharing/#", SHARING_ID);
    }
    
    /**
     * Builds the full current schema directly, so a fresh database never runs onUpgrade's steps;
     * each table here must therefore end with the same columns as onUpgrade produces. IF NOT
     * EXISTS makes a rerun leave existing tables and their rows as they are, which also means a
     * missing column on an existing table is not added here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        
        if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "Create files table");}
        // Columns declared STRING get NUMERIC affinity under SQLite's type rules, unlike TEXT, so
        // a stored value that looks like a number can be kept as a number rather than as the text
        // given.
        db.execSQL("create table IF NOT EXISTS files (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // syncing
                "_syncing INTEGER, " +
                // guid
                "_guid STRING, " +
                // type
                "_type INTEGER, " +
                // status
                "_status INTEGER" +
                ");"); 

        if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "Create albums table");}
        // Holds every column that onUpgrade adds to albums in steps 3, 5, 6, 7, 15 and 16, so a
        // new database and an upgraded one agree.
        db.execSQL("create table IF NOT EXISTS albums (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // type
                "_type INTEGER, " +
                // name
                "_name STRING, " +
                // guid
                "_guid STRING, " +
                // files count
                "_files_count INTEGER, " +
                // thumbnail url
                "_url_thumbnail TEXT, " +
                // thumbnail uid
                "_uid_thumbnail TEXT, " +
                // creation date
                "_creation_date INTEGER, " +
                // modification date
                "_modification_date INTEGER, " +
                // role
                "_role INTEGER, " +
                // access type
                "_access_type INTEGER, " +
                // description
                "_description TEXT, " +
                // transac id
                "_transac_id INTEGER, " +
                // _updated
                "_updated INTEGER, " +
                // _owner_uid
                "_owner_uid TEXT, " +
                // _comment_count
                "_comment_count INTEGER, " +
                // _uploader_user_id
                "_uploader_user_id TEXT, " +
                // _parent_guid
                "_parent_guid TEXT, " +
                // _mime_type
                "_mime_type TEXT, " +
                // _url_public
                "_url_public TEXT" +
                ");"); 
        
        try
        {
        	// Adds the _type column to an albums table created without it
        	db.execSQL("ALTER TABLE albums ADD COLUMN _type INTEGER");
        }
        catch (SQLException e)
        {
        	// On a table just created above the column already exists, so SQLite raises a
        	// duplicate-column SQLException here; it is logged in debug builds only and onCreate
        	// carries on with the next table.
        	if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "onCreate " + e.toString());}
        }        

        if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "Create thumbnails table");}
        // Includes _type, which step 1 of onUpgrade adds to older thumbnails tables.
        db.execSQL("create table IF NOT EXISTS thumbnails (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // file name
                "_name STRING, " +
                // file guid
                "_guid STRING, " +
                // file size
                "_size INTEGER, " +
                // file date
                "_date INTEGER, " +
                // file type
                "_type INTEGER, " +
                // position
                "_pos INTEGER, " +
                // screen
                "_screen BLOB, " +
                // thumbnail
                "_thumbnail BLOB" +
                ");"); 

        if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "Create browsing table");}
        // Column list is the same as step 4 of onUpgrade; keep them identical, because the
        // oldVersion > 4 guards in steps 5 and 10 rely on step 4's table already having those
        // columns.
        db.execSQL("create table IF NOT EXISTS browsing (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // file name
                "_name TEXT, " +
                // file size
                "_size INTEGER, " +
                // file date
                "_date INTEGER, " +
                // file guid
                "_guid TEXT, " +
                // file type
                "_type INTEGER, " +
                // position
                "_pos INTEGER, " +
                // file url
                "_url TEXT, " +
                // transac id
                "_transac_id INTEGER, " +
                // album guid
                "_album_guid TEXT, " +
                // preview url
                "_url_preview TEXT, " +
                // private url
                "_url_private TEXT, " +
                // public url
                "_url_public TEXT, " +
                // comment count
                "_comment_count INTEGER, " +
                // uploader user id
                "_uploader_user_id TEXT, " +
                // uploader name
                "_uploader_user_name TEXT" +
                ");"); 
                
        if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "Create comment table");}
        // Same columns as step 8 of onUpgrade, including _comment_guid and _user_id, which steps 9
        // and 14 add only to tables that step 8 did not build.
        db.execSQL("create table IF NOT EXISTS comment (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // file guid
                "_file_guid TEXT, " +
                // text
                "_text TEXT, " +
                // author
                "_author TEXT, " +
                // myself
                "_myself INTEGER, " +
                // creation date
                "_creation_date INTEGER, " +
                // comment guid
                "_comment_guid TEXT, " +                
                // userid
                "_user_id TEXT" +
                ");");
                
        if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "Create user_profile table");}
        // Same columns as steps 10 and 11 of onUpgrade, including _myself, which step 17 adds only
        // to tables older than step 11's rebuild.
        db.execSQL("create table IF NOT EXISTS user_profile (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // user id
                "_user_id TEXT, " +
                // first name
                "_first_name TEXT, " +
                // last name
                "_last_name TEXT, " +
                // email
                "_email TEXT, " +
                // photo
                "_photo_url TEXT, " +
                // myself
                "_myself INTEGER" +
                ");");  
                
        if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "Create timeline table");}
        // Includes _guid, which step 13 adds only when the table predates step 12's create.
        db.execSQL("create table IF NOT EXISTS timeline (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // guid
                "_guid TEXT, " +
                // name
                "_name TEXT, " +
                // upload_date
                "_upload_date INTEGER, " +
                // preview url
                "_preview_url TEXT" +
                ");");
                
        if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "Create node table");}
        // Created for upgraded databases by step 18 with this same list, and no later step alters
        // node, so both definitions must change together.
        db.execSQL("create table IF NOT EXISTS node (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // guid
                "_guid TEXT, " +
                // parent_guid
                "_parent_guid TEXT, " +
                // name
                "_name TEXT, " +
                // description
                "_description TEXT, " +
                // size
                "_size INTEGER, " +
                // type
                "_type INTEGER, " +
                // mime_type
                "_mime_type TEXT, " +
                // creation_date
                "_creation_date INTEGER, " +
                // modification
                "_modification_date INTEGER, " +
                // role
                "_role INTEGER, " +
                // access_type
                "_access_type INTEGER, " +
                // owner_uid
                "_owner_uid TEXT, " +
                // uploader_user_id
                "_uploader_user_id TEXT, " +
                // uploader_user_name
                "_uploader_user_name TEXT, " +
                // thumbnail_url
                "_url_thumbnail TEXT, " +
                // url_preview
                "_url_preview TEXT, " +
                // url_private
                "_url_private TEXT, " +
                // url_public
                "_url_public TEXT, " +    
                // file count
                "_files_count INTEGER, " +
                // comment count
                "_comment_count INTEGER, " +
                // dirty
                "_dirty INTEGER" +                                                                                 
                ");"); 
                
        if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "Create node_access table");}
        // Includes _total_item_count, which step 19 adds only when step 18 did not create the
        // table in the same upgrade.
        db.execSQL("create table IF NOT EXISTS node_access (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // guid
                "_guid TEXT, " +
                // etag
                "_etag TEXT, " +
                // access_date
                "_access_date INTEGER, " +     
                // total_item_count
                "_total_item_count INTEGER" +
                ");"); 
                
        if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "Create sharing table");}
        // Created for upgraded databases by step 20 with the same five columns.
        db.execSQL("create table IF NOT EXISTS sharing (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // user id
                "_user_id TEXT, " +
                // node id
                "_node_id TEXT, " +
                // display_name
                "_display_name TEXT, " +
                // email
                "_email TEXT" +                
                ");"); 
        
    }
    
    /**
     * Each if-block is one schema step keyed by the version it upgrades from; because blocks are
     * tested in order and each one increments the counter, every block from oldVersion onward runs
     * once. Example with oldVersion 17: step 17 adds _myself to user_profile since 17 > 11, step
     * 18 creates node and node_access, step 19 is skipped inside because 17 is not > 18, and step
     * 20 creates sharing, ending at 21.
     */
    @Override
    public void onUpgrade(SQLiteDatabase a_Database, int oldVersion, int newVersion) {
        if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "onUpgrade - oldVersion " + oldVersion + " newVersion " + newVersion);}
        
        // The counter starts at the stored version; newVersion is only logged, so the end point is
        // fixed by the last block rather than by the argument.
        int i_newVersion = oldVersion;
        
        if(i_newVersion == 1) {
            // Nothing here catches a failure, so a thumbnails table that already has _type makes
            // this throw out of onUpgrade.
            a_Database.execSQL("ALTER TABLE thumbnails ADD COLUMN _type INTEGER");
            i_newVersion++;
        }
        
        if(i_newVersion == 2) {
            // Removes the table and all its rows; IF EXISTS keeps this from failing when the table
            // was never created.
            a_Database.execSQL("DROP TABLE IF EXISTS tracks");
            i_newVersion++;
        }
        
        if(i_newVersion == 3) {
        	try
        	{
                // Wrapped in a try because albums may already have _type; the duplicate-column
                // SQLException is logged and the step still advances.
                a_Database.execSQL("ALTER TABLE albums ADD COLUMN _type INTEGER");        		
        	}
        	catch (SQLException e)
        	{
        		if ( AppConfig.DEBUG ) {Log.d("CLONEPHONE_SRV", TAG + "onUpgrade " + e.toString());}
        	}
            i_newVersion++;
        }
        
        if(i_newVersion == 4) {
            // Builds browsing with every column it has today, which is why later steps skip their
            // browsing ALTERs when oldVersion is 4 or lower.
            a_Database.execSQL("create table IF NOT EXISTS browsing (" +
                    // key
                    "_id INTEGER PRIMARY KEY, " +
                    // file name
                    "_name TEXT, " +
                    // file size
                    "_size INTEGER, " +
                    // file date
                    "_date INTEGER, " +
                    // file guid
                    "_guid TEXT, " +
                    // file type
                    "_type INTEGER, " +
                    // position
                    "_pos INTEGER, " +
                    // file url
                    "_url TEXT, " +
                    // transac id
                    "_transac_id INTEGER, " +
                    // album guid
                    "_album_guid TEXT, " +
                    // preview url
                    "_url_preview TEXT, " +
                    // private url
                    "_url_private TEXT, " +
                    // public url
                    "_url_public TEXT, " +
                    // comment count
                    "_comment_count INTEGER, " +
                    // uploader user id
                    "_uploader_user_id TEXT, " +
                    // uploader name
                    "_uploader_user_name TEXT" +
                    ");");             
            i_newVersion++;
        }
        
        if(i_newVersion == 5) {
        // These ALTERs have no try, so they expect albums to lack each column; a duplicate raises
        // SQLException that propagates out of onUpgrade before the counter advances.
        a_Database.execSQL("ALTER TABLE albums ADD COLUMN _url_thumbnail TEXT");
        a_Database.execSQL("ALTER TABLE albums ADD COLUMN _uid_thumbnail TEXT");
        a_Database.execSQL("ALTER TABLE albums ADD COLUMN _creation_date INTEGER");
        a_Database.execSQL("ALTER TABLE albums ADD COLUMN _modification_date INTEGER");
        a_Database.execSQL("ALTER TABLE albums ADD COLUMN _role INTEGER");
        a_Database.execSQL("ALTER TABLE albums ADD COLUMN _access_type INTEGER");
        a_Database.execSQL("ALTER TABLE albums ADD COLUMN _description TEXT");
        a_Database.execSQL("ALTER TABLE albums ADD COLUMN _transac_id INTEGER");
        // A browsing table created by step 4 in this upgrade already has these columns.
        if ( oldVersion > 4 )
        {
        a_Database.execSQL("ALTER TABLE browsing ADD COLUMN _album_guid TEXT");
        a_Database.execSQL("ALTER TABLE browsing ADD COLUMN _url_preview TEXT");
        a_Database.execSQL("ALTER TABLE browsing ADD COLUMN _url_private TEXT");
        a_Database.execSQL("ALTER TABLE browsing ADD COLUMN _url_public TEXT");          
        }
        i_newVersion++;
        }
        
        if(i_newVersion == 6) {
        // Runs for any oldVersion up to 6, so every upgraded albums table gains _updated once.
        a_Database.execSQL("ALTER TABLE albums ADD COLUMN _updated INTEGER");
        i_newVersion++;
        }
        
        if(i_newVersion == 7) {
        // Same one-column pattern as step 6; new albums tables already carry _owner_uid from
        // onCreate.
        a_Database.execSQL("ALTER TABLE albums ADD COLUMN _owner_uid TEXT");
        i_newVersion++;
        }
        
        if(i_newVersion == 8) {
        // Creates comment with _comment_guid and _user_id already present, which is why steps 9
        // and 14 add them only when oldVersion > 8.
        a_Database.execSQL("create table IF NOT EXISTS comment (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // file guid
                "_file_guid TEXT, " +
                // text
                "_text TEXT, " +
                // author
                "_author TEXT, " +
                // myself
                "_myself INTEGER, " +
                // creation date
                "_creation_date INTEGER, " +
                // comment guid
                "_comment_guid TEXT, " +
                // userid
                "_user_id TEXT" +
                ");");         
        i_newVersion++;
        }      

        if(i_newVersion == 9) {
        	// When oldVersion is 8 or lower, step 8 just built comment with this column, and
        	// adding it again would fail.
        	if ( oldVersion > 8 )
        	{
        		a_Database.execSQL("ALTER TABLE comment ADD COLUMN _comment_guid TEXT");
        	}
            i_newVersion++;
        }
                
        if(i_newVersion == 10) {
        // Same reasoning as step 5: a browsing table created by step 4 already has these.
        if ( oldVersion > 4 )
        {
        a_Database.execSQL("ALTER TABLE browsing ADD COLUMN _comment_count INTEGER");
        a_Database.execSQL("ALTER TABLE browsing ADD COLUMN _uploader_user_id TEXT");
        a_Database.execSQL("ALTER TABLE browsing ADD COLUMN _uploader_user_name TEXT");
        }
        // IF NOT EXISTS leaves an existing user_profile untouched here; step 11, which always
        // follows in the same upgrade, drops and rebuilds it anyway.
        a_Database.execSQL("create table IF NOT EXISTS user_profile (" +
                // key
                "_id INTEGER PRIMARY KEY, " +
                // user id
                "_user_id TEXT, " +
                // first name
                "_first_name TEXT, " +
                // last name
                "_last_name TEXT, " +
                // email
                "_email TEXT, " +
                // photo
                "_photo_url TEXT, " +
                // myself
                "_myself INTEGER" +
                ");");        
        i_newVersion++;
        }  
        
        if(i_newVersion == 11) {
            // Dropping discards every stored profile row on any upgrade that passes through step
            // 11, including one that step 10 just created.
            a_Database.execSQL("DROP TABLE IF EXISTS user_profile"); 
            a_Database.execSQL("create table IF NOT EXISTS user_profile (" +
                    // key
                    "_id INTEGER PRIMARY KEY, " +
                    // user id
                    "_user_id TEXT, " +
                    // first name
                    "_first_name TEXT, " +
                    // last name
                    "_last_name TEXT, " +
                    // email
                    "_email TEXT, " +
                    // photo
                    "_photo_url TEXT, " +
                    // myself
                    "_myself INTEGER" +
                    ");");        
              i_newVersion++;
            }

        if(i_newVersion == 12) {
            // Built with _guid present, so step 13 adds that column only for tables older than
            // this create.
            a_Database.execSQL("create table IF NOT EXISTS timeline (" +
                    // key
                    "_id INTEGER PRIMARY KEY, " +
                    // guid
                    "_guid TEXT, " +
                    // name
                    "_name TEXT, " +
                    // upload_date
                    "_upload_date INTEGER, " +
                    // preview url
                    "_preview_url TEXT" +
                    ");");               
            i_newVersion++;
        } 
        
        if(i_newVersion == 13) {
            // Only a timeline table from before step 12 lacks _guid; one built by step 12 in this
            // same upgrade already has it.
            if ( oldVersion > 12 )
            {
                a_Database.execSQL("ALTER TABLE timeline ADD COLUMN _guid TEXT");
            }            
            i_newVersion++;
        }
        
        if(i_newVersion == 14) {
        	// Same guard as step 9: step 8 creates comment with _user_id when oldVersion is 8 or
        	// lower.
        	if ( oldVersion > 8 )
        	{
        		a_Database.execSQL("ALTER TABLE comment ADD COLUMN _user_id TEXT");
        	}
            i_newVersion++;
        }
        
        if(i_newVersion == 15) {
        	// No guard or try: every upgrade through step 15 expects albums to lack all four
        	// columns, or SQLException ends the upgrade.
        	a_Database.execSQL("ALTER TABLE albums ADD COLUMN _comment_count INTEGER");
        	a_Database.execSQL("ALTER TABLE albums ADD COLUMN _uploader_user_id TEXT");
        	a_Database.execSQL("ALTER TABLE albums ADD COLUMN _parent_guid TEXT");
        	a_Database.execSQL("ALTER TABLE albums ADD COLUMN _mime_type TEXT");
            i_newVersion++;
        }
        
        if(i_newVersion == 16) {
        	a_Database.execSQL("ALTER TABLE albums ADD COLUMN _url_public TEXT");
            i_newVersion++;
        }
        
        if(i_newVersion == 17) {
        	// Step 11 rebuilds user_profile with _myself, so only tables surviving from version 12
        	// onward need the column added.
        	if ( oldVersion > 11 )
        	{
                a_Database.execSQL("ALTER TABLE user_profile ADD COLUMN _myself INTEGER");        		
        	}      
        	i_newVersion++;
        }
        
        if(i_newVersion == 18) {
            // Creates both node tables with their complete current columns; node_access gets
            // _total_item_count here, which step 19 then skips.
            a_Database.execSQL("create table IF NOT EXISTS node (" +
                    // key
                    "_id INTEGER PRIMARY KEY, " +
                    // guid
                    "_guid TEXT, " +
                    // parent_guid
                    "_parent_guid TEXT, " +
                    // name
                    "_name TEXT, " +
                    // description
                    "_description TEXT, " +
                    // size
                    "_size INTEGER, " +
                    // type
                    "_type INTEGER, " +
                    // mime_type
                    "_mime_type TEXT, " +
                    // creation_date
                    "_creation_date INTEGER, " +
                    // modification
                    "_modification_date INTEGER, " +
                    // role
                    "_role INTEGER, " +
                    // access_type
                    "_access_type INTEGER, " +
                    // owner_uid
                    "_owner_uid TEXT, " +
                    // uploader_user_id
                    "_uploader_user_id TEXT, " +
                    // uploader_user_name
                    "_uploader_user_name TEXT, " +
                    // thumbnail_url
                    "_url_thumbnail TEXT, " +
                    // url_preview
                    "_url_preview TEXT, " +
                    // url_private
                    "_url_private TEXT, " +
                    // url_public
                    "_url_public TEXT, " +    
                    // file count
                    "_files_count INTEGER, " +
                    // comment count
                    "_comment_count INTEGER, " +
                    // dirty
                    "_dirty INTEGER" +                                                                                 
                    ");"); 
                    
            a_Database.execSQL("create table IF NOT EXISTS node_access (" +
                    // key
                    "_id INTEGER PRIMARY KEY, " +
                    // guid
                    "_guid TEXT, " +
                    // etag
                    "_etag TEXT, " +
                    // access_date
                    "_access_date INTEGER, " +
                    // total_item_count
                    "_total_item_count INTEGER"+
                    ");");             
            i_newVersion++;
        }
        
        if(i_newVersion == 19) {
        	// Only a node_access table created before version 19, by an earlier step 18, lacks
        	// this column.
        	if ( oldVersion > 18 )
        	{
        		a_Database.execSQL("ALTER TABLE node_access ADD COLUMN _total_item_count INTEGER");
        	}
            i_newVersion++;
        }
        
        if(i_newVersion == 20) {
            // The final step; after it the counter reaches 21, equal to PROVIDER_VERSION.
            a_Database.execSQL("create table IF NOT EXISTS sharing (" +
                    // key
                    "_id INTEGER PRIMARY KEY, " +
                    // user id
                    "_user_id TEXT, " +
                    // node id
                    "_node_id TEXT, " +
                    // display_name
                    "_display_name TEXT, " +
                    // email
                    "_email TEXT" +                
                    ");");         
            // The counter is not read after this increment; it is kept so a future step can test
            // for 21.
            i_newVersion++;
        }
    }

    /**
     * Returns the fixed identifier "media" for this component.
     */
    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    /**
     * Returns PROVIDER_VERSION, the schema level that onCreate builds and onUpgrade reaches.
     */
    @Override
    public int getProviderVersion() {
        return PROVIDER_VERSION;
    }
    
    /**
     * Picks the table or join and a default sort from the match code, narrows _ID URIs to one row,
     * then lets a non-empty caller sort replace the default before running the query on a readable
     * database. The cursor is tied to a_Url so that notifications for that URI reach it.
     */
    @Override
    public Cursor query(Uri a_Url,
            String[] a_Projection,
            String a_Selection,
            String[] a_SelectionArgs,
            String a_Sort)
    {
        // A new builder per call, so tables and where clauses from one request never carry into
        // another.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Empty means no ORDER BY clause unless a branch below or the caller sets one.
        String orderBy = "";
        
        switch (URL_MATCHER.match(a_Url))
        {
        case FILES:
            qb.setTables("files");
            break;
        case FILES_ID:
            qb.setTables("files");
            // appendWhere is ANDed with the caller's a_Selection by the builder, so a selection
            // can only narrow the one-row result further.
            qb.appendWhere("_id=" + a_Url.getLastPathSegment());
            break;
        case ALBUMS:
            qb.setTables("albums");
            // Albums list by name by default; a caller's a_Sort replaces this entirely.
            orderBy = "_name";
            break;
        case ALBUMS_ID:
            qb.setTables("albums");
            qb.appendWhere("_id=" + a_Url.getLastPathSegment());
            orderBy = "_name";
            break;
        case THUMBNAILS:
            qb.setTables("thumbnails");
            break;
        case THUMBNAILS_ID:
            qb.setTables("thumbnails");
            qb.appendWhere("_id=" + a_Url.getLastPathSegment());
            break;
        case BROWSING:
            qb.setTables("browsing");
            break;
        case BROWSING_ID:
            qb.setTables("browsing");
            qb.appendWhere("_id=" + a_Url.getLastPathSegment());
            break;
        case COMMENT:
            qb.setTables("comment");
            break;
        case COMMENT_ID:
            qb.setTables("comment");
            qb.appendWhere("_id=" + a_Url.getLastPathSegment());
            break;
        case COMMENT_USER_PROFILE:
            // Both tables have _id, _user_id and _myself, so any projection, selection or sort
            // naming those columns must qualify them with a table name or SQLite reports them as
            // ambiguous; the outer join keeps comments that have no matching profile, with profile
            // columns null.
            qb.setTables("comment LEFT OUTER JOIN user_profile ON comment._user_id=user_profile._user_id");
            break;
        case USER_PROFILE:
            qb.setTables("user_profile");
            break;
        case USER_PROFILE_ID:
            qb.setTables("user_profile");
            qb.appendWhere("_id=" + a_Url.getLastPathSegment());
            break;
        case EVENT_USER_PROFILE:
            // Outer join on event._contactid, so event rows with no matching profile are still
            // returned with null profile columns.
            qb.setTables("event LEFT OUTER JOIN user_profile ON event._contactid=user_profile._user_id");
            break;
        case TIMELINE:
            qb.setTables("timeline");
            break;
        case NODE:
            qb.setTables("node");
            // COLLATE LOCALIZED is Android's locale-aware collation, so names sort by the device
            // language rather than by raw byte order.
            orderBy = "_name COLLATE LOCALIZED ASC";
            break;
        case NODE_ID:
            qb.setTables("node");
            qb.appendWhere("_id=" + a_Url.getLastPathSegment());
            orderBy = "_name COLLATE LOCALIZED ASC";
            break;   
        case NODE_ACCESS:
            qb.setTables("node_access");
            // The default order comes from MediaTables; as elsewhere, a non-empty a_Sort overrides
            // it.
            orderBy = MediaTables.NodeAccess.DEFAULT_SORT_ORDER;
            break;
        case NODE_ACCESS_ID:
            qb.setTables("node_access");
            qb.appendWhere("_id=" + a_Url.getLastPathSegment());
            orderBy = MediaTables.NodeAccess.DEFAULT_SORT_ORDER;
            break; 
        case SHARING:
            qb.setTables("sharing");
            orderBy = MediaTables.Sharing.DEFAULT_SORT_ORDER;
            break;
        case SHARING_ID:
            qb.setTables("sharing");
            qb.appendWhere("_id=" + a_Url.getLastPathSegment());
            orderBy = MediaTables.Sharing.DEFAULT_SORT_ORDER;
            break;           
        default:
            // Also reached for registered codes with no case here, such as TRACKS, so every
            // accepted URI needs a branch.
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }
        
        
        // Only a non-empty sort overrides; null or "" keeps the table's default from above.
        if(TextUtils.isEmpty(a_Sort) == false) {
            orderBy = a_Sort;
        }
        
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        // No GROUP BY or HAVING; an empty orderBy adds no ORDER BY clause, so row order is then
        // whatever SQLite returns.
        Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, null, null, orderBy);
        // Registers a_Url as the URI this cursor watches, so a later notify on the same URI lets
        // observers of the cursor react.
        c.setNotificationUri(getContext().getContentResolver(), a_Url);
        return c;
    }
    
    /**
     * Maps each code to a MIME string: "dir" for collection URIs and "item" for numeric row URIs;
     * the join URIs have no case and throw.
     */
    @Override
    public String getType(Uri a_Url) {
        String result = null;
        
        switch (URL_MATCHER.match(a_Url))
        {
        case FILES:
            result = "vnd.dalvato.cursor.dir/vnd.media.files";
            break;
        case FILES_ID:
            result = "vnd.dalvato.cursor.item/vnd.media.files";
            break;
        case ALBUMS:
            result = "vnd.dalvato.cursor.dir/vnd.media.albums";
            break;
        case ALBUMS_ID:
            result = "vnd.dalvato.cursor.item/vnd.media.albums";
            break;
        case THUMBNAILS:
            result = "vnd.dalvato.cursor.dir/vnd.media.thumbnails";
            break;
        case THUMBNAILS_ID:
            result = "vnd.dalvato.cursor.item/vnd.media.thumbnails";
            break;
        case TRACKS:
            result = "vnd.dalvato.cursor.dir/vnd.media.tracks";
            break;
        case TRACKS_ID:
            result = "vnd.dalvato.cursor.item/vnd.media.tracks";
            break;
        case BROWSING:
            result = "vnd.dalvato.cursor.dir/vnd.media.browsing";
            break;
        case BROWSING_ID:
            result = "vnd.dalvato.cursor.item/vnd.media.browsing";
            break;
        case COMMENT:
            result = "vnd.dalvato.cursor.dir/vnd.media.comment";
            break;
        case COMMENT_ID:
            result = "vnd.dalvato.cursor.item/vnd.media.comment";
            break;
        case USER_PROFILE:
            result = "vnd.dalvato.cursor.dir/vnd.media.userprofile";
            break;
        case USER_PROFILE_ID:
            result = "vnd.dalvato.cursor.item/vnd.media.userprofile";
            break;
        case TIMELINE:
            result = "vnd.dalvato.cursor.item/vnd.media.timeline";
            break;
        case NODE:
            result = "vnd.dalvato.cursor.dir/vnd.media.node";
            break;
        case NODE_ID:
            result = "vnd.dalvato.cursor.item/vnd.media.node";
            break;
        case NODE_ACCESS:
            result = "vnd.dalvato.cursor.dir/vnd.media.nodeaccess";
            break;
        case NODE_ACCESS_ID:
            result = "vnd.dalvato.cursor.item/vnd.media.nodeaccess";
            break;
        case SHARING:
            result = "vnd.dalvato.cursor.dir/vnd.media.sharing";
            break;
        case SHARING_ID:
            result = "vnd.dalvato.cursor.item/vnd.media.sharing";
            break;
        // Reached by unregistered paths and by the two join codes.
        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }
        
        return result;
    }

    /**
     * Resolves a URI to the single table that insert writes to; collection and _ID codes give the
     * same table, and join codes throw because they have no one table.
     */
    public String getTableName(Uri uri) {
        String result;
        
        switch (URL_MATCHER.match(uri))
        {
        case FILES:
        case FILES_ID:
            result = "files";
            break;
        case ALBUMS:
        case ALBUMS_ID:
            result = "albums";
            break;
        case THUMBNAILS:
        case THUMBNAILS_ID:
            result = "thumbnails";
            break;
        case BROWSING:
        case BROWSING_ID:
            result = "browsing";
            break;
        case COMMENT:
        case COMMENT_ID:
            result = "comment";
            break;
        case USER_PROFILE:
        case USER_PROFILE_ID:
            result = "user_profile";
            break;
        case TIMELINE:
            result = "timeline";
            break;
        case NODE:
        case NODE_ID:
            result = "node";
            break;
        case NODE_ACCESS:  
        case NODE_ACCESS_ID:
            result = "node_access";
            break;  
        case SHARING:
        case SHARING_ID:
            result = "sharing";
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        
        return result;
    }

    /**
     * Gives the base URI that insert appends the new row id to; as in getTableName, both forms of
     * a table share one result and join codes throw.
     */
    public Uri getContentUri(Uri uri) {
        Uri result;
        
        switch (URL_MATCHER.match(uri))
        {
        case FILES:
        case FILES_ID:
            result = MediaTables.Files.CONTENT_URI;
            break;
        case ALBUMS:
        case ALBUMS_ID:
            result = MediaTables.Albums.CONTENT_URI;
            break;
        case THUMBNAILS:
        case THUMBNAILS_ID:
            result = MediaTables.Thumbnails.CONTENT_URI;
            break;
        case BROWSING:
        case BROWSING_ID:
            result = MediaTables.Browsing.CONTENT_URI;
            break;
        case COMMENT:
        case COMMENT_ID:
            result = MediaTables.Comment.CONTENT_URI;
            break;
        case USER_PROFILE:
        case USER_PROFILE_ID:
            result = MediaTables.UserProfile.CONTENT_URI;
            break;
        case TIMELINE:          
            result = MediaTables.Timeline.CONTENT_URI;
            break;
        case NODE:      
        case NODE_ID:
            result = MediaTables.Node.CONTENT_URI;
            break;
        case NODE_ACCESS:      
        case NODE_ACCESS_ID:
            result = MediaTables.NodeAccess.CONTENT_URI;
            break;    
        case SHARING:      
        case SHARING_ID:
            result = MediaTables.Sharing.CONTENT_URI;
            break;                
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        
        return result;
    }
    
    /**
     * Copies the values, writes one row to the table named by the URI, and returns that table's
     * content URI with the new row id appended, throwing SQLException if no row id above zero
     * comes back.
     */
    @Override
    public Uri insert(Uri a_Url,
            ContentValues a_InitialValues)
    {
        ContentValues values;
        
        if(AppConfig.DEBUG) {Log.d("CLONEPHONE_SRV", TAG + "insert " + a_Url.toString());}
        
        if (a_InitialValues != null)
        {
            // Copies so the caller's ContentValues is not the object handed to the database; a
            // null argument becomes an empty set of values.
            values = new ContentValues(a_InitialValues);
        }
        else
        {
            values = new ContentValues();
        }
        
        // Zero makes the rowID > 0 test below fail if insert does not assign a real id.
        long rowID = 0;
        Uri result = null;

        SQLiteDatabase db = _openHelper.getWritableDatabase();
        
        // SQLiteDatabase.insert returns the new rowid or -1 rather than throwing on a failed
        // insert; on a numeric URI the id segment is ignored and a new row is still added.
        rowID = db.insert(getTableName(a_Url), getTableName(a_Url), values);

        // Only a positive rowid counts as success; -1 leaves result null and goes to the throw.
        if (rowID > 0)
        {
            result = getContentUri(a_Url);
        }

        // Turns the -1 return into an exception, so callers never get a URI for a row that was not
        // written.
        if (result == null) {
            throw new SQLException("Failed to insert row into " + a_Url);
        }
        
        // Example: inserting into the files collection with new rowid 42 gives the files
        // CONTENT_URI with "/42" appended.
        result = Uri.withAppendedPath(result, Long.toString(rowID));
        
        // Notifies the URI the caller used, not the row URI built above.
        sendNotify(a_Url);
        return result;
    }
    
    /**
     * Deletes rows of the table chosen by the URI; collection URIs pass the caller's clause
     * through, and _ID URIs require _id to match as well. Returns the number of rows removed.
     */
    @Override
    public int delete(Uri a_Url,
            String where,
            String[] whereArgs) {

        int count;
        
        SQLiteDatabase db = _openHelper.getWritableDatabase();
 
        switch (URL_MATCHER.match(a_Url))
        {
        case FILES:
            // A null where removes every row of the table.
            count = db.delete("files",
                    where,
                    whereArgs);
            break;
        case FILES_ID:
            String FilesId = a_Url.getLastPathSegment();
            // Example: row 5 with where "a=1 OR b=2" becomes "_id=5 AND (a=1 OR b=2)"; the
            // parentheses keep the caller's OR inside the id test, and whereArgs fill only the
            // caller's placeholders because the id is written inline.
            count = db.delete("files",
                    "_id=" + FilesId +
                    (!TextUtils.isEmpty(where) ? " AND (" +
                    where +
                    ')' : ""),
                    whereArgs);
            break;
        case ALBUMS:
            count = db.delete("albums",
                    where,
                    whereArgs);
            break;
        case ALBUMS_ID:
        	String AlbumsId = a_Url.getLastPathSegment();
            count = db.delete("albums",
            		"_id=" + AlbumsId +
                    (!TextUtils.isEmpty(where) ? " AND (" +
                    where +
                    ')' : ""),
                    whereArgs);
            break;
        case THUMBNAILS:
            count = db.delete("thumbnails",
                    where,
                    whereArgs);
            break;
        case THUMBNAILS_ID:
        	String ThumbnailsId = a_Url.getLastPathSegment();
            count = db.delete("thumbnails",
            		"_id=" + ThumbnailsId +
                    (!TextUtils.isEmpty(where) ? " AND (" +
                    where +
                    ')' : ""),
                    whereArgs);
            break;
        case BROWSING:
            count = db.delete("browsing",
                    where,
                    whereArgs);
            break;
        case BROWSING_ID:
        	String BrowsingId = a_Url.getLastPathSegment();
            count = db.delete("browsing",
            		"_id=" + BrowsingId +
                    (!TextUtils.isEmpty(where) ? " AND (" +
                    where +
                    ')' : ""),
                    whereArgs);
            break;
        case COMMENT:
            count = db.delete("comment",
                    where,
                    whereArgs);
            break;
        case COMMENT_ID:
        	String CommentId = a_Url.getLastPathSegment();
            count = db.delete("comment",
            		"_id=" + CommentId +
                    (!TextUtils.isEmpty(where) ? " AND (" +
                    where +
                    ')' : ""),
                    whereArgs);
            break;
        case USER_PROFILE:
            count = db.delete("user_profile",
                    where,
                    whereArgs);
            break;
        case USER_PROFILE_ID:
            String UserProfileId = a_Url.getLastPathSegment();
            count = db.delete("user_profile",
            		"_id=" + UserProfileId +
                    (!TextUtils.isEmpty(where) ? " AND (" +
                    where +
                    ')' : ""),
                    whereArgs);
            break;
        case TIMELINE:
            count = db.delete("timeline",
                    where,
                    whereArgs);
            break;
        case NODE:
            count = db.delete("node",
                    where,
                    whereArgs);
            break;
        case NODE_ID:
            String NodeId = a_Url.getLastPathSegment();
            count = db.delete("node",
            		"_id=" + NodeId +
                    (!TextUtils.isEmpty(where) ? " AND (" +
                    where +
                    ')' : ""),
                    whereArgs);
            break;   
        case NODE_ACCESS:
            count = db.delete("node_access",
                    where,
                    whereArgs);
            break;
        case NODE_ACCESS_ID:
            String NodeAccessId = a_Url.getLastPathSegment();
            count = db.delete("node_access",
            		"_id=" + NodeAccessId +
                    (!TextUtils.isEmpty(where) ? " AND (" +
                    where +
                    ')' : ""),
                    whereArgs);
            break;  
        case SHARING:
            count = db.delete("sharing",
                    where,
                    whereArgs);
            break;
        case SHARING_ID:
            String SharingId = a_Url.getLastPathSegment();
            count = db.delete("sharing",
            	    "_id=" + SharingId +
                    (!TextUtils.isEmpty(where) ? " AND (" +
                    where +
                    ')' : ""),
                    whereArgs);
            break;               
        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        // Sent even when count is 0, and directly through the ContentResolver for a_Url, unlike
        // insert and update which call sendNotify.
        getContext().getContentResolver().notifyChange(a_Url, null);
        return count;
    }
    
    /**
     * Same routing as delete: collection URIs use the caller's clause as is and _ID URIs prepend
     * "_id=N AND (...)". Collection updates notify a_Url, row updates notify the table's
     * collection CONTENT_URI, and the row count from SQLite is returned.
     */
    @Override
    public int update(Uri a_Url,
            ContentValues a_Values,
            String a_Where,
            String[] a_WhereArgs)
    {
        int count;
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        
        switch (URL_MATCHER.match(a_Url))
        {
        case FILES:
            count = db.update("files",
                    a_Values,
                    a_Where,
                    a_WhereArgs);
            // Notifies whatever URI the caller passed, whether or not any row changed.
            sendNotify(a_Url);
            break;
        case FILES_ID:
            String FilesId = a_Url.getLastPathSegment();
            count = db.update("files",
                    a_Values,
            		"_id=" + FilesId +
                    (!TextUtils.isEmpty(a_Where) ? " AND (" +
                    a_Where +
                    ')' : ""),
                    a_WhereArgs);
            // A row update notifies the collection URI rather than a_Url, so observers of the
            // whole files table are told of the change.
            sendNotify(MediaTables.Files.CONTENT_URI);
            break;
        case ALBUMS:
            count = db.update("albums",
                    a_Values,
                    a_Where,
                    a_WhereArgs);
            sendNotify(a_Url);
            break;
        case ALBUMS_ID:
            String AlbumsId = a_Url.getLastPathSegment();
            count = db.update("albums",
                    a_Values,
            		"_id=" + AlbumsId +
                    (!TextUtils.isEmpty(a_Where) ? " AND (" +
                    a_Where +
                    ')' : ""),
                    a_WhereArgs);
            sendNotify(MediaTables.Albums.CONTENT_URI);
            break;
        case THUMBNAILS:
            count = db.update("thumbnails",
                    a_Values,
                    a_Where,
                    a_WhereArgs);
            sendNotify(a_Url);
            break;
        case THUMBNAILS_ID:
            String ThumbnailsId = a_Url.getLastPathSegment();
            count = db.update("thumbnails",
                    a_Values,
            		"_id=" + ThumbnailsId +
                    (!TextUtils.isEmpty(a_Where) ? " AND (" +
                    a_Where +
                    ')' : ""),
                    a_WhereArgs);
            sendNotify(MediaTables.Thumbnails.CONTENT_URI);
            break;
        case BROWSING:
            count = db.update("browsing",
                    a_Values,
                    a_Where,
                    a_WhereArgs);
            sendNotify(a_Url);
            break;
        case BROWSING_ID:
            String BrowsingId = a_Url.getLastPathSegment();
            count = db.update("browsing",
                    a_Values,
            		"_id=" + BrowsingId +
                    (!TextUtils.isEmpty(a_Where) ? " AND (" +
                    a_Where +
                    ')' : ""),
                    a_WhereArgs);
            sendNotify(MediaTables.Browsing.CONTENT_URI);
            break;
        case COMMENT:
            count = db.update("comment",
                    a_Values,
                    a_Where,
                    a_WhereArgs);
            sendNotify(a_Url);
            break;
        case COMMENT_ID:
            String CommentId = a_Url.getLastPathSegment();
            count = db.update("comment",
                    a_Values,
            		"_id=" + CommentId +
                    (!TextUtils.isEmpty(a_Where) ? " AND (" +
                    a_Where +
                    ')' : ""),
                    a_WhereArgs);
            sendNotify(MediaTables.Comment.CONTENT_URI);
            break;     
        case USER_PROFILE:
            count = db.update("user_profile",
                    a_Values,
                    a_Where,
                    a_WhereArgs);
            sendNotify(a_Url);
            break;
        case USER_PROFILE_ID:
            String UserProfileId = a_Url.getLastPathSegment();
            count = db.update("user_profile",
                    a_Values,
            		"_id=" + UserProfileId +
                    (!TextUtils.isEmpty(a_Where) ? " AND (" +
                    a_Where +
                    ')' : ""),
                    a_WhereArgs);
            sendNotify(MediaTables.UserProfile.CONTENT_URI);
            break;     
        case TIMELINE:
            count = db.update("timeline",
                    a_Values,
                    a_Where,
                    a_WhereArgs);
            sendNotify(a_Url);
            break;
        case NODE:
            count = db.update("node",
                    a_Values,
                    a_Where,
                    a_WhereArgs);
            sendNotify(a_Url);
            break;
        case NODE_ID:
            String NodeId = a_Url.getLastPathSegment();
            count = db.update("node",
                    a_Values,
            		"_id=" + NodeId +
                    (!TextUtils.isEmpty(a_Where) ? " AND (" +
                    a_Where +
                    ')' : ""),
                    a_WhereArgs);
            sendNotify(MediaTables.Node.CONTENT_URI);
            break;    
        case NODE_ACCESS:
            count = db.update("node_access",
                    a_Values,
                    a_Where,
                    a_WhereArgs);
            sendNotify(a_Url);
            break;
        case NODE_ACCESS_ID:
            String NodeAccessId = a_Url.getLastPathSegment();
            count = db.update("node_access",
                    a_Values,
            		"_id=" + NodeAccessId +
                    (!TextUtils.isEmpty(a_Where) ? " AND (" +
                    a_Where +
                    ')' : ""),
                    a_WhereArgs);
            sendNotify(MediaTables.NodeAccess.CONTENT_URI);
            break;
        case SHARING:
            count = db.update("sharing",
                    a_Values,
                    a_Where,
                    a_WhereArgs);
            sendNotify(a_Url);
            break;
        case SHARING_ID:
            String SharingId = a_Url.getLastPathSegment();
            count = db.update("sharing",
                    a_Values,
            		"_id=" + SharingId +
                    (!TextUtils.isEmpty(a_Where) ? " AND (" +
                    a_Where +
                    ')' : ""),
                    a_WhereArgs);
            sendNotify(MediaTables.Sharing.CONTENT_URI);
            break;                         
        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }
        
        // The number of rows SQLite changed; 0 when the id or clause matched nothing, with a
        // notification already sent.
        return count;
    }
}
