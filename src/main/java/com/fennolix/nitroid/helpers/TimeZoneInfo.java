package com.fennolix.nitroid.helpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import jcifs.util.Base64;

/**
 * The ActiveSync time zone: a 172-byte TIME_ZONE_INFORMATION structure (little-endian) sent as
 * Base64. Biases are in minutes, positive west of GMT (UTC = local time + bias).
 * StandardDate and DaylightDate hold the structure's SYSTEMTIME transition rules packed into a
 * long, one field a byte from the top: year (16 bits), month, day of week (0 = Sunday), day,
 * hour, minute, second. A zero year means a yearly rule in which day is the week of the month
 * (5 = last); a zero month means the zone has no daylight time.
 */
public class TimeZoneInfo
{
	private static final int BLOB_SIZE = 172;
	private static final int NAME_CHARS = 32;

	public int Bias;
	public String StandardName = "";
	public long StandardDate;
	public int StandardBias;
	public String DaylightName = "";
	public long DaylightDate;
	public int DaylightBias;

	/**
	 * The device's own zone, with its daylight rule read off the current year.
	 */
	public TimeZoneInfo()
	{
		TimeZone tz = TimeZone.getDefault();
		Bias = -tz.getRawOffset() / 60000;
		StandardName = tz.getDisplayName(false, TimeZone.LONG);
		DaylightName = tz.getDisplayName(true, TimeZone.LONG);

		if (tz.useDaylightTime())
		{
			GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			g.clear();
			g.set(Calendar.getInstance(tz).get(Calendar.YEAR), Calendar.JANUARY, 1);
			long t = g.getTimeInMillis();
			long end = t + 366L * 24 * 3600 * 1000;
			long hour = 3600 * 1000;
			boolean bDST = tz.inDaylightTime(new Date(t));

			for (; t < end; t += hour)
			{
				boolean bNow = tz.inDaylightTime(new Date(t + hour));
				if (bNow != bDST)
				{
					long when = findTransition(tz, t, t + hour);
					int savings = tz.getOffset(when) - tz.getRawOffset();
					if (bNow)
					{
						// the rule's time is the standard wall time at which daylight time begins
						DaylightDate = packRule(when + tz.getRawOffset());
						DaylightBias = -savings / 60000;
					}
					else
					{
						// the rule's time is the daylight wall time at which it ends
						int before = tz.getOffset(when - 1);
						StandardDate = packRule(when + before);
					}
					bDST = bNow;
				}
			}

			if (StandardDate == 0 || DaylightDate == 0)
			{
				StandardDate = 0;
				DaylightDate = 0;
				DaylightBias = 0;
			}
		}
	}

	public TimeZoneInfo(int bias, long stdStart, long dstStart, int biasStd, int biasDST)
	{
		Bias = bias;
		StandardDate = stdStart;
		DaylightDate = dstStart;
		StandardBias = biasStd;
		DaylightBias = biasDST;
	}

	public static TimeZoneInfo fromBase64String(String sBase64)
	{
		byte[] blob = Base64.decode(sBase64.trim());
		if (blob.length < BLOB_SIZE)
			throw new IllegalArgumentException("time zone blob of " + blob.length + " bytes");

		ByteBuffer bb = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
		TimeZoneInfo tzi = new TimeZoneInfo(0, 0, 0, 0, 0);
		tzi.Bias = bb.getInt();
		tzi.StandardName = readName(bb);
		tzi.StandardDate = readSystemTime(bb);
		tzi.StandardBias = bb.getInt();
		tzi.DaylightName = readName(bb);
		tzi.DaylightDate = readSystemTime(bb);
		tzi.DaylightBias = bb.getInt();

		return tzi;
	}

	/**
	 * The Base64 form of the 172-byte structure.
	 */
	public String getBase46String()
	{
		ByteBuffer bb = ByteBuffer.allocate(BLOB_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(Bias);
		writeName(bb, StandardName);
		writeSystemTime(bb, StandardDate);
		bb.putInt(StandardBias);
		writeName(bb, DaylightName);
		writeSystemTime(bb, DaylightDate);
		bb.putInt(DaylightBias);

		return Base64.encode(bb.array());
	}

	/**
	 * The bias in force at the instant cal holds: Bias + DaylightBias inside daylight time,
	 * Bias + StandardBias otherwise.
	 */
	public int getRealBias(Calendar cal)
	{
		int stdBias = Bias + StandardBias;
		if (field(DaylightDate, 40) == 0 || field(StandardDate, 40) == 0)
			return stdBias;

		// the instant as standard wall time, on a UTC calendar
		long stdWall = cal.getTimeInMillis() - stdBias * 60000L;
		GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		g.setTimeInMillis(stdWall);
		int year = g.get(Calendar.YEAR);

		long dstStart = ruleWallTime(DaylightDate, year);
		long dstEnd = ruleWallTime(StandardDate, year) - (StandardBias - DaylightBias) * 60000L;

		boolean bDST;
		if (dstStart < dstEnd)
			bDST = stdWall >= dstStart && stdWall < dstEnd;
		else
			bDST = stdWall >= dstStart || stdWall < dstEnd;

		return bDST ? Bias + DaylightBias : stdBias;
	}

	// first millisecond in (from, to] at which the zone is in the other state
	private static long findTransition(TimeZone tz, long from, long to)
	{
		boolean bFrom = tz.inDaylightTime(new Date(from));
		while (to - from > 1000)
		{
			long mid = from + (to - from) / 2;
			if (tz.inDaylightTime(new Date(mid)) == bFrom)
				from = mid;
			else
				to = mid;
		}
		return to - (to % 60000);
	}

	// yearly rule (year 0) for a wall time given as millis on a UTC calendar
	private static long packRule(long wallMillis)
	{
		GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		g.setTimeInMillis(wallMillis);
		int day = g.get(Calendar.DAY_OF_MONTH);
		int week = (day - 1) / 7 + 1;
		if (day + 7 > g.getActualMaximum(Calendar.DAY_OF_MONTH))
			week = 5;

		return pack(0, g.get(Calendar.MONTH) + 1, g.get(Calendar.DAY_OF_WEEK) - 1, week,
				g.get(Calendar.HOUR_OF_DAY), g.get(Calendar.MINUTE), g.get(Calendar.SECOND));
	}

	// the rule's wall time in the given year, as millis on a UTC calendar
	private static long ruleWallTime(long rule, int year)
	{
		GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		g.clear();
		int ruleYear = field(rule, 48);
		int month = field(rule, 40) - 1;
		int day = field(rule, 24);

		if (ruleYear != 0)
		{
			g.set(ruleYear, month, day);
		}
		else
		{
			g.set(year, month, 1);
			int shift = (field(rule, 32) - (g.get(Calendar.DAY_OF_WEEK) - 1) + 7) % 7;
			int dom = 1 + shift + (day - 1) * 7;
			while (dom > g.getActualMaximum(Calendar.DAY_OF_MONTH))
				dom -= 7;
			g.set(Calendar.DAY_OF_MONTH, dom);
		}

		g.set(Calendar.HOUR_OF_DAY, field(rule, 16));
		g.set(Calendar.MINUTE, field(rule, 8));
		g.set(Calendar.SECOND, field(rule, 0));
		return g.getTimeInMillis();
	}

	private static long pack(int year, int month, int dayOfWeek, int day, int hour, int minute, int second)
	{
		return ((long) year << 48) | ((long) month << 40) | ((long) dayOfWeek << 32) | ((long) day << 24)
				| ((long) hour << 16) | ((long) minute << 8) | second;
	}

	private static int field(long packed, int shift)
	{
		return (int) ((packed >>> shift) & (shift == 48 ? 0xFFFF : 0xFF));
	}

	private static long readSystemTime(ByteBuffer bb)
	{
		int[] f = new int[8];
		for (int i = 0; i < 8; i++)
			f[i] = bb.getShort() & 0xFFFF;
		// year, month, day of week, day, hour, minute, second; milliseconds are dropped
		return pack(f[0], f[1] & 0xFF, f[2] & 0xFF, f[3] & 0xFF, f[4] & 0xFF, f[5] & 0xFF, f[6] & 0xFF);
	}

	private static void writeSystemTime(ByteBuffer bb, long packed)
	{
		bb.putShort((short) field(packed, 48));
		bb.putShort((short) field(packed, 40));
		bb.putShort((short) field(packed, 32));
		bb.putShort((short) field(packed, 24));
		bb.putShort((short) field(packed, 16));
		bb.putShort((short) field(packed, 8));
		bb.putShort((short) field(packed, 0));
		bb.putShort((short) 0);
	}

	private static String readName(ByteBuffer bb)
	{
		StringBuilder sb = new StringBuilder();
		boolean bEnded = false;
		for (int i = 0; i < NAME_CHARS; i++)
		{
			char c = bb.getChar();
			if (c == 0)
				bEnded = true;
			if (!bEnded)
				sb.append(c);
		}
		return sb.toString();
	}

	// at most 31 characters, so that a terminating zero always follows
	private static void writeName(ByteBuffer bb, String name)
	{
		if (name == null)
			name = "";
		for (int i = 0; i < NAME_CHARS; i++)
			bb.putChar(i < name.length() && i < NAME_CHARS - 1 ? name.charAt(i) : (char) 0);
	}
}
