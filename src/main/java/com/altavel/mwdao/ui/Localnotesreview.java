/*
 * Runs a review session over the notes of one book, or, when started with the "all" extra, over
 * every book that still has notes due, taking them one at a time from allBookId. A ViewFlipper
 * holds two modes: card review (child 0) shows one item in an HTML5WebView and grades it through
 * the action bar via FNKFcomopt, and list review (child 1) shows a page of notes with checkboxes
 * that EvaluateNoteList submits in one request. Network calls through mainApp run on worker
 * threads and report back through handler messages: 1 reloads the page, 2 delivers it, 7 shows the
 * next card and 8 ends the session. onCreate must run getNoteSetting first, because init, which
 * builds the action bar, popups and settings panel, runs only after the stored settings are read.
 * When no notes are left, ShareWeibo shows a completion dialog that can sync the book through
 * UpDataNote and share a summary.
 */
package com.altavel.mwdao.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.umeng.api.exp.UMSNSException;
import com.umeng.api.sns.UMSnsService;
import com.umeng.api.sns.UMSnsService.DataSendCallbackListener;
import com.umeng.api.sns.UMSnsService.RETURN_STATUS;
import com.umeng.api.sns.UMSnsService.SHARE_TO;
import com.altavel.mwdao.R;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.localnotes.Localnoteswdetail;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.main.SearchActivity;
import com.altavel.mwdao.tools.HTML5WebView;
import com.altavel.mwdao.tools.LoadImageAysnc;
import com.altavel.mwdao.tools.adapter.EntryStateAdapter;
import com.altavel.mwdao.tools.adapter.RadioButtonAdapter;
import com.altavel.mwdao.tools.adapter.SettingAdapter;
import com.altavel.mwdao.tools.adapter.SettingAdapter.SettingViews;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.NoteMoveToOthers;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;
import com.altavel.mwdao.ui.dialog.ShowMessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;
import org.json.JSONObject;

public class Localnotesreview extends RemwordActionbarActivity implements NoteMoveToOthers.onChangeStorageListener {

    /**
     * Application object shared across screens; its book_id is the book under review and is
     * rewritten when the all-books queue advances.
     */
    RemwordApp mainApp;
    private Activity activity = this;
    /**
     * Position of the expanded list row, or -1 when no row is expanded; the row touch listener
     * toggles it and a finished evaluation resets it.
     */
    private int selectIndex = -1;
    private String tag = getClass().getSimpleName();
    private ViewFlipper reMainFlipper;

    /**
     * Total number of notes due in this session, used in the completion and share messages; it
     * comes from the intent, the saved state, or the first successful count in setLeftCount when
     * it is still 0.
     */
    private int reviewcount = 0;
    /**
     * 0 selects list review and 1 card review; getNoteSetting overwrites it with the stored value
     * before init reads it.
     */
    private int defaultview = 1;
    /**
     * Stored remember_type: 0 gives the card toolbar two grading items, any other value gives
     * three.
     */
    private int ai;

    /**
     * Tells handler message 3 whether a freshly downloaded item goes into a dialog (list mode) or
     * onto the card.
     */
    private boolean isListReview = true;
    private TextView leftCount;
    private ListView listview = null;
    private ReImageTextAdapter imagetadapter = null;
    /**
     * Dictionary id of the current item; it is sent with every item request and changes whenever a
     * new item becomes current.
     */
    private String curdictid;

    private TextView item_web_lin_text = null;
    private ImageView item_web_lin_img = null;
    private RelativeLayout item_web_lin = null;

    /**
     * Key of the current item; it is shown on the card, used as the search key and hashed to find
     * its cached picture.
     */
    private String curitemid = "";

    /**
     * Key of the previously current item, shown in the title when ShowTitleFlag is 1; every place
     * that changes curitemid first copies the old value here.
     */
    private String Pcuritemid = "无";
    /**
     * Title mode stored as select_menu: 0 shows the current key, 1 the previous key and 2 a fixed
     * placeholder, matching the cases of ShowTitle and the order of entryStateList1.
     */
    private int ShowTitleFlag = 0;
    private ActionBar actionbar = null;
    private View actionBarView;
    private TextView title = null;
    private ImageButton queryButton, switchButton;
    private RelativeLayout todaoLearnLayout;

    private IcsListPopupWindow pWindow = null;
    EntryStateAdapter stateAdapter = null;

    private String TAG = this.getClass().getSimpleName();
    private int voice;
    private String mp3url;

    private LinearLayout layout;
    private HTML5WebView webview;
    private HTML5WebView listWebView;
    /**
     * Entries of the switch popup; the switch button replaces this array before each show, and
     * popItemClickListener tells the menus apart by its length.
     */
    private String[] entryStateList = {
            "卡片式复习",
            "删除笔记"
    };

    private IcsListPopupWindow pWindow1 = null;
    EntryStateAdapter stateAdapter1 = null;
    /**
     * Entries of the title popup; an entry's position is stored directly as ShowTitleFlag.
     */
    private String[] entryStateList1 = {
            "显示当前标题",
            "显示上一个标题",
            "不显示"
    };

    /**
     * Remaining count from the latest setLeftCount reply; onDestroy copies it into
     * mainApp.taskCount.
     */
    private int count = 0;

    /**
     * Notes of the current page. The adapter holds this same list object, so handler message 2
     * refills it in place rather than replacing it.
     */
    private ArrayList<Localnoteswdetail> list = new ArrayList<Localnoteswdetail>();

    private ProgressBarDialog dialog = null;
    /**
     * Paging arguments for GETLIST_REVIEW_NOTE; limit is the stored listreviewcount (default 20),
     * and skip is reset to 0 after each successful evaluation.
     */
    private int skip = 0;
    private int limit = 20;
    /**
     * Index in the returned page from which getLocalnotes starts copying notes.
     */
    private int startsize = 0;

    /**
     * Checked state per list position. Handler message 2 fills it with false for every position,
     * because the adapter and the submit loop unbox these values and need an entry for each row.
     */
    private Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

    private HashMap<String, Object> defaultviewMap;
    private HashMap<String, Object> listReviewCountMap;
    private HashMap<String, Object> voiceviewMap;
    private ButtonDialog reviewDialog;

    private TextView nums_text, time_text;
    private ImageButton numsadd, numsreduction, timeadd, timereduction;
    /**
     * isMayFNK is a busy flag: while a grading or delete request is in flight, further FNKFcomopt
     * and DelFromList calls are ignored.
     */
    private boolean autoPlay = false, isMayFNK = true;
    /**
     * play_count and play_delay (seconds) are the active voice settings; the _temp copies are what
     * the voice dialog edits until Confirm commits them or Cancel restores them.
     */
    private int play_count = 1, play_count_temp = 0, play_delay = 1, play_delay_temp = 0;
    private ButtonDialog voicedialog;
    /**
     * Sync state for UpDataNote: isupdating blocks a second sync, isbreak is set when the progress
     * dialog is cancelled, and IsLimit records a -100 reply.
     */
    private boolean isupdating = false, isbreak = false, IsLimit = false;
    private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
    /**
     * starttime and endtime throttle progress redraws during sync; reviewtime marks the session
     * start for the minutes shown on completion.
     */
    private long starttime, endtime, reviewtime;
    private SocketClient upnotesocket;
    private ProgressBarDialog updatadialog;
    private String Limitstr;

    private ButtonDialog Assessdialog;

    /**
     * True when the session walks every book with notes due rather than a single book.
     */
    boolean reviewAll = false;

    /**
     * Queue of book ids still to review in all-books mode; UpNotesId takes its head.
     */
    ArrayList<String> allBookId = new ArrayList<String>();

    /**
     * Sina access token returned after sharing, read by the thread that binds the account.
     */
    JSONObject CallBackObject = null;

    /**
     * True while the settings panel replaces the review views; the menu and popup handling both
     * branch on it.
     */
    private boolean IsShowSetting = false;

    /**
     * Moves the next queued book into mainApp.book_id. It returns false when it advanced and true
     * when the queue was already empty, leaving book_id unchanged. For a queue [a, b], calls
     * return false (book a), false (book b), then true.
     */
    public boolean UpNotesId() {
        if (!allBookId.isEmpty()) {
            mainApp.book_id = allBookId.get(0);
            allBookId.remove(0);
            return false;
        } else
            return true;
    }

    /**
     * Builds the action bar items for the current state, and invalidateOptionsMenu rebuilds them
     * on each mode change. The settings panel adds nothing, list mode adds only the submit item
     * (id 6), and card mode adds play (id 7) and then grading items whose ids depend on ai.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!IsShowSetting) {
            if (reMainFlipper.getDisplayedChild() == 1)
               menu.add(0, 6, 0, "评估完成").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            else {
                menu.add(0, 7, 1, "发音").setIcon(mainApp.isLight ? R.drawable.rf_fayin : R.drawable.rf_fayin_dark)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // With ai 0 the grading items use ids 5 and 4, otherwise ids 2, 3 and 4;
                // onOptionsItemSelected turns each id into a do_what flag.
                if (ai == 0) {
                    menu.add(0, 5, 2, "记得").setIcon(mainApp.isLight ? R.drawable.rf_jide : R.drawable.rf_jide_dark).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu.add(0, 4, 3, "忘记").setIcon(mainApp.isLight ? R.drawable.rf_wangji : R.drawable.rf_wangji_dark).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                } else {
                    menu.add(0, 2, 4, "记得").setIcon(mainApp.isLight ? R.drawable.rf_jide : R.drawable.rf_jide_dark)
                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu.add(0, 3, 5, "模糊").setIcon(mainApp.isLight ? R.drawable.rf_mohu : R.drawable.rf_mohu_dark)
                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu.add(0, 4, 6, "忘记").setIcon(mainApp.isLight ? R.drawable.rf_wangji : R.drawable.rf_wangji_dark)
                            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }

        }
        return super.onCreateOptionsMenu(menu);
    }

   ButtonDialog fdialog;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Maps menu ids to the do_what flag sent for the current item: 2 sends 4, 3 sends 5, 4
        // sends 2, and 5 and 1 send 3. The first grading item therefore sends 3 in two-button mode
        // and 4 in three-button mode.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case 2:
                FNKFcomopt(4);
                break;
            case 3:
                FNKFcomopt(5);
                break;
            case 4:
                FNKFcomopt(2);
                break;
            case 5:
                FNKFcomopt(3);
                break;
            case 1:
                FNKFcomopt(3);
                break;
            case 6:
                 // A new confirmation dialog is built on every tap. Confirm submits the whole page
                 // on a worker thread, then back on the UI thread hides the progress dialog and
                 // collapses the expanded row.
                 Assessdialog=new ButtonDialog(activity);
                 Assessdialog.setTitle(mainApp.getString(R.string.dialogtitle));
                 Assessdialog.setContent(mainApp.getString(R.string.assessmessage));
                 Assessdialog.setConfirm(mainApp.getString(R.string.confirm), new OnClickListener() {

                 @Override
                   public void onClick(View v) {
                       dialog.show();
                       Assessdialog.dismiss();
                       new Thread() {
                       public void run() {
                       List<Map<String, Object>> ass = new ArrayList<Map<String, Object>>();
                       for (int i = 0; i < list.size(); i++) {
                       HashMap<String, Object> hashMap = new HashMap<String, Object>();
                      hashMap.put("did", list.get(i).getDict_id());
                      hashMap.put("name", list.get(i).getDictitemid());
                     // Checked rows are sent as do_what 2 and unchecked rows as 3; this unboxing
                     // relies on handler message 2 having put an entry for every position.
                     if (isSelected.get(i)) {

                     hashMap.put("do_what", 2);
                      } else {
                    hashMap.put("do_what", 3);

                     }
                     ass.add(hashMap);
                      }
                    // EvaluateNoteList blocks on the request, which is why it runs on this worker
                    // thread; on success it posts message 1 itself to reload the page.
                    EvaluateNoteList(ass);
                    activity.runOnUiThread(new Runnable() {

                         @Override
                        public void run() {
                    dialog.hide();
                        selectIndex = -1;
                        imagetadapter.notifyDataSetChanged();

                   }
                   });
                   }
                   }.start();
                   }
                   });

                 Assessdialog.setCancel(mainApp.getString(R.string.cancel), new OnClickListener() {
                @Override

                  public void onClick(View v) {
                          Assessdialog.dismiss();
                   }
                  });
                Assessdialog.show();


                break;
            case 7:

                // Items without an mp3 URL are spoken through mainApp.PlayWord on the shared
                // executor, and only while fewer than limitpoolsize players are queued; items with
                // a URL play it directly in the card web view.
                if (TextUtils.isEmpty(mp3url)) {
                    if (mainApp.poollist.size() < mainApp.limitpoolsize) {
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                // play_delay is kept in seconds, so it is scaled to milliseconds
                                // here; for example 2 becomes 2000.
                                if (!mainApp.PlayWord(activity, curitemid, curdictid, 0,
                                        (int) (play_delay * 1000), play_count, 0, null)) {
                                }
                                // Each playback thread removes itself from poollist when done,
                                // which frees a slot under limitpoolsize.
                                mainApp.poollist.remove(this);
                            }
                        };
                        mainApp.poollist.add(t);
                        mainApp.exepool.execute(t);
                    }
                } else {
                    webview.play(mp3url);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills allBookId with the ids of every book whose booktype is not 1 and whose review count is
     * non-zero, making one count request per book. It blocks the calling thread, and when the book
     * list request does not return ok 1 the queue is left untouched.
     */
    public void allReviewNotes() {
        BasicBSONObject basicBSONObject = mainApp.getBNData(mainApp.GETBOOKLIST,
                new String[]{"groupid"}, new String[]{"all"}, null, null);

        if (basicBSONObject.getInt("ok") == 1) {
            allBookId.clear();
            @SuppressWarnings("unchecked")
            ArrayList<BasicBSONObject> arrayList = (ArrayList<BasicBSONObject>) basicBSONObject
                    .get("books");
            for (BasicBSONObject bo : arrayList) {
                String id = bo.getString("id");

                if (bo.getInt("booktype") != 1) {
                    BasicBSONObject num = mainApp.getBNData(mainApp.GET_BOOK_REVIEW_COUNT,
                            new String[]{"book_id"}, new String[]{id},
                            null, null);

                    // A book whose reply lacks a count field is skipped the same way as one with a
                    // count of 0.
                    if (num.containsField("count") && num.getInt("count") != 0) {
                        allBookId.add(id);
                    }
                }
            }

            mainApp.mainLog(5, TAG, allBookId.toString());
        }
    }

    /**
     * Saves the current book, the mode, the remaining queue and the session total, so that
     * onCreate can restore them instead of querying the book list again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("bookid", mainApp.book_id);
        outState.putBoolean("all", reviewAll);
        outState.putStringArrayList("alllist", allBookId);
        outState.putInt("reviewcount", reviewcount);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed before any other work so that failures during setup reach the handler;
        // onDestroy restores the previous one.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));

        mainApp = (RemwordApp) getApplication();

        // The restored queue already excludes the current book, because UpNotesId removed it when
        // it became current.
        if (savedInstanceState != null) {
            mainApp.book_id = savedInstanceState.getString("bookid");
            reviewcount = savedInstanceState.getInt("reviewcount", 0);
            reviewAll = savedInstanceState.getBoolean("all");
            allBookId.clear();
            ArrayList<String> temp = savedInstanceState.getStringArrayList("alllist");
            if (temp != null && !temp.isEmpty()) {
                allBookId.addAll(temp);
            }
        } else {
            // In all-books mode the queue is built and its first book made current, and
            // reviewcount stays 0 so that setLeftCount fills it from the group-wide count.
            reviewAll = getIntent().getBooleanExtra("all", false);
            if (reviewAll) {
                allReviewNotes();
                UpNotesId();
            } else {
                reviewcount = getIntent().getIntExtra("reviewcount", 0);
            }
        }

        // The theme and window background are set before super.onCreate, so the window is created
        // with them.
        this.setTheme(mainApp.THEME);
        getWindow().setBackgroundDrawableResource(mainApp.isLight ? R.color.Light : R.color.Dark);
        super.onCreate(savedInstanceState);

        actionbar = getSupportActionBar();

        this.setContentView(R.layout.rf_localnotes_review);

        actionbar.setLogo(R.drawable.rf_notes_list_logo);

        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);
        // ShowContentView looks up views in the layout, so it must follow setContentView.
        ShowContentView();

        // This progress dialog stays up until getNoteSetting finishes and dismisses it on the UI
        // thread.
        dialog = mainApp.showProgress(this, true);
        dialog.show();

        // ShowLocalReviewPic uses this loader, so it has to exist before any card is shown.
        loadimageAysnc = new LoadImageAysnc(mainApp, mainApp.imgCache);

        // Fields such as title, pWindow and voicedialog stay null until getNoteSetting's callback
        // runs init, so paths that use them depend on that callback having run.
        getNoteSetting();
    }

    /**
     * Builds the voice dialog, the custom action bar, the popups and the settings list, then
     * starts the first load. It relies on getNoteSetting having already set defaultview,
     * play_count, play_delay and ShowTitleFlag.
     */
    private void init() {

        View view = this.getLayoutInflater().inflate(R.layout.rf_notesreview_setting, null);

        numsadd = (ImageButton) view.findViewById(R.id.rf_reviewnotesnum_add);
        numsreduction = (ImageButton) view.findViewById(R.id.rf_reviewnotesnum_low);
        timeadd = (ImageButton) view.findViewById(R.id.rf_reviewnotestime_add);
        timereduction = (ImageButton) view.findViewById(R.id.rf_reviewnotestime_low);
        numsadd
                .setImageResource(mainApp.isLight ? R.drawable.rf_add_notes
                        : R.drawable.rf_add_notes_dark);
        timeadd
                .setImageResource(mainApp.isLight ? R.drawable.rf_add_notes
                        : R.drawable.rf_add_notes_dark);
        numsreduction
                .setImageResource(mainApp.isLight ? R.drawable.rf_low_notes
                        : R.drawable.rf_low_notes_dark);
        timereduction
                .setImageResource(mainApp.isLight ? R.drawable.rf_low_notes
                        : R.drawable.rf_low_notes_dark);

        nums_text = (TextView) view.findViewById(R.id.rf_reviewnotes_text1);
        time_text = (TextView) view.findViewById(R.id.rf_reviewnotes_text2);
        nums_text.setText(play_count + "");
        time_text.setText(play_delay + "");
        numsadd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The counters can grow without limit, while the decrement buttons clamp them at
                // 0; nothing is committed until Confirm.
                play_count_temp++;
                nums_text.setText(play_count_temp + "");
            }
        });
        numsreduction.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                play_count_temp--;
                if (play_count_temp < 0)
                    play_count_temp = 0;
                nums_text.setText(play_count_temp + "");
            }
        });
        timeadd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                play_delay_temp++;
                time_text.setText(play_delay_temp + "");
            }
        });
        timereduction.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                play_delay_temp--;
                if (play_delay_temp < 0)
                    play_delay_temp = 0;
                time_text.setText(play_delay_temp + "");
            }
        });

        voicedialog = new ButtonDialog(this);
        voicedialog.setView(view);
        voicedialog.setTitle(mainApp.getString(R.string.reviewvoices));
        voicedialog.setCancel(mainApp.getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the edits by copying the committed values back into the temps
                // and the text views.
                play_count_temp = play_count;
                play_delay_temp = play_delay;
                nums_text.setText("" + play_count_temp);
                time_text.setText("" + play_delay_temp);
                voicedialog.dismiss();
            }
        });
        voicedialog.setConfirm(mainApp.getString(R.string.confirm), new OnClickListener() {
            @Override
            public void onClick(View v) {
                voicedialog.dismiss();
                play_count = play_count_temp;
                play_delay = play_delay_temp;
                // play_delay is stored in milliseconds; a dialog value of 3 becomes play_delay 3
                // and is saved as 3000, which getNoteSetting later reads back as 3000 / 1000 = 3.
                Notesetting(new String[]{"play_count", "play_delay"},
                        new int[]{play_count, play_delay * 1000});
            }
        });

        actionBarView = this.getLayoutInflater().inflate(R.layout.rf_review_actionbar_tilte, null);
        title = (TextView) actionBarView.findViewById(R.id.rf_actionbar_title);
        queryButton = (ImageButton) actionBarView.findViewById(R.id.rf_review_query);
        switchButton = (ImageButton) actionBarView.findViewById(R.id.rf_review_switch);
        queryButton.setImageResource(mainApp.isLight ? R.drawable.rf_action_search
                : R.drawable.rf_action_search_dark);
        switchButton
                .setImageResource(mainApp.isLight ? R.drawable.rf_menu_light
                        : R.drawable.rf_menu_dark);
        title.setTextColor(getResources().getColor(mainApp.isLight ? R.color.TitleLight
                : R.color.TitleDark));
        ImageView entryStateSubscript = (ImageView) actionBarView
                .findViewById(R.id.rf_entry_state_subscript);
        entryStateSubscript
                .setBackgroundDrawable(getResources().getDrawable(
                        mainApp.isLight ? R.drawable.rf_entry_state_subscript
                                : R.drawable.rf_entry_state_subscript_dark));
        View view1 = actionBarView.findViewById(R.id.rf_entry_state_layout);
        // Tapping the title area opens the title popup, which chooses what ShowTitle displays.
        view1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pWindow1.setAnchorView(v);
                pWindow1.show();

            }
        });
        queryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // When an item is current, the search screen opens with its key prefilled.
                if (!TextUtils.isEmpty(curitemid)) {
                    intent.putExtra("logo", 2);
                    intent.putExtra("key", curitemid);
                }
                intent.setClass(activity, SearchActivity.class);
                startActivity(intent);
            }
        });

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Clears the horizontal gravity bits and sets RIGHT, so the custom view sits on the right
        // of the action bar whatever horizontal gravity it had.
        lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RIGHT;
        actionbar.setCustomView(actionBarView, lp);

        mainApp = (RemwordApp) getApplication();
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        skip = 0;
        // Picks the popup entries for the current state before showing it: one entry while
        // settings are shown, four in card mode (child 0) and two in list mode.
        // popItemClickListener tells the four-entry and two-entry menus apart by the array length.
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!IsShowSetting) {
                    if (reMainFlipper.getDisplayedChild() == 0) {
                        String[] str = {
                                "列表式复习",
                                "删除笔记",
                                "参数设置",
                                "转移到..."
                        };

                        entryStateList = str;
                        stateAdapter.setList(entryStateList);
                    } else {
                        String[] str1 = {
                                "卡片式复习",
                                "参数设置",
                        };

                        entryStateList = str1;
                        stateAdapter.setList(entryStateList);
                    }
                } else {
                            String[] str = {
                                    "参数设置"
                            };
                            entryStateList = str;
                            stateAdapter.setList(entryStateList);
                }
                pWindow.setAnchorView(switchButton);
                pWindow.show();

            }
        });
        // List mode goes through ShowListReview, which posts message 1 itself; card mode posts
        // message 1 directly. Both reach SynNoteList, and message 2 then opens the first card when
        // defaultview is 1.
        if (defaultview == 0) {
            ShowListReview();
        }

        if (defaultview != 0) {
            handler.sendEmptyMessage(1);
        }

        todaoLearnLayout = (RelativeLayout) findViewById(R.id.rf_status_bar_layout);
        todaoLearnLayout.setBackgroundDrawable(mainApp.isLight ? getResources().getDrawable(
                R.color.descfontcolor) : getResources()
                .getDrawable(R.color.todaylearn_color));
        leftCount = (TextView) findViewById(R.id.rf_left_review_count);
        leftCount.setTextColor(mainApp.isLight ? getResources().getColor(R.color.titlecolor)
                : getResources().getColor(R.color.noinfo_textcolor));
        setLeftCount();
        // Session timing starts here, after the settings are loaded, and ShareWeibo later turns it
        // into minutes.
        reviewtime = System.currentTimeMillis();
        initPopuWindow();
        initLocalSetting();
        MobclickAgent.onEvent(this, mainApp.umuserreviewnotes);
    }

    private ArrayList<HashMap<String, Object>> settinglist;
    private ListView settingListView;
    private SettingAdapter adapter;

    /**
     * Binds the settings list. Its rows are filled later by ShowReviewSetting, and clicks dispatch
     * on the row id: 0 is the default view, 1 the page size, 2 the voice dialog, and template rows
     * use ids from 100 upward.
     */
    private void initLocalSetting() {
        settinglist = new ArrayList<HashMap<String, Object>>();

        settingListView = (ListView) findViewById(R.id.rf_localnotes_set_listview);
        adapter = new SettingAdapter(this, settinglist);
        settingListView.setAdapter(adapter);

        settingListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent != null) {
                    SettingViews views = (SettingViews) view.getTag();
                    switch (views.id) {
                        case 0:
                            final ArrayList<HashMap<String, Object>> reviewList = new ArrayList<HashMap<String, Object>>();
                            // A row's index in the defaultview string array is stored as
                            // defaultview, so the array order must match 0 for list and 1 for
                            // card.
                            final String[] str = getResources().getStringArray(R.array.defaultview);
                            for (int i = 0; i < str.length; i++) {
                                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                                hashMap.put("name", str[i]);
                                if (i == defaultview) {
                                    hashMap.put("isChecked", 1);
                                } else {
                                    hashMap.put("isChecked", 0);
                                }
                                reviewList.add(hashMap);
                            }

                            ListView defaultviewListView = new ListView(activity);
                            defaultviewListView.setDivider(mainApp.getDrawable(activity,
                                    R.drawable.rf_noteslistline));
                            defaultviewListView.setCacheColorHint(getResources().getColor(
                                    R.color.transparent_background1));

                            final RadioButtonAdapter defaultVIewAapter = new RadioButtonAdapter(
                                    activity, reviewList);
                            defaultviewListView.setAdapter(defaultVIewAapter);
                            defaultviewListView.setOnItemClickListener(new OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                                    for (int i = 0; i < reviewList.size(); i++) {
                                        if (i == position) {
                                            reviewList.get(i).put("isChecked", 1);
                                        } else {
                                            reviewList.get(i).put("isChecked", 0);
                                        }
                                    }

                                    // The choice is saved straight away, but the current screen
                                    // does not switch mode.
                                    Notesetting("defaultview", position);
                                    defaultviewMap.put("info", str[position]);
                                    defaultview = position;
                                    defaultVIewAapter.notifyDataSetChanged();
                                    adapter.notifyDataSetChanged();

                                    reviewDialog.dismiss();
                                }
                            });
                            reviewDialog = new ButtonDialog(activity);
                            reviewDialog.setTitle(getResources().getString(R.string.defaultview));
                            reviewDialog.setView(defaultviewListView);

                            reviewDialog.setConfirm(getResources().getString(R.string.close),
                                    new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            reviewDialog.dismiss();
                                        }
                                    });
                            reviewDialog.show();
                            break;
                        case 1:
                            // The stored settings are fetched again on the UI thread, so the
                            // dialog shows the current page size, or 20 when none is stored.
                            notesetting = mainApp.getBNData(mainApp.GET_NOTES_SETTING,
                                    new String[]{"book_id"}, new String[]{mainApp.book_id}, null,
                                    null);
                            final ButtonDialog reviewListCount = new ButtonDialog(activity);
                            final View reviewListCountView = getLayoutInflater().inflate(
                                    R.layout.rf_edittext, null);

                            final EditText editText = (EditText) reviewListCountView
                                    .findViewById(R.id.rf_setting_edittext);
                            TextView text = (TextView) reviewListCountView
                                    .findViewById(R.id.rf_setting_text);
                            text.setText("个");
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            editText.setGravity(Gravity.CENTER);
                            editText.setSingleLine(true);
                            // Number-only input limited to three characters keeps the value
                            // between 0 and 999.
                            editText.setFilters(new InputFilter[]{new LengthFilter(3)});

                            editText
                                    .setText(notesetting.containsField("listreviewcount") ? notesetting
                                            .getInt("listreviewcount") + ""
                                            : "20");
                            editText.setSelection(editText.getText().length());
                            reviewListCount.setView(reviewListCountView);
                            reviewListCount.setTitle(getString(R.string.reviewcount1));
                            reviewListCount.setCancel(getString(R.string.cancel),
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            reviewListCount.dismiss();
                                        }
                                    });
                            reviewListCount.setConfirm(getString(R.string.confirm), new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // An empty field counts as 20, so "" gives 20 and "35" gives
                                    // 35. A write happens only when the value differs from the
                                    // stored one, with a missing stored value treated as 20. The
                                    // limit field is read only in getNoteSetting.
                                    int temp = Integer.parseInt("".equals(""
                                            + editText.getText()) ? "20" : editText.getText() + "");
                                    int au = notesetting.containsField("listreviewcount") ? notesetting
                                            .getInt("listreviewcount") : 20;
                                    if (au != temp) {
                                        Notesetting("listreviewcount", temp);
                                        notesetting = mainApp.getBNData(mainApp.GET_NOTES_SETTING,
                                                new String[]{"book_id"},
                                                new String[]{mainApp.book_id}, null, null);
                                        listReviewCountMap.put(
                                                "info",
                                                notesetting.getInt("listreviewcount")
                                                        + getString(R.string.individual));
                                        adapter.notifyDataSetChanged();
                                    }
                                    reviewListCount.dismiss();
                                }
                            });
                            reviewListCount.show();
                            break;
                        case 2:
                            voicedialog.show();
                            break;
                        default:
                            // Template rows are matched by their displayed name, so with duplicate
                            // names only the first row is acted on. Radio rows (type 1) open the
                            // choice dialog with that row's options; toggle rows flip isChecked
                            // between 0 and 1 and write it into tmplsetting.
                            final String name = views.name.getText().toString();
                            int size = settinglist.size();
                            HashMap<String, Object> map;
                            for (int i = 0; i < size; i++) {
                                map = settinglist.get(i);
                                if (name.equals("" + map.get("name"))) {
                                    int type = Integer.parseInt("" + map.get("type"));
                                    if (type == 1) {
                                        ArrayList<HashMap<String, Object>> tempMapList = (ArrayList<HashMap<String, Object>>) map
                                                .get("radio");
                                        // The list object bound to tabsAapter is emptied and
                                        // refilled rather than replaced, so the adapter sees the
                                        // new options.
                                        tabsList.removeAll(tabsList);
                                        tabsList.addAll(tempMapList);
                                        tabsAapter.notifyDataSetChanged();
                                        tabDialog.setData(map);
                                        tabDialog.show();
                                    } else {
                                        if (Integer.parseInt("" + map.get("isChecked")) == 0)
                                            map.put("isChecked", 1);
                                        else
                                            map.put("isChecked", 0);
                                        changetmplSetting(map);
                                    }
                                    break;
                                }

                            }
                            // The whole template is sent after every template click, including a
                            // radio click that has only opened the choice dialog so far.
                            setRemeberMode("tmplsetting", 100, tmplsetting);
                            break;
                    }
                }

            }
        });
    }

    /**
     * Flattens one template group into settinglist: a header row (title 1) followed by one row per
     * item. Each item row gets id index + i, its first "set" value as isChecked and the group key
     * as parent. For example, index 100 with three items gives ids 100, 101 and 102, which all
     * fall to the default branch of the click handler.
     */
    private void getItems(String name, int index) {
        BasicBSONObject bo = (BasicBSONObject) tmplsetting.get(name);
        String parent = bo.getString("name");

        HashMap<String, Object> localdictmap = new HashMap<String, Object>();
        localdictmap.put("title", 1);
        localdictmap.put("name", parent);
        settinglist.add(localdictmap);
        @SuppressWarnings("unchecked")
        ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>) bo.get("items");
        HashMap<String, Object> localdictmap1;
        ArrayList<HashMap<String, Object>> tempList1;
        BasicBSONObject object;
        ArrayList<Integer> sets;
        tempList1 = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < list.size(); i++) {
            object = list.get(i);
            sets = (ArrayList<Integer>) object.get("set");
            localdictmap1 = new HashMap<String, Object>();
            localdictmap1.put("name", object.getString("name"));
            localdictmap1.put("id", index + i);
            localdictmap1.put("isChecked", sets.get(0));
            localdictmap1.put("info", "");
            localdictmap1.put("parent", name);
            // "turn" items become toggle rows (type 0). "radio" items become type 1 rows whose
            // option list marks the option at the position in set[0], and that option's label
            // becomes the row info.
            if ("turn".equals(object.getString("type")))
                localdictmap1.put("type", 0);
            else if ("radio".equals(object.getString("type"))) {
                // The choice dialog and its list are rebuilt for every radio item met, so the
                // dialog built last is the one used afterwards.
                initTabsListView();
                localdictmap1.put("type", 1);
                ArrayList<String> subItems = (ArrayList<String>) object.get("items");
                ArrayList<HashMap<String, Object>> subList = new ArrayList<HashMap<String, Object>>();
                String str;
                for (int a = 0; a < subItems.size(); a++) {
                    str = subItems.get(a);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("name", str);
                    if (a == sets.get(0)) {
                        map.put("isChecked", 1);
                        localdictmap1.put("info", str);
                    } else
                        map.put("isChecked", 0);
                    subList.add(map);
                }
                localdictmap1.put("radio", subList);
            }
            tempList1.add(localdictmap1);
            settinglist.add(localdictmap1);
        }

    }

    /**
     * Writes a row's new value back into tmplsetting: the chosen position for radio rows, or
     * isChecked for toggles. The value is wrapped in a one-element list that replaces "set" on the
     * first item with the same name in the parent group; a toggle switched on becomes set [1].
     */
    private void changetmplSetting(HashMap<String, Object> temp) {
        HashMap<String, Object> map = temp;
        String parent = "" + map.get("parent");

        int set;
        if (Integer.parseInt("" + map.get("type")) == 1)
            set = Integer.parseInt("" + map.get("position"));
        else
            set = Integer.parseInt("" + map.get("isChecked"));
        ArrayList<Integer> sets = new ArrayList<Integer>();
        sets.add(new Integer(set));
        BasicBSONObject bo = (BasicBSONObject) tmplsetting.get(parent);
        @SuppressWarnings("unchecked")
        ArrayList<BasicBSONObject> items = (ArrayList<BasicBSONObject>) bo.get("items");
        BasicBSONObject bs;
        for (int x = 0; x < items.size(); x++) {
            bs = items.get(x);
            String nameString = "" + map.get("name");
            if (nameString.equals(bs.getString("name"))) {
                bs.append("set", sets);
                break;
            }
        }
    }

    private ArrayList<HashMap<String, Object>> tabsList;
    private RadioButtonAdapter tabsAapter;
    private ButtonDialog tabDialog = null;
    private BasicBSONObject tmplsetting = null;

    /**
     * Builds the radio choice dialog. Its adapter caps the list at 350 px high when it holds more
     * than four options, so a long list scrolls inside the dialog instead of stretching it.
     */
    private void initTabsListView() {
        tabsList = new ArrayList<HashMap<String, Object>>();
        final ListView tabsListView = new ListView(activity);
        tabsListView.setDivider(mainApp.getDrawable(activity, R.drawable.rf_noteslistline));
        tabsListView.setCacheColorHint(activity.getResources().getColor(
                R.color.transparent_background1));
        tabsAapter = new RadioButtonAdapter(activity, tabsList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                if (tabsAapter.getCount() > 4) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, 350);
                    tabsListView.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    tabsListView.setLayoutParams(params);
                }
            }
        };

        tabsListView.setAdapter(tabsAapter);
        tabsListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < tabsList.size(); i++) {
                    if (i == position) {
                        tabsList.get(i).put("isChecked", 1);
                    } else {
                        tabsList.get(i).put("isChecked", 0);
                    }
                }
                tabsAapter.notifyDataSetChanged();
                tabDialog.dismiss();
                // The settings row given to tabDialog.setData is updated with the chosen label and
                // position, which changetmplSetting then copies into tmplsetting before the
                // template is sent.
                HashMap<String, Object> map = (HashMap<String, Object>) tabDialog.getData();
                map.put("info", "" + tabsList.get(position).get("name"));
                map.put("position", position);
                changetmplSetting(map);
                setRemeberMode("tmplsetting", 100, tmplsetting);
            }
        });
        tabDialog = new ButtonDialog(activity);
        tabDialog.setTitle("设置");
        tabDialog.setView(tabsListView);
        tabDialog.setConfirm(activity.getResources().getString(R.string.close),
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tabDialog.dismiss();
                    }
                });

    }

    /**
     * Refreshes the settings list, then sends the key, value and whole template for the current
     * dictionary on a DictThread with dictAction 21, handing it this activity's handler.
     */
    public void setRemeberMode(String key_action, Object value, BasicBSONObject tmplset) {
        adapter.notifyDataSetChanged();
        DictThread entryThread = new DictThread(mainApp, handler);
        entryThread.dictAction = 21;
        entryThread.data.append("dict_id", curdictid);
        entryThread.data.append("key_action", key_action);
        entryThread.data.append("value", value);
        entryThread.data.append("tmplsetting", tmplset);
        entryThread.start();
    }

    /**
     * Creates both popups; the title popup marks ShowTitleFlag as selected, which is why this runs
     * from init after getNoteSetting has read select_menu.
     */
    private void initPopuWindow() {
        stateAdapter = new EntryStateAdapter(activity, entryStateList, mainApp);
        pWindow = new IcsListPopupWindow(activity);
        pWindow.setContentWidth(mainApp.dip2px(activity, 170));
        pWindow.setModal(true);
        pWindow.setAdapter(stateAdapter);
        pWindow.setOnItemClickListener(popItemClickListener);
        stateAdapter1 = new EntryStateAdapter(activity, entryStateList1, mainApp);
        stateAdapter1.setSelected(ShowTitleFlag);
        pWindow1 = new IcsListPopupWindow(activity);
        pWindow1.setContentWidth(mainApp.dip2px(activity, 200));
        pWindow1.setModal(true);
        pWindow1.setAdapter(stateAdapter1);
        pWindow1.setOnItemClickListener(popItemClickListener1);
    }

    /**
     * The meaning of a clicked position depends on which menu was shown. Card menu: 0 switches to
     * list, 1 asks to delete and then sends flag 1, 2 opens settings, 3 moves the note. List menu:
     * 0 switches to card, 1 opens settings. While settings are shown, any entry closes them.
     */
    AdapterView.OnItemClickListener popItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if (!IsShowSetting) {
                switch (arg2) {
                    case 0:
                        if (reMainFlipper.getDisplayedChild() == 0) {
                            // The mode change is local; it is not written to the stored
                            // defaultview.
                            defaultview = 0;
                            ShowListReview();
                        } else {
                            defaultview = 1;
                            ShowCardReview();
                        }
                        invalidateOptionsMenu();
                        break;
                    case 1:
                        if (entryStateList.length == 4) {
                            // The delete dialog is built once and reused for later deletions.
                            if (deldialog == null) {
                                deldialog = new ButtonDialog(activity);
                                deldialog.setTitle(mainApp.getString(R.string.dialogtitle));
                                deldialog.setContent(mainApp.getString(R.string.confirmdeldict));
                                deldialog.setCancel(mainApp.getString(R.string.cancel),
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                deldialog.dismiss();
                                            }
                                        });
                                deldialog.setConfirm(mainApp.getString(R.string.confirm),
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                deldialog.dismiss();
                                                FNKFcomopt(1);
                                            }
                                        });
                            }
                            deldialog.show();
                        } else if (entryStateList.length == 2) {
                            ShowReviewSetting(!IsShowSetting);
                        }
                        break;
                    case 2:
                        ShowReviewSetting(!IsShowSetting);
                        break;
                    case 3:
                        NoteMoveToOthers change_storage = new NoteMoveToOthers(
                                activity, curdictid, curitemid, Localnotesreview.this);
                        change_storage.notesChangeStorage();
                        break;
                }
            } else {
                ShowReviewSetting(!IsShowSetting);
            }
            pWindow.dismiss();

        }
    };

    /**
     * Applies the chosen title mode at once and stores the position as select_menu.
     */
    AdapterView.OnItemClickListener popItemClickListener1 = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ShowTitleFlag = position;
            ShowTitle(position);
            stateAdapter1.setSelected(position);
            stateAdapter1.notifyDataSetChanged();
            Notesetting(new String[]{"select_menu"}, new int[]{position});
            pWindow1.dismiss();
        }
    };

    /**
     * true hides the review views and, on a worker thread, sends opt 412 with remember_mode 1,
     * fetches the template with opt 411 and reloads the stored settings. Then, on the UI thread,
     * it rebuilds settinglist as three fixed rows (ids 0, 1, 2) followed by the template rows.
     * false restores the review views and reloads by the same paths as init. The menu is
     * invalidated either way because its items depend on IsShowSetting.
     */
    private void ShowReviewSetting(boolean Sflag) {
        if (Sflag) {
            todaoLearnLayout.setVisibility(View.GONE);
            settingListView.setVisibility(View.VISIBLE);
            reMainFlipper.setVisibility(View.GONE);
            title.setText("参数设置");
            IsShowSetting = Sflag;
            new Thread() {
                @Override
                public void run() {
                    BasicBSONObject basicBSONObject = new BasicBSONObject();
                    basicBSONObject.append("opt", 412);
                    basicBSONObject.append("dict_id", curdictid);
                    basicBSONObject.append("remember_mode", 1);
                    mainApp.sendMsg(BSON.encode(basicBSONObject));
                    BasicBSONObject object4 = mainApp.getBNData(411, new String[]{"dict_id"},
                            new String[]{curdictid}, null, null);
                    tmplsetting = (BasicBSONObject) object4.get("tmplsetting");
                    notesetting = mainApp.getBNData(mainApp.GET_NOTES_SETTING,
                            new String[]{"book_id"}, new String[]{mainApp.book_id}, null, null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is emptied in place because the settings adapter holds this
                            // same list object.
                            settinglist.removeAll(settinglist);
                            defaultviewMap = new HashMap<String, Object>();
                            defaultviewMap.put("name", getString(R.string.defaultview));
                            defaultviewMap.put("type", 1);
                            defaultviewMap.put("isChecked", 0);
                            defaultviewMap.put("id", 0);
                            settinglist.add(defaultviewMap);
                            listReviewCountMap = new HashMap<String, Object>();
                            listReviewCountMap.put("name", getString(R.string.reviewcount1));
                            listReviewCountMap.put("type", 1);
                            listReviewCountMap.put("isChecked", 0);
                            listReviewCountMap.put("id", 1);
                            settinglist.add(listReviewCountMap);
                            voiceviewMap = new HashMap<String, Object>();
                            voiceviewMap.put("name", "语音设置");
                            voiceviewMap.put("type", 1);
                            voiceviewMap.put("isChecked", 0);
                            voiceviewMap.put("id", 2);
                            settinglist.add(voiceviewMap);
                            if (notesetting.containsField("listreviewcount")) {
                                listReviewCountMap.put("info", notesetting.getInt("listreviewcount")
                                        + getString(R.string.individual));
                            } else {
                                listReviewCountMap.put("info", "20" + getString(R.string.individual));
                            }
                            // The stored default view overwrites the field, and the label follows
                            // it: 1 shows defaultview1 and any other value defaultview2.
                            defaultview = notesetting.getInt("defaultview");
                            defaultviewMap.put("info", getResources().getString(
                                    defaultview == 1 ? R.string.defaultview1 : R.string.defaultview2));
                            if (tmplsetting != null) {
                                Set<String> keys = tmplsetting.keySet();
                                int index = 100;
                                Iterator<String> iterator = keys.iterator();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    getItems(key, index);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }.start();
        } else {
            todaoLearnLayout.setVisibility(View.VISIBLE);
            settingListView.setVisibility(View.GONE);
            reMainFlipper.setVisibility(View.VISIBLE);
            IsShowSetting = Sflag;
            if (defaultview == 0) {
                ShowListReview();
            }
            if (defaultview != 0) {
                handler.sendEmptyMessage(1);
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Writes the named integer fields into the current book's note settings; the call blocks, and
     * the click handlers invoke it on the UI thread.
     */
    private void Notesetting(String[] name, int[] i) {
        mainApp.getBNData(mainApp.SET_NOTES_SETTING, new String[]{"book_id"},
                new String[]{mainApp.book_id}, name, i);
    }

    private void Notesetting(String name, int i) {
        BasicBSONObject listitem = mainApp.getBNData(mainApp.SET_NOTES_SETTING,
                new String[]{"book_id"}, new String[]{mainApp.book_id}, new String[]{name},
                new int[]{i});
        mainApp.mainLog(5, "setAi", listitem.toString());
    }

    /**
     * Cleared while a count request runs, so calls to setLeftCount during that time are ignored.
     */
    boolean setcountover = true;

    /**
     * Fetches the remaining count on a worker thread, group-wide in all-books mode and per book
     * otherwise, and updates leftCount on the UI thread. The first successful reply also fixes
     * reviewcount when it is 0: a first count of 37 sets it to 37, and a later count of 20 leaves
     * it at 37.
     */
    private void setLeftCount() {
        if (setcountover) {
            new Thread() {
                public void run() {
                    setcountover = false;
                    mainApp.mainLog(5, "setLeftCount", "开始");
                    BasicBSONObject temp;
                    if (reviewAll) {
                        temp = mainApp.getBNData(mainApp.GET_BOOK_REVIEW_COUNT,
                                new String[]{"groupid"}, new String[]{"all"},
                                null, null);
                    } else{
                        temp = mainApp.getBNData(mainApp.GET_BOOK_REVIEW_COUNT,
                                new String[]{"book_id"}, new String[]{mainApp.book_id},
                                null, null);
                    }
                    if (temp.getInt("ok") == 1) {
                        count = temp.getInt("count");
                        if (reviewcount == 0)
                            reviewcount = count;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (leftCount != null)
                                    leftCount.setText(getString(R.string.leftreviewcount) + count);
                            }
                        });
                    }
                    mainApp.mainLog(5, "setLeftCount", "结束");
                    setcountover = true;
                }
            }.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    LoadImageAysnc loadimageAysnc;

    /**
     * Binds the card views and adds the card web view. Tapping the title panel reveals the web
     * content and hides the panel. Handler message 2 replaces the adapter bound here on every
     * load.
     */
    public void ShowContentView() {
        item_web_lin_text = (TextView) this.findViewById(R.id.rf_localnotes_item_web_lin_text);
        item_web_lin_img = (ImageView) this.findViewById(R.id.rf_localnotes_img);
        item_web_lin_text.setTextColor(getResources().getColor(
                mainApp.isLight ? R.color.TitleLight : R.color.TitleDark));
        TextView text2 = (TextView) this.findViewById(R.id.rf_localnotes_item_web_lin_text2);
        text2.setTextColor(getResources().getColorStateList(
                mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
                        : R.drawable.rf_listview_item_text_info_status_dark));
        item_web_lin = (RelativeLayout) this.findViewById(R.id.rf_localnotes_item_web_lin);
        item_web_lin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                layout.setVisibility(View.VISIBLE);
                item_web_lin.setVisibility(View.INVISIBLE);
            }
        });

        reMainFlipper = (ViewFlipper) findViewById(R.id.rf_localnotes_vfillper);
        layout = (LinearLayout) findViewById(R.id.rf_localnotes_item_web);
        webview = new HTML5WebView(activity);
        layout.addView(webview, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        listview = (ListView) findViewById(R.id.pull_lisview);

        imagetadapter = new ReImageTextAdapter(activity, R.layout.rf_localnotes_review_worddetail,
                list);

        listview.setAdapter(imagetadapter);
    }

    /**
     * Runs on the main thread and serializes the results of worker threads. Messages 1 and 2 load
     * and show a page, 3 shows a downloaded item, 4 and 5 show and hide progress, 6 reports a
     * failed download, 7 shows the next card and 8 ends the session.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Loads are skipped once the activity is finishing, so late messages from
                    // worker threads do not touch a closing screen.
                    if (activity != null && !activity.isFinishing()) {
                        SynNoteList();
                    }
                    break;
                case 2:
                    if (activity != null && !activity.isFinishing()) {
                        if (dialog != null)
                            dialog.hide();
                        // The page is copied into the shared list and every position's checked
                        // flag reset to false before a fresh adapter is bound.
                        ArrayList<Localnoteswdetail> listdata = (ArrayList<Localnoteswdetail>) msg.obj;
                        list.clear();
                        list.addAll(listdata);
                        for (int i = 0; i < list.size(); i++) {
                            isSelected.put(i, false);
                        }
                        imagetadapter = new ReImageTextAdapter(activity,R.layout.rf_localnotes_review_worddetail, list);
                        listview.setAdapter(imagetadapter);
                        // In card mode the first note of the new page becomes the card; an empty
                        // page leaves the current view as it is.
                        if (!list.isEmpty() && defaultview == 1)
                            ShowCardReview();
                    }
                    break;
                // Sent after DownloadDictItem succeeds; by then url, curdictid and curitemid
                // already describe the downloaded item.
                case 3:
                    if (isListReview) {
                        ShowWebDialog(url);
                    } else {
                        isReviewFW(1);
                        automaticPlay();
                        loadUrl(url);
                    }

                    break;
                case 4:
                    if (activity != null && !activity.isFinishing()) {

                       dialog.show();

                    }
                    break;
                case 5:
                    if (activity != null && !activity.isFinishing()) {
                        dialog.hide();
                    }
                    break;
                case 6:
                    Toast(mainApp.getString(R.string.downdictfailed));
                    break;
                case 7:
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Requests the content of the item FNKFcomopt made current with review
                            // 1; a -102 reply means the item is missing locally and offers a
                            // download.
                            BasicBSONObject item = mainApp
                                    .getBNData(
                                            mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
                                            new String[]{
                                                    "book_id", "dict_id", "item_id"
                                            },
                                            new String[]{
                                                    mainApp.book_id, curdictid, curitemid
                                            }, new String[]{
                                            "review"
                                    }, new int[]{
                                            1
                                    });
                            if (item.getInt("ok") > 0) {
                                loadUrl(item.getString("content_url"));
                                isReviewFW(1);
                                automaticPlay();
                            }
                            if (item.getInt("ok") == -102) {
                                DownloadDictItem();
                            }
                            isPlay();
                        }
                    });
                    break;
                case 8:
                    ShareWeibo();
                    break;
            }
        }
    };

    /**
     * Runs on the handler's thread and fetches the page synchronously, then posts it as message 2.
     */
    private void SynNoteList() {
        if (dialog != null && !dialog.isShowing())
            dialog.show();
        ArrayList<Localnoteswdetail> listdata = getLocalnotes();
        Message msg = new Message();
        msg.what = 2;
        msg.obj = listdata;
        handler.sendMessage(msg);
    }

    private ButtonDialog deldialog, deldialog1;

    /**
     * Sends the do_what flag for the current item on a worker thread; the reply's info names the
     * next item, which message 7 then shows. A null info means the current book is done: the queue
     * advances and the page reloads (message 1), or the session ends (message 8). In single-book
     * mode the queue is empty, so UpNotesId returns true and message 8 follows.
     */
    private synchronized void FNKFcomopt(final int flag) {
        if (isMayFNK) {
            isMayFNK = false;
            new Thread() {
                public void run() {
                    BasicBSONObject item = mainApp.getBNData(mainApp.DICTITEMOPT,
                            new String[]{"book_id", "dict_id", "item_id"},
                            new String[]{mainApp.book_id, curdictid, curitemid},
                            new String[]{"do_what"}, new int[]{flag});
                    if (item.getInt("ok") > 0) {
                        BasicBSONObject info = (BasicBSONObject) item.get("info");
                        if (info != null) {
                            curdictid = info.getString("did");
                            Pcuritemid = curitemid;
                            curitemid = info.getString("name");
                            voice = info.getInt("voice");
                            mp3url = info.getString("mp3url");
                            handler.sendEmptyMessage(7);
                        } else {

                             if(!UpNotesId()) {
                             handler.sendEmptyMessage(1);
                             } else {
                             handler.sendEmptyMessage(8);
                             }
                        }
                    }
                    // The count is refreshed whatever the reply was, and the busy flag is cleared
                    // only after it.
                    setLeftCount();
                    isMayFNK = true;
                }
            }.start();
        }
    }

    @Override
    protected void onStop() {
        abc=false;
        super.onStop();
    }
    boolean abc=true;

    /**
     * List-mode delete: sends the flag for the current item, then always reloads the page and
     * refreshes the count, whatever the result.
     */
    private void DelFromList(final int flag) {
        if (isMayFNK) {
            isMayFNK = false;
            new Thread() {
                public void run() {
                    mainApp.getBNData(mainApp.DICTITEMOPT,
                            new String[]{"book_id", "dict_id", "item_id"},
                            new String[]{mainApp.book_id, curdictid, curitemid},
                            new String[]{"do_what"}, new int[]{flag});
                    handler.sendEmptyMessage(1);
                    setLeftCount();
                    isMayFNK = true;
                }
            }.start();
        }
    }

    /**
     * Sends the whole page's grades in one request. Success resets skip and reloads from the first
     * page; failure shows a toast. It blocks, so callers run it off the UI thread.
     */
    private void EvaluateNoteList(List<Map<String, Object>> list) {
        mainApp.mainLog(5, "EvaluateNoteList", "开始");

        BasicBSONObject msgobj = new BasicBSONObject();
        msgobj.append("opt", mainApp.EVALUATE_NOTE_LIST);
        msgobj.append("book_id", mainApp.book_id);
        msgobj.append("list", list);
        BasicBSONObject infoObject = mainApp.sendMsg(BSON.encode(msgobj));
        if (infoObject.getInt("ok") > 0) {
            skip = 0;
            handler.sendEmptyMessage(1);
        } else {
            Toast(mainApp.getString(R.string.submitfailed));
        }
        setLeftCount();

        mainApp.mainLog(5, "EvaluateNoteList", "结束");
    }

    private void isPlay() {
    }

    BasicBSONObject notesetting = null;

    /**
     * Reads the stored settings on a worker thread and applies defaults: page size 20, play count
     * 1, delay 1 s, title mode 0, and remember_type 0 unless the reply is ok 1. It then runs init
     * on the UI thread. The delay is stored in milliseconds and divided with integer division, so
     * 2500 gives 2.
     */
    private void getNoteSetting() {
        new Thread() {
            public void run() {
                BasicBSONObject listitem = mainApp.getBNData(mainApp.GET_NOTES_SETTING,
                        new String[]{"book_id"}, new String[]{mainApp.book_id}, null, null);
                autoPlay = listitem.containsField("reviewplay") && listitem.getInt("reviewplay") == 1;
                defaultview = listitem.containsField("defaultview") ? listitem
                        .getInt("defaultview") : 1;
                final int au = listitem.containsField("listreviewcount") ? listitem
                        .getInt("listreviewcount") : 20;
                limit = au;
                final int aa = listitem.containsField("play_count") ? listitem
                        .getInt("play_count") : 1;
                play_count_temp = play_count = aa;
                final int bb = listitem.containsField("play_delay") ? listitem
                        .getInt("play_delay") / 1000 : 1;
                play_delay_temp = play_delay = bb;
                ShowTitleFlag = listitem.containsField("select_menu") ? listitem
                        .getInt("select_menu") : 0;
                if (listitem.getInt("ok") == 1)
                    ai = listitem.getInt("remember_type");
                else
                    ai = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        init();
                        dialog.dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * When autoPlay is on, empties poollist and queues playback of the current item. In list mode
     * the queued thread plays nothing and only removes itself.
     */
    private void automaticPlay() {
        if (autoPlay) {
            mainApp.poollist.removeAll(mainApp.poollist);
            if (mainApp.poollist.size() < mainApp.limitpoolsize) {
                Thread t = new Thread() {
                    public void run() {
                        if (!isListReview) {
                            mainApp.PlayWord(activity, curitemid.trim(), curdictid, 0,
                                    (int) (play_delay * 1000), play_count, 0, null);
                        }
                        mainApp.poollist.remove(this);
                    }
                };
                mainApp.poollist.add(t);
                mainApp.exepool.execute(t);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Syncs the current book with progress updates and then offers a share. It refuses to start
     * when a sync is already running, and when mainApp.IsSDAvailale reports too little storage it
     * calls ShiftFile and returns.
     */
    private void UpDataNote() {
        if (!isupdating) {
            isupdating = true;
            if (!mainApp.IsSDAvailale(mainApp.LimitSd)) {
                mainApp.ShiftFile(activity, false);
                isupdating = false;
                return;
            }
            new Thread() {
                public void run() {
                    isbreak = false;
                    IsLimit = false;
                    boolean state = true;
                    upnotesocket = new SocketClient(mainApp);
                    BasicBSONObject basicBSONObject = new BasicBSONObject();
                    basicBSONObject.append("opt", mainApp.PACKET_TYPE_START_SYNC_BOOK_DATA);
                    basicBSONObject.append("book_id", mainApp.book_id);

                    upnotesocket.OutputMessage(BSON.encode(basicBSONObject));
                    // Reads progress messages until a reply with ok <= 0, a reply with ok 1 and
                    // state 0, a closed socket, or a user cancel that the interrupt request
                    // confirms.
                    while (state) {
                        if (isbreak
                                && mainApp.getBNData(mainApp.INTERRUPT_NOTES_SYNC,
                                new String[]{"book_id"}, new String[]{mainApp.book_id}, null,
                                null).getInt("ok") > 0)
                            break;
                        endtime = System.currentTimeMillis();
                        if (upnotesocket == null)
                            break;
                        final BasicBSONObject object = upnotesocket.ReadMessage();
                        if (object.getInt("ok") <= 0) {
                            // A -100 reply marks the limit case; an error text shorter than four
                            // characters is replaced by the viplimit string.
                            if (object.getInt("ok") == -100) {
                                IsLimit = true;
                                Limitstr = object.getString("error");
                                if (Limitstr == null || Limitstr.length() < 4) {
                                    Limitstr = getString(R.string.viplimit);
                                }
                            }
                            break;
                        }

                        if (object.getInt("ok") == 1) {
                            if (object.getInt("state") == 0)
                                break;
                        }
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // current is clamped to total and converted to a percentage;
                                // current 30 of total 120 gives 25. Redraws happen at most every
                                // 200 ms, and starttime starts at 0, so the first message always
                                // redraws.
                                int total = object.getInt("total");
                                int curent = object.getInt("current");
                                if (total > 0) {
                                    if (curent > total)
                                        curent = total;
                                    if (endtime - starttime > 200) {
                                        String str = "";
                                        if (object.getInt("step") == 1)
                                            str = mainApp.getString(R.string.upnotelocallog)
                                                    .replace("[0]", "" + curent)
                                                    .replace("[1]", total + "");
                                        else if (object.getInt("step") == 2)
                                            str = mainApp.getString(R.string.downnotelog)
                                                    .replace("[0]", "" + curent)
                                                    .replace("[1]", total + "");
                                        else if (object.getInt("step") == 3)
                                            str = mainApp.getString(R.string.downnotedata)
                                                    .replace("[0]", "" + curent)
                                                    .replace("[1]", total + "");
                                        int progeress = curent * 100 / total;

                                        if (!isbreak) {
                                            updatadialog.setProgress(progeress);
                                            updatadialog.SetUpDateText(str);
                                            starttime = endtime;
                                        }
                                    }

                                }
                            }
                        });
                    }
                    isupdating = false;
                    if (upnotesocket != null) {
                        upnotesocket.closeSocket();
                        upnotesocket = null;
                    }
                    // After the loop, a limit reply shows the limit dialog. Otherwise the server
                    // share text is requested with reviewcount; a tip is shared through
                    // UMSnsService, and a failed request closes the screen.
                    if (IsLimit) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatadialog.dismiss();
                                if (activity != null && !activity.isFinishing()) {
                                    ShowMessageDialog dialog = new ShowMessageDialog(activity,
                                            Limitstr, mainApp.getString(
                                            R.string.taobaopay), mainApp);
                                    dialog.show();
                                }
                            }
                        });
                    } else {
                        final BasicBSONObject sharestr = mainApp
                                .getBNData(mainApp.SHAREMEASSAGE, new String[]{"para"},
                                        new String[]{reviewcount + ""}, new String[]{"type"},
                                        new int[]{1});
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatadialog.dismiss();
                            }
                        });
                        if (sharestr.getInt("ok") > 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    String tip = sharestr.getString("tip");
                                    if (tip != null && tip.length() > 0
                                            && !activity.isFinishing()) {
                                        UMSnsService.share(activity, tip,
                                                new DataSendCallbackListener() {
                                                    @Override
                                                    public void onDataSendFinished(
                                                            RETURN_STATUS arg0, SHARE_TO arg1) {
                                                        // After a Sina share, the returned token is bound to
                                                        // the account on a separate thread with follow 0,
                                                        // and any failure of that call is ignored.
                                                        if (arg1 == SHARE_TO.SINA) {
                                                            CallBackObject = UMSnsService
                                                                    .getAccessToken(activity,
                                                                            SHARE_TO.SINA);
                                                            if (CallBackObject != null) {
                                                                new Thread() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            Log.e(
                                                                                    "weiboobjcet",
                                                                                    mainApp
                                                                                            .getBNData(
                                                                                                    mainApp.WEIBOBIND,
                                                                                                    new String[]{
                                                                                                            "uid",
                                                                                                            "access_token",
                                                                                                            "type"
                                                                                                    },
                                                                                                    new String[]{
                                                                                                            CallBackObject
                                                                                                                    .getString("uid"),
                                                                                                            CallBackObject
                                                                                                                    .getString("secret"),
                                                                                                            "sina"
                                                                                                    },
                                                                                                    new String[]{
                                                                                                            "follow"
                                                                                                    },
                                                                                                    new int[]{
                                                                                                            0
                                                                                                    })
                                                                                            .toString());
                                                                        } catch (Exception e) {

                                                                        }
                                                                    }

                                                                }.start();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onDataSendFailedWithException(
                                                            UMSNSException arg0, SHARE_TO arg1) {

                                                    }
                                                });
                                    }
                                }
                            });
                        } else {
                            Close();
                        }
                    }
                }
            }.start();
        }

    }

    /**
     * Applies the title mode: 0 the current key, 1 the previous key, 2 a fixed string.
     */
    private void ShowTitle(int flag) {
        switch (flag) {
            case 0:
                title.setText(curitemid);
                break;
            case 1:
                // When no previous key exists yet, a fixed string is stored and then shown.
                if (Pcuritemid == null || Pcuritemid.length() < 1)
                    Pcuritemid = "尚无上个标题";
                title.setText(Pcuritemid);
                break;
            case 2:
                title.setText("隐藏标题");
                break;
        }
    }

    /**
     * Called after a note is moved. In list mode (child 1) the detail dialog closes and the page
     * reloads; in card mode flag 1 is sent, which also advances to the next item.
     */
    @Override
    public void changStorageSuccess() {
        if (reMainFlipper.getDisplayedChild() == 1) {
            webDialog.dismiss();
            handler.sendEmptyMessage(1);
        } else
            FNKFcomopt(1);
    }

    /**
     * The completion dialog is built once, so its text uses the counts from the first call.
     * Minutes are elapsed / 60000 + 1: 30 s gives 1 and 90 s gives 2. Finish closes the screen;
     * the share button starts UpDataNote behind a progress dialog.
     */
    private void ShareWeibo() {
        if (fdialog == null) {
            fdialog = new ButtonDialog(activity);
            fdialog.setCancel(mainApp.getString(R.string.finish), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fdialog.dismiss();
                    Close();
                }
            });
            fdialog.setTitle(mainApp.getString(R.string.reviewfinish));
            String str = mainApp.getString(R.string.reviewSuccess);
            str = str.replace("[0]", reviewcount + "");
            long endreviewtime = System.currentTimeMillis();
            long time = ((endreviewtime - reviewtime) / 60000 + 1);
            str = str.replace("[1]", time + "");
            fdialog.setContent(str);
            fdialog.setConfirm(mainApp.getString(R.string.shareweibo), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fdialog.dismiss();
                    if (updatadialog == null) {
                        updatadialog = new ProgressBarDialog(activity, 2, mainApp.isLight);
                        // Cancelling the progress dialog sets isbreak, which makes the sync loop
                        // request an interrupt.
                        updatadialog.setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                isbreak = true;
                                updatadialog.dismiss();
                            }
                        });
                        updatadialog.SetDownText(mainApp.getString(R.string.synnotedata));
                        updatadialog.SetTitleText(mainApp.getString(R.string.dialogtitle));

                    }
                    updatadialog.show();
                    UpDataNote();
                }
            });
        }

        if (!isFinishing()) {
            fdialog.show();
        }
    }

    /**
     * Loads the cached picture for the current key, a PNG named by the key's MD5 under cachePath,
     * without the memory cache.
     */
    private synchronized void ShowLocalReviewPic() {
        final StringBuffer sb = new StringBuffer();
        sb.append(mainApp.cachePath);
        sb.append("/");
        sb.append(mainApp.getMd5(curitemid));
        sb.append(".png");
        loadimageAysnc.loadImageNoCache(sb.toString(), callBack);
    }

    /**
     * If a picture exists, a show-picture icon appears and tapping it swaps in the picture;
     * otherwise the image view is hidden.
     */
    private LoadImageAysnc.ImageCallBack callBack = new LoadImageAysnc.ImageCallBack() {

        @Override
        public void imageLoaded(final String name, final SoftReference<Drawable> drawable) {
            if (item_web_lin_img != null) {
                if (drawable != null && drawable.get() != null) {

                    item_web_lin_img.setVisibility(View.VISIBLE);
                    item_web_lin_img.setBackgroundResource(R.drawable.rf_show_pic);
                    item_web_lin_img.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item_web_lin_img.setBackgroundDrawable(drawable.get());
                        }
                    });
                } else
                    item_web_lin_img.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Makes the first note of the page the card. The content request blocks the calling thread,
     * and the flipper moves to the card only when the reply is ok > 0; -102 offers a download
     * instead.
     */
    public void ShowCardReview() {

        isListReview = false;
        if (list.isEmpty())
            return;
        Localnoteswdetail selItem = list.get(0);
        curdictid = selItem.getDict_id();
        Pcuritemid = curitemid;
        curitemid = selItem.getDictitemid();
        voice = selItem.getVoice();
        mp3url = selItem.getMp3url();
        BasicBSONObject item = mainApp.getBNData(mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
                new String[]{"book_id", "dict_id", "item_id"}, new String[]{mainApp.book_id,
                        curdictid, curitemid}, new String[]{"review"}, new int[]{1});
        if (item.getInt("ok") > 0) {
            isReviewFW(1);
            automaticPlay();
            loadUrl(item.getString("content_url"));
            reMainFlipper.setDisplayedChild(0);
            invalidateOptionsMenu();
        }
        if (item.getInt("ok") == -102) {
            DownloadDictItem();
        }
        isPlay();
    }

    String url;

    /**
     * Uses the cached PNG when it exists. Otherwise it asks for the picture with opt 703 on a
     * worker thread, writes it at full PNG quality to the cache path and then shows it; a reply
     * without data hides the image view.
     */
    public void getPictureByResource() {
        StringBuffer sb = new StringBuffer();
        sb.append(mainApp.cachePath);
        sb.append("/");
        String md5 = mainApp.getMd5(curitemid);

        sb.append(md5);
        sb.append(".png");
        final File file = new File(sb.toString());
        if (!file.exists()) {
            new Thread() {
                @Override
                public void run() {
                    BasicBSONObject basicBSONObject = new BasicBSONObject();
                    basicBSONObject.append("opt", 703);
                    basicBSONObject.append("key", curitemid);
                    BasicBSONObject bo = mainApp.sendMsg(BSON.encode(basicBSONObject));
                    Log.e("703", bo + "");
                    byte[] binary = (byte[]) bo.get("data");
                    if (binary == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                item_web_lin_img.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        Bitmap bitmap = mainApp.getBitmapFromByte(binary);
                        try {
                            file.createNewFile();
                            FileOutputStream fOut = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            fOut.flush();
                            fOut.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        bitmap.recycle();
                        ShowLocalReviewPic();
                    }
                }
            }.start();
        } else {
            ShowLocalReviewPic();
        }
    }

    /**
     * Returns 1 when the IS_REVIEW_FW request for the current dictionary answers ok 1, otherwise
     * 0.
     */
    private int isReviewFW() {
        return mainApp.getBNData(mainApp.IS_REVIEW_FW, new String[]{"dict_id"},
                new String[]{curdictid}, new String[]{"type"}, new int[]{1}).getInt("ok") == 1 ? 1
                : 0;

    }

    /**
     * The text size falls as the key gets longer: under 20 characters 27, 20–39 gives 25, 40–59
     * gives 23, 60–79 gives 20, 80–119 gives 17, else 12, each through dip2px. A key of 45
     * characters gets 23.
     */
    public void isReviewFW(int arg) {
        if (curitemid.length() < 20)
            item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 27));
        else if (19 < curitemid.length() && curitemid.length() < 40)
            item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 25));
        else if (39 < curitemid.length() && curitemid.length() < 60)
            item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 23));
        else if (59 < curitemid.length() && curitemid.length() < 80)
            item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 20));
        else if (79 < curitemid.length() && curitemid.length() < 120)
            item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 17));
        else
            item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 12));
        item_web_lin_text.setText(curitemid);
        ShowTitle(ShowTitleFlag);
        // For dictionaries where isReviewFW returns 1 the content is shown at once. Otherwise,
        // with arg 1, only the title panel shows until it is tapped and the picture is fetched;
        // other arg values show the content.
        if (isReviewFW() == 1) {
            layout.setVisibility(View.VISIBLE);
            item_web_lin.setVisibility(View.INVISIBLE);
        } else {
            if (arg == 1) {
                layout.setVisibility(View.INVISIBLE);
                item_web_lin.setVisibility(View.VISIBLE);
                getPictureByResource();
            } else {
                layout.setVisibility(View.VISIBLE);
                item_web_lin.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Posted to the UI thread because callers include worker threads; mp3url and the ids are read
     * when the runnable runs.
     */
    public void loadUrl(final String url) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webview.loadUrl(url, mp3url, curdictid, mainApp.book_id, curitemid, 1);
            }
        });

    }

    /**
     * Posts a reload first, then shows the list child and rebuilds the menu for list mode.
     */
    public void ShowListReview() {
        handler.sendEmptyMessage(1);
        isListReview = true;
        reMainFlipper.setDisplayedChild(1);
        title.setText("复习");
        invalidateOptionsMenu();
    }

    /**
     * The search key opens search with the current key and the back key closes with result 2;
     * every key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(curitemid)) {
                intent.putExtra("logo", 2);
                intent.putExtra("key", curitemid);
            }
            intent.setClass(activity, SearchActivity.class);
            startActivity(intent);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            Back();
        }
        return false;
    }

    public void Back() {
        Close();
    }

    /**
     * Result code 2 is returned to the caller whenever this screen closes through Back, the
     * completion dialog or a failed share.
     */
    private void Close() {
        setResult(2);
        finish();
    }

    /**
     * Advances the flipper to its next child.
     */
    class ReTestOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            reMainFlipper.showNext();
        }
    }

    /**
     * For rows that carry a tag, makes the clicked note current and opens its content in the
     * detail dialog, or offers a download on -102.
     */
    class ItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            if (arg1.getTag() != null) {
                Localnoteswdetail selItem = list.get(arg2);
                curdictid = selItem.getDict_id();
                Pcuritemid = curitemid;
                curitemid = selItem.getDictitemid();
                voice = selItem.getVoice();
                mp3url = selItem.getMp3url();
                final BasicBSONObject item = mainApp.getBNData(
                        mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL, new String[]{
                                "book_id", "dict_id", "item_id"
                        }, new String[]{
                                mainApp.book_id, curdictid, curitemid
                        }, new String[]{
                                "review"
                        }, new int[]{
                                2
                        });
                if (item.getInt("ok") > 0) {
                    ShowWebDialog(item.getString("content_url"));
                }
                if (item.getInt("ok") == -102) {
                    DownloadDictItem();
                }
            }
        }
    }

    /**
     * Fetches one page for the current book. An empty page in all-books mode advances the queue
     * and recurses into the next book, returning an empty list once the queue is used up; in
     * single-book mode it calls ShareWeibo and returns empty.
     */
    public ArrayList<Localnoteswdetail> getLocalnotes() {

        ArrayList<Localnoteswdetail> local = new ArrayList<Localnoteswdetail>();

        BasicBSONObject object = mainApp.getBNData(mainApp.GETLIST_REVIEW_NOTE, new String[]{
                "book_id"
        }, new String[]{
                mainApp.book_id
        }, new String[]{
                "skip", "limit"
        }, new int[]{
                skip, limit
        });

        if (object.getInt("ok") > 0) {
            BasicBSONList booklist = (BasicBSONList) object.get("list");
            int size = booklist.size();
            if (size == 0){
                if (reviewAll) {
                    if(!UpNotesId()) {
                        local = getLocalnotes();
                        return local;
                    }
                } else
                    ShareWeibo();
            }
            BasicBSONObject item;
            Localnoteswdetail worditem;
            for (int i = startsize; i < size; i++) {
                item = (BasicBSONObject) booklist.get(i);
                worditem = new Localnoteswdetail();
                worditem.setDesc(item.getString("desc"));
                // Logo bytes are optional and stored as null when absent; a missing or unreadable
                // voice field becomes 0.
                worditem.setB(item.containsField("logo") ? (byte[]) item.get("logo") : null);
                worditem.setDict_id(item.getString("did"));
                worditem.setMp3url(item.getString("mp3url"));
                worditem.setIsitemcheck(0);
                worditem.setDictitemid(item.getString("name"));
                try {
                    worditem.setVoice(item.getInt("voice"));
                } catch (Exception e) {
                    worditem.setVoice(0);
                }
                local.add(worditem);
            }

        }
        return local;
    }

    void notifyDataSet() {
        imagetadapter.notifyDataSetChanged();
    }

    /**
     * Row views for the page. A row's checked state lives in isSelected and its expansion in
     * selectIndex, so both survive view recycling.
     */
    public class ReImageTextAdapter extends BaseAdapter {
        private int resource;
        ArrayList<Localnoteswdetail> itemInfos;
        private Context mContext;
        private LayoutInflater minflater;

        public ReImageTextAdapter(Context context, int resource, ArrayList<Localnoteswdetail> itemInfos) {
            mContext = context;
            this.resource = resource;
            this.itemInfos = itemInfos;
            minflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return itemInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return itemInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = minflater.inflate(resource, null);
                holder.viewTitle = (TextView) convertView.findViewById(R.id.rf_localnotes_review_word);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.rf_localnotes_rvforgetbutton);
                holder.play = (ImageButton) convertView.findViewById(R.id.rf_localnotes_play_button);
                holder.im = (ImageView) convertView.findViewById(R.id.rf_localnotes_im);
                holder.descText = (TextView) convertView.findViewById(R.id.rf_localnotes_desc);
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.rf_localnotes_rl);
                holder.descText.setTextColor(getResources().getColorStateList(
                        mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
                                : R.drawable.rf_listview_item_text_info_status_dark));
                holder.play.setImageResource(mainApp.isLight ? R.drawable.rf_presenter_pronsound_status
                        : R.drawable.rf_presenter_pronsound_status_dark);
                holder.checkbox.setButtonDrawable(mainApp.isLight ? R.drawable.rf_localnotes_rvforgetb_status
                        : R.drawable.rf_localnotes_rvforgetb_status_dark);
                holder.more = (Button) convertView.findViewById(R.id.rf_localnotes_more);
                holder.more.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The detail button reads the note at selectIndex, the expanded row,
                        // rather than the row it was bound to.
                        Localnoteswdetail selItem = list.get(selectIndex);
                        curdictid = selItem.getDict_id();
                        Pcuritemid = curitemid;
                        curitemid = selItem.getDictitemid();
                        voice = selItem.getVoice();
                        mp3url = selItem.getMp3url();
                        final BasicBSONObject item = mainApp.getBNData(
                                mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL, new String[]{
                                        "book_id", "dict_id", "item_id"
                                }, new String[]{
                                        mainApp.book_id, curdictid, curitemid
                                }, new String[]{
                                        "review"
                                }, new int[]{
                                        2
                                });
                        if (item.getInt("ok") > 0) {
                            ShowWebDialog(item.getString("content_url"));
                        }
                        if (item.getInt("ok") == -102) {
                            DownloadDictItem();
                        }
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position is stored in the holder on every bind so the touch listener finds the
            // row a recycled view now shows.
            holder.index = position;
            final Localnoteswdetail item = itemInfos.get(position);

            holder.checkbox.setChecked(isSelected.get(position));

            // Flipping the flag and rebinding redraws the row, and its title turns red while
            // checked.
            holder.checkbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSelected.get(position)) {
                        isSelected.put(position, false);
                    } else {
                        isSelected.put(position, true);
                    }
                    notifyDataSetChanged();
                }
            });

            if (holder.checkbox == null) {
                mainApp.mainLog(5, "holder.checkbox", "isnull");
                mainApp.mainLog(5, "holder.viewTitle", holder.viewTitle + "");
            }

            Spanned text;
            if (holder.checkbox.isChecked()) {
                text = Html.fromHtml("<font color='#ff0000'>" + item.getDictitemid()
                        + "</font>");
            } else {
                text = Html.fromHtml("<font color='"
                        + getResources().getColor(
                        mainApp.isLight ? R.color.TitleLight : R.color.TitleDark) + "'>"
                        + item.getDictitemid() + "</font>");
            }

            if (item.getVoice() == 0)
                holder.play.setVisibility(View.GONE);
            else
                holder.play.setVisibility(View.VISIBLE);
            // Only the expanded row gets the highlight colour and shows its extra layout; every
            // other row clears both, since views are recycled.
            if (position == selectIndex) {
                convertView.setBackgroundColor(getResources().getColor(
                        mainApp.isLight ? R.color.reviewItemLight : R.color.reviewItemDark));
                holder.layout.setVisibility(View.VISIBLE);
            } else {

                convertView.setBackgroundDrawable(null);
                holder.layout.setVisibility(View.GONE);
            }

            holder.viewTitle.setText(text);
            holder.checkbox.setEnabled(true);

            if (item.getB() != null) {
                holder.im.setImageBitmap(mainApp.Bytes2Bimap(item.getB()));
                holder.im.setVisibility(View.VISIBLE);
            } else {
                holder.im.setVisibility(View.GONE);
            }
            holder.descText.setText(item.getDesc());

            holder.play.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mainApp.poollist.size() < mainApp.limitpoolsize) {
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                if (!mainApp.PlayWord(activity,
                                        item.getDictitemid().trim(), item.getDict_id(), 0,
                                        (int) (play_delay * 1000), play_count, 0, null)) {
                                }
                                mainApp.poollist.remove(this);
                            }
                        };
                        mainApp.poollist.add(t);
                        mainApp.exepool.execute(t);
                    }
                }
            });

            // On finger-up, tapping the expanded row collapses it. A note without description
            // opens its content dialog directly without expanding; otherwise the row expands and,
            // with autoPlay on, its key is spoken. Returning true consumes every touch on the row.
            convertView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP && v.getTag() != null) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        int p = holder.index;
                        if (selectIndex == p) {
                            selectIndex = -1;
                        } else {
                            final Localnoteswdetail selItem = list.get(p);

                            Pcuritemid = curitemid;
                            curitemid = item.getDictitemid().trim();
                            if (holder.descText.getText() == null || "".equals(holder.descText.getText().toString().trim())) {
                                curdictid = selItem.getDict_id();
                                Pcuritemid = curitemid;
                                curitemid = selItem.getDictitemid();
                                voice = selItem.getVoice();
                                mp3url = selItem.getMp3url();
                                final BasicBSONObject item1 = mainApp.getBNData(
                                        mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL, new String[]{
                                                "book_id", "dict_id", "item_id"
                                        }, new String[]{
                                                mainApp.book_id, curdictid, curitemid
                                        }, new String[]{
                                                "review"
                                        }, new int[]{
                                                2
                                        });
                                if (item1.getInt("ok") > 0) {
                                    ShowWebDialog(item1.getString("content_url"));
                                }
                                if (item1.getInt("ok") == -102) {
                                    DownloadDictItem();
                                }
                            } else {
                                selectIndex = p;
                                if (autoPlay) {
                                    if (mainApp.poollist.size() < mainApp.limitpoolsize) {
                                        Thread t = new Thread() {
                                            @Override
                                            public void run() {
                                                mainApp.PlayWord(activity,
                                                        selItem.getDictitemid().trim(), selItem.getDict_id(),
                                                        0, (int) (play_delay * 1000),
                                                        play_count, 0, null);
                                                mainApp.poollist.remove(this);
                                            }
                                        };
                                        mainApp.poollist.add(t);
                                        mainApp.exepool.execute(t);
                                    }
                                }
                            }
                        }
                        // Rebinds all rows so the previously expanded row collapses.
                        imagetadapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });
            return convertView;
        }
    }

    /**
     * Returns the current book's booktype, or -1 when the reply has no info or no booktype.
     */
    public int getBookType() {
        BasicBSONObject msgobj = new BasicBSONObject();
        msgobj.append("opt", mainApp.GET_BOOK_INFO);
        msgobj.append("book_id", mainApp.book_id);

        BasicBSONObject object = mainApp.sendMsg(BSON.encode(msgobj));
        Map<String, Object> map = null;
        if (object.get("info") != null)
            map = (Map<String, Object>) object.get("info");
        return map != null && map.get("booktype") != null ? Integer.parseInt(""
                + map.get("booktype")) : -1;
    }

    class ViewHolder {
        RelativeLayout layout;
        TextView viewTitle, descText;
        int index;
        ImageButton play;
        ImageView im;
        CheckBox checkbox;
        Button more;
    }

    /**
     * When its checkbox is unchecked, clears isitemcheck on the note at the given position.
     */
    class TagButtonOnClickListener implements OnCheckedChangeListener {
        int item;

        public TagButtonOnClickListener(int item) {

            this.item = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked)
                list.get(item).setIsitemcheck(0);
        }
    }

    /**
     * Confirm shows progress and downloads the current item on a worker thread: success updates
     * the ids and url and posts message 3, failure posts message 6. Cancel sends flag 6 for the
     * item, and the reply's next item becomes current.
     */
    public void DownloadDictItem() {

        final ButtonDialog buttondialog = new ButtonDialog(this);
        buttondialog.setTitle(getResources().getString(R.string.dialogtitle));
        buttondialog.setContent(mainApp.getString(R.string.nofounddictitem));
        buttondialog.setConfirm(getResources().getString(R.string.confirm), new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(4);
                new Thread() {
                    public void run() {

                        BasicBSONObject basicBSONObject = new BasicBSONObject();
                        basicBSONObject.append("opt", mainApp.DOWNLOAD_DICT_ITEM);
                        basicBSONObject.append("dict_id", curdictid);
                        basicBSONObject.append("item_id", curitemid);
                        BasicBSONObject object3 = mainApp.sendMsg(BSON.encode(basicBSONObject));
                        handler.sendEmptyMessage(5);
                        if (Integer.parseInt("" + object3.get("ok")) > 0) {
                            curdictid = "" + object3.get("did");
                            Pcuritemid = curitemid;
                            curitemid = "" + object3.get("name");
                            url = "" + object3.get("content_url");
                            handler.sendEmptyMessage(3);
                        } else {
                            handler.sendEmptyMessage(6);
                        }

                    }
                }.start();
                buttondialog.dismiss();
            }
        });
        buttondialog.setCancel(getResources().getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                FNKFcomopt(6);
                buttondialog.dismiss();
            }
        });
        buttondialog.show();
    }

    /**
     * Posts to the UI thread so worker threads such as EvaluateNoteList can show messages.
     */
    private void Toast(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainApp.getToast(str).show();
            }
        });
    }

    /**
     * Starts a sync of the book and updates the cached task object when it was fetched within
     * GETNEXTTIME: the book id and remaining count are recorded, and its list is rebuilt with
     * travelList, or the cache is dropped when it has no list. Then all dialogs are dismissed, the
     * web views destroyed and the previous crash handler restored.
     */
    @Override
    public void onDestroy() {
        mainApp.syncData(1, mainApp.book_id);
        if (mainApp.TaskObject != null
                && ((System.currentTimeMillis() - mainApp.CACHTIMESTART) < mainApp.GETNEXTTIME)) {
            @SuppressWarnings("unchecked")
            ArrayList<BasicBSONObject> templist = (ArrayList<BasicBSONObject>) mainApp.TaskObject
                    .get("list");
            mainApp.TaskID = mainApp.book_id;
            mainApp.taskCount = count;
            if (templist == null) {
                mainApp.TaskObject = null;
            } else {
                mainApp.TaskObject.append("list", mainApp.travelList(templist));
            }
        }
        setResult(2);
        if (dialog != null)
            dialog.dismiss();
        if (webDialog != null)
            webDialog.dismiss();
        if (updatadialog != null)
            updatadialog.dismiss();
        if (listWebView != null)
            listWebView.destroy();
        if (fdialog != null)
            fdialog.dismiss();
        webview.destroy();
        Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        super.onDestroy();
    }

    private ButtonDialog webDialog;

    /**
     * Builds a new detail dialog for each call, 60% of the screen height. Close and delete both
     * destroy its web view, delete first asks for confirmation and then calls DelFromList(1), and
     * the third button moves the note.
     */
    public void ShowWebDialog(String url) {

        if (listWebView != null)
            listWebView.destroy();
        listWebView = new HTML5WebView(activity);
        webDialog = new ButtonDialog(activity);

        webDialog.setCanceledOnTouchOutside(true);
        webDialog.setTitle(getString(R.string.dictinfo));
        webDialog.setView(listWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, (int) (getWindowManager()
                .getDefaultDisplay().getHeight() * 0.6)));
        webDialog.setConfirm(getString(R.string.close), new OnClickListener() {
            @Override
            public void onClick(View v) {
                webDialog.dismiss();
                listWebView.destroy();
            }
        });
        webDialog.setCancel(getString(R.string.delete), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deldialog1 == null) {
                    deldialog1 = new ButtonDialog(activity);
                    deldialog1.setTitle(mainApp.getString(R.string.dialogtitle));
                    deldialog1.setContent(mainApp.getString(R.string.confirmdeldict));
                    deldialog1.setCancel(mainApp.getString(R.string.cancel), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deldialog1.dismiss();
                        }
                    });
                    deldialog1.setConfirm(mainApp.getString(R.string.confirm), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deldialog1.dismiss();
                            DelFromList(1);
                            webDialog.dismiss();
                            listWebView.destroy();
                        }
                    });
                }
                deldialog1.show();
            }
        });
        webDialog.setOther(getString(R.string.shiftto), new OnClickListener() {

            @Override
            public void onClick(View v) {
                NoteMoveToOthers change_storage = new NoteMoveToOthers(activity,
                        curdictid, curitemid, Localnotesreview.this);
                change_storage.notesChangeStorage();
            }
        });
        webDialog.show();
        listWebView.loadUrl(url, mp3url, curdictid, mainApp.book_id, curitemid, 1);
    }

}
