/*
 * Shows a signature field inside a table cell. The constructor inflates the grid layout, wires the
 * sketch button and the image to one click handler, then loads any existing answer. A click asks
 * the change listener whether to go on, builds the image file path from the instance folder and
 * the answer's file name, and starts a sketch. setAnswer and clearAnswer switch between the stored
 * image and an empty cell. They keep mBinaryName in step with whether a signature file exists.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.util.Objects;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableSignatureWidget extends SignatureWidget 
implements IFormViewQuestionWidget,ITableLayout
{
	private static final String TAG = TableSignatureWidget.class.getSimpleName();
	/**
	 * When false, an existing signature cannot be opened again for sketching and the sketch button
	 * is hidden once one is shown.
	 */
	boolean bEditable = true;
	private QuestionView questionView;
	private QuestionView.OnQuestionViewChangeListener qvChangeListener;
	/**
	 * Last bitmap loaded by setAnswer; it stays null when there is no signature or loading fails.
	 */
	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public TableSignatureWidget(Context context, final FormEntryPrompt prompt, QuestionView qv,String _dirPath,
			QuestionView.OnQuestionViewChangeListener listener) {
		super(context, _dirPath);
		qvChangeListener = listener;
		questionView=qv;
		// The answer's file name is read before inflation; setAnswer reads it again at the end of
		// the constructor.
		mBinaryName = prompt.getAnswerText();		
		LayoutInflater.from(getContext()).inflate(R.layout.tablet_grid_signature_widget, this);
		mFormEntryPrompt = prompt;
		initialize(prompt);
		setAnswer(prompt);
	}

	private void initialize(FormEntryPrompt prompt) {

		// setup sketch button
		mSketchButton = (Button)findViewById(R.id.sketch);
		mSketchButton.setVisibility(View.VISIBLE);
		mSketchButton.setEnabled(!prompt.isReadOnly());
		mSketchButton.setOnClickListener(signClick);

        float scale =1f;
        if(prompt.isLargeSize()){
            scale=2f;
        }
        // The image is one table row tall, or two rows for large-size prompts.
        float height=getContext().getResources().getDimension(R.dimen.table_row_min_height)*scale;
        ImageView img = (ImageView)findViewById(R.id.img);
        ((RelativeLayout.LayoutParams)img.getLayoutParams()).height=(int) height;

        bEditable  = prompt.isAllowEditOption();
		// Read-only prompts get no click handler on the image or its container, and their sketch
		// button is disabled.
		if (!prompt.isReadOnly()) {
			img.setOnClickListener(signClick);
			if (img.getParent() instanceof RelativeLayout) {
				((RelativeLayout)img.getParent()).setOnClickListener(signClick);
			}
		}
	}

	View.OnClickListener signClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The question view is resolved lazily, since the widget may have been built before
			// being attached.
			if(questionView == null) {
				questionView=getQuesionView();
			}

			boolean change = true;
			if(qvChangeListener != null && questionView!= null) {
				// The listener can veto the click; the log below treats a veto as the current
				// answer failing validation.
				change = qvChangeListener.onButtonClicked(questionView);
			}

			if(change) {

				//disable the button
				v.setEnabled(false);

				String imageFilename = mInstanceFolder + "/" + mBinaryName;
				if (mBinaryName == null) {
					// With no existing file name, a new media name is generated in the instance
					// folder.
					imageFilename = CommonUtils.getInstance().getNewMediaName(getContext(), "S", mInstancePath, mInstanceFolder + "/no_name.jpg", "UNKNOWN_FORM_ID");
				}
				// An existing signature is opened again only when editing is allowed; a missing
				// one can always be drawn.
				if (bEditable || mBinaryName == null) {
					sketch(imageFilename);
				}
				//enable the button
				v.setEnabled(true);
			} else {
				// not valid!
				Log.d(TAG, "onClick not act due to saving current answer not valid!");
			}
		}
	};

	@Override
	public QuestionView getQuesionView() {
		// Falls back to the parent view, which must be a QuestionView. Throws with the given
		// message when neither is set.
		if(questionView == null){
			questionView = (QuestionView) getParent();
		}

		Objects.requireNonNull(questionView, "Please attach widget to a viewgroup");
		return questionView;
	}

	@Override
	public void buildView(FormEntryPrompt prompt) {
        Log.d(TAG, "buildView?????");
		// Existing children are removed first so the parent's build does not add a second set of
		// views.
		removeAllViews();
		super.buildView(prompt);
	}

	@Override
	public void clearAnswer() {
		// Dropping the file name makes the next click create a new signature file instead of
		// opening the old one.
		mBinaryName = null;
		ImageView img = (ImageView)findViewById(R.id.img);
		img.setImageBitmap(null);
		img.setVisibility(View.GONE);

		mSketchButton.setVisibility(View.VISIBLE);
		setBackgroundColor(Color.TRANSPARENT);
	}	

    @Override
    public void performAction() {
    }
	@Override
    public void setAnswer(FormEntryPrompt prompt) {

        mBinaryName = prompt.getAnswerText();
        Log.i(TAG, "setAnswer - binaryname:"+mBinaryName);

        ImageView img = (ImageView)findViewById(R.id.img);
        // The image starts hidden and empty; it is shown again only after a successful load.
        img.setImageBitmap(null);
        img.setVisibility(View.GONE);

        if (mBinaryName != null) {
            String imageFilename = mInstanceFolder + "/" + mBinaryName;
            boolean exist=new File(imageFilename).exists();
            if (exist) {
                bitmap = loadImageFromPath(imageFilename);
                if (bitmap == null) {
                    Log.d(TAG, "Image bitmap is null!!!");
                    // A failed load returns early, leaving the image hidden and skipping the
                    // delayed redraw below.
                    return;
                }
                setBackgroundColor(Color.WHITE);

                if (bEditable) {
                    mSketchButton.setVisibility(View.VISIBLE);
                } else {
                    mSketchButton.setVisibility(View.GONE);
                }

                img.setVisibility(View.VISIBLE);
                img.setImageBitmap(bitmap);
                img.measure(0, 0);
                Log.d(TAG, "setAnswer bitmap w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());
            } else {
                // A name with no file behind it is cleared, so the cell behaves as unanswered.
                mBinaryName = null;
            }
        }
        // After 500 ms this view and its parent are redrawn so the newly set image appears.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
                View v = (View) getParent();
                if (v != null) {
                    v.invalidate();
                }
            }
        }, 500);
    }


    private Bitmap loadImageFromPath(String imageFilename) {
        Bitmap bitmap=null;
        // The context must be an Activity. Large screens use a cached thumbnail. On a miss, the
        // full image is decoded, stored as a thumbnail, recycled and the thumbnail read back.
        // Other screens decode the full image and scale it to width.
        boolean isTablet = CommonUtils.getInstance().isLargeScreen(((Activity) getContext()));
        if (isTablet) {
            bitmap = getImageThumbnail(getContext(), imageFilename);
            if (bitmap == null) {
                bitmap = CommonUtils.getInstance().decodeFile(imageFilename);
                if (bitmap != null) {
                    setImageThumbnail(getContext(), bitmap, imageFilename);
                    bitmap.recycle();
                    bitmap = getImageThumbnail(getContext(), imageFilename);
                }
            }
        } else {
            Bitmap oldBitmap = CommonUtils.getInstance().decodeFile(imageFilename);
            bitmap = scaleToWidth(oldBitmap);
            // The decoded original is recycled only when scaling returned a different bitmap; if
            // the same one came back it is still in use.
            if (bitmap != oldBitmap && oldBitmap != null) {
                oldBitmap.recycle();
            }
        }
        return bitmap;
    }

    @Override
	public void setReadOnly( boolean readOnly) {

	}

	@Override
	public int getMinimumWidth() {
		// A fixed minimum width from resources, whatever the signature size.
		return (int) getResources().getDimension(R.dimen.image_widget_min_width);
	}
	@Override
	public void hideNoPrintView(String printTyp){
		super.hideNoPrintView(printTyp);
		// When printing, the sketch button is hidden as well, leaving only the signature image.
		if (findViewById(R.id.sketch)!=null){
			findViewById(R.id.sketch).setVisibility(View.GONE);
		}
	}

}
