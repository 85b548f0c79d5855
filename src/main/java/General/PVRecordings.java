/*
 * Holds one scheduled PVR recording built from string fields, keeping both the raw text and the
 * parsed numbers. It also collects the ids of the items recorded for it, which
 * Server.GetPVRRecording fills from a server reply.
 */
package General;

import java.util.ArrayList;
import java.util.List;

public class PVRecordings {
	public String recordingId;
	public int recordId;
	public int cid;
	public String channel;
	public String startT;
	public long startepoch;
	public String endT;
	public long endepoch;
	public String show;
	public List listRecordings;
	public boolean isAvailable;

	public int max_shows;
	public boolean IsSeries;
	public int repeatInterval;
	public int maxBeforeRoll;
	public boolean record_series;
	
	
	/**
	 * Every numeric argument is parsed, so a non-numeric id, cid, startT, endT or options throws
	 * NumberFormatException. Example: options 16779781 (0x01000A05) gives IsSeries true,
	 * repeatInterval 10 and maxBeforeRoll 5. Options of zero or less leave those three at their
	 * defaults, and a positive value leaves record_series and max_shows at theirs.
	 */
	public PVRecordings(String id, String cid, String startT, String endT, String show, String options) {
		this.recordingId = id;
		this.recordId = Integer.parseInt(id);
		this.cid = Integer.parseInt(cid);
		this.channel = cid;
		this.startT = startT;
		this.startepoch = Long.parseLong(startT);
		this.endT = endT;
		this.endepoch = Long.parseLong(endT);
		this.show = show;
		
		int opt=Integer.parseInt(options);
		if (opt <= 0)
		{
			this.record_series = false;
			this.max_shows = 0;
		}
		else
		{
			// options are packed: top byte = series flag, second byte = repeat interval, low byte = max before roll
			int seriesFlag = (byte) (opt >>> 24);
			int interval = (opt >>> 8) & 0xff;
			int maxRoll = opt & 0xff;
			if (seriesFlag == 1)
				this.IsSeries = true;
			else
				this.IsSeries=false;
			this.repeatInterval=interval;
			this.maxBeforeRoll = maxRoll;
		}
	}
	
	public void ClearRecordings() {
		this.listRecordings = null;
	}
	
	/**
	 * The list stays null until the first add, so readers must handle null when no items were
	 * added.
	 */
	public void addRecording(String tmsid) {
		if (this.listRecordings == null)
			this.listRecordings = new ArrayList(10);
		this.listRecordings.add(tmsid);		
	}
	
	/**
	 * Compares the original strings, not the parsed numbers, so "07" does not match a channel
	 * stored as "7".
	 */
	public boolean match(String cid, String startdt) {		
		if (cid.equals(this.channel) && startdt.equals(this.startT))
			return true;
		return false;
	}

	public boolean ParseShows(Object value) {
		return false;
	}
}
