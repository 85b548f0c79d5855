/*
 * Holds one guide entry for a channel: its names, start and end times in epoch seconds,
 * comma-separated types, availability and a recording URL built from path and url. The constructor
 * and formatData derive the display strings formattedStart, formattedEnd, formattedEPG and
 * formattedDesc from those fields, so copy has to call formatData after overwriting fields to keep
 * them in step. duringTime tests a half-open time interval, IsRepeated finds duplicates by
 * UniqueID plus full name, and compareTo orders entries by full name.
 */
package General;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChannelEPG implements Comparable<ChannelEPG>,  Serializable{
	
	public String name;
	public String fullname;
	public String showtype;
	public String desc;
	private String start;
	private String end;
	private String url;
	public int chanid;
	private String available;
	public long startT;
	public long endT;
	public String season;
	public String number;
	public String UniqueID;
	public boolean availB;
	private String path;
	public String recordingUrl;
	
	Date startDate,endDate;       
	
	public String formattedStart;
	public String formattedEnd;
	public String formattedEPG;	
	public String formattedDesc;

	public boolean duringTime(long t)
	{
		// Start is inclusive and end exclusive, so back-to-back entries never both match: with
		// start 100 and end 200, t=199 matches but t=200 does not.
		if ((this.startT <= t) && (this.endT > t))
			return true;
		return false;
		
	}

	public int compareTo(ChannelEPG f){
		return this.fullname.compareTo(f.fullname);
	}

	/**
	 * Returns true only when some entry in the list has both the same UniqueID and the same
	 * fullname; matching IDs alone are not enough, and an empty list gives false.
	 */
	public static boolean IsRepeated(ChannelEPG epg,List epgList)
	{
		String uid = epg.UniqueID;
		for (int i = 0; i < epgList.size();i++)
		{
			ChannelEPG e = (ChannelEPG)epgList.get(i);
			if (uid.equals(e.UniqueID))
			{
				if (epg.fullname.equals(e.fullname))
				{
					return true;
				}
			}
		}
		return false;
	}
		
	///////////////////////////////////////////////////////////////////////////////////////
	// Function: ChannelEPG:ChannelEPG
	// About: Constructor ChannelEPG
	///////////////////////////////////////////////////////////////////////////////////////
	public ChannelEPG(String name,String start,String end,String desc,String type,String url,String available,String path,int chanid,String uid,String season,String number)
	{
		// The display name is capped at 25 characters, while fullname keeps the whole name for
		// sorting and duplicate checks; a 30-character name keeps only its first 25 here.
		if (name.length() > 25)
		{
			this.name = name.substring(0,25);
		}
		else
		{
			this.name = name;
		}
		this.fullname = name;
		this.showtype = type;
		this.desc = desc;
		this.start = start;
		this.end = end;
		this.url = url;
		this.chanid = chanid;
		this.available = available;
		// Start and end arrive as decimal strings of epoch seconds and are parsed as int, so a
		// non-numeric value throws NumberFormatException out of the constructor.
		this.startT = Integer.parseInt(start);
		this.endT = Integer.parseInt(end);
		this.season = season;
		this.number = number;
		this.UniqueID = uid;
		// Only the exact string "false" marks the entry unavailable; any other value counts as
		// available.
		if (this.available.equals("false")) 
		{
			this.availB = false;
		}
		else
		{
			this.availB = true;
		}
		this.path = path;
		this.recordingUrl = this.path + "/" + this.url;

		//Get recording date
		startDate = new Date(startT*1000);
		// Times are stored in seconds, so they are multiplied by 1000 because Date takes
		// milliseconds.
		endDate = new Date(endT*1000);
		
		// The start shows weekday, day of month and 12-hour time, such as "Mon 05 08:30", while
		// the end shows only the time with an AM/PM marker, such as "09:00PM"; both use the
		// default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE dd hh:mm",Locale.US);
		SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mmaaa",Locale.US);
		
		this.formattedStart = sdf.format(this.startDate);
		this.formattedEnd = sdf2.format(this.endDate);
		String showtypetext = "";
		if (this.showtype.length() > 0)
		{
			// Commas in the type list become spaces inside brackets, so "News,Sports" becomes "[
			// News Sports]".
			showtypetext = "[ " + this.showtype.replace(","," ") + "]";
		}
		// Every branch gives formattedEPG the same value; formattedDesc is the bracketed types, a
		// space and desc when desc is non-empty, and the bracketed types alone otherwise. Here
		// name is the constructor parameter, so formattedEPG carries the untruncated name.
		if (availB == true)
		{
			//Make sure the name has data
			if (name.length() > 0)
			{
				if (desc.length() > 0)
				{
					this.formattedEPG = this.formattedStart + "-" + this.formattedEnd + " " + name;
					this.formattedDesc = showtypetext + " " +  desc;
				}
				else
				{
					this.formattedEPG = this.formattedStart + "-" + this.formattedEnd + " " + name;
					this.formattedDesc = showtypetext;
				}
			}
			else
			{
				this.formattedEPG = this.formattedStart + "-" + this.formattedEnd + " " + name;
				this.formattedDesc = desc.length() > 0 ? showtypetext + " " + desc : showtypetext;
			}
		}
		else
		{
			if (desc.length() > 0)
			{
				this.formattedEPG = this.formattedStart + "-" + this.formattedEnd + " " + name;
				this.formattedDesc = showtypetext + " " + desc;
			}
			else
			{
				this.formattedEPG = this.formattedStart + "-" + this.formattedEnd + " " + name;
				this.formattedDesc = showtypetext;
			}
		}
	}
	/**
	 * Overwrites this entry from newc and recomputes availB and recordingUrl; fullname, season,
	 * number and UniqueID are not copied, so compareTo and IsRepeated keep using this entry's own
	 * values.
	 */
	public void copy(ChannelEPG newc)
	{
		this.name = newc.name;
		this.showtype = newc.showtype;
		this.desc = newc.desc;
		this.start = newc.start;
		this.end = newc.end;
		this.url = newc.url;
		this.chanid = newc.chanid;
		this.available = newc.available;
		this.startT = newc.startT;
		this.endT = newc.endT;
		if (this.available.equals("false")) 
		{
			this.availB = false;
		}
		else
		{
			this.availB = true;
		}
		this.path = newc.path;
		this.recordingUrl = this.path + "/" + this.url;
		// Rebuilds the display strings, which would otherwise still show the old times and
		// description.
		formatData();
	}

	
	public String GetNameAndTimeFull()
	{
		String s = "";
		if (name != null)
		{
			if (name.length() > 0)
			{
				s = this.formattedStart + "-" + this.formattedEnd + "\n" + name;
			}
		}
		return s;
	}
	public String GetNameAndTime()
	{
		String s = "";
		if (name != null)
		{
			if (name.length() > 0)
			{
				// Trims the display name further to 23 characters for the two-line label.
				if (name.length() > 23)
				{
					s = this.formattedStart + "\n" + name.substring(0,23);
				}
				else
				{
					s = this.formattedStart + "\n" + name;
				}
			}
		}
		return s;
	}
	
	public String GetShortName()
	{
		String s = "";
		if (name != null)
		{
			if (name.length() > 0)
			{
				if (name.length() > 23)
				{
					s = name.substring(0,23);
				}
				else
				{
					s = name;
				}
			}
		}
		return s;
	}

	public String GetEPGDescFull()
	{
		if ((this.desc.length() <= 0) && (this.name.length() <= 0))
		{
			return "";
		}
		else
		{
			return this.formattedDesc;
		}
	}
	public String GetFullEPGString()
	{
		String tags = "";

		String title = this.name;
		
		// Caps the title at 80 characters before building the label.
		if (title.length() > 80)
		{
			title = title.substring(0,80);
		}
		
		//get live
		long t = System.currentTimeMillis() / 1000;
		
		String text = formattedStart  + "-" + formattedEnd;
		// Uses the same half-open test as duringTime on the current time: inside it the label is
		// "Live" plus the title, otherwise the time range and title, or "" when the title is
		// empty.
		if ((t >= startT) && (t < endT))
		{
			if ((title != null) && (title.length() > 0))
			{
				tags = "Live" + "\n" + title;
			}
			else
			{
				tags = "Live";
			}
		}
		else
		{
			if (title.length() > 0)
			{
				tags = text + "\n" + title;
			}
			else
			{
				tags = "";
			}
		}
		return tags;
	}
	///////////////////////////////////////////////////////////////////////////////////////
	// Function: ChannelEPG:formatData
	// About: Rebuild the formatted time and description strings
	///////////////////////////////////////////////////////////////////////////////////////
	private void formatData()
	{
		//Get recording date
		startDate = new Date(startT*1000);
		// Repeats the constructor's formatting but reads the name field, which holds the truncated
		// display name, so formattedEPG built here can be shorter than the one built at
		// construction.
		endDate = new Date(endT*1000);
		
		SimpleDateFormat sdf = new SimpleDateFormat("EEE dd hh:mm",Locale.US);
		SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mmaaa",Locale.US);
		this.formattedStart = sdf.format(this.startDate);
		this.formattedEnd = sdf2.format(this.endDate);
		String showtypetext = "";
		if (this.showtype.length() > 0)
		{
			showtypetext = "[ " + this.showtype.replace(","," ") + "]";
		}
		if (availB == true)
		{
			//Make sure the name has data
			if (name.length() > 0)
			{
				if (desc.length() > 0)
				{
					this.formattedEPG = this.formattedStart + "-" + this.formattedEnd + " " + name;
					this.formattedDesc = showtypetext + " " +  desc;
				}
				else
				{
					this.formattedEPG = this.formattedStart + "-" + this.formattedEnd + " " + name;
					this.formattedDesc = showtypetext;
				}
			}
			else
			{
				this.formattedEPG = this.formattedStart + "-" + this.formattedEnd + " " + name;
				this.formattedDesc = desc.length() > 0 ? showtypetext + " " + desc : showtypetext;
			}
		}
		else
		{
			if (desc.length() > 0)
			{
				this.formattedEPG = this.formattedStart + "-" + this.formattedEnd + " " + name;
				this.formattedDesc = showtypetext + " " + desc;
			}
			else
			{
				this.formattedEPG = this.formattedStart + "-" + this.formattedEnd + " " + name;
				this.formattedDesc = showtypetext;
			}
		}
	}
}
