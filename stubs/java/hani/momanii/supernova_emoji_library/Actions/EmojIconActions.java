// Stand-in for the SuperNova emoji library's EmojIconActions (not served): the button opens a
// small emoji list; the chosen emoji replaces the selection of the edit text, or goes in at the cursor.
package hani.momanii.supernova_emoji_library.Actions;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {
    private static final int[] EMOJI = {0x1F600, 0x1F602, 0x1F60D, 0x1F60E, 0x1F622, 0x1F621,
            0x1F44D, 0x1F44F, 0x1F64F, 0x2764, 0x1F389, 0x1F4F7, 0x1F30D, 0x2600, 0x1F30A, 0x1F3D4};
    private final EmojiconEditText editText;
    private final ImageView button;

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView button) {
        this.editText = editText;
        this.button = button;
    }

    public void ShowEmojIcon() {
        String[] emoji = new String[EMOJI.length];
        for (int i = 0; i < EMOJI.length; i++)
            emoji[i] = new String(Character.toChars(EMOJI[i]));
        // The button's context is the activity, which a dialog needs.
        button.setOnClickListener(v -> new AlertDialog.Builder(button.getContext())
                .setItems(emoji, (dialog, which) -> {
                    Editable text = editText.getText();
                    int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
                    int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
                    text.replace(start, end, emoji[which]);
                })
                .show());
    }
}
