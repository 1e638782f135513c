/*
 * Wraps an Android EditText as the input side of a native text editor. Edits are filtered, with
 * digits only for numeric fields on isFireTV devices and a character cap, and then reported with
 * the caret position to native code through the engine queue. When the IME connects,
 * onCreateInputConnection asks native code for the input type, action, maximum length and caret.
 * Those values govern later filtering and Enter handling. Key events seen before the IME turn
 * arrow, Tab and Enter presses at the field's edges into focus moves or editor actions sent to the
 * surface view or to native code.
 */
package tv.milevex.youiengine;

import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class CYIEditText extends EditText implements IYIFocusHandler {
	private static final String LOG_TAG = "CYIEditText";

	/**
	 * Selection end last sent to native code; lets onSelectionChanged skip duplicate reports.
	 */
	int mPreviousSelectionEnd;
	/**
	 * Overwritten by nativeSynchronizeKeyboard on each input connection. A value of zero or less
	 * turns the cap off.
	 */
	int mMaxCharacters = Integer.MAX_VALUE;
	/**
	 * An IME action without flags, replayed by onKeyPreIme when Enter is pressed.
	 */
	int mActionType = EditorInfo.IME_ACTION_DONE;
	/**
	 * Receives synthesized Enter and Tab key downs, and its context decides whether the device
	 * counts as a TV.
	 */
	View mSurfaceView;

	public CYIEditText(CYIActivity cyiActivity, View surfaceView) {
		super(cyiActivity);
		mSurfaceView = surfaceView;
		setSingleLine(true);
	}

	public void setMaxCharacters(int maxCharacters)
	{
		mMaxCharacters = maxCharacters;
	}

	public int getMaxCharacters()
	{
		return mMaxCharacters;
	}

	@Override
	public void onTextChanged(final CharSequence text, final int start, int lengthBefore, int lengthAfter)
	{
		boolean validInput =  true;
		int inputSize = text.length();

		// On Fire TV, strip non-digit characters from numeric fields.
		if (inputSize > 0 && CYIDeviceTypeBridge.isFireTV() && isOfInputType(InputType.TYPE_CLASS_NUMBER)) {
			// Example: typing a after 12 gives 12a with start 2 and lengthAfter 1. One character
			// is filtered, so the text becomes 12 and the caret 2 + 1 - 1 = 2.
			String numericInput = "";

			int numFilteredChars = 0;
			for(int i = 0; i < text.length();i++){
				char inputChar = text.charAt(i);
				if (Character.isDigit(inputChar)) {
					numericInput += inputChar;
				} else {
					numFilteredChars = numFilteredChars + 1;
				}
			}

			if (numFilteredChars > 0) {
				int selection = start + lengthAfter - numFilteredChars;
				// setText re-enters onTextChanged with the filtered text. Marking this pass
				// invalid means only that second pass reports to native code.
				setCurrentText(numericInput, selection);
				validInput = false;
			}
		}
		if (validInput) {
			// Example with a cap of 5: abcdef becomes abcde with the caret at 5, and again the
			// re-entrant pass does the reporting.
			if (mMaxCharacters > 0 && length() > mMaxCharacters) {
				String maxCharactersText = text.toString().substring(0, mMaxCharacters);
				setCurrentText(maxCharactersText, mMaxCharacters);
				validInput = false;
			}
		}

		if (validInput) {
			// The caret is read when the task runs. Storing it stops onSelectionChanged from
			// reporting the same position a second time.
			CYITextureView.postToEngineQueue(new Runnable() {
				@Override
				public void run()
				{
					mPreviousSelectionEnd = getSelectionEnd();
					nativeOnTextChanged(CYIEditText.this.getText().toString(), mPreviousSelectionEnd);
				}
			});
		}
	}

	private boolean isOfInputType(int inputType)
	{
		// True only if every bit of the given type is set in the current input type.
		return (getInputType() & inputType) == inputType;
	}

	@Override public void onSelectionChanged(int selStart, int selEnd)
	{
		// Each task compares against the last reported end, so repeated changes that leave the end
		// where it was produce no report.
		CYITextureView.postToEngineQueue(new Runnable() {
			@Override
			public void run()
			{
				int selectionEnd = getSelectionEnd();
				if (mPreviousSelectionEnd != selectionEnd) {
					mPreviousSelectionEnd = selectionEnd;
					nativeOnSelectionChanged(mPreviousSelectionEnd);
				}
			}
		});
	}

	native void nativeOnTextChanged(String newText, int selectionEnd);
	native void nativeOnSelectionChanged(int selEnd);

	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfo)
	{
		InputConnection ic = super.onCreateInputConnection(editorInfo);
		// Starts from plain text. Native codes 1 to 5 select phone, number, email, URI or
		// password; any other code keeps plain text with sentence capitals and autocorrect.
		editorInfo.inputType = InputType.TYPE_CLASS_TEXT;

		int nativeInputType = nativeGetInputType();
		if (nativeInputType == 1) {
			editorInfo.inputType = InputType.TYPE_CLASS_PHONE;
		}
		else if (nativeInputType == 2) {
			editorInfo.inputType = InputType.TYPE_CLASS_NUMBER;
		}
		else if (nativeInputType == 3) {
			editorInfo.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		}
		else if (nativeInputType == 4) {
			editorInfo.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		}
		else if (nativeInputType == 5) {
			editorInfo.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		else {
			editorInfo.inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
					InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		}

		// The view's own input type is set to match what the IME receives, so isOfInputType later
		// tests the native choice.
		setRawInputType(editorInfo.inputType);
		// Uses the connection returned by super, so super must run before this line.
		editorInfo.initialCapsMode = ic.getCursorCapsMode(editorInfo.inputType);

		// Codes 0 and 4 both mean Done; any other unlisted code keeps the options super set.
		int nativeActionType = nativeGetActionType();
		if (nativeActionType == 1) {
			editorInfo.imeOptions = EditorInfo.IME_ACTION_GO;
		} else if (nativeActionType == 2) {
			editorInfo.imeOptions = EditorInfo.IME_ACTION_SEARCH;
		} else if (nativeActionType == 3) {
			editorInfo.imeOptions = EditorInfo.IME_ACTION_NEXT;
		} else if (nativeActionType == 4 || nativeActionType == 0) {
			editorInfo.imeOptions = EditorInfo.IME_ACTION_DONE;
		}
		// Saved before the no-fullscreen flag is added, so it equals a single IME_ACTION constant
		// and matches the cases in onEditorAction.
		mActionType = editorInfo.imeOptions;

		editorInfo.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;

		// One-element arrays serve as out parameters that the native call fills.
		final int[] maxCharacters = {0};
		final int[] selection = {0};
		nativeSynchronizeKeyboard(maxCharacters, selection);

		setMaxCharacters(maxCharacters[0]);

		// The caret starts with no selection, both ends at the native position.
		editorInfo.initialSelStart = selection[0];
		editorInfo.initialSelEnd = selection[0];

		return ic;
	}

	void setCurrentText(final String text, final int selectionEnd)
	{
		setText(text);
		// Out-of-range positions are logged instead of applied, because setSelection rejects them.
		if ((selectionEnd <= text.length()) && (selectionEnd >= 0)) {
			setSelection(selectionEnd, selectionEnd);
		} else {
			Log.e(LOG_TAG, "Requested selection is out of bounds for current text. Android EditText may be out of sync with the active CYITextEditView.");
		}
	}

	void pasteText(final String pastedText)
	{
		//Handle pasted text from the clipboard
		int currentSelectionEnd = getSelectionEnd();
		String currentText = getText().toString();
		// Inserts at the selection end without removing any selected text. Example: pasting ab
		// into hello with the caret at 3 gives helablo and a caret of 5.
		String newText = currentText.substring(0, currentSelectionEnd) + pastedText +
				currentText.substring(currentSelectionEnd);
		// Line separators become spaces to keep the single-line field on one line. Math.min clamps
		// the caret in case the replacement shortened the text.
		String singleLineText = newText.replaceAll(System.getProperty("line.separator"), " ");
		setText(singleLineText);
		int newSelection = Math.min(currentSelectionEnd + pastedText.length(), getText().toString().length());

		if ((newSelection <= getText().length()) && (newSelection >= 0)) {
			setSelection(newSelection, newSelection);
		} else {
			Log.e(LOG_TAG, "Requested selection is out of bounds for current text. Android EditText may be out of sync with the active CYITextEditView.");
		}
	}

	void setSelectionFromNative(int start, int end) {
		int textLen = getText().toString().length();
		// Both ends must lie within the text; otherwise only a log line is written.
		if ((start >= 0) && (start <= textLen) && (end >= 0) && (end <= textLen)) {
			setSelection(start, end);
		} else {
			Log.e(LOG_TAG, "Requested selection is out of bounds for current text. Android EditText may be out of sync with the active CYITextEditView.");
		}
	}

	native boolean nativeBackKeyPressedPreIME();

	native void nativeOnKeyEvent(int keyCode, int unicodeChar,
								 int action, boolean shiftPressed, boolean altPressed,
								 boolean ctrlPressed, boolean metaPressed);
	native int nativeGetActionType();
	native int nativeGetInputType();

	private void sendFocusKeyEvent(int keyCode, KeyEvent event){
		int unicodeChar = event.getUnicodeChar(event.getMetaState());
		boolean isShiftDown = event.isShiftPressed();
		boolean isCtrlDown = event.isCtrlPressed();
		boolean isAltDown = event.isAltPressed();
		boolean isMetaDown = event.isMetaPressed();
		int action;
		// Native action codes: 0 for down, 1 for up, 3 for anything else.
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				action = 0;
				break;
			case KeyEvent.ACTION_UP:
				action = 1;
				break;
			default:
				action = 3;
				break;
		}

		/**
		 * When you hide the android keyboard in the youengine, we need to make sure to
		 * notify the native code to handle the text and to hide the keyboard on the
		 * android device as well.
		 */
		nativeBackKeyPressedPreIME();
		// Before the key is forwarded, native code is told about the back press and the activity's
		// onKeyboardHidden runs, so leaving the field by key also closes the keyboard. The
		// back-key result is ignored here.
		CYIActivity activity = (CYIActivity)getContext();
		activity.onKeyboardHidden();

		nativeOnKeyEvent(keyCode, unicodeChar, action, isShiftDown, isAltDown,
				isCtrlDown, isMetaDown);
	}
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// Returning true consumes the key before the IME sees it.
		boolean isHandled = false;
		//if fire TV we will not propagate these key events.
		if (!CYIDeviceTypeBridge.isFireTV()) {
			// On release, native code decides whether Back is consumed, and the keyboard is hidden
			// either way.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					isHandled = nativeBackKeyPressedPreIME();
					CYIActivity activity = (CYIActivity)getContext();
					//hide the keyboard.
					activity.onKeyboardHidden();
				}
			}
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// Enter up is swallowed. The down event is handled below.
					isHandled = true;
				}
			}
		}

		//only process keyboard inputs for these on the down events.
		boolean bIsTV= CYIDeviceTypeBridge.isDeviceTV(mSurfaceView.getContext());
		// Only key downs on non-TV devices become focus moves here; on TV devices these arrow, Tab
		// and Enter downs are left unhandled.
		if (event.getAction() == KeyEvent.ACTION_DOWN && bIsTV == false) {
			// Up, Down, Tab and, from API N, the diagonal pads always leave the field.
			if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode ||
					KeyEvent.KEYCODE_TAB == keyCode ||
					((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (keyCode >= KeyEvent.KEYCODE_DPAD_UP_LEFT && keyCode <= KeyEvent.KEYCODE_DPAD_DOWN_RIGHT))) {
				sendFocusKeyEvent(keyCode, event);
				isHandled = true;
			} else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
				// Left leaves the field only with the caret at 0 and no selection. Otherwise it is
				// left unhandled so the caret moves normally.
				if (getSelectionStart() == 0 && getSelectionEnd() == 0){
					sendFocusKeyEvent(keyCode, event);
					isHandled = true;
				} else {
					isHandled = false;
				}
			} else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
				int len = getText().toString().length();
				// Example: with text abc, Right leaves the field only when both selection ends are
				// 3.
				if (getSelectionStart() == len && getSelectionEnd() == len){
					sendFocusKeyEvent(keyCode, event);
					isHandled = true;
				} else {
					isHandled = false;
				}

			} else if (KeyEvent.KEYCODE_ENTER == keyCode) {
				// Replays the action stored by onCreateInputConnection, which is Done before any
				// connection exists.
				onEditorAction(mActionType);
				isHandled = true;
			}
		}

		return isHandled;
	}

	@Override
	public void onEditorAction(int actionCode)
	{
		switch (actionCode) {
			case EditorInfo.IME_ACTION_GO:
			case EditorInfo.IME_ACTION_DONE:
			case EditorInfo.IME_ACTION_SEARCH:
				// Only key downs are synthesized. On isFireTV TV devices, Done-type actions also
				// send Ctrl+Tab after Enter.
				mSurfaceView.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				if (CYIDeviceTypeBridge.isDeviceTV(mSurfaceView.getContext()) && CYIDeviceTypeBridge.isFireTV()) {
					mSurfaceView.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_CTRL_ON));
				}
				break;
			case EditorInfo.IME_ACTION_NEXT:
				// Next sends Ctrl+Tab and Previous sends Ctrl+Shift+Tab to the surface view; other
				// action codes do nothing.
				mSurfaceView.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_CTRL_ON));
				break;
			case EditorInfo.IME_ACTION_PREVIOUS:
				mSurfaceView.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON));
				break;
			default:
				break;
		}
	}

	native int nativeSynchronizeKeyboard(int[] maxCharacters, int[] selection);
}
