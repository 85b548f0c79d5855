/*
 * Shows a grid of on-demand channels followed by show categories, both read from the TVServices
 * that MainActivity holds, and opens ListRecordings for the chosen cell. Positions below the
 * channel count map to channel ids, and the rest map to categories after subtracting that count.
 * selectedid tracks the focused cell, and ImageAdapter paints that cell with a different
 * background and text colour; the selection listener updates selectedid and redraws the grid.
 */
package ca.syviro.surftv.surftv;

import General.Channel;
import General.TVServices;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

public class RecordingsMain extends AppCompatActivity {
    TVServices tvServices;
    /**
     * Grid position of the highlighted cell. It starts at 0, and getView compares each position
     * against it.
     */
    int selectedid;

    ImageAdapter sampleAdapter;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before the content view is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Shares the static instance that MainActivity created, so this screen sees the same
        // channel and category lists.
        tvServices = MainActivity.GetTvServices();
        getSupportActionBar().setTitle("Categories of Shows Available");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings_main);


        // The adapter reads the lists on every call, so it keeps no copy of its own.
        sampleAdapter = new ImageAdapter(this);
        GridView sampleList=(GridView)findViewById(R.id.gridview);

        sampleList.setAdapter(sampleAdapter);
        sampleList.setOnItemClickListener(listClickListener);
        sampleList.setOnItemSelectedListener(listSelectedListener);
        sampleList.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        selectedid = 0;
    }
    AdapterView.OnItemClickListener listClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The id argument is always 0 from getItemId, so position alone selects the target.
            // With 3 channels, position 1 opens channel clist.get(1).
            selectedid = position;
            List<Integer> clist = tvServices.GetListOnDemandChannels();
            if (clist.size() > position)   {
                int cid = clist.get(position);
                Intent listIntent = new Intent(getApplicationContext(), ListRecordings.class).putExtra(ListRecordings.CONTENT_CHANNEL, cid).putExtra(ListRecordings.CONTENT_CATEGORY,"ListEPGOnDemand");
                startActivity(listIntent);
            } else  {
                // Categories follow the channels: with 3 channels, position 4 asks for category 4
                // - 3 = 1. Channel 0 is passed for category cells.
                String category = tvServices.GetShowCategory(position-clist.size() );
                Intent listIntent = new Intent(getApplicationContext(), ListRecordings.class).putExtra(ListRecordings.CONTENT_CHANNEL, 0).putExtra(ListRecordings.CONTENT_CATEGORY, category);
                startActivity(listIntent);
            }
        }
    };
    AdapterView.OnItemSelectedListener listSelectedListener=new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedid = position;
            GridView lv = (GridView) findViewById(R.id.gridview);
            // Already on the UI thread, so runOnUiThread runs this at once. It moves the
            // selection, places the cell 100 px from the top and redraws so the highlight follows
            // focus.
            runOnUiThread(new UpdateSelected(lv, selectedid, 100));

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };
    class UpdateSelected implements Runnable {
        GridView sampleList;
        int position;
        int distance;
        UpdateSelected(GridView s, int position, int distance) {
            sampleList = s;
            this.position = position; this.distance = distance;
        }
        public void run() {
            try {
                // Exceptions from selection or redraw are swallowed so a failed scroll doesn't end
                // the activity.
                sampleList.setSelection(position);
                sampleList.setSelectionFromTop(position, distance);
                sampleAdapter.notifyDataSetChanged();
            } catch (Exception e) { };
        }
    }

    public class ImageAdapter extends BaseAdapter
    {
        private Context mContext;

        public ImageAdapter(Context c)
        {
            mContext = c;
        }

        /**
         * Recomputed from both lists on every call, so the grid follows TVServices; 3 channels and
         * 2 categories give 5 cells.
         */
        public int getCount()
        {
            List<Integer> clist = tvServices.GetListOnDemandChannels();
            List<String> slist = tvServices.GetListCategories();
            return slist.size() + clist.size();
        }

        /**
         * Items and ids are not used; the listeners work from position only.
         */
        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Cell text depends on position: a channel cell shows number and name, a category cell
         * shows the name from GetListCategories.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {   List<Integer> clist = tvServices.GetListOnDemandChannels();

            TextView tv = null;

            if (convertView == null)
            {
                // if it's not recycled, initialize some attributes
                tv = new TextView(mContext);
                // Each new cell is 230 by 200 pixels with 8 px padding and centred text.
                tv.setLayoutParams(new AbsListView.LayoutParams(230, 200));
                tv.setPadding(8, 8, 8, 8);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
            else
            {
                tv = (TextView) convertView;
            }
            // Recycled cells keep their old background and colour, so both are set again on every
            // call.
            if (position == selectedid)  {
                tv.setBackgroundResource(R.drawable.tvguideempty);
                tv.setTextColor(Color.BLACK);
            } else  {
                tv.setBackgroundResource(R.drawable.tvguidebutton);
                tv.setTextColor(Color.WHITE);
            }
            if (clist.size() > position)   {
                int cid = clist.get(position);
                Channel c = tvServices.GetChannel(cid);
                tv.setText(c.cnum_string + "\n" + c.name);
            } else  {
                // Same mapping as the click listener; with 3 channels, position 3 shows category
                // 0.
                int newpos = position - clist.size();
                List<String> slist = tvServices.GetListCategories();
                tv.setText(slist.get(newpos));

            }

            return tv;
        }

        // references to our images
        private Integer[] mThumbIds = {
                R.drawable.appsimge, R.drawable.fourarrows,
                R.drawable.upgreenarrow,
                R.drawable.appsimge, R.drawable.appsimge, R.drawable.fourarrows,
                R.drawable.fourarrows, R.drawable.appsimge, R.drawable.appsimge,
                R.drawable.fourarrows, R.drawable.appsimge, R.drawable.appsimge,
                R.drawable.appsimge, R.drawable.fourarrows, R.drawable.appsimge,
                R.drawable.appsimge, R.drawable.appsimge, R.drawable.appsimge,
                R.drawable.fourarrows, R.drawable.appsimge, R.drawable.appsimge,
                R.drawable.appsimge,
        };


    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)  {
        // Every branch returns super.onKeyUp, so each key, including digits, Home and Menu, gets
        // the default handling.
        switch (keyCode)    {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:

                return super.onKeyUp(keyCode, event);

            case KeyEvent.KEYCODE_DPAD_DOWN:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_UP:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_MENU:
                return super.onKeyUp(keyCode, event);
            default:
                return super.onKeyUp(keyCode, event);


        }
    }

}
