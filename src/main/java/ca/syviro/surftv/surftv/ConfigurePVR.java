/*
 * Fills the form with the next half hour as the start and half an hour later as the end. On the
 * record button it finds the channel by its number text and turns the date and times into epoch
 * seconds in the default time zone. It then takes the show name from the guide and hands
 * everything to TVServices.AddRecording before closing. Bad input shows a message and keeps the
 * screen open.
 */
package ca.syviro.surftv.surftv;

import General.Channel;
import General.ChannelEPG;
import General.TVServices;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Schedules a recording: channel number, date, start and end time, series with weekly or daily
 * repeat, and how many recordings to keep. TVServices sends it and reports through
 * RecordingStatus.
 */
public class ConfigurePVR extends Activity {

    private TVServices tvServices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_pvr);
        tvServices = MainActivity.GetTvServices();

        long t = System.currentTimeMillis() / 1000;
        // For example, t = 10 000 gives 10 000 − 1 000 + 1 800 = 10 800; a time already on a half
        // hour moves to the next one.
        long next30 = t - (t % 1800) + 1800;
        ((EditText) findViewById(R.id.start_date)).setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(next30 * 1000)));
        ((EditText) findViewById(R.id.start_time)).setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(next30 * 1000)));
        ((EditText) findViewById(R.id.end_time)).setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date((next30 + 1800) * 1000)));

        Button record = (Button) findViewById(R.id.record);
        record.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Record();
            }
        });
    }

    private String Field(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void Record() {
        TextView message = (TextView) findViewById(R.id.message);
        Channel channel = null;
        // If two channels share the number text, the last one wins.
        for (Channel c : tvServices.listChannels) {
            if (c.cnum_string.equals(Field(R.id.channel))) {
                channel = c;
            }
        }
        if (channel == null) {
            message.setText("No channel " + Field(R.id.channel));
            return;
        }
        long start, end;
        int keep;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            // Strict parsing rejects values such as 25:00 instead of rolling them over.
            format.setLenient(false);
            start = format.parse(Field(R.id.start_date) + " " + Field(R.id.start_time)).getTime() / 1000;
            end = format.parse(Field(R.id.start_date) + " " + Field(R.id.end_time)).getTime() / 1000;
            // An empty field means 0 recordings to keep.
            keep = Field(R.id.keep).length() == 0 ? 0 : Integer.parseInt(Field(R.id.keep));
        } catch (ParseException | NumberFormatException e) {
            message.setText("Cannot read the date, the times or the number to keep");
            return;
        }
        // An end before the start is on the next day.
        if (end <= start) {
            // For example, 23:30 to 00:30 moves the end forward by 86 400 seconds, which gives one
            // hour.
            end += 24 * 3600;
        }
        ChannelEPG epg = channel.findProgramGuide(start);
        // The guide entry that covers the start gives the name; without one the channel name is
        // used.
        String show = epg != null ? epg.fullname : channel.name;

        boolean series = ((CheckBox) findViewById(R.id.series)).isChecked();
        boolean daily = ((CheckBox) findViewById(R.id.daily)).isChecked();
        // Packed as PVRecordings unpacks it: series flag, repeat interval, number to keep.
        int options = ((series ? 1 : 0) << 24) | ((daily ? 1 : 0) << 8) | (keep & 0xff);

        tvServices.AddRecording(channel.cid, start, end, show, options);
        // Closes at once; the outcome arrives later through RecordingStatus.
        finish();
    }
}
