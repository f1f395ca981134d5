/*
 * Shows a title-less Dialog whose layout is picked once by a numeric type in the constructor.
 * Callers then fill the message view and the ok/cancel buttons through the setters, which look
 * views up by id in that layout. Buttons get either a caller-supplied DismissClickListener or a
 * new one, and both just dismiss this dialog. Message setters widen the message view to
 * DialogHelper.screenWidth, and setHighlightedMessage also styles the first occurrence of a word.
 */
package com.pelvinor.cloud.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelvinor.cloud.R;
import com.pelvinor.cloud.utilities.DialogHelper;

public class MessageDialog extends Dialog {

	public MessageDialog(Context context, int dialogType) {
		super(context);
		// Window features must be requested before any content view is set, so this call comes
		// before the layout switch.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Types 1 to 4 pick a layout; any other value sets no content view.
		switch (dialogType) {
		case 1:
			this.setContentView(R.layout.dialog);
			break;
		case 2:
			this.setContentView(R.layout.dialog2);
			break;
		case 3:
			this.setContentView(R.layout.dialog3);
			break;
		case 4:
			this.setContentView(R.layout.dialog4);
			// Type 4 writes half the shared screen width into the window attributes and swaps in a
			// custom window background.
			WindowManager.LayoutParams params = this.getWindow().getAttributes();
			params.width = DialogHelper.screenWidth / 2;
			this.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
			break;
		default:
			break;
		}
	}

	public void setMessage(int resource) {
	    TextView v = (TextView) findViewById(R.id.msg);
	    v.setWidth(DialogHelper.screenWidth);
	    v.setText(resource);
	}

	public void setOkButton(int resource, DismissClickListener cl) {
		final Button ok = (Button) findViewById(R.id.ok);
		
		ok.setText(resource);
		ok.setOnClickListener(cl);
	}

	/**
	 * Binds the same R.id.ok button as setOkButton.
	 */
	public void setConfirmButton(int resource, DismissClickListener cl) {
		Button ok = (Button) findViewById(R.id.ok);
		
		ok.setText(resource);
		ok.setOnClickListener(cl);
	}

	public void setMessage(String message) {
		setMessageText(message, true);
	}

	public void setCancelButtonDismiss(int resource) {
		final Button cancel = (Button) findViewById(R.id.cancel);
		
		cancel.setText(resource);
		cancel.setOnClickListener(new DismissClickListener());
	}

	public void setOkButtonDismiss(int resource) {
		final Button ok = (Button) findViewById(R.id.ok);
		
		ok.setText(resource);
		ok.setOnClickListener(new DismissClickListener());
	}

	/**
	 * Non-static, so each listener dismisses the MessageDialog instance that created it.
	 */
	public class DismissClickListener implements View.OnClickListener {

		public DismissClickListener() {
		}

		@Override
		public void onClick(View v) {
			MessageDialog.this.dismiss();
		}
	}

	/**
	 * Only a true lineBreak forces the view to the full screen width; otherwise the layout's own
	 * width stands.
	 */
	private void setMessageText(String message, boolean lineBreak) {
	    TextView v = (TextView) this.findViewById(R.id.msg);
	    if (lineBreak) {
	    	v.setWidth(DialogHelper.screenWidth);
	    }
	    v.setText(message);
	}
	
	public void setHighlightedMessage(Spanned message, String word) {
	    TextView v = (TextView) this.findViewById(R.id.msg);
	    v.setWidth(DialogHelper.screenWidth);
	    v.setText(message);
	    // Runs after setText because highlightText reads the text back from the view.
	    highlightText(v, word);
	}

	public void setCancelButton(int resource, DismissClickListener cl) {
		Button cancel = (Button) findViewById(R.id.cancel);
		
		cancel.setText(resource);
		cancel.setOnClickListener(cl);
	}

	/**
	 * Styles only the first occurrence of the word at 1.2x size, in bold and in a fixed color;
	 * e.g. text "Press OK now" with word "OK" gives start 6, end 8. If the word is absent, indexOf
	 * gives -1 and the text is left as it is. Spans copied from getText keep any styling already
	 * in the message.
	 */
	private static void highlightText(TextView mTextView, String wordToSpan ) {
	    String orignalText = mTextView.getText().toString();
	    Spannable spanText = new SpannableString( mTextView.getText() );
	    int start, end;
	    start = orignalText.indexOf(wordToSpan);
	    end = start + wordToSpan.length();
	    if ( start == -1 ) return;
	    RelativeSizeSpan indicatorSpan = new RelativeSizeSpan(1.2f);
	    
	    StyleSpan bss = new StyleSpan(Typeface.BOLD);
		ForegroundColorSpan textColorSpan = new ForegroundColorSpan(Color.parseColor("#9e005d"));
	    spanText.setSpan(indicatorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    spanText.setSpan(bss, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    spanText.setSpan(textColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    mTextView.setText( spanText );
	}
}
