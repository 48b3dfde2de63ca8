/*
 * Lets the user pick between a default server and a custom host and port, and shows the device
 * IMEI and GPS and connection status icons, with all values kept in AppSettings preferences.
 * onCreate snapshots the stored server index and custom server, draws the status icons from their
 * stored states, and then updates them from bus events. Taps on the server rows go through
 * setServer, which swaps the check icons, fills and enables or disables the fields, and stores
 * "i_rbidx". The back button and a right swipe both go through leaveActivity, which compares the
 * result with the snapshot and posts SERVER_INDEX only when something changed. A long press on the
 * logo zips the log files and opens a mail chooser with the archive attached.
 */
package ru.melnonor.tracker;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfigActivity extends AppCompatActivity implements View.OnLongClickListener, View.OnClickListener, OnSwipeTouchListener {

    /**
     * Entry snapshot that leaveActivity compares against to decide whether the server changed
     * while the screen was open.
     */
    private String      initCustomHost;
    private int         initCustomPort;
    private int			initIndex;

    /**
     * Created at the end of onCreate and fed every touch through onTouchEvent; onDestroy
     * unsubscribes it.
     */
    private OnSwipeTouch ost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Dbg.v("Acme.Tracker", "ConfigActivity - onCreate");

        setContentView(R.layout.activity_config);

        // EventBus throws if the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.renderImei();

        this.findViewById(R.id.logo).setOnLongClickListener(this);

        // 0 selects the default server and 1 selects the custom one, matching the cases in
        // setServer and leaveActivity.
        initIndex = AppSettings.getIntPref("i_rbidx", 0);

        String defaultHost = AppSettings.getInstance().GetDefaultHost();
        int    defaultPort = AppSettings.getInstance().GetDefaultPort();
        initCustomHost = AppSettings.getStringPref("s_customaddr", defaultHost);
        initCustomPort = AppSettings.getIntPref("i_customport", defaultPort);

        // The stored states make the icons correct before the first bus event arrives.
        setConnectionStatus(AppSettings.getIntPref("i_hs_state", 0));
        setGpsStatus(AppSettings.getIntPref("i_gps_state", 0));

        // Runs before the swipe listener exists. With index 0 it leaves the stored custom server
        // as it is.
        this.setServer(initIndex);

        ost = new OnSwipeTouch(this);
        ost.subscribeListener(this);
    }

    public void renderImei() {
        TextView tv = this.findViewById(R.id.IMEI_c);
        tv.setText( AppSettings.getInstance().BuildIMEI() );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Dbg.v("Acme.Tracker", "ConfigActivity - onDestroy");

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        ost.unsubscribeListener();
    }

    /**
     * Runs on the main thread so the handlers can change views directly; event.data must be an
     * Integer for the two state events, or the cast throws.
     */
    @Subscribe(priority = 50, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BusEvent event) {
        Dbg.d("Acme.Tracker", event.name);

        switch (event.name) {
            case "IMEI_SET":
                this.renderImei();
                break;
            case "GPS_STATE":
                setGpsStatus((Integer) event.data);
                break;
            case "CONNECTION_STATE":
                setConnectionStatus((Integer)event.data);
                break;
        }
    }

    private void setGpsStatus(int state) {
        ImageView iv = findViewById(R.id.gps_c);
        // Only a running fix lights the icon; any state not listed leaves the current image as it
        // is.
        switch (state) {
            case GpsState.GPS_FIX_STARTED:
                iv.setImageResource(R.drawable.gps_on_c);
                break;
            case GpsState.GPS_STOPPED:
            case GpsState.GPS_STARTED:
            case GpsState.GPS_FIX_STOPPED:
                iv.setImageResource(R.drawable.gps_off_c);
                break;
        }
        iv.invalidate();
    }

    private void setConnectionStatus(int state) {
        ImageView iv = findViewById(R.id.online_c);
        // CONNECTING still shows the offline icon; only CONNECTED shows online.
        switch(state) {
            case HistorySocketState.DISCONNECTED:
            case HistorySocketState.CONNECTING:
                iv.setImageResource(R.drawable.online_off_c);
                break;
            case HistorySocketState.CONNECTED:
                iv.setImageResource(R.drawable.online_on_c);
                break;
        }
        iv.invalidate();
    }

    /**
     * Persists the custom host and port only if the host is non-empty and the port is in 1..65535;
     * for example "70000" shows the port_fail toast, returns false and stores nothing.
     */
    private boolean storeServer() {

        try {
            TextView tv_h = findViewById(R.id.host_edt);
            TextView tv_p = findViewById(R.id.port_edt);

            String host = tv_h.getText().toString();
            // A blank or non-numeric field makes this throw, and the catch below skips both
            // storing and the toast.
            int    port = Integer.valueOf( tv_p.getText().toString() );

            if (host.length() > 0 && port > 0 && port < 65536) {

                AppSettings.setStringPref("s_customaddr", host);
                AppSettings.setIntPref   ("i_customport", port);

            } else {
                Toast.makeText( this, AppSettings.getInstance().getResources().getString(R.string.port_fail), Toast.LENGTH_SHORT ).show();
                return false;
            }

        } catch (Exception e) { e.printStackTrace(); }
        return true;
    }

    private void setServer(int index) {

        ImageView ivd = findViewById(R.id.def_server_chk);
        ImageView ivc = findViewById(R.id.cust_server_chk);
        TextView  tvh = findViewById(R.id.host_edt);
        TextView  tvp = findViewById(R.id.port_edt);

        String defaultHost = AppSettings.getInstance().GetDefaultHost();
        int    defaultPort = AppSettings.getInstance().GetDefaultPort();

        // Any index other than 0 or 1 changes no views but is still written to "i_rbidx" below.
        switch (index) {

            // Saves what the fields hold before they are overwritten with the defaults, when they
            // hold the custom server. This keeps the custom values typed so far from being lost
            // when switching to the default server.
            case 0: {
                // This check reads "i_rbidx" before the write at the end of this method, so it
                // still sees the previous selection.
                if (AppSettings.getIntPref("i_rbidx", 0) == 1)
                    this.storeServer();

                ivd.setImageResource(R.drawable.check_on);
                ivc.setImageResource(R.drawable.check_off);
                ivd.invalidate();
                ivc.invalidate();

                tvh.setText( defaultHost );
                tvp.setText(String.valueOf( defaultPort ));

                tvh.setEnabled(false);
                tvh.setTextColor(ContextCompat.getColor(this, R.color.col_inactive_bgr));

                tvp.setEnabled(false);
                tvp.setTextColor(ContextCompat.getColor(this, R.color.col_inactive_bgr));

                break;
            }

            case 1: {
                ivd.setImageResource(R.drawable.check_off);
                ivc.setImageResource(R.drawable.check_on);
                ivd.invalidate();
                ivc.invalidate();

                // Reloads the custom values from preferences, so values saved when switching to
                // the default reappear here.
                tvh.setText( AppSettings.getStringPref("s_customaddr", defaultHost) );
                tvp.setText(String.valueOf( AppSettings.getIntPref("i_customport", defaultPort) )
                );

                tvh.setEnabled(true);
                tvh.setTextColor(ContextCompat.getColor(this, R.color.col_active_bgr));

                tvp.setEnabled(true);
                tvp.setTextColor(ContextCompat.getColor(this, R.color.col_active_bgr));

                break;
            }
        }

        // Written last so that case 0 can read the old index first.
        if(AppSettings.getIntPref("i_rbidx", 0) != index) {
            AppSettings.setIntPref("i_rbidx", index);
        }
    }

    /**
     * For index 1, this stores and posts only when the host or port differs from the entry
     * snapshot. An empty or non-numeric port field counts as port 0.
     */
    private void leaveActivity() {

        // The selection is read from preferences, where setServer keeps it current, rather than
        // from the views.
        int    ni = AppSettings.getIntPref("i_rbidx", 0);

        Log.d("Acme.Tracker", "Leave configuration, oi: " + initIndex + " ni: " + ni);

        switch (ni) {
            case 0: {
                // Switching back to the default is announced only if the screen opened on the
                // custom server.
                if(ni != initIndex)
                    EventBus.getDefault().post( new BusEvent("SERVER_INDEX", ni) );

                break;
            }

            case 1: {

                TextView  tvh = findViewById(R.id.host_edt);
                TextView  tvp = findViewById(R.id.port_edt);

                String nh = tvh.getText().toString();
                int    np = 0;
                try { np = Integer.valueOf( tvp.getText().toString() ); } catch (NumberFormatException e) { e.printStackTrace(); }

                Log.d("Acme.Tracker", "Leave configuration CUSTOM, op: " + initCustomPort + " np: " + np + " oh: " + initCustomHost + " nh: " + nh);

                // Example: opened with port 5000 and left with 5001, the values are stored and
                // SERVER_INDEX is posted; with the host and port unchanged, nothing is stored or
                // posted.
                if(!nh.equals(initCustomHost) || np != initCustomPort) {

                    this.storeServer();
                    EventBus.getDefault().post( new BusEvent("SERVER_INDEX", ni) );
                }

                break;
            }
        }

        ConfigActivity.this.onBackPressed();
        ConfigActivity.this.finish();
    }

    @Override
    public void onSwipeTop() { Dbg.v("Acme.Tracker", "onSwipeTop"); }

    @Override
    public void onSwipeLeft() { Dbg.v("Acme.Tracker", "onSwipeLeft"); }

    @Override
    public void onSwipeBottom() { Dbg.v("Acme.Tracker", "onSwipeBottom"); }

    @Override
    public void onSwipeRight() {
        Dbg.v("Acme.Tracker", "onSwipeRight");
        leaveActivity();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { return ost.onTouchEvent(event); }


    @Override
    public boolean onLongClick(View v) {
        Dbg.v("Acme.Tracker", "onLongClick");

        boolean result = false;

        int id = v.getId();
        switch (id) {
            case R.id.logo: {
                //create log

                String   logpath  = AppSettings.getInstance().getFilesDir().toString() + "/" + AppSettings.getInstance().getResources().getString(R.string.log_file_name);
                String[] lst      = new String[0];
                File     fileIter;

                // Gathers the existing rotated files with suffixes .0 up to the limit minus one,
                // growing the array by one for each file found.
                for (int i = 0; i < Dbg.getFileCountLimit(); i++) {
                    fileIter = new File(logpath + "." + i);
                    if (fileIter.exists()) {
                        lst = Arrays.copyOf(lst, lst.length + 1);
                        lst[lst.length - 1] = fileIter.getPath();
                    }
                }

                // Any earlier archive is deleted first, so the zip is built from scratch.
                logpath  = Environment.getExternalStorageDirectory().getAbsolutePath() + "/report.zip"  ;
                fileIter = new File(logpath);
                fileIter.delete();

                Compress c = new Compress(lst, logpath);
                c.zip();

                //send report

                Uri      path   = Uri.fromFile(fileIter);
                Intent   intent = new Intent(Intent.ACTION_SEND);

                intent.setType("vnd.android.cursor.dir/email");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@mail.example" });
                intent.putExtra(Intent.EXTRA_STREAM, path);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Acme Tracker log.");
                intent.putExtra(Intent.EXTRA_TEXT,    "Date: ["  + Dbg.getCurrentTimeStamp() + "]\n"
                                                    + "Model: [" + Build.BRAND + ":" + Build.MODEL  + "]\n"
                                                    + "IMEI: ["  + AppSettings.getInstance().BuildIMEI() + "]\n"
                                                    + "SDK: ["   + Build.VERSION.SDK_INT + "]\n"
                                                    + "["        + "Describe you issue here"        + "]"
                );

                startActivity(Intent.createChooser(intent, "Send email..."));

                // Returning true consumes the long press, so no click follows it.
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        Dbg.v("Acme.Tracker", "ConfigActivity - onClick");
        switch (v.getId()) {
            case R.id.back: { leaveActivity(); break; }
            // The label and the check icon of each row lead to the same selection.
            case R.id.cust_server_txt:
            case R.id.cust_server_chk: {
                setServer(1);
                break;
            }

            case R.id.def_server_txt:
            case R.id.def_server_chk: {
                setServer(0);
                break;
            }
        }
    }
}
