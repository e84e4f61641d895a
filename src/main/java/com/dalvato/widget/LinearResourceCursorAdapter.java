/*
 * Adapts a cursor for a list where each row shows mNumColumns consecutive cursor records. List
 * position p maps to cursor row p × mNumColumns. Every accessor moves the shared cursor to that
 * first record before reading or binding. Subclasses supply newView and bindView, which receive
 * the cursor at a group's first record.
 */
package com.dalvato.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

public abstract class LinearResourceCursorAdapter extends ResourceCursorAdapter
{
    protected Context mContext;
	/**
	 * Items per list row; must be positive, since getCount divides by it.
	 */
	protected int mNumColumns ;
    
    public LinearResourceCursorAdapter(Context a_Context, int a_Layout, Cursor a_Cursor, int a_NumColumns, boolean autoRequery)
    {
    	super(a_Context, a_Layout, a_Cursor, autoRequery);
		
		mContext = a_Context;
		mNumColumns = a_NumColumns;
    }
	
    public int getColumnCount() { return mNumColumns; }
    
    @Override
    public int getCount()
    {
    	if(super.getCount() != 0)
    	{
        	Cursor cursor = getCursor();
        	// Rounds up so a partly filled last row is still listed. For example, 7 records with 3
        	// columns gives (7 + 2) / 3 = 3 rows.
        	int count = cursor.getCount() + (mNumColumns - 1) ;
        	count = count / mNumColumns ;
        	return count;
    	}
    	else
    	{
    		return 0;
    	}
    }

    @Override
    public Object getItem(int position)
    {
        Object item;
        Cursor cursor = getCursor();
        if(cursor != null)
        {
            // Returns the adapter's own cursor moved to the group's first record, not a copy, so a
            // later move changes what the caller holds.
            cursor.moveToPosition(position * mNumColumns);
            item = cursor;
        }
        else
        {
            item = null;
        }
        return item;
    }

    @Override
    public long getItemId(int position)
    {
        Cursor cursor = getCursor();
        if(cursor != null && cursor.moveToPosition(position * mNumColumns))
        {
            // The id of a row is the "_id" of its first record. If the cursor is missing or the
            // move fails, it is 0.
            return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        else
        {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	Cursor cursor = getCursor();
        if(cursor == null)
        {
            // Fails fast instead of binding a view to a missing cursor or a wrong position.
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        else
        if(!cursor.moveToPosition(position * mNumColumns))
        {
            throw new IllegalStateException((new StringBuilder()).append("couldn't move cursor to position ").append((position * mNumColumns)).toString());
        }
        
        View view;
        if(convertView == null)
        {
            view = newView(mContext, cursor, parent);
        }
        else
        {
            view = convertView;
        }
        // Reused and new views are both bound, with the cursor placed at the group's first record.
        bindView(view, mContext, cursor);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View view;
        
        Cursor cursor = getCursor();
        if(cursor != null)
        {
            // Unlike getView, a failed move is not checked here. With no cursor, null is returned
            // instead of an exception.
            cursor.moveToPosition(position * mNumColumns);
            if(convertView == null)
            {
                view = newDropDownView(mContext, cursor, parent);
            }
            else
            {
                view = convertView;
            }
            bindView(view, mContext, cursor);
        }
        else
        {
            view = null;
        }
        return view;
    }
}
