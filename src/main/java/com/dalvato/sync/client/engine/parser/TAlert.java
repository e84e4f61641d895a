/*
 * Holds one alert command and converts between its flat fields and the first element of Items.
 * getItem builds an item from the fields when no item exists, and syncInit copies the first item's
 * source, target and meta values back into the fields.
 */
package com.dalvato.sync.client.engine.parser;

import com.dalvato.utils.BSyncDBLogger;

public class TAlert
{
	public int			CmdId;
	public boolean		NoResponse;
	public String		LastSync;
	public int			MaxObjSize;
	public String		NewSync;
	public int			SyncMode;
	public TItem[]		Items;

	public TSourceTarget Source;
	public TSourceTarget Target;

	public TAlert ()
	{
		super();
		Source = new TSourceTarget();
		Target = new TSourceTarget();
	}

	/**
	 * Returns Items[0] when it exists. Otherwise it builds a new item that shares this alert's
	 * Source and Target objects, and gives it meta only when LastSync, NewSync or a positive
	 * MaxObjSize is set; an alert with none of these yields an item whose Meta is null.
	 */
	public TItem getItem ()
	{
		TItem			wRetItem;

		if (Items != null
		 && Items.length > 0
		 && Items[0] != null)
			wRetItem = Items[0];
		else
		{
			wRetItem = new TItem();
			wRetItem.Source = Source;
			wRetItem.Target = Target;
			if (LastSync != null
			 || NewSync  != null)
			{
				wRetItem.Meta = new TMetaInf();					
				wRetItem.Meta.Last = LastSync;
				wRetItem.Meta.Next = NewSync;
			}
			if (MaxObjSize	> 0)
			{
				if (wRetItem.Meta == null)
					wRetItem.Meta = new TMetaInf();
				wRetItem.Meta.MaxObjSize = Integer.toString ( MaxObjSize );
			}
		}
		return wRetItem;
	}

	/**
	 * Requires a non-null Items with a first element. If the MaxObjSize text is not an integer,
	 * the error is logged and MaxObjSize keeps its previous value.
	 */
	public void syncInit()
	{
			Source = Items[0].Source;
			Target = Items[0].Target;		
			if (Items[0].Meta != null)
			{
				LastSync = Items[0].Meta.Last;
				NewSync  = Items[0].Meta.Next;		
				if (Items[0].Meta.MaxObjSize != null)
				{					
					try 
					{
						MaxObjSize = Integer.parseInt(Items[0].Meta.MaxObjSize);					
					}
					catch ( NumberFormatException wTreated )
					{
						BSyncDBLogger.error ( "syncInit: exception", wTreated );
					}
				}
			}
	}
}
