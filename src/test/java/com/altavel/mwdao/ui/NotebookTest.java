package com.altavel.mwdao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;

import org.junit.Test;

/** J41-J55: notebooks and their notes, from the start through the notebooks tab. */
public class NotebookTest extends AppTest {

	/** Registers a user and opens the notebooks tab. */
	static void notebooks() {
		Host.launch(null);
		click(R.id.rf_frist_reguser_button);
		type(R.id.rf_e_username, "ann");
		type(R.id.rf_e_password, "pw");
		click(R.id.rf_userreger_button);
		Host.swipeLeft(Host.top().findViewById(R.id.pager));
	}

	/** Home's "new notebook": the name typed, then done. */
	static void create(String name) {
		Host.menu(1);
		type(R.id.rf_noteshop_name, name);
		click(((SherlockActivity) Host.top()).getSupportActionBar().getCustomView()
				.findViewById(R.id.rf_user_send_commentview));
	}

	@Test
	public void J41_J42_createANotebookOnceByName() {
		notebooks();
		create("Verbs");
		assertEquals(MainInterface.class, Host.top().getClass());
		create("Verbs");
		assertEquals(LocalnoteCreate.class, Host.top().getClass());
		assertTrue(screen(), screen().contains(Host.top().getString(R.string.createrepeat)));
		Host.back();
		assertTrue(screen(), screen().contains("Verbs"));
	}
}
