/*
 * Shows the app's settings screen as one ListView of rows, each row a HashMap read by
 * SettingAdapter (keys such as name, id, type, isChecked, info and desc), with title rows
 * splitting the list into groups and a header showing storage use and membership time. onCreate
 * runs InitMap to build the rows and the header, then InitDialog to build the notebook and review
 * dialogs, and then routes every row tap through a switch on the row's id. Each toggle flips its
 * map's isChecked and saves the new value, either locally through mainApp.editor or to the server
 * through SetKeyV, which also copies it into mainApp.DefaultSetting. onResume reloads the stored
 * values and, on the first resume, loads the notebook list on a background thread; resetting a
 * notebook then runs UpDataNote, which streams progress from a SocketClient into a progress
 * dialog. The root helpers run su commands to copy a font from the assets into the system font
 * folder and reboot.
 */
package com.altavel.mwdao.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.tools.SelectFile;
import com.altavel.mwdao.tools.adapter.RadioButtonAdapter;
import com.altavel.mwdao.tools.adapter.SettingAdapter;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;
import com.altavel.mwdao.ui.dialog.ShowMessageDialog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.bson.BSON;
import org.bson.BasicBSONObject;

/**
 * 系统设置页面
 */
public class SystemSetting extends RemwordActionbarActivity {

    /**
     * Log tag used by closeQuietly and by FontChanger when closing its command stream fails.
     */
    private final String TAG = SystemSetting.class.getSimpleName();
    /**
     * Picker list shown inside reviewDialog, with one single-choice row per entry of
     * R.array.dictreview; InitMap builds it and InitDialog attaches it, so InitMap must run first.
     */
    private ListView dictReviewList;

    /**
     * Backing list of noteAdapter, with entries holding name, id and isChecked; it starts empty,
     * gets a placeholder entry on the first onResume, and then has the server's books added after
     * that placeholder.
     */
    private ArrayList<HashMap<String, Object>> noteList;
    private ListView noteListView;
    private RadioButtonAdapter noteAdapter;
    /**
     * One dialog serves two flows, choosing the default notebook and resetting a notebook, and
     * IsDefaultNote decides which one its confirm button runs.
     */
    private ButtonDialog noteDialog;
    private RadioButtonAdapter dictReviewAapter;
    /**
     * Position in noteList of the current default notebook; onResume finds it by matching names
     * with book_name, and a confirmed default choice overwrites it.
     */
    private int bookindex = 0;
    /**
     * Row picked inside noteDialog that has not been confirmed yet; each opening of the dialog
     * resets it to bookindex, so a pick that was cancelled is forgotten.
     */
    private int noteindex = 0;
    private ListView listView;
    private SettingAdapter adapter;
    private ArrayList<HashMap<String, Object>> settingList;
    private Activity activity = this;
    /**
     * Set while UpDataNote's sync thread runs, so a second reset request is ignored until that
     * thread finishes.
     */
    private boolean isupdating = false;
    /**
     * Set by the progress dialog's cancel listener and read by the sync thread, which then asks
     * the server to interrupt and stops showing progress.
     */
    private boolean isbreak = false;
    /**
     * Progress dialog shown while clearImgCache deletes files on a worker thread; clearImgCache
     * hides it when done.
     */
    ProgressBarDialog barDialog;
    RemwordApp mainApp;
    /**
     * Socket for one notebook sync; the sync thread creates it and sets it back to null after
     * closing it.
     */
    private SocketClient upnotesocket;
    /**
     * Set when a sync reply carries ok == -100; after the loop ends, Limitstr is shown in a
     * message dialog in place of the success toast.
     */
    private boolean IsLimit = false;
    private String Limitstr;
    private ActionBar actionbar = null;
    /**
     * Header views filled once in InitMap: the storage usage text, the membership days or purchase
     * prompt, and the usage bar.
     */
    private TextView TextRate = null;
    private TextView TextLedge = null;
    private ProgressBar probar = null;
    /**
     * Crash handler that was in place before onCreate installed this screen's own, kept so
     * onDestroy can put it back.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button works like the back key: it clears the app's main interface
        // reference and closes the screen, and the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            mainApp.SetMainInterFace(null);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and window background are set before super.onCreate and setContentView, so the
        // views inflated afterwards use them.
        mainApp = (RemwordApp) this.getApplication();
        this.setTheme(mainApp.THEME);
        this.getWindow().setBackgroundDrawableResource(mainApp.isLight ? R.color.Light : R.color.Dark);
        super.onCreate(savedInstanceState);
        // This screen sets its own crash handler, and onDestroy sets the global handler back to
        // the one it replaced.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(this));
        setContentView(R.layout.rf_system_setting);
        actionbar = getSupportActionBar();
        actionbar.setLogo(R.drawable.rf_system_setting);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(mainApp.getResources().getString(R.string.systemsetting));

        // InitMap fills settingList and adds the header view to listView, so it has to run before
        // the adapter is created and set; older Android versions require addHeaderView to come
        // before setAdapter.
        listView = (ListView) findViewById(R.id.rf_system_setting_list);
        InitMap();
        // InitDialog builds the dialogs that the click cases and onResume use, including
        // barDialog, noteList and noteAdapter.
        InitDialog();
        adapter = new SettingAdapter(activity, settingList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are told apart by the id stored in the view's tag, not by list position, so
                // the header's offset in positions does not matter; a view without a SettingViews
                // tag is ignored.
                if (parent != null) {
                    SettingAdapter.SettingViews views = (SettingAdapter.SettingViews) view.getTag();
                    if (views != null) {
                        // 判断是否选中的哪一项
                        switch (views.id) {
                            // Reopens the notebook picker in default mode, with the current
                            // default pre-ticked and any earlier pick that was not confirmed
                            // dropped by resetting noteindex.
                            case 1/* 选择默认笔记本的按钮事件 */:
                                IsDefaultNote = true;
                                noteindex = bookindex;
                                int tempIndex = noteList.size();
                                for (int i = 0; i < tempIndex; i++) {
                                    if (i == bookindex) {
                                        noteList.get(i).put("isChecked", 1);
                                    } else {
                                        noteList.get(i).put("isChecked", 0);
                                    }
                                }
                                // 笔记本列表显示数量控制
                                if (noteList.size() > 3) {
                                    // 笔记本较多时限制列表高度为230
                                    noteParams = new android.widget.LinearLayout.LayoutParams(
                                            android.widget.LinearLayout.LayoutParams.FILL_PARENT, 230);
                                    // Once the list holds more than three notebooks, it is held at
                                    // a fixed height of 230 pixels so the dialog scrolls and does
                                    // not grow.
                                    noteListView.setLayoutParams(noteParams);
                                }
                                noteAdapter.notifyDataSetChanged();
                                noteDialog.setTitle(mainApp.getResources().getString(R.string.defaultnotess2));
                                noteDialog.show();
                                break;
                            // In every toggle case, box.isChecked() is the state before this tap,
                            // so a checked box switches the setting off: for example, a checked
                            // querybox row stores 0 and sets isChecked to 0, and the redraw at the
                            // end of the switch then shows it unchecked.
                            case 2/* 默认查询的按钮事件 */:
                                if (views.box.isChecked()) {
                                    mainApp.editor.putInt("querybox", 0);
                                    mainApp.editor.commit();
                                    defaultQuery.put("isChecked", 0);
                                } else {
                                    mainApp.editor.putInt("querybox", 1);
                                    mainApp.editor.commit();
                                    defaultQuery.put("isChecked", 1);
                                }
                                break;
                            // Auto update is stored locally as a boolean, and onResume reads it
                            // back with a default of true.
                            case 3/* 自动更新 */:
                                if (views.box.isChecked()) {
                                    Update.put("isChecked", 0);
                                    mainApp.editor.putBoolean("autoupdate", false);
                                    mainApp.editor.commit();
                                } else {
                                    mainApp.editor.putBoolean("autoupdate", true);
                                    mainApp.editor.commit();
                                    Update.put("isChecked", 1);
                                }
                                break;
                            // SetKeyV sends the value to the server and also records it in
                            // DefaultSetting, unlike the editor-based toggles, which only save on
                            // the device.
                            case 5/* 自动下载声音 */:
                                if (views.box.isChecked()) {
                                    AutoVoiceMap.put("isChecked", 0);
                                    SetKeyV("auto_downsound", 0);
                                } else {
                                    AutoVoiceMap.put("isChecked", 1);
                                    SetKeyV("auto_downsound", 1);
                                }
                                break;
                            // Both dialogs were built in InitDialog; reviewTime's show override
                            // reloads the stored hours each time it opens.
                            case 6/* 词典复习方式 */:
                                reviewDialog.show();
                                break;
                            case 7/* 复习时间设置 */:
                                reviewTime.show();
                                break;
                            // Start-on-boot is saved only in the local settings, which InitMap
                            // reads back with a default of true.
                            case 8/* 开机是否启动 */:
                                if (views.box.isChecked()) {
                                    AutoStartup.put("isChecked", 0);
                                    mainApp.editor.putBoolean("autostartup", false);
                                    mainApp.editor.commit();
                                } else {
                                    mainApp.editor.putBoolean("autostartup", true);
                                    mainApp.editor.commit();
                                    AutoStartup.put("isChecked", 1);
                                }
                                break;
                            // Font repair asks first, and only the confirm button starts the root
                            // work on a separate thread, because the su calls wait for their
                            // processes to finish.
                            case 9/* 修复乱码 */:
                                final ButtonDialog buttonDialog = new ButtonDialog(activity);
                                buttonDialog.setTitle(mainApp.getString(R.string.repairgarbled));
                                buttonDialog.setContent(mainApp.getString(R.string.repairgarbledinfo));
                                buttonDialog.setConfirm(mainApp.getString(R.string.confirm),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // haveRoot runs "echo test" through su and succeeds
                                                            // only when that exits with 0; without root, only
                                                            // the root-required toast is shown.
                                                            if (haveRoot()) {
                                                                // The font is first copied from the assets into
                                                                // mainApp.path, because FontChanger's shell commands
                                                                // read it from there.
                                                                boolean copied = copyAssetFile("DroidSans.ttf", mainApp.path);
                                                                // The dialog belongs to the UI thread, so it is
                                                                // dismissed through runOnUiThread while this thread
                                                                // goes on.
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        buttonDialog.dismiss();
                                                                    }
                                                                });
                                                                // The reboot runs only when the asset copy succeeded
                                                                // and the shell that writes the font exited with 0;
                                                                // the one-second sleep comes before the reboot
                                                                // command is issued.
                                                                if (copied && FontChanger() == 0) {
                                                                    Thread.sleep(1000);
                                                                    java.lang.Runtime.getRuntime()
                                                                            .exec("su -c reboot");
                                                                } else {
                                                                    // Toasts must be shown on the UI thread, so both
                                                                    // failure paths go through showToastOnUiThread.
                                                                    showToastOnUiThread(R.string.repairgarblederror);
                                                                }
                                                            } else {
                                                                showToastOnUiThread(R.string.repairgarbledroot);
                                                            }
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }
                                );
                                buttonDialog.setCancel(mainApp.getString(R.string.cancel),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                buttonDialog.dismiss();
                                            }
                                        }
                                );
                                buttonDialog.show();
                                break;
                            // Stores on the server whether a looked-up word is read aloud
                            // automatically.
                            case 10/* 查词自动发音的按钮事件 */:
                                if (views.box.isChecked()) {
                                    SetKeyV("auto_play", 0);
                                    AutoPlay.put("isChecked", 0);
                                } else {
                                    SetKeyV("auto_play", 1);
                                    AutoPlay.put("isChecked", 1);
                                }
                                break;
                            // Edits the play count in a two-digit numeric box, so values run from
                            // 0 to 99, and the box is prefilled from DefaultSetting, or 1 when
                            // that key is absent.
                            case 11/* 设置发音次数 */:
                                final ButtonDialog playCount = new ButtonDialog(activity);
                                View PlayCountView = getLayoutInflater().inflate(R.layout.rf_edittext, null);
                                final EditText editText = (EditText) PlayCountView.findViewById(R.id.rf_setting_edittext);
                                ((TextView) PlayCountView.findViewById(R.id.rf_setting_text)).setText("次");
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                editText.setGravity(0x11);
                                editText.setSingleLine(true);
                                editText.setFilters(new InputFilter[]{
                                        new InputFilter.LengthFilter(2)
                                });
                                editText.setText((mainApp.DefaultSetting.containsField("play_count")
                                        ? mainApp.DefaultSetting.getInt("play_count") : 1) + "");
                                // Puts the cursor after the prefilled digits so typing adds to the
                                // end.
                                editText.setSelection(editText.getText().length());
                                playCount.setView(PlayCountView);
                                playCount.setTitle(mainApp.getString(R.string.playcount));
                                playCount.setCancel(getString(R.string.cancel),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                playCount.dismiss();
                                            }
                                        });
                                playCount.setConfirm(mainApp.getResources().getString(R.string.confirm),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // An empty box is read as 0 and does not throw; for
                                                // example, clearing the box and confirming stores 0.
                                                int temp = Integer.parseInt(
                                                        "".equals(editText.getText() + "")
                                                                ? "0"
                                                                : editText.getText() + ""
                                                );
                                                // The server is called and the row redrawn only when
                                                // the value changed: if the stored count is 1 and
                                                // the user enters 3, SetKeyV sends 3, DefaultSetting
                                                // now holds 3, and the row reads 3 followed by the
                                                // count unit.
                                                if ((mainApp.DefaultSetting.containsField("play_count")
                                                        ? mainApp.DefaultSetting.getInt("play_count") : 1) != temp) {
                                                    SetKeyV("play_count", temp);
                                                    // Reads the value back from DefaultSetting, which
                                                    // SetKeyV has just updated, so the row's text
                                                    // matches what was sent.
                                                    PlayCount.put("info", (mainApp.DefaultSetting.containsField("play_count")
                                                            ? mainApp.DefaultSetting.getInt("play_count") : 1) + "次");
                                                    adapter.notifyDataSetChanged();
                                                }
                                                playCount.dismiss();
                                            }
                                        });
                                playCount.show();
                                break;
                            // Same pattern as the play count, but for the delay: six digits allow
                            // 0 to 999999 milliseconds, with 1000 shown when the key is absent.
                            case 12/* 设置发音延迟 */:
                                final ButtonDialog playDelay = new ButtonDialog(activity);
                                View PlayDelayView = getLayoutInflater().inflate(R.layout.rf_edittext, null);
                                final EditText playDelayeditText = (EditText) PlayDelayView.findViewById(R.id.rf_setting_edittext);
                                ((TextView) PlayDelayView.findViewById(R.id.rf_setting_text))
                                        .setText("毫秒");
                                playDelayeditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                playDelayeditText.setGravity(0x11);
                                playDelayeditText.setSingleLine(true);
                                playDelayeditText.setFilters(new InputFilter[]{
                                        new InputFilter.LengthFilter(6)
                                });
                                playDelayeditText.setText((mainApp.DefaultSetting.containsField("play_delay")
                                        ? mainApp.DefaultSetting.getInt("play_delay") : 1000) + "");
                                playDelayeditText.setSelection(playDelayeditText.getText().length());
                                playDelay.setView(PlayDelayView);
                                playDelay.setTitle(mainApp.getResources().getString(R.string.playdelay));
                                playDelay.setCancel(mainApp.getResources().getString(R.string.cancel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        playDelay.dismiss();
                                    }
                                });
                                playDelay.setConfirm(mainApp.getResources().getString(R.string.confirm),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                int temp = Integer.parseInt(
                                                        "".equals(playDelayeditText.getText() + "")
                                                                ? "0"
                                                                : playDelayeditText.getText() + ""
                                                );
                                                // As in the count dialog, a value equal to the
                                                // stored one (or to 1000 when unset) closes the
                                                // dialog without sending anything.
                                                if ((mainApp.DefaultSetting.containsField("play_delay")
                                                        ? mainApp.DefaultSetting.getInt("play_delay") : 1000) != temp) {
                                                    SetKeyV("play_delay", temp);
                                                    PlayDelay.put("info", (mainApp.DefaultSetting.containsField(
                                                            "play_delay")
                                                            ? mainApp.DefaultSetting.getInt("play_delay")
                                                            : 1000) + "毫秒");
                                                    adapter.notifyDataSetChanged();
                                                }
                                                playDelay.dismiss();
                                            }
                                        });
                                playDelay.show();
                                break;
                            // Stores on the server whether dictionaries are checked automatically;
                            // the row's starting state defaults to on when the key is missing.
                            case 13/* 设置检测词典的按钮事件 */:
                                if (views.box.isChecked()) {
                                    dictSetting.put("isChecked", 0);
                                    SetKeyV("auto_checkdict", 0);
                                } else {
                                    dictSetting.put("isChecked", 1);
                                    SetKeyV("auto_checkdict", 1);
                                }
                                break;
                            // Opens the folder picker with request code 1 and registers this
                            // activity on mainApp; onResume later shows mainApp.path again in the
                            // system path row.
                            case 14/* 设置自定义目录的点击事件 */:
                                Intent nIntent = new Intent();
                                nIntent.setClass(activity, SelectFile.class);
                                startActivityForResult(nIntent, 1);
                                mainApp.SetSystemsetting(SystemSetting.this);
                                break;
                            // The play-switch time uses the same six-digit millisecond dialog as
                            // the delay, stored under play_switch with 1000 as the fallback.
                            case 15/* 设置发音开关时间 */:
                                final ButtonDialog playSwitch = new ButtonDialog(activity);
                                View PlaySwitchView = getLayoutInflater().inflate(R.layout.rf_edittext, null);
                                final EditText playSwitchditText = (EditText) PlaySwitchView.findViewById(R.id.rf_setting_edittext);
                                ((TextView) PlaySwitchView.findViewById(R.id.rf_setting_text)).setText(
                                        "毫秒"
                                );
                                playSwitchditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                playSwitchditText.setGravity(0x11);
                                playSwitchditText.setSingleLine(true);
                                playSwitchditText.setFilters(new InputFilter[]{
                                        new InputFilter.LengthFilter(6)
                                });
                                playSwitchditText.setText((mainApp.DefaultSetting.containsField("play_switch")
                                        ? mainApp.DefaultSetting.getInt("play_switch") : 1000) + ""
                                );
                                playSwitchditText.setSelection(playSwitchditText.getText().length());
                                playSwitch.setView(PlaySwitchView);
                                playSwitch.setTitle(mainApp.getResources().getString(R.string.playswitch));
                                playSwitch.setCancel(mainApp.getResources().getString(R.string.cancel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        playSwitch.dismiss();
                                    }
                                });
                                playSwitch.setConfirm(mainApp.getResources().getString(R.string.confirm),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                int temp = Integer.parseInt(
                                                        "".equals(playSwitchditText.getText() + "")
                                                                ? "0"
                                                                : playSwitchditText.getText() + ""
                                                );
                                                // Nothing is sent when the entered number equals the
                                                // value currently stored, or 1000 when none is
                                                // stored.
                                                if ((mainApp.DefaultSetting.containsField("play_switch")
                                                        ? mainApp.DefaultSetting.getInt("play_switch") : 1000)
                                                        != temp) {
                                                    SetKeyV("play_switch", temp);
                                                    PlaySwitch.put("info", (mainApp.DefaultSetting.containsField("play_switch")
                                                            ? mainApp.DefaultSetting.getInt("play_switch")
                                                            : 1000) + "毫秒");
                                                    adapter.notifyDataSetChanged();
                                                }
                                                playSwitch.dismiss();
                                            }
                                        });
                                playSwitch.show();
                                break;
                            // Same folder picker as the custom directory case, but with the extra
                            // type set to 3.
                            case 16/* 设置系统自带的目录的点击事件 */:
                                Intent Intent1 = new Intent();
                                Intent1.putExtra("type", 3);
                                Intent1.setClass(activity, SelectFile.class);
                                startActivityForResult(Intent1, 1);
                                mainApp.SetSystemsetting(SystemSetting.this);
                                break;
                            // Stores on the server whether the word review screen plays audio
                            // automatically.
                            case 17/* 点击背单词界面自动发音设置 */:
                                if (views.box.isChecked()) {
                                    SetKeyV("note_autoplay", 0);
                                    NoteAutoPlay.put("isChecked", 0);
                                } else {
                                    SetKeyV("note_autoplay", 1);
                                    NoteAutoPlay.put("isChecked", 1);
                                }
                                break;
                            // Stores on the server whether tapping the word-capture button reads
                            // the word aloud.
                            case 20/* 点击取词按钮时是否自动朗读 */:
                                if (views.box.isChecked()) {
                                    SetKeyV("getwordplay", 0);
                                    QuciAutoPlay.put("isChecked", 0);
                                } else {
                                    SetKeyV("getwordplay", 1);
                                    QuciAutoPlay.put("isChecked", 1);
                                }
                                break;
                            // Opens the same notebook picker in reset mode, so the confirm button
                            // asks for confirmation and then starts a sync with reset set, rather
                            // than changing the default.
                            case 21/* 点击重置笔记本 */:
                                IsDefaultNote = false;
                                noteindex = bookindex;
                                for (int i = 0; i < noteList.size(); i++) {
                                    noteList.get(i).put("isChecked", i == bookindex ? 1 : 0);
                                }
                                noteAdapter.notifyDataSetChanged();
                                noteDialog.setTitle(mainApp.getResources().getString(R.string.resetNotesSelect));
                                noteDialog.show();
                                break;
                            // The dialog is shown on the UI thread before the worker starts, and
                            // clearImgCache hides it through runOnUiThread when it finishes.
                            case 100/* 点击清除缓存 */:
                                barDialog.show();
                                new Thread() {
                                    @Override
                                    public void run() {
                                        clearImgCache();
                                    }
                                }.start();
                                break;
                            // Stores on the server whether notebooks sync automatically; InitMap
                            // shows this on by default when the key is missing.
                            case 101/* 资料自动同步 */:
                                if (views.box.isChecked()) {
                                    autoUpdateNotes.put("isChecked", 0);
                                    SetKeyV("auto_syncbook", 0);
                                } else {
                                    autoUpdateNotes.put("isChecked", 1);
                                    SetKeyV("auto_syncbook", 1);
                                }
                                break;
                            // The date repair is handled entirely by mainApp.repairDate, which
                            // receives this activity.
                            case 102:
                                // 修复时间响应
                                mainApp.repairDate(activity);
                                break;
                            case 111:// 升级VIP
                                Intent upintent = new Intent();
                                upintent.setClass(SystemSetting.this, UpdateVip.class);
                                SystemSetting.this.startActivity(upintent);
                                break;
                            // Stores on the server whether images are downloaded automatically;
                            // onResume replaces the row's starting value with the stored one,
                            // defaulting to 0.
                            case 123:/* 自动下载图片 */
                                if (views.box.isChecked()) {
                                    auto_DownImage.put("isChecked", 0);
                                    SetKeyV("auto_downimage", 0);
                                } else {
                                    auto_DownImage.put("isChecked", 1);
                                    SetKeyV("auto_downimage", 1);
                                }
                                break;
                            // The zoom button is saved locally as 1 or 0, and onResume reads it
                            // back with a default of 1.
                            case 403:// OpenZooMButton
                                if (views.box.isChecked()) {
                                    mainApp.editor.putInt("zoom", 0);
                                    mainApp.editor.commit();
                                    openZoomButton.put("isChecked", 0);
                                } else {
                                    mainApp.editor.putInt("zoom", 1);
                                    mainApp.editor.commit();
                                    openZoomButton.put("isChecked", 1);
                                }
                                break;
                            // Both dictionary rows open SettingDictSearch, and only the type extra
                            // differs: 0 for this row and 1 for the next.
                            case 420:// 笔记本设置说明查词界面
                                Intent intent2 = new Intent();
                                intent2.putExtra("type", 0);
                                intent2.setClass(activity, SettingDictSearch.class);
                                startActivity(intent2);
                                break;
                            case 421:// 设置查词词典
                                Intent intent3 = new Intent();
                                intent3.putExtra("type", 1);
                                intent3.setClass(activity, SettingDictSearch.class);
                                startActivity(intent3);
                                break;
                        }
                        // Redraws after every handled tap, so checkboxes and info texts show the
                        // maps as the case above left them.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    //获取执行Runtime的系统命令用
    protected int execRootCmdSilent(String cmd) {
        // Stays -1 when su cannot be started or any step throws; otherwise it becomes the su
        // process's exit code.
        int result = -1;
        DataOutputStream dos = null;
        try {
            // The command goes to su's standard input and is followed by exit, so the shell ends
            // and waitFor can return.
            Process p = Runtime.getRuntime().exec("su");
            dos = new DataOutputStream(p.getOutputStream());

            dos.writeBytes(cmd + "\n");
            dos.flush();
            dos.writeBytes("exit\n");
            dos.flush();
            // Output is read only after the process has ended, stdout first and then stderr, and
            // both go to the log with the exit code.
            p.waitFor();
            StringBuilder infoMsg = new StringBuilder();
            StringBuilder errorMsg = new StringBuilder();
            String line;
            BufferedReader info = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            while ((line = info.readLine()) != null) {
                infoMsg.append(line).append("\n");
            }
            while ((line = error.readLine()) != null) {
                errorMsg.append(line).append("\n");
            }
            closeQuietly(info);
            closeQuietly(error);
            result = p.exitValue();
            mainApp.mainLog(Log.WARN, "infoMsg", infoMsg.toString());
            mainApp.mainLog(Log.WARN, "errorMsg", errorMsg.toString());
            mainApp.mainLog(Log.WARN, "responseCode", result + "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(dos);
        }
        return result;
    }

    //判断Root权限是否获取成功
    protected boolean haveRoot() {
        // Root counts as granted only when the trivial command exits with exactly 0; failing to
        // start su gives -1 and so false.
        int i = execRootCmdSilent("echo test");
        if (i != 0) {
            return false;
        }
        return true;
    }

    /**
     * 修复乱码
     */
    protected int FontChanger() {
        // Both are declared outside the try so that the finally block and the final return can use
        // them.
        DataOutputStream localDataOutputStream = null;
        Process localProcess = null;
        try {
            // A single su shell receives the whole command sequence: remount /system as writable,
            // open the font folder, write the copied font over the system one, and set file modes.
            localProcess = getSu();
            OutputStream stdin = localProcess.getOutputStream();
            localDataOutputStream = new DataOutputStream(stdin);
            // 重新挂载system分区为可写
            localDataOutputStream.writeBytes("mount -t yaffs2 -o remount,rw /dev/block/mtdblock3 /system\n");
            // 设置权限,以便写入文件
            localDataOutputStream.writeBytes("chmod 777 /system/fonts\n");
            // 复制字库到系统字库文件夹
            localDataOutputStream.writeBytes("cat " + mainApp.path + "/DroidSans.ttf>/system/fonts/DroidSans.ttf\n");
            // 修改权限,以便使用字库
            localDataOutputStream.writeBytes("chmod 666 /system/fonts/*\n");
            localDataOutputStream.writeBytes("exit\n");
            localDataOutputStream.flush();

            // Waits for the shell to run exit before reading its output and getting the exit code.
            localProcess.waitFor();
            StringBuilder infoMsg = new StringBuilder();
            StringBuilder errorMsg = new StringBuilder();
            String line;
            BufferedReader info = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(localProcess.getErrorStream()));
            while ((line = info.readLine()) != null) {
                infoMsg.append(line).append("\n");
            }
            while ((line = error.readLine()) != null) {
                errorMsg.append(line).append("\n");
            }
            closeQuietly(info);
            closeQuietly(error);
            int result = localProcess.exitValue();
            mainApp.mainLog(Log.WARN, "infoMsg", infoMsg.toString());
            mainApp.mainLog(Log.WARN, "errorMsg", errorMsg.toString());
            mainApp.mainLog(Log.WARN, "responseCode", result + "");
            // On normal completion the shell's exit code is returned, and 0 means every command
            // ran to the end.
            return localProcess.exitValue();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                localDataOutputStream.close();
            } catch (Exception closeException) {
                mainApp.mainLog(Log.WARN, TAG, closeException.getMessage());
            }
        }
        // Reached only after an exception: -1 if su never started, otherwise the process's exit
        // value.
        return localProcess == null ? -1 : localProcess.exitValue();
    }

    /**
     * 获取以root身份运行的su进程
     */
    protected Process getSu() throws IOException {
        // /system/bin/su is preferred, and the xbin path is used only when that file does not
        // exist; exec throws IOException if the chosen path cannot be run.
        String filePath = "/system/bin/su";
        File suFile = new File(filePath);
        if (!suFile.exists()) {
            filePath = "/system/xbin/su";
        }
        return Runtime.getRuntime().exec(filePath);
    }

    //从assets中拷贝文件到指定目录
    private boolean copyAssetFile(String assetsFileName, String filePath) {
        InputStream input = null;
        OutputStream out = null;
        try {
            // Opens the named file from the APK's assets; the copy has the same file name inside
            // filePath.
            input = this.getResources().getAssets().open(assetsFileName); // 获取源文件
            File outFile = new File(filePath, assetsFileName);
            // Any existing copy is deleted first so the output file is written from empty.
            if (outFile.exists()) {
                outFile.delete();
            }
            out = new FileOutputStream(outFile);
            // 复制文件
            byte[] buf = new byte[1024];
            int len = 0;
            // Copies in 1024-byte chunks until read returns 0 or -1 at the end of the asset.
            while ((len = input.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            input.close();
            out.close();
            // True means the whole asset was written and both streams closed; any IOException
            // leads to false instead.
            return true;
        } catch (IOException e) {
            System.out.println("copy file error");
            e.printStackTrace();
        } finally {
            // Closes again in finally so the streams are released on the error path too;
            // closeQuietly ignores null.
            closeQuietly(input);
            closeQuietly(out);
        }
        return false;
    }

    private void closeQuietly(Closeable closeable) {
        // Ignores null so callers can pass streams that were never opened; a failed close is only
        // logged.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                mainApp.mainLog(Log.WARN, TAG, e.getMessage());
            }
        }
    }

    private void showToastOnUiThread(final int resId) {
        // Lets worker threads, such as the font repair thread, show a toast from a string
        // resource.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainApp.getToast(mainApp.getString(resId)).show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does the same cleanup as the home button, then lets the superclass handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mainApp.SetMainInterFace(null);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Layout of noteListView: WRAP_CONTENT at first, replaced by a 230-pixel height once more than
     * three notebooks are listed.
     */
    private LinearLayout.LayoutParams noteParams; // 笔记布局参数
    /**
     * Rows of the review-method picker, each holding name and isChecked, backing dictReviewAapter.
     */
    private ArrayList<HashMap<String, Object>> reviewList;
    /**
     * Default notebook row, whose info shows the chosen book's name.
     */
    private HashMap<String, Object> defaultNotebMap;// 默认笔记

    private HashMap<String, Object> dictReview;// 词典复习方式
    private HashMap<String, Object> ReviewTime;// 复习通知时间

    private HashMap<String, Object> defaultQuery;// 默认查询
    private HashMap<String, Object> Update;// 自动更新
    private HashMap<String, Object> AutoStartup;// 开机是否启动
    private HashMap<String, Object> AutoVoiceMap;// 自动下载声音
    private HashMap<String, Object> NoteAutoPlay;// 点击背单词界面自动发音
    private HashMap<String, Object> QuciAutoPlay;// 点击取词图标时自动朗读
    private HashMap<String, Object> AutoPlay;// 自动播放发音
    private HashMap<String, Object> PlayCount;// 自动播放发音次数
    private HashMap<String, Object> PlayDelay;// 自动播放发音延迟
    private HashMap<String, Object> PlaySwitch;// 自动播放发音开关时间
    private HashMap<String, Object> repairGarbled;// 修复乱码
    private HashMap<String, Object> repairDate;// 修复时间
    private HashMap<String, Object> SetSysPath;// 设置默认的系统目录
    private HashMap<String, Object> dictSetting;// 设置检测词典
    private HashMap<String, Object> autoUpdateNotes;// 自动同步笔记本
    private HashMap<String, Object> clearImgCache;// 清除缓存
    private HashMap<String, Object> resetNotes;// 重置笔记本
    private HashMap<String, Object> openZoomButton;// 是否开启放大镜
    private HashMap<String, Object> auto_DownImage;// 自动下载图片
    private HashMap<String, Object> title;// 显示分组项

    private HashMap<String, Object> settingDictSearch;// 设置查词说明界面
    private HashMap<String, Object> settingInfoSearch;// 设置查词词典

    /**
     * Dialogs for picking the review method and editing the review notice hours, both built in
     * InitDialog.
     */
    private ButtonDialog reviewDialog, reviewTime;// 词典复习方法与复习时间

    /**
     * Chooses the branch of noteDialog's confirm button: true saves a default notebook, false
     * resets the chosen notebook; cases 1 and 21 set it before showing the dialog.
     */
    private boolean IsDefaultNote = true;

    /**
     * 初始化临时变量数据
     */
    private void InitMap() {
        // Rows are added in display order, and a row's type tracks how it acts: type 0 rows are
        // checkbox toggles and type 1 rows open a dialog or screen and show info text.
        settingList = new ArrayList<>();

        // The header is inflated separately and added with addHeaderView, so it sits above every
        // settings row.
        LinearLayout linear = (LinearLayout) getLayoutInflater().inflate(R.layout.rf_systemsetting_header, null);
        TextRate = (TextView) linear.findViewById(R.id.rf_curnotesize);
        TextLedge = (TextView) linear.findViewById(R.id.rf_uservipledge);
        probar = (ProgressBar) linear.findViewById(R.id.rf_notesizerate);

        // Refreshes DefaultSetting from GetSystemSetting before any row reads its starting value
        // from it.
        mainApp.DefaultSetting = mainApp.GetSystemSetting();
        Log.e("mainApp.DefaultSetting", "" + mainApp.DefaultSetting);

        long total = 0;
        long curtal = 0;
        String vip = null;
        // Capacities are turned from bytes into whole megabytes by integer division: 524288000
        // bytes becomes 500 MB, and anything under 1 MB becomes 0.
        if (mainApp.DefaultSetting.containsField("base_capacity")) {
            total = mainApp.DefaultSetting.getLong("base_capacity") / 1024 / 1024;
        }
        if (mainApp.DefaultSetting.containsField("current_capacity")) {
            curtal = mainApp.DefaultSetting.getLong("current_capacity") / 1024 / 1024;
        }
        if (mainApp.DefaultSetting.containsField("vip_expire")) {
            vip = mainApp.DefaultSetting.getString("vip_expire");
        }

        // A missing expiry, or one of a single character or less, shows the purchase prompt;
        // otherwise the remaining days are put into the unlimittimeout text.
        if (vip == null || vip.length() <= 1) {
            TextLedge.setText("点击购买空间");
        } else {
            long days = timeDay(vip);
            String text1 = mainApp.getResources().getString(R.string.unlimittimeout)
                    .replace("[0]", days + "");
            // Under 10 days, the number is placed into the text as red HTML; for example, an
            // expiry 36 hours ahead gives 1 day, shown in red.
            if (days < 10) {
                TextLedge.setText(mainApp.getResources().getString(R.string.unlimittimeout)
                        .replace("[0]", Html.fromHtml("<font color='red'>" + days + "</font>")));
            } else {
                TextLedge.setText(text1);
            }
        }
        // When either size rounds to 0 MB, usage shows 0% and the bar is not set; for example, 800
        // KB used of 500 MB gives curtal 0 and so 0%.
        if (total == 0 || curtal == 0 || curtal <= 0) {
            if (total < 0) total = 0;
            TextRate.setText("当前用户：" + mainApp.username + "\n" + "永久空间：" + total + "M，已使用：0%");
        } else {
            // Usage in percent as a float, capped at 100: 120 MB of 500 MB gives 24.0%, and the
            // bar gets 24.
            float rate = (100 * curtal) / ((float) total);
            if (rate > 100.0f) {
                rate = 100.0f;
            }
            if (total < 0) total = 0;
            probar.setProgress((int) rate);
            TextRate.setText("当前用户：" + mainApp.username + "\n" + "永久空间："
                    + total + "M，已使用：" + String.format("%.1f", rate) + "%");
        }
        // Tapping the header opens UpdateVip when a network is available, and shows a
        // no-connection toast when it is not.
        linear.setId(0);
        listView.addHeaderView(linear);
        linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainApp.isNetworkAvailable(SystemSetting.this)) {
                    Intent uintent = new Intent();
                    uintent.setClass(SystemSetting.this, UpdateVip.class);
                    SystemSetting.this.startActivity(uintent);
                } else {
                    mainApp.getToast(mainApp.getResources().getString(R.string.intenetFalse)).show();
                }
            }
        });

        // Group titles have only title = 1 and a name, and no id; the title field is reused for
        // each group, so afterwards it points to the last group.
        title = new HashMap<>();
        title.put("title", 1);
        title.put("name", "笔记本");
        settingList.add(title);

        // The default notebook row starts without info; onResume fills it in from book_name.
        defaultNotebMap = new HashMap<>();
        defaultNotebMap.put("name", mainApp.getResources().getString(
                R.string.defaultnotess2));
        defaultNotebMap.put("id", 1);
        defaultNotebMap.put("type", 1);
        defaultNotebMap.put("isChecked", 0);
        settingList.add(defaultNotebMap);

        autoUpdateNotes = new HashMap<>();
        autoUpdateNotes.put("name", mainApp.getResources().getString(R.string.autosyncbook));
        autoUpdateNotes.put("id", 101);
        autoUpdateNotes.put("type", 0);
        // Server-stored toggles start from DefaultSetting and count as on (1) when the key is
        // absent.
        autoUpdateNotes.put("isChecked", (mainApp.DefaultSetting.containsField("auto_syncbook")
                ? mainApp.DefaultSetting.getInt("auto_syncbook") : 1));
        settingList.add(autoUpdateNotes);

        resetNotes = new HashMap<>();
        resetNotes.put("name", mainApp.getResources().getString(R.string.resetnotes));
        resetNotes.put("id", 21);
        resetNotes.put("type", 1);
        resetNotes.put("isChecked", 0);
        resetNotes.put("desc", mainApp.getResources().getString(R.string.resetnotesinfo));
        resetNotes.put("info", "");
        settingList.add(resetNotes);

        title = new HashMap<>();
        title.put("title", 1);
        title.put("name", "资料");
        settingList.add(title);

        dictSetting = new HashMap<>();
        dictSetting.put("name", mainApp.getResources().getString(R.string.checkdict));
        dictSetting.put("id", 13);
        dictSetting.put("type", 0);
        dictSetting
                .put("isChecked",
                        (mainApp.DefaultSetting.containsField("auto_checkdict")
                                ? mainApp.DefaultSetting.getInt("auto_checkdict")
                                : 1));
        settingList.add(dictSetting);

        settingDictSearch = new HashMap<>();
        settingDictSearch.put("name", mainApp.getResources().getString(R.string.settinginfo));
        settingDictSearch.put("id", 420);
        settingDictSearch.put("type", 1);
        settingDictSearch.put("isChecked", 0);
        settingDictSearch.put("info", "");
        settingList.add(settingDictSearch);

        title = new HashMap<>();
        title.put("title", 1);
        title.put("name", "词典");
        settingList.add(title);

        settingInfoSearch = new HashMap<>();
        settingInfoSearch.put("name", mainApp.getResources().getString(R.string.settingdict));
        settingInfoSearch.put("id", 421);
        settingInfoSearch.put("type", 1);
        settingInfoSearch.put("isChecked", 0);
        settingInfoSearch.put("info", "");
        settingList.add(settingInfoSearch);

        title = new HashMap<>();
        title.put("title", 1);
        title.put("name", "语音");
        settingList.add(title);

        AutoVoiceMap = new HashMap<>();
        AutoVoiceMap.put("name", mainApp.getResources().getString(R.string.autovoice));
        AutoVoiceMap.put("id", 5);
        AutoVoiceMap.put("type", 0);
        // Starts as checked; onResume replaces it with the stored auto_downsound value.
        AutoVoiceMap.put("isChecked", 1);
        settingList.add(AutoVoiceMap);
        AutoPlay = new HashMap<>();
        AutoPlay.put("name", mainApp.getResources().getString(R.string.autoplay));
        AutoPlay.put("id", 10);
        AutoPlay.put("type", 0);
        AutoPlay.put("isChecked", (mainApp.DefaultSetting.containsField("auto_play")
                ? mainApp.DefaultSetting.getInt("auto_play") : 1));
        settingList.add(AutoPlay);

        NoteAutoPlay = new HashMap<>();
        NoteAutoPlay.put("name", mainApp.getResources().getString(R.string.noteautoplay));
        NoteAutoPlay.put("id", 17);
        NoteAutoPlay.put("type", 0);
        NoteAutoPlay.put("isChecked", (mainApp.DefaultSetting.containsField("note_autoplay")
                ? mainApp.DefaultSetting.getInt("note_autoplay") : 1));
        settingList.add(NoteAutoPlay);

        QuciAutoPlay = new HashMap<>();
        QuciAutoPlay.put("name", mainApp.getResources().getString(R.string.quciautoplay));
        QuciAutoPlay.put("id", 20);
        QuciAutoPlay.put("type", 0);
        QuciAutoPlay.put("isChecked", (mainApp.DefaultSetting.containsField("getwordplay")
                ? mainApp.DefaultSetting.getInt("getwordplay") : 1));
        settingList.add(QuciAutoPlay);

        PlayCount = new HashMap<>();
        PlayCount.put("name", mainApp.getResources().getString(R.string.playcount));
        PlayCount.put("id", 11);
        PlayCount.put("type", 1);
        PlayCount.put("isChecked", 0);
        PlayCount.put("info", (mainApp.DefaultSetting.containsField("play_count")
                ? mainApp.DefaultSetting.getInt("play_count") : 1) + "次");
        settingList.add(PlayCount);

        PlayDelay = new HashMap<>();
        PlayDelay.put("name", mainApp.getResources().getString(R.string.playdelay));
        PlayDelay.put("id", 12);
        PlayDelay.put("type", 1);
        PlayDelay.put("isChecked", 0);
        PlayDelay.put("info", (mainApp.DefaultSetting.containsField("play_delay")
                ? mainApp.DefaultSetting.getInt("play_delay") : 1000) + "毫秒");
        settingList.add(PlayDelay);

        PlaySwitch = new HashMap<>();
        PlaySwitch.put("name", mainApp.getResources().getString(R.string.playswitch));
        PlaySwitch.put("id", 15);
        PlaySwitch.put("type", 1);
        PlaySwitch.put("isChecked", 0);
        PlaySwitch.put("info", (mainApp.DefaultSetting.containsField("play_switch")
                ? mainApp.DefaultSetting.getInt("play_switch") : 1000) + "毫秒");
        settingList.add(PlaySwitch);

        title = new HashMap<>();
        title.put("title", 1);
        title.put("name", "系统");
        settingList.add(title);

        openZoomButton = new HashMap<>();
        openZoomButton.put("name", mainApp.getResources().getString(R.string.zoombutton));
        openZoomButton.put("id", 403);
        openZoomButton.put("type", 0);
        // Zoom, default query and auto update start with fixed values, and onResume then
        // overwrites them from the local settings each time the screen resumes.
        openZoomButton.put("isChecked", 0);
        settingList.add(openZoomButton);

        defaultQuery = new HashMap<>();
        defaultQuery.put("name", mainApp.getResources().getString(R.string.defaultquery1));
        defaultQuery.put("id", 2);
        defaultQuery.put("type", 0);
        defaultQuery.put("isChecked", 0);
        settingList.add(defaultQuery);

        Update = new HashMap<>();
        Update.put("name", mainApp.getResources().getString(R.string.update));
        Update.put("id", 3);
        Update.put("type", 0);
        Update.put("isChecked", 1);
        settingList.add(Update);

        auto_DownImage = new HashMap<>();
        auto_DownImage.put("name", mainApp.getResources().getString(R.string.auto_downimage));
        auto_DownImage.put("id", 123);
        auto_DownImage.put("type", 0);
        // Starts as checked until onResume reads auto_downimage from DefaultSetting with 0 as the
        // fallback.
        auto_DownImage.put("isChecked", 1);
        settingList.add(auto_DownImage);

        AutoStartup = new HashMap<>();
        AutoStartup.put("name", mainApp.getResources().getString(R.string.autostartup));
        AutoStartup.put("id", 8);
        AutoStartup.put("type", 0);
        // Start-on-boot is the only toggle here read from the local settings in InitMap, with true
        // as the default.
        AutoStartup.put("isChecked", mainApp.SystemSetting.getBoolean("autostartup", true) ? 1 : 0);
        settingList.add(AutoStartup);

        repairGarbled = new HashMap<>();
        repairGarbled.put("name", mainApp.getResources().getString(R.string.repairgarbled));
        repairGarbled.put("id", 9);
        repairGarbled.put("type", 1);
        repairGarbled.put("isChecked", 0);
        repairGarbled.put("desc", mainApp.getResources().getString(R.string.repairGarbled));
        repairGarbled.put("info", "");
        settingList.add(repairGarbled);

        repairDate = new HashMap<>();
        repairDate.put("name", mainApp.getResources().getString(R.string.modingtitle));
        repairDate.put("id", 102);
        repairDate.put("type", 1);
        repairDate.put("isChecked", 0);
        repairDate.put("info", "");
        settingList.add(repairDate);

        clearImgCache = new HashMap<>();
        clearImgCache.put("name", "清除缓存");
        clearImgCache.put("id", 100);
        clearImgCache.put("type", 1);
        clearImgCache.put("desc", mainApp.getResources().getString(R.string.clearImgCache));
        clearImgCache.put("isChecked", 0);
        clearImgCache.put("info", "");
        settingList.add(clearImgCache);

        // Stored index of the review method, default 4; it indexes reviewNames at 1015, so
        // R.array.dictreview needs at least five entries when nothing is stored yet.
        int reviewTemp = mainApp.SystemSetting.getInt("remword_alarmStyle", 4);
        reviewList = new ArrayList<>();
        String[] reviewNames = mainApp.getResources().getStringArray(R.array.dictreview);
        for (int i = 0; i < reviewNames.length; i++) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("name", reviewNames[i]);
            if (i == reviewTemp) {
                hashMap.put("isChecked", 1);
            } else {
                hashMap.put("isChecked", 0);
            }
            reviewList.add(hashMap);
        }
        // This picker list has no header, so click positions match reviewList indexes directly.
        dictReviewList = new ListView(activity);

        dictReviewList.setDivider(mainApp.getDrawable(activity, R.drawable.rf_noteslistline));
        dictReviewList.setCacheColorHint(
                getResources().getColor(R.color.transparent_background1)
        );
        dictReviewAapter = new RadioButtonAdapter(activity, reviewList);
        dictReviewList.setAdapter(dictReviewAapter);
        // Picking a method ticks only that row, saves its position locally, puts its name into the
        // review row's info and closes the dialog.
        dictReviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < reviewList.size(); i++) {
                    if (i == position) {
                        reviewList.get(i).put("isChecked", 1);
                    } else {
                        reviewList.get(i).put("isChecked", 0);
                    }
                }
                dictReviewAapter.notifyDataSetChanged();
                mainApp.editor.putInt("remword_alarmStyle", position);
                mainApp.editor.commit();
                dictReview.put("info", reviewNames[position]);
                reviewDialog.dismiss();
            }
        });
        dictReview = new HashMap<>();
        dictReview.put("name", mainApp.getResources().getString(R.string.dictreview));
        dictReview.put("type", 1);
        dictReview.put("id", 6);
        dictReview.put("isChecked", 0);
        dictReview.put("info", reviewNames[reviewTemp]);
        settingList.add(dictReview);

        ReviewTime = new HashMap<>();
        ReviewTime.put("name", mainApp.getResources().getString(R.string.reviewtime));
        ReviewTime.put("type", 1);
        ReviewTime.put("isChecked", 0);
        ReviewTime.put("id", 7);
        // Info text built from the stored start and end hours, which default to "21" and "22".
        ReviewTime.put("info", mainApp.getResources().getString(R.string.reviewtime1)
                + mainApp.SystemSetting.getString("remword_alarmStartTime", "21")
                + mainApp.getResources().getString(R.string.reviewtime2)
                + mainApp.SystemSetting.getString("remword_alarmEndTime", "22")
                + mainApp.getResources().getString(R.string.reviewtime3));
        settingList.add(ReviewTime);

        // The system path row gets its info, mainApp.path, in onResume, so it also updates after
        // returning from SelectFile.
        SetSysPath = new HashMap<>();
        SetSysPath.put("name", mainApp.getResources().getString(R.string.setsyspath));
        SetSysPath.put("id", 16);
        SetSysPath.put("type", 1);
        SetSysPath.put("isChecked", 0);
        settingList.add(SetSysPath);
    }

    private void InitDialog() {
        // barDialog must exist before any tap, since case 100 calls show on it directly.
        barDialog = mainApp.showProgress(this, false);
        // 设置默认笔记本
        noteDialog = new ButtonDialog(this);
        // Default title; cases 1 and 21 set their own title before each show.
        noteDialog.setTitle(mainApp.getResources().getString(R.string.defaultnotess2));

        noteDialog.setConfirm(mainApp.getResources().getString(R.string.confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In default mode, the pending pick is saved into bookindex, sent to the
                        // server by id, and its name shown on the default notebook row.
                        noteDialog.dismiss();
                        if (IsDefaultNote) {
                            bookindex = noteindex;
                            SetDefaultBookId(
                                    noteList.get(bookindex).get("id")
                                            + ""
                            );
                            // Set after SetDefaultBookId, so the row shows the name just picked
                            // rather than the book_name that method writes.
                            defaultNotebMap.put("info",
                                    noteList.get(bookindex).get("name")
                            );
                            adapter.notifyDataSetChanged();
                        } else {
                            // Reset mode: the placeholder row has an empty id, so picking it fails
                            // the length check and nothing happens.
                            final String bookid = noteList.get(noteindex).get("id").toString();
                            if (bookid != null && bookid.length() >= 1) {
                                final ButtonDialog ndialog = new ButtonDialog(SystemSetting.this);
                                ndialog.setTitle(mainApp.getResources().getString(R.string.dialogtitle));
                                ndialog.setContent(mainApp.getResources().getString(R.string.resetnoteexplain));
                                ndialog.setCancel(mainApp.getResources().getString(R.string.cancel),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ndialog.dismiss();
                                            }
                                        }
                                );
                                ndialog.setConfirm(mainApp.getResources().getString(R.string.confirm),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ndialog.dismiss();
                                                // Reset needs a network; the progress dialog is
                                                // created once and reused, and cancelling it sets
                                                // isbreak for the sync thread to see.
                                                if (mainApp.isNetworkAvailable(SystemSetting.this)) {
                                                    if (updatadialog == null) {
                                                        updatadialog = new ProgressBarDialog(SystemSetting.this,
                                                                2,
                                                                mainApp.isLight);
                                                        updatadialog.setOnCancelListener(
                                                                new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(DialogInterface dialog) {
                                                                        isbreak = true;
                                                                        updatadialog.dismiss();
                                                                    }
                                                                }
                                                        );
                                                        updatadialog.SetDownText(mainApp.getResources().getString(R.string.resetnotedata));
                                                        updatadialog.SetTitleText(mainApp.getResources().getString(R.string.dialogtitle));
                                                    }
                                                    // The dialog is shown before the sync starts so that
                                                    // the thread's progress updates have a visible
                                                    // target.
                                                    updatadialog.show();
                                                    UpDataNote(bookid);
                                                } else {
                                                    mainApp.getToast(mainApp.getResources().getString(R.string.systemerror2)).show();
                                                }
                                            }
                                        }
                                );
                                ndialog.show();
                            }
                        }
                    }
                }
        );
        noteDialog.setCancel(mainApp.getResources().getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noteDialog.dismiss();
                    }
                }
        );
        // Picker list for notebooks, placed inside noteDialog; a tap only moves the tick and
        // noteindex, and nothing is saved until confirm.
        noteListView = new ListView(activity);

        noteListView.setCacheColorHint(
                getResources().getColor(R.color.transparent_background1)
        );
        noteListView.setDivider(mainApp.getDrawable(activity, R.drawable.rf_noteslistline));
        noteList = new ArrayList<>();
        noteAdapter = new RadioButtonAdapter(activity, noteList);
        noteParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        noteListView.setLayoutParams(noteParams);
        noteListView.setAdapter(noteAdapter);
        noteDialog.setView(noteListView);
        noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent != null) {
                    for (int i = 0;
                         i < noteList.size(); i++) {
                        if (position == i) {
                            noteList.get(i).put("isChecked", 1);
                            noteindex = i;
                        } else {
                            noteList.get(i).put("isChecked", 0);
                        }
                    }
                    noteAdapter.notifyDataSetChanged();
                }
            }
        });

        // 词典复习方法
        reviewDialog = new ButtonDialog(activity);
        // The review method list from InitMap becomes this dialog's content; the close button only
        // dismisses it, since picking a row already saves.
        reviewDialog.setTitle(mainApp.getResources().getString(R.string.dictreview));
        reviewDialog.setView(dictReviewList);
        reviewDialog.setConfirm(mainApp.getResources().getString(R.string.close),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reviewDialog.dismiss();
                    }
                }
        );

        // 设置词典复习通知时间框
        View view = getLayoutInflater().inflate(R.layout.rf_reviewtime, null);
        // The two hour fields come from one inflated layout that the reviewTime dialog shows.
        final EditText end, start;
        end = (EditText) view.findViewById(R.id.rf_time_end);
        start = (EditText) view.findViewById(R.id.rf_time_start);
        // show is overridden so each opening refills both fields from the stored hours, which
        // drops edits from a cancelled earlier opening.
        reviewTime = new ButtonDialog(activity) {
            @Override
            public void show() {
                start.setText(mainApp.SystemSetting.getString("remword_alarmStartTime", "21"));
                start.setSelection(start.getText().length());
                end.setText(mainApp.SystemSetting.getString("remword_alarmEndTime", "22"));
                end.setSelection(end.getText().length());
                super.show();
            }
        };
        reviewTime.setTitle(mainApp.getResources().getString(R.string.reviewtime));

        // Both hour fields accept at most two digits, so any typed value is 0 to 99 before the
        // range check on confirm.
        start.setInputType(InputType.TYPE_CLASS_NUMBER);
        start.setGravity(0x11);
        start.setSingleLine(true);
        start.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(2)
        });

        end.setInputType(InputType.TYPE_CLASS_NUMBER);
        end.setGravity(0x11);
        end.setSingleLine(true);
        end.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(2)
        });

        reviewTime.setView(view);
        reviewTime.setCancel(mainApp.getResources().getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reviewTime.dismiss();
                    }
                }
        );
        reviewTime.setConfirm(mainApp.getResources().getString(R.string.confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty fields read as 0, and both hours must fall in 0 to 24; for
                        // example, 7 and 23 are saved, 25 brings the reviewtimeinfo toast, and the
                        // dialog stays open.
                        int startStr = Integer.parseInt(
                                "".equals(start.getText() + "")
                                        ? "0"
                                        : start.getText() + ""
                        );
                        int endStr = Integer.parseInt(
                                "".equals(end.getText() + "")
                                        ? "0"
                                        : end.getText() + ""
                        );
                        if (startStr >= 0 && startStr <= 24 &&
                                endStr >= 0 && endStr <= 24) {
                            // Hours are saved as the parsed numbers, so "07" is stored as "7"; the
                            // order of start and end is not checked.
                            mainApp.editor.putString("remword_alarmStartTime", startStr + "");
                            mainApp.editor.putString("remword_alarmEndTime", endStr + "");
                            mainApp.editor.commit();
                            ReviewTime.put("info", mainApp.getResources().getString(R.string.reviewtime1)
                                    + mainApp.SystemSetting.getString("remword_alarmStartTime", "21")
                                    + mainApp.getResources().getString(R.string.reviewtime2)
                                    + mainApp.SystemSetting.getString("remword_alarmEndTime", "22")
                                    + mainApp.getResources().getString(R.string.reviewtime3));
                            reviewTime.dismiss();
                            adapter.notifyDataSetChanged();
                        } else {
                            mainApp.getToast(mainApp.getResources().getString(R.string.reviewtimeinfo)).show();
                        }
                    }
                }
        );

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locally stored toggles are reloaded on every resume, so the rows match changes made on
        // other screens.
        defaultQuery.put("isChecked", mainApp.SystemSetting.getInt("querybox", 1));
        openZoomButton.put("isChecked", mainApp.SystemSetting.getInt("zoom", 1));
        Update.put("isChecked",
                mainApp.SystemSetting.getBoolean("autoupdate", true) ? 1 : 0
        );
        SetSysPath.put("info", mainApp.path);
        // Only the first resume fetches notebooks: the placeholder added right away makes the list
        // non-empty, which keeps later resumes from fetching again.
        if (noteList.size() <= 0) {
            HashMap<String, Object> noteMap = new HashMap<>();
            noteMap.put("name", mainApp.getResources().getString(R.string.no));
            noteMap.put("id", "");
            noteList.add(noteMap);
            noteAdapter.notifyDataSetChanged();
            new Thread() {
                @Override
                public void run() {
                    // Values already held in DefaultSetting are shown first on the UI thread,
                    // before the network call below.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defaultNotebMap.put("info",
                                    mainApp.DefaultSetting.getString("book_name"));
                            AutoVoiceMap.put("isChecked",
                                    mainApp.DefaultSetting.getString("auto_downsound"));
                            // The two-argument getInt returns 0 when auto_downimage is absent.
                            auto_DownImage.put("isChecked", mainApp.DefaultSetting.getInt("auto_downimage", 0));
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // The network request runs on this worker thread, and its result is only
                    // touched on the UI thread.
                    final ArrayList<HashMap<String, Object>> notelist = getNoteInfo();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (notelist.size() > 3) {
                                noteParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.FILL_PARENT,
                                        230
                                );
                                noteListView.setLayoutParams(noteParams);
                            }
                            // Books are added after the placeholder, so the first book is at index
                            // 1; the book matching book_name gives bookindex, which stays 0 if
                            // none matches.
                            noteList.addAll(notelist);
                            for (int i = 0; i < noteList.size(); i++) {
                                HashMap<String, Object> hashMap = noteList.get(i);
                                if (hashMap.containsKey("name") && !"".equals("" + hashMap.get("name"))) {
                                    String str = "" + hashMap.get("name");
                                    if (str.equals(mainApp.DefaultSetting.getString("book_name"))) {
                                        bookindex = i;
                                    }
                                }
                            }
                            mainApp.mainLog(Log.WARN, "bookindex", bookindex + "");
                            noteAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }.start();
        }
        // MobclickAgent.onResume here is paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
        adapter.notifyDataSetChanged();
    }

    /**
     * 获取笔记本列表
     */
    private ArrayList<HashMap<String, Object>> getNoteInfo() {
        // Asks the server for the book list of every group; sendMsg is a network round trip, which
        // is why onResume calls this from a worker thread.
        BasicBSONObject basicBSONObject = new BasicBSONObject();
        basicBSONObject.append("opt", mainApp.GETBOOKLIST);
        basicBSONObject.append("groupid", "all");
        BasicBSONObject object2 = mainApp.sendMsg(BSON.encode(basicBSONObject));
        ArrayList<HashMap<String, Object>> Books = (ArrayList<HashMap<String, Object>>) object2.get("books");
        // A reply without books gives an empty list, so callers can always call size on the
        // result.
        return Books == null ? new ArrayList<HashMap<String, Object>>() : Books;
    }

    /**
     * 设置默认笔记本
     *
     * @param id 笔记本id
     */
    public void SetDefaultBookId(String id) {
        // Sends the new default book id to the server and records it in the local DefaultSetting
        // copy.
        BasicBSONObject msgobj = new BasicBSONObject();
        msgobj.append("opt", mainApp.SET_SYSTEM_SETTING);
        msgobj.append("default_book", id);
        mainApp.sendMsg(BSON.encode(msgobj));
        mainApp.DefaultSetting.append("default_book", id);
        defaultNotebMap.put("info", mainApp.DefaultSetting.getString("book_name"));
    }

    // 键值对设置
    public void SetKeyV(String key, int auto) {
        // Sends one int setting to the server and stores it in DefaultSetting too, so code that
        // reads the key right away, such as the play count dialog, sees the new value.
        BasicBSONObject msgobj = new BasicBSONObject();
        msgobj.append("opt", mainApp.SET_SYSTEM_SETTING);
        msgobj.append(key, auto);
        mainApp.sendMsg(BSON.encode(msgobj));
        mainApp.DefaultSetting.append(key, auto);
    }

    private void clearImgCache() {
        // Deletes only the plain files directly inside the cache folder; subfolders and their
        // contents are skipped.
        String path = mainApp.cachePath;
        File file = new File(path);
        if (file.exists()) {
            String[] tempList = file.list();
            File temp;
            int size = tempList.length;
            for (int i = 0; i < size; i++) {
                if (path.endsWith(File.pathSeparator)) {
                    temp = new File(path + tempList[i]);
                } else {
                    temp = new File(path + File.separator + tempList[i]);
                }
                if (temp.isFile()) {
                    temp.delete();
                }
            }
        }
        // The progress dialog is hidden, and the toast shown, whether or not the cache folder
        // exists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                barDialog.hide();
                mainApp.getToast("缓存数据已清除").show();
            }
        });
    }

    // 计算用户还可使用的天数
    private long timeDay(String vip_expire) {
        long days = 0;
        try {
            // Parses the expiry in the yyyy-MM-dd HH:mm:ss format, and any parse error leaves the
            // result at 0.
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date end = dfs.parse(vip_expire);
            Date today = new Date();
            // The difference in milliseconds is divided down to whole days and truncated: 36 hours
            // ahead gives 1, and a past date is raised to 0.
            days = (end.getTime() - today.getTime()) / 1000 / 3600 / 24;
            if (days < 0) days = 0;
        } catch (Exception e) {
        }
        return days;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the MobclickAgent session that onResume started.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The cache progress dialog is dismissed so that no window is left attached to the
        // destroyed activity.
        if (barDialog != null) {
            barDialog.dismiss();
        }
        // The crash handler set in onCreate is replaced here by the earlier one, so it does not
        // keep a reference to this closed activity.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        super.onDestroy();
    }

    /**
     * Timestamps used to limit progress redraws: the UI updates only when more than 200 ms have
     * passed since the last one shown.
     */
    private long endtime, starttime;
    private ProgressBarDialog updatadialog;

    private void UpDataNote(final String bookid) {
        // A second call while a sync is running does nothing.
        if (!isupdating) {
            isupdating = true;
            // When the storage check fails, ShiftFile handles it and the guard flag is cleared at
            // once, so no sync starts.
            if (!mainApp.IsSDAvailale(mainApp.LimitSd)) {
                mainApp.ShiftFile(this, false);
                isupdating = false;
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        boolean state = true;
                        // Flags are reset at the start of each run, so a cancel or limit from an
                        // earlier run does not carry over.
                        isbreak = false;
                        IsLimit = false;
                        upnotesocket = new SocketClient(mainApp);
                        BasicBSONObject basicBSONObject = new BasicBSONObject();
                        basicBSONObject.append("opt",
                                mainApp.PACKET_TYPE_START_SYNC_BOOK_DATA);
                        basicBSONObject.append("book_id", bookid);
                        basicBSONObject.append("reset", 1);
                        // Starts the sync for this book with reset set to 1, then reads progress
                        // replies in a loop.
                        upnotesocket.OutputMessage(BSON
                                .encode(basicBSONObject));
                        // 取消后请求中断同步，中断成功才退出循环
                        while (state
                                && (!isbreak || mainApp.getBNData(
                                mainApp.INTERRUPT_NOTES_SYNC,
                                new String[]{"book_id"},
                                new String[]{bookid}, null, null)
                                .getInt("ok") <= 0)) {
                            // While isbreak is false the loop goes on; after a cancel, each pass
                            // sends an interrupt request, and the loop stops once the server
                            // answers with ok above 0.
                            endtime = System.currentTimeMillis();
                            if (upnotesocket == null) {
                                break;
                            }
                            final BasicBSONObject reply = upnotesocket
                                    .ReadMessage();
                            // ok at or below 0 ends the loop, and -100 marks the limit case, with
                            // the server's error text, or the viplimit string when that text has
                            // fewer than four characters.
                            if (reply.getInt("ok") <= 0) {
                                if (reply.getInt("ok") == -100) {
                                    IsLimit = true;
                                    Limitstr = reply.getString("error");
                                    if (Limitstr == null || Limitstr.length() < 4) {
                                        Limitstr = mainApp.getResources()
                                                .getString(R.string.viplimit);
                                    }
                                }
                                break;
                            } else if (reply.getInt("ok") == 1
                                    && reply.getInt("state") == 0) {
                                // ok == 1 together with state == 0 marks the end of the sync.
                                break;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Replies without a positive total are skipped, which also
                                    // avoids dividing by zero; current is capped at total.
                                    int total = reply.getInt("total");
                                    int curent = reply.getInt("current");
                                    if (total > 0) {
                                        if (curent > total) {
                                            curent = total;
                                        }
                                        if (endtime - starttime > 200) {
                                            String str = "";
                                            // Step 1, 2 or 3 chooses the progress text, with [0]
                                            // and [1] replaced by current and total; any other
                                            // step leaves the text empty.
                                            if (reply.getInt("step") == 1) {
                                                str = mainApp
                                                        .getResources()
                                                        .getString(
                                                                R.string.upnotelocallog
                                                        )
                                                        .replace("[0]",
                                                                curent + ""
                                                        )
                                                        .replace("[1]",
                                                                total + ""
                                                        );
                                            } else if (reply.getInt("step") == 2) {
                                                str = mainApp
                                                        .getResources()
                                                        .getString(
                                                                R.string.downnotelog
                                                        )
                                                        .replace("[0]",
                                                                curent + ""
                                                        )
                                                        .replace("[1]",
                                                                total + ""
                                                        );
                                            } else if (reply.getInt("step") == 3) {
                                                str = mainApp
                                                        .getResources()
                                                        .getString(
                                                                R.string.downnotedata
                                                        )
                                                        .replace("[0]",
                                                                curent + ""
                                                        )
                                                        .replace("[1]",
                                                                total + ""
                                                        );
                                            }
                                            // Integer percent: 37 of 150 gives 24.
                                            int progeress = curent * 100
                                                    / total;
                                            // After a cancel, the dialog is no longer updated and
                                            // starttime stays where it was.
                                            if (!isbreak) {
                                                updatadialog
                                                        .setProgress(progeress);
                                                updatadialog
                                                        .SetUpDateText(str);
                                                starttime = endtime;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                        // Clearing the flag and closing the socket happen before the result is
                        // shown, so a new reset can start afterwards.
                        isupdating = false;
                        if (upnotesocket != null) {
                            upnotesocket.closeSocket();
                            upnotesocket = null;
                        }
                        // 同步结束后提示结果
                        if (IsLimit) {
                            // In the limit case, the progress dialog is replaced by a message
                            // dialog showing Limitstr.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatadialog.dismiss();
                                    ShowMessageDialog dialog = new ShowMessageDialog(
                                            SystemSetting.this,
                                            Limitstr,
                                            mainApp.getResources().getString(R.string.taobaopay),
                                            mainApp
                                    );
                                    dialog.show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatadialog.dismiss();
                                    // The success toast appears only when the user did not cancel
                                    // the sync.
                                    if (!isbreak) {
                                        mainApp.getToast(
                                                mainApp.getResources().getString(R.string.resetsucess)
                                        ).show();
                                    }
                                }
                            });
                        }
                    }
                }.start();
            }
        }
    }
}
