/*
 * Maps a file name's last extension to a shared record of extension, MIME type and Android
 * drawable icon ID, and formats byte counts for display. A static initializer fills one Hashtable
 * once, when the class loads. The table is keyed by lowercase extension with its leading dot.
 * getFileType lowercases the name, cuts it from the last dot and looks that text up. Names with no
 * dot, or whose only dot comes first, get a single fallback record instead. formatFileSize does
 * not use the table; it only picks a unit and a number format.
 */
package com.fennolix.nitroid.helpers;

import com.fennolix.nitroid.R;

import java.util.Hashtable;

/**
 * Instances are shared. getFileType hands out the very objects stored in the table or the
 * fallback. Their fields are public and not final, so assigning Mime or Icon on a returned object
 * changes what every later lookup of that extension sees.
 */
public class FileType
{
	/**
	 * The ICON_ constants hold drawable resource IDs from the app's generated R class, so they are
	 * fixed at build time. Table entries with no matching icon pass -1 instead.
	 */
	protected static final int ICON_VIDEO = R.drawable.file_video;
	protected static final int ICON_SOUND = R.drawable.file_sound;
	
	protected static final int ICON_IMAGE = R.drawable.file_image;
	protected static final int ICON_PDF = R.drawable.file_pdf;
	protected static final int ICON_HTML = R.drawable.file_web;
	protected static final int ICON_TEXT = R.drawable.file_text;
	protected static final int ICON_FILE = R.drawable.file_file;
	
	
	/**
	 * Keeps the leading dot, for example ".jpg", and equals the key the record is stored under;
	 * the fallback record has an empty one.
	 */
	public String Extension;
	/**
	 * Several extensions share one MIME string: .jpe, .jpeg and .jpg all give image/jpeg.
	 */
	public String Mime;
	/**
	 * Either one of the ICON_ drawable IDs or -1 where the table gives no icon for the type.
	 */
	public int Icon;
	
	/**
	 * Stores the three values as given, with no checks. The table passes extensions with the dot
	 * and in lowercase, which getFileType relies on to find them.
	 */
	public FileType(String extn, String mime, int iconResourceID)
	{
		Extension = extn;
		Mime = mime;
		Icon = iconResourceID;
	}
	
	/**
	 * Returned by getFileType for names whose last dot is missing or is the first character, such
	 * as "README" or ".profile". It is assigned in the static block before any lookup can run.
	 */
	protected static FileType mUnknownType = null;
	/**
	 * Keys are lowercase extensions with the leading dot, the same form getFileType extracts. An
	 * entry keyed without the dot or with capitals could never be found. In this class the map is
	 * only written in the static block below, and getFileType only reads it.
	 */
	protected static Hashtable<String, FileType> mMapping = new Hashtable<String, FileType>();
	/**
	 * Runs once when the class is initialized, so the table is full before getFileType can be
	 * called. mMapping already exists here because static initializers run in source order and its
	 * declaration comes first.
	 */
	static
	{
		mUnknownType = new FileType("", "application/*",-1);
	
		mMapping.clear();
      mMapping.put(".evy",new FileType(".evy","application/envoy",-1));
      mMapping.put(".fif",new FileType(".fif","application/fractals",-1));
      mMapping.put(".spl",new FileType(".spl","application/futuresplash",-1));
      mMapping.put(".hta",new FileType(".hta","application/hta",-1));
      mMapping.put(".acx",new FileType(".acx","application/internet-property-stream",-1));
      mMapping.put(".hqx",new FileType(".hqx","application/mac-binhex40",-1));
      mMapping.put(".doc",new FileType(".doc","application/msword",-1));
      mMapping.put(".dot",new FileType(".dot","application/msword",-1));
      mMapping.put(".bin",new FileType(".bin","application/octet-stream",-1));
      mMapping.put(".class",new FileType(".class","application/octet-stream",-1));
      mMapping.put(".dms",new FileType(".dms","application/octet-stream",-1));
      mMapping.put(".exe",new FileType(".exe","application/octet-stream",-1));
      mMapping.put(".lha",new FileType(".lha","application/octet-stream",-1));
      mMapping.put(".lzh",new FileType(".lzh","application/octet-stream",-1));
      mMapping.put(".oda",new FileType(".oda","application/oda",-1));
      mMapping.put(".axs",new FileType(".axs","application/olescript",-1));
      mMapping.put(".pdf",new FileType(".pdf","application/pdf",FileType.ICON_PDF));
      mMapping.put(".prf",new FileType(".prf","application/pics-rules",-1));
      mMapping.put(".p10",new FileType(".p10","application/pkcs10",-1));
      mMapping.put(".crl",new FileType(".crl","application/pkix-crl",-1));
      mMapping.put(".ai",new FileType(".ai","application/postscript",-1));
      mMapping.put(".eps",new FileType(".eps","application/postscript",-1));
      mMapping.put(".ps",new FileType(".ps","application/postscript",-1));
      mMapping.put(".rtf",new FileType(".rtf","application/rtf",-1));
      mMapping.put(".setpay",new FileType(".setpay","application/set-payment-initiation",-1));
      mMapping.put(".setreg",new FileType(".setreg","application/set-registration-initiation",-1));
      mMapping.put(".xla",new FileType(".xla","application/vnd.ms-excel",-1));
      mMapping.put(".xlc",new FileType(".xlc","application/vnd.ms-excel",-1));
      mMapping.put(".xlm",new FileType(".xlm","application/vnd.ms-excel",-1));
      mMapping.put(".xls",new FileType(".xls","application/vnd.ms-excel",-1));
      mMapping.put(".xlt",new FileType(".xlt","application/vnd.ms-excel",-1));
      mMapping.put(".xlw",new FileType(".xlw","application/vnd.ms-excel",-1));
      mMapping.put(".msg",new FileType(".msg","application/vnd.ms-outlook",-1));
      mMapping.put(".sst",new FileType(".sst","application/vnd.ms-pkicertstore",-1));
      mMapping.put(".cat",new FileType(".cat","application/vnd.ms-pkiseccat",-1));
      mMapping.put(".stl",new FileType(".stl","application/vnd.ms-pkistl",-1));
      mMapping.put(".pot",new FileType(".pot","application/vnd.ms-powerpoint",-1));
      mMapping.put(".pps",new FileType(".pps","application/vnd.ms-powerpoint",-1));
      mMapping.put(".ppt",new FileType(".ppt","application/vnd.ms-powerpoint",-1));
      mMapping.put(".mpp",new FileType(".mpp","application/vnd.ms-project",-1));
      mMapping.put(".wcm",new FileType(".wcm","application/vnd.ms-works",-1));
      mMapping.put(".wdb",new FileType(".wdb","application/vnd.ms-works",-1));
      mMapping.put(".wks",new FileType(".wks","application/vnd.ms-works",-1));
      mMapping.put(".wps",new FileType(".wps","application/vnd.ms-works",-1));
      mMapping.put(".hlp",new FileType(".hlp","application/winhlp",-1));
      mMapping.put(".bcpio",new FileType(".bcpio","application/x-bcpio",-1));
      mMapping.put(".cdf",new FileType(".cdf","application/x-cdf",-1));
      mMapping.put(".z",new FileType(".z","application/x-compress",-1));
      mMapping.put(".tgz",new FileType(".tgz","application/x-compressed",-1));
      mMapping.put(".cpio",new FileType(".cpio","application/x-cpio",-1));
      mMapping.put(".csh",new FileType(".csh","application/x-csh",-1));
      mMapping.put(".dcr",new FileType(".dcr","application/x-director",-1));
      mMapping.put(".dir",new FileType(".dir","application/x-director",-1));
      mMapping.put(".dxr",new FileType(".dxr","application/x-director",-1));
      mMapping.put(".dvi",new FileType(".dvi","application/x-dvi",-1));
      mMapping.put(".gtar",new FileType(".gtar","application/x-gtar",-1));
      mMapping.put(".gz",new FileType(".gz","application/x-gzip",-1));
      mMapping.put(".hdf",new FileType(".hdf","application/x-hdf",-1));
      mMapping.put(".ins",new FileType(".ins","application/x-internet-signup",-1));
      mMapping.put(".isp",new FileType(".isp","application/x-internet-signup",-1));
      mMapping.put(".iii",new FileType(".iii","application/x-iphone",-1));
      mMapping.put(".js",new FileType(".js","application/x-javascript",-1));
      mMapping.put(".latex",new FileType(".latex","application/x-latex",-1));
      mMapping.put(".mdb",new FileType(".mdb","application/x-msaccess",-1));
      mMapping.put(".crd",new FileType(".crd","application/x-mscardfile",-1));
      mMapping.put(".clp",new FileType(".clp","application/x-msclip",-1));
      mMapping.put(".dll",new FileType(".dll","application/x-msdownload",-1));
      mMapping.put(".m13",new FileType(".m13","application/x-msmediaview",-1));
      mMapping.put(".m14",new FileType(".m14","application/x-msmediaview",-1));
      mMapping.put(".mvb",new FileType(".mvb","application/x-msmediaview",-1));
      mMapping.put(".wmf",new FileType(".wmf","application/x-msmetafile",-1));
      mMapping.put(".mny",new FileType(".mny","application/x-msmoney",-1));
      mMapping.put(".pub",new FileType(".pub","application/x-mspublisher",-1));
      mMapping.put(".scd",new FileType(".scd","application/x-msschedule",-1));
      mMapping.put(".trm",new FileType(".trm","application/x-msterminal",-1));
      mMapping.put(".wri",new FileType(".wri","application/x-mswrite",-1));
      // This is the second .cdf key. Hashtable.put replaces the application/x-cdf record stored
      // earlier, so a lookup of "data.cdf" returns this application/x-netcdf one.
      mMapping.put(".cdf",new FileType(".cdf","application/x-netcdf",-1));
      mMapping.put(".nc",new FileType(".nc","application/x-netcdf",-1));
      mMapping.put(".pma",new FileType(".pma","application/x-perfmon",-1));
      mMapping.put(".pmc",new FileType(".pmc","application/x-perfmon",-1));
      mMapping.put(".pml",new FileType(".pml","application/x-perfmon",-1));
      mMapping.put(".pmr",new FileType(".pmr","application/x-perfmon",-1));
      mMapping.put(".pmw",new FileType(".pmw","application/x-perfmon",-1));
      mMapping.put(".p12",new FileType(".p12","application/x-pkcs12",-1));
      mMapping.put(".pfx",new FileType(".pfx","application/x-pkcs12",-1));
      mMapping.put(".p7b",new FileType(".p7b","application/x-pkcs7-certificates",-1));
      mMapping.put(".spc",new FileType(".spc","application/x-pkcs7-certificates",-1));
      mMapping.put(".p7r",new FileType(".p7r","application/x-pkcs7-certreqresp",-1));
      mMapping.put(".p7c",new FileType(".p7c","application/x-pkcs7-mime",-1));
      mMapping.put(".p7m",new FileType(".p7m","application/x-pkcs7-mime",-1));
      mMapping.put(".p7s",new FileType(".p7s","application/x-pkcs7-signature",-1));
      mMapping.put(".sh",new FileType(".sh","application/x-sh",-1));
      mMapping.put(".shar",new FileType(".shar","application/x-shar",-1));
      mMapping.put(".swf",new FileType(".swf","application/x-shockwave-flash",-1));
      mMapping.put(".sit",new FileType(".sit","application/x-stuffit",-1));
      mMapping.put(".sv4cpio",new FileType(".sv4cpio","application/x-sv4cpio",-1));
      mMapping.put(".sv4crc",new FileType(".sv4crc","application/x-sv4crc",-1));
      mMapping.put(".tar",new FileType(".tar","application/x-tar",-1));
      mMapping.put(".tcl",new FileType(".tcl","application/x-tcl",-1));
      mMapping.put(".tex",new FileType(".tex","application/x-tex",-1));
      mMapping.put(".texi",new FileType(".texi","application/x-texinfo",-1));
      mMapping.put(".texinfo",new FileType(".texinfo","application/x-texinfo",-1));
      mMapping.put(".roff",new FileType(".roff","application/x-troff",-1));
      mMapping.put(".t",new FileType(".t","application/x-troff",-1));
      mMapping.put(".tr",new FileType(".tr","application/x-troff",-1));
      mMapping.put(".man",new FileType(".man","application/x-troff-man",-1));
      mMapping.put(".me",new FileType(".me","application/x-troff-me",-1));
      mMapping.put(".ms",new FileType(".ms","application/x-troff-ms",-1));
      mMapping.put(".ustar",new FileType(".ustar","application/x-ustar",-1));
      mMapping.put(".src",new FileType(".src","application/x-wais-source",-1));
      mMapping.put(".cer",new FileType(".cer","application/x-x509-ca-cert",-1));
      mMapping.put(".crt",new FileType(".crt","application/x-x509-ca-cert",-1));
      mMapping.put(".der",new FileType(".der","application/x-x509-ca-cert",-1));
      mMapping.put(".pko",new FileType(".pko","application/ynd.ms-pkipko",-1));
      mMapping.put(".zip",new FileType(".zip","application/zip",-1));
      // Audio, image, video, most text entries and the HTML entries carry an icon constant. The
      // application entries other than .pdf, and the message, vcard and VRML entries, use -1.
      mMapping.put(".ogg",new FileType(".ogg","audio/ogg",FileType.ICON_SOUND));
      mMapping.put(".wma", new FileType(".wma", "audio/x-ms-wma", FileType.ICON_SOUND));
      mMapping.put(".au",new FileType(".au","audio/basic",FileType.ICON_SOUND));
      mMapping.put(".snd",new FileType(".snd","audio/basic",FileType.ICON_SOUND));
      mMapping.put(".mid",new FileType(".mid","audio/mid",FileType.ICON_SOUND));
      mMapping.put(".rmi",new FileType(".rmi","audio/mid",FileType.ICON_SOUND));
      mMapping.put(".mp3",new FileType(".mp3","audio/mpeg",FileType.ICON_SOUND));
      mMapping.put(".aif",new FileType(".aif","audio/x-aiff",FileType.ICON_SOUND));
      mMapping.put(".aifc",new FileType(".aifc","audio/x-aiff",FileType.ICON_SOUND));
      mMapping.put(".aiff",new FileType(".aiff","audio/x-aiff",FileType.ICON_SOUND));
      mMapping.put(".m3u",new FileType(".m3u","audio/x-mpegurl",FileType.ICON_SOUND));
      mMapping.put(".ra",new FileType(".ra","audio/x-pn-realaudio",FileType.ICON_SOUND));
      mMapping.put(".ram",new FileType(".ram","audio/x-pn-realaudio",FileType.ICON_SOUND));
      mMapping.put(".wav",new FileType(".wav","audio/x-wav",FileType.ICON_SOUND));
      mMapping.put(".bmp",new FileType(".bmp","image/bmp",FileType.ICON_IMAGE));
      mMapping.put(".cod",new FileType(".cod","image/cis-cod",FileType.ICON_IMAGE));
      mMapping.put(".gif",new FileType(".gif","image/gif",FileType.ICON_IMAGE));
      mMapping.put(".ief",new FileType(".ief","image/ief",FileType.ICON_IMAGE));
      mMapping.put(".jpe",new FileType(".jpe","image/jpeg",FileType.ICON_IMAGE));
      mMapping.put(".jpeg",new FileType(".jpeg","image/jpeg",FileType.ICON_IMAGE));
      mMapping.put(".jpg",new FileType(".jpg","image/jpeg",FileType.ICON_IMAGE));
      mMapping.put(".jfif",new FileType(".jfif","image/pipeg",FileType.ICON_IMAGE));
      mMapping.put(".svg",new FileType(".svg","image/svg+xml",FileType.ICON_IMAGE));
      mMapping.put(".png",new FileType(".png","image/png",FileType.ICON_IMAGE));
      mMapping.put(".tif",new FileType(".tif","image/tiff",FileType.ICON_IMAGE));
      mMapping.put(".tiff",new FileType(".tiff","image/tiff",FileType.ICON_IMAGE));
      mMapping.put(".ras",new FileType(".ras","image/x-cmu-raster",FileType.ICON_IMAGE));
      mMapping.put(".cmx",new FileType(".cmx","image/x-cmx",FileType.ICON_IMAGE));
      mMapping.put(".ico",new FileType(".ico","image/x-icon",FileType.ICON_IMAGE));
      mMapping.put(".pnm",new FileType(".pnm","image/x-portable-anymap",FileType.ICON_IMAGE));
      mMapping.put(".pbm",new FileType(".pbm","image/x-portable-bitmap",FileType.ICON_IMAGE));
      mMapping.put(".pgm",new FileType(".pgm","image/x-portable-graymap",FileType.ICON_IMAGE));
      mMapping.put(".ppm",new FileType(".ppm","image/x-portable-pixmap",FileType.ICON_IMAGE));
      mMapping.put(".rgb",new FileType(".rgb","image/x-rgb",FileType.ICON_IMAGE));
      mMapping.put(".xbm",new FileType(".xbm","image/x-xbitmap",FileType.ICON_IMAGE));
      mMapping.put(".xpm",new FileType(".xpm","image/x-xpixmap",FileType.ICON_IMAGE));
      mMapping.put(".xwd",new FileType(".xwd","image/x-xwindowdump",FileType.ICON_IMAGE));
      mMapping.put(".mht",new FileType(".mht","message/rfc822",-1));
      mMapping.put(".mhtml",new FileType(".mhtml","message/rfc822",-1));
      mMapping.put(".nws",new FileType(".nws","message/rfc822",-1));
      mMapping.put(".css",new FileType(".css","text/css",FileType.ICON_TEXT));
      mMapping.put(".323",new FileType(".323","text/h323",FileType.ICON_TEXT));
      // These text/html extensions, and .htt further down, get ICON_HTML rather than the ICON_TEXT
      // used by the other text/ types.
      mMapping.put(".htm",new FileType(".htm","text/html",FileType.ICON_HTML));
      mMapping.put(".html",new FileType(".html","text/html",FileType.ICON_HTML));
      mMapping.put(".stm",new FileType(".stm","text/html",FileType.ICON_HTML));
      mMapping.put(".uls",new FileType(".uls","text/iuls",FileType.ICON_TEXT));
      mMapping.put(".bas",new FileType(".bas","text/plain",FileType.ICON_TEXT));
      mMapping.put(".c",new FileType(".c","text/plain",FileType.ICON_TEXT));
      mMapping.put(".h",new FileType(".h","text/plain",FileType.ICON_TEXT));
      mMapping.put(".txt",new FileType(".txt","text/plain",FileType.ICON_TEXT));
      mMapping.put(".rtx",new FileType(".rtx","text/richtext",FileType.ICON_TEXT));
      mMapping.put(".sct",new FileType(".sct","text/scriptlet",FileType.ICON_TEXT));
      mMapping.put(".tsv",new FileType(".tsv","text/tab-separated-values",FileType.ICON_TEXT));
      mMapping.put(".htt",new FileType(".htt","text/webviewhtml",FileType.ICON_HTML));
      mMapping.put(".htc",new FileType(".htc","text/x-component",FileType.ICON_TEXT));
      mMapping.put(".etx",new FileType(".etx","text/x-setext",FileType.ICON_TEXT));
      mMapping.put(".vcf",new FileType(".vcf","text/x-vcard",-1));
      // An Ogg file counts as video only under the .ogv extension; .ogg is stored as audio/ogg
      // with the sound icon.
      mMapping.put(".ogv", new FileType(".ogv", "video/ogg", FileType.ICON_VIDEO));
      mMapping.put(".mp2",new FileType(".mp2","video/mpeg",FileType.ICON_VIDEO));
      mMapping.put(".mpa",new FileType(".mpa","video/mpeg",FileType.ICON_VIDEO));
      mMapping.put(".mpe",new FileType(".mpe","video/mpeg",FileType.ICON_VIDEO));
      mMapping.put(".mpeg",new FileType(".mpeg","video/mpeg",FileType.ICON_VIDEO));
      mMapping.put(".mpg",new FileType(".mpg","video/mpeg",FileType.ICON_VIDEO));
      mMapping.put(".mpv2",new FileType(".mpv2","video/mpeg",FileType.ICON_VIDEO));
      mMapping.put(".mov",new FileType(".mov","video/quicktime",FileType.ICON_VIDEO));
      mMapping.put(".qt",new FileType(".qt","video/quicktime",FileType.ICON_VIDEO));
      mMapping.put(".lsf",new FileType(".lsf","video/x-la-asf",FileType.ICON_VIDEO));
      mMapping.put(".lsx",new FileType(".lsx","video/x-la-asf",FileType.ICON_VIDEO));
      mMapping.put(".asf",new FileType(".asf","video/x-ms-asf",FileType.ICON_VIDEO));
      mMapping.put(".asr",new FileType(".asr","video/x-ms-asf",FileType.ICON_VIDEO));
      mMapping.put(".asx",new FileType(".asx","video/x-ms-asf",FileType.ICON_VIDEO));
      mMapping.put(".avi",new FileType(".avi","video/x-msvideo",FileType.ICON_VIDEO));
      mMapping.put(".movie",new FileType(".movie","video/x-sgi-movie",FileType.ICON_VIDEO));
      mMapping.put(".flr",new FileType(".flr","x-world/x-vrml",-1));
      mMapping.put(".vrml",new FileType(".vrml","x-world/x-vrml",-1));
      mMapping.put(".wrl",new FileType(".wrl","x-world/x-vrml",-1));
      mMapping.put(".wrz",new FileType(".wrz","x-world/x-vrml",-1));
      mMapping.put(".xaf",new FileType(".xaf","x-world/x-vrml",-1));
	}

	/**
	 * Returns the table record for the part of fileName from its last dot on, matched without
	 * regard to case. "Photo.JPG" gives lastDot 5 and key ".jpg", hence the image/jpeg record with
	 * ICON_IMAGE. "backup.tar.gz" gives ".gz", not ".tar". An extension the table lacks, such as
	 * in "notes.xyz", or the bare "." of "file.", makes Hashtable.get return null, not the
	 * fallback record. A null fileName throws NullPointerException.
	 */
	public static FileType getFileType(String fileName)
	{
	     // The search covers the whole string, so dots in folder names count when a path is
	     // passed. "my.dir/readme" yields the key ".dir/readme", which is not in the table.
	     int lastDot = fileName.lastIndexOf('.');

	     // A value of -1 means there is no dot, and 0 means the only dot is the first character,
	     // as in ".nomedia". Both return the fallback rather than treating the whole name as an
	     // extension.
	     return lastDot <= 0 ? 
	           mUnknownType : 
	           mMapping.get(fileName.toLowerCase().substring(lastDot));
	}
	
	/**
	 * Picks the largest 1024-based unit the length exceeds and formats with String.format in the
	 * default locale, so the decimal separator follows the device's settings. Mb is the largest
	 * unit: a 3 GiB file shows as "3072.00 Mb".
	 */
	public static String formatFileSize(long fileLength)
	{
		// Both tests are strict, so 1024 shows as "1024 Bytes" and 1048576 as "1024.00 Kb". 1536 /
		// 1024.0 = 1.5 gives "1.50 Kb", and 5242880 / 1048576.0 = 5.0 gives "5.00 Mb". Zero and
		// negative lengths fall to the Bytes branch, giving for example "0 Bytes".
		return fileLength > 1048576 ? String.format("%4.2f Mb", (fileLength / 1048576.0)) : 
								   ( fileLength > 1024 ? String.format("%4.2f Kb", (fileLength / 1024.0)) :
													   String.format("%d Bytes", fileLength));
	}
}
