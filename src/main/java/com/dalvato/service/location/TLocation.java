/*
 * Plain holder for one location fix, with public fields for the provider, coordinates, fix time
 * and accuracy. getDate turns the fix time into text through BUtils.dateToString.
 */
package com.dalvato.service.location;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BUtils;

public class TLocation{
  private static final String TAG = "TLocation - ";
  
  /** Provider of this location.*/
  public String _provider;
  /** Latitude. */
  public double _latitude;
  
  /** Longitude. */
  public double _longitude;
  
  /** Fix time of this location. */
  public long _fixTime;
  
  /** Accuracy of the location. */
  public float _accuracy;
  
  /**
   * Constructor
   */
  public TLocation() {
  }

  public String getDate() {
	String date = "";
	if (AppConfig.DEBUG) {
	  Log.d("CLONEPHONE_SRV", TAG + "getDate");
	}   
	
	// A fix time of zero means no time was recorded. In that case the method returns an empty
	// string instead of formatting time zero.
	if (_fixTime == 0L) {
	  if (AppConfig.DEBUG) {
		Log.d("CLONEPHONE_SRV", TAG + "getDate: fixtime = 0. Return empty string.");
	  } 
	}
	else{
	  date = BUtils.dateToString(_fixTime, true);
	  if (AppConfig.DEBUG) {
		Log.d("CLONEPHONE_SRV", TAG + "getDate: date=" + date);
	  }
	}
	
	return date;
  }
}
