package com.fennolix.exchange;

import com.fennolix.exchange.ExchangeServiceBinding.BasePathToElementType;
import com.fennolix.exchange.ExchangeServiceBinding.PathToUnindexedFieldType;
import com.fennolix.exchange.ExchangeServiceBinding.UnindexedFieldURIType;

/**
 * Property paths that item requests ask for in addition to their base shape.
 */
public class ExchangePropertyHelpers
{
	/**
	 * The calendar properties that extractEvent turns into the attendee, resource and organizer
	 * strings of an event.
	 */
	public static BasePathToElementType[] getCalendarAdditionalProps(ExchangeServiceBinding proxy)
	{
		UnindexedFieldURIType[] uris = { UnindexedFieldURIType.calendarOrganizer, UnindexedFieldURIType.calendarRequiredAttendees,
				UnindexedFieldURIType.calendarOptionalAttendees, UnindexedFieldURIType.calendarResources };
		BasePathToElementType[] props = new BasePathToElementType[uris.length];
		for (int i = 0; i < uris.length; i++)
		{
			PathToUnindexedFieldType path = proxy.new PathToUnindexedFieldType();
			path.FieldURI = uris[i];
			props[i] = path;
		}
		return props;
	}
}
