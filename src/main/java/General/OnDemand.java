/*
 * Keeps a catalogue of on-demand items keyed by TMSId, filled by UpdateOnDemand from the "list"
 * array a Server returns, plus a cached sorted list of categories. UpdateOnDemand adds only IDs
 * not yet present and skips items whose cid is not a channel known to the parent TVServices. It
 * then clears and rebuilds the category cache. GetListOfShows picks items whose type string
 * contains a category and sorts them with OnDemandItem.compareTo. GetListOfCategories serves the
 * cache while it is set.
 */
package General;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnDemand
{
	/**
	 * Maps each TMSId string to its OnDemandItem.
	 */
	public Hashtable listOnDemandbyTMID;
	TVServices parent;
	/**
	 * Null means the category list still has to be built.
	 */
	public List listCats;
	
	public class OnDemandItem implements Comparable<OnDemandItem>, Serializable 
	{
		public int cid;
		public String TMSId;
		public long start;
		public String name;
		public String desc;
		public String type;
		public int ServerID;
		public String number;
		public String progType;
		public String season;
		public String sortName;
		
		@Override
		public int compareTo(OnDemandItem f){
			int ret = 0;
			// An item with a null name or TMSId compares as equal to any other item.
			if ((name == null) || (TMSId == null))
			{
				return ret;
			}
			
			// Ties on sortName are broken by TMSId, so "Show P1" and "Show P2", both with sortName
			// "Show", are ordered by their IDs.
			ret = sortName.compareTo(f.sortName);
			if (ret == 0)
			{
				ret = TMSId.compareTo(f.TMSId);
			}
			
			return ret;
		}
	
	}
	
	public OnDemand(TVServices parent)
	{
		this.parent = parent;
		this.listOnDemandbyTMID = new Hashtable(1000);
		this.listCats = null;
	}
	
	public boolean TMIDExists(String tmid)
	{
		return listOnDemandbyTMID.containsKey(tmid);
	}
	
	public OnDemandItem GetShowInfo(String tmid)
	{
		if (listOnDemandbyTMID == null)
		{
			return null;
		}

		return  (OnDemandItem)listOnDemandbyTMID.get(tmid);
	}
	
	public List GetListOfShows(String cat)
	{
		List listShows = null;
		
		try
		{
			listShows = new ArrayList();

			if (listOnDemandbyTMID != null)
			{
				Set entrySet = listOnDemandbyTMID.keySet();
	
				Iterator it = entrySet.iterator();
	
				while (it.hasNext()) 
				{
					String tmid = (String) it.next();
					OnDemandItem item = (OnDemandItem)(listOnDemandbyTMID.get(tmid));
					String listtype = item.type;
					// contains is a substring test on the whole type string, so cat "News" also
					// matches "Local News,Sports".
					if (listtype.contains(cat))
					{
						listShows.add(item);
					}
				}			
				
			    Collections.sort(listShows);
			}
		}
		catch(Exception e)
		{
			// Any exception while filtering or sorting yields null rather than a partial list.
			listShows = null;
		}
	    return listShows;
	}
	
	public List GetListOfCategories()
	{
		// Stays cached until UpdateOnDemand resets it to null.
		if (listCats != null)
		{
			return listCats;
		}
		try
		{
			listCats = new ArrayList();
		
	
			if (listOnDemandbyTMID == null)
			{
				return listCats;
			}
			Set entrySet = listOnDemandbyTMID.keySet();
	
			Iterator it = entrySet.iterator();
	
			while (it.hasNext()) 
			{
				String tmid = (String) it.next();
				
				OnDemandItem item = (OnDemandItem)(listOnDemandbyTMID.get(tmid));
	
				List<String> listCategories = Arrays.asList(item.type.split(",")); 
				
				for (int x=0; x < listCategories.size();x++)
				{
					boolean found = false;
					String type = listCategories.get(x);
					
					for (int j = 0; j < listCats.size(); j++)
					{
						String search = (String)listCats.get(j);
						if (search.equals(type))
						{
							found = true;
							break;
						}
					}
					// Empty pieces, such as from an empty type or doubled commas, are skipped, and
					// repeats are found by a linear scan of the list built so far.
					if ((found == false) && (type.length() > 0))
					{
						listCats.add(type);
					}
				}
			}
			Collections.sort(listCats);
		}
		catch(Exception e) { listCats = null;}

		return listCats;
	}
	
	public boolean UpdateOnDemand(Server s)
	{
		try
		{
			if ((s == null) || (this.parent == null))
			{
				return false;
			}
			JSONObject res = s.DownloadOnDemand();
			if (res != null)
			{
				JSONArray cs = res.getJSONArray("list");
				if (cs != null)
				{
					if (cs.length() > 0)
					{
						for( int i = 0; i < cs.length(); i++ ) 
						 {
							JSONObject c = cs.getJSONObject(i);   
							String TMID = c.getString("TMSId");
							
							// An ID already stored is left unchanged, so the first item seen for
							// each TMSId wins.
							if (this.TMIDExists(TMID) == false)
							{
								OnDemandItem nc = new OnDemandItem();
								// A missing field or a parse error drops only this item, prints
								// the error and moves on to the next element.
								try {
									if (c.has("cid"))
									{
										nc.cid = Integer.parseInt(c.getString("cid"));
									
										// The continue skips to the next array element without
										// storing the item.
										if (this.parent.GetChannel(nc.cid) == null)
										{
											//only save channels we know about
											continue;
										}
									}
									else
									{
										nc.cid = 0;
									}
									nc.name = c.getString("name");
									nc.desc = c.getString("desc");
									nc.type = c.getString("type");
									nc.number = c.getString("number"); 
									nc.progType = c.getString("progType");
									nc.season = c.getString("season");
									if (c.has("startt"))
									{
										// Without "startt" the start stays 0.
										nc.start = Long.parseLong(c.getString("startt"));
									}
									nc.TMSId = TMID;
									nc.ServerID = s.id;
									nc.sortName = nc.name;
									
									//Fix sort order
									if (nc.name.length() > 2)
									{
										// A name ending in P1, P2 or P3 loses its last three
										// characters for sorting, so "Movie P2" sorts as "Movie"
										// next to its other parts.
										if (nc.name.endsWith("P1") || nc.name.endsWith("P2") || nc.name.endsWith("P3"))
										{
											nc.sortName = nc.name.substring(0,nc.name.length() - 3);
										}
									}
									listOnDemandbyTMID.put(nc.TMSId, nc);
								
								} catch (Exception e) {System.out.println(e.toString());}
							}
						}
					}
				}
				// Clearing the cache makes GetListOfCategories rebuild it with the new items; true
				// is returned even when the list was empty.
				this.listCats = null;
				GetListOfCategories();
				return true;
			}
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		return false;
	}	
}
