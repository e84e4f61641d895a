package com.dalvato.clonephone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * This class is used to display an empty list in the SyncHistoryActivity
 */
public class SyncHistoryArrayAdapter extends ArrayAdapter<String> {
  
  /**
   * Tag of the logs
   */
  private final static String TAG = "SyncHistoryArrayAdapter - ";
  /**
   * Current layout inflater
   */
  private LayoutInflater mInflater;
  /**
   * Resource layout identifier
   */
  private int mLayout;

  
  /**
   * Constructor
   * @param context Context of the current application
   * @param resource Resource identifier of the data layout
   * @param textViewResourceId Text resource identifier
   * @param objects Collection of strings to be displayed by the adapter
   */
  public SyncHistoryArrayAdapter(Context context, 
                                 int resource, 
                                 int textViewResourceId, 
                                 String[] objects) {
    // A text view id of 0 means the whole row is the text view, but getView below replaces that
    // handling anyway.
    super(context, resource, textViewResourceId, objects);
    // Save the identifier and initialize the inflater
    mLayout = resource;
    mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
  }

  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getCount() {
    // Always one row, whatever the array holds, so the list is never empty.
    return 1;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    /* Create a view based on the layout */
    return mInflater.inflate(mLayout, parent, false);
  }
  
}
