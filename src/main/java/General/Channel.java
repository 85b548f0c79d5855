package General;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One channel's guide, kept as ChannelEPG entries in epgList, plus the display cursor used by the
 * guide grid and the channel's cache entry.
 */
public class Channel implements Serializable {

	public int cnum;
	public int cid;
	public String cnum_string;
	public String name;
	public List epgList;
	public String logo;
	public String liveUrl;	
	public int EPGMax;	
	public int EPGDisplayIndex;
	private TVServices parent;
	public int EPGWatchStart;
	public int onDemandAvailable;

	/**
	 * onDemandAvailable caches the answer: 0 means not yet checked, 1 means no available entry, 2
	 * means at least one. Once it is 1 or 2 it is returned without rescanning, and replacing
	 * epgList does not reset it.
	 */
	public boolean isOnDemandAvailable()
	{
		if (onDemandAvailable == 2) return true;
		if (onDemandAvailable != 0) return false;
		if (epgList != null)
		{
			// Loop through	
			for (int i=0; i < epgList.size();i++)
			{
				ChannelEPG epg = (ChannelEPG)epgList.get(i);
				
				if (epg.availB == true)
				{
					onDemandAvailable = 2;
					return true;
				}
			}	
		}
		onDemandAvailable = 1;
		return false;
	}
	///////////////////////////////////////////////////////////////////////////////////////
	// Function: Channel:Channel
	// About: Constructor Channel
	///////////////////////////////////////////////////////////////////////////////////////	
	public Channel(TVServices parent, String cid, String name,String logo, String type,String chnum)
	{
		this.cnum_string = chnum;
		this.cid = Integer.parseInt(cid);
		this.cnum = Integer.parseInt(chnum);
		this.name = name;
		this.logo = logo;
		this.parent = parent;
		this.onDemandAvailable = 0;
		
		// This must stay after cid and parent are set, because the cache key is built from cid and
		// the saver is read through parent.
		try {
			GetEPGCache();
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////
	// Function: Channel:SaveEPGCache
	// About: Save EPG to cache
	///////////////////////////////////////////////////////////////////////////////////////
	private void SaveEPGCache(String response, String live_path) throws Exception	{
		// Expiry is in epoch seconds, two days ahead: now 1000 gives 1000 + 172800 = 173800.
		long t = (System.currentTimeMillis() / 1000) + (3600 * 24 * 2); //two days ahead
		String timestamp = Long.toString(t);
		
		// The layout is "expiry:live_path~liveUrl~json". GetEPGCache splits at the first ':' and
		// the first two '~'. The expiry is all digits, so a ':' in the URL is harmless, but a '~'
		// in live_path or liveUrl would shift the fields.
		String data = timestamp + ":" + live_path + "~" + this.liveUrl + "~" + response;
				 
		// The key is "c" plus the channel id, so cid 12 is stored under "c12".
		this.parent.saver.SaveData("c" + Integer.toString(cid),data);
	}
	///////////////////////////////////////////////////////////////////////////////////////
	// Function: Channel:GetEPGCache
	// About: Load EPG from cache if the cached data has not expired.
	///////////////////////////////////////////////////////////////////////////////////////
	private void GetEPGCache() throws Exception	{
		String str;
		int len;
		
		str = this.parent.saver.GetData("c" + Integer.toString(cid));
		if (str == null) return ; 

		// ok now parse this stuff out of the cached data.
		// first get the expiry time.
		len = str.indexOf(":");
		String timestamp = str.substring(0,len);
		String rest = str.substring(len + 1);
		
		//Convert the timestamp to a long number
		long ts = Long.parseLong(timestamp);
		//Get our time
		long t = System.currentTimeMillis() / 1000;
		
		//if the timestamp is greater than our time, its not expired
		if (ts >= t)
		{
			//retrieve the live path
			len = rest.indexOf("~");
			String live_path = rest.substring(0,len);
			String rest2 = rest.substring(len + 1);
			
			// retrieve the live url
			len = rest2.indexOf("~");
			this.liveUrl = rest2.substring(0,len);
			String data = rest2.substring(len + 1);
			
			JSONArray res = new JSONArray(data);
			// saveEPG is false so that reloading the cache does not rewrite it and push the expiry
			// forward.
			ParseEPG(res,live_path,false);
			return;
		}
	}
	/**
	 * A Boolean, or any type other than JSONArray, returns true and leaves epgList as it was. A
	 * missing required key returns false.
	 */
	public boolean ParseEPG(Object epg,String live_path,boolean saveEPG)
	{
		int i,j;
		List nEPG;
		JSONArray c;
		String name,start,end,desc,url,availableInServer,tmid,season,number,type;
		
		try {
			if (epg instanceof Boolean) 
			{
				return true;
			}
			if (epg instanceof JSONArray)
			{
				c = (JSONArray) epg;
				nEPG = new ArrayList(c.length());
	
				for(j = 0; j < c.length(); j++) {
					JSONObject item = c.getJSONObject(j);   
					name = item.getString("name");
					start = item.getString("start");
					end = item.getString("end");
					desc = item.getString("desc");
					url = item.getString("url");
					availableInServer = item.getString("avail");
					tmid = "";
					season = "";
					number = ""; 
					// When tmid is present, season and number must be present too, or the whole
					// parse fails.
					if (item.has("tmid"))
					{
						tmid = item.getString("tmid");
						season = item.getString("season");
						number = item.getString("number");
					}
					type = "";
					if (item.has("type"))
					{
						type = item.getString("type");
					}
				
					//Create the channel epg
					ChannelEPG nc = new ChannelEPG(name,start,end,desc,type,url,availableInServer,live_path,this.cid,tmid,season,number);
	
					//Add the epg to the vector of epg
					nEPG.add(nc);
					
				}
				
				//set the new epg into our epglist
				epgList = nEPG;
				if (saveEPG)
				{
					// If saving throws, the new list is kept but the method returns false.
					SaveEPGCache(c.toString(),live_path);
				}
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * Only entries before the one airing now are scanned; the current one is excluded. Returns
	 * null when there is no list or nothing airs now. cat matches as a substring, so "News" also
	 * matches "SportsNews".
	 */
	public List GetListShows(String cat)
	{
		if (this.epgList == null)
		{
			return null;
		}
		List shows = new ArrayList();
		
		//Get our time
		long t = System.currentTimeMillis() / 1000;
		int epgIndex = GetIndexforEPG(t);
		if (epgIndex < 0) return null;
		
		for (int i=0; i < epgIndex;i++)
		{
			ChannelEPG epg = (ChannelEPG)epgList.get(i);
			String listtype = epg.showtype;
			if (listtype.contains(cat))
			{
				//search for show to make sure it is unique in the list
				if (!ChannelEPG.IsRepeated(epg,shows))
				{
					shows.add(epg);
				}
			}
		}
		return shows;		
	}
	
	public List GetListCategories()
	{
		List l = null;
		if( this.epgList == null || this.epgList.size() <= 0)
		{
			return null;
		}
		l = new ArrayList();
		
		long t = System.currentTimeMillis() / 1000;
		
		//Get the index where 'now' is
		int epgIndex = GetIndexforEPG(t) + 1;
		
		if (epgIndex < 0) return null;
		for (int i=0; i < epgIndex; i++)
		{
			ChannelEPG epg = (ChannelEPG)epgList.get(i);
	
			// An empty showtype splits to a single "" and is added as a category. Empty fields
			// between commas are kept too.
			List<String> listCategories = Arrays.asList(epg.showtype.split(",")); 
			
			for (int x=0; x < listCategories.size();x++)
			{
				boolean found = false;
				String type = listCategories.get(x);
				
				for (int j = 0; j < l.size(); j++)
				{
					String search = (String)l.get(j);
					if (search.equals(type))
					{
						found = true;
						break;
					}
				}
				if (found == false)
				{
					l.add(type);
				}
			}
		}
		return l;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// Function: Channel:GetNextProgramGuide
	// About: Get the start time of the program after the given one
	///////////////////////////////////////////////////////////////////////////////////////
	public long GetNextProgramGuide(long timeOfProgram)
	{
		if (this.epgList == null)
		{
			return timeOfProgram;
		}
		for (int i=0; i < this.epgList.size();i++)
		{
			ChannelEPG e = (ChannelEPG)this.epgList.get(i);
			
			//check if within time of the channelEPG
			if (e.duringTime(timeOfProgram))
			{
				int nextIndex = i + 1;
				if (nextIndex < epgList.size())
				{
					ChannelEPG next = (ChannelEPG)this.epgList.get(nextIndex);
					return next.startT;
				}
				return e.startT;
			}
		}
		return timeOfProgram;
	}
	///////////////////////////////////////////////////////////////////////////////////////
	// Function: Channel:GetPrevProgramGuide
	// About: Get the start time of the program before the given one
	///////////////////////////////////////////////////////////////////////////////////////
	public long GetPrevProgramGuide(long timeOfProgram)
	{
		if (this.epgList == null)
		{
			return timeOfProgram;
		}
		for (int i=0; i < this.epgList.size();i++)
		{
			ChannelEPG e = (ChannelEPG)this.epgList.get(i);
			
			//check if within time of the channelEPG
			if (e.duringTime(timeOfProgram))
			{
				int nextIndex = i - 1;
				if (nextIndex >= 0)
				{
					ChannelEPG next = (ChannelEPG)this.epgList.get(nextIndex);
					return next.startT;
				}
				return e.startT;
			}
		}
		return timeOfProgram;
	}		
	///////////////////////////////////////////////////////////////////////////////////////
	// Function: Channel:GetEPGByShowTime
	// About: Get the program guide given the show time
	///////////////////////////////////////////////////////////////////////////////////////	
	public ChannelEPG GetEPGByShowTime(long timeOfProgram)
	{
		//return null when there is no epg
		if (epgList != null)
		{
			// Loop through	
			for (int i=0; i < epgList.size();i++)
			{
				ChannelEPG epg = (ChannelEPG)epgList.get(i);
				
				//check if within time of the channelEPG
				if (epg.duringTime(timeOfProgram))
				{
					return epg;
				}
			}
			
			//If epg list exists but it is not in there, simply send ourselves the first show, if any
			return epgList.isEmpty() ? null : (ChannelEPG)this.epgList.get(0);
		}
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// Function: Channel:findProgramGuide
	// About: Get the program guide running at the given time
	///////////////////////////////////////////////////////////////////////////////////////	
	public ChannelEPG findProgramGuide(long startt)
	{
		ChannelEPG epg;
		int i;
		
		if (this.epgList == null) return null;
		// Loop through	
		for (i=0; i < this.epgList.size();i++)
		{
			epg = (ChannelEPG)this.epgList.get(i);
			if (epg.duringTime(startt) == true)
			{                  
				return epg;
			}
		}		
		return null;
	}			

	///////////////////////////////////////////////////////////////////////////////////////
	// Function: Channel:GetEPGByIndex
	// About: Get the program guide given index
	///////////////////////////////////////////////////////////////////////////////////////	
	public ChannelEPG GetEPGByIndex(int index)
	{
		if (epgList == null) return null;
		if (index >= 0)
		{
			if (index < this.epgList.size())
				return (ChannelEPG)this.epgList.get(index);
		}
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// Function: Channel:GetIndexforEPG
	// About: Get the index given the time
	///////////////////////////////////////////////////////////////////////////////////////
	public int GetIndexforEPG(long currentTime)
	{
		int i;
		if (epgList == null) return -1;
		
		for (i=0; i < this.epgList.size();i++)
		{
			ChannelEPG e = (ChannelEPG)this.epgList.get(i);
			//check if within time of the channelEPG
			if (e.endT > currentTime && e.startT <= currentTime)
				return i;
		}
		return -1;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// Function: Channel:Get Dialog Display String
	// About: Get Dialog Display String
	///////////////////////////////////////////////////////////////////////////////////////
	public String GetDialogDisplayString(int index)
	{
		String tags = "";		
		String s = "";
		
		if (this.epgList == null || this.epgList.size() == 0)
		{
			s = "Opening " + this.name + "- Live...";
			return s;
		}				

		if ((epgList != null) && (index < epgList.size()))
		{
			ChannelEPG epg = (ChannelEPG)epgList.get(index);
			if (epg.name.length() > 0)
			{
				tags = epg.name;
			}
			else
			{
				tags = epg.formattedStart + "-" + epg.formattedEnd;
			}
			s = "Opening " + this.name + "-" + tags + "...";
		}
		return s;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Function: Channel:Get Display String
	// About: Get Display String
	///////////////////////////////////////////////////////////////////////////////////////
	public String GetDisplayString(int buttonindex)
	{
		int index = EPGDisplayIndex + buttonindex;

		List epg = epgList;
		
		String s = "";
		String tags = "";
		
		if (epg == null)
		{
			return s;
		}

		if (index < 0)
		{
			return s;
		}
		
		//Check if this is live
		if (index == this.EPGWatchStart)
		{
			return this.cnum +"-" + this.name + ": live...";
		}
		if ((epg.size() == 0) && (buttonindex == 0))
		{
			return this.cnum +"-" + this.name + ": Live...";
		}
		if (index >= epg.size())
		{
			return s;
		}		
		
		ChannelEPG e = (ChannelEPG)epg.get(index);

		// Unavailable entries render as an empty button.
		if (!e.availB)
		{
			return s;
		}

		if (e.name.length() > 0)
		{
			tags = e.name;
			
			if (index == this.EPGWatchStart)
				tags = tags + " live...";
		}
		else
		{
			// Entries without a name show their time range marked as recorded.
			tags = e.formattedStart + "-" + e.formattedEnd + "\nrecorded...";
		}
		s = this.cnum +"-" + this.name + ":" + tags;
		return s;
	}

	/**
	 * Returns "" for out-of-range indexes and for entries with neither a name nor a description.
	 */
	public String GetEPGDescFull(int index)
	{
		String s = "";
		
		if (epgList == null)
		{
			return s;
		}						
		
		if (index >= epgList.size())
		{
			return s;
		}
				
		if (index < 0)
		{
			return s;
		}
		
		ChannelEPG e = (ChannelEPG)epgList.get(index);
		if ((e.desc.length() <= 0) && (e.name.length() <= 0))
		{
			s = "";
		}
		else
		{			
			s = e.formattedDesc;
		}
		return s;
	}
	
///////////////////////////////////////////////////////////////////////////////////////
// Function: Channel:Move left
// About: Move the EPG display index one step left
///////////////////////////////////////////////////////////////////////////////////////	
	public void MoveLeft()
	{
		EPGDisplayIndex--;
		if (EPGDisplayIndex < 0)
			EPGDisplayIndex = 0;
	}

	public void MoveRight()
	{
		EPGDisplayIndex++;
		if (EPGDisplayIndex > EPGMax)
			EPGDisplayIndex = EPGMax;
	}

	/**
	 * Out-of-range indexes are ignored, not clamped.
	 */
	public void SetChannelIndex(int index)
	{
		if (index > EPGMax || index < 0)				
			return;
		
		EPGDisplayIndex = index;
	}
	
	/**
	 * Tags are "cid,index,position" as built by GenerateChannelTag. All three fields are parsed,
	 * so a tag with fewer than three numeric fields throws. For "12,6,3" this returns 6.
	 */
	public static int ParseChannelTag_Index(String tag)
	{
		String[] tokens = tag.split(",");
		
		int channelid = Integer.parseInt(tokens[0]);
		int index = Integer.parseInt(tokens[1]);
		int position = Integer.parseInt(tokens[2]);
		
		return index;
	}
	
	public static int ParseChannelTag_position(String tag)
	{
		String[] tokens = tag.split(",");
		
		int channelid = Integer.parseInt(tokens[0]);
		int index = Integer.parseInt(tokens[1]);
		int position = Integer.parseInt(tokens[2]);
		
		return position;
	}	

	public static int ParseChannelTag_ID(String tag)
	{
		String[] tokens = tag.split(",");
		
		int channelid = Integer.parseInt(tokens[0]);
		int index = Integer.parseInt(tokens[1]);
		int position = Integer.parseInt(tokens[2]);
		
		return channelid;
	}		
	
	/**
	 * The stored index is absolute: EPGDisplayIndex 4 with button 2 and position 3 gives "12,6,3".
	 */
	public  String GenerateChannelTag(int buttonindex,int position)
	{
		int index = EPGDisplayIndex + buttonindex;
		String tag = this.cid + "," + Integer.toString(index) + "," + Integer.toString(position);
		return tag;
	}
}
