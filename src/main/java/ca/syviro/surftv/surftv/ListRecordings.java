/*
 * Shows one of four lists in a single activity, chosen by the category string in the launching
 * intent: ended EPG entries of one channel, scheduled PVR entries under a configuration row,
 * stored PVR recordings, or on-demand shows for any other category. onCreate reads the display
 * size option and the intent, then UpdateView fills a RecordingListAdapter with mixed objects
 * (String, PVRec, ChannelEPG or OnDemand items) and attaches it to the list. The mode flags that
 * UpdateView sets decide how the click listener and onKeyUp treat a row, while getView picks how
 * to draw a row from the item's runtime type. Playable rows open PlayerActivity with a URL. The
 * settings list can open ConfigurePVR or, through createAlert, confirm deletion of a scheduled
 * recording.
 */
package ca.syviro.surftv.surftv;

import General.Channel;
import General.ChannelEPG;
import General.OnDemand;
import General.PVRecordings;
import General.TVServices;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//
// display the list of on-demand shows, past EPG entries of a channel,
// PVR recordings or PVR settings.
// If the user clicks on a playable item, it is played with PlayerActivity
//
public class ListRecordings extends AppCompatActivity {
    /**
     * Intent extra key for the category string. Its value selects the list type in UpdateView:
     * "ListEPGOnDemand", "PVRSettings", "PVRShows", or any other value, which is passed to
     * GetShows.
     */
    public static final String CONTENT_CATEGORY = "category";
    /**
     * Intent extra key for the channel id, read only when the category is "ListEPGOnDemand".
     */
    public static final String CONTENT_CHANNEL = "channel";
    /**
     * Row sizes in dp, set in onCreate from the display option and converted to pixels by the
     * adapter for each row. The large option gives 350 by 80 with font 30; any other option gives
     * 150 by 50 with font 20.
     */
    public int S30minuteWidth;
    public int S30minuteHeight;
    public int S30minuteFont;

    // locals
    private int channelid;
    /**
     * Shared service object obtained from MainActivity. It supplies channels, shows, recordings,
     * server links and deletion.
     */
    private TVServices tvServices;
    private String DisplayOption=MainChannelList.DISPLAY_OPTION_REG;

    private String category;
    /**
     * Rebuilt on every UpdateView call. The click and key handlers read rows back from it by list
     * position.
     */
    private RecordingListAdapter sampleAdapter;

    /**
     * Mode flags. UpdateView sets at most one of them, because its category branches exclude each
     * other. The click listener tests them in this order to decide what a tap means.
     */
    private boolean ListPVRSettings = false;
    private boolean ListPVRRecordings = false;
    private boolean ListEPGOnDemand = false;


    // for selected item from the list
    AdapterView.OnItemSelectedListener listSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // nothing
        }
    };

    //
    // retrieve play-back url and put it on the intent
    // for PlayerActivity, or open the PVR configuration page
    //
    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // In settings mode only the String row at position 0 reacts to a click. Taps on
            // recording rows are ignored here, because deletion goes through onKeyUp.
            if ( ListPVRSettings ) {
                // position 0 is the configuration entry
                Object obj = sampleAdapter.getItem(position);

                if ( obj instanceof String == true ) {
                    // goto to configuration page
                    Intent tvPage = new Intent(getApplicationContext(), ConfigurePVR.class);
                    startActivity(tvPage);
                    // Finishing removes this list from the back stack, so leaving the
                    // configuration page skips past it.
                    ListRecordings.this.finish();
                    return;
                }
            } else if ( ListPVRRecordings == true ) {
                // user has clicked on one of the recordings
                Object obj = sampleAdapter.getItem(position);

                if ( obj instanceof PVRec == true ) {
                    PVRec er = (PVRec) obj;

                    // Rows built in PVRShows mode always have IsAvailable set to true. A PVRec
                    // without it starts nothing.
                    if ( er.IsAvailable ) {

                        String link = er.link;
                        String vidName = er.show;
                        // Every player launch in this listener passes livecontent false and
                        // ChannelId 0 and shows the item name through DISPLAYINFO. Only the source
                        // of the URL differs between branches.
                        Intent playerIntent = new Intent(getApplicationContext(), PlayerActivity.class)
                                .setData(Uri.parse(link))
                                .putExtra("livecontent", false)
                                .putExtra("ChannelId", 0)
                                .putExtra("DISPLAYINFO", vidName);
                        startActivity(playerIntent);
                    }
                }
            } else if ( ListEPGOnDemand ) {
                Object obj = sampleAdapter.getItem(position);
                if ( obj instanceof ChannelEPG == true ) {
                    ChannelEPG er = (ChannelEPG) obj;

                    // The EPG entry carries its own recording URL. No server lookup is needed,
                    // unlike the on-demand branch below.
                    String link = er.recordingUrl;
                    String vidName = er.name;
                    Intent playerIntent = new Intent(getApplicationContext(), PlayerActivity.class)
                            .setData(Uri.parse(link))
                            .putExtra("livecontent", false)
                            .putExtra("ChannelId", 0)
                            .putExtra("DISPLAYINFO", vidName);
                    startActivity(playerIntent);
                }

            } else {
                // check if we have a valid ShowDetail
                // and retrieve the link to the playback url
                Object obj = sampleAdapter.getItem(position);

                if ( obj instanceof OnDemand.OnDemandItem == true) {
                    OnDemand.OnDemandItem c = (OnDemand.OnDemandItem) obj;

                    // The on-demand URL is the server link for the item's ServerID with the show
                    // id appended. For example, TMSId "X1" produces link + "&tmsid=X1".
                    String link = tvServices.GetServerLinkById(c.ServerID);
                    link = link + "&tmsid=" + c.TMSId;

                    Intent playerIntent = new Intent(getApplicationContext(), PlayerActivity.class)
                            .setData(Uri.parse(link))
                            .putExtra("livecontent", false)
                            .putExtra("ChannelId", 0)
                            .putExtra("DISPLAYINFO", c.name);
                    startActivity(playerIntent);
                } else if ( obj instanceof String == true ) {
                    // else goto to configuration page
                    Intent tvPage = new Intent(getApplicationContext(), ConfigurePVR.class);
                    startActivity(tvPage);
                    ListRecordings.this.finish();
                }
            }
        }
    };

    // on create initialize UI
    // grab info from call stack & initialize the adapter
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_recordings);


        // All mode flags start false, so only the category handling below and in UpdateView
        // switches a mode on.
        ListPVRSettings = false;
        ListPVRRecordings = false;
        ListEPGOnDemand = false;

        tvServices = MainActivity.GetTvServices();
        DisplayOption = tvServices.saver.DisplayOptions;
       // Only the large display option selects the bigger sizes. Every other option value falls
       // back to the regular sizes.
       if ( DisplayOption.equals(MainChannelList.DISPLAY_OPTION_LAR))
        {
            S30minuteFont = 30;
            S30minuteWidth = 350;
            S30minuteHeight = 80;
        }
        else {
            S30minuteFont = 20;
            S30minuteWidth = 150;
            S30minuteHeight = 50;
        }


        Intent intent = getIntent();
        // The category extra is read without a default and is compared directly on the next line.
        category = intent.getExtras().getString(ListRecordings.CONTENT_CATEGORY);
        if ( category.compareTo("ListEPGOnDemand") == 0) {
            int cid = intent.getExtras().getInt(ListRecordings.CONTENT_CHANNEL);
            // The EPG mode and the channel id are taken only for a positive id. UpdateView later
            // sets the flag again based on the category alone.
            if ( cid > 0 ) {
                ListEPGOnDemand = true;
                channelid = cid;
            }
        }

        // UpdateView must run before the listeners are attached, because it creates the adapter
        // that the listeners read from.
        UpdateView();

        ListView sampleList = (ListView) findViewById(R.id.mainlist);
        sampleList.setOnItemClickListener(listClickListener);
        sampleList.setOnItemSelectedListener(listSelectedListener);
        // Single choice mode gives the D-pad a selected row, which onKeyUp reads through
        // getSelectedItemPosition.
        sampleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    }

    // key watcher: left or center on a PVR setting asks to delete it
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if ( ListPVRSettings) {
                    ListView sampleList = (ListView) findViewById(R.id.mainlist);
                    // getSelectedItemPosition returns a negative value when nothing is selected.
                    // The check below skips that case and also position 0, the configuration row.
                    int selid = sampleList.getSelectedItemPosition();
                    if (selid > 0) {
                        AskDeleteItem(selid);
                    }
                }
                break;
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }



    //
    // allow user to delete PVR
    //
    public void AskDeleteItem(int pos)
    {
        // Only PVRec rows lead to a dialog. The String configuration row is ignored.
        Object obj = sampleAdapter.getItem(pos);

        if ( obj instanceof PVRec == true ) {
            PVRec p = (PVRec)obj;
            // Action 0 means delete. The recording's recordId is carried into the dialog's Yes
            // handler.
            createAlert(p.show + "\nDelete Recording ?", 0, p.recordId, tvServices);
        }

    }

    /**
     * The action and recId parameters are captured by the anonymous listener and acted on only
     * when the user presses Yes. setCancelable(false) means only the Yes or No buttons can close
     * the dialog.
     */
    public void createAlert(String data, int action, int recId, TVServices tvservices) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        // set title
        alertDialogBuilder.setTitle("");

        // set dialog message
        alertDialogBuilder
                .setMessage(data)
                .setCancelable(false)
                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, close
                        // current activity
                        if ( action == 0)
                        {
                            // Deletion goes to the service by record id. The list on screen is not
                            // rebuilt here.
                            tvservices.DeleteRecording(recId);
                        }
                        else if (action == 1)
                        {

                        }
                        dialog.dismiss();
                        // After Yes the activity finishes for every action, so the user returns to
                        // the previous screen instead of seeing a list that may be stale.
                        ListRecordings.this.finish();
                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
    //
    // adapter showing shows, EPG entries, recordings and settings entries
    //
    public class RecordingListAdapter extends ArrayAdapter<Object> {
        /**
         * Holds untyped items, so one adapter can serve all list modes. getView dispatches on the
         * runtime type of each item.
         */
        private boolean  isPVR = false;
        private ListRecordings mv;

        public RecordingListAdapter(ListRecordings parent, Context context) {
            super(context, 0);
            this.mv = parent;
            this.isPVR = mv.ListPVRSettings;
        }

        @Override
        public Object getItem(int pos) {
            return super.getItem(pos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            try {
                Object obj = getItem(position);

                if (rowView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    // New rows are inflated only when no recycled view is given. The minimum
                    // height of 300 is therefore set only on new rows, and recycled rows keep it.
                    rowView = inflater.inflate(R.layout.list_single_recordings, null, true);
                    rowView.setMinimumHeight(300);
                }


                TextView txtChan = (TextView) rowView.findViewById(R.id.main);
                TextView txtDesc = (TextView) rowView.findViewById(R.id.desc);


                Resources r = ListRecordings.this.getResources();
                int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mv.S30minuteWidth, r.getDisplayMetrics());
                int py = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mv.S30minuteHeight, r.getDisplayMetrics());

                // Converts the dp font size to pixels and applies it as pixels, so the text is
                // scaled exactly once. For example, font 20 at density 2.0 gives 40 px.
                int txtsize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mv.S30minuteFont, r.getDisplayMetrics());
                txtChan.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
                ViewGroup.LayoutParams lp = txtChan.getLayoutParams();
                // Both text views wrap their content on every call, including recycled rows.
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                txtChan.setLayoutParams(lp);

                txtDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtsize);
                ViewGroup.LayoutParams lp1 = txtDesc.getLayoutParams();
                lp1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                txtDesc.setLayoutParams(lp1);


                // either show, settings entry, recording or EPG object
                // assign the information to the UI display
                if (obj instanceof OnDemand.OnDemandItem == true) {
                    // The visible number is one-based. Position 0 shows as "1. ".
                    int pvec = position + 1;
                    OnDemand.OnDemandItem e = (OnDemand.OnDemandItem) obj;

                    // Season and episode are appended only when they are non-empty. For example,
                    // name "News" with season "2" and number "5" gives "1. News   Season:2
                    // Episode:5".
                    String txtDisp = Integer.toString(pvec) +  ". " + e.name + "  ";
                    if ( e.season.length() > 0 )
                        txtDisp +=  " Season:" + e.season;
                    if ( e.number.length() > 0)
                        txtDisp += " Episode:" + e.number;
                    String desc = "";
                    if ( e.start > 0 ) {
                        SimpleDateFormat stm_today_format = new SimpleDateFormat("EEE MMM dd hh:mm", Locale.US);
                        // Start times are epoch seconds. Multiplying by 1000L yields milliseconds
                        // in long arithmetic, as Date expects.
                        Date startDate = new Date(e.start * 1000L);
                        String txtStm = stm_today_format.format(startDate);

                        desc += txtStm + "\n";
                    }
                    desc += "[" + e.progType + "] \n";
                    // A comma-separated type list is shown space-separated. For example,
                    // "Drama,Comedy" becomes "[ Drama Comedy]".
                    desc += "[ " + e.type.replaceAll(",", " ") + "]\n";
                    desc += e.desc;

                    txtChan.setText(txtDisp);
                    txtDesc.setText(desc);
                    txtDesc.setVisibility(View.VISIBLE);
                } else
                if (obj instanceof String == true) {
                    String e = (String) obj;
                    txtChan.setText(e);
                    // INVISIBLE hides the description but keeps its space in the row layout.
                    txtDesc.setVisibility(View.INVISIBLE);
                } else
                if (obj instanceof PVRec == true) {
                    // list of PVR recordings
                    PVRec e = (PVRec) obj;
                    // The settings mode is read from the activity at draw time. In that mode the
                    // row gets a delete hint that matches the onKeyUp handling.
                    if ( mv.ListPVRSettings == true ) {
                        txtChan.setText(e.show + "     << delete ");
                    }
                    else
                        txtChan.setText(e.show);
                    txtDesc.setVisibility(View.VISIBLE);
                    txtDesc.setText(e.desc);
                } else
                if (obj instanceof ChannelEPG == true) {
                    // list epg recordings
                    ChannelEPG e = (ChannelEPG) obj;
                    // EPG rows show text that the ChannelEPG object has already formatted. The
                    // adapter only places it.
                    txtChan.setText(e.formattedEPG);
                    txtDesc.setVisibility(View.VISIBLE);
                    txtDesc.setText(e.formattedDesc);
                }
                return rowView;
            } catch(Exception e) {
                // Any exception while filling the row is printed, and the row is returned as far
                // as it was filled.
                System.out.println(e.toString() );
            }
            return rowView;
        }
    }


    /**
     * Row model for one PVR entry. show and desc are display text, link is the playback URL,
     * recordId is used for deletion, and channum holds either the channel id or its number.
     */
    public class PVRec {
        public int recordId;
        public String show;
        public long   startT;
        public long   endT;
        public String desc;
        public String link;
        public boolean IsAvailable;
        public boolean IsSeries;
        public int interval;
        public int recordingsBeforeRoll;
        public int channum;
    }

    //
    // create list and return
    //
    private void UpdateView() {

        // A new adapter replaces any earlier one. Every branch below ends by attaching it to the
        // list, either at the end of the method or in an early return.
        sampleAdapter = new RecordingListAdapter(this, this);

        if ( category != null &&  (category.compareTo("ListEPGOnDemand") == 0)) {
            ListEPGOnDemand = true;

            // list the already ended epg entries of this channel
            Channel c=tvServices.GetChannel(channelid);
            if ( c != null ) {

                // EPG end times are compared in epoch seconds, so the current time is converted
                // from milliseconds.
                long UnixTime = System.currentTimeMillis() / 1000L;

                // Walks epgList from its last element backwards, so the list shows entries in
                // reverse of their stored order, down to index 0.
                for(int i=c.epgList.size() - 1; i>=0; --i){
                    ChannelEPG epg = (ChannelEPG)c.epgList.get(i);

                    // Only entries whose end time has already passed are listed. Running and
                    // future programmes are left out.
                    if ( epg.endT < UnixTime) {
                        sampleAdapter.add(epg);
                    }
                }
            }

        } else if ( category != null &&  category.compareTo("PVRSettings") == 0 ) {
            ListPVRSettings = true;
            // The configuration entry is added first so that it always sits at position 0, which
            // the click and key handlers rely on.
            sampleAdapter.add("Configure Recording ... ");

            List listShows = tvServices.GetPVRRecordings();
            // With no recordings, the list holds only the configuration entry. The adapter is
            // attached here because this return skips the attach at the end of the method.
            if (listShows == null) {
                ListView sampleList = (ListView) findViewById(R.id.mainlist);
                sampleList.setAdapter(sampleAdapter);
                return;
            }

            for (int i = 0; i < listShows.size(); i++) {
                PVRecordings pvr = (PVRecordings) listShows.get(i);

                PVRec rec = new PVRec();
                rec.recordId = pvr.recordId;
                // Numbers start at 1 and equal each row's list position, because the configuration
                // row takes position 0. The first recording sits at position 1 and is labelled "1.
                // show".
                int itemId = i + 1;
                rec.show = Integer.toString(itemId) + ". " + pvr.show;
                rec.IsAvailable = pvr.isAvailable;
                rec.IsSeries = pvr.IsSeries;
                rec.interval = pvr.repeatInterval;
                rec.recordingsBeforeRoll = pvr.maxBeforeRoll;
                rec.startT = pvr.startepoch;
                rec.endT = pvr.endepoch;
                rec.channum = pvr.cid;
                rec.desc = "";

                // The start is formatted as weekday, month, day and 12-hour time. The end is
                // formatted as 12-hour time with an AM/PM marker.
                SimpleDateFormat stm_today_format = new SimpleDateFormat("EEE MMM dd hh:mm", Locale.US);
                SimpleDateFormat etm_today_format = new SimpleDateFormat("hh:mmaaa", Locale.US);
                Date startDate = new Date(pvr.startepoch * 1000L);
                Date endDate = new Date(pvr.endepoch * 1000L);
                String txtStm = stm_today_format.format(startDate);
                String etxtStm = etm_today_format.format(endDate);

                if ( rec.IsSeries == true ) {
                    rec.desc += "Channel " + rec.channum + " Between " + txtStm + " - " + etxtStm + "\n";
                    rec.desc += " Series Recording - ";
                    // A repeat interval of 0 is shown as weekly. Any other value is shown as
                    // daily.
                    if (rec.interval == 0)
                        rec.desc += " Weekly - ";
                    else
                        rec.desc += " Daily - ";
                    rec.desc += "Max rec to roll " + rec.recordingsBeforeRoll;
                }
                else
                {
                    rec.desc = "Channel " + rec.channum + " Between " + txtStm + " - " + etxtStm;
                }


                // resolve the channel from the cid
                Channel c = tvServices.GetChannel(pvr.cid);
                if(c != null)
                {
                    rec.channum= c.cnum;
                }

                sampleAdapter.add(rec);
            }
        } else if ( category != null &&  (category.compareTo("PVRShows") == 0)) {
            ListPVRRecordings = true;
            // itemId counts PVR entries, not rows. It advances once per list entry, including null
            // entries and entries without recordings, so the visible numbers can skip values.
            int itemId = 1;

            List listShows = tvServices.GetPVRRecordings();
            if ( listShows == null) {
                ListView sampleList = (ListView) findViewById(R.id.mainlist);
                sampleList.setAdapter(sampleAdapter);
                return;
            }

            for ( int i = 0; i < listShows.size(); i++ ) {

                PVRecordings pvr = (PVRecordings) listShows.get(i);

                int SubItem = 1;

                if (pvr != null ) {
                    if (pvr.listRecordings != null && pvr.listRecordings.size() > 0) {
                        // Each stored recording id of an entry becomes its own playable row that
                        // shares the entry's times and settings.
                        for (int j = 0; j < pvr.listRecordings.size(); j++) {
                            String tmsid = (String) pvr.listRecordings.get(j);

                            PVRec rec = new PVRec();
                            rec.startT = pvr.startepoch;
                            rec.endT = pvr.endepoch;
                            rec.recordId = pvr.recordId;

                            // Entries with several recordings get sub-numbers. For example, entry
                            // 2 with three recordings shows "2.1 show", "2.2 show" and "2.3 show";
                            // a single recording shows "2 show".
                            if (pvr.listRecordings.size() > 1 ) {
                                rec.show = Integer.toString(itemId) + "." + Integer.toString(SubItem) + " " + pvr.show;
                                SubItem++;
                            } else
                                rec.show = Integer.toString(itemId) + " " + pvr.show;
                            rec.IsAvailable = true;
                            rec.IsSeries = pvr.IsSeries;
                            rec.interval = pvr.repeatInterval;
                            rec.recordingsBeforeRoll =  pvr.maxBeforeRoll;
                            // The playback URL is the channel's server link with the recording's
                            // tmsid appended.
                            rec.link = tvServices.GetServerLink(pvr.cid);
                            rec.link += "&tmsid=" + tmsid;

                            rec.desc = "";
                            rec.channum=pvr.cid;
                            SimpleDateFormat stm_today_format = new SimpleDateFormat("EEE MMM dd hh:mm", Locale.US);
                            SimpleDateFormat etm_today_format = new SimpleDateFormat("hh:mmaaa", Locale.US);
                            Date startDate = new Date(rec.startT * 1000L);
                            Date endDate = new Date(rec.endT * 1000L);
                            String txtStm = stm_today_format.format(startDate);
                            String etxtStm = etm_today_format.format(endDate);

                            // Series rows state the channel and the repeat settings but no time
                            // range. Single recordings show the time range instead.
                            if ( rec.IsSeries == true ) {
                                rec.desc += "Channel " + rec.channum ;
                                rec.desc += " Series Recording - ";
                                if ( rec.interval == 0 )
                                    rec.desc += " Weekly - ";
                                else
                                    rec.desc += " Daily - ";
                                rec.desc += "Max rec to roll " + rec.recordingsBeforeRoll;
                            }
                            else
                            {
                                rec.desc = "Channel " + rec.channum + " Between " + txtStm + " - " + etxtStm;
                            }

                            // append the start time of the recorded show, if known
                            OnDemand.OnDemandItem on=tvServices.GetShowInfo(tmsid);
                            // The show's own start time is appended only when the lookup succeeds
                            // and the time is positive.
                            if ( on != null && on.start > 0 ) {
                                stm_today_format = new SimpleDateFormat("EEE MMM dd hh:mm", Locale.US);
                                Date startDate3 = new Date(on.start * 1000L);
                                rec.desc += "\n" + stm_today_format.format(startDate3) + "\n";
                            }

                            sampleAdapter.add(rec);

                        }
                     }
                }
                itemId++;
            }

        }
        else {
            // for any other category use the tvservices to list the program entry
            List listShows = tvServices.GetShows(category);
            if ( listShows != null ) {
                for (int i=0; i<listShows.size(); i++) {
                    sampleAdapter.add(listShows.get(i));
                }
            }
        }

        ListView sampleList = (ListView) findViewById(R.id.mainlist);
        sampleList.setAdapter(sampleAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
