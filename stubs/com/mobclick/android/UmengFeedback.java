/*
 * Builds its form in code from two spinners with fixed choices, a text field and a submit button.
 * Submitted feedback goes only into an in-memory list and is never sent over the network.
 */
package com.mobclick.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import unnamed.FeedbackSubmitListener;

/**
 * Stand-in for the analytics SDK's feedback screen: two choices, a text and a submit button;
 * submitted feedback goes to the outbox instead of a server.
 */
public class UmengFeedback extends Activity {
	private static final Outbox outbox = new Outbox();
	private Spinner gender;
	private Spinner age;
	private EditText text;
	private String feedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		gender = new Spinner(this);
		gender.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { "-", "M", "F" }));
		age = new Spinner(this);
		age.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { "-", "<18", "18+" }));
		text = new EditText(this);
		Button submit = new Button(this);
		submit.setText("Submit");
		submit.setOnClickListener(new FeedbackSubmitListener(this));
		layout.addView(gender);
		layout.addView(age);
		layout.addView(text);
		layout.addView(submit);
		setContentView(layout);
	}

	public static Spinner a(UmengFeedback f) {
		return f.gender;
	}

	public static Spinner b(UmengFeedback f) {
		return f.age;
	}

	public static EditText c(UmengFeedback f) {
		return f.text;
	}

	public static String a(UmengFeedback f, int gender, int age, String content) {
		return gender + "," + age + "," + content;
	}

	public static void a(UmengFeedback f, String feedback) {
		f.feedback = feedback;
	}

	public static String d(UmengFeedback f) {
		return f.feedback;
	}

	public static Outbox A() {
		return outbox;
	}

	/** Where submitted feedback is handed on. */
	public static final class Outbox {
		public final List<String> sent = new ArrayList<String>();

		public synchronized void a(String feedback) {
			sent.add(feedback);
		}
	}
}
