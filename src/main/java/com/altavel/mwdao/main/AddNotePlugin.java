/*
 * Activity that runs one add flow from the intent extras "did", "name", "desc", "online" and
 * "voice" (the ints default to 0) and finishes on Over, Cancel or Back. Confirm does nothing,
 * because Over follows once the request completes.
 */
package com.altavel.mwdao.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AddNotePlugin extends Activity {
	AddNote addNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addNote = new AddNote(this);
		addNote.setOnAddOverListener(new AddNote.onAddListener() {
			public void Over() {
				finish();
			}

			public void Confirm() {
			}

			public void Cancel() {
				finish();
			}

			public void Back() {
				finish();
			}
		});

		Intent intent = getIntent();

		String did = intent.getStringExtra("did");
		String name = intent.getStringExtra("name");
		String desc = intent.getStringExtra("desc");

		int online = intent.getIntExtra("online", 0);
		int voice = intent.getIntExtra("voice", 0);
		addNote.AddNote(did, name, desc, online, voice);
	}
}
