/*
 * Holds the token tables that both directions of the WBXML code share. Requests pass a constant's
 * ordinal to WBXMLSerializer.startTag, and CodePageHelper indexes PAGES by the current page and a
 * token's low six bits to name the tag a response opened. Each constant's position is therefore
 * its token on the wire, and its name is the path segment that response handlers compare, such as
 * Ping/Folders/Folder. Adding, removing or reordering a constant shifts every later token on its
 * page and silently changes both what requests say and how responses are read.
 */
package com.fennolix.activesync.codepages;

/**
 * ActiveSync WBXML code pages ([MS-ASWBXML]). Each page is an enum whose constant ordinals are the
 * tag tokens of that page: the constants 0x00-0x04 (the WBXML global tokens) are fillers, and every
 * unused token below the highest one listed has a filler too, so ordinal() is the byte that
 * WBXMLSerializer.startTag writes and the code that CodePageHelper looks up. The page number itself
 * is given by the callers (setCodePage), and by PAGES below for the reader.
 * Where the code matches a name that the spec spells differently, the code's name is kept.
 */
public class CodePages
{
	/** Page 0 */
	public enum AirSync
	{
		/**
		 * The five fillers put the first real tag at ordinal 5 (token 0x05); CodePageHelper names
		 * no code below 5, so a filler never shows up in a path.
		 */
		_00, _01, _02, _03, _04,
		/**
		 * Worked: Class is ordinal 16 (0x10) and CollectionId 18 (0x12), the two AirSync tags that
		 * the mail Search query writes after switching to page 0.
		 */
		Sync, Responses, Add, Change, Delete, Fetch, SyncKey, ClientId, ServerId, Status, Collection, Class, Version, CollectionId,
		GetChanges, MoreAvailable, WindowSize, Commands, Options, FilterType, Truncation, RTFTruncation, Conflict, Collections,
		ApplicationData, DeletesAsMoves, NotifyGUID, Supported, SoftDelete, MIMESupport, MIMETruncation
	}

	/** Page 1 */
	public enum Contacts
	{
		_00, _01, _02, _03, _04,
		Anniversary, AssistantName, AssistantTelephoneNumber, Birthday, Body, BodySize, BodyTruncated, Business2PhoneNumber,
		BusinessAddressCity, BusinessAddressCountry, BusinessAddressPostalCode, BusinessAddressState, BusinessAddressStreet,
		BusinessFaxNumber, BusinessTelephoneNumber, CarPhoneNumber, Categories, Category, Children, Child, CompanyName,
		Department, Email1Address, Email2Address, Email3Address, FileAs, FirstName, Home2PhoneNumber,
		HomeAddressCity, HomeAddressCountry, HomeAddressPostalCode, HomeAddressState, HomeAddressStreet, HomeFaxNumber,
		HomeTelephoneNumber, JobTitle, LastName, MiddleName, MobileTelephoneNumber, OfficeLocation,
		OtherAddressCity, OtherAddressCountry, OtherAddressPostalCode, OtherAddressState, OtherAddressStreet,
		PagerNumber, RadioPhoneNumber, Spouse, Suffix, Title, WebPage, YomiCompanyName, YomiFirstName, YomiLastName,
		/**
		 * Picture is ordinal 60 (0x3C); since CodePageHelper keeps only the low six bits of a
		 * token (mask 0x3F), no page can hold a tag above 63.
		 */
		CompressedRTF, Picture
	}

	/** Page 2 */
	public enum Email
	{
		_00, _01, _02, _03, _04,
		/**
		 * DateReceived is ordinal 15 (0x0F), the empty property tag that ASRequestSearchMail puts
		 * inside GreaterThan.
		 */
		Attachment, Attachments, AttName, AttSize, Att0Id, AttMethod, AttRemoved, Body, BodySize, BodyTruncated, DateReceived,
		DisplayName, DisplayTo, Importance, MessageClass, Subject, Read, To, CC, From, ReplyTo, AllDayEvent, Categories, Category,
		DtStamp, EndTime, InstanceType, BusyStatus, Location, MeetingRequest, Organizer, RecurrenceId, Reminder, ResponseRequested,
		Recurrences, Recurrence, Recurrence_Type, Recurrence_Until, Recurrence_Occurrences, Recurrence_Interval,
		Recurrence_DayOfWeek, Recurrence_DayOfMonth, Recurrence_WeekOfMonth, Recurrence_MonthOfYear, StartTime, Sensitivity,
		TimeZone, GlobalObjId, ThreadTopic, MIMEData, MIMETruncated, MIMESize, InternetCPID
	}

	/** Page 4 */
	public enum Calendar
	{
		/**
		 * No page 3 enum exists, so PAGES holds null at index 3 and CodePageHelper names each
		 * token read on that page Unknown_3_ followed by the code.
		 */
		_00, _01, _02, _03, _04,
		TimeZone, AllDayEvent, Attendees, Attendee, Attendee_Email, Attendee_Name, Body, BodyTruncated, BusyStatus, Categories,
		Category, Compressed_RTF, DTStamp, EndTime, Exception, Exceptions, Deleted, Exception_StartTime, Location, MeetingStatus,
		Organizer_Email, Organizer_Name, Recurrence, Recurrence_Type, Recurrence_Until, Recurrence_Occurrences,
		Recurrence_Interval, Recurrence_DayOfWeek, Recurrence_DayOfMonth, Recurrence_WeekOfMonth, Recurrence_MonthOfYear,
		Reminder_MinsBefore, Sensitivity, Subject, StartTime, UID, Attendee_Status, Attendee_Type
	}

	/** Page 5 */
	public enum Move
	{
		_00, _01, _02, _03, _04,
		MoveItems, Move, SrcMsgId, SrcFldId, DstFldId, Response, Status, DstMsgId
	}

	/** Page 6 (GetItemEstimate) */
	public enum ItemEstimate
	{
		_00, _01, _02, _03, _04,
		GetItemEstimate, Version, Collections, Collection, Class, CollectionId, DateTime, Estimate, Response, Status
	}

	/** Page 7 */
	public enum FolderHierarchy
	{
		_00, _01, _02, _03, _04,
		/**
		 * FolderSync is ordinal 22 (0x16); with the content bit 0x40 a response carries it as
		 * 0x56, which CodePageHelper masks back to 22 and pushes as FolderSync.
		 */
		Folders, Folder, DisplayName, ServerId, ParentId, Type, Response, Status, ContentClass, Changes, Add, Delete, Update,
		SyncKey, FolderCreate, FolderDelete, FolderUpdate, FolderSync, Count
	}

	/** Page 8 */
	public enum MeetingResponse
	{
		_00, _01, _02, _03, _04,
		/**
		 * ASResponseMeetingRequest starts reading on page 8, so these names label its logged paths
		 * until the response switches page.
		 */
		CalendarId, CollectionId, MeetingResponse, ReqId, Request, Result, Status, UserResponse
	}

	/** Page 9 */
	public enum Tasks
	{
		_00, _01, _02, _03, _04,
		Body, BodySize, BodyTruncated, Categories, Category, Complete, DateCompleted, DueDate, UTCDueDate, Importance,
		Recurrence, Recurrence_Type, Recurrence_Start, Recurrence_Until, Recurrence_Occurrences, Recurrence_Interval,
		Recurrence_DayOfMonth, Recurrence_DayOfWeek, Recurrence_WeekOfMonth, Recurrence_MonthOfYear, Recurrence_Regenerate,
		Recurrence_DeadOccur, ReminderSet, ReminderTime, Sensitivity, StartDate, UTCStartDate, Subject
	}

	/** Page 13 */
	public enum Ping
	{
		_00, _01, _02, _03, _04,
		/**
		 * ASResponsePing matches the paths Ping/Status, Ping/HeartbeatInterval and
		 * Ping/Folders/Folder. Renaming Ping, Status, HeartbeatInterval, Folders or Folder breaks
		 * its parsing without any compile error.
		 */
		Ping, AutdState, Status, HeartbeatInterval, Folders, Folder, Id, Class, MaxFolders
	}

	/** Page 14 */
	public enum Provision
	{
		_00, _01, _02, _03, _04,
		Provision, Policies, Policy, PolicyType, PolicyKey, Data, Status, RemoteWipe, EASProvisionDoc,
		DevicePasswordEnabled, AlphanumericDevicePasswordRequired, RequireStorageCardEncryption, PasswordRecoveryEnabled,
		DocumentBrowseEnabled, AttachmentsEnabled, MinDevicePasswordLength, MaxInactivityTimeDeviceLock,
		MaxDevicePasswordFailedAttempts, MaxAttachmentSize, AllowSimpleDevicePassword, DevicePasswordExpiration,
		DevicePasswordHistory, AllowStorageCard, AllowCamera, RequireDeviceEncryption, AllowUnsignedApplications,
		AllowUnsignedInstallationPackages, MinDevicePasswordComplexCharacters, AllowWiFi, AllowTextMessaging,
		AllowPOPIMAPEmail, AllowBluetooth, AllowIrDA, RequireManualSyncWhenRoaming, AllowDesktopSync, MaxCalendarAgeFilter,
		AllowHTMLEmail, MaxEmailAgeFilter, MaxEmailBodyTruncationSize, MaxEmailHTMLBodyTruncationSize,
		RequireSignedSMIMEMessages, RequireEncryptedSMIMEMessages, RequireSignedSMIMEAlgorithm,
		RequireEncryptionSMIMEAlgorithm, AllowSMIMEEncryptionAlgorithmNegotiation, AllowSMIMESoftCerts, AllowBrowser,
		AllowConsumerEmail, AllowRemoteDesktop, AllowInternetSharing, UnapprovedInROMApplicationList, ApplicationName,
		/**
		 * Hash is ordinal 58 (0x3A), leaving room for five more tags on this page below the 0x3F
		 * limit.
		 */
		ApprovedApplicationList, Hash
	}

	/** Page 15 */
	public enum Search
	{
		_00, _01, _02, _03, _04,
		/**
		 * Worked: Search is 5, Store 7, Query 9, And 19 (0x13), FreeText 21 (0x15) and GreaterThan
		 * 27 (0x1B).
		 */
		Search, Stores, Store, Name, Query, Options, Range, Status, Response, Result, Properties, Total, EqualTo, Value, And,
		Or, FreeText, SubstringOp, DeepTraversal, LongId, RebuildResults, LessThan, GreaterThan
	}

	/** Page 16 */
	public enum GAL
	{
		_00, _01, _02, _03, _04,
		DisplayName, Phone, Office, Title, Company, Alias, FirstName, LastName, HomePhone, MobilePhone, EmailAddress
	}

	/** Page 17 */
	public enum AirSyncBase
	{
		_00, _01, _02, _03, _04,
		/**
		 * _09 fills the unused token 0x09; without it Body would move from 10 to 9 and every later
		 * tag on this page would read as its neighbour.
		 */
		BodyPreference, Type, TruncationSize, AllOrNone, _09, Body, Data, EstimatedDataSize, Truncated, Attachments, Attachment,
		DisplayName, FileReference, Method, ContentId, ContentLocation, IsInline, NativeBodyType, ContentType
	}

	/** Page 18 */
	public enum Settings
	{
		_00, _01, _02, _03, _04,
		/**
		 * Settings is page 18, the last entry of PAGES. A page number of 19 or more, or an index
		 * that PAGES leaves null, makes CodePageHelper fall back to Unknown_ names.
		 */
		Settings, Status, Get, Set, Oof, OofState, StartTime, EndTime, OofMessage, AppliesToInternal, AppliesToExternalKnown,
		AppliesToExternalUnknown, Enabled, ReplyMessage, BodyType
	}

	/** The tag enums by page number, for the reader; null where no page is defined here. */
	static final Enum<?>[][] PAGES = new Enum<?>[][] {
		AirSync.values(), Contacts.values(), Email.values(), null, Calendar.values(), Move.values(), ItemEstimate.values(),
		FolderHierarchy.values(), MeetingResponse.values(), Tasks.values(), null, null, null, Ping.values(),
		Provision.values(), Search.values(), GAL.values(), AirSyncBase.values(), Settings.values()
	};
}
