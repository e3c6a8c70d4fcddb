package com.draverel.ugi1config;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

/**
 * Base class subclassed by the main application screens
 */
public class TabContainer extends Fragment implements OnClickListener, OnCheckedChangeListener, BluetoothFragmentInterface {

    /**
     * Set in onBtServiceConnected; null until the service connects.
     */
    protected BTService mBTService;
    protected UgiStatus ugiStatus = null;

    protected YesNoScreen yesNoScreen;
    protected OkayScreen okayScreen;
    public BusyScreen busyScreen;

    public void onBackPressed() {
    }

    // override to customize behavior when a bluetooth message is received
    @Override
    public void onGattUpdate(Context context, Intent intent) {
    }

    // override to customize behavior when a bluetooth message relating to changes in local or
    // remote device parameters is received
    @Override
    public void onMbpUpdate(Context context, Intent intent) {
    }

    // override to refresh the controls of a specific tab
    @Override
    public void updateUI() {
    }

    // override to customize behavior when a button is pressed
    @Override
    public void onClick(View v) {
    }

    // a toggled switch is handled like a click; a disabled one only shows a value, such as a
    // standard relay's flags, which must not reach the profile
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isEnabled())
            onClick(buttonView);
    }

    // name of the dialog currently shown; cleared when it is dismissed
    protected String mActiveDialog = "";

    /**
     * Resets mActiveDialog to "" whenever a dialog using this listener is dismissed.
     */
    OnDismissListener mOnDismissListener = dialog -> mActiveDialog = "";

    @Override
    public void onResume() {
        super.onResume();

        if(getActivity() == null)
            return;

        // The host activity must be a TabView; the shared screens are fetched again on every
        // resume.
        busyScreen = ((TabView)getActivity()).busyScreen;
        okayScreen = ((TabView)getActivity()).okayScreen;
        yesNoScreen = ((TabView)getActivity()).yesNoScreen;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    /************** UI Management **************/

    // Recursively adds click listeners to the buttons and switches inside the given layout
    public void addClickListeners(View view, @IdRes int id) {
        // Nested groups are looked up by id from the same root view, not from the parent group.
        ViewGroup vg = view.findViewById(id);

        if (vg == null) {
            return;
        }

        int childCount = vg.getChildCount();
        View v;

        for (int i = 0; i < childCount; i++) {
            v = vg.getChildAt(i);   // view

            if (v instanceof Button && !(v instanceof Switch))  // button specialization
                v.setOnClickListener(this);

            // A Switch gets only the checked listener, so a toggle reaches onClick once, through
            // onCheckedChanged.
            if (v instanceof Switch) {
                ((Switch) v).setOnCheckedChangeListener(this);
            }

            if (v instanceof ViewGroup)
                addClickListeners(view, v.getId());
        }
    }

    /**
     * Shows a text entry dialog with the cursor placed after the existing text
     *
     * @param  dialogTitle title of the dialog
     * @param  dialogText  initial text of the entry field
     */
    public void showTextDialog(final String dialogTitle, final String dialogText, final int maxChar, final int type,
                        OnDismissListener dismissListener,
                        CloseInterface closeInterface) {

        // Places the cursor after the existing text, e.g. "abc" gives position 3.
        showTextDialog(dialogTitle, dialogText, maxChar, type, dialogText.length(), dismissListener,
                closeInterface);
    }

    /**
     * Shows a text entry dialog; the text is handed to the close interface when the save button
     * or the editor action is pressed
     *
     * @param dialogText Text to set into the editText field before showing
     * @param pos        Cursor position in the editText field
     */
    public void showTextDialog(final String dialogTitle, final String dialogText, final int maxChar, final int type, final int pos,
                        OnDismissListener dismissListener,
                        CloseInterface closeInterface) {

        if(getContext() == null)
            return;

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.textbox);
        ((TextView) dialog.findViewById(R.id.textboxTitle)).setText(dialogTitle);

        ((EditText) dialog.findViewById(R.id.editText)).setText(dialogText);
        ((EditText) dialog.findViewById(R.id.editText)).setInputType(type);

        // The length limit is set after the initial text, so it limits only later edits.
        InputFilter[] filters = {new InputFilter.LengthFilter(maxChar)};
        ((EditText) dialog.findViewById(R.id.editText)).getText().setFilters(filters);
        ((EditText) dialog.findViewById(R.id.editText)).setSelection(pos);

        Button saveAndCloseButton = dialog.findViewById(R.id.saveAndCloseButton);
        Button closeButton = dialog.findViewById(R.id.closeButton);

        dialog.setOnDismissListener(dismissListener);

        closeButton.setOnClickListener(v -> dialog.dismiss());

        // The text goes to the close interface before the dismiss listener runs.
        saveAndCloseButton.setOnClickListener(v -> {
            String newText = ((EditText) dialog.findViewById(R.id.editText)).getText().toString();
            closeInterface.saveAndClose(newText);
            dialog.dismiss();
        });

        // Keep the soft keyboard visible while the dialog is shown
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            // Close and save the text upon 'ENTER' / 'Next' button press
            ((EditText) dialog.findViewById(R.id.editText)).setOnEditorActionListener((v, actionId, event) -> {
                String newText = ((EditText) dialog.findViewById(R.id.editText)).getText().toString();

                closeInterface.saveAndClose(newText);

                dialog.dismiss();
                return false;
            });

            // The dialog is shown only when it has a window.
            dialog.show();
        }
    }

    /**
     * Builds one label and field per entry. Both arrays must have the same length, or nothing is
     * shown. Every field accepts signed decimal numbers.
     */
    public void showTextDialog(final String dialogTitle, final String[] textLabel,
                               final String[] textValue, final int pos,
                               OnDismissListener dismissListener, TextDialogInterface textDialogInterface) {

        if (textLabel.length != textValue.length) {
            return;
        }

        if (getContext() == null)
            return;

        final int size = textValue.length;
        final AppCompatEditText[] values = new AppCompatEditText[size];

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.textbox2);
        ((AppCompatTextView) dialog.findViewById(R.id.textboxTitle)).setText(dialogTitle);

        LinearLayoutCompat llc = dialog.findViewById(R.id.textEntryFrame);
        AppCompatButton saveAndCloseButton = dialog.findViewById(R.id.saveAndCloseButton);
        AppCompatButton closeButton = dialog.findViewById(R.id.closeButton);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Create the dialog layout; see text_entry.xml for details
        for (int i = 0; i < textLabel.length; i++) {
            View view = inflater.inflate(R.layout.text_entry, llc, false);

            AppCompatTextView textView = view.findViewById(R.id.label);
            // An empty label or value hides that view. A hidden field still takes part in saving,
            // as findViewById also finds hidden views.
            textView.setVisibility((textLabel[i].isEmpty()) ? View.GONE : View.VISIBLE);
            textView.setText(textLabel[i]);

            values[i] = view.findViewById(R.id.editText);
            values[i].setVisibility((textValue[i].isEmpty()) ? View.GONE : View.VISIBLE);
            values[i].setText(textValue[i]);
            values[i].setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);

            // the entry index doubles as the view id
            values[i].setId(i);

            values[i].setOnFocusChangeListener(new TextEntryOnFocusChangeListener(textDialogInterface));

            values[i].setOnEditorActionListener(new TextEntryOnEditorActionListener(textDialogInterface, textLabel, saveAndCloseButton));

            llc.addView(view);

            if (i == 0) {
                // Posted so the cursor is set once the first field is laid out.
                values[i].post(new TextEntrySetSelection(values[i], pos));
            }
        }

        dialog.setOnDismissListener(dismissListener);

        closeButton.setOnClickListener(v -> {
            textDialogInterface.close();
            dialog.dismiss();
        });

        saveAndCloseButton.setOnClickListener(v -> {

            String[] newText = new String[size];

            for (int i = 0; i < size; i++) {
                newText[i] = textDialogInterface.sanitizeData(((AppCompatEditText) dialog.findViewById(i)).getText().toString(), i);
            }

            // The return value is inverted: false closes the dialog. true keeps it open and shows
            // the sanitized values in the fields.
            if (!textDialogInterface.saveAndClose(newText)) {
                dialog.dismiss();
            } else {
                for (int i = 0; i < size; i++) {
                    AppCompatEditText editText = dialog.findViewById(i);

                    if (editText != null)
                        editText.setText(newText[i]);
                }

            }
        });

        // Keep the soft keyboard visible while the dialog is shown
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show();
        }
    }


    /**
     * Yes writes the value into the parameter data before dialogChoice sends it. For
     * "setPairingCode" uiElementValue must parse as an int, or parseInt throws.
     */
    public void showYesNoDialog(String bodyText, String title, final String tagText,
                                final String uiElementValue) {

        if(getActivity() == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(bodyText);
        if(!title.isEmpty())
            builder.setTitle(title);

        builder.setPositiveButton("Yes", (dialog, which) -> {
            switch (tagText) {
                // extend to include other control tags (IDs) to allow to use this more places
                case "setPairingCode":
                    mBTService.mMbp.mUgiStatus.paramData.bluetoothPairingCode = Integer.parseInt(uiElementValue);
                    break;
                case "unitName":
                    mBTService.mMbp.mUgiStatus.paramData.unitNameStr = uiElementValue;
                    break;
                case "notes":
                    mBTService.mMbp.mUgiStatus.paramData.notesStr = uiElementValue;
                    break;
                case "setClock":
                    BusyScreen.start("Setting the RTC on the uGI1");
            }

            dialogChoice(tagText, true);
            dialog.dismiss();
        });

        builder.setNegativeButton("No", (dialog, which) -> {
            dialogChoice(tagText, false);
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Acts only on a yes answer and only for the tags listed below; any other tag does nothing.
     */
    public void dialogChoice(String tagText, boolean answer) {
        // important to return if 'no'
        if (!answer) return;

        switch (tagText) {
            case "testTransmissionBtn":
                BusyScreen.start("Sending Test Transmission...", 3);
                mBTService.mMbp.SendWaitGenericTask(MBP_STRUCTS.MBP_TESTTX);
                break;
            case "rebootBtn":
                BusyScreen.start("Rebooting...", 5);
                mBTService.mMbp.SendWaitGenericTask(MBP_STRUCTS.MBP_REBOOT);
                break;
            case "setPairingCode":
                // Falls through so the changed pairing code is also written with the parameter
                // data.
                mBTService.mMbp.pairingCodeChanged = true;
            case "unitName":
            case "notes":
                mBTService.mMbp.StartWriteParamData();
                break;
            case "setClock":
                BusyScreen.start("Setting uGI1 Clock...", 3);
                mBTService.mMbp.SendSetRTC();
        }
    }

    @Override
    public void onBtServiceConnected(BTService service) {
        mBTService = service;
        ugiStatus = mBTService.mMbp.mUgiStatus;
    }

    @Override
    public String getTAG() { return null; }

    interface CloseInterface {
        void saveAndClose(String paramData);
    }

    interface TextDialogInterface {
        String sanitizeData(String s, int id);

        /**
         * Returns false when the dialog may close.
         */
        boolean saveAndClose(String[] paramData);

        void close();
    }

    private static class TextEntrySetSelection implements Runnable {
        private final AppCompatEditText value;
        private final int selection;

        TextEntrySetSelection(AppCompatEditText value, int pos) {
            this.value = value;
            this.selection = pos;
        }

        @Override
        public void run() {
            // Don't set the selection as an invalid value
            if (value.length() >= selection) {
                value.setSelection(selection);
            }
        }
    }

    private static class TextEntryOnEditorActionListener implements TextView.OnEditorActionListener {
        private final TextDialogInterface dialogInterface;
        private final String[] labels;
        private final AppCompatButton saveAndCloseButton;

        TextEntryOnEditorActionListener(@NonNull TextDialogInterface dialogInterface,
                                        @NonNull String[] labels,
                                        @NonNull AppCompatButton saveAndCloseButton) {

            this.dialogInterface = dialogInterface;
            this.labels = labels;
            this.saveAndCloseButton = saveAndCloseButton;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // sanitize the input and update the value displayed in the EditText field
            String newStr = v.getText().toString();
            newStr = dialogInterface.sanitizeData(newStr, v.getId());
            v.setText(newStr);

            // Close the window upon 'ENTER' / 'Done' button press
            if (v.getId() == labels.length - 1)
                saveAndCloseButton.callOnClick();

            return false;
        }
    }

    private static class TextEntryOnFocusChangeListener implements OnFocusChangeListener {

        private final TextDialogInterface dialogInterface;

        TextEntryOnFocusChangeListener(@NonNull TextDialogInterface dialogInterface) {
            this.dialogInterface = dialogInterface;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            AppCompatEditText editText = (AppCompatEditText) v;
            // Runs on both gaining and losing focus, so the text is sanitized each time.
            editText.setText(dialogInterface.sanitizeData(editText.getText().toString(), v.getId()));
        }
    }
}
