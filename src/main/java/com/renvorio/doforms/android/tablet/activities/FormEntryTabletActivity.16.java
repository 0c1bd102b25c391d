package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.ZebraPrintView;
import com.renvorio.powereqmobile.android.R;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IPrint;
import org.raltalor.collect.android.widgets.IQuestionWidget;

	public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, LocationListener {
	private static final String logTag = "FormEntryTabletActivity";

	public FormEntryPrompt mFepForPrinting;
	
	protected AlertDialog mAlertDialog;	
	
	/**
	 * Measures wall-clock time from construction or the last start() to end(), and logs it in
	 * seconds. For example, 1500 ms is logged as "1.5 second(s)".
	 */
	private class ElapseTime {
        Date ellapedTime;
        String functionName;
        
        public ElapseTime(String function) {
            functionName = function;
            start();
        }
        
        public void start() {
            ellapedTime = new Date();
        }
        
        public void end() {
            long end = new Date().getTime();
            long ellapsed = end-ellapedTime.getTime();
            Log.i("ElapseTime", "ELAPSED TIME: " + functionName + ": " + (float)ellapsed/1000 + " second(s)" );
        }
    }

	public int mPrintingPage = 0;
	List<TreeReference> mCollapsedFormIndex;
	public boolean isValueChanged;
	public boolean bRefreshingVariableRepeatCountTables;
	
	protected Hashtable<FormIndex, TabletRepeatQuesionView> mAddNewViewList = new Hashtable<>();	
	protected Hashtable<TreeIndexElement, FormIndex> mNewRepeatIdx = new Hashtable<>();
	
	protected String exportPdfNew(Vector<String> fileNames){
		// The instance name is the text between the last '/' and the last '.' of the path. For
		// example, "/sdcard/forms/job_12.xml" gives "job_12". The path must contain a '.' after
		// its last '/', or substring throws.
		String instanceName = mInstancePath.substring(mInstancePath.lastIndexOf('/') + 1, mInstancePath.lastIndexOf('.'));
		// The page counter is part of the name, so each printing page gets its own PDF file.
		String pdfName = GlobalConstants.PDF_PATH + instanceName + "_Page_" + mPrintingPage + ".pdf";
		Log.i(logTag, "exportPdfNew fileNames.size:" + fileNames.size() + ((fileNames.size()>0)?(", " + pdfName):(""))); 
		if(fileNames.size()>0){
			try {
				PDFBoxResourceLoader.init(getApplicationContext());
				PDDocument doc = new PDDocument();
				PDPage page = new PDPage();
				// Sizes are in PDF points, at 72 per inch. 595 x 842 is A4, and a margin of 36 is
				// half an inch on every side.
				float MARGIN = 36;
				float width = 595;
				float height = 842;
				
				page.setMediaBox(new PDRectangle(width, height));
				doc.addPage(page);				
				Log.i(logTag, "exportPdfNew media box A4:" + page.getMediaBox().getWidth() + ", " + page.getMediaBox().getHeight() + ", MARGIN:36");

								
				if(mFepForPrinting != null && !mFepForPrinting.isHideCompanyLogo() && fileNames.size()>0 && findViewById(R.id.doforms_image) != null){
					String exportedFiles[] = exportViewToBitmap((ImageView)findViewById(R.id.doforms_image), "doforms_image");
					if(exportedFiles != null && exportedFiles.length>0){
						// The logo goes at index 0 so it is drawn first, at the top of the first
						// page.
						fileNames.addAll(0, Arrays.asList(exportedFiles));
					}
				}	
				
				// In one-page mode the page height is grown to fit every image, so the drawing
				// loop below never needs a page break.
				if(mFepForPrinting.getTreeElement().isPrintOnOnePage()){
					float totalHeight = MARGIN*2;
					for (String fileName : fileNames) {
						if(fileName != null){
							ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo(fileName);
							// Each image is scaled so its width fills the space between the
							// margins, and its height keeps the aspect ratio. For example, a 1046
							// x 400 bitmap scales by (595 - 72) / 1046 = 0.5 and adds 200 points
							// of height.
							float scale = (page.getMediaBox().getWidth() - MARGIN*2) / (float) info.width;
							totalHeight += info.height * scale;
							
						}
					}
					// The height is rounded up so that rounding never pushes the last image below
					// the bottom margin.
					page.setMediaBox(new PDRectangle(width, (float) Math.ceil(totalHeight)));
					Log.i(logTag, "exportPdfNew NEW media box A4:" + page.getMediaBox().getWidth() + ", " + page.getMediaBox().getHeight() + ", MARGIN:36");
				}
				
				PDPageContentStream contentStream = new PDPageContentStream(doc, page);
				// The PDF origin is at the bottom-left, so drawing starts just under the top
				// margin and y decreases as images are stacked.
				float yPosition = page.getMediaBox().getHeight() - MARGIN;
	            
				for (String fileName : fileNames) {
					if(fileName != null){
						// Both the stream and the size lookup read the same file, so every entry
						// must be a JPEG that exists on disk.
						PDImageXObject pdImage = JPEGFactory.createFromStream(doc, new FileInputStream(fileName));
						ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo(fileName);
						float scale = (page.getMediaBox().getWidth() - MARGIN*2) / (float) info.width;
						float scaledWidth = (float) info.width * scale;
						float scaledHeight = (float) info.height * scale;
						
						// This is the bottom edge of the image being placed.
						yPosition = yPosition - scaledHeight;
						// If the image would cross the bottom margin, it moves to the top of a
						// fresh A4 page. An image taller than the printable height still starts a
						// new page, and it runs past the margin there.
						if (yPosition < MARGIN ) {	//start a new page
					        page = new PDPage();
							page.setMediaBox(new PDRectangle(width, height));
							doc.addPage(page);
							// The old stream must be closed before drawing switches to the stream
							// for the new page.
							contentStream.close();
							contentStream = new PDPageContentStream(doc, page);
							yPosition = page.getMediaBox().getHeight() - MARGIN;
							yPosition = yPosition - scaledHeight;
							Log.i(logTag, "exportPdfNew new page file:" + new File(fileName).getName() + ", scaled w:" + scaledWidth + ", h:" + scaledHeight + ", pos: " + MARGIN + ", " + yPosition);
					    }else{
					    	Log.i(logTag, "exportPdfNew file:" + new File(fileName).getName() + ", scaled w:" + scaledWidth + ", h:" + scaledHeight + ", pos: " + MARGIN + ", " + yPosition);
						}
						
					      //draw the pdimage 
						contentStream.drawImage(pdImage, MARGIN, yPosition, scaledWidth, scaledHeight);
					}
				}
			    contentStream.close();
				// The PDF has to be saved and closed before the images are deleted below.
				doc.save(pdfName);
				doc.close();					

				// The source bitmaps, including the exported logo, are deleted only after a
				// successful save. If an error occurs first, the files stay on disk.
				for (String fileName : fileNames) {
					Log.i(logTag, "exportPdfNew delete fileName:" + new File(fileName).getName() + ":" + new File(fileName).delete());
				}
			}catch(Error e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// The path is returned even when nothing was written, meaning the list was empty or export
		// failed. Callers must check that the file exists.
		return pdfName;
	}
	
	/**
	 * Walks the view tree depth-first and asks every printable widget to hide its non-printing
	 * parts. parentName carries the reference of the nearest question down to nested views.
	 */
	protected void hideNoPrintView(ViewGroup vg, String parentName){
		try{
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				if(child instanceof FixedTableQuesionView){
					//Follow the indexes in the table to detect the IPrint interface
					TableLayout tlBody = (TableLayout)child.findViewById(R.id.table_body);
					for (int j = 0; j < tlBody.getChildCount(); j++) {
						TableRow tr = (TableRow)tlBody.getChildAt(j);
						for (int k = 0; k < tr.getChildCount(); k++) {
							if(tr.getChildAt(k) instanceof QuestionView){
								QuestionView qv = (QuestionView)child;
								if(qv.getFormIndex() != null) parentName = qv.getFormIndex().getReference().toString();
								IQuestionWidget questionWidget = qv.getWidgetClass();
								if(questionWidget instanceof IPrint){
									Log.i(logTag, "hideNoPrintView " + parentName);
									((IPrint) questionWidget).hideNoPrintView(parentName);
								}
							}
						}
					}
					// The table view is also walked as a normal group, so widgets nested deeper
					// than the rows are reached too.
					hideNoPrintView((ViewGroup)child, parentName);
				}else if(child instanceof QuestionView){
					QuestionView qv = (QuestionView)child;
					if(qv.getFormIndex() != null) parentName = qv.getFormIndex().getReference().toString();
					IQuestionWidget questionWidget = qv.getWidgetClass();
					if(questionWidget instanceof IPrint){
						Log.i(logTag, "hideNoPrintView " + parentName);
						((IPrint) questionWidget).hideNoPrintView(parentName);
					}
				}else if(child instanceof ViewGroup){
					hideNoPrintView((ViewGroup)child, parentName);
				}
			}		
		}catch(Error e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Exports the question views under the given group to bitmap files and appends their names.
	 */
	protected View exportFormViewToBitmaps(ViewGroup vg, Vector<String> fileNames){
		Log.i(logTag, "exportFormViewToBitmaps " + vg.getClass().getSimpleName()); 
		try{
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				// parentName is recomputed for each child, so it is null for anything that is not
				// a QuestionView with an index.
				String parentName = null;
				if(child instanceof QuestionView && ((QuestionView)child).getFormIndex() != null){
					parentName = ((QuestionView)child).getFormIndex().getReference().toString();
				}
				if(child instanceof FixedTableQuesionView){
					FixedTableQuesionView vwParent = (FixedTableQuesionView)child;
					
					TableLayout tlBody = (TableLayout)child.findViewById(R.id.table_body);
					LinearLayout container = (LinearLayout)child.findViewById(R.id.question_container);
					int paddingTop = container.getPaddingTop();
					int paddingBottom = container.getPaddingBottom();
					
					//define padding-top space
					if(paddingTop>0){
						// A blank square bitmap stands in for the container's vertical padding, so
						// the spacing is kept in the printed output.
						Bitmap bm = Bitmap.createBitmap(paddingTop, paddingTop, Bitmap.Config.ARGB_8888);
						String name = parentName + " [padding top]";
						String fileName = exportBitmapToFile(container, name, bm, false);
						fileNames.add(fileName);
						bm.recycle();
					}
					
					//add question text
					TextView tvQuestion = (TextView)vwParent.findViewById(R.id.question_text);
					if(tvQuestion.getVisibility() == View.VISIBLE){
						String filedNames[] = exportViewToBitmap(tvQuestion, parentName);
						if(filedNames != null && filedNames.length>0){
							fileNames.add(filedNames[0]);
						}
					}
					
					// Each table row can export to several bitmaps. They are gathered per row
					// first so they can be interleaved below.
					String fileNamesArray[][] = new String[tlBody.getChildCount()][];
					int maxLen = 0;
					for (int j = 0; j < tlBody.getChildCount(); j++) {
						TableRow tr = (TableRow)tlBody.getChildAt(j);
						fileNamesArray[j] = exportViewToBitmap(tr, parentName);
						// A row that returns null here would throw when its length is read.
						maxLen = Math.max(maxLen, fileNamesArray[j].length); //set to the max length for the loop below
					}
					
					//print left to right on the same line
					for (int k = 0; k < maxLen; k++) {
						for (int m = 0; m < fileNamesArray.length; m++) {
							if(fileNamesArray[m] != null && fileNamesArray[m].length>k){
								fileNames.add(fileNamesArray[m][k]);
							}
						}
					}
					
					//define padding-bottom space
					if(paddingBottom>0){
						Bitmap bm = Bitmap.createBitmap(paddingBottom, paddingBottom, Bitmap.Config.ARGB_8888);
						String name = parentName + " [padding bottom]";
						String fileName = exportBitmapToFile(container, name, bm, false);
						fileNames.add(fileName);
						bm.recycle();
					}
				}else if(child instanceof ZebraPrintView){
					String filedNames[] = exportViewToBitmap(child, parentName);
					if(filedNames != null){
						for (String fileName : filedNames) {
							fileNames.add(fileName);
						}
					}
					Log.i(logTag, "exportFormViewToBitmaps ZebraPrintView fileNames.size:" + fileNames.size() + ((ViewGroup)child).getChildCount());
				}else if(child instanceof TabletRepeatQuesionView){
					Log.i(logTag, "exportFormViewToBitmaps name:" + parentName + ", VISIBLE:" + (((TabletRepeatQuesionView)child).getVisibility() == View.VISIBLE)); 
					if(((TabletRepeatQuesionView)child).getVisibility() == View.VISIBLE){
						String filedNames[] = exportViewToBitmap(child, parentName);
						if(filedNames != null){
							for (String fileName : filedNames) {
								fileNames.add(fileName);
							}
						}
					}
				}else if(child instanceof QuestionView){
					String filedNames[] = exportViewToBitmap(child.findViewById(R.id.question_container), parentName);
					if(filedNames != null){
						for (String fileName : filedNames) {
							fileNames.add(fileName);
						}
					}
				}else if(child instanceof ViewGroup){
					// Plain groups are walked recursively into the same list, so the order of
					// files follows the depth-first order of the tree.
					exportFormViewToBitmaps((ViewGroup)child, fileNames);
				}
			}		
		}catch(Error e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	protected void createRepeat(final FormIndex index){
		Log.i(logTag, "createRepeat fi:" + index); 
		ElapseTime e = new ElapseTime("createRepeat");
		// The controller's current index is remembered so it can be restored if building the
		// repeat fails.
		FormIndex initialIdx = mFormEntryModel.getFormIndex();
    	try{
			mFormEntryController.jumpToIndex(index);
			// The model is reattached to the instance root before the new repeat is created.
			mFormEntryModel.getForm().getInstance().getRoot().model = mFormEntryModel;	//update the model
			// The reset flag is on only while the repeat and its subgroups are built, and it is
			// turned off before element state handling and the steps after it.
			mFormEntryModel.bResetIfThenElse = true;
			mFormEntryController.newRepeatWithAutoNumber(index);
			
			mFormEntryModel.bResetIfThenElse = false;
			ElapseTime e1 = new ElapseTime("createAllSubGroup");			
			// Element state handling wraps the creation of subgroups and is undone straight after.
			handleFormElementState();
			mFormEntryModel.bResetIfThenElse = true;
			createAllSubGroup(index);
			mFormEntryModel.bResetIfThenElse = false;
			unhandleFormElementState();
			e1.end();
			
			ElapseTime e2 = new ElapseTime("fillDefaultLookup");
			LookupUtils.getInstance().fillDefaultLookup(this, mFormEntryController, index, true, true);			
			copyDefaultMediaFiles(mFormEntryModel.getForm(), true);
			e2.end();
			
			ElapseTime e3 = new ElapseTime("newRepeat");
			newRepeat();
			e3.end();
			
			ElapseTime e4 = new ElapseTime("performNextAction");
			performNextAction(index);
			e4.end();

			//keyboard
			if ( mCurrentView instanceof QuestionView && ((QuestionView)mCurrentView).isNeededSoftkey()) {
				if(mFormEntryModel.getQuestionPrompt().isHideKeyboard()){
					Log.i(logTag, "createRepeat do not show keyboard due to Suppress Keyboard Setting true");
				}else{
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}       			
    	}catch(Exception e1){
    		e1.printStackTrace();
			// On failure the controller jumps back to where it was, so the form does not stay on a
			// half-built repeat.
			mFormEntryController.jumpToIndex(initialIdx);
			Log.e(logTag, "createRepeat onClick null - revert idx:" + initialIdx);
    	}
    	e.end();
	}
	
	/**
	 * Asks whether to add another instance of the repeat at fi. When nextAction is set, a "no"
	 * still moves on to the next question.
	 */
	protected void createRepeatDialog(final FormIndex fi, final boolean nextAction) {
		mRepeatShow = true;
		mAlertDialog = new AlertDialog.Builder(this).create();
		DialogInterface.OnClickListener addAnotherListener =
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
						case DialogInterface.BUTTON_NEGATIVE: // no
							dialog.dismiss();							
							if(nextAction){
		    					// The next step runs 100 ms after the dismiss, not inside the
		    					// button callback.
		    					new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
				    					try {
				    						performNextAction(fi);
				    					} catch (Exception e) {
				    						e.printStackTrace();
				    					}
									}
								}, 100);
							}
							mBeenSwiped = false;
							mRepeatShow = false;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							try{
								dialog.dismiss();
								
								createRepeat(fi);
								
					    	}catch(Exception e1){
					    		e1.printStackTrace();
								Log.e(logTag, "createRepeatDialog onClick null");
					    	}
							startTouch = new Date();
							mBeenSwiped = false;
							mRepeatShow = false;
							break;
					}
				}
			};
		
		String repeat_transition_msg = mFormEntryModel.getCaptionPrompt(fi).getRepeateTransitionText();
		if(repeat_transition_msg != null && !repeat_transition_msg.equals("")){
			mAlertDialog.setMessage(repeat_transition_msg);
		}else{
			mAlertDialog.setMessage(getString(R.string.add_new_add_another_repeat));	
		}
		
		mAlertDialog.setButton(getString(R.string.yes), addAnotherListener);
		mAlertDialog.setButton2(getString(R.string.no), addAnotherListener);
		// The dialog cannot be cancelled, so one of the two buttons always runs and clears
		// mRepeatShow.
		mAlertDialog.setCancelable(false);
		mAlertDialog.show();
	}
	
    /**
     * Turns on the "Add new" control of the repeat view only when the last instance is not empty
     * and a new model can be created. Otherwise the listener is cleared.
     */
    private void refreshAddNewSectionControls(TreeIndexElement tie, TabletRepeatQuesionView vw){
		if(vw != null){
			try{
				FormIndex fi = mNewRepeatIdx.get(tie);
				Log.i(logTag, "refreshAddNewSectionControls index " + fi.getReference()); 
				if(fi != null && isLastSectionNotEmpty(fi) && mFormEntryModel.canCreateModelIfNecessary(fi)){
					vw.setNewRepeatOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Log.i(logTag, "refreshAddNewSectionControls [Add new] A " + fi.getReference()); 
							if(validateCurrentAnswerInFV()){
								saveCurrentAnswer(false);
								if(isValueChanged && !bRefreshingVariableRepeatCountTables){
									showQuestionsInFullWidget();
								}
								clearFocusAndHideKeyboard();
								TreeElement group = mFormEntryModel.getForm().getInstance().getTemplatePath(fi.getReference());
								Log.i(logTag, "refreshAddNewSectionControls ref:" + fi.getReference() + ", isAutoCollapseRepeat: " + group.isAutoCollapseRepeat()); 
								// Before a new instance is added to an auto-collapse repeat, the
								// previous instance is collapsed and remembered. For example, if
								// fi ends in multiplicity 3, the reference to instance 2 is
								// collapsed.
								if(group.isAutoCollapseRepeat() && !vw.isCollapsedSection()){
									int position = fi.getReference().getMultLast();
									TreeReference tr = fi.getReference().clone();
									tr.setMultiplicity(tr.size()-1, position-1);
									Log.i(logTag, "refreshAddNewSectionControls collapse ref:" + tr); 
									vw.setCollapseSection(TabletRepeatQuesionView.COLLAPSE);
									// The check for duplicates keeps each collapsed reference in
									// the list only once.
									if(!mCollapsedFormIndex.contains(tr))mCollapsedFormIndex.add(tr);
								}
								createRepeat(fi);
							}
						}
					}, mFormEntryModel.canCreateModelIfNecessary(fi));
				}else{
					vw.setNewRepeatOnClickListener(null, mFormEntryModel.canCreateModelIfNecessary(fi));
				}
			} catch (Exception e) {
				Log.e(logTag, "refreshAddNewSectionControls Error"); 
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Refresh all Add new section controls. They can be not available due to FormIndex is less than all Last Repeated section.
     */
    private void refreshAddNewSectionControls(FormIndex questionIdx){
		try{
			Log.i(logTag, "refreshAddNewSectionControls questionIdx " + questionIdx); 
			Collection<FormIndex> c = mNewRepeatIdx.values();
			for (final FormIndex fi : c) {
				TabletRepeatQuesionView vw = mAddNewViewList.get(fi);
				Log.i(logTag, "refreshAddNewSectionControls fi:" + fi + ", decrementIndex:" + mFormEntryModel.getForm().decrementIndex(fi));
				// Only the "Add new" controls of repeats placed after the current question are
				// refreshed. The others keep their current state.
				if(vw != null && questionIdx.compareTo(fi) < 0){ // less than all Last Repeated section
					if(isLastSectionNotEmpty(fi) && mFormEntryModel.canCreateModelIfNecessary(fi)){
						vw.setNewRepeatOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// From these controls a new instance is always confirmed through
								// the dialog, without moving to the next question afterwards.
								createRepeatDialog(fi, false);
							}
						}, mFormEntryModel.canCreateModelIfNecessary(fi));
						Log.i(logTag, "refreshAddNewSectionControls [Add new] for fi:" + fi); 
					}else{
						vw.setNewRepeatOnClickListener(null, mFormEntryModel.canCreateModelIfNecessary(fi));
					}
				}
			}
		} catch (Exception e) {
			Log.e(logTag, "refreshAddNewSectionControls Error"); 
			e.printStackTrace();
		}
    }

}
