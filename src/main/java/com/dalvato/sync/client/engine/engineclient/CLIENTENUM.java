/*
 * Maps calendar entry kinds between their int codes and their text names.
 */
package com.dalvato.sync.client.engine.engineclient;

final public class CLIENTENUM
{
	/**
	 * Kind of a calendar entry, exchanged as text in the vCalendar entry type field: 1 timed
	 * appointment, 2 anniversary (all-day, every year), 3 all-day event, 0 unknown.
	 */
	public static class DatabaseTypeId
	{
		public static final int	UNKNOWN		= 0;
		public static final int	APPOINTMENT	= 1;
		public static final int	ANNIVERSARY	= 2;
		public static final int	EVENT		= 3;

		/**
		 * Inverse of parseInt for the three known codes.
		 */
		public static final String toString(int a_Type)
		{
			switch (a_Type)
			{
			case APPOINTMENT:
				return "APPOINTMENT";
			case ANNIVERSARY:
				return "ANNIVERSARY";
			case EVENT:
				return "EVENT";
			default:
				return "UNKNOWN";
			}
		}

		/**
		 * @return the kind named a_Type (case ignored), UNKNOWN for any other text
		 */
		public static final int parseInt(String a_Type)
		{
			// equalsIgnoreCase is false for null, so null text gives UNKNOWN; toString of any
			// unlisted code gives UNKNOWN, which parses back to 0.
			if ("APPOINTMENT".equalsIgnoreCase(a_Type))
				return APPOINTMENT;
			else if ("ANNIVERSARY".equalsIgnoreCase(a_Type))
				return ANNIVERSARY;
			else if ("EVENT".equalsIgnoreCase(a_Type))
				return EVENT;
			return UNKNOWN;
		}
	}
}
