// Stand-in for the native engine library "tnt" (not here, not rebuilt): implements the native methods of
// tv.milevex.youiengine.CYIEditText; each call is recorded in Engine and answered from it.
package tv.milevex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextView;
import tv.milevex.youiengine.CYIEditText;

@Implements(CYIEditText.class)
public class ShadowCYIEditText extends ShadowTextView {
    @RealObject private CYIEditText self;

    @Implementation protected void nativeOnTextChanged(String newText, int selectionEnd) { Engine.tell("nativeOnTextChanged", self, newText, selectionEnd); }
    @Implementation protected void nativeOnSelectionChanged(int selEnd) { Engine.tell("nativeOnSelectionChanged", self, selEnd); }
    @Implementation protected boolean nativeBackKeyPressedPreIME() { return Engine.call("nativeBackKeyPressedPreIME", false, self); }
    @Implementation protected void nativeOnKeyEvent(int keyCode, int unicodeChar, int action, boolean shiftPressed, boolean altPressed, boolean ctrlPressed, boolean metaPressed) { Engine.tell("nativeOnKeyEvent", self, keyCode, unicodeChar, action, shiftPressed, altPressed, ctrlPressed, metaPressed); }
    @Implementation protected int nativeGetActionType() { return Engine.call("nativeGetActionType", 0, self); }
    @Implementation protected int nativeGetInputType() { return Engine.call("nativeGetInputType", 0, self); }

    /** Fills the out-arrays from the answer {maxCharacters, selection}, when one is set. */
    @Implementation protected int nativeSynchronizeKeyboard(int[] maxCharacters, int[] selection) {
        int[] state = Engine.call("nativeSynchronizeKeyboard", null, self, maxCharacters, selection);
        if (state != null) {
            maxCharacters[0] = state[0];
            selection[0] = state[1];
        }
        return 0;
    }
}
