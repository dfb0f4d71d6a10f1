package com.altavel.mwdao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Today's tasks on Home's third tab, and the learning plans behind them. */
public class PlanTest extends AppTest {
	static final String DICT = "常用英语单词（示例）";

	/** From Home's tasks tab: "learning plan", "add", the sample dictionary picked, its plan dialog open. */
	static View addPlan() {
		Host.menu(16);
		Host.menu(1);
		click(R.id.rf_plan_select);
		NotebookTest.tap((ListView) ReflectionHelpers.getField(Host.top(), "dictListView"), DICT);
		NotebookTest.dialog(R.id.rf_dialog_confirm);
		click(R.id.rf_learnplanset);
		return NotebookTest.shown();
	}

	/** "N a day" in the plan dialog, confirmed. */
	static void perDay(View dialog, String n) {
		((EditText) dialog.findViewById(R.id.rf_setnums_edit)).setText(n);
		NotebookTest.dialog(R.id.rf_dialog_confirm);
	}

	static void assertShows(String... texts) {
		for (String t : texts)
			assertTrue(t + " not in\n" + screen(), screen().contains(t));
	}

	@Test
	public void todaysTasksOpenTheStudyScreenAndTheCloudTask() throws Exception {
		BasicBSONList cloud = new BasicBSONList();
		cloud.add(new BasicBSONObject("type", 3).append("task_id", "t1").append("title", "本周任务")
				.append("content", "每天读十个单词").append("desc", "老师留言").append("logo", "").append("logo_md5", ""));
		Files.write(new File(server.getRoot(), "tasks.bson").toPath(), BSON.encode(new BasicBSONObject("list", cloud)));
		register("ann", "pw");
		assertEquals(2, ((ViewPager) Host.top().findViewById(R.id.pager)).getCurrentItem());
		assertShows("本周任务", "老师留言");
		perDay(addPlan(), "10");
		NotebookTest.backKey();
		assertShows("10 words to learn");
		assertEquals(BookItemDetail.class, NotebookTest.tap(R.id.rf_task_list_view, DICT).getClass());
		assertShows("title: apple"); // the first entry, the dictionary having no reading position yet
		Host.back();
		assertEquals(TaskDetailInfos.class, NotebookTest.tap(R.id.rf_task_list_view, "本周任务").getClass());
		assertShows("本周任务", "每天读十个单词");
	}

	@Test
	public void aPlanIsAddedThenEditedAndTodaysTasksFollow() {
		register("ann", "pw");
		Host.swipeLeft(Host.top().findViewById(R.id.pager));
		Host.swipeLeft(Host.top().findViewById(R.id.pager));
		perDay(addPlan(), "15");
		assertShows("每日学习：15 还剩：3天", "词条数量：40 总共需要：3天");
		NotebookTest.tap(R.id.rf_addlearnplan_list, DICT);
		assertEquals("15", ((EditText) NotebookTest.shown().findViewById(R.id.rf_setnums_edit)).getText().toString());
		perDay(NotebookTest.shown(), "20");
		assertShows("每日学习：20 还剩：2天");
		Host.menu(1);
		click(R.id.rf_plan_select); // the sample dictionary has a plan now: none is left to pick
		assertShows("当前没有可以添加任务的资料");
		NotebookTest.backKey();
		NotebookTest.backKey();
		assertShows("20 words to learn");
	}

	/** A date range shares the words unread this morning over its days, rounded up: 40 in 3 days is 14 a day. */
	@Test
	public void aDateRangeGivesADailyNumber() {
		register("ann", "pw");
		Host.swipeLeft(Host.top().findViewById(R.id.pager));
		Host.swipeLeft(Host.top().findViewById(R.id.pager));
		View d = addPlan();
		PSelectBox box = d.findViewById(R.id.rf_selectbox1);
		click(find(((PopupWindow) ReflectionHelpers.getField(box, "mPopupWindow")).getContentView(), "某个时间段内"));
		LocalDate day = LocalDate.now();
		for (int id : new int[] { R.id.rf_start_time, R.id.rf_end_time }) {
			d.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
			p.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
			click(p.getButton(DialogInterface.BUTTON_POSITIVE));
			day = day.plusDays(3);
		}
		click(d.findViewById(R.id.rf_dialog_confirm));
		assertShows("每日学习：14 还剩：3天", "总共需要：3天");
		NotebookTest.backKey();
		assertShows("14 words to learn");
		NotebookTest.tap(R.id.rf_task_list_view, DICT); // one word read: today's number stays, 40 - 1 is for the days after
		Host.back();
		Host.menu(16);
		assertShows("每日学习：14 还剩：3天");
	}
}
