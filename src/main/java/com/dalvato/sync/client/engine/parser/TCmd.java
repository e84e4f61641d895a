/*
 * Holds a command's fields; getMetaInf packs the encoding type, version, EMI and field-level flag
 * into a new meta object.
 */
package com.dalvato.sync.client.engine.parser;

public class TCmd
{
	public int		CmdId;
	public boolean	NoResponse;
	public boolean	FieldLevel;
	public long		Offset;
	public long		Size;
	public String	EncodingType;
	public String	EncodingVersion;
	public String	EMI;
	public TItem	[] Items;
	public TCmd (){super();}

	public TMetaInf getMetaInf()
	{
		TMetaInf		wRetMeta = new TMetaInf();

		wRetMeta.Type = EncodingType;
		wRetMeta.Version = EncodingVersion;
		wRetMeta.EMI = EMI;

		// Only when the first item is marked truncated are Size and Offset written: a positive
		// Size as text, and a positive Offset into the EMI slot in place of the value copied
		// above. Zero values leave these fields untouched.
		if (Items != null
		 && Items[0].Truncated == true)
		{
			if (Size > 0)
			{
				wRetMeta.Size = Long.toString ( Size );
			}
			if (Offset > 0)
			{
				wRetMeta.EMI = Long.toString ( Offset );
			}
		}
		if (FieldLevel == true)
			wRetMeta.FieldLevel = true;
		return wRetMeta;
	}
}
