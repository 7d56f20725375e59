/*
 * Shows the password-recovery screen inside a PinActivity. It displays the stored hint and secret
 * question, and when the typed answer matches the stored answer it reveals the stored password.
 * The view fields are bound in onViewCreated and read later by onClick, so clicks depend on that
 * setup having run.
 */
package com.milara;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.d.BackgroundStyler;
import com.d.LockNavigator;
import com.d.PrefsHelper;
import com.ixdarel.applock.MyEditText;
import com.ixdarel.applock.MyTextView;
import com.ixdarel.applock.PinActivity;
import com.ixdarel.applock.R;

public class HelpFragment extends Fragment implements View.OnClickListener {
	private MyEditText answerField;
	private MyTextView passwordText;
	private Button recoverButton;
	private PinActivity activity;

	public static HelpFragment newInstance() {
		return new HelpFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.help, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cast requires the host to be a PinActivity. onClick reuses this reference for every
		// stored-value lookup and for the LockNavigator check.
		activity = (PinActivity) getActivity();

		MyTextView hintText = (MyTextView) view.findViewById(R.id.hint);
		MyTextView questionText = (MyTextView) view
				.findViewById(R.id.secret_question_text);
		answerField = (MyEditText) view.findViewById(R.id.answer);
		passwordText = (MyTextView) view.findViewById(R.id.password);
		recoverButton = (Button) view.findViewById(R.id.recover);

		recoverButton.setOnClickListener(this);

		// The stored hint is inserted into the pwd_hint_fmt format string, so that resource must
		// hold a placeholder for it.
		hintText.setText(String.format(getString(R.string.pwd_hint_fmt),
				PrefsHelper.getHint(getActivity())));
		questionText.setText(PrefsHelper.getSecretQuestion(getActivity()));

		BackgroundStyler.applyTransparentBackground(view);
	}

	@SuppressLint("SetTextI18n")
	public void onClick(View v) {
		if (LockNavigator.isInvalid(activity))
			return;

		switch (v.getId()) {
		case R.id.recover:
			String answerString = answerField.getText().toString();
			// An empty answer does nothing and leaves any password shown by an earlier correct
			// answer as it was.
			if (!TextUtils.isEmpty(answerString)) {
				// Matching ignores case, so typing "Paris" succeeds when "paris" was stored.
				if (PrefsHelper.getAnswer(activity).equalsIgnoreCase(
						answerString)) {
					passwordText.setText(PrefsHelper.getPassword(activity));
					passwordText.setVisibility(View.VISIBLE);
					recoverButton.requestFocus();
				} else {
					passwordText.setText("");
					// INVISIBLE hides the password but keeps its layout space, so the screen does
					// not shift between attempts.
					passwordText.setVisibility(View.INVISIBLE);
				}
			}
			break;
		}
	}
}
