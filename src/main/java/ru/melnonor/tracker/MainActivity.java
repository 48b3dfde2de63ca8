/*
 * Main tracker screen. On first launch it shows only a background-location explanation screen,
 * until the user's consent is stored in the "bg_loc_confirm" pref. After that it checks runtime
 * permissions and the battery-optimization exemption, and only when all are granted does it build
 * the main layout. It then starts RitmService if needed and draws the IMEI, connection and GPS
 * indicators and the start button from stored prefs. From there it follows bus events to update
 * those views. Touches are hit-tested by hand against the alarm, config and start images, and
 * presses post ALARM_TOGGLE and SERVICE_TOGGLE events. Each permission answer recreates or
 * finishes the activity, so onCreate runs again with the new state.
 */
package ru.melnonor.tracker;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The swipe callbacks are driven by swipeTouch, which receives every touch first in onTouchEvent
 * once the main screen is built.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, OnSwipeTouchListener {

    @Override
    public void onSwipeTop() {
        Dbg.v("RITM.Tracker", "onSwipeTop");
    }

    @Override
    public void onSwipeBottom() {
        Dbg.v("RITM.Tracker", "onSwipeBottom");
    }

    @Override
    public void onSwipeRight() {
        Dbg.v("RITM.Tracker", "onSwipeRight");
    }

    @Override
    public void onSwipeLeft() {
        Dbg.v("RITM.Tracker", "onSwipeLeft");
        // A left swipe opens the config screen, the same way a completed press on the config
        // button does.
        Intent launchNewIntent = new Intent(getBaseContext(), ConfigActivity.class);
        startActivity(launchNewIntent);
    }

    //region Constants
    private static final String TAG = "RITM.Tracker";
    //endregion

    //region Members
    private OnSwipeTouch swipeTouch;

    /**
     * Set by a DOWN inside the config ring. It is cleared by the UP, or by a MOVE outside every
     * button zone. Only an UP that finds it still set launches ConfigActivity.
     */
    private boolean configPressed = false;
    /**
     * Same press-tracking role as configPressed, but for the start button. Only an UP that finds
     * it set posts SERVICE_TOGGLE.
     */
    private boolean startPressed = false;
    /**
     * Mirrors the "bg_loc_confirm" pref. While false, the explanation layout is shown and
     * onTouchEvent swallows every touch.
     */
    private boolean isConfirm = false;
    /**
     * Created only on the main-screen path of onCreate. On the permission paths it stays null,
     * which is why onDestroy checks it.
     */
    private GpsStatusListener gpsStatusListener = null;

    /**
     * True from the delayed raise until the matching release. It is written by the delay thread
     * under the activity lock and read on the UI thread.
     */
    private boolean alarmRaised = false;
    /**
     * alarmDownCnt and alarmUpCnt count presses and releases of the alarm button. A hold in
     * progress is the state down == up + 1, and any other mismatch is reset by copying one counter
     * onto the other.
     */
    private int alarmDownCnt = 0;
    private int alarmUpCnt = 0;

    //easter eggs ..)))
    private int eeTouchCount = 0;
    /**
     * Time of the last logo tap. Before any tap it holds the construction time, so the first gap
     * is measured from when the activity was created.
     */
    private long eeTouchTime = System.currentTimeMillis();
    /**
     * Created lazily on the first logo tap and reused, so later messages replace the shown text
     * instead of stacking new toasts.
     */
    private Toast eeToast = null;

    //endregion

    public void checkConfirm() {
        // Reads the stored consent once per onCreate. onAllowBtnClick sets both the field and the
        // pref.
        isConfirm = AppSettings.getBooleanPref("bg_loc_confirm", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dbg.i(TAG, "MainActivity - onCreate");

        checkConfirm();

        // There are three outcomes: no consent shows the explanation screen; consent with missing
        // permissions returns with no layout while a request runs; full consent and permissions
        // build the main screen.
        if (!isConfirm) {
            Dbg.w(TAG, "!!!Permission!!!  isConfirm = " + isConfirm + " renderPermissionBgLocation");
            renderPermissionBgLocation();
        } else {
            if (!checkPermissions()) {
                Dbg.w(TAG, "Not all permissions granted, request it");
                // The activity is left without a content view here. onRequestPermissionsResult
                // later either recreates it or closes it.
                return;
            }

            setContentView(R.layout.activity_main);

            // EventBus rejects registering a subscriber twice, so the check keeps a second
            // registration from failing.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);

            Intent svc_intent = new Intent(this, RitmService.class);
            AppSettings settings = AppSettings.getInstance();

            // On Android O and later, a service started while the app may go to the background has
            // to be started with startForegroundService.
            if (!settings.isServiceRunning(RitmService.class)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(svc_intent);
                else
                    startService(svc_intent);
            }

            renderImei();

            // The indicators are seeded from the last stored states, so the screen is correct
            // before the first bus event arrives.
            int is_state = AppSettings.getIntPref("i_hs_state", 0);
            setConnectionStatus(is_state);

            is_state = AppSettings.getIntPref("i_gps_state", 0);
            setGpsStatus(is_state);

            renderStartBtn();

            boolean is_enabled = AppSettings.getBooleanPref("b_enabled", false);


            // Registration above happens first. This is still safe because MAIN-mode events run on
            // this same thread, so none can reach setGpsStatusListener before the listener exists.
            gpsStatusListener = new GpsStatusListener(this);
            setGpsStatusListener(is_enabled);

            // Created last. onTouchEvent treats a null swipeTouch as "main screen not ready".
            swipeTouch = new OnSwipeTouch(this);
            swipeTouch.subscribeListener(this);
        }
    }

    public void renderPermissionBgLocation() {
        setContentView(R.layout.activity_permission_bg_location);
    }

    public void renderImei() {
        TextView tvImei = findViewById(R.id.IMEI);
        // BuildIMEI supplies the displayed text. This method runs both at startup and on each
        // IMEI_SET event.
        tvImei.setText(AppSettings.getInstance().BuildIMEI());
    }

    public void renderStartBtn() {
        ImageView img = findViewById(R.id.start_btn);
        // Picks one of three images. With no IMEI the button shows as disabled whatever b_enabled
        // holds. With an IMEI and b_enabled true it shows stop_off, otherwise start_off.
        if (AppSettings.getInstance().isImei())
            img.setImageResource(AppSettings.getBooleanPref("b_enabled", false) ?
                    R.drawable.stop_off :
                    R.drawable.start_off);
        else
            img.setImageResource(R.drawable.start_off_disabled);
    }

    /**
     * Обработчик ответа полученных разрешений
     *
     * @param requestCode  код запроса
     * @param permissions  список запрошенных разрешений
     * @param grantResults результаты запроса разрешений
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each denied permission is logged. If the request was interrupted and both arrays are
        // empty, nothing counts as denied, so the activity is recreated and checkPermissions asks
        // again.
        Dbg.v(TAG, "onRequestPermissionsResult");
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Dbg.w(TAG, "Permission " + permissions[i] + " - DENIED");
                allGranted = false;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Dbg.v(TAG, "onRequestPermissionsResult allGranted" + allGranted);

        if (allGranted) {
            Dbg.v(TAG, "restart activity");
            // After recreation, onCreate runs checkPermissions again, which now finds everything
            // granted and builds the main screen.
            recreate();
        } else {
            // A single denial ends the activity: the OK button dismisses the dialog and finishes
            // it.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(AppSettings.getInstance().getResources().getString(R.string.no_perm_hdr));
            alertDialog.setMessage(AppSettings.getInstance().getResources().getString(R.string.no_perm_msg));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Проверка разрешений. Запрос разрешений, если надо.
     */
    private boolean checkPermissions() {

        // Check that we have permission to read the state of the device which is needed to get the phone's IMEI number
        String[] required_perms = new String[]{
                // Standard Permissions
                Manifest.permission.READ_PHONE_STATE,
                // Network Permissions
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                // Location Permissions
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.VIBRATE
        };

        // ACCESS_BACKGROUND_LOCATION only exists as a runtime permission from Android Q, so it is
        // appended there. The array is copied one slot longer and the new last slot filled, for
        // example from 10 entries to 11.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            required_perms = Arrays.copyOf(required_perms, required_perms.length + 1);
            required_perms[required_perms.length - 1] = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        }

        // Every missing permission is logged, but the whole list is requested at once with request
        // code 0, granted ones included. The result handler does not look at the request code.
        boolean shouldRequested = false;
        for (String perm : required_perms) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                Dbg.w(TAG, "Permission " + perm + " - DENIED");
                shouldRequested = true;
            }
        }
        if (shouldRequested)
            ActivityCompat.requestPermissions(this, required_perms, 0);
        else
            Dbg.i(TAG, "All permissions - GRANTED");

        // The battery-optimization check runs whatever the permission outcome was, and does not
        // wait for the user. The system dialog is only opened when the app is not already exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Dbg.d(TAG, "Request battery optimization");
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    // Some devices have no activity for this action. The exception is logged and
                    // the method continues.
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    Dbg.w(TAG, e.getLocalizedMessage());
                }
            } else {
                Dbg.d(TAG, "Application in white list - do nothing");
            }
        }

        // The result depends only on runtime permissions. The battery exemption never affects it.
        Dbg.w(TAG, "checkPermissions return !shouldRequested=" + !shouldRequested);

        // returns true if all permissions are already granted
        return !shouldRequested;
    }

    /**
     * Остановка активити
     */
    @Override
    protected void onDestroy() {
        // Each cleanup step is guarded, because on the permission paths the activity never
        // registered on the bus or created the listener and swipeTouch.
        super.onDestroy();
        Dbg.v(TAG, "MainActivity - onDestroy");

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if (gpsStatusListener != null)
            gpsStatusListener.Stop();

        if (swipeTouch != null)
            swipeTouch.unsubscribeListener();
    }

    /**
     * Обновление статуса системы включен/выключен gps
     */
    private void setGpsStatus(int gps_state) {
        ImageView img = findViewById(R.id.gps_ind);
        // Only GPS_FIX_STARTED lights the indicator, and the other listed states show gps_off. An
        // unknown value leaves the current image in place but still invalidates it.
        switch (gps_state) {
            case GpsState.GPS_STOPPED:
            case GpsState.GPS_STARTED:
                img.setImageResource(R.drawable.gps_off);
                break;
            case GpsState.GPS_FIX_STARTED:
                img.setImageResource(R.drawable.gps_on);
                break;
            case GpsState.GPS_FIX_STOPPED:
                img.setImageResource(R.drawable.gps_off);
                break;
        }
        img.invalidate();
    }

    /**
     * Обновление статуса состояния соединения
     */
    private void setConnectionStatus(int is_state) {
        ImageView img = findViewById(R.id.online_ind);
        // Only CONNECTED shows online_on. DISCONNECTED and CONNECTING both show online_off, and
        // unknown values leave the image unchanged.
        switch (is_state) {
            case HistorySocketState.DISCONNECTED:
            case HistorySocketState.CONNECTING:
                img.setImageResource(R.drawable.online_off);
                break;
            case HistorySocketState.CONNECTED:
                img.setImageResource(R.drawable.online_on);
                break;
        }
        img.invalidate();
    }

    /**
     * Запуск/остановка отслеживания статуса GPS
     *
     * @param is_enabled - состояние GPS
     */
    private void setGpsStatusListener(boolean is_enabled) {

        // This expects gpsStatusListener to have been created in onCreate. The SERVICE_TOGGLE
        // events that also call it arrive only after that point.
        if (is_enabled) {
            // start
            gpsStatusListener.Start();
        } else {
            // stop
            gpsStatusListener.Stop();
        }
    }

    /**
     * Обработчик события шины
     *
     * @param ev - событие от сервиса (состояние IMEI и тумблер)
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 50)
    public void onEventMainThread(BusEvent ev) {
        Dbg.d(TAG, ev.name);

        // The type of ev.data depends on the event name: int for CONNECTION_STATE and GPS_STATE,
        // boolean for SERVICE_TOGGLE. Any other name is ignored.
        switch (ev.name) {
            case "IMEI_SET": {
                renderImei();
                renderStartBtn();
                break;
            }
            case "CONNECTION_STATE":
                setConnectionStatus((int) ev.data);
                break;
            case "GPS_STATE":
                setGpsStatus((int) ev.data);
                break;
            case "SERVICE_TOGGLE":
                // This activity also receives the SERVICE_TOGGLE it posts itself from
                // onStartEvent, so a start-button press starts or stops the GPS listener through
                // this case.
                setGpsStatusListener((boolean) ev.data);
                break;
        }
    }

    /**
     * Synchronized on the activity, which is the same lock the delay thread takes around its check
     * and raise. Example: from 0/0, a DOWN gives d=1, and since 1-1 == 0 the delay thread starts.
     * The UP then gives u=1, which matches d and releases the alarm.
     */
    public synchronized boolean onAlarmEvent(MotionEvent ev) {
        final ImageView alarmBtn = findViewById(R.id.alarm_btn);

        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            alarmDownCnt++;

            Dbg.d(TAG, "Alarm DOWN: d:" + alarmDownCnt + " up:" + alarmUpCnt);
            // If a second DOWN arrives while one is held, say d becomes 2 with u=0, the test fails
            // and d is reset to 0. The pending thread then sees its captured 1 differ and does not
            // raise the alarm.
            if (alarmDownCnt - 1 == alarmUpCnt) {
                new Thread(new Runnable() {
                    public void run() {

                        // The press count is captured before the delay. If another DOWN arrives or
                        // the button is released during the sleep, the counts no longer match and
                        // the alarm is not raised. Only an unbroken hold of alarm_delay_ms
                        // triggers it. The check and the raise hold the activity's lock, as the
                        // touch handler does, so a release cannot fall between them.
                        int startDownCnt = alarmDownCnt;
                        RitmUtil.Sleep(
                                AppSettings.getInstance()
                                        .getResources()
                                        .getInteger(R.integer.alarm_delay_ms)
                        );
                        Dbg.d(TAG, "Alarm DOWN (after sleep): d:" + alarmDownCnt + " up:" + alarmUpCnt);

                        synchronized (MainActivity.this) {
                            if (startDownCnt == alarmDownCnt &&
                                    alarmUpCnt + 1 == alarmDownCnt) {

                                alarmRaised = true;

                                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                // The vibration lasts 120000 ms, which is two minutes, unless the
                                // matching release cancels it sooner.
                                v.vibrate(120000);
                                EventBus.getDefault().post(new BusEvent("ALARM_TOGGLE", true));

                                // The image change has to run on the UI thread. alarmRaised is
                                // checked again there because a release may have cleared it before
                                // the runnable ran.
                                runOnUiThread(new Runnable() {

                                    public void run() {
                                        if (alarmRaised)
                                            alarmBtn.setImageResource(R.drawable.alarm_on);
                                        alarmBtn.invalidate();
                                    }
                                });
                            }
                        }
                    }
                }).start();
            } else {
                Dbg.w(TAG, "Ignore alarm DOWN event");
                alarmDownCnt = alarmUpCnt;
            }
        } else if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_POINTER_UP) {

            // ACTION_POINTER_UP counts as a release too, and so does the synthetic UP that
            // onTouchEvent sends when a MOVE leaves the button zones.
            alarmUpCnt++;

            Dbg.d(TAG, "Alarm UP: d:" + alarmDownCnt + " up:" + alarmUpCnt);
            // Only a release that balances the counters ends the alarm: it cancels the vibration,
            // posts ALARM_TOGGLE false and restores the image. A release with no raised alarm
            // changes nothing visible.
            if (alarmUpCnt == alarmDownCnt) {
                if (alarmRaised) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.cancel();
                    EventBus.getDefault().post(new BusEvent("ALARM_TOGGLE", false));
                    alarmRaised = false;

                    alarmBtn.setImageResource(R.drawable.alarm_off);
                    alarmBtn.invalidate();
                }
            } else {
                Dbg.w(TAG, "Ignore alarm UP event");
                // Resynchronises after a stray release, for example u=2 against d=1, so the next
                // DOWN again satisfies d - 1 == u.
                alarmUpCnt = alarmDownCnt;
            }
        }
        // Always returns true, so every alarm touch counts as consumed.
        return true;
    }//onAlarmEvent

    private void onStartEvent(MotionEvent ev) {

        final int action = ev.getAction();
        Dbg.w(TAG, "onStartEvent " + action);

        // Without an IMEI, the start button ignores all touches and keeps its disabled image.
        if (!AppSettings.getInstance().isImei())
            return;

        boolean is_enabled = AppSettings.getBooleanPref("b_enabled", false);
        ImageView img = findViewById(R.id.start_btn);

        if (action == MotionEvent.ACTION_DOWN) {
            // The pressed image reflects the current state: stop_on while tracking is enabled,
            // start_on otherwise.
            img.setImageResource(is_enabled ? R.drawable.stop_on : R.drawable.start_on);
            img.invalidate();
            startPressed = true;
        } else if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_POINTER_UP) {
            if (!startPressed) {
                img.setImageResource(is_enabled ? R.drawable.stop_off : R.drawable.start_off);
                img.invalidate();
            } else {
                // On a completed press the image flips straight to the new state's idle image, the
                // opposite of is_enabled. The stored b_enabled is not changed here; the toggle is
                // only posted on the bus.
                img.setImageResource(is_enabled ? R.drawable.start_off : R.drawable.stop_off);
                img.invalidate();
                startPressed = false;

                EventBus.getDefault().post(new BusEvent("SERVICE_TOGGLE", !is_enabled));
            }
        }
    }

    /**
     * The image is reset on every UP. ConfigActivity is launched only when the press also began on
     * this button.
     */
    private void onConfigEvent(MotionEvent ev) {

        final int action = ev.getAction();
        Dbg.w(TAG, "onConfigEvent " + action);

        ImageView cfg_img = findViewById(R.id.config_btn);
        if (action == MotionEvent.ACTION_DOWN) {
            cfg_img.setImageResource(R.drawable.config_on);
            cfg_img.invalidate();
            configPressed = true;
        } else if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_POINTER_UP) {
            cfg_img.setImageResource(R.drawable.config_off);
            cfg_img.invalidate();
            if (configPressed) {
                configPressed = false;
                Intent launchNewIntent = new Intent(getBaseContext(), ConfigActivity.class);
                startActivity(launchNewIntent);
            }
        }
    }

    //region Handlers and Callbacks

    /**
     * Обработчик нажатия кнопки Запретить в активити разрешения координат в бекграунде
     */
    public void onRefuseBtnClick(View view) {

        // The consent pref is not stored, so the next launch shows the explanation screen again.
        finishAffinity();
        System.exit(0);
    }

    /**
     * Обработчик нажатия кнопки Разрешить в активити разрешения координат в бекграунде
     */
    public void onAllowBtnClick(View view) {

        // The consent is stored before recreating, so the next onCreate skips the explanation
        // screen and goes to the permission check. While permissions are asked for, the answer
        // recreates the activity instead.
        isConfirm = true;
        AppSettings.setBooleanPref("bg_loc_confirm", true);
        // If everything is already granted, recreate is still needed, because the explanation
        // layout is what is currently on screen.
        if (checkPermissions())
            recreate();
    }

    /**
     * Обработчик событий touch-screen
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // While the permission screen or the permission request is shown, the main views and
        // swipeTouch do not exist, so all touches are swallowed.
        if (!isConfirm || swipeTouch == null)
            return true;

        // The swipe detector sees every event before the hit tests, so a swipe that starts on a
        // button can also fire a swipe callback.
        swipeTouch.onTouchEvent(ev);
        final int action = ev.getAction();

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        int[] location = new int[2];

        ImageView alarm_img = findViewById(R.id.alarm_btn);
        alarm_img.getLocationOnScreen(location);

        // Alarm hit test: offsets from the image centre, a quick square check, then a true circle
        // of radius half the width. Example: width 200 with a touch 30 px right of and 40 px below
        // centre gives dx=-30 and dy=-40, so r=50 < 100 and it is a hit.
        int dx = location[0] + alarm_img.getWidth() / 2 - x;
        int dy = location[1] + alarm_img.getHeight() / 2 - y;
        int alarm_r = (alarm_img.getWidth() / 2);
        if (dx < alarm_r && dy < alarm_r) {
            int r = (int) Math.sqrt(dx * dx + dy * dy);
            if (r < alarm_r) {
                return onAlarmEvent(ev);
            }
        }

        ImageView cfg_img = findViewById(R.id.config_btn);
        cfg_img.getLocationOnScreen(location);
        // Config hit test: offsets from the top-left corner must fall inside the image, and their
        // distance must be between 58% and 100% of the width. That makes a quarter-ring around
        // that corner. For width 100, a touch at (50,50) gives r=70 and hits, while (20,20) gives
        // r=28 and misses.
        dx = x - location[0];
        dy = y - location[1];
        if (dx > 0 && dx < cfg_img.getWidth() &&
                dy > 0 && dy < cfg_img.getHeight()) {

            int r = (int) Math.sqrt(dx * dx + dy * dy);
            if (r < cfg_img.getWidth() && r > cfg_img.getWidth() * 58 / 100) {
                onConfigEvent(ev);
                return true;
            }
        }

        ImageView start_img = findViewById(R.id.start_btn);
        start_img.getLocationOnScreen(location);
        // Start hit test: the same ring rule, but dx is measured leftward from the right edge, so
        // the ring surrounds the top-right corner.
        dx = location[0] + start_img.getWidth() - x;
        dy = y - location[1];
        if (dx > 0 && dx < start_img.getWidth() &&
                dy > 0 && dy < start_img.getHeight()) {

            int r = (int) Math.sqrt(dx * dx + dy * dy);
            if (r < start_img.getWidth() && r > start_img.getWidth() * 58 / 100) {
                onStartEvent(ev);
                return true;
            }
        }

        // A MOVE outside all three zones cancels the current press. A raised alarm gets a
        // synthetic UP that releases it. For config and start, the flag is cleared first, so the
        // synthetic UP only restores the idle image without launching or toggling.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (alarmRaised) {
                ev.setAction(MotionEvent.ACTION_UP);
                return onAlarmEvent(ev);
            } else if (configPressed) {
                configPressed = false;
                ev.setAction(MotionEvent.ACTION_UP);
                onConfigEvent(ev);
                return true;
            } else if (startPressed) {
                startPressed = false;
                ev.setAction(MotionEvent.ACTION_UP);
                onStartEvent(ev);
                return true;
            }
        }
        // Touches that hit no button, and MOVEs with no active press, go to the default handling.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Dbg.v(TAG, "MainActivity::onClick");
        // Tapping the IMEI view copies the id to the clipboard only when one is set. Otherwise the
        // tap does nothing.
        if (id == R.id.IMEI) {
            if (AppSettings.getInstance().isImei()) {
                String imei_id = AppSettings.getInstance().getImeiID();
                Dbg.v(TAG, "MainActivity::onClick -- IMEI !!!! " + imei_id);
                // Gets a handle to the clipboard service.
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);

                // Creates a new text clip to put on the clipboard
                ClipData clip = ClipData.newPlainText("simple text", imei_id);

                // Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), "IMEI copied to Clipboard", Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.logo) {

            // The logo taps drive the hidden diagnostics in easterEggTouch.
            easterEggTouch();
        }
    }
    //endregion

    private void easterEggTouch() {
        // Counts taps that come less than 500 ms apart. A slower tap resets the count to 0 without
        // counting itself, and the tap after that always counts because the count is 0.
        long ms = System.currentTimeMillis() - eeTouchTime;

        if (eeToast == null)
            eeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // Example: nine quick taps give counts 1 through 9. The info toast appears at 4 and the
        // location source flips at 9. Further quick taps keep counting with no effect until a slow
        // tap resets the count.
        if (eeTouchCount == 0 || ms < 500)
            eeTouchCount++;
        else
            eeTouchCount = 0;


        if (eeTouchCount == 4) {

            String text = "";
            try {
                PackageInfo pInfo =
                        getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                text += "Version: " + version + "\n";
            } catch (PackageManager.NameNotFoundException e) {
                Dbg.w(TAG, e.getLocalizedMessage());
            }

            boolean useGps = AppSettings.getBooleanPref("b_usegps", true);
            text += "Location source: " + (useGps ? "GPS" : "Network") + "\n";

            // The summary shows the app version, the location source from b_usegps (which defaults
            // to GPS), the release-mode flag, and the unsent and sent point counts.
            boolean isRelease = AppSettings.getInstance().getResources().getBoolean(R.bool.release_mode);
            text += "Release mode: " + (isRelease ? "Yes" : "No") + "\n";

            int psize = HistoryTrack.getInstance().Size();
            text += "Unsent points: " + psize + "\n";

            // The sent count is narrowed to int just for the message text.
            psize = (int) HistoryTrack.getInstance().GetSendCount();
            text += "Sent points: " + psize;

            eeToast.setText(text);
            eeToast.show();

            Dbg.w(TAG, text);

        } else if (eeTouchCount == 9) {

            boolean useGps = AppSettings.getBooleanPref("b_usegps", true);
            useGps = !useGps;
            AppSettings.setBooleanPref("b_usegps", useGps);
            String text = "Location source changed to: " + (useGps ? "GPS" : "Network");

            // The toast is cancelled before the new text is set, so the changed source shows at
            // once even while the diagnostics toast is still on screen.
            eeToast.cancel();
            eeToast.setText(text);
            eeToast.show();

            Dbg.w(TAG, text);
        }

        // Updated after every tap, resets included, so each gap is measured from the tap just
        // before it.
        eeTouchTime = System.currentTimeMillis();
    }

}
