package com.renvorio.doforms.android.tablet.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.location.LocationListener;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TabletQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.Enumeration;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, LocationListener {
	private static final String t;

	View lastSelected = null;

	public Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<>();

	View.OnFocusChangeListener insideWidgetListener;

	FormIndex mIndexForSkip;

	private void setSelectedIntactByFormIndex(FormIndex index, int delaytime, boolean bForceShowKeyboard, boolean bPageChanged, boolean bForceScroll) {
		printStackTrace("setSelectedIntactByFormIndex");
		Log.i(t, "setSelectedIntactByFormIndex index:" + index
				+ ", mPageBreakList.size():" + mPageBreakList.size()
				+ ", mCurrentPage:" + mCurrentPage
				+ ", ref:" + (index != null ? index.getReference() : "null"));

		if (CommonUtils.getInstance().isPrinting(this)) {
			Log.i(t, "setSelectedIntactByFormIndex return due to PRINTING:" + index);
			return;
		}
		
		// The two comparisons against the same page break contradict each other, so this branch
		// can never run as written; only the size and page bounds guard the list access.
		if (mPageBreakList.size() > 0 && mCurrentPage < mPageBreakList.size() && index.compareTo(mPageBreakList.get(mCurrentPage)) > 0 &&
				index.compareTo(mPageBreakList.get(mCurrentPage)) <= 0) {
			Log.i(t, "setSelectedIntactByFormIndex NOT SET due to out of page ");
			if (mCurrentPage < mPageBreakList.size()) mCurrentPage = 1;
			return ;
		}
		
		doFormsLinearLayout widgetContainer = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);

		if (index.isEndOfFormIndex()) {
			View dummyView = findViewById(R.id.dummy_focus);
			
			Log.i(t, "setSelectedIntactByFormIndex scroll to END currFocus: " + dummyView);

			clearFocusAndHideKeyboard();

			scrollToCurrentQuestion(dummyView, delaytime, bForceScroll);

			return;
		}

		// The widget matching the index decides the path taken: input widgets, repeats and fixed
		// tables, and score cards each scroll and return, while anything else falls through to
		// selection of the intact view.
		View currFocus = traverseQuestionWidget(widgetContainer, index);	
		Log.i(t, "setSelectedIntactByFormIndex currFocus: " + currFocus);

		if (currFocus instanceof IFormViewQuestionWidget ) {

			// In single-widget mode, focus and keyboard are left alone; only date-time widgets go
			// on to the generic selection path below.
			if (!mbSingleWidget) {
				if (bPageChanged) {
					IFormViewQuestionWidget wgt = (IFormViewQuestionWidget)currFocus;
					changeSelectedWidget(wgt.getQuesionView());
					// Select widgets always become the current view on a page change, while other
					// widgets replace it only when one is already set and differs.
					if (currFocus instanceof SelectOneWidget || currFocus instanceof SelectMultiWidget) {
						mCurrentView = wgt.getQuesionView();
						Log.i(t, "setSelectedIntactByFormIndex set mCurrentView: " + mCurrentView);
					}
					else  if (mCurrentView != null && mCurrentView != wgt.getQuesionView()) {
						Log.i(t, "setSelectedIntactByFormIndex set mCurrentView: " + mCurrentView + " --> " + wgt.getQuesionView() + " due to page changed");						
						mCurrentView = wgt.getQuesionView();
					}
				}
			} else {
				Log.i(t, "setSelectedIntactByFormIndex mbSingleWidget: " + mbSingleWidget);
				if (!(currFocus instanceof TableDateTimeWidget)) {
					scrollToCurrentQuestion(((IFormViewQuestionWidget) currFocus).getQuesionView(), delaytime, bForceScroll);
					return;
				}
			}

			// Date-time and counter widgets take no text input, so focus is cleared and the
			// keyboard hidden instead of requesting focus.
			if (!mbSingleWidget && (currFocus instanceof TableDateTimeWidget || currFocus instanceof CounterWidget)) {
				// no value keyboard pops up for date time and counter widgets
				Log.i(t, "setSelectedIntactByFormIndex currFocus:TableDateTimeWidget scrollToCurrentQuestion");

				clearFocusAndHideKeyboard();

				scrollToCurrentQuestion(((IFormViewQuestionWidget) currFocus).getQuesionView(), delaytime, bForceScroll);

				return;
			}
			else  if (!mbSingleWidget) {
				boolean  bReq = false;

				boolean bLocationWidget = false;
				if (currFocus instanceof LookupWidget) {
					bLocationWidget = true;
					// Unless the keyboard is forced, the lookup drop-down is told to keep both the
					// list and keyboard hidden before it gains focus.
					if (!bForceShowKeyboard) {
						((LookupWidget) currFocus).setDropDownKeyboardAction(LookupWidget.Action.BOTH_HIDE);
					}
				}

				bReq = currFocus.requestFocus();

				Log.i(t, "setSelectedIntactByFormIndex requestFocus: " + bReq);

				// When focus cannot be taken, any leftover focus and keyboard from the previous
				// question are cleared.
				if (!bReq) {
					clearFocusAndHideKeyboard();
				}
				else {
					if (currFocus.findFocus() instanceof EditText)	{
						EditText ev = (EditText) currFocus.findFocus();
						if (ev.getText() != null) {
							Log.i(t, "setSelectedIntactByFormIndex setSelection: " + ev.getText());
							// The cursor goes to the end of existing text so typing appends rather
							// than inserting at the start.
							ev.setSelection(ev.getText().length());
						}
					}

					// if the question hides the keyboard then never show the soft keyboard
					FormEntryPrompt fep = ((IFormViewQuestionWidget) currFocus).getQuesionView().getFormEntryPrompt();
					if (fep != null ) {
						if ( fep.isHideKeyboard() ) {
							bForceShowKeyboard = false;
						}
					}

					if ( bForceShowKeyboard ){

						// Lookup widgets never get the keyboard forced here, since their drop-down
						// action already governs it.
						if (!bLocationWidget) {

							// Barcode widgets ask for the keyboard on their focused child only;
							// other widgets toggle it forcibly.
							if (currFocus instanceof BarcodeWidget) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
								imm.showSoftInput(currFocus.findFocus(), InputMethodManager.SHOW_IMPLICIT);

								Log.i(t, "setSelectedIntactByFormIndex BarcodeWidget show keyboard by showSoftInput");
							} else {
								InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);

								Log.i(t, "setSelectedIntactByFormIndex show keyboard for request focus");
							}

						}

					} else {
						clearFocusAndHideKeyboard(false, true);  //keep focus, only hide keyboard
					}
				}
				scrollToCurrentQuestion(((IFormViewQuestionWidget) currFocus).getQuesionView(), delaytime, bForceScroll);
				return;
			}
		} else if (currFocus instanceof TabletRepeatQuesionView || currFocus instanceof FixedTableQuesionView) {
			Log.i(t, "setSelectedIntactByFormIndex curr:" + currFocus + " mbSingleWidget: " + mbSingleWidget);
			if (!mbSingleWidget) {
				clearFocusAndHideKeyboard();

				scrollToCurrentQuestion(currFocus, delaytime, bForceScroll);

				return;
			}
		} else if (currFocus instanceof ScoreCardView) { 
			Log.i(t, "setSelectedIntactByFormIndex curr:" + currFocus + " mbSingleWidget: " + mbSingleWidget);

			if (!mbSingleWidget) {

				ScoreCardView scview = (ScoreCardView)currFocus;

				// focus the score card comment when it is the current question
				if (scview.getCommentEditText() != null && scview.getCommentEditText().getFormIndex().equals(mFormEntryModel.getFormIndex())) {

					currFocus = scview.getCommentEditText();

					boolean  bReq = currFocus.requestFocus();

					Log.i(t, "setSelectedIntactByFormIndex ScoreCardView's Comment:" + currFocus + ", bReq:" + bReq);

					if (!bReq) {
						clearFocusAndHideKeyboard();
					} else {
						if (bForceShowKeyboard) {
							InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);

							Log.i(t, "setSelectedIntactByFormIndex show keyboard");
						}

					}
				} else {
					changeSelectedWidget(scview);
					clearFocusAndHideKeyboard();
				}

				scrollToCurrentQuestion(currFocus, delaytime, bForceScroll);

				return;
			}
		}

		// Repeats never reach the border-selection logic; they return early before the cast to
		// TabletQuesionView.
		QuestionView currQuestionView = getQuestionViewByIndex(index);

		if (currQuestionView instanceof TabletRepeatQuesionView) {
			Log.e(t, "setSelectedIntactByFormIndex return due to TabletRepeatQuesionView");
			return;
		}

		TabletQuesionView tabletQuestionView = (TabletQuesionView) currQuestionView;

		if (tabletQuestionView != null) {
			View intactView = tabletQuestionView.getIntactView();

			if (intactView != null) {
				intactView.setSelected(true);

				// Only one view carries the selected border at a time: the new one is set before
				// the old one is cleared.
				if (intactView != lastSelected && lastSelected != null) {
					lastSelected.setSelected(false);
				}

				lastSelected = intactView;

				scrollToCurrentQuestion(tabletQuestionView, delaytime, bForceScroll);
			}
		} else {
			// clean up the border of the last selection
			if (lastSelected != null && (mFormEntryModel.getEvent(index) == 0 || mFormEntryModel.getEvent(index) == 1)) {

				lastSelected.setSelected(false);
				lastSelected = null;

				if (mFormEntryModel.getEvent(index) == 0) {
					ScrollView sv = (ScrollView) findViewById(R.id.widget_full_view);	
					sv.scrollTo(0, 0);  
				}
			}
		}

		// select the cell of the fixed table that holds the question
		for (Enumeration<String> e = mFixedTableViewList.keys(); e.hasMoreElements();) {  
			String fcxReference = e.nextElement();

			FixedTableQuesionView qv = mFixedTableViewList.get(fcxReference);

			if (qv.containsQuestion(index)) {

				qv.setSelectedCell(index);

				qv.setSelected(true);

				// now unselect whatever was selected before
				if (qv != lastSelected && lastSelected != null) {
					lastSelected.setSelected(false);
				}

				lastSelected = qv;

				scrollToCurrentQuestion(qv, delaytime, bForceScroll);
				break;
			}
		}
	}

	private void clearFocusAndHideKeyboard() {
		clearFocusAndHideKeyboard(true, true);
	}
	
	private void clearFocusAndHideKeyboard(boolean bClearFocus, boolean bHideKeyboard) {
		doFormsLinearLayout widgetContainer = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);

		View currFocus = widgetContainer.getCurrentFocus();

		Log.d(t, "clearFocusAndHideKeyboard bHideKeyboard: " + bHideKeyboard + ", bClearFocus: " + bClearFocus + ", currFocus:" + currFocus);
		// The three branches share the same steps. Focus is moved to the container with its
		// listener detached, so clearing focus does not fire insideWidgetListener; the listener is
		// reattached afterwards.
		if (currFocus instanceof EditText ||
				currFocus instanceof NumberPicker) {
			if (bHideKeyboard) {
				Log.d(t, "clearFocusAndHideKeyboard hide keyboard: " + currFocus );
				hideTemporarilyBottomBar();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(currFocus.getWindowToken(),0);
			}
			if (bClearFocus) {
				Log.d(t, "clearFocusAndHideKeyboard clear focus: " + currFocus );
				widgetContainer.setOnFocusChangeListener(null);
				widgetContainer.requestFocus();	
				widgetContainer.setOnFocusChangeListener(insideWidgetListener); //set focus change listener for widgetContainer
			}
		}
		else if (currFocus!=null && currFocus.getClass().getName().equals("android.widget.NumberPicker")) {
			if (bHideKeyboard) {
				Log.d(t, "clearFocusAndHideKeyboard hide keyboard: " + currFocus );
				hideTemporarilyBottomBar();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(currFocus.getWindowToken(),0);
			}
			if (bClearFocus) {
				Log.d(t, "clearFocusAndHideKeyboard clear focus: " + currFocus );
				widgetContainer.setOnFocusChangeListener(null);
				widgetContainer.requestFocus();	
				widgetContainer.setOnFocusChangeListener(insideWidgetListener); //set focus change listener for widgetContainer
			}
		}	 else if (currFocus instanceof IFormViewQuestionWidget) {
			if (bHideKeyboard) {
				Log.d(t, "clearFocusAndHideKeyboard hide keyboard: " + currFocus );
				hideTemporarilyBottomBar();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(currFocus.getWindowToken(),0);
			}
			if (bClearFocus) {
				Log.d(t, "clearFocusAndHideKeyboard clear focus: " + currFocus );
				widgetContainer.setOnFocusChangeListener(null);
				widgetContainer.requestFocus();	
				widgetContainer.setOnFocusChangeListener(insideWidgetListener); //set focus change listener for widgetContainer
			}
		}
	}

	private boolean isQuestionViewable(View currFocus) {
		boolean bRet = false;

		int intH = getViewableHeight();

		Rect handleRect = new Rect();
		currFocus.getDrawingRect(handleRect);

		ScrollView scrollView2 = (ScrollView) findViewById(R.id.widget_full_view);		 

		int intScrollY = scrollView2.getScrollY();
		int intY = 0;
		if (currFocus instanceof ScoreCardView) {
			intY = getTopYForQuestionView(findViewById(R.id.widget_full_view), (TableRow)currFocus.getParent());
		} else {
			intY = getTopYForQuestionView(findViewById(R.id.widget_full_view), currFocus);
		}

		Log.i(t, "isQuestionViewable viewableH:" + intH + ", getScrollY" + intScrollY + ", intY" + intY + ", bounds.bottom:" + handleRect.bottom);
		
		// A view counts as viewable only when its top is below the current scroll offset and its
		// bottom, taken from the drawing rect plus its top Y, lies above the scroll offset plus
		// the viewable height; both edges must fit.
		if (intH + intScrollY > handleRect.bottom + intY && intScrollY < intY) {
			bRet = true;
		}
		
		Log.i(t, "isQuestionViewable ret:" + bRet);
		return bRet;
	}

	@Override
	protected void scrollToCurrentQuestion(View currFocus) {		
		scrollToCurrentQuestion(currFocus, false);
	}
	
	protected void scrollToCurrentQuestion(View currFocus, boolean bForceScroll) {
		try {
		CommonUtils.getInstance().printStackTrace("scrollToCurrentQuestion");
		
		// Non-question views, cleaned-up question views with no prompt, and fixed tables all leave
		// before any prompt is read below, so the later casts and getTreeElement calls only run on
		// live question views.
		if (!(currFocus instanceof QuestionView) || ((QuestionView)currFocus).getFormEntryPrompt() == null
				|| currFocus instanceof FixedTableQuesionView) {
			if (currFocus instanceof QuestionView) {
				Log.i(t, "scrollToCurrentQuestion return due to qv cleanup:" + ((QuestionView)currFocus).getFormEntryPrompt());
			} else {
				Log.i(t, "scrollToCurrentQuestion return due to qv cleanup:" + String.valueOf(currFocus.getClass()));
			}
			return;
		}

		TreeReference qvRef = ((QuestionView)currFocus).getFormEntryPrompt().getTreeElement().getRef();

		boolean bLockScreen = ((QuestionView)currFocus).getFormEntryPrompt().getTreeElement().isLockScreen();
		boolean bHideKeyboard = ((QuestionView)currFocus).getFormEntryPrompt().getTreeElement().isHideKeyboard();

		Rect handleRect0 = new Rect();
		Rect h = new Rect();
		currFocus.getDrawingRect(h);

		int widthH = h.right - h.left;
		 
		boolean bVisible = currFocus.getLocalVisibleRect(handleRect0);

		View currentFocusView = ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).getCurrentFocus();

		Log.i(t, "scrollToCurrentQuestion currFocus:" + currentFocusView + ", isHideKeyboard:" + bHideKeyboard);	
		// A locally visible view may still sit under the soft keyboard or above the scroll top
		// while an EditText has focus, so visibility is rechecked against the scroll window here,
		// except when the question hides the keyboard.
		if (bVisible && !bHideKeyboard && (currentFocusView instanceof EditText)) {
			ScrollView scrollView2 = (ScrollView) findViewById(R.id.widget_full_view);	
			int qvScrollY = getTopYForQuestionView(findViewById(R.id.widget_full_view), currFocus);

			int scrollBottomY = scrollView2.getScrollY() + scrollView2.getBottom();
			int qvScrollBottomY = qvScrollY + h.bottom;
			Log.i(t, "scrollToCurrentQuestion ?scrollView2.getScrollY:" + scrollView2.getScrollY() + " > qvScrollY:" + qvScrollY + "; ?qvScrollBottomY:" + qvScrollBottomY + " >= scrollBottomY:" + scrollBottomY );

			if (scrollView2.getScrollY() > qvScrollY) { //HIDE TO TOP SCREEN
				Log.i(t, "scrollToCurrentQuestion set visibled=false due to caption hide on top screen");	
				bVisible = false;
			}
			else if (qvScrollBottomY >= scrollBottomY) { //HIDE TO BOTTOM SCREEN
				Log.i(t, "scrollToCurrentQuestion set visibled=false due to focus at bottom screen");	
				bVisible = false;
			}
		}

		Log.i(t, "scrollToCurrentQuestion mIndexForSkip: " + (mIndexForSkip != null ? mIndexForSkip.getReference() : "null") + ", bLockScreen:" + bLockScreen 
				+ ", visibled:" + bVisible + ", bForceScroll:" + bForceScroll);

		boolean doScroll = false;
		
		// no scroll when visible unless forced, never on a locked screen
		if (bLockScreen == false && (bVisible==false ||  bForceScroll)) {
			doScroll = true;
		}
		
		if (doScroll) {
			int scrollToX = 0;
			int scrollToY = 0;

			int intX = 0;
			int intY = 0;

			if (currFocus instanceof ScoreCardView) {
				intX = getLeftXForQuestionView(findViewById(R.id.HorizontalScrollView01), (TableRow)currFocus.getParent());
				intY = getTopYForQuestionView(findViewById(R.id.widget_full_view), (TableRow)currFocus.getParent());
			} else {
				intX = getLeftXForQuestionView(findViewById(R.id.HorizontalScrollView01), currFocus);
				intY = getTopYForQuestionView(findViewById(R.id.widget_full_view), currFocus);
			}

			Log.i(t, "scrollToCurrentQuestion qvRef:" + qvRef + ", curr ref:" + mFormEntryModel.getFormIndex().getReference() + ", mIndexForSkip: " + (mIndexForSkip != null ? mIndexForSkip.getReference() : "null"));

			// forget the skip index once the form has moved to another question
			if (!mFormEntryModel.getFormIndex().equals(mIndexForSkip)) {
				mIndexForSkip = null;
			}

			// Repeats and fixed tables sit 20 px below the top, while other questions are placed a
			// quarter of the viewable height down; for a viewable height of 800, a question at Y
			// 1000 scrolls to 800.
			int offsetY = 0;
			if (currFocus instanceof TabletRepeatQuesionView || currFocus instanceof FixedTableQuesionView) {
				offsetY = 20;
			} else {
				int intH = getViewableHeight();

				Log.i(t, "scrollToCurrentQuestion scroll 1/4 screen H:" + intH);
				offsetY = (intH/4);
			}

			Log.i(t, "scrollToCurrentQuestion intX:" + intX + ",intY:" + intY + " scrollBounds.right:left:" + handleRect0.right + ":" + handleRect0.left + " vs " + widthH + ", offsetY: " + offsetY);

			ScrollView scrollView2 = (ScrollView) findViewById(R.id.widget_full_view);	
			HorizontalScrollView scrollView_horizontal = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);	  
			// The 50 px left margin keeps the question's left edge off the screen border; the same
			// X and Y go to both scroll views.
			scrollToX = intX-50;
			scrollToY = intY-offsetY;

			scrollView2.scrollTo(scrollToX, scrollToY);	

			// Horizontal scrolling is skipped while at least half the view's width is visible; for
			// a 600 px wide view, 300 px showing is enough.
			if (bVisible && (handleRect0.right - handleRect0.left) >= widthH/2) {
				Log.i(t, "scrollToCurrentQuestion in currFocus: SEEING: NOT scroll horizontally");																		
			} else {
				Log.i(t, "scrollToCurrentQuestion in currFocus: BLIND: scroll horizontally");
				scrollView_horizontal.scrollTo(scrollToX, scrollToY);	 
			}	 

			if (currFocus instanceof QuestionView && ((QuestionView) currFocus).getWidgetClass() instanceof TableDateTimeWidget) {
				QuestionView qv = ((QuestionView)currFocus);
				FormIndex index = ((TableDateTimeWidget)qv.getWidgetClass()).getQuesionView().getFormIndex();

				Log.i(t, "scrollToCurrentQuestion datetimeIdx:" + index + ", curr: " + mFormEntryModel.getFormIndex());

				// The date-time popup opens only for the question the model is on, so scrolling
				// past other date-time cells never pops them up.
				if (index.equals(mFormEntryModel.getFormIndex())) {
					((TableDateTimeWidget)qv.getWidgetClass()).showPopup();
				}
			}
		}

		Log.i(t, "scrollToCurrentQuestion " + (doScroll?"SCROLL":"NOT SCROLL") + " qvRef:" + qvRef + ", bLockScreen:" + bLockScreen + ", visibled:" + bVisible + ", bForceScroll:" + bForceScroll);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}

	private void scrollToCurrentQuestion(View currFocus, int delaytime) {
		scrollToCurrentQuestion(currFocus, delaytime, false);
	}

	/**
	 * With a positive delay the scroll is deferred to the measuring overload on the main looper,
	 * so layout can settle first; with no delay the view is scrolled to its own top plus the
	 * caption height minus 10.
	 */
	private void scrollToCurrentQuestion(final View qv, int delaytime, final boolean bForceScroll) {
		
		CommonUtils.getInstance().printStackTrace("scrollToCurrentQuestion delay");
		
		TreeReference qvRef = null;
		boolean bLockScreen = false;
		
		// Fixed tables have no single prompt, so they keep a null reference and are never treated
		// as locked.
		if (qv instanceof QuestionView && !(qv instanceof FixedTableQuesionView)) {
			qvRef = ((QuestionView)qv).getFormEntryPrompt().getTreeElement().getRef();

			bLockScreen = ((QuestionView)qv).getFormEntryPrompt().getTreeElement().isLockScreen();
		}  
		
		Rect handleRect0 = new Rect();
		Rect h = new Rect();
		qv.getDrawingRect(h);
		
		boolean bVisible = qv.getLocalVisibleRect(handleRect0);	

		Log.i(t, "scrollToCurrentQuestion with delay , mIndexForSkip: " + (mIndexForSkip != null ? mIndexForSkip.getReference() : "null") + ", bLockScreen:" + bLockScreen 
				+ ", visibled:" + bVisible + ", bForceScroll:" + bForceScroll);

		boolean doScroll = false;
		
		// no scroll when visible unless forced, never on a locked screen
		if (bLockScreen == false && (bVisible==false ||  bForceScroll)) {
			doScroll = true;
		}
		
		if (doScroll) {
			if (delaytime > 0) {

				final int finaldelay = delaytime;
				final View fcurr = qv;
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
					public void run() { 
						scrollToCurrentQuestion(fcurr, bForceScroll);
					} 
				}, finaldelay);
			} else {
				TextView caption = (TextView) findViewById(R.id.form_name);
				TextView required_title = (TextView) findViewById(R.id.required_title);

				float captioToplPadding = caption.getHeight() - 10;

				int fvLeft = qv.getLeft();
				int top = qv.getTop();
				// Fixed tables scroll to the selected cell's top rather than the table's top.
				int fvTop = (qv instanceof FixedTableQuesionView ? ((FixedTableQuesionView) qv).getCellTop() : top) + (int)captioToplPadding;	 
				ScrollView sv = (ScrollView) findViewById(R.id.widget_full_view);	   
				sv.scrollTo(fvLeft, fvTop);
			}
		}

		Log.i(t, "scrollToCurrentQuestion with delay " + (doScroll?"SCROLL":"NOT SCROLL") + " qvRef:" + qvRef + ", bLockScreen:" + bLockScreen + ", visibled:" + bVisible + ", bForceScroll:" + bForceScroll);
	}
}
