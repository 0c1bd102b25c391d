package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Records a sound with the device's recorder and plays it back. The answer is the name of the
 * media file, which lives in the instance folder.
 */
public class AudioWidget extends LinearLayout implements IQuestionWidget, IBinaryWidget {
    private static final String t = "AudioWidget";

    protected Button mCaptureButton;
    protected Button mPlayButton;
    protected TextView mDisplayText;
    protected int mCaptureText = R.string.capture;
    protected int mPlayText = R.string.play;
    /**
     * Shown on the capture button once a file exists, in place of mCaptureText.
     */
    protected int mReplaceText = R.string.fv_replace_location;

    protected FormEntryPrompt mFormEntryPrompt;
    protected String mBinaryName;
    protected final String mInstancePath;
    protected final String mInstanceFolder;

    /** What the subclasses change: the capture action, the media type, the request code, the file prefix. */
    protected String mCaptureIntent = MediaStore.Audio.Media.RECORD_SOUND_ACTION;
    protected String mMediaType = "audio/*";
    /**
     * Passed to startActivityForResult. VideoWidget sets 4, so the two widgets start their
     * recorders under different codes.
     */
    protected int mRequestCode = 3;
    /**
     * Passed to getNewMediaName as the prefix of each new file name.
     */
    protected String mMediaPrefix = "A";

    public AudioWidget(Context context, String instancePath) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        mInstancePath = instancePath;
        // "/sdcard/f/inst.xml" gives "/sdcard/f/"
        mInstanceFolder = instancePath.substring(0, instancePath.lastIndexOf("/") + 1);
    }

    @Override
    public void buildView(FormEntryPrompt prompt) {
        mCaptureButton = createButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });
        mPlayButton = createButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        mDisplayText = new TextView(getContext());
        mDisplayText.setPadding(5, 0, 0, 0);
        addView(mCaptureButton);
        addView(mPlayButton);
        addView(mDisplayText);
        // Must run after the buttons and the text view exist, because refreshButtons sets all
        // three.
        setupLayoutLogic(prompt);
    }

    private Button createButton(OnClickListener listener) {
        Button button = new Button(getContext());
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        button.setPadding(20, 20, 20, 20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 15, 10, 0);
        button.setLayoutParams(params);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Reads the answer of the prompt and sets the buttons: play only when the file exists, capture
     * (or replace, once there is a file) only when the question may be changed.
     */
    protected void setupLayoutLogic(FormEntryPrompt prompt) {
        // Set before refreshButtons, which reads it to decide whether capture is enabled.
        mFormEntryPrompt = prompt;
        mBinaryName = prompt.getAnswerText();
        if (mBinaryName != null && !new File(mInstanceFolder + mBinaryName).exists()) {
            // an answer whose file is gone counts as no answer
            mBinaryName = null;
        }
        refreshButtons();
        // GONE takes no space in the layout. refreshButtons also disables the button, so a
        // read-only question has it both hidden and disabled.
        if (prompt.isReadOnly()) {
            hideView(mCaptureButton);
        } else {
            showView(mCaptureButton);
        }
    }

    private void refreshButtons() {
        boolean hasMedia = mBinaryName != null;
        mCaptureButton.setText(getContext().getString(hasMedia ? mReplaceText : mCaptureText));
        // With no prompt yet, capture counts as allowed.
        mCaptureButton.setEnabled(mFormEntryPrompt == null || !mFormEntryPrompt.isReadOnly());
        mPlayButton.setText(getContext().getString(mPlayText));
        mPlayButton.setEnabled(hasMedia);
        mDisplayText.setText(getContext().getString(hasMedia ? R.string.one_capture : R.string.no_capture));
    }

    protected void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    protected void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /** Starts the recorder; the activity hands the result back through setBinaryData. */
    protected void capture() {
        Intent i = new Intent(mCaptureIntent);
        // The context must be an Activity. Any other context throws ClassCastException here, which
        // is not caught.
        try {
            ((Activity) getContext()).startActivityForResult(i, mRequestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    /** Opens the recorded file in a player. */
    protected void play() {
        // With no answer there is nothing to open.
        if (mBinaryName == null) {
            return;
        }
        File file = new File(mInstanceFolder + mBinaryName);
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(),
                    getResources().getString(R.string.authorities_provider), file);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        i.setDataAndType(uri, mMediaType);
        try {
            getContext().startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    /** Called when the question takes the focus in the form view; the phone has nothing to do. */
    protected void handleFocusInFormView() {
    }

    /**
     * Takes the recording the recorder returned (a content or file Uri, or a path), copies it into
     * the instance folder under a new media name and makes it the answer. The old file goes.
     */
    @Override
    public void setBinaryData(Object binaryuri, String formId) {
        // Anything that is not a Uri must be a String path, or the cast throws.
        String source = binaryuri instanceof Uri
                ? FileUtils.getPathFromUri(getContext(), (Uri) binaryuri) : (String) binaryuri;
        // No path could be found: the current answer and its file stay as they are.
        if (source == null) {
            Log.w(t, "setBinaryData no file for " + binaryuri);
            return;
        }
        // The last path segment of the source goes in, e.g. "/x/rec.3gpp" gives "rec.3gpp".
        String newName = CommonUtils.getInstance().getNewMediaName(getContext(), mMediaPrefix, mInstancePath,
                source.substring(source.lastIndexOf('/') + 1), formId);
        // Copying comes before deleting, so a failed copy leaves the old answer and its file
        // intact.
        if (!FileUtils.copyFile(new File(source), new File(newName))) {
            Log.e(t, "setBinaryData failed to copy " + source + " -> " + newName);
            return;
        }
        // deleteMedia sets mBinaryName to null, so the new name is assigned only after it.
        deleteMedia();
        // Only the file name is kept; it is resolved against mInstanceFolder. "/sdcard/f/A1.3gpp"
        // gives "A1.3gpp".
        mBinaryName = newName.substring(newName.lastIndexOf('/') + 1);
        Log.i(t, "Setting current answer to " + mBinaryName);
        refreshButtons();
    }

    private void deleteMedia() {
        if (mBinaryName != null) {
            File f = new File(mInstanceFolder + mBinaryName);
            // A failed delete is only logged; the answer is cleared anyway.
            if (f.exists() && !f.delete()) {
                Log.w(t, "deleteMedia failed: " + f);
            }
            mBinaryName = null;
        }
    }

    @Override
    public void clearAnswer() {
        deleteMedia();
        refreshButtons();
    }

    @Override
    public IAnswerData getAnswer() {
        // No media means a null answer, not an empty string.
        return mBinaryName == null ? null : new StringData(mBinaryName);
    }

    @Override
    public void setFocus(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The widget has no text field, so any open keyboard is closed when it takes the focus.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        handleFocusInFormView();
    }
}
