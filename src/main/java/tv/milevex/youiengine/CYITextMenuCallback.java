/*
 * Offers a one-item Paste menu when the clipboard holds non-empty text. Creation captures that
 * text and the item's id, a click on the item hands the text to the activity and closes the mode,
 * and destruction has the activity clear its action mode.
 */
package tv.milevex.youiengine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

class CYITextMenuCallback implements ActionMode.Callback {

    private final static String LOG_TAG = "CYITextMenuCallback";

    int mPasteId = 0;
    String mText = null;

    Context mContext;
    CYIActivity mActivity;

    public CYITextMenuCallback(CYIActivity activity) {
        mContext = activity;
        mActivity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Get text from clipboard
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData != null) {
                // Only the first clip item is read; coerceToText turns non-text items into text.
                mText = clipData.getItemAt(0).coerceToText(mContext).toString();
                if (mText.length() > 0) {
                    // Show paste option
                    MenuItem item = menu.add("Paste");
                    if (item != null) {
                        mPasteId = item.getItemId();
                        return true;
                    }
                }
            }
        }
        // Returning false when no usable text exists stops the mode from starting, so no empty
        // menu appears.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == mPasteId) {
            // Pastes the text captured at creation, not the current clipboard contents.
            mActivity.pasteText(mText);
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActivity.clearActionMode();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu is never changed after creation, so no update is reported.
        return false;
    }

}
