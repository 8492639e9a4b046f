package com.fennolix.activesync;

/**
 * One meeting attendee as ActiveSync sends it. Status and Type go out as the Calendar
 * AttendeeStatus and AttendeeType values: status 0 is "response unknown", type 1 "required".
 */
public class ASAttendee {

	public String Name;
	public String Email;
	public int Status = 0;
	public int Type = 1;
}
