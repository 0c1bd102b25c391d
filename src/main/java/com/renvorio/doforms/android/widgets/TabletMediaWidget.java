/*
 * Read-only display of a media answer. Image, sketch and signature answers are shown as a
 * thumbnail loaded from the instance folder, audio and video answers show a fixed placeholder
 * icon, and a missing or failed answer falls back to a text view. showMedia switches between the
 * image view and the text view, and setAnswer chooses which one applies for each prompt. The
 * answer string last rendered is remembered so that unchanged non-image answers are not redrawn.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.Constants;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.widgets.ImageWidget;

/**
 * Displays images, audio records or video records.
 */
public class TabletMediaWidget extends RelativeLayout implements ITabletQuestionWidget {

    ImageView mImageView;
    EditText mAnswerText;
    protected String mInstanceFolder;
    /**
     * Set only after a real media name has been rendered; the "media error" and "no media" texts
     * are never stored here.
     */
    private String mAnswerString = null;

    public TabletMediaWidget(Context context) {
        super(context);
    }

    @Override
    public void cleanUp() {
        // Releases the bitmap and drops the view reference; setAnswer and showMedia use
        // mImageView, so they need it to be non-null.
        if (mImageView != null) {
            mImageView.setImageBitmap(null);
            mImageView = null;
        }
    }

    public TabletMediaWidget(Context context, FormEntryPrompt fep, String path) {
        super(context);

        // display the media
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tablet_media_widget, this, true);
        // Keeps the directory of the given path, including the trailing slash. For example
        // "/a/b/form.xml" gives "/a/b/", and a path with no slash gives an empty string.
        mInstanceFolder = path.substring(0, path.lastIndexOf("/") + 1);

        mAnswerText = (EditText) findViewById(R.id.answer_text);
        mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);

        mImageView = (ImageView) findViewById(R.id.media_image);

        showMedia(false);
        
        setAnswer(fep);
    }

    @Override
    public void setAnswer(FormEntryPrompt fep) {
        mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);
        if (fep.getAnswerText() != null) {
        	// Returns early when the answer name matches the last rendered one, except for
        	// image-choose, sketch and signature controls, which are redrawn every time. The early
        	// return also skips the read-only check at the end.
        	if(mAnswerString != null && mAnswerString.equals(fep.getAnswerText()) 
        			&& fep.getControlType() != Constants.CONTROL_IMAGE_CHOOSE 
        			&& fep.getControlType() != Constants.CONTROL_SKETCH
        			&& fep.getControlType() != Constants.CONTROL_SIGNATURE) {
        		Log.i("TabletMediaWidget", "return due to no change !");
        		return;
        	}
            String binaryName = fep.getAnswerText();

            // These two marker texts are shown as plain text instead of media, and the method
            // returns before mAnswerString is updated.
            if (binaryName.equals("media error") || binaryName.equals("no media")) {
                mAnswerText.setText(binaryName);
                showMedia(false);
                if (fep.isReadOnly()) {
                    mAnswerText.setVisibility(View.GONE);
                }
                return;
            }
            
            this.mAnswerString = fep.getAnswerText();

            showMedia(true);
            switch (fep.getControlType()) {
                case Constants.CONTROL_IMAGE_CHOOSE:
                case Constants.CONTROL_SKETCH:
                case Constants.CONTROL_SIGNATURE:
                    String answer = fep.getAnswerText();
                    if (answer == null) {
                        showMedia(false);
                        break;
                    }
                    if (answer.equals("media error") || answer.equals("no media")) {
                        mAnswerText.setText(answer);
                        showMedia(false);
                        break;
                    }

                    try {
                        String imagePath = mInstanceFolder + "/" + answer;
                        Bitmap bm = ImageWidget.getImageThumbnail(getContext(),imagePath);
                        if(bm == null) {
                            // On a cache miss the full file is decoded, stored as a thumbnail, and
                            // then recycled. The thumbnail is read back from the cache for
                            // display, so the full-size bitmap is not kept.
                            bm = CommonUtils.getInstance().decodeFile(imagePath);
                            if(bm!=null) {
                                ImageWidget.setImageThumbnail(getContext(), bm, imagePath);
                                bm.recycle();
                                mImageView.setImageBitmap(null);
                                bm = ImageWidget.getImageThumbnail(getContext(), imagePath);
                                mImageView.setImageBitmap(bm);
                            } else {
                                mImageView.setImageBitmap(null);
                                showMedia(false);
                            }
                        }else{
                            mImageView.setImageBitmap(null);
                            mImageView.setImageBitmap(bm);
                        }

                        mImageView.setAdjustViewBounds(true);
                        
                    }catch(OutOfMemoryError e) {
                        Log.i("TabletMediaWidget", "setAnswer OutOfMemoryError error: ");
                        showMedia(false);
                    }catch (Exception e) {
                        Log.i("TabletMediaWidget", "setAnswer Exception error: ");
                        e.printStackTrace();
                        showMedia(false);
                    }
                    break;
                case Constants.CONTROL_AUDIO_CAPTURE:
                	mImageView.setImageDrawable(null);
                	mImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.audio_thumbnail));
                	break;
                case Constants.CONTROL_VIDEO_CAPTURE:
                	mImageView.setImageDrawable(null);
                	mImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.video_thumbnail));
                	break;
            }
        } else {
            showMedia(false);
        }

        if (fep.isReadOnly()) {
            mAnswerText.setVisibility(View.GONE);
        }
    }

    /**
     * Show the media view when a media file exists, or else just show the text
     * view when no media file exists or when something has gone wrong.
     *
     * @param status true to show the media view, false to show the text view
     */
    private void showMedia(boolean status) {
        if (status) {
            mImageView.setVisibility(View.VISIBLE);
            mAnswerText.setVisibility(View.GONE);
        } else {
            mImageView.setVisibility(View.GONE);
            mAnswerText.setVisibility(View.VISIBLE);
        }
    }

 
}
