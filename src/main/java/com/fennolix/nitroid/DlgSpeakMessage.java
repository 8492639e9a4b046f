package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Locale;

/// <summary>
/// Dialog that reads a message (sender, subject and text) aloud with the phone's text-to-speech
/// engine. Closing the dialog stops the speech.
/// </summary>
public class DlgSpeakMessage extends Dialog implements TextToSpeech.OnInitListener {
	public boolean Cancelled = false;
	/**
	 * _id of the message to read; set by the caller before each showing.
	 */
	public long mCurrentMessageID = 0;
	/**
	 * True when the message is a server search result (ServerSearch), false for a local one.
	 */
	protected boolean mSearchMode;

	private TextToSpeech mTTS = null;
	private String mText = null;
	private TextView mLabel;

	public DlgSpeakMessage(Context context, boolean bSearchMode) {
		super(context);
		mSearchMode = bSearchMode;
		setCancelable(true);
		setTitle("Speak message");
		mLabel = new TextView(context);
		mLabel.setPadding(10, 10, 10, 10);
		setContentView(mLabel);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The message is read at each showing, since mCurrentMessageID changes between showings.
		mText = null;
		try {
			SQLiteDatabase db = BaseServiceProvider.getDatabase(getContext(), true);
			MailMessage msg = MailMessage.getMessageForID(db, mCurrentMessageID);
			if (msg != null) {
				String body = MailMessage.StripXML(msg.Body);
				if (body == null || body.trim().length() == 0)
					body = msg.BodyAbstract;
				mText = "Message from " + msg.StrFrom + ". Subject: " + msg.Subject + ". " + (body == null ? "" : body);
			}
		} catch (Exception ex) {
		}
		if (mText == null) {
			mLabel.setText("The message could not be found.");
			return;
		}
		mLabel.setText(mText);
		mTTS = new TextToSpeech(getContext(), this);
	}

	@Override
	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS || mTTS == null) {
			mLabel.setText("Text to speech is not available.");
			return;
		}
		mTTS.setLanguage(Locale.getDefault());
		mTTS.speak(mText, TextToSpeech.QUEUE_FLUSH, null, "msg" + mCurrentMessageID);
	}

	@Override
	protected void onStop() {
		if (mTTS != null) {
			mTTS.stop();
			mTTS.shutdown();
			mTTS = null;
		}
		super.onStop();
	}
}
