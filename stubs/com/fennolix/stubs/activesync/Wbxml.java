// Stand-in for an Exchange ActiveSync server, for tests and tries: its own small WBXML codec with
// the code-page token tables of the public [MS-ASWBXML] specification (tokens from 0x05 upwards).
package com.fennolix.stubs.activesync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Encodes and decodes tag-only WBXML, mapping tag names to tokens through the per-page tables.
 * decode() walks the bytes with a stack of open Nodes and returns the first top-level element.
 * Writer emits bytes as its methods are called, so open() and close() must pair up.
 */
final class Wbxml
{
	static final int AIRSYNC = 0, CONTACTS = 1, EMAIL = 2, CALENDAR = 4, MOVE = 5, ESTIMATE = 6, FOLDERS = 7,
			MEETING = 8, TASKS = 9, PING = 13, PROVISION = 14, SEARCH = 15, GAL = 16, BASE = 17, SETTINGS = 18;

	/** Tag names of each code page; entry i is token i + 5. "_" marks a reserved token. */
	private static final String[][] PAGES = new String[19][];
	static
	{
		String[] p = new String[19];
		p[AIRSYNC] = "Sync Responses Add Change Delete Fetch SyncKey ClientId ServerId Status Collection Class Version"
				+ " CollectionId GetChanges MoreAvailable WindowSize Commands Options FilterType Truncation RTFTruncation"
				+ " Conflict Collections ApplicationData DeletesAsMoves NotifyGUID Supported SoftDelete MIMESupport"
				+ " MIMETruncation Wait Limit Partial";
		p[CONTACTS] = "Anniversary AssistantName AssistantPhoneNumber Birthday Body BodySize BodyTruncated"
				+ " Business2PhoneNumber BusinessAddressCity BusinessAddressCountry BusinessAddressPostalCode"
				+ " BusinessAddressState BusinessAddressStreet BusinessFaxNumber BusinessPhoneNumber CarPhoneNumber"
				+ " Categories Category Children Child CompanyName Department Email1Address Email2Address Email3Address"
				+ " FileAs FirstName Home2PhoneNumber HomeAddressCity HomeAddressCountry HomeAddressPostalCode"
				+ " HomeAddressState HomeAddressStreet HomeFaxNumber HomePhoneNumber JobTitle LastName MiddleName"
				+ " MobilePhoneNumber OfficeLocation OtherAddressCity OtherAddressCountry OtherAddressPostalCode"
				+ " OtherAddressState OtherAddressStreet PagerNumber RadioPhoneNumber Spouse Suffix Title WebPage"
				+ " YomiCompanyName YomiFirstName YomiLastName CompressedRTF Picture";
		p[EMAIL] = "Attachment Attachments AttName AttSize Att0Id AttMethod AttRemoved Body BodySize BodyTruncated"
				+ " DateReceived DisplayName DisplayTo Importance MessageClass Subject Read To Cc From ReplyTo"
				+ " AllDayEvent Categories Category DtStamp EndTime InstanceType BusyStatus Location MeetingRequest"
				+ " Organizer RecurrenceId Reminder ResponseRequested Recurrences Recurrence Type Until Occurrences"
				+ " Interval DayOfWeek DayOfMonth WeekOfMonth MonthOfYear StartTime Sensitivity TimeZone GlobalObjId"
				+ " ThreadTopic MIMEData MIMETruncated MIMESize InternetCPID";
		p[CALENDAR] = "TimeZone AllDayEvent Attendees Attendee Email Name Body BodyTruncated BusyStatus Categories"
				+ " Category CompressedRTF DtStamp EndTime Exception Exceptions Deleted ExceptionStartTime Location"
				+ " MeetingStatus OrganizerEmail OrganizerName Recurrence Type Until Occurrences Interval DayOfWeek"
				+ " DayOfMonth WeekOfMonth MonthOfYear Reminder Sensitivity Subject StartTime UID AttendeeStatus"
				+ " AttendeeType";
		p[MOVE] = "MoveItems Move SrcMsgId SrcFldId DstFldId Response Status DstMsgId";
		p[ESTIMATE] = "GetItemEstimate Version Collections Collection Class CollectionId DateTime Estimate Response Status";
		p[FOLDERS] = "Folders Folder DisplayName ServerId ParentId Type Response Status ContentClass Changes Add Delete"
				+ " Update SyncKey FolderCreate FolderDelete FolderUpdate FolderSync Count Version";
		p[MEETING] = "CalendarId CollectionId MeetingResponse RequestId Request Result Status UserResponse Version";
		p[TASKS] = "Body BodySize BodyTruncated Categories Category Complete DateCompleted DueDate UtcDueDate Importance"
				+ " Recurrence Type Start Until Occurrences Interval DayOfMonth DayOfWeek WeekOfMonth MonthOfYear"
				+ " Regenerate DeadOccur ReminderSet ReminderTime Sensitivity StartDate UtcStartDate Subject";
		p[PING] = "Ping AutdState Status HeartbeatInterval Folders Folder Id Class MaxFolders";
		p[PROVISION] = "Provision Policies Policy PolicyType PolicyKey Data Status RemoteWipe EASProvisionDoc"
				+ " DevicePasswordEnabled AlphanumericDevicePasswordRequired RequireStorageCardEncryption"
				+ " PasswordRecoveryEnabled DocumentBrowseEnabled AttachmentsEnabled MinDevicePasswordLength"
				+ " MaxInactivityTimeDeviceLock MaxDevicePasswordFailedAttempts MaxAttachmentSize"
				+ " AllowSimpleDevicePassword DevicePasswordExpiration DevicePasswordHistory AllowStorageCard"
				+ " AllowCamera RequireDeviceEncryption AllowUnsignedApplications AllowUnsignedInstallationPackages"
				+ " MinDevicePasswordComplexCharacters AllowWiFi AllowTextMessaging AllowPOPIMAPEmail AllowBluetooth"
				+ " AllowIrDA RequireManualSyncWhenRoaming AllowDesktopSync MaxCalendarAgeFilter AllowHTMLEmail"
				+ " MaxEmailAgeFilter MaxEmailBodyTruncationSize MaxEmailHTMLBodyTruncationSize"
				+ " RequireSignedSMIMEMessages RequireEncryptedSMIMEMessages RequireSignedSMIMEAlgorithm"
				+ " RequireEncryptionSMIMEAlgorithm AllowSMIMEEncryptionAlgorithmNegotiation AllowSMIMESoftCerts"
				+ " AllowBrowser AllowConsumerEmail AllowRemoteDesktop AllowInternetSharing"
				+ " UnapprovedInROMApplicationList ApplicationName ApprovedApplicationList Hash";
		p[SEARCH] = "Search Stores Store Name Query Options Range Status Response Result Properties Total EqualTo Value And"
				+ " Or FreeText SubstringOp DeepTraversal LongId RebuildResults LessThan GreaterThan";
		p[GAL] = "DisplayName Phone Office Title Company Alias FirstName LastName HomePhone MobilePhone EmailAddress";
		p[BASE] = "BodyPreference Type TruncationSize AllOrNone _ Body Data EstimatedDataSize Truncated Attachments"
				+ " Attachment DisplayName FileReference Method ContentId ContentLocation IsInline NativeBodyType"
				+ " ContentType";
		p[SETTINGS] = "Settings Status Get Set Oof OofState StartTime EndTime OofMessage AppliesToInternal"
				+ " AppliesToExternalKnown AppliesToExternalUnknown Enabled ReplyMessage BodyType";
		// Code pages 3, 10, 11 and 12, which the specification defines, get empty lists here, so
		// token() finds no tag on them and decode() names their tags "?page:token". Pages from 19
		// up have no array at all: token() throws ArrayIndexOutOfBoundsException there, while
		// name() still gives the "?" form.
		for (int i = 0; i < p.length; i++)
			PAGES[i] = p[i] == null ? new String[0] : p[i].split(" ");
	}

	/** The token of a tag on a page, or -1 if the page has no such tag. */
	static int token(int page, String name)
	{
		String[] names = PAGES[page];
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return i + 5;
		return -1;
	}

	static String name(int page, int token)
	{
		int i = token - 5;
		return page < PAGES.length && i >= 0 && i < PAGES[page].length ? PAGES[page][i] : "?" + page + ":" + token;
	}

	/** A decoded element: tag name, code page, text, child elements. */
	static final class Node
	{
		final String name;
		final int page;
		String text = "";
		final List<Node> kids = new ArrayList<>();

		Node(String name, int page)
		{
			this.name = name;
			this.page = page;
		}

		Node child(String n)
		{
			for (Node k : kids)
				if (k.name.equals(n))
					return k;
			return null;
		}

		List<Node> all(String n)
		{
			List<Node> res = new ArrayList<>();
			for (Node k : kids)
				if (k.name.equals(n))
					res.add(k);
			return res;
		}

		/** Text of the first child with that name, or null when there is none. */
		String text(String n)
		{
			Node k = child(n);
			return k == null ? null : k.text;
		}
	}

	/** Decodes a WBXML document (SWITCH_PAGE, END, STR_I, OPAQUE and tags) into its root element. */
	static Node decode(byte[] b) throws IOException
	{
		try
		{
			int[] pos = {1};
			if (mbInt(b, pos) == 0)		// public id 0: a string table index follows
				mbInt(b, pos);
			// The charset is read and dropped, so all text is taken as UTF-8, where a full WBXML
			// reader decodes by the declared charset.
			mbInt(b, pos);				// charset; UTF-8 is assumed
			int table = mbInt(b, pos);
			// The string table is skipped, so a STR_T reference into it (0x83) falls to the
			// unsupported-token branch below instead of giving text.
			pos[0] += table;			// the string table is skipped
			Node root = new Node("", 0);
			Deque<Node> stack = new ArrayDeque<>();
			stack.push(root);
			int page = 0;
			while (pos[0] < b.length)
			{
				int t = b[pos[0]++] & 0xFF;
				if (t == 0x00)
					page = b[pos[0]++] & 0xFF;
				else if (t == 0x01)
				{
					if (stack.size() > 1)
						stack.pop();
				}
				else if (t == 0x03)
				{
					int s = pos[0];
					while (b[pos[0]] != 0)
						pos[0]++;
					stack.peek().text += new String(b, s, pos[0]++ - s, StandardCharsets.UTF_8);
				}
				else if (t == 0xC3)
				{
					int n = mbInt(b, pos);
					stack.peek().text += new String(b, pos[0], n, StandardCharsets.UTF_8);
					pos[0] += n;
				}
				else if ((t & 0x80) != 0 || (t & 0x3F) < 5)
					throw new IOException("unsupported WBXML token " + t);
				else
				{
					Node n = new Node(name(page, t & 0x3F), page);
					stack.peek().kids.add(n);
					if ((t & 0x40) != 0)
						stack.push(n);
				}
			}
			if (root.kids.isEmpty())
				throw new IOException("empty WBXML document");
			return root.kids.get(0);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IOException("truncated WBXML document");
		}
	}

	private static int mbInt(byte[] b, int[] pos)
	{
		int v = 0, c;
		do
		{
			c = b[pos[0]++] & 0xFF;
			v = (v << 7) | (c & 0x7F);
		}
		while ((c & 0x80) != 0);
		return v;
	}

	/**
	 * Writes a WBXML 1.3 document (UTF-8, no string table). page() selects the page the next tag
	 * names come from; a SWITCH_PAGE goes out before a tag whenever the page on the wire differs,
	 * and always before the first tag.
	 */
	static final class Writer
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int page = 0, wirePage = -1;

		Writer()
		{
			out.write(3);
			out.write(1);
			out.write(0x6A);
			out.write(0);
		}

		Writer page(int p)
		{
			page = p;
			return this;
		}

		private void tag(String name, int flags)
		{
			int t = token(page, name);
			if (t < 0)
				throw new IllegalArgumentException("no tag " + name + " on page " + page);
			if (wirePage != page)
			{
				out.write(0);
				out.write(page);
				wirePage = page;
			}
			out.write(t | flags);
		}

		Writer open(String name)
		{
			tag(name, 0x40);
			return this;
		}

		Writer empty(String name)
		{
			tag(name, 0);
			return this;
		}

		/** An element holding the text; an empty element for "", nothing for null. */
		Writer text(String name, String value)
		{
			if (value == null)
				return this;
			if (value.isEmpty())
				return empty(name);
			open(name);
			out.write(3);
			out.writeBytes(value.getBytes(StandardCharsets.UTF_8));
			out.write(0);
			return close();
		}

		Writer close()
		{
			out.write(1);
			return this;
		}

		byte[] bytes()
		{
			return out.toByteArray();
		}
	}
}
