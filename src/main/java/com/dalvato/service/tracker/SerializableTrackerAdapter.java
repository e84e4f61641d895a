/*
 * Keeps a bounded in-memory FIFO of EventWrapper records for a tracker and saves it as one
 * serialized array in a private app file named after the concrete subclass. start must come first:
 * it stores the context, creates the buffer and reloads the saved array through addEventWrapper,
 * so the size cap and overflow policy also apply to restored items. Subclasses queue events with
 * addEventWrapper and drain them with getOldest. serialAt decides whether the buffer is written
 * only on stop and clear, or also after every add.
 */
package com.dalvato.service.tracker;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public abstract class SerializableTrackerAdapter implements ITracker {

	private static final String TAG = "SerializableTracker - ";
	
	private String fileName = null;
	
	protected Context mContext = null;
	
	private LinkedList<EventWrapper> lBuffer;
	/**
	 * When the buffer is full, true drops the oldest entry to make room for the new one, and false
	 * rejects the new one.
	 */
	protected boolean replaceOldData = true;
	/**
	 * SERIAL_NEVER (0) turns persistence off entirely, because save only writes when serialAt is
	 * above 0.
	 */
	protected int serialAt = SERIAL_NEVER;
	public static final int 
					SERIAL_NEVER = 0,
					SERIAL_AT_FAILED_DISPATCH = 1,
					SERIAL_AT_ALL_TRACK = 2;
	/**
	 * addEventWrapper compares this capacity with the current size by exact equality.
	 */
	protected int bufferMaxSize = 0;
	
	public void start(Object aContext){
		mContext = (Context)aContext;
		lBuffer = new LinkedList<SerializableTrackerAdapter.EventWrapper>();
		load();
	}
	
	public void stop() {
		save();
	}
	
	public boolean save() {
		
		if(mContext != null && serialAt >0) {
		
			try {
 
				FileOutputStream fos = mContext.openFileOutput(getFileName(), Context.MODE_PRIVATE);
				
				ObjectOutputStream out = new ObjectOutputStream(fos);
				
				// The buffer is written as an array, not as the list, so load can cast the result
				// back to EventWrapper[]. Each save overwrites the whole file.
				out.writeObject(lBuffer.toArray( new EventWrapper[]{} ) );
				
				out.close();
				
				return true;
				
			}catch(FileNotFoundException e){
				Log.e("CLONEPHONE", TAG + "serialize", e);
			}catch(IOException e){
				Log.e("CLONEPHONE", TAG + "serialize", e);
			}
		
			
		}
		
		return false;
	}

	public boolean load() {
		if(AppConfig.DEBUG) Log.d("CLONEPHONE", TAG + "load");
		
		if(mContext != null ){
		
			try {

				FileInputStream fis = mContext.openFileInput(getFileName());
				
				ObjectInputStream in = new ObjectInputStream( fis );

				EventWrapper[] array;
				try {
					array = (EventWrapper[])in.readObject();
					if(array != null) {
						for(int i=0; i<array.length; i++){
							// Restored items go through addEventWrapper, so they obey
							// bufferMaxSize and replaceOldData. Under SERIAL_AT_ALL_TRACK, each
							// restored item also triggers a save.
							addEventWrapper(array[i]);
						}
					}
				} catch (ClassNotFoundException e) {
					Log.e("CLONEPHONE", TAG + "deserialize", e);
					return false;
				}

				in.close();
				
			} catch (FileNotFoundException e) {
				// A missing file, as on a first start, is logged only in debug builds; load
				// returns false and the buffer stays empty.
				if(AppConfig.DEBUG) Log.w("CLONEPHONE", TAG + e.getLocalizedMessage() );
				return false;
			} catch (IOException e) {
				Log.e("CLONEPHONE", TAG + "deserialize", e);
				return false;
			}
				
			if(AppConfig.DEBUG){
				Log.d("CLONEPHONE", TAG + "loaded : "+lBuffer.size() );
			}
			return true;
		}
		
		return false;
	}

	public void clear() {
		
		lBuffer.clear();
		
		save();
	}

	protected boolean addEventWrapper(EventWrapper eWrapper) {
		
		// Example: with a cap of 3 holding [a,b,c], adding d with replaceOldData true polls a and
		// gives [b,c,d]. With replaceOldData false, d is dropped and true is returned.
		if (lBuffer.size() == bufferMaxSize) {
			
			// queue full
			if(!replaceOldData) {
					return true; // cannot add data
			}
			else {
				// remove previous data to make room
				lBuffer.poll();
			}
		}
	
		// add new data at the end
		lBuffer.add(eWrapper);

		if(serialAt == SERIAL_AT_ALL_TRACK) {
			save();
		}
		
		
		// false means the event was queued; true means it was rejected because the buffer was
		// full.
		return false;
	}
	
	/**
	 * Removes and returns the head, which is the oldest queued event, or null when the buffer is
	 * empty.
	 */
	protected EventWrapper getOldest() {
		EventWrapper eventWrapper = null;
		
		try {
			eventWrapper = lBuffer.poll();
		} catch (NoSuchElementException e) {
		}
		
		return eventWrapper;
		
	}

	
	private String getFileName(){
		if( fileName == null) {
			// Uses the canonical name of the runtime subclass, so each concrete tracker gets its
			// own file.
			fileName = getClass().getCanonicalName();
		}
		
		return fileName;
	}
	
	
	public static class EventWrapper implements Serializable{
		
		private static final long serialVersionUID = 6949121322452299534L;

		public boolean pageOnly;
		public String category;
		public String action;
		public String label;
		public int value;		
		
		
		public String toString(){
			return label;
		}
			
	}
	
	
}
