/*
 * Holds the account data the screens read and talks to the web services. LoginRequest posts the
 * saved user name and password to the login address. Only when the whole answer parses does it
 * swap in new lists of servers, channels and PVR recordings and set state to TV_INITIALIZED_MAIN.
 * UpdateEPG then asks every server for its guide, fetches missing logos and sets TV_READY. A
 * failure at any step sets a negative state and lasterror instead. AddRecording and
 * DeleteRecording run on their own threads and change listPVR, which is a copy-on-write list, so
 * iterating it while they change it does not throw.
 */
package General;

import android.content.Context;

import ca.syviro.surftv.surftv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The services behind every screen: signs in, keeps the servers, channels, on-demand shows and
 * PVR recordings, and tells the screens how far it got through state.
 */
public class TVServices {
	/**
	 * Positive states mark progress in calling order and negative ones name the failure; 0 is the
	 * state before any login.
	 */
	public static final int TV_LOGIN_STARTED = 1;
	public static final int TV_INITIALIZED_MAIN = 2;
	public static final int TV_READY = 3;
	public static final int ERROR_EMPTY_USER = -1;
	public static final int INVALID_USER_PASS = -2;
	public static final int ERROR_CONNECTION_ERROR = -3;
	public static final int ERROR_OPENED_LOGINPAGE = -4;

	public Context ctx;
	public SaveInformation saver;
	public List<Channel> listChannels;
	public List<Server> listServers;
	public OnDemand onDemand;
	/**
	 * Written by whichever thread runs the login or guide update and read by the screens;
	 * volatile, so each read sees the latest write.
	 */
	public volatile int state;
	/**
	 * Holds the exception message or a fixed text; the shown code never clears it on success.
	 */
	public String lasterror;
	public String loginUrl;
	public long lastUpdate;
	public long lastUpdateTokens;
	public long lastUpdateOnDemand;
	public long timeToUpdatePVR;
	// 3 = recording scheduled, 4 = scheduling failed; MainChannelList reports and resets it.
	public volatile int RecordingStatus;
	private List<PVRecordings> listPVR;

	/**
	 * The lists start empty, so GetChannel and the server lookups return null before the first
	 * login instead of failing.
	 */
	public TVServices(Context ctx) {
		this.ctx = ctx;
		this.saver = new SaveInformation();
		this.saver.loadData(ctx);
		this.loginUrl = ctx.getString(R.string.login_url);
		this.listChannels = new ArrayList<Channel>();
		this.listServers = new ArrayList<Server>();
		this.listPVR = new CopyOnWriteArrayList<PVRecordings>();
		this.onDemand = new OnDemand(this);
		this.state = 0;
		this.lasterror = "";
	}

	public int GetState() {
		return state;
	}

	public Channel GetChannel(int cid) {
		for (Channel c : listChannels) {
			if (c.cid == cid) return c;
		}
		return null;
	}

	/** The answer of one web service call, null when it is refused; throws when none comes. */
	private JSONObject PostCommand(String url, JSONObject obj) throws Exception {
		// This Server object exists only for its postDataPrivate; it has id "0", empty fields and
		// the saved user name.
		Server link = new Server(this, "0", url, "", "", "", "", saver.cachedUsername, false);
		String body = link.postDataPrivate(url + "/IPTVWebServices/WorkerWebServices.php", obj.toString());
		// A null body throws, so callers can tell a lost connection from a refused request.
		if (body == null) {
			throw new Exception("no answer from " + url);
		}
		JSONObject res = new JSONObject(body);
		// The answer is accepted only when its sec field equals the fixed string and sta is
		// "success"; any other reply gives null. A reply missing either field throws from
		// getString.
		if (res.getString("sec").equals("RESPONSE_SECRET_PLACEHOLDER") && res.getString("sta").equals("success")) {
			return res;
		}
		return null;
	}

	/**
	 * Only builds the request, without sending it; callers add their own fields and post it to
	 * s.ServerUrl.
	 */
	private JSONObject ServerCommand(Server s, String command) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("ver", "1.00");
		obj.put("com", command);
		obj.put("id", s.AccountID);
		obj.put("sec", s.key);
		obj.put("user", s.Username);
		return obj;
	}

	/**
	 * Signs in with the saved user. Every failure throws, so that the steps after it are skipped.
	 */
	public void LoginRequest() throws Exception {
		String user = saver.cachedUsername;
		String pass = saver.cachedPassword;
		// A null or empty user fails at once, without any network call.
		if (user == null || user.length() == 0) {
			state = ERROR_EMPTY_USER;
			throw new Exception("empty user");
		}
		JSONObject obj = new JSONObject();
		obj.put("ver", "1.00");
		obj.put("com", "Login");
		obj.put("user", user);
		obj.put("pass", pass == null ? "" : pass);
		JSONObject res;
		try {
			res = PostCommand(loginUrl, obj);
		} catch (Exception e) {
			lasterror = e.getMessage();
			state = ERROR_CONNECTION_ERROR;
			throw e;
		}
		if (res == null) {
			state = INVALID_USER_PASS;
			throw new Exception("invalid user or password");
		}
		// Entries go into local lists first. If any entry lacks a field, getString throws, the old
		// lists stay in place and state is left unchanged.
		List<Server> servers = new ArrayList<Server>();
		JSONArray array = res.getJSONArray("servers");
		for (int i = 0; i < array.length(); i++) {
			JSONObject s = array.getJSONObject(i);
			servers.add(new Server(this, s.getString("id"), s.getString("url"), s.getString("name"),
					s.getString("key"), s.getString("type"), s.getString("account"), user, false));
		}
		List<Channel> channels = new ArrayList<Channel>();
		array = res.getJSONArray("channels");
		for (int i = 0; i < array.length(); i++) {
			JSONObject c = array.getJSONObject(i);
			channels.add(new Channel(this, c.getString("cid"), c.getString("name"), c.getString("logo"),
					c.getString("type"), c.getString("number")));
		}
		List<PVRecordings> recordings = new CopyOnWriteArrayList<PVRecordings>();
		array = res.getJSONArray("recordings");
		for (int i = 0; i < array.length(); i++) {
			JSONObject r = array.getJSONObject(i);
			recordings.add(new PVRecordings(r.getString("id"), r.getString("cid"), r.getString("start"),
					r.getString("end"), r.getString("show"), r.getString("options")));
		}
		// The whole lists are replaced rather than edited, so a thread iterating an old list
		// finishes on the old one.
		listServers = servers;
		listChannels = channels;
		listPVR = recordings;
		// Set last, so a thread that sees TV_INITIALIZED_MAIN also sees the new lists.
		state = TV_INITIALIZED_MAIN;
	}

	/** Downloads the guide of every server; a server that does not answer gives its cached one. */
	public void UpdateEPG(boolean force) {
		boolean guide = false;
		// force is passed to each server. One answering server is enough to go on.
		for (Server s : listServers) {
			if (s.GetFullEPG(force)) {
				guide = true;
			}
		}
		// A guide a channel already holds also counts. For example, if both servers fail but one
		// channel kept an earlier guide, the state still becomes TV_READY.
		for (Channel c : listChannels) {
			if (c.epgList != null) {
				guide = true;
			}
		}
		if (!guide) {
			lasterror = "the programme guide could not be downloaded";
			state = ERROR_CONNECTION_ERROR;
			return;
		}
		// Logos download synchronously, so TV_READY is set only after every download has finished
		// or failed.
		UpdateLogos();
		state = TV_READY;
	}

	/** Fetches each channel logo that is not yet in the files directory from its server. */
	private void UpdateLogos() {
		for (Channel c : listChannels) {
			File file = new File(ctx.getFilesDir(), c.logo);
			Server s = GetServerOfChannel(c.cid);
			// A channel whose logo file exists, or that no server carries, is skipped.
			if (file.exists() || s == null) continue;
			try {
				URL url = new URL(s.ServerUrl.replace("https://", "http://") + "/logos/" + c.logo);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(9000);
				conn.setReadTimeout(9000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) continue;
				// The data is written to a ".part" file and renamed only when complete. A broken
				// download never gets the final name, so exists() is false next time and the logo
				// is fetched again.
				File part = new File(ctx.getFilesDir(), c.logo + ".part");
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				part.renameTo(file);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
	}

	public void UpdateOnDemandToken() {
		for (Server s : listServers) {
			s.GetOnDemandToken();
		}
	}

	public void UpdateOnDemand() {
		for (Server s : listServers) {
			onDemand.UpdateOnDemand(s);
		}
	}

	public List GetShows(String cat) {
		return onDemand.GetListOfShows(cat);
	}

	public OnDemand.OnDemandItem GetShowInfo(String tmsid) {
		return onDemand.GetShowInfo(tmsid);
	}

	public List<String> GetListCategories() {
		List<String> list = onDemand.GetListOfCategories();
		// A null list becomes an empty one, so callers can take size() and indexes without a null
		// check.
		return list == null ? new ArrayList<String>() : list;
	}

	public String GetShowCategory(int index) {
		// An index outside the category list throws IndexOutOfBoundsException.
		return GetListCategories().get(index);
	}

	public List<Integer> GetListOnDemandChannels() {
		List<Integer> list = new ArrayList<Integer>();
		// The channel ids come back in the order of listChannels.
		for (Channel c : listChannels) {
			if (c.isOnDemandAvailable()) {
				list.add(c.cid);
			}
		}
		return list;
	}

	private Server GetServerOfChannel(int cid) {
		for (Server s : listServers) {
			// The first server that reports the channel wins.
			if (s.ServerHasChannel(cid)) return s;
		}
		return null;
	}

	private static String LinkWithToken(Server s) {
		// Gives null when no server matches; otherwise the server link with the server's token as
		// a query parameter.
		return s == null ? null : s.ServerLink + "?token=" + s.token;
	}

	public String GetServerLinkById(int serverId) {
		for (Server s : listServers) {
			if (s.id == serverId) return LinkWithToken(s);
		}
		return null;
	}

	public String GetServerLink(int cid) {
		return LinkWithToken(GetServerOfChannel(cid));
	}

	public List<PVRecordings> GetPVRRecordings() {
		return listPVR;
	}

	public boolean RetrivePVRRecording(PVRecordings pvr) {
		Server s = GetServerOfChannel(pvr.cid);
		// Gives false when no server carries the channel.
		return s != null && s.GetPVRRecording(pvr);
	}

	/**
	 * Asks the server that carries the channel to record, off the UI thread; RecordingStatus
	 * becomes 3 when the recording is stored and 4 when it is not.
	 */
	public void AddRecording(final int cid, final long start, final long end, final String show, final int options) {
		// Returns at once; the result arrives only through RecordingStatus.
		new Thread(new Runnable() {
			public void run() {
				boolean done = false;
				Server s = GetServerOfChannel(cid);
				try {
					if (s != null) {
						JSONObject obj = ServerCommand(s, "AddPVRRecording");
						obj.put("cid", Integer.toString(cid));
						obj.put("start", Long.toString(start));
						obj.put("end", Long.toString(end));
						obj.put("show", show);
						obj.put("options", Integer.toString(options));
						JSONObject res = PostCommand(s.ServerUrl, obj);
						// The local entry combines the request values with the rid the server
						// returns.
						if (res != null) {
							listPVR.add(new PVRecordings(res.getString("rid"), Integer.toString(cid), Long.toString(start),
									Long.toString(end), show, Integer.toString(options)));
							done = true;
						}
					}
				} catch (Exception e) {
					lasterror = e.toString();
				}
				// Set after listPVR is updated, so a reader that sees 3 finds the new recording in
				// the list.
				RecordingStatus = done ? 3 : 4;
			}
		}).start();
	}

	/** Asks the back-end to delete the recording, off the UI thread, then drops it from the list. */
	public void DeleteRecording(final int recId) {
		new Thread(new Runnable() {
			public void run() {
				for (PVRecordings pvr : listPVR) {
					// Only the first recording with that id is handled; if none matches, nothing
					// is sent and nothing is reported.
					if (pvr.recordId != recId) continue;
					Server s = GetServerOfChannel(pvr.cid);
					try {
						JSONObject obj = ServerCommand(s, "DeletePVRRecording");
						obj.put("rid", recId);
						// The entry leaves the list only when the server accepts the delete;
						// otherwise it stays listed.
						if (PostCommand(s.ServerUrl, obj) != null) {
							listPVR.remove(pvr);
						}
					} catch (Exception e) {
						lasterror = e.toString();
					}
					return;
				}
			}
		}).start();
	}
}
