/*
 * Talks to one IPTV server over HTTPS. Each request builds a JSON command (version, command name,
 * account id, access key, user), posts it through postDataPrivate, and accepts the reply only when
 * its sec field equals a fixed string and sta is success. GetFullEPG fills orderChannels from the
 * EPG reply and pushes live URLs and guide data into Channel objects owned by the parent
 * TVServices; ServerHasChannel later answers from that list. A failed EPG load sets order to -1,
 * which IsReachable reports. EPG replies are cached encrypted through the parent's SaveInformation
 * with a 24-hour expiry and used when the server gives no reply.
 */
package General;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
	public int id;
	public String name; 
	public String ServerUrl;
	public String Username;
	public String AccountID;
	public String key;
	public String ServerLink;
	public List orderChannels;
	public Hashtable listEPG;
	public Hashtable listUrls;
	public int order;

	public String type;
	public String token;
	
	public TVServices parent;
	public boolean simulator;
	
	/**
	 * name, type and order are not set here. order starts at 0, so a new server counts as
	 * reachable until marked otherwise. ServerLink swaps the https scheme for http before
	 * appending the on-demand path.
	 */
	public Server(TVServices parent, String ID, String ServerURL, String ServerName,String AccessKey, String Type, String AccountID, String Username, boolean simulator) {
		
		this.parent=parent;
		
		id=Integer.parseInt(ID);
		this.ServerUrl = ServerURL;
		this.Username=Username;	
		
		this.AccountID=AccountID;
		this.key=AccessKey;
		
		
		String ser = this.ServerUrl.replace("https://", "http://");

		this.ServerLink=ser+"/live/OnDemand.php";
	}
	
	public void SetServerUnreachable()
	{
		this.order=-1;
	}
	
	public boolean IsReachable() {
		return (this.order>=0);	}
	
	/**
	 * A linear scan of the channel ids from the last EPG load; it returns false until GetFullEPG
	 * has filled the list.
	 */
	public boolean ServerHasChannel(int channelid) {
		if (orderChannels==null) return false;
		
		for (int i=0;i<orderChannels.size();i++) {
			Integer id = (Integer) orderChannels.get(i);
			if (id==channelid) return true;
		}
		
		return false;
	}
	/**
	 * Reports only whether the server accepted the command; nothing else in the reply is read.
	 */
	public boolean GetListShows() {
		JSONObject obj = new JSONObject();
		String body=null;
		try {
			obj.put("ver", "1.00");
			obj.put("com", "GetListShows");
			obj.put("id",this.AccountID);
			obj.put("sec", this.key);
			obj.put("user", this.Username);

		} 
		catch (Exception e) 
		{
				e.printStackTrace();
				return false;
		}
		try
		{
			body = postDataPrivate(this.ServerUrl+"/IPTVWebServices/WorkerWebServices.php",obj.toString());
			if (body==null) {
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		boolean result=false;
		try {
			JSONObject res = new JSONObject(body);
			String sec = res.getString("sec");
			if (sec.equals("RESPONSE_SECRET_PLACEHOLDER"))
			{
					String sta= res.getString("sta");
					if (sta.equals("success"))
					{
							//set result to true
							result=true;
						
					}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * On success stores the reply's token field; on any failure token keeps its previous value.
	 */
	public boolean GetOnDemandToken() {
		JSONObject obj = new JSONObject();
		String body=null;
		try {
			obj.put("ver", "1.00");
			obj.put("com", "GetOnDemandToken");
			obj.put("id",this.AccountID);
			obj.put("sec", this.key);
			obj.put("user", this.Username);

		} 
		catch (Exception e) 
		{
				e.printStackTrace();
				return false;
		}
		try
		{
			body = postDataPrivate(this.ServerUrl+"/IPTVWebServices/WorkerWebServices.php",obj.toString());
			if (body==null) {
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		boolean result=false;
		try {
			JSONObject res = new JSONObject(body);
			String sec = res.getString("sec");
			if (sec.equals("RESPONSE_SECRET_PLACEHOLDER"))
			{
					String sta= res.getString("sta");
					if (sta.equals("success"))
					{
							//get encoded value and save
							this.token = res.getString("token");
							//set result to true
							result=true;
						
					}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends the recording's numeric id as rid. On success the old list is cleared first, so pvr
	 * holds only this reply's tmids, and an empty array leaves listRecordings null.
	 */
	public boolean GetPVRRecording(PVRecordings pvr)
	{
		JSONObject obj = new JSONObject();
		String body=null;
		try {
			obj.put("ver", "1.00");
			obj.put("com", "GetPVRRecordingV2");
			obj.put("id",this.AccountID);
			obj.put("sec", this.key);
			obj.put("user", this.Username);
			obj.put("rid", pvr.recordId);

		} 
		catch (Exception e) 
		{
				e.printStackTrace();
				return false;
		}
		try
		{
			body = postDataPrivate(this.ServerUrl+"/IPTVWebServices/WorkerWebServices.php",obj.toString());
			if (body==null) {
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		boolean result=false;
		try {
			JSONObject res = new JSONObject(body);
			String sec = res.getString("sec");
			if (sec.equals("RESPONSE_SECRET_PLACEHOLDER"))
			{
					String sta= res.getString("sta");
					if (sta.equals("success"))
					{
							pvr.ClearRecordings();
						    JSONArray array = res.getJSONArray("tmids");
							if (array!=null && array.length()>0)
							{
								for (int i=0;i<array.length();i++)
								{
									
									String tmsid = array.getString(i);
									pvr.addRecording(tmsid);
								}
							}	
							result=true;
						    
					}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result=true;
		}
		return result;

		
	}
	/**
	 * Every exception is caught inside, so the declared IOException never escapes and any failure
	 * yields null.
	 */
	String postDataPrivate(String server,String data) throws IOException
	{
		String result=null;
		try
		{
			URL url = new URL(server);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			HostnameVerifier hostnameVerifier=HttpsURLConnection.getDefaultHostnameVerifier();

			conn.setHostnameVerifier(hostnameVerifier);
	     
			
			//Loading CAs from an InputStream
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Trust is built from the single certificate in the rootCA.pem asset, loaded into an
			// empty in-memory KeyStore; this step needs parent.ctx to be set.
			InputStream caInput = new BufferedInputStream(parent.ctx.getAssets().open("rootCA.pem"));
			Certificate ca = cf.generateCertificate(caInput);
			caInput.close();
			
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());		
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			
			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf;
			tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);// Create an SSLContext that uses our TrustManager

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);

			conn.setSSLSocketFactory(context.getSocketFactory());
			
			
			 conn.setRequestProperty("content-type","application/x-www-form-urlencoded");
		     conn.setReadTimeout(9000);
		     conn.setConnectTimeout(9000);
		     conn.setRequestMethod("POST");
		     conn.setDoInput(true);
		     // The JDK's connection (Robolectric's host) refuses a body unless output is enabled.
		     conn.setDoOutput(true);
		     	
		     DataOutputStream wr = new DataOutputStream(conn.getOutputStream());		           
		     // The JSON is sent as a form field named json, and writeBytes writes one byte per
		     // char.
		     wr.writeBytes("json="+data);
		     wr.flush();
		     wr.close();
		     
		     int responseCode = conn.getResponseCode();
		     if (responseCode == HttpsURLConnection.HTTP_OK)
		     {				 
				// readLine drops line breaks, so a multi-line reply comes back joined on one line.
				// Any status other than 200 leaves result null.
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();
		 
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();	
				result=response.toString();
			}	
		    
		}
		catch (Exception e) { }		
		return result;
	}
	
	/**
	 * Uses the passed uri, key and userID instead of the instance fields. When the POST gives no
	 * body it falls back to GetEPGCache. A cached body passes the same sec/sta check and is saved
	 * again, which moves its expiry to 24 hours past now.
	 */
	public JSONObject DownloadFullEPG(String uri, String key, String userID, boolean cached)
	{
		JSONObject obj = new JSONObject();
		String body=null;
		try {
			obj.put("ver", "1.00");
			obj.put("com", "GetEPG");
			obj.put("id",userID);
			obj.put("sec", key);
			obj.put("user", this.Username);
		} 
		catch (Exception e) 
		{
				e.printStackTrace();
				return null;
		}
		try
		{
			body = postDataPrivate(uri+"/IPTVWebServices/WorkerWebServices.php",obj.toString());
			if (body==null) {
				//read from cache
				body = GetEPGCache();
				if (body==null || body.length()<=0)
					return null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		JSONObject result=null;
		try {
			JSONObject res = null;
			res = new JSONObject(body);
			String sec = res.getString("sec");
			if (sec.equals("RESPONSE_SECRET_PLACEHOLDER"))
			{
					String sta= res.getString("sta");
					if (sta.equals("success"))
					{
							//get encoded value and save
							SaveEPGCache(body);
							//set result to true
							result=res;						
					}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Stores the text expiry:body, where expiry is the current Unix second plus 86400. Example: at
	 * t=1000 the stored text starts with 87400:.
	 */
	public void SaveEPGCache(String epg)
	{
		long t = System.currentTimeMillis() / 1000L;
		t+=(3600*24);
		String timestamp = Long.toString(t);
		String data = timestamp+":"+epg;
		parent.saver.SaveData(Integer.toString(id), data);

	}
	
	/**
	 * Splits at the first colon, which ends the digits-only timestamp even though the JSON body
	 * contains colons. Returns null when nothing is stored, when decryption fails, or once the
	 * current second passes the expiry, so at t=87401 the entry above is ignored.
	 */
	public String GetEPGCache()
	{
		String result=null;
		String str = parent.saver.GetData(Integer.toString(id));
		if (str!=null)
		{
			int len=str.indexOf(":");
			String ts = str.substring(0, len);
			result=str.substring(len+1);
			long t2 = Long.parseLong(ts);
			long t = System.currentTimeMillis() / 1000L;
			if (t2<t) result=null;
		}
		return result;
	}
	
	/**
	 * The chan, url and rl arrays are parallel: entry i of url and of rl belongs to channel
	 * orderChannels[i]. A missing array, a non-numeric channel id, or more url or rl entries than
	 * channels throws, and any exception marks the server unreachable and returns false.
	 */
	public boolean GetFullEPG(boolean cached) {
		boolean success=true;
		try {
			JSONObject res = DownloadFullEPG(this.ServerUrl,this.key,this.AccountID,cached);
			if (res==null) {
				SetServerUnreachable();
				success=false;
			} else 
			{
			    
	    	    JSONArray array = res.getJSONArray("chan");
			   	// Replaced on every successful download, so a channel absent from the new reply no
			   	// longer satisfies ServerHasChannel.
			   	this.orderChannels=new ArrayList(100);

	    	    if (array!=null && array.length()>0)
	    	    {
	    			for (int i=0;i<array.length();i++)
	    			{
	    				String chan = array.getString(i);
	    				Integer channelid = Integer.parseInt(chan);
	    				this.orderChannels.add(channelid);
	    			}
	    		}		
			      
	     	   // Each live URL joins the http form of the server URL and the reply's relative path
	     	   // with a slash. Channels the parent does not know are skipped.
	     	   String live_path = this.ServerUrl.replace("https://", "http://");
	    	    array = res.getJSONArray("url");
			    	    
	    	    if (array!=null && array.length()>0)
	    	    {
	    			for (int i=0;i<array.length();i++)
	    			{
	    				String url = array.getString(i);
	    				//get the channel id
	    				int cid = (Integer) this.orderChannels.get(i);
	    				Channel c = this.parent.GetChannel(cid);
	    				if (c!=null) {
	    					c.liveUrl=live_path+"/"+url;
	    				}
	    			}
	    		}	    			

	    	    array = res.getJSONArray("rl");
			    	    
	    	    if (array!=null && array.length()>0)
	    	    {
	    			for (int i=0;i<array.length();i++)
	    			{
	    				Object url = array.get(i);
	    				//get the channel id
	    				int cid = (Integer) this.orderChannels.get(i);
	    				Channel c = this.parent.GetChannel(cid);
	    				if (c!=null) {
		     			   // Each rl entry is passed unparsed to the channel's ParseEPG along with
		     			   // the same http base.
		     			   c.ParseEPG(url, live_path, true);

	    				}
	    			}
	    		}	    			
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
			SetServerUnreachable();
			success=false;
		}
		return success;

	}
	
	/**
	 * The id field carries Username rather than AccountID. Returns the whole reply object on
	 * success and null otherwise; an empty body counts as no reply, and there is no cache
	 * fallback.
	 */
	public JSONObject DownloadOnDemand()
	{
		JSONObject obj = new JSONObject();
		String body=null;
		try {
			obj.put("ver", "1.00");
			obj.put("com", "GetOnDemand");
			obj.put("id",this.Username);
			obj.put("sec", this.key);
			obj.put("user", this.Username);
		} 
		catch (Exception e) 
		{
				e.printStackTrace();
				return null;
		}
		try
		{
			body = postDataPrivate(this.ServerUrl+"/IPTVWebServices/WorkerWebServices.php",obj.toString());
			if (body==null || body.length()<=0) {
				return null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		try {
			JSONObject res = new JSONObject(body);
			String sec = res.getString("sec");
			if (sec.equals("RESPONSE_SECRET_PLACEHOLDER"))
			{
					String sta= res.getString("sta");
					if (sta.equals("success"))
					{
							return res;
					}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
