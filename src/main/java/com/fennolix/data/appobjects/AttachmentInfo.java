/*
 * Plain data holder for one attachment's ids, names, download state, status text, cached path and
 * icon resource.
 */
package com.fennolix.data.appobjects;

public class AttachmentInfo
{
	public String AttachmentID = null;
	public String AttachmentName = null;
	public String AttachmentUniqueName = null;
	public boolean isDownloaded = false;
	public String statusString = null;
	public String cachedPath = null;
    public int IconResource = -1;
}
