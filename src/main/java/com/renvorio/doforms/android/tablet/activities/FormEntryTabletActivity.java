package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import com.obvovan.ptouch.sdk.printdemo.printprocess.BasePrint;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.PrintBuffer;
import com.renvorio.doforms.android.views.CompoundGroup;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TableTextView;
import com.renvorio.doforms.android.views.doFormsEditText;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.doforms.android.widgets.TabletAudioWidget;
import com.renvorio.doforms.android.widgets.TabletImageWidget;
import com.renvorio.doforms.android.widgets.TabletSignatureWidget;
import com.renvorio.doforms.android.widgets.TabletSketchWidget;
import com.renvorio.doforms.android.widgets.TabletTrendWidget;
import com.renvorio.doforms.android.widgets.TabletVideoWidget;
import com.renvorio.powereqmobile.android.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.elrovex.core.model.FormElementStateListener;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.ILookupWidget;
import org.raltalor.collect.android.widgets.LabelWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.NFCWidget;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.SaveAndSendWidget;
import org.raltalor.collect.android.widgets.ScoreSummaryWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.renvorio.doforms.android.popup.NoMenuBarPopup;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.SynchronizerScrollView;
import org.elrovex.core.model.FormDef;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.raltalor.collect.android.utilities.GestureDetector;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import com.renvorio.doforms.android.activities.HoneywellActivity;
import org.elrovex.core.model.QuestionDef;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.utilities.FileUtils;
import com.renvorio.doforms.android.views.TabletQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.expr.XPathPathExpr;
import android.view.Surface;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.renvorio.doforms.android.utilities.OnClickSensitive;
import org.raltalor.collect.android.preferences.ServerPreferences;
import android.graphics.Color;
import org.raltalor.collect.android.widgets.ImageWidget;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import android.os.Message;
import com.renvorio.doforms.android.views.FlipView;
import com.renvorio.doforms.android.views.ZebraPrintView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.doforms.android.views.doFormsButton;
import java.util.Enumeration;
import org.raltalor.collect.android.widgets.SignatureWidget;
import android.widget.TableRow;
import com.renvorio.doforms.android.utilities.ANRWatchDog;
import com.renvorio.doforms.android.utilities.LookupUtils;
import java.io.FileOutputStream;
import org.raltalor.collect.android.logic.GlobalConstants;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Canvas;
import android.os.AsyncTask;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import com.obvovan.ptouch.sdk.printdemo.printprocess.ImagePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.PdfPrint;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.ZebraPrinter;
import java.io.File;
import java.text.SimpleDateFormat;
import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import com.obvovan.ptouch.sdk.Paper;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.zebra.settings.SettingsHelper;
import com.renvorio.doforms.android.zebra.settings.UIHelper;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.NetworkDiscoverer;
import java.util.HashMap;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.parser.XPathSyntaxException;
import android.widget.TableLayout;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collection;
import org.raltalor.collect.android.widgets.IPrint;
import java.util.Iterator;
import org.elrovex.core.model.data.EmailReportData;
import java.util.Set;
import org.elrovex.xpath.expr.XPathFuncExpr;
import android.os.Looper;
import org.elrovex.core.model.GroupDef;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationManager;
import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.activities.GeoPointActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Toast;
import org.elrovex.core.model.data.StringData;
import android.app.Dialog;
import android.text.InputType;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import com.renvorio.doforms.android.activities.DetectKeyboardHeightActivity;
import com.renvorio.doforms.android.adapters.DBLookupAdapter;
import com.renvorio.doforms.android.adapters.PageItemAdapter;
import com.renvorio.doforms.android.views.IRemoveSpace;
import android.view.Menu;
import com.renvorio.doforms.android.utilities.MapUtils;
import org.elrovex.core.model.data.DateTime;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.TemplateInfo;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplatePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplateRemove;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplateTransfer;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener,
        LocationListener {
	private static final String t = FormEntryTabletActivity.class.getSimpleName();
	
	/**
	 * Delay in milliseconds passed to setSelectedIntactByFormIndex when a validation failure has
	 * to pull the selection back.
	 */
	final int ONCLICK_SENSITIVE = 1000;
	private Date bNextable = new Date();
	FormIndex emptyGroupIdx = null;
	
	View scoreView = null;  
 
	boolean bIsFlipping = false;
    boolean bSwitchingView = false;
			
	FormIndex mIndexForSkip = null;
	boolean bIsSkipRunning = false;

	View.OnFocusChangeListener insideWidgetListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean focus) {
			Log.i(t, "onFocusChange 2 inside_widget_container mbSingleWidget:"
					+ mbSingleWidget + ", bRefreshing...:" + bRefreshingVariableRepeatCountTables + ", v:" + v + ", focus:" + focus);
			
			// Only the multi-question view reacts here. With no controller yet, or in
			// single-widget mode, focus inside the container is ignored.
			if(mFormEntryController == null || mbSingleWidget) {
				return;
			} else if(focus && !bRefreshingVariableRepeatCountTables){
				// The keyboard is hidden only when the current answer passes validation. Otherwise
				// the selection is put back on the current model index after ONCLICK_SENSITIVE
				// milliseconds, so focus returns to the question that failed.
				if(validateCurrentAnswerInFV()){
					Log.e(t, "onFocusChange 2 inside_widget_container hide keyboard");
					hideTemporarilyBottomBar();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							v.getWindowToken(), 0);
				}				
				else{
					setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), ONCLICK_SENSITIVE);
				}
			}
		}
	};
	
	private final View.OnClickListener tableCellClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {
				// The click target must be a TableTextView. The cell carries its own FormIndex, so
				// the controller jumps straight there and the view switches to single-widget mode.
				final FormIndex formIndex = ((TableTextView)v).getFormIndex();
				mFormEntryController.jumpToIndex(formIndex);
				clearFocusAndHideKeyboard();
				toggleSingleOrFullWidget(true);
				refreshCurrentView();
			} catch (Exception e) {
				// The diagnostic path repeats the jump only so the prompt's data name and lookup
				// can be logged. Its own failure is caught separately so the original exception is
				// still printed.
				try {
					final FormIndex formIndex = ((TableTextView)v).getFormIndex();
					mFormEntryController.jumpToIndex(formIndex);
					final FormEntryPrompt p = mFormEntryModel.getQuestionPrompt();
					Log.e(t, "tableCellClickListener onClick: FormIndex: " + formIndex);
					Log.e(t, "tableCellClickListener onClick p.getDataName(): " + p.getDataName());
					Log.e(t, "tableCellClickListener onClick p.getLookup(): " + p.getLookup());
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				e.printStackTrace();				
			}
		}
	};

	private boolean bNeedToSaveOnFocusChanged = true;

	/**
	 * This listener is shared by every QuestionView in the full-form view. bEnable lets callers
	 * mute onEditTextChanged and the body of onFocusChanged while views are being rebuilt
	 * programmatically.
	 */
	public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener = new QuestionView.OnQuestionViewChangeListener() {

		private boolean bEnable = true;

		@Override
		public boolean isEnabled() {
			return bEnable;
		}

		@Override
		public void setEnable(boolean enable) {
			Log.i(t, "OnQuestionViewChangeListener setEnable bEnable:" + enable);
			bEnable = enable;
		}
		
		@Override
		public boolean onClick(final QuestionView questionView, View v) {
			
			Log.i(t, "OnQuestionViewChangeListener onClick , questionView ref:"
					+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
					+ questionView.getWidgetClass() + ", v: " + v + ", isFocused: " + v.isFocused());
			
			// The soft keyboard is forced open only for a focused view in multi-question mode
			// whose prompt does not ask to hide it. A failure to toggle the keyboard is logged and
			// otherwise ignored.
			if(!mbSingleWidget && !questionView.getFormEntryPrompt().isHideKeyboard() && v.isFocused()) {
				showMenuPopup();
				Log.i(t, "OnQuestionViewChangeListener onClick force show keyboard");
				try {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
							InputMethodManager.SHOW_FORCED, 1);
				} catch (Exception e) {
					Log.e(t, "OnQuestionViewChangeListener onClick exception:" + e.getMessage());
				}
			}
		    
		    return true;
		}

		@Override
		public boolean onEditTextChanged(QuestionView questionView) {
			CommonUtils.getInstance().printStackTrace("onEditTextChanged");
			Log.i(t, "OnQuestionViewChangeListener onEditTextChanged Start");
			Log.i(t, "OnQuestionViewChangeListener onEditTextChanged , questionView ref:"
					+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
					+ questionView.getWidgetClass() + ", bIsFlipping: " + bIsFlipping + ", mCurrentView: " + mCurrentView
					+ ", mCurrentView != questionView: " + (mCurrentView != questionView) + ", bNeedToSaveOnFocusChanged: "
					+ bNeedToSaveOnFocusChanged + ", mbSingleWidget: " + mbSingleWidget);
			if (!isEnabled()) {
				Log.i(t, "OnQuestionViewChangeListener onEditTextChanged END isEnalbled():" + isEnabled());
				return true;
			}
			
			// When bNeedToSaveOnFocusChanged is false, text changes are not written to the model
			// at all.
			if(!bNeedToSaveOnFocusChanged){
				Log.i(t, "OnQuestionViewChangeListener onEditTextChanged Not save due to bNeedToSaveOnFocusChanged = false");
				return true;
			}
			
			boolean bChangeWidget = true;
			boolean ret = true;
			
			if(!mbSingleWidget) {
				// bChangeWidget is false only when the edited view is already the current one.
				// Only that case saves in place. Moving to a different view is handled by the
				// focus and click callbacks.
				bChangeWidget = (mCurrentView != null && mCurrentView != questionView);										
				if (!bChangeWidget) {
					// The mail-content field of an EmailReportWidget is treated as leaving the
					// widget, so its text is not saved through this path.
					if (questionView.getWidgetClass() instanceof EmailReportWidget 
							&& ((EmailReportWidget) questionView.getWidgetClass()).isMailToFocus()) {
						Log.i(t, "OnQuestionViewChangeListener onEditTextChanged mail content focusing ");
						bChangeWidget = true;
					} else if (questionView.getWidgetClass() instanceof SelectMultiWidget) {
						Log.i(t, "OnQuestionViewChangeListener onEditTextChanged SelectMultiWidget");
																
						// A multi-select answer is saved immediately. The table row and full view
						// are rebuilt only when the save reports isValueChanged.
						saveCurrentAnswer(false);
						if (isValueChanged) {
							final FormIndex formIndex = mFormEntryModel.getFormIndex();
							createTableRowIfNeeded(formIndex);
							showQuestionsInFullWidget();
						}
						bChangeWidget = true;
					}
				}

				if (!bChangeWidget) {
				
					ret = validateCurrentAnswerInFV();
					if (ret) {
						View oldView = mCurrentView;
						FormIndex oldFormIndex = mFormEntryModel.getFormIndex();
								
						// The model is moved temporarily to the edited question so
						// saveCurrentAnswer writes to the right index. The previous index and view
						// are restored at the end of this block.
						mCurrentView = questionView;
						
						FormIndex formIndex = questionView.getFormIndex();
						mFormEntryController.jumpToIndex(formIndex);
						
						// The instance root must point at this model before the triggerables are
						// looked up. Keep this assignment ahead of getTriggerTriggerables.
						mFormEntryModel.getForm().getInstance().getRoot().model = mFormEntryModel;
						Vector triggerables = mFormEntryModel.getForm().getTriggerTriggerables(formIndex.getReference());
						Log.i(t, "OnQuestionViewChangeListener onEditTextChanged getTriggerTriggerables: "
								+ triggerables);

						// The old answer is captured before the save so it can be compared with
						// the saved value. This decides whether a refresh is needed.
						IAnswerData oldAnswer = null;
						if(questionView.getFormEntryPrompt() != null)
							oldAnswer = questionView.getFormEntryPrompt().getAnswerValue();
						// Skip processing is switched off only while a TabletTrendWidget is saved.
						// The previous allow-skip state is put back right after the save.
						boolean bNeedToSkip = isAllowSkip();
						
						if(questionView.getWidgetClass() instanceof TabletTrendWidget) {
							setAllowSkip(false);
						}
						boolean bSaved = saveCurrentAnswer(false);
						setAllowSkip(bNeedToSkip);
												
						// Nothing is refreshed while a page flip is running (bIsFlipping), even if
						// the save succeeded.
						if (bSaved && !bIsFlipping) {
							boolean bChanged = false;
							boolean bLimitToList = false;
							if(questionView.getFormEntryPrompt() != null) {
								final IAnswerData newAns = questionView.getFormEntryPrompt().getAnswerValue();
								bChanged = !compareAnswerData(oldAnswer, newAns);
								if (questionView.getWidgetClass() instanceof ILookupWidget) {
									bLimitToList = questionView.getFormEntryPrompt().isLimitToList();
								}
							}
							
							Log.i(t, "OnQuestionViewChangeListener onEditTextChanged bChanged: " + bChanged
									+ " ; bLimitToList: " + bLimitToList);
							// Lookup widgets limited to a list refresh even when the value is
							// unchanged, except while variable repeat-count tables are being
							// refreshed. handleFormElementState and unhandleFormElementState wrap
							// the redraw so state changes are collected only during it.
							if(bChanged || (bLimitToList && !bRefreshingVariableRepeatCountTables)) {
								createTableRowIfNeeded(formIndex);
								handleFormElementState();
								showQuestionsInFullWidget();
								unhandleFormElementState();
							}
						}							
						// Restoring the old index and view keeps typing in one field from moving
						// the selection. Without this, focus bookkeeping would drift to the edited
						// view.
						mFormEntryController.jumpToIndex(oldFormIndex);
						mCurrentView = oldView;
					}
				}
			}		
			
			if(mCurrentView instanceof QuestionView){
				Log.i(t, "OnQuestionViewChangeListener onEditTextChanged: " + ((QuestionView) mCurrentView).getWidgetClass());					
			}else{
				Log.i(t, "OnQuestionViewChangeListener onEditTextChanged:" + "mCurrentView:" + mCurrentView);					
			}	
			
			Log.i(t, "OnQuestionViewChangeListener onEditTextChanged End ret:" + ret);	
			return ret;
		}
		
		@Override
		public boolean onCheckedChanged(final QuestionView questionView) {

			Log.i(t, "OnQuestionViewChangeListener onCheckedChanged , questionView ref:"
					+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
					+ questionView.getWidgetClass() + ", questionView: " + questionView + ", mCurrentView : "
					+ mCurrentView+ ", mbSingleWidget: "
					+ mbSingleWidget);

			boolean bChangeWidget = true;
			boolean ret = true;
			
			if (!mbSingleWidget) {

				bChangeWidget = (mCurrentView != null && mCurrentView != questionView);

				// With no current view yet, the widget at the model's index is searched for in the
				// container. If it is a score card, its comment and focus answer are saved first
				// and the move is always treated as a widget change.
				if(mCurrentView == null) {
					doFormsLinearLayout insideContainer = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
					View view = traverseQuestionWidget(insideContainer, mFormEntryModel.getFormIndex());
					
					if(view instanceof IFormViewQuestionWidget) {
						mCurrentView = ((IFormViewQuestionWidget)view).getQuesionView();								
						bChangeWidget = (questionView != mCurrentView);
						Log.i(t, "OnQuestionViewChangeListener onCheckedChanged set mCurrentView:"
								+ mCurrentView);													
					} else if(view instanceof ScoreCardView){
						saveScoreCardComment(false);
						bChangeWidget = true;
						saveCurrentFocusAnswer(false);						
						Log.i(t, "OnQuestionViewChangeListener onCheckedChanged save comment for: " + view);
					}
				}
				
				if (bChangeWidget) {					
					ret = validateCurrentAnswerInFV();

					if (ret) {
						// The comparison and save run only when the model's event is 4. For other
						// events the old answer is not compared or saved here.
						if(mFormEntryModel.getEvent() == 4) {
							IAnswerData oldAnswer = mFormEntryModel.getQuestionPrompt().getAnswerValue();
							// Without a current view, the stored answer is compared with itself,
							// so nothing counts as changed.
							IAnswerData curAnswer = (mCurrentView != null) ? ((QuestionView) mCurrentView).getAnswer() : oldAnswer;
										
							Log.i(t, "OnQuestionViewChangeListener onCheckedChanged oldAns:"
									+ ((oldAnswer != null) ? oldAnswer.getDisplayText() : "null") + ", curAns: "
									+ ((curAnswer != null) ? curAnswer.getDisplayText() : "null") 
									+ ", " + mFormEntryModel.getFormIndex().getReference());	
							boolean bValueChanged = !compareAnswerData(oldAnswer, curAnswer);		
							
							if(bValueChanged) {
								saveCurrentAnswer(false);

								FormIndex selectedIdx = questionView.getFormIndex();
								Log.i(t, "OnQuestionViewChangeListener onCheckedChanged ref:" + selectedIdx + ", q"
										+ questionView);
								// If the save leaves the clicked view without an index, the change
								// is refused and the selection is left as is.
								if (selectedIdx == null) {
									ret = false;
									Log.i(t, "OnQuestionViewChangeListener onCheckedChanged index turns null END "
											+ ret);
									return ret;
								}
							}
							
							if(isValueChanged && !bRefreshingVariableRepeatCountTables) {
								showQuestionsInFullWidget();
							}
						}
						
						// The current view is detached from mRelativeLayout before the new one is
						// selected, so only one view is attached there at a time.
						mRelativeLayout.removeView(mCurrentView);
						mCurrentView = questionView;
						FormIndex currentIndex = questionView.getFormIndex();
						mFormEntryController.jumpToIndex(currentIndex);						

						// On API level 24 and above, clearing focus and changing the selection can
						// scroll widget_full_view. The scroll offsets are captured first and
						// reapplied 10 ms later, after layout.
						if (Integer.valueOf(Build.VERSION.SDK) >= 24) // Android 7.0
						{
							final ScrollView rootView = (ScrollView) findViewById(R.id.widget_full_view);
							final int scrollX = rootView.getScrollX();
							final int scrollY = rootView.getScrollY();
							
							clearFocusAndHideKeyboard();
							changeSelectedWidget(questionView);

							// restore the scroll position once the selection change has been laid out
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									((ScrollView) findViewById(R.id.widget_full_view)).scrollTo(scrollX, scrollY);
									Log.i(t, "OnQuestionViewChangeListener onCheckedChanged " + Build.VERSION.SDK + " scrollTo " + scrollX + "," + scrollY);	
								}
							}, 10);

						} else {
							clearFocusAndHideKeyboard();
							changeSelectedWidget(questionView);	
						}
																			
					} else {
						// On a failed validation the selection returns to the current model index
						// after 100 ms.
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
					}
				}
				
				// If no current view could be found, the clicked view becomes the current one
				// without any validation step.
				if(ret && mCurrentView == null) {
					Log.i(t, "OnQuestionViewChangeListener onCheckedChanged SET mCurrentView = questionView ");
					mFormEntryController.jumpToIndex(questionView.getFormIndex());
					changeSelectedWidget(questionView);
					mCurrentView = questionView;
				}					
			}
			
			Log.i(t, "OnQuestionViewChangeListener onCheckedChanged END " + ret);
			return ret;		
		
		}

		@Override
		public boolean onButtonClicked(final QuestionView questionView) {

			Log.i(t, "OnQuestionViewChangeListener onButtonClicked , questionView ref:"
					+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
					+ questionView.getWidgetClass() + ", mCurrentView: " + mCurrentView + ", mCurrentView != questionView: "
					+ (mCurrentView != questionView) + ", mbSingleWidget: " + mbSingleWidget);

			boolean bChangeWidget = true;
			boolean ret = true;
			
			if (!mbSingleWidget) {

				bChangeWidget = (mCurrentView != null && mCurrentView != questionView);

				if(mCurrentView == null) {
					doFormsLinearLayout insideContainer = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
					View view = traverseQuestionWidget(insideContainer, mFormEntryModel.getFormIndex());
					if(view instanceof IFormViewQuestionWidget) {
						mCurrentView = ((IFormViewQuestionWidget)view).getQuesionView();
						Log.i(t, "OnQuestionViewChangeListener onButtonClicked set mCurrentView:"
								+ mCurrentView);
						bChangeWidget = (questionView != mCurrentView);
					} else if(view instanceof ScoreCardView){
						Log.i(t, "OnQuestionViewChangeListener onButtonClicked set bChangeWidget=true due to " + view);
						bChangeWidget = true;
					}
				}
				
				if (bChangeWidget) {
					ret = validateCurrentAnswerInFV();
					if(ret) {

						if(mFormEntryModel.getEvent() == 4) {
							IAnswerData oldAnswer = mFormEntryModel.getQuestionPrompt().getAnswerValue();
							IAnswerData curAnswer = (mCurrentView != null) ? ((QuestionView) mCurrentView).getAnswer() : oldAnswer;
										
							Log.i(t, "OnQuestionViewChangeListener onButtonClicked oldAns:" + oldAnswer + ", curAns: " + curAnswer);		
							boolean bValueChanged = !compareAnswerData(oldAnswer, curAnswer);
							
							if(bValueChanged) {
								saveCurrentAnswer(false);
								FormIndex selectedIdx = questionView.getFormIndex();
								Log.i(t, "OnQuestionViewChangeListener onButtonClicked ref:" + selectedIdx + ", questionView:"
										+ questionView);
								if (selectedIdx == null) {
									ret = false;
									Log.i(t, "OnQuestionViewChangeListener onButtonClicked index turns null END " + ret);									
									return ret;
								}
							}
							
							if(isValueChanged && !bRefreshingVariableRepeatCountTables) {
								createTableRowIfNeeded(mFormEntryModel.getFormIndex());
								showQuestionsInFullWidget();
							}
						}							
												
						// On Samsung devices the focus is cleared and the keyboard hidden before
						// the current view is removed.
						if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
							clearFocusAndHideKeyboard(false, true);
						
						mRelativeLayout.removeView(mCurrentView);
						
						mCurrentView = questionView;
											
						FormIndex currentIndex = questionView.getFormIndex();
						mFormEntryController.jumpToIndex(currentIndex);
										
						// These widget types have no text field, so the keyboard is hidden when
						// one of them is selected.
						if (bChangeWidget && 
								(questionView.getWidgetClass() instanceof TableImageWidget 
								|| questionView.getWidgetClass() instanceof TabletSketchWidget
								|| questionView.getWidgetClass() instanceof TabletSignatureWidget
								|| questionView.getWidgetClass() instanceof NFCWidget								
								|| questionView.getWidgetClass() instanceof CounterWidget
								|| questionView.getWidgetClass() instanceof TableDateTimeWidget 
								|| questionView.getWidgetClass() instanceof BarcodeWidget
								|| questionView.getWidgetClass() instanceof ActionWidget
								|| questionView.getWidgetClass() instanceof RetrieveWidget
								|| questionView instanceof PODWidget)) {
							clearFocusAndHideKeyboard();
						}
						
						changeSelectedWidget(questionView);
										
					} else {
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
					}				
				}
				
				if(ret && mCurrentView == null) {
					Log.i(t, "OnQuestionViewChangeListener onButtonClicked SET mCurrentView = questionView ");
					mFormEntryController.jumpToIndex(questionView.getFormIndex());
					changeSelectedWidget(questionView);
					mCurrentView = questionView;
				}					
			}
		
			if(mCurrentView instanceof QuestionView){
				Log.i(t, "OnQuestionViewChangeListener onButtonClicked: " + ((QuestionView) mCurrentView).getWidgetClass());					
			}else{
				Log.i(t, "OnQuestionViewChangeListener onButtonClicked:" + mCurrentView);					
			}	
			
			Log.i(t, "OnQuestionViewChangeListener END ret:" + ret);
			return ret;
			
		}		
		
		@Override
		public boolean onFocusChanged(final QuestionView questionView, boolean focused, boolean questionViewClicked) {
			CommonUtils.getInstance().printStackTrace("onFocusChanged");
			Log.i(t, "OnQuestionViewChangeListener onFocusChanged , questionView ref:"
					+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
					+ questionView.getWidgetClass() + ", bFocus: " + focused + ", isKeyBoardShowing: "
					+ isKeyBoardShowing() + ", mCurrentView != questionView: " + (mCurrentView != questionView) 
					+ ", questionViewClicked: " + questionViewClicked
					+ ", isFinishing():" + isFinishing() + ", mbSingleWidget: " + mbSingleWidget);
			
			// A row is created on focus when the focused question needs one. The full view is
			// redrawn only when createTableRowIfNeeded reports that it did.
			if(focused && createTableRowIfNeeded(questionView.getFormIndex())) {
				showQuestionsInFullWidget();
			}									

			if (!mbSingleWidget && !questionViewClicked) {
				if (focused) {
					boolean nowShowing = true;
					// Validation runs only when focus moves to another view. A failed validation
					// hides the menu popup, and so do lookup and table date-time widgets.
					if (mCurrentView != questionView && isEnabled()) {
						nowShowing = validateCurrentAnswerInFV();
					}
					if (questionView.getWidgetClass() instanceof LookupWidget
							|| questionView.getWidgetClass() instanceof TableDateTimeWidget
							|| !nowShowing) {
						hideMenuPopup();
					} else {
						showMenuPopup();
					}
				} else {
					hideMenuPopup();
				}
			}

			// The menu popup is updated above even while the listener is disabled. Everything
			// after this point is skipped.
			if (!isEnabled()) {
				Log.i(t, "OnQuestionViewChangeListener onFocusChanged END isEnalbled():" + isEnabled());
				return true;
			}

			boolean bChangeWidget = true;
			boolean ret = true;
			boolean bClearFocusAndHideKeyboard = true;

			if (!mbSingleWidget && focused) {
				bChangeWidget = (mCurrentView != questionView);
				if(!bChangeWidget) {
					
					// When the same view regains focus, the keyboard stays hidden if the prompt
					// requests it. A click reapplies the selection after 100 ms.
					if(questionView.getFormEntryPrompt().isHideKeyboard()) {
						clearFocusAndHideKeyboard(false, true);
					} else {
						if (questionViewClicked) {
							setSelectedIntactByFormIndex(questionView.getFormEntryPrompt().getIndex(), 100);
						}
						bClearFocusAndHideKeyboard = false;
					}
					
					// A null reference on the model's index means it points at no question, so the
					// model is moved back to the focused view.
					if(mFormEntryModel.getFormIndex().getReference() == null) {
						mFormEntryController.jumpToIndex(questionView.getFormIndex());
					}					
				} else {
					ret = validateCurrentAnswerInFV();
					if (ret) {

						boolean isValueEqual = false;
						if (currentPromptIsQuestion() && mCurrentView != null) {
							IAnswerData curAnswer = ((QuestionView) mCurrentView).getAnswer();
							isValueEqual = compareAnswerData(
									mFormEntryModel.getQuestionPrompt().getAnswerValue(),
									curAnswer);
							Log.i(t, "OnQuestionViewChangeListener isValueEqual:" + isValueEqual);
						}
						
						// A skip runs only when the current answer is unchanged, skippable and has
						// a skip target. In that case the skip replaces the normal change of
						// selection.
						if(currentPromptIsQuestion() && isValueEqual && mFormEntryModel.getQuestionPrompt().isSkipable()
								&& getIndexForSkip(mFormEntryModel.getQuestionPrompt()) != null){
							Log.i(t, "OnQuestionViewChangeListener onFocusChanged current question has a SKIP");

							processSkipAction(mFormEntryModel.getQuestionPrompt());
							bClearFocusAndHideKeyboard = true;
						} else {
							if (!questionViewClicked) {
								mRelativeLayout.removeView(mCurrentView);
								mCurrentView = questionView;

								FormIndex currentIndex = questionView.getFormIndex();
								mFormEntryController.jumpToIndex(currentIndex);
								
								// Read-only questions hide the keyboard unless their parent
								// element is a POD group.
								if(questionView.getFormEntryPrompt().isReadOnly() 
										&&  !(questionView.getFormEntryPrompt().getTreeElement().getParent().isPOD())) {
									clearFocusAndHideKeyboard(true, false);
								} else if(questionView.getFormEntryPrompt().isHideKeyboard()) {
									clearFocusAndHideKeyboard(false, true);
								} else if (isNeedToHideKeyboard(questionView.getWidgetClass())) {
									clearFocusAndHideKeyboard();
								} else if (isKeyBoardShowing()) {
									bClearFocusAndHideKeyboard = false;
								} 																													
							} else {
								if(mFormEntryModel.getEvent() == 4) {
									IAnswerData oldAnswer = mFormEntryModel.getQuestionPrompt().getAnswerValue();
									IAnswerData curAnswer = (mCurrentView != null) ? ((QuestionView) mCurrentView).getAnswer() : oldAnswer;
												
									Log.i(t, "OnQuestionViewChangeListener onFocusChanged oldAns:" + oldAnswer + ", curAns: " + curAnswer);		
									boolean bValueChanged = !compareAnswerData(oldAnswer, curAnswer);		
									
									if(bValueChanged) {
										saveCurrentAnswer(false);
										FormIndex selectedIdx = questionView.getFormIndex();
										Log.i(t, "OnQuestionViewChangeListener onFocusChanged ref:" + selectedIdx + ", q"
												+ questionView);
										if (selectedIdx == null) {
											ret = false;
											Log.i(t, "OnQuestionViewChangeListener onFocusChanged index turns null END " + ret);
											return ret;
										}
									}
									
									if(isValueChanged && !bRefreshingVariableRepeatCountTables) {
										showQuestionsInFullWidget();
									}
								}								
								mRelativeLayout.removeView(mCurrentView);
								mCurrentView = questionView;
								
								FormIndex currentIndex = questionView.getFormIndex();
								mFormEntryController.jumpToIndex(currentIndex);
								
								// Select widgets keep their own focus handling. Other widget types
								// get the selection reapplied after 100 ms.
								if(questionView.getWidgetClass() instanceof SelectMultiWidget 
										|| questionView.getWidgetClass() instanceof SelectOneWidget) {
									// do nothing
								} else {
									setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
								}
								bClearFocusAndHideKeyboard = false;
							}
							
							changeSelectedWidget(questionView);	
							mCurrentIndex = mFormEntryModel.getFormIndex();
						}
					} else {
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
						// After a failed validation, the unsaved answer is cleared only when the
						// element has no duplicate check, the value is duplicated in its column,
						// and duplicates are not allowed for this reference.
						if(!mFormEntryModel.getForm().getInstance().resolveReference(mFormEntryModel.getFormIndex().getReference()).isDuplicateCheck()
								&& CommonUtils.getInstance().isDupplicatedInSameColumn(mFormEntryModel, mFormEntryModel.getFormIndex(), ((QuestionView)mCurrentView).getAnswer())
								&& !CommonUtils.getInstance().isAllowDupplicated(
										mFormEntryModel, mFormEntryModel.getFormIndex().getReference())){
							// Fail & duplicated check store data, clear answer
							Log.i(t, "OnQuestionViewChangeListener onFocusChanged clearAnswer due to duplicate");
							((QuestionView)mCurrentView).clearAnswer();
						}
					}					
				}								
																						
			} else {
				// In single-widget mode, or on focus loss, this returns false and never clears the
				// keyboard.
				ret = false;
			}
			
			Log.i(t, "OnQuestionViewChangeListener onFocusChanged ret:" + ret
					+ ", bClearFocusAndHideKeyboard:" + bClearFocusAndHideKeyboard);											

			if(ret && bClearFocusAndHideKeyboard) {
				clearFocusAndHideKeyboard(false, true);
			}
			
			return ret;
		}
		
		// Widget types listed here have no text input, so selecting one hides the keyboard.
		private boolean isNeedToHideKeyboard(Object widget){
			Log.i(t, "isNeedToHideKeyboard widget:" + widget.getClass().getName());
			boolean ret = (widget instanceof TabletImageWidget
				|| widget instanceof TabletSketchWidget 
				|| widget instanceof TabletSignatureWidget
				|| widget instanceof TabletAudioWidget
				|| widget instanceof TabletVideoWidget
				|| widget instanceof GeoPointWidget
				|| widget instanceof TableDateTimeWidget
				|| widget instanceof SaveAndSendWidget
				|| widget instanceof LabelWidget
				|| widget instanceof ActionWidget 
				|| widget instanceof ScoreSummaryWidget
				|| widget instanceof SelectMultiWidget
				|| widget instanceof SelectOneWidget
				|| widget instanceof TableImageWidget
				|| widget instanceof RetrieveWidget
				);
			Log.i(t, "isNeedToHideKeyboard ret:" + ret);
			return ret;
		}

		@Override
		public boolean onFocusChanged(QuestionView questionView, boolean focused) {
			return onFocusChanged(questionView, focused, false);
		}

		@Override
		public void setOnEditorActionListener(final QuestionView questionView, final TextView view) {

			if (view == null) {
				Log.i(t, "OnQuestionViewChangeListener setOnEditorActionListener view = null");
				return;
			}
			
			if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
				Log.i(t, "OnQuestionViewChangeListener setOnEditorActionListener questionView:" + questionView + ", view:" + view);				
			}
			
			// Every text view gets IME_ACTION_NEXT, so the Enter or Next key reaches the handler
			// below.
			view.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView editorView, int actionId, KeyEvent event) {
					/*
					 * Enter pressed in keyboard-first mode is treated as 'Next'
					 */
					Log.i(t, "OnQuestionViewChangeListener onEditorAction view:" + editorView + ": actionId:" + actionId
							+ " : event:" + event + ", bIsFlipping: " + bIsFlipping + ", mbSingleWidget: " + mbSingleWidget);

					boolean keyboardFirst = false;
					if(editorView instanceof doFormsAutoCompleteTextView){
						final int orientation = getResources().getConfiguration().orientation;
						// In landscape, a hardware Enter key-down in a keyboard-first lookup
						// counts as Next.
						if((event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
								&& (((doFormsAutoCompleteTextView) editorView).getLookupWidget() != null
										&& ((doFormsAutoCompleteTextView) editorView).getLookupWidget().isKeyBoardFirst()
										&& orientation == Configuration.ORIENTATION_LANDSCAPE))
							keyboardFirst = true;
						Log.i(t, "OnQuestionViewChangeListener onEditorAction keyboard first: " + keyboardFirst);
					}

			        boolean foundValue = false;

					if (actionId == EditorInfo.IME_ACTION_NEXT || keyboardFirst) {
						if(!mbSingleWidget) {
							if (questionView != null) {
								Log.i(t, "OnQuestionViewChangeListener onEditorAction , questionView.getFormIndex():"
										+ questionView.getFormIndex() + ", questionView.getWidgetClass():"
										+ questionView.getWidgetClass());
								questionView.getFormIndex();
							} else if (view != null) {
								Log.i(t, "OnQuestionViewChangeListener onEditorAction , view:" + view);
								((doFormsEditText) view).getFormIndex();
							}
							
							Log.d(t, "OnQuestionViewChangeListener onEditorAction hide keyboard ");
							
							((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editorView.getWindowToken(), 0);	
							hideMenuPopup();
							View currentFocus = ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).getCurrentFocus();
							Log.i(t, "OnQuestionViewChangeListener onEditorAction currFocus:" + currentFocus);
							// After Next, a focused lookup field gets its drop-down resized and
							// requested as if the keyboard Done action was pressed.
							if (currentFocus instanceof doFormsAutoCompleteTextView) {

								doFormsAutoCompleteTextView lookup = (doFormsAutoCompleteTextView) currentFocus;
								resizeDropDownHeight(lookup);
								if (lookup.getLookupWidget() != null)
									lookup.getLookupWidget().requestDropDownByAction(LookupWidget.Action.KEYBOARD_DONE);
							}
							// True is returned only in multi-question mode, which consumes the
							// action. Otherwise the default IME behaviour runs.
							foundValue = true;
						}
						
					} else if(event != null &&
							event.getAction() == KeyEvent.ACTION_DOWN &&
							event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                (CommonUtils.getInstance().isHoneywellBrand()
								 || CommonUtils.getInstance().isXT30Model() 
								|| CommonUtils.getInstance().isAMLBrand()
								|| CommonUtils.getInstance().isKeyenceBrand() 
								|| CommonUtils.getInstance().isDatalogicBrand()
								||CommonUtils.getInstance().isAMobileBrand())) {
						// On the listed scanner brands and models, Enter ends a scan typed into
						// the field. The text is cleared in both branches, so the field never
						// keeps the raw scan.
						String data = view.getText().toString();
						Log.i(t, "OnQuestionViewChangeListener onEditorAction RFID reader: " + data);
						
						if(!isValidBarcode(data)) {
							Log.e(t, "onEditorAction Honeywell failed data str:" + data + " --> replace with empty");
							view.setText("");
						} else {
							Intent intent = new Intent();
				        	intent.putExtra("SCAN_RESULT", data);
				        	setResult(RESULT_OK, intent);
				        	view.setText("");
					        // A valid scan is fed through onActivityResult with request code 2 and
					        // a SCAN_RESULT extra, the same path as a returned scan intent.
					        onActivityResult(2, RESULT_OK, intent);
					        FormIndex formIndex = mFormEntryModel.getFormIndex();
                            // Focus is moved to the question only when its prompt does not ask to
                            // hide the keyboard.
                            boolean moveFocus =
								    !mFormEntryModel.getQuestionPrompt(formIndex).isHideKeyboard();
					        setSelectedIntactByFormIndex(formIndex, 10, moveFocus);
						}
					}

					Log.i(t, "OnQuestionViewChangeListener onEditorAction END ret:" + foundValue);
					return foundValue;
				}
			});
		}

		@Override
		public boolean isKeyboardShowing() {
			return isKeyBoardShowing();
		}

		@Override
		public void hideMenuPopup() {
			FormEntryTabletActivity.this.hideMenuPopup();
		}

		@Override
		public void showMenuPopup() {
			FormEntryTabletActivity.this.showMenuPopup();
		}

		@Override
		public void resizeDropDownHeight(doFormsAutoCompleteTextView view) {
			FormEntryTabletActivity.this.resizeDropDownHeight(view);
		}

	};
	
	int ANR_ELAPSED_TIME = 1000;

	private final ScoreCardView.OnScoreCardChangeListener scoreCardChangeListener = new ScoreCardView.OnScoreCardChangeListener() {

		@Override
		public boolean onCheckedChanged(ScoreCardView scoreCardView) {
			Log.i(t, "OnScoreCardChangeListener onCheckedChanged , mCurrentScoreCardView:"
					+ mCurrentScoreCardView + ", scoreCardView:" + scoreCardView + ", mCurrentView:" + mCurrentView
					+ ", scoreCardView.getFormIndex():" + scoreCardView.getFormIndex());
			
			boolean bChangeWidget = false;
			// Validation runs when a question view is current or a different score card is chosen.
			// Picking the same card again skips it.
			bChangeWidget = (mCurrentView != null ||(mCurrentScoreCardView != null && mCurrentScoreCardView != scoreCardView));
			boolean ret = true;
			
			if(bChangeWidget) {
				ret = validateCurrentAnswerInFV();
			}
			
			if (ret) {
				if(mCurrentView != null) {
					saveCurrentAnswer(false);
				}
				
				mCurrentScoreCardView = scoreCardView;
				FormIndex formIndex = scoreCardView.getFormIndex();
				// While a score card is selected, mCurrentView is null. The question-view
				// listeners rely on this to look the widget up again.
				mCurrentView = null;
				
				mFormEntryController.jumpToIndex(formIndex);
				final FormEntryPrompt p = mFormEntryModel.getQuestionPrompt(formIndex);
				
				// Save this answer to the underlying
				// FormEntryModel with the FormController
				handleFormElementState();
				saveAnswer(scoreCardView.getAnswer(), false);
				unhandleFormElementState();

				triggerAutoStampWhenSpecifiedQuestionAnswered();

				Vector triggerables = mFormEntryModel.getForm().getTriggerTriggerables(formIndex.getReference());
				Log.i(t, "OnScoreCardChangeListener onCheckedChanged getTriggerTriggerables: " + triggerables
						+ ", getCategory: " + p.getCategory());	
				// When the answer triggers other elements, dependent tables are refreshed before
				// the comments are saved and the view is redrawn.
				if(triggerables != null) {
					refreshTablesByRelevant(triggerables);
					
					saveScoreCardComment(false);
					saveCurrentFocusAnswer(false);
					showQuestionsInFullWidget();					
					
				} else if (p.getCategory() != null) {
					saveScoreCardComment(false);
					showQuestionsInFullWidget();					
				}
				
				changeSelectedWidget(scoreCardView);
				clearFocusAndHideKeyboard();
				
				Log.i(t, "OnScoreCardChangeListener onCheckedChanged bIsSkipRunning: " + bIsSkipRunning);
				// Skip is switched off before the delayed check, so the same answer cannot start a
				// second skip. It is switched back on if the skip does not run.
				if(isAllowSkip() && mFormEntryModel.getEvent() == 4){
					setAllowSkip(false);
					final FormEntryPrompt entryPrompt = mFormEntryModel.getQuestionPrompt();
					// bRunSkip is captured at click time. A view switch in progress then cancels
					// the skip even if it has finished by the time the 100 ms delay expires.
					final boolean bRunSkip = !bSwitchingView;

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Log.i(t, "OnScoreCardChangeListener onCheckedChanged AFTER 100 milisecs, bSaving: "
									+ bSaving + ", bRunSkip: " + bRunSkip);
							// A save in progress also cancels the skip.
							if(!bSaving && bRunSkip)
								processSkipAction(entryPrompt);
							else {
								setAllowSkip(true);
							}
							Log.i(t, "OnScoreCardChangeListener onCheckedChanged bIsSkipRunning: " + bIsSkipRunning);
						}
					}, 100);
				}
				
			} else {
				// On a failed validation the card's displayed answer is reset from the model, so
				// the card does not show an unsaved choice.
				FormIndex formIndex = scoreCardView.getFormIndex();
				scoreCardView.setAnswer(mFormEntryModel.getQuestionPrompt(formIndex));
				setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
			}
			return ret;
		}

		@Override
		public void onCommentChanged(doFormsEditText editTextComment, boolean hasFocus) {

			Log.i(t, "OnScoreCardChangeListener onCommentChanged editTextComment.getFormIndex():"
					+ editTextComment.getFormIndex() + ", mbSingleWidget: " + mbSingleWidget + " , hasFocus: " + hasFocus
					+ " answer: " + editTextComment.getAnswer());

			if(!mbSingleWidget) {
				if(hasFocus) {
					showMenuPopup();
				} else {
					hideMenuPopup();
				}
				
				if(!hasFocus) {
					// A comment is saved at its own index on focus loss. The model index is then
					// restored so the current selection is unaffected.
					FormIndex savedIndex = mFormEntryModel.getFormIndex();
					FormIndex formIndex = editTextComment.getFormIndex();
					mFormEntryController.jumpToIndex(formIndex);
					saveAnswer(editTextComment.getAnswer(), false);
					mFormEntryController.jumpToIndex(savedIndex);
				} else {
					editTextComment.setCursorVisible(true);
					if(validateCurrentAnswerInFV()) {
						final FormIndex formIndex = editTextComment.getFormIndex();
						mFormEntryController.jumpToIndex(formIndex);
						changeSelectedWidget((ScoreCardView) editTextComment.getParent());
						
						// Focusing a comment selects its score card, which leaves no current
						// question view.
						mCurrentView = null;
					} else {
						editTextComment.setCursorVisible(false);
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
					}
				}
			}			
		}

		@Override
		public void onClick(View v) {
			Log.i(t, "OnScoreCardChangeListener onClick , v: " + v + ", isFocused: "+ v.isFocused());
			if(!mbSingleWidget && v.isFocused()){
				showMenuPopup();
				Log.i(t, "OnScoreCardChangeListener onClick force show keyboard");
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
						InputMethodManager.SHOW_FORCED, 1);
			}
		}		
	};

	public enum PrintStatus {START, PRINTING, COMPLETED, NONE};

	enum MenuBarMode {ON, OFF};
	
	public FormEntryTabletActivity() {
	}

	BasePrint myPrint = null;

	public int mPrintingPage = 0;
	public int mSinglePrintPage = 0;	
	
	public Vector<CompoundGroup> compoundGroups = new Vector<>();

	public PrintStatus mPrintStatus = PrintStatus.NONE;
	boolean bRequestBluetoothPerm = false;
	
	private ElapseTime mElapseTimeForPrint = null;

	/**
	 * Logs wall-clock time since construction or start(). For example, 1500 ms is logged as 1.5
	 * second(s).
	 */
	private class ElapseTime {
		Date ellapedTime;
		String functionName;
		public ElapseTime(String functionName) {
			this.functionName = functionName;
			start();
		}
		public void start() {
			ellapedTime = new Date();
		}		
		public void end() {
			long ellapsedTime = (new Date()).getTime() - ellapedTime.getTime();
			float seconds = (float)ellapsedTime / 1000;
			Log.i("ElapseTime", "ELAPSED TIME: " + functionName + ": " + seconds + " second(s)");
		}

	}

	private boolean mIsPrinting = false;

	/**
	 * Print callbacks are queued in a buffer created with a size argument of 20.
	 */
	private PrintBuffer<PrintCallback> mPrintBuffer = new PrintBuffer<>(20);	

	List<TreeReference> mCollapsedFormIndex = new ArrayList<>();
	boolean bSectionNotEmpty = false;
	public boolean isValueChanged = false;

	public FormElementStateListener formElmStateListener = new FormElementStateListener() {

		@Override
		public void formElementStateChanged(TreeElement element, int flag, IAnswerData oldValue) {
			Log.i(t, "formElementStateChanged question.getName():" + element.getName() + ", getParentRef: "
					+ element.getRef().getParentRef() + ", getRef: " + element.getRef()
					+ ", mCurrentActionAutoStampQuestion: " + mCurrentActionAutoStampQuestion + ", flag: " + flag);
			TreeReference ref = element.getRef();
			// Flag 17 records an element once as an auto-stamp question. Data types 19 and 23 and
			// retrieve elements also go onto the action list, unless they are the current action
			// or already listed.
			if (flag == 17) {
				if (!mAutoStampQuestionList.contains(ref)) {
					mAutoStampQuestionList.add(ref);
					if (element.dataType == 10) {
						mGeopointAutoStampQuestionList.add(ref);
					} else if ((element.dataType == 19 || element.dataType == 23 || element.isRetrieve())
							&& !ref.equals(mCurrentActionAutoStampQuestion)
							&& !mActionAutoStampQuestionList.contains(ref)) {
						mActionAutoStampQuestionList.add(ref);
					}
				}
			} else if (flag == 256) {
				// The reference is cloned before funcName is set, so the element's own reference
				// is not changed. The tagged clone is kept on both lists without duplicates.
				TreeReference autoRunRef = ref.clone();
				autoRunRef.funcName = "autoRunModify";
				if (!autoRunRef.equals(mCurrentActionAutoStampQuestion)
						&& !mActionAutoStampQuestionList.contains(autoRunRef)) {
					Log.i(t, "formElementStateChanged add auto run modify ref:" + autoRunRef);
					mActionAutoStampQuestionList.add(autoRunRef);
					if (!mAutoStampQuestionList.contains(autoRunRef)) {
						mAutoStampQuestionList.add(autoRunRef);
					}
				}
			} else if (flag == 18) {
				if (!mDeleteRepeatList.contains(ref)) {
					Log.i(t, "formElementStateChanged CHANGE_CHANGED_REPEAT ref:" + ref);
					mDeleteRepeatList.add(ref);
				}
			} else if (element.getName().equals("repeat_count")) {
				// A missing old repeat count is treated as 0. The first value set is then compared
				// with 0.
				if (oldValue == null) {
					Log.i(t, "formElementStateChanged set 0 for oldVal null");
					oldValue = new LongData(0L);
				}
				// Only a real change in the repeat count records the old answer and queues the
				// parent table for refresh.
				if (isRepeatCountChanged(oldValue, element.getValue())) {
					mVariableRepeatCountTableOldAnswer.put(element, oldValue);
					mVariableRepeatCountTableList.add(ref.getParentRef());
				}
			}
		}

		@Override
		public void formElementStateChanged(IFormElement element, int flag) {
			Log.i(t, "formElementStateChanged question.getLabelInnerText():" + element.getLabelInnerText()
					+ ", flag: " + flag);
		}

		@Override
		public void formElementStateChanged(TreeReference questionRef, int flag) {
			Log.i(t, "formElementStateChanged questionRef:" + questionRef + ", flag: " + flag);
			mVariableRepeatCountTableList.add(questionRef.getParentRef());
			// Tables queued through this overload are refreshed without asking for confirmation.
			bNeedToConfirmVariableRepeatCountTables = false;
		}
	};

	Vector<TreeReference> mVariableRepeatCountTableList = new Vector<>();
	Hashtable<TreeElement, IAnswerData> mVariableRepeatCountTableOldAnswer = new Hashtable<>();
	public boolean bRefreshingVariableRepeatCountTables = false;
	public boolean bNeedToConfirmVariableRepeatCountTables = true;
	String mModalDialogResult = "";
	AlertDialog mModalDialog = null;
	boolean bIsNextAction = false;
	private String mLocationString = "";
	boolean bContainsLocation = false;
	boolean bHideBottomBar = false;
	
	boolean bNeedImmediateToast = true;

	View.OnClickListener mPageButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// page buttons carry their page number in their id, offset by 100
			Log.i(t, "setPageButtonListener onClick  mbSingleWidget: " + mbSingleWidget
					+ ", page: " + (v.getId() - 100) + ", mCurrentPage: " + mCurrentPage);
			if (mbSingleWidget) {
				// In single-widget mode, the page breaks are rebuilt only after the current answer
				// is saved. An answer that fails to save keeps the user on the current page.
				if (saveCurrentAnswer(true)) {
					mPageBreakList.clear();
					getAllBreakPageQuestions(mFormEntryController);
					// Page numbers come from the button id minus 100 and start at 1, so page n
					// reads entry n-1 of mPageBreakList. For example, id 103 is page 3 and entry
					// 2.
					mCurrentPage = v.getId() - 100;
					PaginationView paginationView = (PaginationView) findViewById(R.id.paginationview);
					paginationView.setPageCount(mPageBreakList, mFormEntryModel);
					paginationView.setSelectedIndex(mCurrentPage);
					if (mPageBreakList.size() > 0) {
						FormIndex index = mPageBreakList.get(mCurrentPage - 1);
						Log.i(t, "setPageButtonListener jumpToIndex: "
								+ (index != null ? index.getReference() : "null"));
						mFormEntryController.jumpToIndex(mPageBreakList.get(mCurrentPage - 1));
						// step forward until a question or the end of the form is reached
						for (int event = stepEventForQuestionView(true, true); event != 4 && event != 1;
								event = stepEventForQuestionView(true, true)) {
						}
						refreshCurrentView();
					}
				}
			} else if (validateCurrentAnswerInFV()) {
				// Skip is switched off while the focused answer is saved, so changing page does
				// not start a skip.
				saveScoreCardComment(false);
				setAllowSkip(false);
				saveCurrentFocusAnswer(false);
				setAllowSkip(true);
				int previousPage = mCurrentPage;
				mCurrentPage = v.getId() - 100;
				if (mPageBreakList.size() > 0) {
					// In improved-speed mode, tapping the current page only redraws it.
					if (CommonConsts.IMPROVED_SPEED_MODE_FLAG && previousPage == mCurrentPage) {
						showQuestionsInFullWidget();
					} else {
						// The view jumps to the top of the page only when the current index is off
						// that page, or when it equals the entry this comparison reads.
						if (!isFormIndexInCurrentPage(mFormEntryModel.getFormIndex())
								|| mFormEntryModel.getFormIndex().equals(mPageBreakList.get(mCurrentPage))) {
							Log.i(t, "setPageButtonListener SEARCH TOP INDEX FOR PAGE idx: "
									+ mPageBreakList.get(mCurrentPage - 1));
							mFormEntryController.jumpToIndex(mPageBreakList.get(mCurrentPage - 1));
						}
						showPage(FormEntryActivity.AnimationType.FADE, false);
					}
				}
			} else {
				// On a failed validation the selection returns to the current question after 1000
				// ms.
				setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
			}
		}
	};
	
	int previousHeightDifference = 0;

	View.OnClickListener mInsideWidgetContOnClickListenrer = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.i(t, "onClick inside_widget_container mbSingleWidget:"
					+ mbSingleWidget);
			if(!mbSingleWidget) {
				// A tap on empty container space either auto-saves the form or moves to the next
				// action from the current index.
				if(needToSaveForm()) {
					mCurrentIndex = mFormEntryModel.getFormIndex();
					saveFormAutomatic();
				} else {
					performNextAction(mFormEntryModel.getFormIndex());							
				}
			}												
		}
	};
	
	Hashtable<String, Integer> inputTypeHeightPortrait = new Hashtable<String, Integer>();
	Hashtable<String, Integer> inputTypeHeightLandscape = new Hashtable<String, Integer>();
	/**
	 * inputTypeHeight starts as the same table object as the portrait heights. Assigning the
	 * landscape table switches every lookup at once.
	 */
	Hashtable<String, Integer> inputTypeHeight = inputTypeHeightPortrait;
	private ArrayList<FormIndex> mFormViewFormIndexList = new ArrayList<FormIndex>();
	private ArrayList<View> mFormViewQuestionWidgetList = new ArrayList<View>();
	MenuBarMode mMenuBarMode = MenuBarMode.OFF;
	int mCountPB_drf = 0;
	Vector mIndexesPB_drf = new Vector();
	Vector mMultiplicitiesPB_drf = new Vector();
	Vector mElementsPB_drf = new Vector();

	com.renvorio.doforms.android.utilities.ElapseTime mElp_drf = new com.renvorio.doforms.android.utilities.ElapseTime(
			"showQuestionsInFullWidget");
	protected boolean 							bPlaceHolder = false;
	boolean 									bIsLayoutRefresh = false;

	private PopupWindow							mBottomMenuPopupWindow;
    public GestureDetector 						mGestureDetector2;
    NoMenuBarPopup 								mNoMenuBarPopup;
	
	private boolean isKeyBoardVisible = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(t, "onCreate");
		super.onCreate(savedInstanceState);
		// Allows every operation on the main thread. Work that StrictMode would otherwise report
		// or block, such as deserializing the form below, runs on the UI thread here.
		StrictMode.ThreadPolicy pol = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(pol);
		
		// The bottom menu must be set up before the menu buttons and popup are wired to it,
		// because initMenuButtons receives this instance.
		FormEntryBottomMenu bottomMenu = ((FormEntryBottomMenu)findViewById(R.id.bottom_menu_container));
		bottomMenu.invalidate2();
		mbSingleWidget = false;
		createFullWidgetLayout();
		initMenuButtons(bottomMenu);
		initPopUpView();
		resizeBottomSpacer();
		initMenuBarButton();
		initNextButton();
		// On a restore, the single-widget flag and page are read back from the bundle.
		// bPlaceHolder marks that the screen is being rebuilt rather than opened fresh.
		if (savedInstanceState != null) {
			mbSingleWidget = savedInstanceState.getBoolean("single widget");
			mCurrentPage = savedInstanceState.getInt("current page");
			bPlaceHolder = true;
			
			// The controller can be gone after a restore. The form definition is then deserialized
			// again so the model and controller exist before questions are shown. On failure the
			// controller stays null and only the single-widget flag is reset.
			if ( this.mFormEntryController == null ) {
				Log.i(t, "deserialize FormDef for null pointer");
				try {
					FormDef formDef = this.deserializeFormDef();
					mFormEntryModel = new FormEntryModel(formDef);
					mFormEntryController = new FormEntryController(mFormEntryModel);
					mbSingleWidget = false;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					mbSingleWidget = false;
					Log.i(t, "onCreate disconnect bluetooth keyboard");
				}
			}
			else {
				// The controller survived but the model reference did not. It is taken back from
				// the controller so both point at the same model.
				if ( mFormEntryModel == null ) {
					mFormEntryModel = mFormEntryController.getModel();
					mbSingleWidget = false;
				}

			}
		    // The page listener is attached before showQuestionsInFullWidget so the rebuilt
		    // pagination buttons respond at once.
		    PaginationView paginationView = ((PaginationView) findViewById(R.id.paginationview));
			paginationView.setPageButtonListener(mPageButtonListener);

		    showQuestionsInFullWidget();			
		} else {
			bPlaceHolder = false;
			if(mKeyId != null && !mKeyId.equals("")){
				((TextView)findViewById(R.id.title_text)).setText(mFormName + " > " + getString(R.string.review_data));
			}
			else{
				((TextView)findViewById(R.id.title_text)).setText(mFormName + " > " + getString(R.string.enter_data));	
			}
		}
		((TextView)findViewById(R.id.form_name)).setText(mFormName);
		// The chosen mode is applied once, after both the fresh and the restored paths have set
		// mbSingleWidget.
		toggleSingleOrFullWidget(mbSingleWidget);
	    
	    // Leave room for the required label beside the form name.

		TextView formNameTxtView = (TextView)findViewById(R.id.form_name);
		TextView requiredLabel = (TextView)findViewById(R.id.required_title);

		// Measures the rendered width of the required label using its own text size and typeface.
		// The form name is then narrowed so the two fit side by side. For example, a 1280 px
		// display with 16 + 16 px padding and a 60 px label gives 1280 - (32 + 60 + 5) = 1183 px.
		Paint paint = new Paint();
		paint.setTextSize(requiredLabel.getTextSize());
		paint.setTypeface(requiredLabel.getTypeface());
		Rect bounds = new Rect();
		String text_requiredlabel = requiredLabel.getText().toString();
		paint.getTextBounds(text_requiredlabel, 0, text_requiredlabel.length(), bounds);

		int requiredlabel_width = bounds.width();
		int paddingLR = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int newWidth = this.getWindowManager().getDefaultDisplay().getWidth() - ( paddingLR + requiredlabel_width + 5 ); // Added padding
		formNameTxtView.setWidth( newWidth );
		
		// The form name view is cleared after its width is set, so only the width calculation is
		// kept from this block.
		formNameTxtView.setText("");
		
		// Display ID is exist or not.
		if(mKeyId != null && !mKeyId.equals("")){
			bPlaceHolder = true;
		}
	    ((Button)findViewById(R.id.close_button)).setOnClickListener(mCloseOnClickListener);
	    // An invisible full-screen view added to the content root. Its onLayout runs on every
	    // relayout of the window, including when the soft keyboard opens or closes, and reacts to
	    // those changes.
	    View blind = new View(this) {
	    	@Override
	    	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    		Log.i(t, "onLayout START");
	    		super.onLayout(changed, left, top, right, bottom);
		    	final Rect r = new Rect();
		    	// r.bottom is the lowest visible pixel of the window, above the keyboard when it
		    	// is shown. It is passed to the date-time popup so the popup can place itself
		    	// within that area.
		    	getWindowVisibleDisplayFrame(r);
		    	
		    	Log.i(t, "onLayout r.bottom:" + r.bottom);
		    	Log.i(t, "onLayout mCurrentView:" + mCurrentView);
		    	
            	// In single-widget mode, once the keyboard has closed, a lookup widget is told to
            	// act as if "done" was pressed so its drop-down can appear.
            	if (!isKeyBoardShowing() && mbSingleWidget && mCurrentView instanceof QuestionView ) {
            		IQuestionWidget iqw2 = ((QuestionView) mCurrentView).getWidgetClass();
            		if (iqw2 instanceof LookupWidget) {
            			((LookupWidget)iqw2).requestDropDownByAction(LookupWidget.Action.KEYBOARD_DONE);
            		}
            	}
            	doFormsLinearLayout widgetContainer = (doFormsLinearLayout) FormEntryTabletActivity.this.findViewById(R.id.inside_widget_container);
            	final View currFocus = widgetContainer.getCurrentFocus();
            	Log.i(t, "onLayout in currFocus:" + currFocus);
            	
            	Rect scrollBounds = new Rect();
            	final ScrollView scrollView = (ScrollView) FormEntryTabletActivity.this.findViewById(R.id.widget_full_view);
            	if( currFocus != null && scrollView != null ) {
               		scrollView.getHitRect(scrollBounds);
            		// getLocalVisibleRect reports whether any part of the focused view is still on
            		// screen after the relayout.
            		if (currFocus.getLocalVisibleRect(scrollBounds) ) {
            			Log.i(t, "onLayout in currFocus: SEEING");
						// Posted so it runs after the layout pass has finished. The date-time
						// popup is re-shown only when its question is the model's current index.
						// On Android Q and newer it is not re-shown in this case.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								if( mCurrentView instanceof QuestionView ) {
									QuestionView qv = (QuestionView) mCurrentView;
				        			if (qv.getWidgetClass() instanceof TableDateTimeWidget) {
				        				FormIndex datetimeIdx = ((TableDateTimeWidget)qv.getWidgetClass()).getQuesionView().getFormIndex(); 
				        				Log.i(t, "onLayout datetimeIdx:" + datetimeIdx + ", curr: " + mFormEntryModel.getFormIndex());
				        				if(datetimeIdx.equals(mFormEntryModel.getFormIndex())) {
				        					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				        						Log.i(t, "onLayout not reShowPopup");
				        					} else {
				        						((TableDateTimeWidget)qv.getWidgetClass()).reShowPopup(r.bottom, true);
				        					}
				        				}
				        			}
								}
							}
						});
                	} else {
                		Log.i(t, "onLayout in currFocus: BLIND");
                		// The focused view is hidden, usually behind the keyboard. The scroll view
                		// is scrolled down by the focused view's height to bring it back into
                		// view.
                		scrollView.post(new Runnable() {
        					@Override
        					public void run() {
                        		Log.i(t, "onLayout in currFocus: BLIND scrollView.getScrollY():" +  scrollView.getScrollY());
                        		scrollView.scrollTo(scrollView.getScrollX(), scrollView.getScrollY() + currFocus.getHeight());
            					if( mCurrentView instanceof QuestionView ) {
            						QuestionView qv = (QuestionView) mCurrentView;
            	        			if (qv.getWidgetClass() instanceof TableDateTimeWidget) {
            	        				FormIndex datetimeIdx = ((TableDateTimeWidget)qv.getWidgetClass()).getQuesionView().getFormIndex(); 
            	        				Log.i(t, "onLayout datetimeIdx:" + datetimeIdx + ", curr: " + mFormEntryModel.getFormIndex());
            	        				if(datetimeIdx.equals(mFormEntryModel.getFormIndex())) {
            	    						((TableDateTimeWidget)qv.getWidgetClass()).reShowPopup(r.bottom, isKeyBoardShowing());
            	        				}
            	        			}
            					}
                        	}
                		});
                	}
            	}
            	if( !mbSingleWidget && !(currFocus instanceof doFormsEditText) ) {
            		if (currFocus instanceof IFormViewQuestionWidget) {
            		}
            	}
            	if( mbSingleWidget ) {
            		if (currFocus instanceof IFormViewQuestionWidget) {
            		}
            	}
            	
            	// For one second after each layout, bIsLayoutRefresh is true. During that time the
            	// widget container intercepts touches, so taps do not land on views that are still
            	// moving. Each relayout posts a new reset, so a burst of layouts shortens the
            	// window for the last one.
            	Handler handler = new Handler();
            	handler.postDelayed(new Runnable() {
                	public void run() {
                		Log.i(t, "onLayout AFTER 1000 milisecs, bIsLayoutRefresh: " + bIsLayoutRefresh);
                		bIsLayoutRefresh = false;
                	}
                }, 1000);
            	bIsLayoutRefresh = true;
            	cancelANRToasts();
            	cancelImmediateToast();

    			// The no-menu-bar popup is shown again so it is positioned for the new layout.
    			if (mNoMenuBarPopup != null && mNoMenuBarPopup.isShowing()) {
    				showNoMenuBarPopup();
    			}
            	Log.i(t, "onLayout END");
	    	}
	    };
	    ((RelativeLayout) ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0)).addView(blind, new LinearLayout.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    
		((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).setOnLayoutListener(this);
		((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).setOnInterceptTouchListener(new doFormsLinearLayout.InterceptTouchListener(){

			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				Log.i(t, "onInterceptTouchEvent bIsLayoutRefresh:" + bIsLayoutRefresh);
				
				// Returning true makes the container consume the touch instead of its children.
				return bIsLayoutRefresh;
			}
			
		});

		if ( findViewById(R.id.horizontal_scroll_handle) != null ) {
			((SynchronizerScrollView) findViewById(R.id.horizontal_scroll_handle)).setScrollViewListener( this );
	        final HorizontalScrollView horizontalTuneScrollView = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
	        
	        // Consumes every touch on the horizontal scroll view so the user cannot drag it
	        // directly. Its position is expected to follow the synchronized scroll handle.
	        horizontalTuneScrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
	        });
		}
		
        mGestureDetector2 = new GestureDetector();

        Button nextButton = (Button) findViewById(R.id.page_next_button);
        if ( nextButton != null ) {
        	nextButton.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		// Stops at the last page, which is index size - 1.
            		if (mCurrentPage < (mPageBreakList.size() - 1)) 
            		{
                		mCurrentPage++;
            			showPage(AnimationType.RIGHT);
            		}
            	}
            });
        }
        Button prevButton = (Button) findViewById(R.id.page_prev_button);
        if ( prevButton != null ) {
        	prevButton.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		// Page 0 is never reached this way. The lowest page the previous button goes
            		// back to is 1.
            		if (mCurrentPage > 1 && mPageBreakList.size() > 0) 
            		{
            			mCurrentPage--;
            			showPage(AnimationType.LEFT);
            		}
            	}
            });
        }

	    PaginationView paginationView = ((PaginationView) findViewById(R.id.paginationview));
		paginationView.setPageButtonListener(mPageButtonListener);
		
		if ( CommonUtils.getInstance().isShowFullQuestion(this) ) {
			showFullQuestionView();
		}
		
		// On a fresh start the next button and its container begin hidden. On a restore their
		// state is left as it was.
		if ( savedInstanceState == null ) {
			findViewById(R.id.bottom_menu_controlling_button_next).setVisibility( View.GONE );
			findViewById(R.id.bottom_menu_controlling_container).setVisibility( View.GONE );
		}
		
		// A hidden footer element keeps its view but has its size set to 0. When neither the next
		// button nor the page view is enabled, the whole footer is collapsed to 0 height.
		if ( CommonUtils.getInstance().isShowNextButton(this) ||  CommonUtils.getInstance().isShowPageView(this) ) {
			if ( CommonUtils.getInstance().isShowNextButton(this) == false ) {
				RelativeLayout container = (RelativeLayout) findViewById(R.id.bottom_menu_controlling_container2);
				container.getLayoutParams().width = 0; 				
			} 
			if ( CommonUtils.getInstance().isShowPageView(this) == false ) {
				LinearLayout paginationContainer = (LinearLayout) findViewById(R.id.paginationview_cont);
				paginationContainer.getLayoutParams().width = 0;
				paginationContainer.getLayoutParams().height = 0;
			}
		} else {
			RelativeLayout container = (RelativeLayout) findViewById(R.id.form_view_footer_container);
			container.getLayoutParams().height = 0; 
		}
		
		setCustomBackground(findViewById(R.id.bottom_menu_controlling_button_next));
		setCustomBackground(findViewById(R.id.paginationview_cont));

	}
	
	/**
	 * Tints the next button's shape layer with the custom color and swaps its icon for the dark or
	 * light variant. Any other view gets a flat background of that color. A failure to cast or
	 * find a layer is ignored, and the view keeps its default look.
	 */
	private void setCustomBackground(View mView) {
		if (mView != null) {
			try {
				int color = CustomLayoutUtils.getInstance().getCustomColor(this, "mb_icon_unselected_color", R.color.new_style_blue_button_color);
				if (mView.getId() == R.id.bottom_menu_controlling_button_next) {
					StateListDrawable selDrawable = (StateListDrawable) mView.getBackground();
					// Only the drawable for the current state is recolored. The other states of
					// the selector are left unchanged.
					LayerDrawable ldrable = (LayerDrawable)selDrawable.getCurrent();
					GradientDrawable gdrawable = (GradientDrawable)ldrable.findDrawableByLayerId(R.id.question_next_layer_shape); 
					if ( gdrawable != null ) {
						gdrawable.setColor(color);
						ldrable.setDrawableByLayerId(R.id.question_next_layer_shape, gdrawable);
					}
					BitmapDrawable icon = (BitmapDrawable)ldrable.findDrawableByLayerId(R.id.question_next_layer_icon); 
					if ( icon != null ) {
						Drawable dr = getResources().getDrawable(selectByDarkOrLight(R.drawable.question_next, R.drawable.question_next_black));
						ldrable.setDrawableByLayerId(R.id.question_next_layer_icon, dr);
					}
				} else {
					Drawable drawable = new ColorDrawable(color);
					mView.setBackgroundDrawable(drawable);
				}
			} catch (Exception ee) { }
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The keyboard state is captured before super runs, because that call can change it.
		// Lookup widgets later restore their drop-down or keyboard from this value.
		boolean bKeyboardShowing = isKeyBoardVisible;
		
		super.onConfigurationChanged(newConfig);

		Log.i(t, "onConfigurationChanged " + newConfig.orientation );

		// Selects the height table that matches the new orientation.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			inputTypeHeight = inputTypeHeightPortrait;
		}
		else {
			inputTypeHeight = inputTypeHeightLandscape;
		}
        
		// Layout setting.
		hideMenuPopup();
		
		if ( mFormEntryModel != null ) {
			
			// Before relayout, the soft keyboard is closed for the focused input, including the
			// platform NumberPicker matched by class name. Otherwise it would stay open over a
			// layout that has been rebuilt.
			if ( mbSingleWidget == false ) {
				View currFocus = null;
				if ( mCurrentView == null ) {
					doFormsLinearLayout widgetContainer = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
					currFocus = widgetContainer.findFocus();
				}
				else {
					currFocus = mCurrentView.findFocus();
				}

				Log.d(t, "onConfigurationChanged currFocus:" + currFocus);
				
				// Hide the keyboard for any focused input, not only plain text fields.
				if ( currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView ||
					currFocus instanceof NumberPicker || (currFocus != null && currFocus.getClass().getName().equals("android.widget.NumberPicker") )|| currFocus instanceof IFormViewQuestionWidget) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
		        	      Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
		    		if (  currFocus instanceof doFormsAutoCompleteTextView ) {
		    			((doFormsAutoCompleteTextView)currFocus).getLookupWidget().backupDropDownOrKeyboard(bKeyboardShowing);
		    		}
				}
				
			}
			else {
				if ( mCurrentView != null ) {
					View currFocus = mCurrentView.findFocus();

					Log.i(t, "onConfigurationChanged QV currFocus:" + currFocus);

					if ( currFocus instanceof doFormsAutoCompleteTextView ) {
		    			((doFormsAutoCompleteTextView)currFocus).getLookupWidget().backupDropDownOrKeyboard(bKeyboardShowing);
		    		}
				}
			}
			// formIndex is captured before the layout is rebuilt. It is not used later in this
			// method.
			FormIndex formIndex = mFormEntryModel.getFormIndex();

			if ( CommonUtils.getInstance().isShowFullQuestion(this) ) {
				showFullQuestionView();
			} else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int) getResources().getDimension(R.dimen.widget_width), 
						(int) getResources().getDimension(R.dimen.widget_height) );
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
				rl.setLayoutParams(params);
				
				RelativeLayout.LayoutParams qv_params = new RelativeLayout.LayoutParams( (int) getResources().getDimension(R.dimen.widget_width), 
						(int) getResources().getDimension(R.dimen.widget_height) );
				RelativeLayout questionNavigation = (RelativeLayout) findViewById(R.id.question_navigation);
				questionNavigation.setLayoutParams(qv_params);
				questionNavigation.invalidate();
			}

			TextView formNameTxtView = (TextView)findViewById(R.id.form_name);

			// Leave room for the required label beside the form name.
			TextView requiredLabel = (TextView)findViewById(R.id.required_title);

			Paint paint = new Paint();
			paint.setTextSize(requiredLabel.getTextSize());
			paint.setTypeface(requiredLabel.getTypeface());
			Rect bounds = new Rect();
			String text_requiredlabel = requiredLabel.getText().toString();
			paint.getTextBounds(text_requiredlabel, 0, text_requiredlabel.length(), bounds);

			int requiredlabel_width = bounds.width();
			int paddingLR = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
			int newWidth = this.getWindowManager().getDefaultDisplay().getWidth() - ( paddingLR + requiredlabel_width + 5);
			formNameTxtView.setWidth( newWidth );
			Log.i(t, "onConfigurationChanged newWidth: " + newWidth);

			// The form name view is cleared again after its width is recomputed, as in onCreate.
			formNameTxtView.setText("");
				LinearLayout scrollView = (LinearLayout)findViewById(R.id.full_widget_container);
				Log.i(t, "onConfigurationChanged full_widget_container: " + scrollView.getWidth());
				scrollView.invalidate(); 
				// Every question view is invalidated so it redraws at the new width. Fixed tables
				// need invalidate2 rather than a plain invalidate.
				for(int childIdx = 0; childIdx < scrollView.getChildCount(); childIdx++) {
					View childView = scrollView.getChildAt(childIdx);
					if ( childView instanceof FixedTableQuesionView ) {
						((FixedTableQuesionView) childView).invalidate2();
					} else {
						childView.invalidate();
					}
				}

				FormEntryBottomMenu bottomMenu = ((FormEntryBottomMenu)findViewById(R.id.bottom_menu_container));
				// The bottom menu's visibility is saved before the menu is rebuilt, and restored
				// below together with the opposite visibility for question navigation.
				int nOldBottomMenuVisible = bottomMenu.getVisibility();
				bottomMenu.invalidate2();
				initMenuButtons(bottomMenu);
				refreshMenuButtons(bottomMenu);
				FormEntryBottomMenu bottomMenuPopUp = (FormEntryBottomMenu)(mBottomMenuPopupWindow.getContentView().findViewById(R.id.bottom_menu_container_popup));
				refreshMenuButtons(bottomMenuPopUp);
			
			// Switching modes can replace mCurrentView. The current view is kept and put back, and
			// skipping is turned off for the duration of the switch.
			View popWebView = mCurrentView;
			setAllowSkip(false);
			toggleSingleOrFullWidget(mbSingleWidget );
			setAllowSkip(true);
			mCurrentView = popWebView;
			
			QuestionNavigation questionNavigation = (QuestionNavigation) findViewById(R.id.question_navigation);
			if ( nOldBottomMenuVisible == View.VISIBLE ) {
				bottomMenu.setVisibility(View.VISIBLE);
				questionNavigation.setVisibility(View.GONE);
			}
			else {
				bottomMenu.setVisibility(View.GONE);
				questionNavigation.setVisibility(View.VISIBLE);
			}

			if ( scoreView != null ) {
				// The score view is given the same width as the form name.
				LinearLayout.LayoutParams lppp = new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				scoreView.setLayoutParams(lppp);
			}
	

		}
		
		// The bottom spacer is resized on every configuration change, even when no form model is
		// loaded.
		resizeBottomSpacer();
		Log.d(t, "onConfigurationChanged END");
	}
	protected AlertDialog mAlertDialog;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(t, "onActivityResult START");
		// Skipping is turned off while the parent handles the result so focus changes caused by
		// that work are not treated as navigation; it is turned back on at the end.
		setAllowSkip(false);
		if (HoneywellActivity.isHoneywellDevice()) {
			questionViewChangeListener.setEnable(true);
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Request code 13 is the keyboard-height probe; a positive height is cached per input type
		// so later layouts can reserve that space.
		if (resultCode == Activity.RESULT_OK && requestCode == 13) {
			int keyHeight = intent.getIntExtra("keyboard height", 0);
			int inputType = intent.getIntExtra("input type", 0);
			Log.d(t, "onActivityResult inputType:" + inputType + ", height:" + keyHeight);
			if (keyHeight > 0) {
				// The input type is stored as a String key, so lookups must use String.valueOf of
				// the same int or they will miss.
				inputTypeHeight.put(String.valueOf(inputType), keyHeight);
				showMenuPopup();
				Log.i(t, "onActivityResult force show keyboard");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			    
			} else {
				Log.i(t, "onActivityResult force show keyboard 2 and hideMenuPopup SDK:" + Build.VERSION.SDK_INT);
				// On SDK 26 and above the menu popup stays shown when no height came back; only
				// older versions hide it before forcing the keyboard.
				if (Build.VERSION.SDK_INT < 26) {
					hideMenuPopup();
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			} 
		}
		setAllowSkip(true);
		Log.d(t, "onActivityResult END");
    	
	}

	@Override
	protected void onPause() {
		Log.d(t, "onPause isFinishing():" + isFinishing() + ", isDetectKeyboadHeight():" + isDetectKeyboadHeight() +", isKeyBoardVisible: " + isKeyBoardVisible);
		if (isDetectKeyboadHeight()) {
			// While the keyboard-height probe runs, pausing skips all focus and keyboard teardown
			// and runs the parent's resume path instead, so the form stays in its current
			// interactive state.
			super.onResume(); //Directly call parent's onResume()
			Log.d(t, "onPause END: " + isDetectKeyboadHeight());
			return;
		}
		stopDetectANR();
		bNeedImmediateToast = false;
		questionViewChangeListener.setEnable(false);
		if (!mbSingleWidget && isKeyBoardVisible ) {
			
			// With no current view, focus is looked up inside the inside-widget container instead.
			View currFocus = mCurrentView == null?
					((doFormsLinearLayout)findViewById(R.id.inside_widget_container)).findFocus(): mCurrentView.findFocus();
			
			Log.d(t, "onPause currFocus:" + currFocus);
			
			if (currFocus instanceof EditText 
					|| currFocus instanceof NumberPicker 
					|| (currFocus != null && currFocus.getClass().getName().equals("android.widget.NumberPicker")) 
					|| currFocus instanceof IFormViewQuestionWidget) {
				Log.d(t, "onPause clear focus and hide keyboard: " + currFocus);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
				hideMenuPopup();
				// When finishing, focus is not moved because the views are about to go away.
				if (!isFinishing()) {
					setAllowSkip(false);
					doFormsLinearLayout insideWidgetContainer = (doFormsLinearLayout)findViewById(R.id.inside_widget_container);
					// The focus listener is detached while focus moves to the container so this
					// forced move does not trigger the listener's handling, then it is reattached.
					insideWidgetContainer.setOnFocusChangeListener(null);
					insideWidgetContainer.requestFocus();
					insideWidgetContainer.setOnFocusChangeListener(insideWidgetListener);
					setAllowSkip(true);
				}
				
			}
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(t, "onDestroy()");
		// The parent is destroyed first; the cleanup below is wrapped so a failure in it is only
		// logged.
		super.onDestroy();
		try {
			stopDetectANR();
			Button upBtn = (Button)findViewById(R.id.bottom_menu_controlling_button_up);
			Button downBtn = (Button)findViewById(R.id.bottom_menu_controlling_button_down);
			if(downBtn != null) {
				// Clearing the drawable callback and background drops the references from the
				// buttons' backgrounds back to their views.
				downBtn.getBackground().setCallback(null);
				downBtn.setBackgroundDrawable(null);
			}
			if(upBtn != null) {
				upBtn.getBackground().setCallback(null);
				upBtn.setBackgroundDrawable(null);
			}
			
			// The form definition is serialized only if a save task exists.
			if(mSaveToDiskTask != null) {
				Log.d(t, "onDestroy() - serializeFormDef"); 
				serializeFormDef();
			}
		} catch (Exception e) {
			Log.e(t, "onDestroy error !");
			e.printStackTrace();
		}
	}
	
	private Bitmap getScreenViewBitmap(View v) {
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache(true);
		// A copy is taken before the drawing cache is disabled, since disabling it releases the
		// cached bitmap.
		Bitmap createBitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false); // clear drawing cache
		Log.i(t, "getScreenViewBitmap thumbnail Path :" + createBitmap);
		if(createBitmap != null) {
			Bitmap cropScrollBars = cropScrollBars(createBitmap);
			// The uncropped copy is recycled once the cropped one exists; callers receive only the
			// cropped bitmap.
			createBitmap.recycle();
			return cropScrollBars;
		}
		return createBitmap;
	}

	private Bitmap cropScrollBars(Bitmap b) {
		Matrix m = new Matrix();
		m.postScale(1, 1); // you can use it for scale
		Bitmap bfinal = null;
		try {

			// Trims 10 pixels from the right and bottom edges to drop the scroll bars; a 480x800
			// capture becomes 470x790. Bitmaps 10 pixels or smaller in either size make this
			// throw, which is caught, and null is returned.
			bfinal = Bitmap.createBitmap(b, 0, 0, b.getWidth() - 10, b.getHeight() - 10, null,
					false);

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return bfinal;
	}

	@Override
	protected void onResume() {
		Log.d(t, "onResume: "+ mbSingleWidget);
		// Matches the early return in onPause: the probe's resume only resets the flag, so the
		// delayed focus restore and header refresh do not run twice.
		if (isDetectKeyboadHeight()) {
			super.onResume(); //Directly call parent's onResume()
			Log.d(t, "onResume END: "+ isDetectKeyboadHeight());
			setDetectKeyboadHeight(false);
			return;
		}
		
		 bNeedImmediateToast = true;
		 questionViewChangeListener.setEnable(true);
		 
		 super.onResume();
		 
		 if(mFormEntryModel != null) {
			 final FormIndex formIndex = mFormEntryModel.getFormIndex();
			 if(mFormEntryModel.getForm().getChild(formIndex) instanceof QuestionDef 
					 && !formIndex.isBeginningOfFormIndex() && !formIndex.isEndOfFormIndex()) {
				if(!mbSingleWidget) {
					// Focus is restored after a 1000 ms delay and the form index is read again
					// when it runs, so it uses the index current at that time rather than the one
					// seen at resume.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try {
								final FormIndex formIndex = mFormEntryModel.getFormIndex();
								FormEntryPrompt formEntryPrompt = new FormEntryPrompt(
										mFormEntryModel.getForm(), formIndex);
								if (formEntryPrompt.isHideKeyboard()) {
									Log.i(t,
											"onResume request focus and HIDE keyboard");

									setSelectedIntactByFormIndex(
											formIndex, 1000, false);
								} else {
									setSelectedIntactByFormIndex(formIndex,
											1000);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1000);
				}
			}
		}
		CommonUtils.getInstance().setdoFormsHeader(this);
		setStatusTitle();
	}
	

	@Override
	protected void createQuitDialog() {
		saveScoreCardComment(false);
		// The current focused answer is saved with skipping disabled so saving does not move to
		// another question.
		setAllowSkip(false);
		saveCurrentFocusAnswer(false);
		setAllowSkip(true);
		
		// Non-scalable layouts use the parent dialog unchanged.
		if(!CommonUtils.getInstance().isScalableUI(this)) {
			super.createQuitDialog();
			return;
		}
	
		mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(getString(R.string.exit_form_title));
		String html = "";
		if(CommonUtils.getInstance().isHubTruck(this)) {
			mAlertDialog.setMessage(getString(R.string.hubtruck_entry_exit_confirm));
			mAlertDialog.setCancelable(false);
			DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					if (i == AlertDialog.BUTTON_POSITIVE) {
						Log.i(t, "onClick hubtruck exit");
						cleanUpTempForm();
						finish();
					} 
				}
			};
			 html = "<font><b>" + getString(R.string.yes) + "</b></font>";
			mAlertDialog.setButton(Html.fromHtml(html), quitListener);
			mAlertDialog.setButton2(getString(R.string.cancel), quitListener);
		} else if(isRetrieveReadOnly() || isBayadaReadOnlyRecord()) {
			mAlertDialog.setMessage(getString(R.string.retrieve_read_onnly_confirm_exit));
			mAlertDialog.setCancelable(false);
			DialogInterface.OnClickListener cancelListener =  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
					case AlertDialog.BUTTON_POSITIVE: // yes
						cleanUpTempForm();
						if(CommonUtils.getInstance().isRetrieveRecord(mInstancePath)) {
							createDeleteLockRecordDialog();
						} else {
							finish();
						}
						break;
					}
				}
			};
			html = "<font><b>" + getString(R.string.yes) + "</b></font>";
			mAlertDialog.setButton(Html.fromHtml(html), cancelListener);
			mAlertDialog.setButton3(getString(R.string.no), cancelListener);
		} else { 
			mAlertDialog.setMessage(getString(R.string.exit_form_confirm_save));
			mAlertDialog.setCancelable(false);
			DialogInterface.OnClickListener FinalUpdateListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int i) {
					switch (i) {

					case AlertDialog.BUTTON_POSITIVE: // save
						Log.i(t, "onClick exit[1/2]_button - YES");
						createSaveAndExitDialog();
						break;
					case AlertDialog.BUTTON_NEUTRAL: // do not save
						createExitWithoutSavingDialog();
						break;
					}
				}
			};
			html = "<font><b>" + getString(R.string.yes) + "</b></font>";
			mAlertDialog.setButton(Html.fromHtml(html), FinalUpdateListener);
			mAlertDialog.setButton2(getString(R.string.cancel), FinalUpdateListener);
			mAlertDialog.setButton3(getString(R.string.no), FinalUpdateListener);
		}
		
		mAlertDialog.show();
		// On SDK 28 and above the message is set again after 100 ms with a trailing newline and
		// tab added. The non-read-only message is also used for the hub-truck dialog.
		if (Build.VERSION.SDK_INT >= 28) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(isRetrieveReadOnly() || isBayadaReadOnlyRecord()) {
						mAlertDialog.setMessage(getString(R.string.retrieve_read_onnly_confirm_exit)+ "\n\t");
					} else {
						mAlertDialog.setMessage(getString(R.string.exit_form_confirm_save)+ "\n\t");
					}
				}
			}, 100);
		}
	}
	
	protected void createDeleteLockRecordDialog() {
		mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(getString(R.string.lock_encrypt_delete_confirm_title));
		mAlertDialog.setMessage(getString(R.string.lock_encrypt_delete_confirm));
		DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (i == DialogInterface.BUTTON_POSITIVE) {
					deleteSelectedFiles();
				}
				// The activity finishes whichever button is pressed; only Yes deletes the selected
				// files.
				finish();
			}
		};
		mAlertDialog.setCancelable(false);
		mAlertDialog.setButton(getString(R.string.yes), dialogYesNoListener);
		mAlertDialog.setButton2(getString(R.string.no), dialogYesNoListener);
		mAlertDialog.show();
	}
	

	public void cleanUpTempForm() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		Cursor fileCursor = null;
		try {
			fileCursor = fda.fetchFilesByPath(mInstancePath,
					null);
			if (fileCursor != null && fileCursor.getCount() > 0) {
				String status = fileCursor.getString(fileCursor.getColumnIndex("status"));
				String type = fileCursor.getString(fileCursor.getColumnIndex("type"));
				
				Log.i(t, "cleanUpTempForm: Remove from review if no changes are saved. mIsRemoveFromReview: "+mIsRemoveFromReview);
				// A recalled dispatch, a review removal or a temp_invisible record is deleted
				// along with its folder. Any other saved record is restored from its instance
				// file, and its media and backup are discarded.
				if((status != null && status.equals("dispatch_recalled")) || mIsRemoveFromReview || "temp_invisible".equals(type)) {	
					if (fda.deleteFile(mInstancePath, null)) {
						// Keeps everything up to and including the last slash, giving the
						// instance's folder.
						String path = mInstancePath.substring(0, mInstancePath.lastIndexOf("/") + 1);
						FileUtils.deleteFolder(path);
						
						cleanUpInternalFiles(path);
					}
					Log.i(t, "cleanUpTempForm delete recalled-record: " + mInstancePath
							+ ", succ:" + mInstancePath); 
				} else {
					FormLoaderTask.importData(mInstancePath,
							mFormEntryController);
					// Delete media information
					cleanUpMediaFiles();				
					Log.i(t, "prevously saved");
					deleteBackupInstance();
				}
			} else {
				// With no database row the instance was never saved, so its folder and any
				// media-store images under it are removed.
				String path = mInstancePath.substring(0, mInstancePath.lastIndexOf("/") + 1);
				// Remove the images stored under this folder from the media content provider.
				try {
					String selectImage = MediaStore.Images.Media._ID;
					String[] selectionArgs = new String[] { selectImage };
					String where = MediaStore.Images.Media.DATA
							+ " like '%" + path.replace("'","''") + "%'";
					Cursor imageCursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							selectionArgs, where, null, null);
					int totalMatchCount = 0;
					try {
						// A null cursor throws here; that exception is caught below, and the
						// folder is still deleted afterwards.
						if (imageCursor.getCount() > 0) {
							while (imageCursor.moveToNext()) {
								String imageId = imageCursor
										.getString(imageCursor
												.getColumnIndex(MediaStore.Images.Media._ID));
								Uri deleteUri = Uri.withAppendedPath(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										imageId);
								Log.i(t,
										"attempting to delete unused image: " + deleteUri);
								int nameCount = getContentResolver().delete(
										deleteUri, null, null);
								totalMatchCount += nameCount;
							}
						}
					} finally {
						imageCursor.close();
					}
					Log.i(t, "Deleted " + totalMatchCount
							+ " images from content provider");
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				FileUtils.deleteFolder(path);
				cleanUpInternalFiles(path);
			}
		} finally {
			if (fileCursor != null && !fileCursor.isClosed()) {
				fileCursor.close();
			}
			fda.close();
		}
	}
	
	@Override
	protected void createExitWithoutSavingDialog() {
		mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(getString(R.string.exit_form_title));
		mAlertDialog.setMessage(getString(R.string.exit_form_confirm_exit));
		mAlertDialog.setCancelable(false);
		DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int i) {
				if (i == DialogInterface.BUTTON_POSITIVE) {
					cleanUpTempForm();
					finish();
				}  // else default (Button_negative - cancel) 
			}
		};
		mAlertDialog.setButton(getString(R.string.yes), dialogYesNoListener);
		mAlertDialog.setButton2(getString(R.string.cancel), dialogYesNoListener);
		mAlertDialog.show();
		if (Build.VERSION.SDK_INT >= 28) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mAlertDialog.setMessage(getString(R.string.exit_form_confirm_exit)+ "\n\t");
				}
			}, 100);
		}
	}
	
	@Override
	protected void createSaveExitDialog(boolean saveStatus) {
		super.createSaveExitDialog(saveStatus);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the layout mode and page so they can be restored after the activity is recreated.
		outState.putBoolean("single widget", this.mbSingleWidget);
		outState.putInt("current page", this.mCurrentPage);
	}
	
	protected Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();
	
	protected Hashtable<String, TabletRepeatQuesionView> mRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	
	protected Hashtable<String, TabletRepeatQuesionView> mEndRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	
	public Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<String, FixedTableQuesionView>();
	
	protected Hashtable<String, PODWidget> mPODViewList = new Hashtable<String, PODWidget>();
	
	@Override
	protected boolean saveCurrentAnswer(boolean evaluateConstraints) {
		CommonUtils.getInstance().printStackTrace("saveCurrentAnswer");
		com.renvorio.doforms.android.utilities.ElapseTime time =
				new com.renvorio.doforms.android.utilities.ElapseTime("saveCurrentAnswer");

		Log.i(t, "saveCurrentAnswer START evaluateConstraints:"+evaluateConstraints);

		boolean bSaved = true;
		
		handleFormElementState();

		View currFocus = null;
		
		// Without a current view the focused widget is found by walking the container for the
		// model's index; only this path can yield a ScoreCardView.
		if (mCurrentView == null) {
			doFormsLinearLayout linearlayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
			currFocus = traverseQuestionWidget(linearlayout, mFormEntryModel.getFormIndex());
		} else {
			FormIndex formIndex = ((QuestionView)mCurrentView).getFormIndex();
			
			Log.i(t, "saveCurrentAnswer model index:"+mFormEntryModel.getFormIndex().getReference()+ ", current view index:"+
					(formIndex != null ? formIndex.getReference() : "null") );
				
			// The model index can lag behind the view the user is on; moving the model first makes
			// the following saves write to the question shown, not to the stale index.
			if (formIndex != null && ! formIndex.equals(mFormEntryModel.getFormIndex())) {
				mFormEntryController.jumpToIndex(formIndex);
				Log.e(t, "saveCurrentAnswer replace "+ 
						mFormEntryModel.getFormIndex().getReference()+" with "+ formIndex.getReference() );
			}
		}
		
		if (mbSingleWidget) {
			bSaved = super.saveCurrentAnswer(evaluateConstraints);
			if (bSaved) {
				saveAnswerQuestionViewByIndex(mFormEntryModel.getFormIndex());
			}
		} else {
			Log.i(t, "saveCurrentAnswer mCurrentView: "+mCurrentView + ", currentFocus:"+currFocus);
			if (mCurrentView instanceof QuestionView) {
				QuestionView qView = (QuestionView)mCurrentView;
				IQuestionWidget qWidget = qView.getWidgetClass();
				if (qWidget instanceof IFormViewQuestionWidget 
					|| (qWidget instanceof GeoPointWidget && 
							((GeoPointWidget)qWidget).isAutoStamp() && bExecuteAutoStamp)) {
					Log.i(t, "saveCurrentAnswer for FormView: qWidget:"+qWidget);
					bSaved = super.saveCurrentAnswer(evaluateConstraints);
					if (bSaved) {
						saveAnswerQuestionViewByIndex(mFormEntryModel.getFormIndex());
					}
				}
			} else if (currFocus instanceof ScoreCardView) {
				ScoreCardView scoreCardView = (ScoreCardView)currFocus;
				// Starts as ANSWER_OK, so when no save branch reports failure no constraint toast
				// is shown and bSaved stays true.
				int saveStatus = FormEntryController.ANSWER_OK;
				if (scoreCardView.getCommentEditText() != null) {
					// A score card holds two answers: the comment box has its own FormIndex, so
					// the model index decides whether the comment or the select answer is saved.
					if (scoreCardView.getCommentEditText().getFormIndex().equals(mFormEntryModel.getFormIndex())) {
						Log.i(t, "saveCurrentAnswer ScoreCardView's comment");
						saveStatus = saveAnswer(
								scoreCardView.getCommentEditText().getAnswer(), evaluateConstraints);
					} else {
						Log.i(t, "saveCurrentAnswer ScoreCardView's select-one/multi");
						saveStatus = saveAnswer(scoreCardView.getAnswer(), evaluateConstraints);
					}
				} else {
					Log.i(t, "saveCurrentAnswer ScoreCardView's select-one/multi");
					saveStatus = saveAnswer(scoreCardView.getAnswer(), evaluateConstraints);
				}
            
				if (saveStatus != FormEntryController.ANSWER_OK) {  
					FormEntryPrompt questionprompt1 = mFormEntryModel.getQuestionPrompt();
					createConstraintToast(questionprompt1.getLongText(), 
							questionprompt1.getConstraintText(), saveStatus);

					bSaved = false;
				}
			}
		}

		// Paired with handleFormElementState above; it runs whatever the save outcome, before any
		// refresh or skip below.
		unhandleFormElementState();
		
		Log.i(t, "saveCurrentAnswer after saving ret: "+bSaved+
				", bIsSkipRunning:"+bIsSkipRunning);

		// These refreshes depend on the answer just stored, so they run only after a successful
		// save.
		if (bSaved) {
			// hook for variable repeat table
			refreshVariableRepeatCountTables();
			
			triggerAutoStampWhenSpecifiedQuestionAnswered();
			
			refreshRelevantVariableRepeat();

			if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {
				IQuestionWidget qw = null;
				if (mCurrentView != null) {
					qw = 	((QuestionView)mCurrentView).getWidgetClass();
				}
				
				// Action widgets are left out of the automatic jump that follows saving.
				if (isAllowSkip() && 
					! (qw instanceof ActionWidget)) { // skip
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
		                	// The skip runs 100 ms later on the main looper, and is dropped if a
		                	// save is in progress by then, so it never jumps while another save is
		                	// running.
		                	if (! bSaving) {
		                		triggerJumpToOnSaving(true);
		                	}
						}
					}, 100);
				}
			} 
		}
		
		Log.i(t, "saveCurrentAnswer END ret:"+bSaved);
		
		time.end();
		return bSaved;
	}
	
    public Object getTriggerValue(String trigger) {
        Log.i(t, "getTriggerValue: "+trigger);
        Object obj = null;
    	// Null or empty triggers return null without evaluating; any evaluation failure is logged
    	// and also yields null.
    	if (trigger != null && !trigger.equals("")) {
	        try {
	            FormDef formDef = mFormEntryModel.getForm();
	            TreeElement treeElement = 
	            	formDef.getInstance().resolveReference(mFormEntryModel.getFormIndex().getReference());
	            XPathPathExpr xpath = XPathReference.getPathExpr(trigger);
	            EvaluationContext ec = new EvaluationContext(formDef.exprEvalContext, mFormEntryModel.getFormIndex().getReference());
	            // Evaluated in constraint mode with the current node's value as the candidate, so
	            // a trigger expression can refer to the current answer as ".".
	            ec.isConstraint = true;
	            ec.candidateValue = treeElement.getValue();
	            obj = xpath.eval(formDef.getInstance(), ec);
	            Log.i(t, "getTriggerValue value: "+(obj == null ? obj: obj.getClass()));
	
	            // A path expression evaluates to a node set; only its first node's value is used,
	            // and an empty set is returned unchanged.
	            if (obj instanceof Vector && ((Vector)obj).size() > 0) {
	            	TreeReference ref = (TreeReference) ((Vector)obj).elementAt(0);
	            	obj = XPathPathExpr.getRefValue(mFormEntryModel.getForm().getInstance(), ref);
	                Log.i(t, "getTriggerValue 2 value: "+(obj == null ? obj: obj.getClass()));
	            }
	            
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
    	}

        Log.i(t, "getTriggerValue value: "+obj);

        return obj;
    }
    
    public TreeElement getTriggerNode(String trigger) {
        Log.i(t, "getTriggerNode: "+trigger);
        TreeElement obj = null;
    	if (trigger != null && !trigger.equals("")) {
	        try {
	            FormDef formDef = mFormEntryModel.getForm();
	            XPathPathExpr pathExpr = XPathReference.getPathExpr(trigger);
	            Log.i(t, "getTriggerNode path: "+pathExpr.getReference());
	            // Resolves against the template path, so the node is found even when no repeat
	            // instance exists yet.
	            obj = formDef.getInstance().getTemplatePath(pathExpr.getReference());
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
    	}

        Log.i(t, "getTriggerNode value: "+obj);

        return obj;
    }
    
	protected void refreshRelevantVariableRepeat() {
		Log.i(t, "refreshRelevantVariableRepeat");
		if (currentPromptIsQuestion()) {
			Vector triggerVector = 
				mFormEntryModel.getForm().getTriggerTriggerables(mFormEntryModel.getFormIndex().getReference());
			Log.i(t, "refreshRelevantVariableRepeat getTriggerTriggerables: "+triggerVector);
		
        	if (triggerVector != null) {
        		// Only groups whose relevance matched the triggerables are rebuilt; when none
        		// match, no repeat section is recreated.
        		Vector<TreeReference> relevantMatch = refreshGroupByRelevant(triggerVector);
        		
				FormLoaderTask flTask = new FormLoaderTask();
				flTask.setFormLoaderListener(this);
				if (relevantMatch.size() > 0) {
	        		// only replace the corresp. children-view if any
					flTask.createRepeatSectionN(mFormEntryController, false, true, 
	        					relevantMatch);
				}
        	}
		} else {
			Log.i(t, "refreshRelevantVariableRepeat Not a question");
		}
	}

    /**
     * The focused comment box is saved at its own index; with bChangeIndex false the model returns
     * to the index it had before, otherwise it stays on the comment's index.
     */
    private void saveScoreCardComment(boolean bChangeIndex) {
    	doFormsLinearLayout linearlayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
    	View currFocus = linearlayout.getCurrentFocus();
		Log.i(t, "saveScoreCardComment currFocus: "+currFocus + ", bChangeIndex: "+bChangeIndex);
    	if (currFocus instanceof doFormsEditText) {
			doFormsEditText editText = (doFormsEditText)currFocus;
			Log.i(t, "saveScoreCardComment idx: "+editText.getFormIndex()+
					" answer: "+editText.getAnswer());
			
			FormIndex indexBack = mFormEntryModel.getFormIndex();
			FormIndex indexBeforeJump = indexBack;

			mFormEntryController.jumpToIndex(editText.getFormIndex());
			
            saveAnswer(editText.getAnswer(), false);
            
            if (! bChangeIndex) {
            	mFormEntryController.jumpToIndex(indexBeforeJump);
            }
		}
    }
    
    @Override
    protected void createConstraintToast(String longText, String constraintText, int saveStatus) {
        super.createConstraintToast(longText, constraintText, saveStatus);
    }

    private void saveCurrentFocusAnswer(boolean bChangeIndex) {
    	doFormsLinearLayout linearlayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
    	View currFocus = linearlayout.getCurrentFocus();
		Log.i(t, "saveCurrentFocusAnswer currFocus: "+currFocus + 
				", bChangeIndex: "+bChangeIndex + 
				" instance of IFormViewQuestionWidget: "+(currFocus instanceof IFormViewQuestionWidget));
		QuestionView qv = null;

    	// Focus on the container itself names no question, so the question is looked up by the
    	// model's index instead.
    	if (currFocus instanceof doFormsLinearLayout) {
			View view = traverseQuestionWidget(linearlayout, mFormEntryModel.getFormIndex());
			if (view instanceof IFormViewQuestionWidget) {
				qv = ((IFormViewQuestionWidget)view).getQuesionView();
			}
			Log.i(t, "saveCurrentFocusAnswer currFocus2: "+view + ", qv:"+qv);
    	} else {
    		qv = getCurrentFocusQV(currFocus);
    	}
    	
    	
    	if (qv != null) {
			Log.i(t, "saveCurrentFocusAnswer idx: "+qv.getFormIndex());
			
			FormIndex indexBack = mFormEntryModel.getFormIndex();
			FormIndex indexBeforeJump = indexBack;

			mFormEntryController.jumpToIndex(qv.getFormIndex());

			View currentView = mCurrentView;
			// saveCurrentAnswer reads mCurrentView, so it is pointed at the focused question for
			// the save and restored afterwards unless the index is meant to change.
			mCurrentView = qv;
			
            saveCurrentAnswer(false);
			
			if (! bChangeIndex) {
				mFormEntryController.jumpToIndex(indexBeforeJump);
				mCurrentView = currentView;
			} else {
				// When the index changes, the old current view is removed from the layout instead
				// of being restored.
				mRelativeLayout.removeView(currentView);
			}
		}
    }

	/**
	 * Recurses through parents until a question widget is found; returns null on reaching the
	 * container or a view with no parent.
	 */
	private QuestionView getCurrentFocusQV(View currFocus) {
		doFormsLinearLayout linearlayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
		if (currFocus instanceof IFormViewQuestionWidget) {
			return ((IFormViewQuestionWidget)currFocus).getQuesionView();
		}
		QuestionView qv = null;
		if (currFocus == null || currFocus == linearlayout) {
			qv = null;
		} else {
			// walk up the parents until a question widget or the container is reached
			qv = getCurrentFocusQV((View)currFocus.getParent());
		}
		Log.i(t, "getCurrentFocusQV qv: "+qv);
		return qv;
	}

	protected void refreshFacingsTables() {
		if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {
			// for facings-record
			String newStoreId = CommonUtils.getInstance().getStoreIdValue(mFormEntryController, null);
			// A change of store id makes every facings table stale, so all facings repeats are
			// deleted before the new id is stored.
			if (! mStoreId.equals(newStoreId)) {
				deleteAllRepeatSectionN();
				mStoreId = newStoreId;
			}
			Log.i(t, "refreshFacingsTables mStoreId: "+mStoreId+ ", newStoreId: " +newStoreId);
		}
	}

	/**
	 * Returns the slot before the first child whose index is at or after formIdx, keeping the
	 * children in form order. Repeat children without a position index are skipped.
	 */
	private int getViewPositionByFormIndex(FormIndex formIdx) {
		int pos = 0;
		LinearLayout full_widget_container = (LinearLayout) this.findViewById(R.id.full_widget_container);

		TabletQuesionView qView;
		FixedTableQuesionView fxTableView;
		PODWidget podView;
		Log.i(t, "getViewPositionByFormIndex formIdx: "+formIdx);
		for (int i = 0; i < full_widget_container.getChildCount(); i++) {
			View v = full_widget_container.getChildAt(i);

			if (v instanceof TabletQuesionView) {
				qView = (TabletQuesionView)v;
				if (qView.getFormIndex().compareTo(formIdx) >= 0) {
					pos = i;
					break;
				}

			} else if (v instanceof FixedTableQuesionView) {
				fxTableView = (FixedTableQuesionView)v;
				if (fxTableView.getFormIndex().compareTo(formIdx) >= 0) {
					pos = i;
					break;
				}
			} else if (v instanceof PODWidget) {
				podView = (PODWidget)v;
				if (podView.getFormIndex().compareTo(formIdx) >= 0) {
					pos = i;
					break;
				}
			} else if (v instanceof TabletRepeatQuesionView) {
				TabletRepeatQuesionView repeatView = (TabletRepeatQuesionView)v;
				FormIndex formIdxForRepeatView = repeatView.getFormIndexForPosition();
				
				if (formIdxForRepeatView != null && formIdxForRepeatView.compareTo(formIdx) >= 0) {
					pos = i;
					Log.i(t, "getViewPositionByFormIndex TabletRepeatQuesionView: idx:"+formIdxForRepeatView);
					break;
				}
			}
		}
		
		// if not found (e.g. not assigned), add it to the end
		if (pos == 0) {
			pos = full_widget_container.getChildCount();
		}
		Log.i(t, "getViewPositionByFormIndex pos: "+pos+", count: "+full_widget_container.getChildCount());
		return pos;
	}
	/**
	 * Logging helper; returns the slot of the last repeat view that still has an index, or 0 if
	 * none.
	 */
	private int showViewPositionByFormIndex() {
		int pos = 0;
		LinearLayout full_widget_container = (LinearLayout) this.findViewById(R.id.full_widget_container);

		TabletQuesionView qView;
		FixedTableQuesionView fxTableView;
		Log.i(t, "showViewPositionByFormIndex  ");
		for (int i = 0; i < full_widget_container.getChildCount(); i++) {
			View v = full_widget_container.getChildAt(i);

			if (v instanceof TabletQuesionView) {
				qView = (TabletQuesionView)v;
				FormIndex formIdx = qView.getFormIndex();
				if (formIdx != null) {		
					Log.i(t, "showViewPositionByFormIndex Q: "+formIdx+":"+ formIdx.getReference()+
							", name: "+mFormEntryModel.getCaptionPrompt(formIdx).getLongText());
				} else {
					Log.i(t, "showViewPositionByFormIndex Q null:");
				}
			} else if (v instanceof FixedTableQuesionView) {
				fxTableView = (FixedTableQuesionView)v;
				FormIndex formIdx = fxTableView.getFormIndex();
				if (formIdx != null) {
					Log.i(t, "showViewPositionByFormIndex Fxd: "+formIdx+":"+formIdx.getReference()+
							 ", name: "+mFormEntryModel.getCaptionPrompt(formIdx).getLongText());
				} else {
					Log.i(t, "showViewPositionByFormIndex Fxd null:");
				}
			} else if (v instanceof TabletRepeatQuesionView) {
				TabletRepeatQuesionView rp = (TabletRepeatQuesionView)v;
				FormIndex formIdx = rp.getFormIndex();
				if (formIdx != null) {
					pos = i;
					Log.i(t, "showViewPositionByFormIndex Rp:"+formIdx+":"+formIdx.getReference());
				} else {
					Log.i(t, "showViewPositionByFormIndex Rp null, deleted idx:"+rp.getDeleteIndex() );
				}

			} else {
				Log.i(t, "showViewPositionByFormIndex v:"+v.getClass().getSimpleName());
			}
		}
		Log.i(t, "showViewPositionByFormIndex count: "+full_widget_container.getChildCount());
		return pos;
	}
	
	protected void removeViewIfNotOnPage() {
		LinearLayout full_widget_container = (LinearLayout) this.findViewById(R.id.full_widget_container);

		Vector v = new Vector();

		
		for (int i = 0; i < full_widget_container.getChildCount(); i++) {
			View view = full_widget_container.getChildAt(i);
			FormIndex formIndex = null;
			
			if (view instanceof TabletQuesionView) {
				formIndex = ((TabletQuesionView)view).getFormIndex();

			} else if (view instanceof FixedTableQuesionView) {
				formIndex = ((FixedTableQuesionView)view).getFormIndex();
			}
			
			if (formIndex != null) {
				// Page k spans indexes after mPageBreakList[k-1] up to and including
				// mPageBreakList[k]; with no page breaks nothing is removed.
				if (mPageBreakList.size() > 0) {
					// outside the current page's range
					if (formIndex.compareTo(mPageBreakList.get(mCurrentPage -1)) <= 0 || 
						formIndex.compareTo(mPageBreakList.get(mCurrentPage)) > 0) {
						
						if (view instanceof TabletQuesionView) {
							((TabletQuesionView)view).cleanUp();
						} else if (view instanceof FixedTableQuesionView) {
							((FixedTableQuesionView)view).cleanUp();
						}
						
						// Views are collected and removed after the loop, since removing inside it
						// would shift the child positions being walked.
						v.add(view);
						removeQuestionViewByIndex(formIndex);
						
						if (view instanceof FixedTableQuesionView) {
							Log.i(t, "removeViewIfNotOnPage table ref: "+formIndex.getReference());
							mFixedTableViewList.remove(formIndex.toString());
						}
					}			
				}
			}
		}
		
		for (int i = 0; i < v.size(); i++) {
			full_widget_container.removeView((View)v.get(i));
		}
	}

	@Override
	public void deleteAllRepeatSectionN() {
		Log.i(t, "deleteAllRepeatSectionN");
		FormEntryModel fem = mFormEntryController.getModel();
		FormIndex savedIndex = fem.getFormIndex();
		FormIndex index = savedIndex;
		
		// Walks forward from the current index to the end of the form, deleting every facings
		// repeat; the model is jumped back to the start index afterwards, even after an error.
		try {
			do {
				index = fem.getForm().incrementIndex(index);
				FormEntryCaption fep = fem.getCaptionPrompt(index);

				int event = fem.getEvent(index);
				if (event == FormEntryController.EVENT_REPEAT) {
					Log.i(t, "deleteAllRepeatSectionN "+ fep.getLongText());
					if (CommonUtils.getInstance().isLUFacings(fem, index)) {
		    			Log.i(t, "deleteAllRepeatSectionN deleteRepeat "+ 
								fep.getLongText());
		    			FixedTableQuesionView fxTableView = mFixedTableViewList.get(index.toString());
		    			if (fxTableView != null) {
		    				fxTableView.cleanUp();
		    				LinearLayout tableLayout = (LinearLayout)fxTableView.getParent();
		    				tableLayout.removeView(fxTableView);
		    			}
		    			mFixedTableViewList.remove(index.toString());
		    			// Deleting a repeat shifts the indexes that follow, so the walk goes on
		    			// from the index deleteRepeat returns.
		    			FormIndex newIndex = mFormEntryController.deleteRepeat(index);
		    			// step back, since the index is incremented at the start of every pass
						index = fem.getForm().decrementIndex(newIndex); 
	    			}
				}
			} while (index.isInForm());
		} catch (OutOfMemoryError e) {
			Log.i(t, "deleteAllRepeatSectionN OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(t, "deleteAllRepeatSectionN StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mFormEntryController.jumpToIndex(savedIndex);
	}

	@Override
	protected void newRepeat() {
		boolean bShowFullQuestionView = CommonUtils.getInstance().isShowFullQuestion(this);
		Log.i(t, "newRepeat bShowFullQuestionView:"+
				bShowFullQuestionView+", mbSingleWidget:"+mbSingleWidget);
		// Same as "not single-widget, or full-question display off".
		if (! mbSingleWidget ||
			(mbSingleWidget && ! bShowFullQuestionView)) {
			showQuestionsInFullWidget();
			setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
		}
	}

	protected void cleanUpViews() {
		LinearLayout full_widget_container = (LinearLayout) this.findViewById(R.id.full_widget_container);
		for (int i = 0; i < full_widget_container.getChildCount(); i++) {
			View view = full_widget_container.getChildAt(i);
			if (view instanceof TabletQuesionView) {
				TabletQuesionView qView = (TabletQuesionView)view;
				qView.cleanUp();
			}
			
			if (view instanceof FixedTableQuesionView) {
				FixedTableQuesionView fxTableView = (FixedTableQuesionView)view;
				fxTableView.cleanUp();
			}
		}
		
		// The score view is removed from its own container, apart from the question widgets.
		LinearLayout linearlayout = (LinearLayout) this.findViewById(R.id.score_view_container);
    	linearlayout.removeView(scoreView);
	}
	
    @Override
    protected void refreshAllViews() {
		LinearLayout full_widget_container = (LinearLayout) this.findViewById(R.id.full_widget_container);
		// All index-to-view maps and page breaks are cleared before the views go, so no entry
		// points to a removed view while the page is rebuilt.
		mFormIndexQuestionViewList.clear();
    	mRepeatViewList.clear();
    	mFixedTableViewList.clear();
    	mPODViewList.clear();
    	mEndRepeatViewList.clear();
    	mPageBreakList.clear();

		cleanUpViews();
		full_widget_container.removeAllViews();
		
		showQuestionsInFullWidget();
	}


	protected View mBottomMenuPopUpView;
	OnClickSensitive mOnClickSensitive;




	private int keyboardHeight;



	/**
	 * Deleting a repeat changes the indexes of every later question, so all cached views keyed by
	 * index or name are dropped. The full widget is then rebuilt from scratch and the current
	 * index is reselected.
	 */
	@Override
	protected void deleteRepeat() {
		super.deleteRepeat();

		LinearLayout ll = (LinearLayout)findViewById(R.id.full_widget_container);

		mFormIndexQuestionViewList.clear();

		mRepeatViewList.clear();
		mFixedTableViewList.clear();
		mPODViewList.clear();
		mEndRepeatViewList.clear();
		mPageBreakList.clear();

		// The view caches are cleared before the layout is emptied and rebuilt. The rebuild then
		// fills them again from fresh views only.
		cleanUpViews();
		ll.removeAllViews();
		showQuestionsInFullWidget();
		// Reselect after the rebuild, because showQuestionsInFullWidget replaces the views the old
		// selection pointed at.
		setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
	}
	/**
	 * Wires the full-widget containers. Clicking the question area re-selects the current index
	 * while its answer fails validation. The Next button is wrapped in an OnClickSensitive with a
	 * 1000 ms window.
	 */
	private void createFullWidgetLayout(){

		View insideWidgetView = findViewById(R.id.inside_widget_container);
		// on click, re-select the current question if its answer is not valid
		if(insideWidgetView != null) {

			insideWidgetView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					Log.i(t, "onClick inside_widget_container mbSingleWidget:"+mbSingleWidget);

					if(!mbSingleWidget){
						if(!validateCurrentAnswerInFV())
							setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
					}
				}
			});

			insideWidgetView.setOnFocusChangeListener(insideWidgetListener);

		}

		// set next button listener
		View menuNextButton =  findViewById(R.id.bottom_menu_controlling_button_next);

		if(menuNextButton != null){
			menuNextButton.setOnClickListener(mInsideWidgetContOnClickListenrer);
			mOnClickSensitive = new OnClickSensitive(menuNextButton, mInsideWidgetContOnClickListenrer, 1000);

		}

		// click on single widget container goes back to the form view, unless it was swiped

		findViewById(R.id.single_widget_container).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// A swipe on the single-widget container also delivers a click. mBeenSwiped keeps
				// that swipe from being taken as a request to return to the form view.
				if(!mBeenSwiped){

					viewForm();
				}
			}
		});

	}
	/**
	 * Debounce gate, not a pure check. It returns true at most once per 1000 ms, and each true
	 * result restarts the window. For example, calls at t=0 (with bNextable set at t=-1500), t=400
	 * and t=1200 give true, false, true. bNextable must be set before the first call.
	 */
	protected boolean isNextable(){
		boolean rtnV =  new Date().getTime() - bNextable.getTime() > 1000 ? true: false;
		if(rtnV)
			bNextable = new Date();
		return  rtnV;
	}

	/**
	 * Attaches handlers to every menu button in the given layout. Buttons guarded by a null check
	 * are optional in some layouts. The rest are expected to exist, or a NullPointerException
	 * follows.
	 */
	private void initMenuButtons(View layout) {

		((Button) layout.findViewById(R.id.save_and_continue_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Log.i(t, "onClick save_and_continue_button");

				// The scorecard comment and the focused answer are stored before isPressable is
				// checked, so typed input is kept even when the continue action itself is refused.
				saveScoreCardComment(false);
				saveCurrentFocusAnswer(false);
				if(isPressable()){
					saveAndContinue();
				}else
					Log.i(t, "save_and_continue_button click: isPressable=false");

			}
		});




		if(layout.findViewById(R.id.save_and_exit_button)!=null){
			((Button) layout.findViewById(R.id.save_and_exit_button)).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					createSaveAndExitDialog();
				}
			});
		}


		((Button) layout.findViewById(R.id.save_form_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				createSaveFormDialog();
			}
		});

		// adjust for the different exit buttons;


		((Button) layout.findViewById(R.id.exit1_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				createQuitDialog();
			}
		});

		Button exitInQvButton = (Button) layout.findViewById(R.id.exit_in_qv_button);
		if(exitInQvButton!=null){
			exitInQvButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					createQuitDialog();
				}
			});
		}
		((Button) layout.findViewById(R.id.exit2_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				createQuitDialog();
			}
		});

		((Button) layout.findViewById(R.id.clear_answer_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mFormEntryModel.isIndexReadonly()) {
					createClearDialog();
				}

			}
		});

		((Button) layout.findViewById(R.id.done_with_question_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				viewForm();

			}
		});

		((Button) layout.findViewById(R.id.remember_answer_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// the button text tells whether it remembers or forgets the answer
				String currentValue = ((Button) v).getText().toString();

				if (currentValue.equals(getResources().getString(R.string.remember_answer))) {
					if (validateCurrentAnswer(false) && !mFormEntryModel.isIndexReadonly()) {
						createRememberDialog();
					}
				} else if (currentValue.equals(getResources().getString(R.string.forget_answer))) {
					if (!mFormEntryModel.isIndexReadonly()) {
						createForgetDialog();
					}
				}
			}
		});


		if(layout.findViewById(R.id.delete_section_button)!=null){

			((Button) layout.findViewById(R.id.delete_section_button)).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (doesIndexContainRepeatableGroup(mFormEntryModel.getFormIndex())) {
						createDeleteRepeatConfirmDialog();
					}
				}
			});
		}


		Button btnDelete1 = (Button)layout.findViewById(R.id.delete_from_device_button_1);
		Button btnDelete2 = ((Button) layout.findViewById(R.id.delete_from_device_button_2));
		// Delete handlers are only attached when the record has a non-empty mKeyId. A form without
		// a stored key has nothing to delete from the device.
		if(mKeyId != null && !mKeyId.equals("")){
			btnDelete1.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					createDeleteDialog();
				}
			});

			btnDelete2.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					createDeleteDialog();
				}
			});

		}else
		{
			btnDelete1.setVisibility(View.GONE);
			int rotation = getWindowManager().getDefaultDisplay().getOrientation();
			Log.i(t, "rotate : " + rotation);
			if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270)
			{
				btnDelete2.setEnabled(false);


			}else
			{

				btnDelete2.setEnabled(false);
			}
		}

		((Button) layout.findViewById(R.id.settings_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Intent pref = new Intent(FormEntryTabletActivity.this, ServerPreferences.class);

				FormEntryTabletActivity.this.startActivity(pref);

			}
		});

		Button qvButton = (Button) layout.findViewById(R.id.question_view_button);
		if(qvButton != null){

			qvButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					Log.i(t,"onClick question_view_button mCurrentView:"+String.valueOf(mCurrentView));
					// When no question view is current yet, derive it from the full-widget entry
					// at the model's index so that validation below has a view to check.
					if(mCurrentView == null){
						doFormsLinearLayout mTopContainerView = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
						View vTopQW = traverseQuestionWidget(mTopContainerView, mFormEntryModel.getFormIndex());
						if(vTopQW instanceof IFormViewQuestionWidget){
							mCurrentView = ((IFormViewQuestionWidget)vTopQW).getQuesionView();
							Log.i(t,"onClick set mCurrentView:"+String.valueOf(mCurrentView));
						}
					}


					// Leave before any state changes if the current answer breaks a constraint.
					// The user stays on the invalid question.
					if(!validateCurrentAnswer(false)){
						Log.i(t,"onClick return due to constraint error");
						return;
					}
					unLockAdjustResize();
					cleanUpPopupMenu();
					// bSwitchingView stays true for the whole switch. The early returns below
					// leave it true.
					bSwitchingView = true;
					saveScoreCardComment(true);
					saveCurrentFocusAnswer(true);
					// Remembered so that a fruitless search in either direction can put the
					// controller back where it was.
					FormIndex originalFormIndex = mFormEntryModel.getFormIndex();

					Log.i(t,"question_view_button click: event:"+mFormEntryModel.getEvent());

					int event = mFormEntryModel.getEvent();
					if(event == FormEntryController.EVENT_END_OF_FORM){

						Log.i(t,"question_view_button click: EVENT_END_OF_FORM");

					}else if(event != FormEntryController.EVENT_QUESTION){

						// move to the next question shown in the question view
						do{
							event = stepEventForQuestionView(true,true);
							Log.i(t,"question_view_button click: stepToNextEvent event:"+event);
						} while(event != FormEntryController.EVENT_QUESTION && event != FormEntryController.EVENT_END_OF_FORM);

						if(event == FormEntryController.EVENT_END_OF_FORM){
							// Nothing shown lies ahead, so restart from the original index and
							// search backwards instead.
							mFormEntryController.jumpToIndex(originalFormIndex);	// here we have step to end of form, then we should get back
							do{
								event = stepEventForQuestionView(false,true);
								Log.i(t,"question_view_button click: stepToPreviousEvent event:"+event);
							} while(event != FormEntryController.EVENT_QUESTION && event != FormEntryController.EVENT_BEGINNING_OF_FORM);
							if(event == FormEntryController.EVENT_BEGINNING_OF_FORM){
								Log.i(t,"question_view_button click: not show QuestionView due to no question existed !");
								// The form holds no shown question at all. The controller is
								// restored and the question view is not opened.
								mFormEntryController.jumpToIndex(originalFormIndex);	// here we have step to beginning of form, then we should get back
								return;
							}
						}

					}else if(mFormEntryModel.getQuestionPrompt(originalFormIndex).getDataType() == 17){
						// current question is a page break, move on to the next question
						do{
							event = stepEventForQuestionView(true,true);
						}while (event != FormEntryController.EVENT_QUESTION && event != FormEntryController.EVENT_END_OF_FORM);
						Log.i(t,"question_view_button click: step next due to page-break event:"+event);
					}


					// Focus changes fired while the views are swapped must not trigger answer
					// saves. The answers were already saved just above.
					bNeedToSaveOnFocusChanged = false;
					toggleSingleOrFullWidget(true,true);
					refreshCurrentView();
					bNeedToSaveOnFocusChanged = true;
					bSwitchingView = false;
				}
			});
		}
		Button controllingButton;
		// the controlling buttons are looked up from the root view
		controllingButton = (Button) layout.getRootView().findViewById(R.id.bottom_menu_controlling_button_up);
		Log.i(t, "initMenuButtons controlling_menu_button_up:" + controllingButton);

		if(controllingButton != null){
			controllingButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					animateBottomMenu(true);

				}
			});
		}


		controllingButton = (Button) layout.getRootView().findViewById(R.id.bottom_menu_controlling_button_down);
		if(controllingButton != null){
			controllingButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					animateBottomMenu(true);

				}
			});

		}
		// Whatever the mKeyId branch above did, both delete buttons end up hidden.
		btnDelete1 = (Button)layout.findViewById(R.id.delete_from_device_button_1);
		btnDelete2 = ((Button) layout.findViewById(R.id.delete_from_device_button_2));
		btnDelete1.setVisibility(View.GONE);
		btnDelete2.setVisibility(View.GONE);


		QuestionNavigation questionNavigation = (QuestionNavigation)findViewById(R.id.question_navigation) ;
		if(questionNavigation != null){
			questionNavigation.setMenuControllingButtonListener(new OnClickListener() {

				public void onClick(View v) {
					animateBottomMenu(true);

				}
			});
		}
		if(layout.findViewById(R.id.save_and_continue_in_qv_button) != null){
			((Button) layout.findViewById(R.id.save_and_continue_in_qv_button)).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if(isPressable()){

						saveAndContinue();
					}else
						Log.i(t, "save_and_continue_in_qv_button click: isPressable=false");
				}
			});
		}

		if( CommonUtils.getInstance().isHubTruck(this))
		{
			((Button) layout.findViewById(R.id.save_and_continue_in_qv_button)).setEnabled(false);
		}
		// for readonly mode, disable button
		if(isRetrieveReadOnly()){
			int buttonIds[] = {R.id.save_and_continue_in_qv_button, R.id.save_form_button, R.id.save_and_continue_button, R.id.save_and_exit_button};
			for(int i=0; i< buttonIds.length; i++){
				if(findViewById(buttonIds[i]) instanceof Button)
					((Button) layout.findViewById(buttonIds[i])).setEnabled(false);
			}
		}
	}

	/**
	 * Steps forward or backward to the next relevant index, skipping questions that are hidden
	 * on mobile and page breaks. If bMove is false, the controller goes back to the starting
	 * index and only the event at the found index is returned.
	 */
	@Override
	protected int stepEventForQuestionView(boolean bNext, boolean bMove) {


		Log.i(t,"stepEventForQuestionView");
		FormEntryModel formEntryModel = mFormEntryController.getModel();
		FormIndex finalFormIndex = formEntryModel.getFormIndex();
		FormIndex originalFormIndex = finalFormIndex;
		// Each pass moves one index. A question that is hidden on mobile or is a page break sets
		// bMoveToNext and loops again. A non-relevant index in the form loops through the
		// continue. Any other index, including one outside the form, stops the loop.
		while(true){
			boolean bMoveToNext;
			try
			{
				if (bNext) {
					// Incrementing from the beginning-of-form event starts from a controller that
					// has first been stepped onto real content, so the first question is not
					// skipped past.
					if(mFormEntryController.getModel().getEvent()==FormEntryController.EVENT_BEGINNING_OF_FORM)
						mFormEntryController.stepToNextEvent();
					finalFormIndex = mFormEntryController.getModel().getForm().incrementIndex(finalFormIndex);
				} else {
					// Likewise, when stepping backwards from end-of-form, the controller first
					// steps back once before the index is decremented.
					if(mFormEntryController.getModel().getEvent()==FormEntryController.EVENT_END_OF_FORM)
						mFormEntryController.stepToPreviousEvent();
					finalFormIndex = mFormEntryController.getModel().getForm().decrementIndex(finalFormIndex);
				}
				bMoveToNext = false;
				if (formEntryModel.getEvent(finalFormIndex) == FormEntryController.EVENT_QUESTION) {
					FormEntryPrompt question = formEntryModel.getQuestionPrompt(finalFormIndex);

					// hidden questions and page breaks are not shown, move on
					if(question.isHideInMobile() || question.getDataType() == 17){
						bMoveToNext = true;
					}
				}
				// skip indexes that are not relevant
				if(finalFormIndex.isInForm() && !mFormEntryController.getModel().isIndexRelevant(finalFormIndex))
					continue;
			}
			catch(OutOfMemoryError oom)
			{
				Log.i(t, "stepEventForQuestionView OutOfMemoryError");
				break;
			}
			catch(StackOverflowError soe)
			{
				soe.printStackTrace();
				Log.i(t, "stepEventForQuestionView StackOverflowError");
				break;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				break;
			}
			if(!bMoveToNext)
				break;
		}

		// With bMove false this works as a peek. The controller is put back on the starting index,
		// and only the event found further on is reported.
		if(!bMove)
		{
			mFormEntryController.jumpToIndex(originalFormIndex);
			return formEntryModel.getEvent(finalFormIndex);
		}

		// With bMove true the controller really lands on the found index, and the event there is
		// returned.
		return mFormEntryController.jumpToIndex(finalFormIndex);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_MENU && !mbSingleWidget){

			// The focused child is taken from the current question view, or from the full-widget
			// container when there is none.
			View currFocus = mCurrentView == null ? ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).findFocus() : mCurrentView.findFocus();
			Log.d(t, "onKeyDown currFocus:" + currFocus + (currFocus != null ?", isFocused:"+ currFocus.isFocused() :""));

			// MENU hides the popup and the keyboard when the keyboard is up. Otherwise it shows
			// the popup and brings the keyboard back, but only when a keyboard height has been
			// measured and a text field has focus.
			if(isKeyBoardVisible ){
				hideMenuPopup();
				if(currFocus != null && currFocus.isFocused() && (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView) ){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
					Log.i(t,"onKeyDown hide keyboard");
				}
			}else{
				showMenuPopup();
				if(keyboardHeight>0 && currFocus != null && currFocus.isFocused() && (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView) ){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
					Log.i(t,"onKeyDown show keyboard");
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Toggles the bottom menu between shown and hidden. While the keyboard is up in full-widget
	 * mode, the popup copy is toggled along with it and no animation is started. The animate flag
	 * only applies to the plain menu.
	 */
	private void animateBottomMenu(boolean animate) {
		Log.i(t,"animateBottomMenu isKeyBoardVisible:"+isKeyBoardVisible);

		Animation an = null;
		FormEntryBottomMenu bottomMenuButton = (FormEntryBottomMenu)findViewById(R.id.bottom_menu_container);
		bottomMenuButton.clearAnimation();

		FormEntryBottomMenu bottomMenuButtonPopup = (FormEntryBottomMenu) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_container_popup);
		bottomMenuButtonPopup.clearAnimation();

		if( isKeyBoardVisible && !mbSingleWidget){

			// The popup's current visibility decides the direction, and both menus are set to
			// match it.
			if(bottomMenuButtonPopup.isShown())		{
				bottomMenuButton.setVisibility(View.GONE);
				if(!mbSingleWidget)
					bottomMenuButtonPopup.setVisibility(View.GONE);
				an = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
			}
			else{

				bottomMenuButton.setVisibility(View.VISIBLE);
				if(!mbSingleWidget)
					bottomMenuButtonPopup.setVisibility(View.VISIBLE);
				an = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
			}
			// only need to refresh visibility of control button
			refreshControllingMenuButton(findViewById(android.R.id.content), bottomMenuButton);
			if(!mbSingleWidget)
				refreshControllingMenuButton(mBottomMenuPopUpView, bottomMenuButtonPopup);

		}else{

			if (bottomMenuButton.isShown()) {

				bottomMenuButton.setVisibility(View.GONE);
				an = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
			} else {

				bottomMenuButton.setVisibility(View.VISIBLE);
				an = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
			}
			// only need to refresh visibility of control button
			refreshControllingMenuButton(findViewById(android.R.id.content), bottomMenuButton);

			if(animate)
				bottomMenuButton.startAnimation(an);
		}

		Log.i(t,"animateBottomMenu bottomMenuButton.isShown():"+bottomMenuButton.isShown());
		Log.i(t,"animateBottomMenu bottomMenuButtonPopup.isShown():"+bottomMenuButtonPopup.isShown());
	}
	
    protected void refreshControllingMenuButton(View mainView, FormEntryBottomMenu bottomMenu) {
    	QuestionNavigation questionNavigation = (QuestionNavigation) mainView.findViewById(R.id.question_navigation);
    	RelativeLayout bottomMenuContainer = (RelativeLayout) mainView.findViewById(R.id.bottom_menu_controlling_container);
    	RelativeLayout bottomMenuContainer2 = (RelativeLayout) mainView.findViewById(R.id.bottom_menu_controlling_container2);
    	
    	if (bottomMenuContainer != null) {
    		Button menuButtonUp = (Button)mainView.findViewById(R.id.bottom_menu_controlling_button_up);
	    	Button menuButtonDown = (Button)mainView.findViewById(R.id.bottom_menu_controlling_button_down);
	    	
	    	RelativeLayout.LayoutParams params;
    	
    	// The up and down buttons are exclusive: down is shown while the menu is open, up while it
    	// is closed. The navigation listener gets the matching flag.
    	if (bottomMenu.isShown()) {    		
    		menuButtonUp.setVisibility(View.GONE);
    		menuButtonDown.setVisibility(View.VISIBLE);
    		
    		if (questionNavigation != null) {
    			questionNavigation.refreshMenuControllingButtonListener(mFormEntryModel.getEvent(), false);	
    		}
			
		} else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			menuButtonUp.setVisibility(View.VISIBLE);
			menuButtonDown.setVisibility(View.GONE);
			
			if (questionNavigation != null) {
				questionNavigation.refreshMenuControllingButtonListener(mFormEntryModel.getEvent(), true);	
			}
		}
    	
		// If the pagination (full widget) is shown, give the controlling area a grey background
		PaginationView rl = (PaginationView) mainView.findViewById(R.id.paginationview);
		
		// rl is found without a null check, so layouts containing the controlling container must
		// also contain the pagination view.
		if (rl.isShown()) {
			bottomMenuContainer.setBackgroundColor(Color.parseColor("#D9D9D9"));
			bottomMenuContainer2.setBackgroundColor(Color.parseColor("#D9D9D9"));
		} else {
			bottomMenuContainer.setBackgroundDrawable(null);
			bottomMenuContainer2.setBackgroundDrawable(null);
		}
    	}   		
	}	
	
	protected void createSaveAndExitDialog() {
		List<String> optionsList = new ArrayList<String>();

		// The menu entries depend on account checks. The first check's save-for-later and send
		// options are gated separately. The second check always offers the two send options.
		// Otherwise each option flag hides a pair of entries.
		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			if ( ! CommonUtils.getInstance().isRemoveSaveOptionFromMenu(this) ) {
				optionsList.add(getString(R.string.save_for_later));
			}
			
			if ( ! CommonUtils.getInstance().isRemoveSaveAndSendOptionFromMenu(this) ) {
				optionsList.add(getString(R.string.widget_save_and_send));
			}
			
		} else if (CommonUtils.getInstance().isHubTruck(this)) {
			optionsList.add(getString(R.string.widget_save_and_send));
			optionsList.add(getString(R.string.save_send_and_new));

		} else {
			if ( ! CommonUtils.getInstance().isRemoveSaveOptionFromMenu(this) ) {
				optionsList.add(getString(R.string.save_for_later));
				optionsList.add(getString(R.string.finalize_for_send));
			}
			
			if ( ! CommonUtils.getInstance().isRemoveSaveAndSendOptionFromMenu(this) ) {
				optionsList.add(getString(R.string.widget_save_and_send));
				optionsList.add(getString(R.string.save_send_and_new));
			}
		}
		
		final CharSequence[] items = optionsList.toArray(new CharSequence[optionsList.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.save_and_continue));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// Clicks are matched by label text rather than position, because the list length
				// varies with the account settings above.
				if (items[item].equals(getString(R.string.save_for_later))) {
					
					// save, still editable
					createSaveExitDialog(false);
				
				} else if (items[item].equals(getString(R.string.finalize_for_send))) {
					
					// save as finalized
					createSaveExitDialog(true);
					
				} else if (items[item].equals(getString(R.string.widget_save_and_send))) {
					
					// save and send then finish
					bSaveAndSendCheckUntilCurrent = false;
					showDialog(9);

				} else if (items[item].equals(getString(R.string.save_send_and_new))) {
					
					// save and send, then start a new one
					bSaveAndSendCheckUntilCurrent = false;
					// bSendAndReloadForm tells the send flow to start a new form afterwards. It is
					// set only for the send-and-new entry.
					bSendAndReloadForm = true;
					showDialog(16);
				}
			}
		});

		builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}
	
	protected void createSaveFormDialog() {
		final CharSequence[] items = {	getString(R.string.save_and_continue),
										getString(R.string.save_for_later),
										getString(R.string.finalize_for_send),
										getString(R.string.widget_save_and_send)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.save_form));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				
				if ( items[item].equals( getString(R.string.save_and_continue) ) ){
					
					saveAndContinue();

				} else if ( items[item].equals( getString(R.string.save_for_later) ) ){
					
					// save, still editable
					createSaveExitDialog(false);

				} else if ( items[item].equals( getString(R.string.finalize_for_send) ) ){
					
					// save as finalized
					createSaveExitDialog(true);

				} else {
					
					// save and send then finish
					bSaveAndSendCheckUntilCurrent = false;
					showDialog(9);
				}
			}
		});

		mAlertDialog = builder.create();
		mAlertDialog.show();
	}
	
	protected void refreshMenuButtons(View parentView) {
		Button deleteButton = (Button) parentView.findViewById(R.id.clear_answer_button);
		deleteButton.setEnabled(!mFormEntryModel.isIndexReadonly());
		
		// An answered question that doesn't allow editing can't be cleared
		if (currentPromptIsQuestion()) {
			
			FormEntryPrompt formEntryPrompt = mFormEntryModel.getQuestionPrompt();
			if (formEntryPrompt != null) {
				if (!formEntryPrompt.isAllowEdit()) {
					// Clearing is disabled only when the answer is non-null and actually holds a
					// value. An empty answer can still be cleared even if editing is not allowed.
					if (formEntryPrompt.getAnswerValue() != null && formEntryPrompt.getAnswerValue().getValue() != null) {
						parentView.findViewById(R.id.clear_answer_button).setEnabled(false);			
					}
				}
			}
		}
		
		((Button) parentView.findViewById(R.id.remember_answer_button)).setEnabled(!mFormEntryModel.isIndexReadonly());
		
		// For remember/forget button
		boolean bShowRememberButton = !mFormEntryModel.isIndexReadonly() && CommonUtils.getInstance().isRememberMode(this);
		Button rememberButton = (Button) parentView.findViewById(R.id.remember_answer_button);
		rememberButton.setText(R.string.remember_answer);
		
		if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {		
			if (isQuestionRemembered(mFormEntryModel.getFormIndex())) {
				rememberButton.setText(R.string.forget_answer);
				
			} else {
				// A question with no remembered answer shows the remember button only when the
				// current view holds a value. With no current view, the earlier visibility
				// decision stands.
				if (mCurrentView != null) {
					IAnswerData answerData = ((QuestionView) mCurrentView).getAnswer();
					if (answerData != null && answerData.getValue() != null) {
						rememberButton.setText(R.string.remember_answer);
					} else {
						bShowRememberButton = false;
					}
				}
			}
		}
		
		rememberButton.setVisibility(bShowRememberButton ? View.VISIBLE : View.GONE);	
		
		// Deleting a section is only possible for a repeatable group that is not a table group
		if (parentView.findViewById(R.id.delete_section_button) != null) {
			((Button) parentView.findViewById(R.id.delete_section_button)).setEnabled( ( !doesIndexContainRepeatableGroup(mFormEntryModel.getFormIndex()) || CommonUtils.getInstance().isTableGroup(mFormEntryModel, mFormEntryModel.getFormIndex()) ) ? false : true );	
		}
		
		// Deleting from device is not offered here
		if (parentView.findViewById(R.id.delete_from_device) != null) {
			parentView.findViewById(R.id.delete_from_device).setVisibility(View.GONE);
		}
	}

	@Override
	public void showView(View newView, FormEntryActivity.AnimationType from) {
		
		Log.i(t, "showView start mbSingleWidget:" + mbSingleWidget + ", mIndexForAction: " + mIndexForAction );
		
		// In full-widget mode the superclass only swaps the view while a navigation target is
		// pending in mIndexForAction. Single-widget mode always delegates.
		if ( (!mbSingleWidget && mIndexForAction != null) || mbSingleWidget) {
			super.showView(newView, from);	
		}
		
		boolean bShowFullWidget = CommonUtils.getInstance().isShowFullQuestion(this);
		
		FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
		refreshMenuButtons(bottomMenu);
		if (mBottomMenuPopupWindow != null) {
			FormEntryBottomMenu bottomMenuPopUp = (FormEntryBottomMenu) mBottomMenuPopupWindow.getContentView().findViewById(R.id.bottom_menu_container_popup);
			refreshMenuButtons(bottomMenuPopUp);		
		}	

		// The page and full widgets are refreshed unless single-widget mode is on together with
		// the show-full-question setting. In that case the full list is not rebuilt behind the
		// single question.
		if ((!mbSingleWidget) || (mbSingleWidget && !bShowFullWidget)) {
			refreshCurrentPage();
			refreshFullWidgets();
		}
		
		Log.i(t, "showView VERSION.SDK:" + Build.VERSION.SDK);
		// On SDK levels below 10 a no-op click listener is attached to the current view, so clicks
		// on it are consumed and do nothing. Build.VERSION.SDK is a numeric string, so
		// Integer.valueOf parses it without a format check.
		if ( Integer.valueOf(Build.VERSION.SDK).intValue() < 10 && mCurrentView != null) {
			mCurrentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i(t, "mCurrentView onClick do nothing");
			}
			});
		}
		
		setStatusTitle();
		
		// Full question view support
		boolean bTrans = CommonUtils.getInstance().isTransparencyQuestionView(this);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
		
		if (bShowFullWidget) {
			rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.single_widget_border_blue_solid_full));
			
		} else {
			if (mFormEntryModel.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM || mFormEntryModel.getEvent() == FormEntryController.EVENT_END_OF_FORM) {
				rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.single_widget_border_blue_solid));
				
			} else {		
				if (! bTrans) {
					rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.single_widget_border_blue_solid));
										
				} else {
					rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.single_widget_border_blue_transparent));
				}
			}
		}
		
		if (mFormEntryModel.getFormIndex() != null && mIndexForAction != null) {
			// The pending target counts as reached once navigation has moved past it in the swipe
			// direction. Moving RIGHT, that means the current index is at or after the target.
			// Moving LEFT, it means at or before. Only then is the target consumed.
			if ( (from == FormEntryActivity.AnimationType.RIGHT && mFormEntryModel.getFormIndex().compareTo(mIndexForAction) >= 0)
					|| (from == FormEntryActivity.AnimationType.LEFT && mFormEntryModel.getFormIndex().compareTo(mIndexForAction) <= 0) ) {
	
				// This must run before mIndexForAction is cleared, because it reads the target's
				// reference. Its result forces the full-widget rebuild below even in the
				// single-widget, show-full-question case.
				boolean bTemp = openCollapsedSectionIfNeed(mIndexForAction.getReference());
				
				Log.i(t, "showView reset mIndexForAction");
		        // Clearing the target here means later showView calls in full-widget mode no
		        // longer pass through to super.showView until a new target is set.
		        mIndexForAction = null;
		        
		        bExecuteAutoStamp = true;
		        
		        if ((!mbSingleWidget) || (mbSingleWidget && !bShowFullWidget) || bTemp) {
		        	showQuestionsInFullWidget();
		        	Log.i(t, "showView showQuestionsInFullWidget done!");
		        	
			        setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 10);
		        }
		     }
		}
		
		Log.i(t, "showView end");
    }	
	
	private void setStatusTitle() {
		TextView titleText = (TextView) findViewById(R.id.title_text);		
    	
    	// The title is truncated to fit three times the display width.
    	int totalSize = getWindowManager().getDefaultDisplay().getWidth()*3;
    	String formName = CommonUtils.getInstance().getStringByWidth(mFormName, titleText, totalSize);
		
		if (mbSingleWidget) {
			String text = formName + " > " + getString(R.string.swipe_screen_to_nav);
			titleText.setText(text);
			
		} else {
			String text = formName + " > " + getString(R.string.swipe_screen_vertically_to_nav);
			titleText.setText(text);
		}
	}
	
	protected void toggleSingleOrFullWidget(boolean showSingleWidget) {
		toggleSingleOrFullWidget(showSingleWidget, false);
	}
	
	@Override
	protected void toggleSingleOrFullWidget(boolean showSingleWidget, boolean forceRefresh) {

		// A forced refresh skips saving the score card comment and the focused answer. A normal
		// toggle keeps pending input before the views are torn down.
		if (!forceRefresh) {
			saveScoreCardComment(false);
			saveCurrentFocusAnswer(false);
		}
		
		int fullWidgetValue = showSingleWidget ? View.GONE : View.VISIBLE;
		int singleWidgetValue = showSingleWidget ? View.VISIBLE : View.GONE;

		FormIndex formIndexOfCurrentView = null;
		// Only when switching to the full list is the single question view detached. Its form
		// index is kept so the page-break path below can jump back to it. An ImageWidget is
		// cleaned up before the reference is dropped.
		if (!showSingleWidget && mCurrentView != null) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
			rl.removeView(mCurrentView);
			if (mCurrentView instanceof QuestionView) {
				IQuestionWidget questionWidget = ((QuestionView)mCurrentView).getWidgetClass();
				if (questionWidget instanceof ImageWidget) {
					((ImageWidget)questionWidget).cleanUp();
				}
				formIndexOfCurrentView = ((QuestionView)mCurrentView).getFormIndex();
			
			}
			mCurrentView = null;
		}

		findViewById(R.id.bottom_menu_container1).setVisibility(fullWidgetValue);
		findViewById(R.id.single_widget_container).setVisibility(singleWidgetValue);
		findViewById(R.id.bottom_menu_container2).setVisibility(singleWidgetValue);
		findViewById(R.id.bottom_menu_container3).setVisibility(singleWidgetValue);
		findViewById(R.id.bottom_menu_container4).setVisibility(singleWidgetValue);
		
		// mBottomMenuPopupWindow is dereferenced without a null check here, unlike in showView.
		// Toggling therefore requires the popup window to exist already.
		FormEntryBottomMenu bottomMenuPopUp = (FormEntryBottomMenu) mBottomMenuPopupWindow.getContentView().findViewById(R.id.bottom_menu_container_popup);
		bottomMenuPopUp.findViewById(R.id.bottom_menu_container1).setVisibility(fullWidgetValue);
		bottomMenuPopUp.findViewById(R.id.bottom_menu_container2).setVisibility(singleWidgetValue);
		// In the popup menu, containers 3 and 4 stay hidden in both modes. Only containers 1 and 2
		// follow the mode.
		bottomMenuPopUp.findViewById(R.id.bottom_menu_container3).setVisibility(View.GONE);
		bottomMenuPopUp.findViewById(R.id.bottom_menu_container4).setVisibility(View.GONE);

		// bChanged must be computed before mbSingleWidget is overwritten. The page-break rebuild
		// and the menu bar switch both act only on a real mode change.
		boolean bChanged = (mbSingleWidget != showSingleWidget);
		mbSingleWidget = showSingleWidget;
		setStatusTitle();
		
		if (CommonUtils.getInstance().isShowFullQuestion(this)) {
			
			Log.i(t, "toggleSingleOrFullWidget singleWidget==View.VISIBLE: " + (singleWidgetValue==View.VISIBLE) + ", bChanged: " + bChanged);
			if (singleWidgetValue==View.VISIBLE) {
				
				findViewById(R.id.required_title).setVisibility(View.GONE);
				
				LinearLayout llContent = (LinearLayout) findViewById(R.id.full_widget_container);
	
				// Entering single-widget mode drops every cached view map and child of the full
				// widget container. The full list will be rebuilt from scratch, and no stale
				// FormIndex-to-view entries survive.
				mFormIndexQuestionViewList.clear();
				mRepeatViewList.clear();
				mEndRepeatViewList.clear();
				mPageBreakList.clear();
				mFixedTableViewList.clear();
				mPODViewList.clear();
				cleanUpViews();
				mCurrentScoreCardView = null;
				// remove all current views
				llContent.removeAllViews();

			} else {
				
				findViewById(R.id.required_title).setVisibility(View.VISIBLE);

				if (mFormEntryModel != null) {
					
					FormIndex currentIndex = mFormEntryModel.getFormIndex();
					
					// Returning to the full view while standing on a page break: rebuild the page
					if (mFormEntryModel.getForm().getChild(currentIndex) instanceof QuestionDef
							&& !currentIndex.isBeginningOfFormIndex()
							&& !currentIndex.isEndOfFormIndex() 
							&& bChanged 
							&& mFormEntryModel.getQuestionPrompt().getDataType() == 17) {
						
						Log.i(t, "toggleSingleOrFullWidget Go back FormView due to auto return at page-break");
						refreshCurrentPageNotShowPage();
						showQuestionsInFullWidget();
						
						if (formIndexOfCurrentView != null) {
							mFormEntryController.jumpToIndex(formIndexOfCurrentView);
							
					        setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000, false);
						}
					}
				}
			}
		} else {
			findViewById(R.id.required_title).setVisibility(View.VISIBLE);
		}
		
		// Container 3 is hidden again after the branches above, whatever mode was chosen.
		findViewById(R.id.bottom_menu_container3).setVisibility(View.GONE);
		
		RelativeLayout bottomMenuContainer = (RelativeLayout) findViewById(R.id.bottom_menu_controlling_container);
		RelativeLayout bottomMenuContainer2 = (RelativeLayout) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_container);
		
    	// When the controlling container is absent from the layout, the menu bar mode and the
    	// footer are left unchanged.
    	if (bottomMenuContainer != null) {
    		if (showSingleWidget) {
    			bottomMenuContainer.setVisibility(View.GONE);
    			bottomMenuContainer2.setVisibility(View.GONE);
    			
    			FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
    			bottomMenu.setVisibility(View.GONE);
    			refreshControllingMenuButton(findViewById(android.R.id.content), bottomMenu);
    			
    			bottomMenuPopUp = (FormEntryBottomMenu) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_container_popup);
    			bottomMenuPopUp.setVisibility(View.GONE);
    			refreshControllingMenuButton(mBottomMenuPopUpView, bottomMenuPopUp);
    			mBottomMenuPopUpView.findViewById(R.id.form_view_footer_container).setVisibility(View.GONE);
    			
                // hide the form view footer
    			findViewById(R.id.form_view_footer_container).setVisibility(View.GONE);

    			mMenuBarMode = MenuBarMode.OFF;
    			
    			QuestionNavigation qn = (QuestionNavigation) findViewById(R.id.question_navigation);
    			qn.setVisibility(View.VISIBLE);
    			
    		} else {
    			bottomMenuContainer.setVisibility(View.VISIBLE);
    			
    			// Returning to the list collapses the bottom menu and turns the menu bar on only
    			// on a real mode change. Repeated calls in list mode leave the user's menu state
    			// alone.
    			if (bChanged && mFormEntryModel != null) {
    				FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
        			bottomMenu.setVisibility(View.GONE);
        			refreshControllingMenuButton(findViewById(android.R.id.content), bottomMenu);
        			
        			findViewById(R.id.form_view_footer_container).setVisibility(View.VISIBLE);
        			
        			mMenuBarMode = MenuBarMode.ON;
    			}
    			
    		}    		
    	}
    	
    	toggleMenuBarIcon();
    	
		Log.i(t, "toggleSingleOrFullWidget END");
    	
	}
	
	private void showFullQuestionView() {
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		RelativeLayout rn = (RelativeLayout) findViewById(R.id.question_navigation);
		rn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rn.invalidate();		
	}	
	
	@Override
	public void savingComplete(final int saveStatus) {
		Log.i(t, "savingComplete saveStatus: " + saveStatus);

		// A backup save finished: only clean up and leave
		if (bSaveInBackup && saveStatus == 500) {
			mBeenSwiped = false;
			bSaveInBackup = false;
			removeDialog(2);
			if (mCancelProgressDialog != null && mCancelProgressDialog.isShowing()) {
				removeDialog(11);
			}
			
			Log.i(t, "savingComplete saveStatus: " + saveStatus + " EXIT due to bSaveInBackup");
			
			if (mRunnableCaptureImage != null) {
				mRunnableCaptureImage.run();	
			}

			return;
		}
		
		// constrainText is cleared before super.savingComplete so that only a message set during
		// this completion is shown as a toast below.
		constrainText = null;

		super.savingComplete(saveStatus);
		mSaveToDiskTask = null;
		
		// The list is rebuilt after a save only in full-widget mode and not for the periodic
		// autosave. This avoids redrawing the list under the user on each timer tick.
		if (!mbSingleWidget && !bAutoSaveAfterNMinutes) {
			
			// Don't rebuild the full widget while printing
			if (mPrintStatus != PrintStatus.PRINTING) {
				showQuestionsInFullWidget();
			}
			
			// For status 504 the selection is restored after the rebuild.
			if (saveStatus == 504) {
				setSelectedIntactByFormIndex();
			}			
			
			if (constrainText != null && !constrainText.equals("")) {
				showCustomToast(constrainText);
				constrainText = null;
			}
			
			mCurrentView = null;
		}
		
		// The autosave flag is reset for every save that gets this far, and the timer is restarted
		// afterwards.
		bAutoSaveAfterNMinutes = false;
		
		startAutomaticSaveFormTimer();
		
		// The callback is cleared after it runs, so it fires once per registration.
		if (afterSaveCallback != null) {
		    afterSaveCallback.run();
		    afterSaveCallback = null;
        }
	}
	
	@Override
	protected void showCustomToast(String message) {
		super.showCustomToast(message);
	}
	
	@Override
	protected boolean isSwipable() {
		// Swiping is allowed only while the single widget container is actually on screen. The
		// full list scrolls vertically instead.
		if (findViewById(R.id.single_widget_container).isShown()) {
			return super.isSwipable();
		} else {
			return false;
		}
	}

	boolean bNeedToRefreshVarCountTable; 

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View flip = findViewById(R.id.flip_view);    
		if(flip==null){
			return super.onTouchEvent(event);
		}    

		if (!findViewById(R.id.single_widget_container).isShown()) {
			View flipView = findViewById(R.id.swipe_page_handle);
			if (flipView != null) {
				int[] l = new int[2];
				flipView.getLocationOnScreen(l);
				Rect rect = new Rect(l[0], l[1], l[0] + flipView.getWidth(), l[1] + flipView.getHeight());
				// Swipes are taken only inside the page handle and not while a flip animation is
				// running, so a second swipe cannot start another page change mid-animation.
				if (rect.contains((int) event.getX(), (int) event.getY()) && !bIsFlipping) {
					try {
						switch (mGestureDetector2.getGesture(event)) {
						case SWIPE_RIGHT:
							Log.i(t, "onTouchEvent SWIPE_RIGHT");
							// Pages are numbered from 1, so entry mCurrentPage-1 of the break list
							// is the start of the current page. Entry 0 is never a page of its
							// own.
							if (mCurrentPage > 1 && mPageBreakList.size() > 0) {
								mCurrentPage--;
								showPage(AnimationType.LEFT);
							}
							break;

						case SWIPE_LEFT:
							Log.i(t, "onTouchEvent SWIPE_LEFT");
							// The last page number is size-1, because the list holds one more
							// boundary than there are pages.
							if (mCurrentPage < (mPageBreakList.size() - 1)) {
								mCurrentPage++;
								showPage(AnimationType.RIGHT);
							}
							break;
						}               
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else 
					Log.i(t, "onTouchEvent exit due to flipping !");
			}
		}

		return super.onTouchEvent(event);
	}

	private void hideSoftKey() { 

		if (mCurrentView instanceof QuestionView) {
			InputMethodManager mgrInput = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgrInput.hideSoftInputFromWindow(mCurrentView.getWindowToken(), 0);
			Log.i(t, "hideSoftKey: SDK Version: " + Build.VERSION.SDK);
			hideMenuPopup();

		}
	}

	@Override
	protected void showSoftInput() {
		if( mbSingleWidget )
			super.showSoftInput();
	}

	private void hideMenuButtonsIfKeyboard() {

		RelativeLayout view = (RelativeLayout) findViewById(R.id.rl);
		if (view != null) {
			Log.i(t, "hideMenuButtonsIfKeyboard view[R.id.rl] height: " + view.getHeight());

			// A height of 0 means the layout has not been measured yet, so nothing is changed. At
			// 170 or less the keyboard is taken to cover the screen, and the bottom menu is kept
			// only in form view.
			if( view.getHeight() > 0 ) {
				if (view.getHeight() <= 170) {
					// The visibility change is posted rather than applied at once, so it runs
					// after the current layout pass.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							View v = findViewById(R.id.bottom_menu_container);
							if( !mbSingleWidget ) {
								v.setVisibility(View.VISIBLE);
								Log.i(t, "hideMenuButtonsIfKeyboard VISIBLE due to FormView");
							}
							else {
								v.setVisibility(View.GONE);
								Log.i(t, "hideMenuButtonsIfKeyboard GONE");
							}
						}
					});
				} 	                
				else {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.bottom_menu_container).setVisibility(View.VISIBLE);
							Log.i(t, "hideMenuButtonsIfKeyboard VISIBLE");
						}
					});
				}

			}
		}
	}

	/**
	 * Builds a copy of the index path with every level except the terminal one, so the result
	 * points at the enclosing group rather than the question. A terminal index yields null, which
	 * ends the recursion.
	 */
	public FormIndex stepIndexOut(FormIndex index) {
		if (index.isTerminal()) {
			return null;
		} else {
			return new FormIndex(stepIndexOut(index.getNextLevel()), index);
		}
	}

	@Override
	protected void getAllBreakPageQuestions(FormEntryController formEntryController) {
		Log.i(t, "getAllBreakPageQuestions");
		FormEntryModel formEntryModel = formEntryController.getModel();
		FormIndex currentIdx = formEntryModel.getFormIndex();

		try {
			formEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			int event;
			mPageBreakList.clear();
			// The beginning-of-form index is always the first entry, so page N spans the indices
			// after entry N-1 up to and including entry N.
			mPageBreakList.add(formEntryModel.getFormIndex());
			formEntryController.stepToNextEvent();
			while((event = formEntryModel.getEvent()) != FormEntryController.EVENT_END_OF_FORM) {
				switch (event) {
				case FormEntryController.EVENT_GROUP:
					break;
				case FormEntryController.EVENT_QUESTION:
					// data type 17 marks a page break question
					if(formEntryModel.getQuestionPrompt(formEntryModel.getFormIndex()).getDataType() == 17){
						mPageBreakList.add(formEntryModel.getFormIndex());
						FormIndex nIdx = formEntryModel.getFormIndex();
						// A page break at local index 0 with no repeat instance is the very first
						// element of the form. Dropping the beginning-of-form entry keeps that
						// break from creating an empty first page.
						if( nIdx.getLocalIndex() == 0 && nIdx.getInstanceIndex() == -1 )
							mPageBreakList.remove(0);
					}
					break;
				case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
					break;
				case FormEntryController.EVENT_REPEAT:
					break;
				}
				formEntryController.stepToNextEvent();
			}
			// The end-of-form index closes the last page. With no page breaks the list holds two
			// entries, so one page; callers treat a size above 2 as "more than one page".
			mPageBreakList.add(FormIndex.createEndOfFormIndex());
		}
		catch( OutOfMemoryError e ) {
			Log.i(t, "getAllBreakPageQuestions OutOfMemoryError");
		}
		catch( StackOverflowError e ) {
			e.printStackTrace();
			Log.i(t, "getAllBreakPageQuestions StackOverflowError");
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		// Runs even after a caught error, so the controller is always restored to the index it
		// held before the scan. This matters because the scan moves the shared controller.
		formEntryController.jumpToIndex(currentIdx);

	}

	protected  String getGroupName(FormIndex idx){

		String groupName = "";
		try {
			TreeReference treeReference = mFormEntryModel.getForm().getChildInstanceRef(idx);

			if (treeReference != null) {
				// Resolves the reference against the template path, so every instance of a repeat
				// gets the same group name. Any failure leaves the name empty.
				TreeElement element = mFormEntryModel.getForm().getInstance().getTemplatePath(treeReference);
				groupName = element.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return groupName;

	}

	public Hashtable<String, float[]> getScoreSummary() {
		// The summary is computed on first use and then cached. showQuestionsInFullWidget
		// refreshes it when scored answers change.
		if( scoreSummary == null )
			scoreSummary = scoreAnswers();
		return scoreSummary;
	}

	Hashtable<String, float[]> scoreSummary;

	@Override
	public void showQuestionsInFullWidget() {
		printStackTrace( "showQuestionsInFullWidget" );
		com.renvorio.doforms.android.utilities.ElapseTime et = new com.renvorio.doforms.android.utilities.ElapseTime("showQuestionsInFullWidget");
		Log.i(t, "showQuestionsInFullWidget mCurrentPage: " + mCurrentPage);

		if(mFormEntryController == null){
			return;
		}
		try{
			ElapseTime et1 = new ElapseTime("showQuestionsInFullWidget refreshFacingsTables");
			int countChange=0;
			Vector<TreeElement> changes = new Vector<TreeElement>();
			if(CommonConsts.IMPROVED_SPEED_MODE_FLAG ) {
				countChange = mFormEntryModel.getForm().countElementChanged( mFormEntryModel.getForm().getInstance().getRoot(), changes);
				Log.i(t, "showQuestionsInFullWidgetNew countElementChanged AFT count:"+countChange+", changes.size:"+changes.size()+", mFormIndexQuestionViewList.size:"+mFormIndexQuestionViewList.size());
				refreshFacingsTablesNew_drf();
			}
			else {
				refreshFacingsTables();
			}

			et1.end();

			ElapseTime et2 = new ElapseTime("showQuestionsInFullWidget createRepeatSectionN");
			FormLoaderTask flt = new FormLoaderTask();
			flt.setFormLoaderListener( this );
			// Rebuilding with the count table refresh also copies default media files, so newly
			// created repeat instances get their default files.
			if (bNeedToRefreshVarCountTable) {
				flt.createRepeatSectionN(mFormEntryController, false, true, null);
				copyDefaultMediaFiles( mFormEntryModel.getForm(), true);
			} else {
				flt.createRepeatSectionN(mFormEntryController , false);
			}
			et2.end();

			TreeIndexElement treeElement = new TreeIndexElement("root");
			Hashtable<String, Boolean> newGroup = new Hashtable<String, Boolean>();

			FormIndex currentIdx = mFormEntryModel.getFormIndex();
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());

			FormIndex idx = mFormEntryModel.getFormIndex();

			// The break list is rebuilt on every redraw, because repeats created just above can
			// move page boundaries.
			mPageBreakList.clear();
			ElapseTime et3 = new ElapseTime("showQuestionsInFullWidget getAllBreakPageQuestions");
			if( CommonConsts.IMPROVED_SPEED_MODE_FLAG ) {
				getAllBreakPageQuestionsNew_drf( mFormEntryController );
			}
			else
				getAllBreakPageQuestions( mFormEntryController );
			et3.end();

			emptyGroupIdx = null;
			mNewRepeatIdx.clear();
			mAddNewViewList.clear();

			//
			// Collect the question for the full width view
			//
			ElapseTime et4 = new ElapseTime("showQuestionsInFullWidget collect question");
			TreeIndexElement childElement = treeElement;
			do{

				idx = mFormEntryModel.getForm().incrementIndex(idx);

				if( CommonConsts.IMPROVED_SPEED_MODE_FLAG == true ) {
					// In speed mode only indices strictly after the previous break and up to the
					// current break are collected. For example, with mCurrentPage 2, anything at
					// or before entry 1 is skipped and anything after entry 2 ends the loop.
					if( idx.compareTo(mPageBreakList.get(mCurrentPage-1)) <= 0 ) {
						continue;
					}
					else if( idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0 ) {
						break;
					}
				}

				int eventIdx = -1;

				String groupName = getGroupName(idx);

				FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(idx);

				Boolean existingGroup = false;
				if( groupName != null && newGroup.get(groupName) != null)
				{
					existingGroup = newGroup.get(groupName).booleanValue();

				}

				eventIdx = mFormEntryModel.getEvent(idx);

				switch(eventIdx) {
				case FormEntryController.EVENT_BEGINNING_OF_FORM:
					break;
				case FormEntryController.EVENT_END_OF_FORM:
					break;
				case FormEntryController.EVENT_GROUP:
					break;
				case FormEntryController.EVENT_QUESTION:

					TreeIndexElement questionChild = new TreeIndexElement(fc.getLongText(), idx);
					if(!mFormEntryModel.getQuestionPrompt(idx).isHideInMobile())
						childElement.addChild(questionChild, true);

					break;
				case FormEntryController.EVENT_REPEAT:
					{
						TreeIndexElement newChildElement = null;
						// The first instance of a repeat creates the group node that holds all
						// instances. Later instances reuse the parent of the current node, which
						// is that group node.
						if( existingGroup == false)
						{
							newGroup.put(groupName, new Boolean(true));

							String groupLabel = groupName;
							newChildElement = new TreeIndexElement(idx.toString(), groupLabel);
							newChildElement.setTable( CommonUtils.getInstance().isTableGroup(mFormEntryModel, idx) );
							newChildElement.setUseCheckList( CommonUtils.getInstance().isUseCheckList(mFormEntryModel, idx) || CommonUtils.getInstance().isLUFacings(mFormEntryModel,  idx));

							if( CommonUtils.getInstance().isTableGroup(mFormEntryModel, idx) )
								newChildElement.setValue( idx );

							childElement.addChild(newChildElement, false);

							if( !CommonUtils.getInstance().isTableGroup(mFormEntryModel, idx) )
								mNewRepeatIdx.put( newChildElement, getAddNewFormIndex(idx) );

						}
						else
						{
							newChildElement = childElement.getParent();
						}
						// Each instance becomes the new insertion point, so the questions that
						// follow nest under this instance until the repeat's prompt closes it.
						childElement = new TreeIndexElement( groupName, idx );
						childElement.setGroupIndex(idx);
						newChildElement.addChild(childElement, true);
					}
					break;
				case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
					// Multiplicity 0 marks the prompt of a repeat with no instances yet. Only the
					// first relevant, non-table one on the current page is offered through the
					// "add new section" link.
					if (mFormEntryModel.canCreateModelIfNecessary(idx) && fc.getMultiplicity() == 0) {
						// remember the first relevant empty repeat on the current page
						if (idx.compareTo(mPageBreakList.get(mCurrentPage - 1)) > 0
								&& idx.compareTo(mPageBreakList.get(mCurrentPage)) <= 0 && emptyGroupIdx == null
								&& mFormEntryModel.isIndexRelevant(idx)
								&& !CommonUtils.getInstance().isTableGroup(mFormEntryModel, idx)) {
							emptyGroupIdx = idx;
						}
						Log.i(t, "showQuestionsInFullWidget canCreateModelIfNecessary true");
						if (!bPlaceHolder) {
							childElement.addChild(new TreeIndexElement(idx.toString(), groupName), false);
						} else {
							childElement.addChild(new TreeIndexElement(idx.toString(), groupName), false);
						}
					}
					else if (childElement != null && existingGroup) {
						// Leaving a repeat climbs from the instance node past the group node. If
						// the climb runs off the tree, insertion falls back to the root, and the
						// group is marked closed.
						childElement = childElement.getParent().getParent();
						if (childElement == null) {
							childElement = treeElement;
						}
						newGroup.put(groupName, new Boolean(false));
					}
					break;
				case FormEntryController.EVENT_REPEAT_JUNCTURE:
					break;
				default:
					break;
				}

			} while (idx.isInForm());
			et4.end();

			mFormEntryController.jumpToIndex(currentIdx);

			PaginationView listview = (PaginationView) findViewById(R.id.paginationview);
			if (mPageBreakList.size() > 2) {
				listview.setVisibility( View.VISIBLE );
				listview.setPageCount(mPageBreakList, mFormEntryModel);
				listview.setSelectedIndex( this.mCurrentPage );

				if( findViewById( R.id.paginationview_cont) != null )
					findViewById( R.id.paginationview_cont).setVisibility( View.VISIBLE );

				ScrollView sv = (ScrollView) findViewById(R.id.widget_full_view);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sv.getLayoutParams();
				params.addRule(RelativeLayout.ABOVE, R.id.form_view_footer_container);
				sv.setLayoutParams(params);

				PaginationView listvie1 = (PaginationView) mBottomMenuPopUpView.findViewById(R.id.paginationview);
				listvie1.setVisibility( View.VISIBLE );
				listvie1.setPageCount(mPageBreakList, mFormEntryModel);
				listvie1.setSelectedIndex( this.mCurrentPage );

				if( mBottomMenuPopUpView.findViewById( R.id.paginationview_cont) != null )
					mBottomMenuPopUpView.findViewById( R.id.paginationview_cont).setVisibility( View.VISIBLE );
			}
			else {
				listview.setVisibility( View.GONE );
				if( findViewById( R.id.paginationview_cont) != null ) {
					findViewById( R.id.paginationview_cont).setVisibility( View.GONE );
					mBottomMenuPopUpView.findViewById( R.id.paginationview_cont).setVisibility( View.GONE );
				}

				ScrollView sv = (ScrollView) findViewById(R.id.widget_full_view);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sv.getLayoutParams();
				// addRule with no anchor clears the ABOVE rule, so the scroll view can extend over
				// the hidden footer.
				params.addRule(RelativeLayout.ABOVE);
				sv.setLayoutParams(params);

				PaginationView listvie1 = (PaginationView) mBottomMenuPopUpView.findViewById(R.id.paginationview);
				listvie1.setVisibility( View.GONE );
				if( mBottomMenuPopUpView.findViewById( R.id.paginationview_cont) != null )
					mBottomMenuPopUpView.findViewById( R.id.paginationview_cont).setVisibility( View.GONE );
			}

			if( findViewById(R.id.page_menu) != null ) {
				if (mPageBreakList.size() > 2) {
					findViewById(R.id.page_menu).setVisibility( View.VISIBLE );
				}
				else {
					findViewById(R.id.page_menu).setVisibility( View.GONE );
				}
			}

			if( CommonConsts.IMPROVED_SPEED_MODE_FLAG ) {
				int countChange2 = this.countScoreQuestionChanged_drf(mFormEntryModel.getForm().getInstance().getRoot(), changes);
				Log.i(t, "showQuestionsInFullWidget countScore:"+countChange2);
				if (countChange2 > 0) {
					scoreSummary = scoreAnswers();
				}
			}
			else
				scoreSummary = scoreAnswers();

			refreshControllingMenuButton(findViewById(android.R.id.content), (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container));
			View contentView = mBottomMenuPopUpView;
			refreshControllingMenuButton(contentView, (FormEntryBottomMenu) contentView.findViewById(R.id.bottom_menu_container_popup));

			printTree(treeElement, 0, null);

			LinearLayout fullWidgetLL = (LinearLayout) findViewById(R.id.full_widget_container);

			boolean bShowTodoList = false;

			if (emptyGroupIdx != null) {
				// shown unless a visible view comes before the empty repeat's question view
				bShowTodoList = true;
				int ii = 0;
				while (ii < fullWidgetLL.getChildCount()) {
					View view = fullWidgetLL.getChildAt(ii);
					if( view instanceof TabletQuesionView ) {
						TabletQuesionView v = (TabletQuesionView) view;
						FormIndex fi2 = v.getFormIndex();
						if (fi2.compareTo(emptyGroupIdx) >= 0) {
							break;
						}
					}
					if( view.getVisibility() != View.VISIBLE ) {
						ii++;
						continue;
					}
					bShowTodoList = false;
					break;

				}
			}


			if( bShowTodoList ) {
				FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(emptyGroupIdx);
				findViewById(R.id.add_new_sectione_container  ).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.add_new_section )).setText(this.getString( R.string.add_new_section, fc.getLongText()) );
				((TextView) findViewById(R.id.add_new_section )).setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Adding an instance changes the form, so the view is stepped and fully
						// rebuilt.
						mFormEntryController.newRepeat(emptyGroupIdx);

						copyDefaultMediaFiles( mFormEntryModel.getForm(), true);

						showNextView();
						showQuestionsInFullWidget();
					}            		
				});

			}
			else  {
				findViewById(R.id.add_new_sectione_container  ).setVisibility(View.GONE);
			}

			LinearLayout scoreLL = (LinearLayout) findViewById(R.id.score_view_container);
			scoreLL.removeView( scoreView );
			if( CommonConsts.IMPROVED_SPEED_MODE_FLAG ) {
				// In speed mode scoreSummary may stay null when no scored answers changed and none
				// were computed before. In that case the previous scoreView is kept.
				if( scoreSummary != null )
					scoreView = createScoreView( scoreSummary );
			}
			else
				scoreView = createScoreView( scoreSummary );

			if( scoreView != null ) {
				int rightwidth = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
				int width2 = getWindowManager().getDefaultDisplay().getWidth();
				// The width is the display width minus the container's left and right padding. For
				// example, 1280 minus 16 and 16 gives 1248.
				width2 = (width2-rightwidth);

				LinearLayout.LayoutParams  parm = new LinearLayout.LayoutParams( width2, -2 );

				// The score view is attached only on the last page.
				if( mCurrentPage == this.mPageBreakList.size() -1 ) {
					scoreLL.addView(scoreView, parm);
				}

			}
			bPlaceHolder = true;

			Log.i(t, "showQuestionsInFullWidget total of view: " + fullWidgetLL.getChildCount());
			Log.i(t, "showQuestionsInFullWidget current index: " + currentIdx);
			mElp_drf.end();
			mElp_drf = new com.renvorio.doforms.android.utilities.ElapseTime("showQuestionsInFullWidget XX");

			// Restores the controller position again, because the scoring and view-building steps
			// above may have moved it.
			mFormEntryController.jumpToIndex(currentIdx);

		}
		catch( java.lang.OutOfMemoryError e ) {
			bIsFlipping = false;
			e.printStackTrace();
		}
		catch( java.lang.StackOverflowError e ) {
			bIsFlipping = false;
			e.printStackTrace();
		}
		catch( Exception e ) {
			bIsFlipping = false;
			e.printStackTrace();
		}

		//Hide loading progress bar
		findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
		removeViewIfNotOnPage();
		collectFVQuestionWidgetByFormIndex();
		et.end();

	}
	protected Hashtable<FormIndex, TabletRepeatQuesionView> mAddNewViewList = new Hashtable<FormIndex, TabletRepeatQuesionView>();
	protected Hashtable<TreeIndexElement, FormIndex> mNewRepeatIdx = new Hashtable<TreeIndexElement, FormIndex>();

	protected void showPage(AnimationType type) {
		showPage( type, true );
	}
	
	@Override
	protected void showPage(AnimationType from, boolean bSetSelected) {
		try {
			boolean forward = true;
			
			// The animations are loaded but not applied; the flip view handles the transition
			switch (from) {
			case RIGHT:
				AnimationUtils.loadAnimation(this, R.anim.push_left_in);
				AnimationUtils.loadAnimation(this, R.anim.push_left_out);
				forward = true;
				break;
			case LEFT:
				AnimationUtils.loadAnimation(this, R.anim.push_right_in);
				AnimationUtils.loadAnimation(this, R.anim.push_right_out);
				forward = false;
				break;
			default:
				AnimationUtils.loadAnimation(this, R.anim.fade_in);
				AnimationUtils.loadAnimation(this, R.anim.fade_out);
				forward = true;
				break;
			}
			
			triggerAutoStampWhenPageIsDisplayFirstTime();
			// Skipping is disallowed only while focus is cleared, so leaving the old page's fields
			// does not act as a skip.
			setAllowSkip(false);
			clearFocusAndHideKeyboard();
			setAllowSkip(true);
			// Clear Question View cache
			mFormIndexQuestionViewList.clear();
			mRepeatViewList.clear();
			mEndRepeatViewList.clear();
			mPageBreakList.clear();
			mPODViewList.clear();
			mFixedTableViewList.clear();
			mCurrentView = null;

			HorizontalScrollView mainScrollView = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
			final LinearLayout fullContainerView = (LinearLayout) findViewById(R.id.full_widget_container);
			// The flip is only used for left/right navigation and only once the flip view reports
			// ready; otherwise the fade path below renders the page.
			if (from != AnimationType.FADE
					&& CommonUtils.getInstance().isFlipViewReady()) {
				// Set while the flip runs and cleared on COMPLETED_FLIP; error handlers also clear
				// it so a failed page change cannot leave it stuck.
				bIsFlipping = true;

				Handler flip = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg != null && msg.what == FlipView.COMPLETED_FLIP) {
							bIsFlipping = false;

							Handler showprocessui=new Handler();
							showprocessui.postDelayed(new Runnable() {
								@Override
								public void run() {
									showQuestionsInFullWidget();
									findViewById(R.id.widget_full_view).invalidate();
									if (findViewById(R.id.form_view_footer_container) != null) {
										findViewById(R.id.form_view_footer_container).invalidate();
									}
									removeDialog(13);
									Log.i(t,"removeDialog PROCESSING_DIALOG A2");
								}
							}, PROCESSING_DIALOG_DELAY);
						}
					}
				};
				Log.i(t,"showDialog PROCESSING_DIALOG A2");
				showDialog(13);

				((FlipView) findViewById(R.id.flip_view)).runFlip(forward,
						flip, findViewById(R.id.form_view_container));
			}

			Log.i(t,"showDialog PROCESSING_DIALOG A1");
			startDetectANR(ANR_ELAPSED_TIME);

			cleanUpViews();
			int childCount = fullContainerView.getChildCount();

			doFormsLinearLayout il=(doFormsLinearLayout) findViewById(R.id.inside_widget_container);
			View currFocus=il.getCurrentFocus();
			Log.i(t, "showPage currFocus: "+currFocus);

			// Marked as flipping during removeAllViews so callbacks triggered by view removal can
			// tell the page is being torn down.
			bIsFlipping = true;
			Log.i(t,"showPage getChildCount: "+childCount);
			fullContainerView.removeAllViews();
			bIsFlipping = false;
			ScrollView pageSv = (ScrollView) findViewById(R.id.widget_full_view);
			pageSv.scrollTo(0, 0);
			// Without a flip, the page is rebuilt here after PROCESSING_DIALOG_DELAY; with a flip,
			// the flip handler's COMPLETED_FLIP message triggers the rebuild instead, so only one
			// path renders the page.
			if (from == AnimationType.FADE
					|| !CommonUtils.getInstance().isFlipViewReady()) {
				
				Handler showprocessui=new Handler();
				showprocessui.postDelayed(new Runnable() {

					@Override
					public void run() {
						// While printing, the container may already hold views again by the time
						// this runs, so it is emptied first to avoid duplicated questions.
						if(mPrintStatus == PrintStatus.PRINTING){
							LinearLayout fullContainerView = (LinearLayout) findViewById(R.id.full_widget_container);
							int childCount = fullContainerView.getChildCount();
							Log.i(t,"showPage 2 getChildCount: "+childCount);
							if (childCount > 0) {
								fullContainerView.removeAllViews();
							}
						}
						showQuestionsInFullWidget();		
						FormIndex currentFormIndex = mFormEntryModel.getFormIndex();
						Log.i(t,"showPage formIndex:"+currentFormIndex.getReference()+", bSetSelected:"+bSetSelected);
						// Selection is skipped at the beginning and end of the form, since neither
						// index refers to a question widget.
						if (bSetSelected &&  !currentFormIndex.isBeginningOfFormIndex() &&  !currentFormIndex.isEndOfFormIndex()) {
							boolean shouldFocus = true;
							if (currentPromptIsQuestion()) {
								FormEntryPrompt fep = mFormEntryModel
										.getQuestionPrompt();
								// Calculated questions and data type 15 are treated as read-only,
								// so they are selected without taking focus.
								boolean readonly = (fep.getDataType() == 15) || fep.isCalculate();
								shouldFocus = !readonly;
							}

							// The view cache was cleared before rebuilding, so the current view is
							// found again by walking the new widget tree for the model's index.
							if(mCurrentView==null){
								LinearLayout il=(doFormsLinearLayout) findViewById(R.id.inside_widget_container);
								View currFocus=traverseQuestionWidget(il,mFormEntryModel.getFormIndex());
								if(currFocus instanceof IFormViewQuestionWidget){
									IFormViewQuestionWidget iqw=(IFormViewQuestionWidget)currFocus;
									mCurrentView=iqw.getQuesionView();
								}
								Log.i(t, "showPage currFocus: "+currFocus+", reset mCurrentView:"+mCurrentView);
							}
							setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1001, true, shouldFocus, true);
							
						}
						showSoftInput();

						// Ends the ANR watch begun before the rebuild; if the rebuild throws
						// inside this runnable, detection is never stopped here.
						cancelANRToasts();
						cancelImmediateToast();
						stopDetectANR();
						
					}
				}, PROCESSING_DIALOG_DELAY);
			}
		} catch (OutOfMemoryError e) {
			bIsFlipping = false;
			findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
			e.printStackTrace();
		} catch (StackOverflowError e) {
			bIsFlipping = false;
			findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			bIsFlipping = false;
			findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
		}
	}
    @SuppressWarnings("unused")
    public FormEntryPrompt mFepForPrinting;

    /**
     * Rebuilds or refreshes the on-screen widgets for every child of tc, recursing into groups and
     * repeats. Views are created once and cached in the lookup tables, so later passes only update
     * answers and visibility. tab is the nesting depth handed to new views. When belowChild is not
     * null, new views are inserted at belowChild's current index, which places them just before
     * it.
     */
    protected void printTree(TreeIndexElement tc, int tab, View belowChild) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout widgetContainer = (LinearLayout) findViewById(R.id.full_widget_container);

        try {

            // The page-break checks below read mPageBreakList.get(mCurrentPage - 1) and
            // get(mCurrentPage), so with any page breaks present mCurrentPage must be at least 1
            // and less than the list size.
            for (int i = 0; i < tc.getNumChildren(); i++) {
                TreeIndexElement tc1 = tc.getChildAt(i);
                FormIndex idx = tc1.getValue();

                // While a print is in progress, only the element whose index equals
                // mFepForPrinting's index is handled; every other child is skipped. The loop stops
                // after the first match, so the rest of this level is not refreshed on that pass.
                if (mPrintStatus == PrintStatus.PRINTING) {
                    // Only action 31 takes the print path. Any other action falls through to
                    // normal rendering even while mPrintStatus is PRINTING.
                    if (mFepForPrinting.getAction() == 31) {
                        if (mFepForPrinting.getIndex().equals(idx)) {
                            Log.i(t, "printTree show zebra view for action button: " + idx.getReference());
                            final ZebraPrintView zebraPrintView = new ZebraPrintView(
                                    this,
                                    mFormEntryModel,
                                    idx,
                                    questionViewChangeListener,
                                    mInstancePath,
                                    getPaper(mFepForPrinting));
                            widgetContainer.addView(zebraPrintView, getViewPositionByFormIndex(idx));
                            // The bitmap is captured in a posted Runnable rather than directly.
                            // This gives the container a chance to lay out the view it just added
                            // before it is drawn.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                public void run() {
                                    FormEntryTabletActivity.createBitmapFromView(zebraPrintView, 0, 0);
                                }
                            });
                            break;
                        } else {
                            continue;
                        }
                    }
                }

                // skip on pagination
                if (idx != null && mPageBreakList.size() > 0) {
                    //skip if current idx is before previous page break, stop if beyond current page
                    if (idx.compareTo(mPageBreakList.get(mCurrentPage - 1)) <= 0)
                        continue;
                    // break rather than continue: the children are visited in form order, so once
                    // one index is past the current page's break, so is every later sibling.
                    if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                        break;
                }

                if (tc1.isTable()) {
                    // POD Widget (POD question)
                    if (CommonUtils.getInstance().isPOD(mFormEntryModel, idx)) {
                        // POD widgets are keyed by node name, not FormIndex, so a second node with
                        // the same name reuses the same widget.
                        if (mPODViewList.containsKey(tc1.getName())) {
                            PODWidget currentWidget = mPODViewList.get(tc1.getName());
                            currentWidget.setAnswer();
                            if (!mFormEntryController.getModel().isIndexRelevant(idx))
                                currentWidget.setVisibility(View.GONE);
                            else
                                currentWidget.setVisibility(View.VISIBLE);

                            //hide if beyond current page
                            if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                                currentWidget.setVisibility(View.GONE);
                        } else {
                            // A POD node that is not relevant creates no widget and no cache
                            // entry. It is created on a later pass once it becomes relevant.
                            if (mFormEntryController.getModel().isIndexRelevant(idx)) {
                                PODWidget currentWidget = new PODWidget(
                                        this,
                                        mFormEntryModel,
                                        idx,
                                        questionViewChangeListener,
                                        mInstancePath);
                                widgetContainer.addView(currentWidget, getViewPositionByFormIndex(idx));
                                mPODViewList.put(tc1.getName(), currentWidget);
                                //hide if beyond current page
                                if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                                    currentWidget.setVisibility(View.GONE);
                            }
                        }
                        // Fixed Table Widget
                    } else if (mFixedTableViewList.containsKey(tc1.getName())) {
                        // An existing table's answer is always refreshed. Its visibility is then
                        // decided in order: relevance and collapse state first, then the element's
                        // visible flag, then the page limit, and last the row count. Any of these
                        // steps can hide the table, but only the second can show it.
                        FixedTableQuesionView currentWidget = mFixedTableViewList
                                .get(tc1.getName());
                        currentWidget.setAnswer(tc1, mFormEntryModel);
                        if (mFormEntryController.getModel().isIndexRelevant(idx) && !isInCollapsedSection(idx.getReference())) {
                            TreeElement ele = mFormEntryModel.getForm().getInstance().resolveReference(idx.getReference());
                            Log.i(t, "printTree table/grid 1 ref:" + idx.getReference() + ", visible: " + ele.isVisible());
                            if (!ele.isVisible()) {
                                currentWidget.setVisibility(View.GONE);
                            } else {
                                currentWidget.setVisibility(View.VISIBLE);
                            }
                            currentWidget.setTableHeaderVisibility();
                            currentWidget.setRowVisible();
                        } else {
                            currentWidget.setVisibility(View.GONE);
                        }
                        //hide if beyond current page
                        if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                            currentWidget.setVisibility(View.GONE);

                        // A table with no visible rows is hidden even if every other rule would
                        // show it.
                        if (currentWidget.getVisibleRowCount() == 0) {
                            currentWidget.setVisibility(View.GONE);
                        }

                    } else {
                        TreeElement ele = mFormEntryModel.getForm().getInstance().resolveReference(idx.getReference());
                        // For a table that is not relevant or is hidden on mobile, no table view
                        // is built. Instead, a hidden place-holder keyed by the repeat template
                        // name is appended, so that repeat positioning can still find an anchor
                        // for it.
                        if (!mFormEntryController.getModel().isIndexRelevant(idx) || ele.hideInMobile) {
                            if (tc1.getGroupIndex() != null) {
                                final FormIndex id = tc1.getGroupIndex();
                                final TreeElement template = mFormEntryModel.getForm().getInstance().getTemplatePath(id.getReference());
                                if (!mRepeatViewList.containsKey(template.getName())) {
                                    TabletRepeatQuesionView rp = new TabletRepeatQuesionView(this, getString(R.string.entering_repeat_tablet, tc1.getAltValue()), tab);
                                    mRepeatViewList.put(template.getName(), rp);
                                    widgetContainer.addView(rp);
                                    rp.setVisibility(View.GONE);
                                    Log.i(t, "printTree 1 put place-holder: " + template.getName() + ", pos:" + widgetContainer.indexOfChild(rp));
                                }
                            }
                        } else {
                            int pos = 0;
                            FixedTableQuesionView newWdget = new FixedTableQuesionView(
                                    this,
                                    tc1.getAltValue(),
                                    tc1,
                                    mFormEntryModel,
                                    tc1.isUseCheckList(),
                                    tableCellClickListener,
                                    scoreCardChangeListener,
                                    questionViewChangeListener,
                                    mInstancePath);
                            // When inserting under belowChild, the table goes to whichever is
                            // earlier: its own form position or the slot just before belowChild.
                            // This keeps it inside the enclosing repeat section.
                            if (belowChild != null) {
                                int tgtPos = getViewPositionByFormIndex(idx);
                                int insertPos = widgetContainer.indexOfChild(belowChild);
                                Log.i(t, "printTree 3 get place-holder pos: " + tgtPos + " _ " + insertPos + " of " + idx.getReference());
                                if (tgtPos < insertPos)
                                    widgetContainer.addView(newWdget, tgtPos);
                                else
                                    widgetContainer.addView(newWdget, insertPos);
                            } else {
                                pos = getViewPositionByFormIndex(idx);
                                Log.i(t, "printTree 4 get nearest pos: " + pos + " of " + idx.getReference());
                                if (CommonUtils.getInstance().isLUFacings(mFormEntryModel, idx)) {
                                    widgetContainer.addView(newWdget, pos);
                                } else {
                                    widgetContainer.addView(newWdget, pos);
                                }
                            }

                            // pos stays 0 on the belowChild path, so the top padding is cleared
                            // there too, not only when the table is the first child.
                            if (pos == 0) {
                                newWdget.clearPaddingTop();
                            }
                            mFixedTableViewList.put(tc1.getName(), newWdget);

                            if (isInCollapsedSection(idx.getReference())) {
                                newWdget.setVisibility(View.GONE);
                            } else {
                                Log.i(t, "printTree table/grid 2 ref:" + idx.getReference() + ", visible: " + ele.isVisible());
                                if (!ele.isVisible()) {
                                    newWdget.setVisibility(View.GONE);
                                } else {
                                    newWdget.setVisibility(View.VISIBLE);
                                }

                                newWdget.setTableHeaderVisibility();
                                newWdget.setRowVisible();
                            }

                            //hide if beyond current page
                            if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                                newWdget.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // (Regular) Fixed form.
                    if (tc1.isLeaf()) {// leaf=question

                        // Regular form, fixed form
                        if (idx == null) {
                            if (!mRepeatViewList.containsKey(tc1.getName())) {
                                TabletRepeatQuesionView rp = new TabletRepeatQuesionView(
                                        this,
                                        getString(R.string.entering_repeat_tablet, tc1.getAltValue()), tab);

                                if (belowChild != null)
                                    widgetContainer.addView(rp, widgetContainer.indexOfChild(belowChild));
                                else
                                    widgetContainer.addView(rp);
                                mRepeatViewList.put(tc1.getName(), rp);

                                // The same header is also registered under the template name, so
                                // lookups by either name find the one view.
                                if (tc1.getGroupIndex() != null) {
                                    final FormIndex id = tc1.getGroupIndex();
                                    rp.setFormIndexForPosition(id);
                                    // put fixed item with template name
                                    final TreeElement template = mFormEntryModel.getForm().getInstance().getTemplatePath(id.getReference());
                                    mRepeatViewList.put(template.getName(), rp);
                                    Log.i(t, "printTree 2 put place-holder: " + template.getName() + ", pos:" + widgetContainer.indexOfChild(rp));
                                }
                                rp.setVisibility(View.GONE);
                            } else {
                                mRepeatViewList.get(tc1.getName()).setVisibility(View.GONE);
                            }

                            if (!mEndRepeatViewList.containsKey(tc1.getName())) {
                                TabletRepeatQuesionView rp = new TabletRepeatQuesionView(
                                        this,
                                        getString(R.string.end_of_repeatable_section, tc1.getAltValue()), tab);

                                if (belowChild != null)
                                    widgetContainer.addView(rp, widgetContainer.indexOfChild(belowChild));
                                else
                                    widgetContainer.addView(rp);
                                mEndRepeatViewList.put(tc1.getName(), rp);
                                rp.setVisibility(View.GONE);
                            } else {
                                mEndRepeatViewList.get(tc1.getName()).setVisibility(View.GONE);
                            }
                        } else {
                            // creates a view that will hold the label, a farrow
                            // to appear if the question has children, and a
                            // place-holder for the answer display
                            TabletQuesionView qv = (TabletQuesionView) getQuestionViewByIndex(idx);
                            // Only real questions get a TabletQuesionView. Other events, and
                            // prompts whose data type is 17, are not drawn here.
                            if (mFormEntryModel.getEvent(idx) == FormEntryController.EVENT_QUESTION &&
                                    mFormEntryModel.getQuestionPrompt(idx).getDataType() != 17
                                    ) {
                                if (qv == null) {
                                    // A question that is not relevant still gets a dummy view.
                                    // This holds its slot in the container order so that it can be
                                    // swapped in place when the question becomes relevant.
                                    if (mFormEntryController.getModel().isIndexRelevant(idx)) {
                                        qv = new TabletQuesionView(
                                                mFormEntryModel.getQuestionPrompt(idx), this,
                                                mInstancePath, tab, questionViewChangeListener);
                                        qv.setOnClickListener(this);
                                    } else {
                                        Log.i(t, "printTree create dummy question for non relevant " + idx + ", name: " + mFormEntryModel.getQuestionPrompt(idx).getDataName());
                                        qv = new TabletQuesionView(
                                                mFormEntryModel.getQuestionPrompt(idx), this,
                                                mInstancePath, tab, true);
                                    }

                                    if (belowChild != null)
                                        widgetContainer.addView(qv, widgetContainer.indexOfChild(belowChild));
                                    else
                                        widgetContainer.addView(qv);
                                    mFormIndexQuestionViewList.put(idx, qv);
                                } else {
                                    if (!qv.isDummy()) {
                                        // In speed mode, the answer is only pushed when it has
                                        // changed, to avoid needless widget rebinding. Score
                                        // summaries are always refreshed, because their value
                                        // depends on other answers.
                                        if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
                                            if (!(qv.getWidgetClass() instanceof ScoreSummaryWidget)) {
                                                final IAnswerData oldAnswerData = qv.getAnswer();
                                                final IAnswerData newAnswerData = mFormEntryModel.getQuestionPrompt(idx).getAnswerValue();

                                                if (!compareAnswerData(oldAnswerData, newAnswerData, false))
                                                    qv.setAnswer(mFormEntryModel.getQuestionPrompt(idx));
                                            } else {
                                                qv.setAnswer(mFormEntryModel.getQuestionPrompt(idx));
                                            }
                                        } else {
                                            qv.setAnswer(mFormEntryModel.getQuestionPrompt(idx));
                                        }

                                        // re-create the question when its read only condition has changed
                                        final TreeElement formElem = mFormEntryModel.getQuestionPrompt(idx).getTreeElement();
                                        // A change to the read-only state cannot be applied to an
                                        // existing view. The view is rebuilt at the same container
                                        // index, and the flag is cleared first so that the next
                                        // pass does not rebuild it again.
                                        if (formElem.isEnableChanged()) {
                                            Log.i(t, "isEnabled() = " + formElem.isEnabled());
                                            Log.i(t, "printTree re-create question due to read only condition change" + idx);
                                            formElem.setEnableChanged(false);
                                            final TabletQuesionView tbQuestionView = new TabletQuesionView(
                                                    mFormEntryModel.getQuestionPrompt(idx), this,
                                                    mInstancePath, tab, questionViewChangeListener);
                                            tbQuestionView.setOnClickListener(this);
                                            // Add before remove: indexOfChild(qv) must be read
                                            // while qv is still attached, or the new view would
                                            // lose its position.
                                            widgetContainer.addView(tbQuestionView, widgetContainer.indexOfChild(qv));
                                            widgetContainer.removeView(qv);
                                            this.removeQuestionViewByIndex(idx);
                                            mFormIndexQuestionViewList.put(idx, tbQuestionView);
                                            qv = tbQuestionView;
                                        }
                                    } else {
                                        //dummy question expected to be invisible
                                        //re-creating question from dummy to visible if related condition satisfied
                                        if (mFormEntryController.getModel().isIndexRelevant(idx)) {
                                            Log.i(t, "printTree re-create question from dummy " + idx);
                                            final TabletQuesionView newQuestionView = new TabletQuesionView(
                                                    mFormEntryModel.getQuestionPrompt(idx), this,
                                                    mInstancePath, tab, questionViewChangeListener);
                                            newQuestionView.setOnClickListener(this);
                                            widgetContainer.addView(newQuestionView, widgetContainer.indexOfChild(qv));
                                            widgetContainer.removeView(qv);
                                            this.removeQuestionViewByIndex(idx);
                                            mFormIndexQuestionViewList.put(idx, newQuestionView);
                                            qv = newQuestionView;
                                        }
                                    }
                                }

                                TreeReference _ref = idx.getReference();

                                // don't show question if hidden or not relevant
                                Log.i(t, "printTree ref:" + _ref + ", visible: " + mFormEntryModel.getQuestionPrompt(idx).getTreeElement().isVisible());
                                // Visibility order: not relevant, hide-in-mobile, or a collapsed
                                // section hides the view. Otherwise the element's visible flag
                                // decides. A hide-after-parse question shows only while its answer
                                // is null or has empty display text. The page limit is applied
                                // last and can hide even a visible view.
                                if (!mFormEntryController.getModel().isIndexRelevant(idx) || mFormEntryModel.getQuestionPrompt(idx).isHideInMobile() || isInCollapsedSection(idx.getReference())) {
                                    qv.setVisibility(View.GONE);
                                } else {
                                    if (!mFormEntryModel.getQuestionPrompt(idx).getTreeElement().isVisible()) {
                                        qv.setVisibility(View.GONE);
                                    } else {
                                        qv.setVisibility(View.VISIBLE);
                                        if (mFormEntryModel.getQuestionPrompt(idx).isHideAfterParse()) {
                                            IAnswerData ad = mFormEntryModel.getQuestionPrompt(idx).getAnswerValue();
                                            if (ad == null || "".equals(ad.getDisplayText())) {
                                                // empty - display

                                            } else {
                                                qv.setVisibility(View.GONE);
                                                Log.i(t, "printTree GONE formIdx:" + _ref);
                                            }
                                        }
                                    }
                                }

                                //hide if beyond current page
                                if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                                    qv.setVisibility(View.GONE);

                                // Only the very first view in the container loses its top padding,
                                // so the form starts flush with the top.
                                final View firstChild = widgetContainer.getChildAt(0);
                                if (qv != null && firstChild == qv) {
                                    qv.clearPaddingTop();
                                }
                            }
                        }
                    } else {
                        // A non-leaf with a null index is a repeat group node. Its "entering"
                        // header is created once, and then its children are drawn above the footer
                        // when one exists. This keeps instances between the header and the footer.
                        if (idx == null) {// repeat
                            // to scroll to proper place.
                            if (!mRepeatViewList.containsKey(tc1.getName())) {
                                TabletRepeatQuesionView rp = new TabletRepeatQuesionView(
                                        this,
                                        getString(R.string.entering_repeat_tablet, tc1.getAltValue()), tab);

                                if (belowChild != null)
                                    widgetContainer.addView(rp, widgetContainer.indexOfChild(belowChild));
                                else
                                    widgetContainer.addView(rp);
                                mRepeatViewList.put(tc1.getName(), rp);
                            }

                            if (mEndRepeatViewList.containsKey(tc1.getName())) {
                                View fixedView = mEndRepeatViewList.get(tc1.getName());
                                printTree(tc1, tab + 1, fixedView);
                            } else {
                                printTree(tc1, tab + 1, belowChild);
                            }

                            // Once the repeat has any instances, the header and footer are shown.
                            // This may be overridden by the relevance and collapse checks further
                            // down.
                            if (tc1.getNumChildren() > 0) {
                                if (mRepeatViewList.containsKey(tc1.getName()))
                                    mRepeatViewList.get(tc1.getName()).setVisibility(View.VISIBLE);
                                if (mEndRepeatViewList.containsKey(tc1.getName()))
                                    mEndRepeatViewList.get(tc1.getName()).setVisibility(View.VISIBLE);
                            }

                            // The footer is built as a bottom section from the caption of the
                            // index stored for its "add new" button. An earlier plain footer whose
                            // delete index is null is replaced in place, keeping its visibility
                            // and position.
                            if (!mEndRepeatViewList.containsKey(tc1.getName())) {
                                FormIndex firstEndFormIndex = mNewRepeatIdx.get(tc1);
                                TabletRepeatQuesionView rp = new TabletRepeatQuesionView(
                                        this,
                                        mFormEntryModel.getCaptionPrompt(firstEndFormIndex),
                                        mFormEntryModel.getForm().getFormKey(),
                                        null,
                                        TabletRepeatQuesionView.SectionType.BOTTOM_SECTION);

                                if (belowChild != null)
                                    widgetContainer.addView(rp, widgetContainer.indexOfChild(belowChild));
                                else
                                    widgetContainer.addView(rp);
                                mEndRepeatViewList.put(tc1.getName(), rp);
                                rp.setVisibility(View.GONE);
                            } else {
                                TabletRepeatQuesionView firstEndFixedView = mEndRepeatViewList.get(tc1.getName());
                                if (firstEndFixedView.getDeleteIndex() == null) {
                                    FormIndex firstEndFormIndex = mNewRepeatIdx.get(tc1);
                                    TabletRepeatQuesionView repeatQuesionView = new TabletRepeatQuesionView(
                                            this,
                                            mFormEntryModel.getCaptionPrompt(firstEndFormIndex),
                                            mFormEntryModel.getForm().getFormKey(),
                                            null,
                                            TabletRepeatQuesionView.SectionType.BOTTOM_SECTION);
                                    repeatQuesionView.setVisibility(firstEndFixedView.getVisibility());
                                    widgetContainer.addView(repeatQuesionView, widgetContainer.indexOfChild(firstEndFixedView));

                                    // The old footer is detached only after the replacement has
                                    // been inserted at its index, for the same ordering reason as
                                    // the question rebuild above.
                                    widgetContainer.removeView(firstEndFixedView);
                                    mEndRepeatViewList.remove(tc1.getName());
                                    mEndRepeatViewList.put(tc1.getName(), repeatQuesionView);
                                    firstEndFixedView = repeatQuesionView;
                                }
                            }

                            refreshDeleteSectionControls(tc1, mEndRepeatViewList.get(tc1.getName()));
                            refreshAddNewSectionControls(tc1, mEndRepeatViewList.get(tc1.getName()));
                            // The footer is registered under its "add new" index so the button's
                            // handler can find which section to extend.
                            if (mNewRepeatIdx.get(tc1) != null)
                                mAddNewViewList.put(mNewRepeatIdx.get(tc1), mEndRepeatViewList.get(tc1.getName()));

                            if (tc1.getNumChildren() > 0) {
                                boolean isEmpty = !isVisibleChildren(tc1);
                                QuestionView qv = getQuestionViewByIndex(tc1.getValue());
                                boolean isCollapsedSection = false;
                                boolean bIsVisible = true;
                                boolean isRelevant = true;

                                if (mNewRepeatIdx.get(tc1) != null) {
                                    FormIndex firstChildFormIndex = mNewRepeatIdx.get(tc1);
                                    Log.i(t, "printTree relevant ref: " + mNewRepeatIdx.get(tc1).getReference() + ", fi:" + (firstChildFormIndex != null ? firstChildFormIndex.getReference() + ", relevant: " + mFormEntryController.getModel().isIndexRelevant(firstChildFormIndex) : ""));
                                    // Relevance of the whole repeat is judged from its stored "add
                                    // new" index, and visibility from its first child's element.
                                    // The header and footer are hidden when either of these fails,
                                    // or when the section is collapsed and has no visible
                                    // children.
                                    isRelevant = firstChildFormIndex != null ? mFormEntryController.getModel().isIndexRelevant(firstChildFormIndex) : true;

                                    TreeElement te = null;
                                    if (tc1.getNumChildren() > 0) {
                                        FormIndex fiChild = tc1.getChildAt(0).getValue();
                                        te = mFormEntryModel.getForm().getInstance().resolveReference(fiChild.getReference());
                                        if (te != null)
                                            bIsVisible = te.isVisible();
                                    }

                                    isCollapsedSection = isInCollapsedSection(mNewRepeatIdx.get(tc1).getReference());
                                    Log.i(t, "printTree ref: " + mNewRepeatIdx.get(tc1).getReference() + ", bRelevant: " + isRelevant + ", bIsVisible: " + bIsVisible + ", bInCollapsedSection: " + isCollapsedSection);
                                }

                                if (mRepeatViewList.containsKey(tc1.getName())) {
                                    if ((isEmpty && isCollapsedSection) || !bIsVisible || !isRelevant)
                                        mRepeatViewList.get(tc1.getName()).setVisibility(View.GONE);
                                    else
                                        mRepeatViewList.get(tc1.getName()).setVisibility(View.VISIBLE);
                                }

                                if (mEndRepeatViewList.containsKey(tc1.getName())) {
                                    //when not relevant, not visible, or collapsed without visible children, should be hidden
                                    if ((isEmpty && isCollapsedSection) || !bIsVisible || !isRelevant)
                                        mEndRepeatViewList.get(tc1.getName()).setVisibility(View.GONE);
                                    else
                                        mEndRepeatViewList.get(tc1.getName()).setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // A non-leaf with an index is one repeat instance. It gets a
                            // top-section view that is refreshed on every pass, and then its
                            // children are drawn at the same depth, not one level deeper.
                            final FormIndex _fi = getAddNewFormIndex(idx);

                            TabletRepeatQuesionView qv = (TabletRepeatQuesionView) getQuestionViewByIndex(idx);

                            if (qv == null) {
                                int index = mFormEntryModel.getCaptionPrompt(idx).getMultiplicity();
                                qv = new TabletRepeatQuesionView(
                                        this,
                                        mFormEntryModel.getCaptionPrompt(idx),
                                        mFormEntryModel.getForm().getFormKey(),
                                        tc1.getGroupIndex(),
                                        TabletRepeatQuesionView.SectionType.TOP_SECTION);

                                qv.refresh(mFormEntryModel.getCaptionPrompt(idx));

                                if (belowChild != null)
                                    widgetContainer.addView(qv, widgetContainer.indexOfChild(belowChild));
                                else
                                    widgetContainer.addView(qv);

                                mFormIndexQuestionViewList.put(idx, qv);
                            } else {
                                qv.refresh(mFormEntryModel.getCaptionPrompt(idx));
                            }


                            if (!mFormEntryController.getModel().isIndexRelevant(idx))
                                qv.setVisibility(View.GONE);
                            else
                                qv.setVisibility(View.VISIBLE);


                            if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                                qv.setVisibility(View.GONE);

                            // The children are drawn before the collapse and delete controls are
                            // refreshed, so those controls see the instance's current child views.
                            printTree(tc1, tab, belowChild);

                            refreshCollapseSectionControls(tc1, qv);
                            refreshDeleteSectionControls(tc1, qv);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.i(t, "printTree Exception");
            ex.printStackTrace();
            finish();
        } catch (OutOfMemoryError e) {
            Log.i(t, "printTree OutOfMemoryError:");
            e.printStackTrace();
            finish();
        } catch (StackOverflowError e) {
            Log.i(t, "printTree StackOverflowError");
            e.printStackTrace();
            finish();
        }
        widgetContainer.invalidate();
        final View v = findViewById(R.id.widget_full_view);
        // These read-only rules run after every pass, including recursive ones, so views created
        // in this pass are disabled as well.
        if (isBayadaReadOnlyRecord()) {
            setViewGroupEnabled((ViewGroup) v, false);
        } else if (CommonUtils.getInstance().isBayadaAccount(this) &&
                (bBayadaLastSentRecord || bBayadaLastSentEditedRecord)) {
            setQuestionReadOnly((ViewGroup) v);
        }
    }
	View lastSelected=null;

	/** Makes every child of the group non-interactive; action buttons are removed. */
	public static void setViewGroupEnabled(ViewGroup vg, boolean enabled){
		int count = vg.getChildCount();
		for(int i=0;i<count;i++){
			View child = vg.getChildAt(i);
			if(child instanceof ActionWidget)
				((ActionWidget)child).removeActionButton();
			else if(child instanceof ViewGroup)
				setViewGroupEnabled((ViewGroup)child, enabled);
			else{
				child.setClickable(false);
				child.setLongClickable(false);
				child.setFocusable(false);
				if(child instanceof AutoCompleteTextView)
					((AutoCompleteTextView)child).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}
		vg.setEnabled(enabled);
	}

	/** Disables signature widgets found anywhere under the group. */
	public static void setQuestionReadOnly(ViewGroup vg){
		int count = vg.getChildCount();
		for(int i=0;i<count;i++){
			View child = vg.getChildAt(i);
			if(child instanceof SignatureWidget){
				Log.i(t,"setQuestionReadOnly SignatureWidget ");
				setViewGroupEnabled((ViewGroup)child, false);
			}else if(child instanceof ViewGroup)
				setQuestionReadOnly((ViewGroup)child);
		}
	}

	/*** Updates visibility of group views and reports whether any child is visible ***/
	private boolean isVisibleChildren(TreeIndexElement e){
		boolean ret = false;

		for(int i=0;i < e.getNumChildren(); i++){
			TreeIndexElement c = e.getChildAt(i);
			FormIndex index = c.getValue();
			boolean bVisible = false;
			boolean bRelevant = true;
			QuestionView qv = getQuestionViewByIndex(index);
			if(c.getNumChildren() > 0 && qv!=null){

				// ret is overwritten on each child that has children, so a later group that is
				// hidden can reset the result from an earlier visible group, unless the loop
				// breaks first.
				ret = isVisibleChildren(c);
				if(qv instanceof TabletRepeatQuesionView){
					// A repeat section counts as visible when it is itself collapsed and not
					// nested in another collapsed section, even if none of its children is
					// visible.
					bVisible = ((TabletRepeatQuesionView)qv).isCollapsedSection() && !isInCollapsedSection(index.getReference());
					bRelevant = mFormEntryModel.isIndexRelevant(index);
					Log.i(t,"isVisibleChildren ref: "+index.getReference()+", relevant:"+mFormEntryModel.isIndexRelevant(index));
				}
				// Stops at the first visible group, so later siblings keep whatever visibility
				// they had before and are not updated on this pass.
				if((ret || bVisible) && bRelevant){
					qv.setVisibility(View.VISIBLE);
					break;
				}
				else
					qv.setVisibility(View.GONE);

			}else if(c.getNumChildren() > 0 && index==null)
				ret = isVisibleChildren(c);
			else if(qv!=null && qv.getVisibility()==View.VISIBLE)
				return true;
			else if(qv==null && mFixedTableViewList.containsKey(c.getName())){
				// grid inside a repeat
				Log.i(t,"isVisibleChildren grid in repeat: "+c.getName());
				FixedTableQuesionView grid =mFixedTableViewList.get(c.getName()); 
				if(grid!=null && grid.getVisibility()==View.VISIBLE)
					return true;
			}


		}
		return ret;
	}

	public void hideButtonAfterClick(FormEntryPrompt prompt){
		TreeElement element = prompt.getTreeElement();
		if(!element.isHideButtonAfterClick())
			return;

		// Action 7 buttons stay shown when the route check fails or there is no internet. The
		// check is skipped for every other action.
		if(element.getAction()==7 
				&& (!checkRoute(prompt) ||!CommonUtils.getInstance().isInternetReady(this) )){
			Log.i(t,"hideButtonAfterClick not hide due to no internet/checkRoute failed "+element.getRef());
			return;
		}
		FormIndex index = prompt.getIndex();
		// The flag is set both on the field and as an attribute so that the element stays hidden
		// when it is next read back.
		element.hideInMobile = true;
		element.setAttribute(null, "hideInMobile", "true");

		TabletQuesionView tv = (TabletQuesionView) getQuestionViewByIndex(index);
		// A null view means the button sits inside a fixed table. Only the first table holding an
		// ActionWidget for the index is hidden, and it is made INVISIBLE rather than GONE.
		if(tv==null){
			Enumeration<String> enumKey = mFixedTableViewList.keys();
			while(enumKey.hasMoreElements()){
				String key = enumKey.nextElement();
				FixedTableQuesionView t_view = mFixedTableViewList.get(key);
				IFormViewQuestionWidget qw = t_view.getQuestionViewWidgetByIndex(index);
				if(qw instanceof ActionWidget){
					ActionWidget aw = (ActionWidget) qw;
					aw.setVisibility(View.INVISIBLE);
					Log.i(t,"hideButtonAfterClick hide ActionWidget in table: "+index.getReference());
					break;
				}
			}
		}else{
			tv.setVisibility(View.GONE);
			Log.i(t,"hideButtonAfterClick hide ActionWidget "+index.getReference());
		}

	}


	@Override
	public void onClick(View v) {
		Log.i(t,"onClick: "+v.toString());
		int action = -1;
		FormEntryPrompt prompt = null ;
		if(v instanceof HintImageView){
			HintImageView hiv = (HintImageView)v;

			prompt = hiv.getFormEntryPrompt();
			action = hiv.getFormEntryPrompt().getAction();
		}else if(v instanceof doFormsButton){
			doFormsButton btn = (doFormsButton)v;
			action = btn.getFormEntryPrompt().getAction();
			prompt = btn.getFormEntryPrompt();
			// A hint button also moves the form to its question before the action is dispatched.
			if(btn.getId() == R.id.hint_button){
				action = btn.getFormEntryPrompt().getAction();
				prompt = btn.getFormEntryPrompt();
				if(btn.getFormEntryPrompt() != null){
					mCurrentIndex = btn.getFormEntryPrompt().getIndex();
					mFormEntryController.jumpToIndex(btn.getFormEntryPrompt().getIndex());
				}
			}
			else if(btn.getId() == R.id.save_and_send_button){
				Log.i(t,"onClick: save_and_send_button");
				bSaveAndSendCheckUntilCurrent = true;
				if(btn.getFormEntryPrompt() != null)
					mCurrentIndex = btn.getFormEntryPrompt().getIndex();
				else
					mCurrentIndex = null;
				Log.i(t,"onClick: mCurrentIndex: "+mCurrentIndex);
				saveAndSend(false);
				return;
			}
		}else if (v instanceof Button || v instanceof ImageView) {
			// Plain buttons carry their prompt in the view tag. A null tag clears mCurrentIndex,
			// so the save checks the whole form.
			if(v.getId() == R.id.save_and_send_button){
				Log.i(t,"onClick: save_and_send_button");
				bSaveAndSendCheckUntilCurrent = true;
				if(v.getTag() != null)
					mCurrentIndex = ((FormEntryPrompt)v.getTag()).getIndex();
				else
					mCurrentIndex = null;
				Log.i(t,"onClick: mCurrentIndex: "+mCurrentIndex);
				saveAndSend(false);
				return;
			}
			if(v.getTag()!=null){
				prompt = (FormEntryPrompt)v.getTag();
				action = prompt.getAction();
			}
		}

		Log.i(t,"onClick: action = "+action);

		if(prompt != null && prompt.isRetrieve())
			processRetrieveData(prompt);
		else if(prompt != null && prompt.isShippingWidget()){
			Log.i(t,"onClick: Shipping = ");
			processShipping(prompt);
		}
		else if(action >= 0){
			currentActionPrompt = prompt;
			Log.i(t,"onClick: Question: "+prompt.getDataName()+"Value: "+ ((prompt!= null && prompt.getAnswerValue()!= null)?prompt.getAnswerValue().getDisplayText():"null") );
			hideButtonAfterClick(prompt);
			clearFocusAndHideKeyboard();

			// Action 33 is the only action that does not process destinations.
			if(action != 33)
				processSetDestinations(prompt);

			// jump to question (0) or jump to page (5)
			if(action == 0 
					|| action == 5){

				Log.i(t,"action: ACTION_JUMP_TO_QUESTION or ACTION_JUMP_TO_PAGE");
				triggerAutoStampWhenActionButtonClick();

				// While a save is in progress, the jump is deferred to afterSaveCallback so that
				// it runs on the saved state instead of racing the save.
				if(bSaving){
					final FormEntryPrompt fep = prompt;
					Log.i(t,"onClick hold on processActionJumpTo due to saving");
					afterSaveCallback = new Runnable() {

						@Override
						public void run() {
							Log.i(t,"afterSaveCallback before: "+fep.getIndex().getReference());
							mFormEntryController.jumpToIndex(fep.getIndex());
							processActionJumpTo(fep);
							Log.i(t,"afterSaveCallback after: "+mFormEntryModel.getFormIndex().getReference() );
							setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 10);
						}
					};

				}else{
					mFormEntryController.jumpToIndex(prompt.getIndex());
					processActionJumpTo(prompt);

					Log.i(t,"onClick current index: "+mFormEntryModel.getFormIndex().getReference()+" vs action index: "+prompt.getIndex().getReference());

					// The jump can land on a different question than the button's own index, so
					// the selection is moved only when the two differ.
					if(!mFormEntryModel.getFormIndex().equals(prompt.getIndex()))
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 10);
				}

			}			
			else if(action == 6){
				Log.i(t,"onClick current index: "+mFormEntryModel.getFormIndex());
				// A null reference means the model is not on a question, so the model is moved to
				// the button before the save path reads it.
				if(mFormEntryModel.getFormIndex().getReference() == null)
					mFormEntryController.jumpToIndex(prompt.getIndex());
				triggerAutoStampWhenActionButtonClick();
				Log.i(t,"onClick ACTION_SAVE_AND_SEND bTriggerLocationAutoStamp: "+bTriggerLocationAutoStamp);
				mTriggerLocationAutoStampForAction = 6;
				mCurrentIndex = prompt.getIndex();
				// When a location auto-stamp was triggered, the save is not started here.
				// mTriggerLocationAutoStampForAction records which action to resume once the stamp
				// completes.
				if(!bTriggerLocationAutoStamp){
					bSaveAndSendCheckUntilCurrent = true;
					mNeedCheckForUpdates = prompt.isCheckForUpdates();
					mIgnoreRequiredQuestions = prompt.isIgnoreRequiredForward();
					saveAndSend(false); 
				}
			}
			else if(action == 9){
				triggerAutoStampWhenActionButtonClick();
				// The answer is read again from the model rather than from the prompt held by the
				// button, so that any value set in the meantime is seen.
				FormEntryPrompt prompt_ = mFormEntryModel.getQuestionPrompt(prompt.getIndex());
				IAnswerData ans = prompt_.getAnswerValue();
				Log.i(t,"onClick action's ans:"+((ans == null)?"null":ans.getDisplayText()));
				Log.i(t,"onClick ACTION_SEND_AND_RELOAD_FORM bTriggerLocationAutoStamp: "+bTriggerLocationAutoStamp);
				mTriggerLocationAutoStampForAction = 9;
				mCurrentIndex = prompt.getIndex();
				mSendValues = prompt.getActionParamSendValues();
				if(!bTriggerLocationAutoStamp){
					bSaveAndSendCheckUntilCurrent = true;
					bSendAndReloadForm = true;
					mNeedCheckForUpdates = prompt.isCheckForUpdates();
					mIgnoreRequiredQuestions = prompt.isIgnoreRequiredForward();
					saveAndSend(false);
				}
			}
			else if(action == 13){
				triggerAutoStampWhenActionButtonClick();
				Log.i(t,"onClick ACTION_SAVE_AND_LOAD_SELECTED_FORM bTriggerLocationAutoStamp: "+bTriggerLocationAutoStamp);
				mTriggerLocationAutoStampForAction = 13;
				mCurrentIndex = prompt.getIndex();
				mSendValues = prompt.getActionParamSendValues();
				if(!bTriggerLocationAutoStamp){
					bSaveAndSendCheckUntilCurrent = true;
					bSendAndReloadSelectedForm = true;
					mNeedCheckForUpdates = prompt.isCheckForUpdates();
					mIgnoreRequiredQuestions = prompt.isIgnoreRequiredForward();
					saveAndLoadOtherForm(prompt);
				}
			}		else if(action == 20) {//proof of delivery
				mCurrentIndex = prompt.getIndex();
				processPODDelivery(prompt);
				showQuestionsInFullWidget();

			} 			else if(action == 21){
				triggerAutoStampWhenActionButtonClick();
				Log.i(t,"onClick ACTION_SAVE_AS_COMPLETED bTriggerLocationAutoStamp: "+bTriggerLocationAutoStamp+"  isIgnoreRequiredForward:"+prompt.isIgnoreRequiredForward());
				mTriggerLocationAutoStampForAction = 21;
				mCurrentIndex = prompt.getIndex();
				mIgnoreRequiredQuestions = prompt.isIgnoreRequiredForward();
				bSaveAndSendCheckUntilCurrent = true;
				mSaveWithStatus = true;
				if(!bTriggerLocationAutoStamp)
					saveAsCompleted(); 
			}
			else{
				processActionEvent(prompt);
			}
		}else{// select the question holding the clicked view
			setSelectedIntactByView(v);
		}
	}

	/** POD (proof of delivery) */
	protected View findPODWidgetByFormIndex(ViewGroup oInsideView,FormIndex mFormIndex){

		// A null root means the search starts from the inside widget container.
		if(oInsideView==null)
			oInsideView = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
		View v = null;
		try{

			for(int i =0;i<oInsideView.getChildCount();i++){
				View child = oInsideView.getChildAt(i);
				if(child instanceof IFormViewQuestionWidget  ){
					IFormViewQuestionWidget e = (IFormViewQuestionWidget)child;
					// Caption views share the FormIndex of their question and are skipped, so that
					// only the answer widget matches.
					if(e.getQuesionView()!=null && !e.getQuesionView().isCaption() && 
							e.getQuesionView().getFormIndex().equals(mFormIndex)){
						Log.i(t,"findPODWidgetByFormIndex e.getQuesionView(): "+e.getQuesionView()+", child: "+child);
						v = child;
						break;
					}

				}else if(child instanceof PODWidget){
					PODWidget pod = (PODWidget)child;
					v = findPODWidgetByFormIndex( (ViewGroup)child,mFormIndex);
					if(v!=null){
						v = pod;
						break;
					}

				}else if(child instanceof ViewGroup){
					v = findPODWidgetByFormIndex((ViewGroup)child,mFormIndex);
					if(v!=null)
						break;
				}
			}
		}catch(Error e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return v;
	}
	protected void processPODDelivery(FormEntryPrompt prompt){

		// A null result is not handled, so a POD action with no matching widget throws here.
		PODWidget v =(PODWidget) findPODWidgetByFormIndex(null,prompt.getIndex()); 
		v.processDelivery(prompt);

	}

	@Override
	public void processScannedResultForPOD(QuestionView tqv, Object source) {
		if(source!= null ){
			PODWidget pod = (PODWidget) tqv;
			FormEntryPrompt fep = pod.findMatchItem(source.toString());
			if(fep != null){
				mCurrentIndex = fep.getIndex();
				pod.processDelivery(fep);
			}
			else{
				pod.setNotFoundID(source.toString());
				// Dialog 21 is shown when the scanned value matches no item; the unmatched value
				// is stored first so that the dialog can use it.
				showDialog(21);
			}
		}
	}

	public void setCurrentView(View v){
		this.mCurrentView = v;
	}

	@Override
	protected boolean refreshCurrentPage() {
		// determine page...by location...
		getAllBreakPageQuestions(mFormEntryController);
		boolean bUpdatePage = false;
		FormIndex mIndex = mFormEntryModel.getFormIndex();
		// Page i covers indexes strictly after break i-1 up to and including break i. For example,
		// with breaks [b0, b1, b2], an index greater than b0 and at most b1 is page 1. A list with
		// fewer than two entries finds no page.
		for(int i= 1;i < mPageBreakList.size();i++){
			if(mIndex != null && mIndex.compareTo(mPageBreakList.get(i-1))>0 && mIndex.compareTo(mPageBreakList.get(i))<=0){
				if(i!=mCurrentPage){
					// refresh with fade in/out effect.... 
					mCurrentPage = i;
					showPage(AnimationType.FADE);
					bUpdatePage = true;
				}
				break;
			}
		}
		// Runs after the page-break scan: the beginning-of-form index falls in no page range, so
		// it is forced back to page 1 here. This dereferences mIndex, so a null current index
		// throws here, although the loop above tolerates it.
		if(mIndex.isBeginningOfFormIndex() && mCurrentPage!=1){
			// refresh with fade in/out effect.... 
			mCurrentPage = 1;
			showPage(AnimationType.FADE);
			bUpdatePage=true;
		}
		return bUpdatePage;
	}
	@Override
	protected void refreshFullWidgets(){
		FormIndex mIndex = mFormEntryModel.getFormIndex();
		IFormElement fe = mFormEntryModel.getForm().getChild(mIndex);
		if(fe instanceof QuestionDef && !mIndex.isBeginningOfFormIndex() && !mIndex.isEndOfFormIndex() ){
			// In full mode, only questions that are not action buttons (action < 0) are
			// reselected, so clicking a button does not move the selection away from it.
			if(mbSingleWidget || mFormEntryModel.getQuestionPrompt(mIndex).getAction()<0)
				setSelectedIntactByFormIndex(mIndex,1000);

		}
	}
	@Override
	protected void setSelectedIntactByFormIndex(){
		FormIndex mIndex = mFormEntryModel.getFormIndex();
		Log.i(t, "setSelectedIntactByFormIndex ref:"+mIndex.getReference());
		IFormElement fe = mFormEntryModel.getForm().getChild(mIndex);
		if(fe instanceof QuestionDef && !mIndex.isBeginningOfFormIndex() && !mIndex.isEndOfFormIndex()){
			// The change listener is muted during a programmatic selection so that it does not
			// react as if the user had changed the question.
			questionViewChangeListener.setEnable(false);
			setSelectedIntactByFormIndex(mIndex,1000);
			questionViewChangeListener.setEnable(true);
		}
	}
	
	private void setSelectedIntactByView(View v){
		// The Hashtable enumeration order is unspecified. If several views contain v, which one is
		// hit is arbitrary.
		Enumeration<FormIndex> keys  = mFormIndexQuestionViewList.keys();
		FormIndex hitIndex = null;
		while(keys.hasMoreElements()){
			FormIndex key = keys.nextElement();
			if(mFormIndexQuestionViewList.get(key) instanceof TabletQuesionView 
					&& ((TabletQuesionView)mFormIndexQuestionViewList.get(key)).containsQuestionIntact(v)){
				hitIndex = key;
				break;
			}
		}
		if(hitIndex!= null){
			Log.i(t,"contains intact !!!! ");
			mFormEntryController.jumpToIndex(hitIndex);
			clearFocusAndHideKeyboard();
			toggleSingleOrFullWidget( true);
			refreshCurrentView();
		}
		// Only one view is marked selected at a time. The previous view is cleared only when the
		// selection changes.
		if(v!= lastSelected){
			v.setSelected(true);
			if(lastSelected!=null)
				lastSelected.setSelected(false);
			lastSelected = v;
		}
	}

	private void processActionMoveNext(FormIndex nextIndex){

		Log.d(t,"processActionMoveNext: "+nextIndex);

		if (mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM) {

			FormIndex curIndex = mFormEntryModel.getFormIndex();
			Log.d(t,"processActionMoveNext: Current Index: "+curIndex+"mbSingleWidget = "+mbSingleWidget);
			
			// Moving backward saves the current answer in single-widget mode first. If the save
			// fails, the move is abandoned and the page is refreshed instead.
			if(currentPromptIsQuestion() && nextIndex.compareTo(curIndex) < 0 ){
				mbSingleWidget = true;
				if (!saveCurrentAnswer(true) ){
					mbSingleWidget = false;
					refreshCurrentPage();
					refreshFullWidgets();
					return;
				}
				mbSingleWidget = false;
			}

			// A target ahead of the current index is jumped to directly. An equal or earlier
			// target only advances to the next non-group event.
			if(nextIndex.compareTo(curIndex)>0){
				mFormEntryController.jumpToIndex(nextIndex);
				refreshCurrentView();
				toggleSingleOrFullWidget(false);
			}
			else{
				Log.d(t,"formIndex.compareTo(curIndex): "+nextIndex.compareTo(curIndex));
				getNextNotGroupEvent();
				refreshCurrentPage();
				refreshFullWidgets();
			}
		}

	}
	
	/**
	 * Sums getTop() along the parent chain until parent is reached. For example, a view at top 20
	 * inside a layout at top 100 under parent gives 120. If parent is not an ancestor, the sum
	 * runs to the root.
	 */
	private int getTopYForQuestionView(View parent,View fromView){
		int h =0;
		if(fromView!=null)
			h=  fromView.getTop();
		if(fromView!=null && fromView.getParent()!= parent)
			h+= getTopYForQuestionView(parent,(View)fromView.getParent());
		return h;
	}

	private int getLeftXForQuestionView(View parent,View fromView){
		int h =0;
		if(fromView!=null)
			h=  fromView.getLeft();
		if(fromView!=null && fromView.getParent()!= parent)
			h+= getLeftXForQuestionView(parent,(View)fromView.getParent());
		Log.i(t,"getLeftXForQuestionView ret:"+h);
		return h;
	}

	@Override
	public void setAllowSkip(boolean bAllowSkip) {
		// The stored flag is the inverse of the allow-skip value: true means a skip is running, so
		// skipping is not allowed.
		this.bIsSkipRunning = !bAllowSkip;
	}

	public boolean isAllowSkip() {
		Log.i(t,"isAllowSkip :"+!bIsSkipRunning);
		return !bIsSkipRunning;
	}
	Vector<TreeReference> mTreeElementChanged = new Vector<TreeReference>();
	
	/**
	 * Get FormIndex for skip.
	 * @param p the prompt holding the skip action
	 * @return the index to skip to, or null
	 */
	public FormIndex getIndexForSkip(FormEntryPrompt p) {
		Log.i(t, "getIndexForSkip START ref" + p.getIndex().getReference());
		
		FormIndex fi = null;
		if(p.isSkipable() == true)
		{
			int action = p.getAction();
			Log.i(t, "getIndexForSkip action: " + action + 
					  " action param " + p.getActionParam());
			
			// Only action 0 resolves a target; any other action returns null.
			if(action == 0) //ACTION JUMP TO 
			{
				String iRef = p.getActionParam();
				// A conditional jump takes its target from the jump-to-if data name in place of
				// the action parameter.
				if(p.isJumpToIf() == true)
					iRef = p.getJumpToIfDataName();
				
				if(iRef != null && iRef.equals("End Of Form")) {
					Log.i(t, "getIndexForSkip [End Of Form]");
					fi = FormIndex.createEndOfFormIndex();
				} else if(iRef != null && iRef.equals("End Of Group"))
				{
					Log.i(t, "getIndexForSkip [End Of Group]");
					fi = getEndOfGroupIndex(p.getIndex());
				} else {
					fi = getIndexByDataName(iRef, p.getIndex());
				}
			}
		}
		Log.i(t, "getIndexForSkip END ret ref:" + 
					(fi == null ? null : fi.getReference()));
		
		return fi;
	}
	
	public FormIndex getEndOfGroupIndex(FormIndex formIndex) {
		Log.i(t, "getEndOfGroupIndex: formIndex.ref: " + formIndex.getReference());
		
		FormIndex endOfGroupIndex = null;
		FormIndex savedIndex = mFormEntryModel.getFormIndex();
		
		
		try
		{
			mFormEntryController.jumpToIndex(formIndex);
			FormIndex jumpToIndex = mFormEntryModel.getFormIndex();
			
			do 
			{				
				jumpToIndex = mFormEntryModel.getForm().incrementIndex(jumpToIndex);
				if(mFormEntryModel.getEvent(jumpToIndex) == 4)
				{
					FormEntryPrompt p = mFormEntryModel.getQuestionPrompt(jumpToIndex);
					
					Log.i(t, "getEndOfGroupIndex: " + jumpToIndex.getReference() + ", hide in mobile:" + p.isHideInMobile());
					
					if(p.isHideInMobile() == false)
					{
						if(mFormEntryModel.isIndexRelevant(jumpToIndex) == true)
						{
							// Each later relevant question that is not hidden on mobile overwrites
							// the result, so the last visible question before the group ends is
							// returned.
							endOfGroupIndex = jumpToIndex;
						}
					}
				}
				else if(mFormEntryModel.getEvent(jumpToIndex) == 2)
				{
					Log.i(t, "getEndOfGroupIndex: EVENT_PROMPT_NEW_REPEAT: " + jumpToIndex.getReference());
					// A new-repeat prompt whose last name part matches the parent group of the
					// start index marks the end of that group, so the walk stops there; otherwise
					// it continues until the index leaves the form.
					if(jumpToIndex.getReference().genericize().getNameLast().equals(formIndex.getReference().getParentRef().genericize().getNameLast())) {
						Log.i(t, "getEndOfGroupIndex end of group:" + jumpToIndex.getReference());
						break;
					}
				}
				
				if(jumpToIndex.isInForm() == false)
					break;
					
			} while(true);
		} catch (OutOfMemoryError e) {
			Log.i(t, "getEndOfGroupIndex OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(t, "getEndOfGroupIndex StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		//restore old index
		mFormEntryController.jumpToIndex(savedIndex);
		
		// When no later visible question was found the result equals the start index, which is
		// reported as null so callers do not jump onto the prompt they started from.
		if(formIndex.equals(endOfGroupIndex))
		{
			endOfGroupIndex = null;
			Log.i(t, "getEndOfGroupIndex: ret=null due to not found");
		}
		
		Log.i(t, "getEndOfGroupIndex: ret:" + (endOfGroupIndex == null ? null : endOfGroupIndex.getReference()));
		return endOfGroupIndex;
	}
	
	/**
	 * Process skip action. The method should be called after jumping to
	 * formIndex of corresponding QuestionPrompt object.
	 * @param p the prompt holding the skip action
	 */
	public void processSkipAction(FormEntryPrompt p) {
		Log.i(t, "processSkipAction START");
		
		if(p.isSkipable() == true)
		{
			int action = p.getAction();
			if(action == 0)
			{
				Log.i(t, "processSkipAction action: " + action + 
						  " action param " + p.getActionParam());
				
				String iRef = p.getActionParam();
				if(p.isJumpToIf() == true)
					iRef = p.getJumpToIfDataName();
				
				if(iRef != null && iRef.equals("End Of Form"))
				{
					Log.i(t, "processSkipAction [End Of Form]");
					
					mIndexForAction = FormIndex.createEndOfFormIndex();
					mFormEntryController.jumpToIndex(mIndexForAction);
					showView(createView(1), FormEntryActivity.AnimationType.RIGHT);
				} else if(iRef != null && iRef.equals("End Of Group"))
				{
					Log.i(t, "processSkipAction [End Of Group]");
					
					mIndexForAction = getEndOfGroupIndex(p.getIndex());
					if(mIndexForAction != null) {
						mFormEntryController.jumpToIndex(mIndexForAction);
						showView(createView(mFormEntryModel.getEvent(mIndexForAction)), FormEntryActivity.AnimationType.RIGHT);
					}
				} else {
					processActionJumpTo(p);
					
					// In single-widget mode processActionJumpTo alone handles the move; the
					// page-level selection below applies only when several questions share a page.
					if(mbSingleWidget == false)
					{
						mIndexForSkip = getIndexByDataName(iRef, p.getIndex());
						if(mIndexForSkip != null) {
							
							//REPEAT/TABLE
							if(mFormEntryModel.getEvent(mIndexForSkip) == 16)
							{
								Log.i(t, "processSkipAction REPEAT/TABLE");
								
								mFormEntryController.jumpToIndex(mIndexForSkip);
								
								if(CommonUtils.getInstance().isTableGroup(mFormEntryModel, mIndexForSkip) == true)
									findAndMoveToNextIndex(true);
								else
									findAndMoveToNextIndex(false);
							}
						}
						// A page rebuild happens only when the new index is off the current page;
						// otherwise the matching view is just selected.
						if(isFormIndexInCurrentPage(mFormEntryModel.getFormIndex()) == false)
							refreshCurrentPage();
						else
							setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 10);
					}
					Log.i(t, "processSkipAction current index: " + mFormEntryModel.getFormIndex()
							+ ", ref:" + mFormEntryModel.getFormIndex().getReference());
				}
			} else {
				Log.i(t, "processSkipAction action: " + action);
			}
		}
		//LAST ACTION: setAllowSkip(true);
		setAllowSkip(true);
		Log.i(t, "processSkipAction END");
	}
	
	protected void triggerJumpToAtStartup() {
		
		ElapseTime elapsedTime = new ElapseTime("triggerJumpToAtStartup");
		FormEntryModel fem = mFormEntryController.getModel();
		FormIndex savedIdx = fem.getFormIndex();
		
		//jump to end of form
		mFormEntryController.jumpToIndex(FormIndex.createEndOfFormIndex());
		FormIndex jumpToIdx = fem.getFormIndex();
		
		//do jump to fields
		boolean bExitedDueToException = true;
		try
		{
			do 
			{
					
				FormDef.IncrementCondition cond = new FormDef.IncrementCondition() {
						
					@Override
					public boolean passed(Vector indexes, Vector refStack, Vector multiSelectionStack, FormDef formDef) {
						boolean bPassed = false;
							
						int lastElement = indexes.size() - 1;
						if(lastElement == -1 || multiSelectionStack.elementAt(lastElement) instanceof QuestionDef)
						{
							if(lastElement >= 0)
							{
								TreeReference tr = formDef.getChildInstanceRef(multiSelectionStack, refStack);
								String skipCond = formDef.getInstance().getTemplatePath(tr).getSkipCond();
								if(skipCond != null && !skipCond.equals("")) {
									bPassed = true;
									Log.i(t, "triggerJumpToAtStartup " + tr + ", skipCond: " + skipCond);
								}
							}
						}
						return bPassed;
					}
				};
				// The walk runs backward from the end of the form and the condition matches only
				// question nodes whose template carries a non-empty skip condition, so the first
				// hit is the last skippable question in the form.
				jumpToIdx = fem.getForm().decrementIndexByCondition(jumpToIdx, cond);
				
				if(fem.getEvent(jumpToIdx) == 4)
				{
					FormEntryPrompt p = mFormEntryController.getModel().getQuestionPrompt(jumpToIdx);
					
					if(mFormEntryController.getModel().isIndexRelevant(jumpToIdx) == true && p.isSkipable() == true) 
					{
						mFormEntryController.jumpToIndex(jumpToIdx);
						// processSkipAction may clear this flag when its destination is missing;
						// if it stays set, the jump is treated as done and the saved index is not
						// restored.
						bJumpToAtStartUpExistedDestination = true;
						processSkipAction(p);
						if(bJumpToAtStartUpExistedDestination == true)
							bExitedDueToException = false;
						bJumpToAtStartUpExistedDestination = false;
						break;
					}
				}
				
				if(jumpToIdx.isInForm() == false)
					break;
					
			} while(true);
		} catch (OutOfMemoryError e) {
			Log.i(t, "triggerJumpToAtStartup OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(t, "triggerJumpToAtStartup StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		//restore old index
		if(bExitedDueToException == true) 
		{
			mFormEntryController.jumpToIndex(savedIdx);
			if(isFormIndexInCurrentPage(fem.getFormIndex()) == false)
				refreshCurrentPage();
			else
				setSelectedIntactByFormIndex(fem.getFormIndex(), 10);
		}
		Log.i(t, "triggerJumpToAtStartup end at:" + 
				mFormEntryController.getModel().getFormIndex().getReference());
		elapsedTime.end();
	}
	
	protected void triggerJumpToOnSaving(boolean bScrollTo) {
		Log.i(t, "triggerJumpToOnSaving mTreeElementChanged.size():" + mTreeElementChanged.size());
		
		if(mFormEntryController == null) {
			Log.i(t, "triggerJumpToOnSaving Exited due to mFormEntryController == null");
			return;
		}
		
		FormEntryModel fem = mFormEntryController.getModel();
		
		// No jump processing happens while a save is under way.
		if(bSaving) {
			Log.i(t, "triggerJumpToOnSaving return due to saving");
			return;
		}
		
		FormIndex savedIdx = fem.getFormIndex();
		
		//jump to end of form
		mFormEntryController.jumpToIndex(FormIndex.createEndOfFormIndex());
		FormIndex jumpToIdx = fem.getFormIndex();
		
		//do jump to fields
		boolean bExitedDueToException = true;
		
		try
		{
			do {
				FormDef.IncrementCondition cond = new FormDef.IncrementCondition() {
							
					@Override
					public boolean passed(Vector indexes, Vector refStack, Vector multiSelectionStack, FormDef formDef) {
						boolean bPassed = false;
						
						int lastElement = indexes.size() - 1; 
						if(lastElement == -1 || multiSelectionStack.elementAt(lastElement) instanceof QuestionDef)
						{
							if(lastElement >= 0)
							{
								TreeReference tr = formDef.getChildInstanceRef(multiSelectionStack, refStack);
								//If element changed right now, re-evaluate skip condition
								if(mTreeElementChanged.contains(tr)) { 
									String skipCond = formDef.getInstance().resolveReference(tr).getSkipCond();
									if(skipCond != null && !skipCond.equals("")){  
										bPassed = true;
										Log.i(t, "triggerJumpToOnSaving " + tr + ", skipCond: " + skipCond);
									}
								}
							}
						}
						return bPassed;
					}
				};
				jumpToIdx = fem.getForm().decrementIndexByCondition(jumpToIdx, cond);
				
				if(fem.getEvent(jumpToIdx) == 4)
				{
					FormEntryPrompt p = mFormEntryController.getModel().getQuestionPrompt(jumpToIdx);
					
					if(mFormEntryController.getModel().isIndexRelevant(jumpToIdx) == true && p.isSkipable() == true) {
						mFormEntryController.jumpToIndex(jumpToIdx);
						bJumpToAtStartUpExistedDestination = true;
						
						// The allow-skip flag is dropped before running the skip and raised again
						// after, so a skip triggered while this one runs does not start a second
						// pass; processSkipAction also raises it as its last step.
						if(isAllowSkip() == true) {
							setAllowSkip(false);
							
							final boolean bRunSkip = bSwitchingView == false ? true : false;
							final FormEntryPrompt fEp = p;
							
							if(bSaving == false) {
								final FormIndex currentIdx = currentPromptIsQuestion() == true ? 
										fem.getQuestionPrompt().getIndex() : null;
								
								FormIndex skipIdx = getIndexForSkip(fEp);
								Log.i(t, "triggerJumpToOnSaving " +  "AFTER 100 milisecs, bSaving: " + bSaving +
										", skipIdx: " + (skipIdx == null ? "null" : skipIdx.getReference()) + 
										", currentIdx: " + (currentIdx == null ? "null" : currentIdx.getReference()) +
										", bRunSkip: " + bRunSkip
										);
								// The skip only runs when not switching views, a target exists and
								// it differs from the current question, so a prompt that already
								// points at where the user stands does not jump or redraw.
								if(bRunSkip == true && skipIdx != null && skipIdx.equals(currentIdx) == false) {
									//RETURN ORIGINAL INDEX
									mFormEntryController.jumpToIndex(fEp.getIndex());
									
									//Run skip process
									startDetectANR(ANR_ELAPSED_TIME);
									processSkipAction(fEp);
									cancelANRToasts();
									stopDetectANR();
								}
							}
						
							//LAST ACTION IS TO SET setAllowSkip(true);
							setAllowSkip(true);
						}
						
						if(bJumpToAtStartUpExistedDestination == true) {
							bExitedDueToException = false;
							break;
						}
					}
				}
				
				if(jumpToIdx.isInForm() == false)
					break;
					
			} while(true);
		} catch (OutOfMemoryError e) {
			Log.i(t, "triggerJumpToOnSaving OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(t, "triggerJumpToOnSaving StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		//REVERT&CLEAR STATUS
		fem.getForm().countElementChanged(fem.getForm().getInstance().getRoot(), new Vector<TreeReference>());
		mTreeElementChanged.clear();
		bJumpToAtStartUpExistedDestination = false;
		
		//restore old index
		if(bExitedDueToException == true && bScrollTo == true) {
			mFormEntryController.jumpToIndex(savedIdx);
			// When the current question view already shows the saved index it is not selected
			// again, which avoids needless redraws after typing.
			if(isFormIndexInCurrentPage(fem.getFormIndex()) == false)
				refreshCurrentPage();
			else if(mCurrentView instanceof QuestionView)
			{
				if(savedIdx.equals(((QuestionView)mCurrentView).getFormIndex()) == false) {
					setSelectedIntactByFormIndex(fem.getFormIndex(), 10);
				}
			} else 
				setSelectedIntactByFormIndex(fem.getFormIndex(), 10);
		}
		Log.i(t, "triggerJumpToOnSaving end at:" + fem.getFormIndex().getReference());
	}
	
	/**
	 * Marks the given view as selected and deselects the previous one.
	 * @param v the view to select
	 */
	private void changeSelectedWidget(View v) {
		Log.i(t, "changeSelectedWidget v: " + v + ", bIsNextAction:" + bIsNextAction);
		
		if(!mbSingleWidget) {
			// Re-selecting the same view does nothing, so popups on it stay open and the current
			// index is not updated.
			if(lastSelected != v)
			{
				if(v instanceof TabletQuesionView)
				{
					((TabletQuesionView)v).setSelected(true, bIsNextAction);
				}
				else if(v instanceof PODWidget) {
					Log.i(t, "changeSelectedWidget do nothing due to PODWidget");
				} else
					v.setSelected(true);
				
				if(lastSelected != null) {
					if(lastSelected instanceof TabletQuesionView)
						((TabletQuesionView)lastSelected).setSelected(false, bIsNextAction);
					else
						lastSelected.setSelected(false);
					
					//CHECK DATETIME POPUP DIALOG
					Log.i(t, "changeSelectedWidget lastSelected: " + lastSelected);
					
					// Leaving a date-time or lookup question closes its popup or drop-down so it
					// does not float over the newly selected question.
					if(lastSelected instanceof QuestionView)
					{
						QuestionView qV = (QuestionView)lastSelected;
						if(qV.getWidgetClass() instanceof TableDateTimeWidget)
						{
							TableDateTimeWidget qW = (TableDateTimeWidget) qV.getWidgetClass();
							Log.i(t, "changeSelectedWidget datetime dismissPopup");
							qW.dismissPopup();
						}
						else if(qV.getWidgetClass() instanceof LookupWidget)
						{
							LookupWidget qW = (LookupWidget)qV.getWidgetClass();
							// The lookup's focused child is cast to the auto-complete view; this
							// assumes the focused child is that view.
							doFormsAutoCompleteTextView qW_ = (doFormsAutoCompleteTextView)qW.findFocus();
							Log.i(t, "changeSelectedWidget LookupWidget isPopupShowing:" + qW_.isPopupShowing());
							
							if(qW_.isPopupShowing() == true)
							{
								qW_.dismissDropDown();
								Log.i(t, "changeSelectedWidget autoComplete dismissDropDown");
							}
						}
					}
					
				}
					
				lastSelected = v;
				// The current index follows the model each time the selection changes, so it
				// tracks the selected view.
				mCurrentIndex = mFormEntryModel.getFormIndex();
			}
		}
	}

	
	/**
	 * Selects the view holding the given form index.
	 */
	@Override
	public void setSelectedIntactByFormIndex(
			FormIndex formIndex, int refreshType) {
		setSelectedIntactByFormIndex(formIndex, refreshType, true);
	}
	
	@Override
	public void setSelectedIntactByFormIndex(
			FormIndex formIndex, int refreshType, boolean bChangeColor) {
		setSelectedIntactByFormIndex(formIndex, refreshType, bChangeColor, true);
	}
	
	private void setSelectedIntactByFormIndex(
			FormIndex formIndex, int refreshType, boolean bChangeColor, boolean bLastView) {
		setSelectedIntactByFormIndex(formIndex, refreshType, bChangeColor, bLastView, false);
	}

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
    ANRWatchDog mWatchDog;

    /**
     * Keyboard shown: screen height minus header, menu popup and keyboard height. Keyboard hidden:
     * top of the footer minus header. Example: screen 1280, header 80, popup 100, keyboard 400
     * gives 1280 - 80 - 100 - 400 = 700.
     */
    private int getViewableHeight() {
        int scrH = getWindowManager().getDefaultDisplay().getHeight();
        int topYNextButtonX = 0;
        float headerHeight = getResources().getDimension(R.dimen.doforms_header_height);
        float height;
        Log.i(t, "getViewableHeight keyboardHeight: " + keyboardHeight);
        if(keyboardHeight > 0) {
            height = scrH - headerHeight - getMenuPopupHeight();
            // Reusing headerHeight here makes the subtraction below remove the keyboard height
            // instead of the header, which this branch has already taken off.
            headerHeight = keyboardHeight;
        } else {
            View footerView = findViewById(R.id.form_view_footer_container);
            View quesionFrame = findViewById(R.id.form_view_container);
            topYNextButtonX = getTopYForQuestionView(quesionFrame, footerView);
            Log.i(t, "getViewableHeight scrH: " + scrH + ", topYNextButton: " + topYNextButtonX + ", headerH: " + headerHeight);
            // A zero top for the footer falls back to the full screen height, so the result is
            // screen minus header.
            if(topYNextButtonX == 0) {
                topYNextButtonX = scrH;
                Log.i(t, "getViewableHeight SET topYNextButton<--scrH: " + topYNextButtonX);
            }
            height = topYNextButtonX;
        }
        int viewableHeight = (int)(height - headerHeight);
        Log.i(t, "getViewableHeight height: " + viewableHeight);
        return viewableHeight;
    }

    /**
     * Keys are compared one by one with equals rather than looked up directly. Returns null when
     * no key matches.
     */
    @Override
    protected QuestionView getQuestionViewByIndex(FormIndex cIndex) {
        QuestionView qv = null;
        for (Enumeration e = mFormIndexQuestionViewList.keys();
                e.hasMoreElements();) {
            FormIndex idx = (FormIndex)e.nextElement();
            if(idx.equals(cIndex)) {
                qv = (QuestionView)mFormIndexQuestionViewList.get(idx);
                break;
            }
        }
        return qv;
    }

    /**
     * Removes at most the first key equal to cIndex. Always returns null.
     */
    private QuestionView removeQuestionViewByIndex(FormIndex cIndex) {
        for (Enumeration e = mFormIndexQuestionViewList.keys();
                e.hasMoreElements();) {
            FormIndex idx = (FormIndex)e.nextElement();
            if(idx.equals(cIndex)) {
                mFormIndexQuestionViewList.remove(idx);
                break;
            }
        }
        return null;
    }

    /**
     * Only question events are written back. Questions not held in a TabletQuesionView are pushed
     * to every fixed table that contains the index.
     */
    @Override
    protected void saveAnswerQuestionViewByIndex(FormIndex cIndex) {
        if(mFormEntryModel.getEvent(cIndex) != FormEntryController.EVENT_QUESTION) {
            return;
        }
        QuestionView qv = getQuestionViewByIndex(cIndex);
        if(qv instanceof TabletQuesionView) {
            ((TabletQuesionView)qv).setAnswer(mFormEntryModel.getQuestionPrompt(cIndex));
        }  else {
            for (Enumeration e = mFixedTableViewList.keys();
                    e.hasMoreElements();) {
                String key = (String)e.nextElement();
                FixedTableQuesionView tv = mFixedTableViewList.get(key);
                if(tv.containsQuestion(cIndex)) {
                    tv.setAnswerForCell(cIndex, mFormEntryModel);
                }
            }
        }
    }

    /**
     * Runs 10 ms later on this thread's handler, so the capture happens after the pending layout
     * work. It quietly does nothing if storage or the thumbnail folder is unavailable.
     */
    private void saveFormThumbnail() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!FileUtils.isStorageAvailable())
                    return;
                if(!FileUtils.createFolder(GlobalConstants.FORM_THUMBNAIL_PATH))
                    return;
                // File name between the last "/" and the last ".". For example "/x/forms/abc.xml"
                // gives "abc", saved as "abc.jpg".
                int startIndex = mFormPath.lastIndexOf("/") + 1;
                int endIndex = mFormPath.lastIndexOf(".") + 1;
                String fname = mFormPath.substring(startIndex, endIndex - 1);
                String filePath = GlobalConstants.FORM_THUMBNAIL_PATH + fname + ".jpg";
                Log.i(t, "saveFormThumbnail thumbnail Path :" + filePath);
                try {
                    Bitmap bmp = getScreenViewBitmap(findViewById(R.id.widget_full_view));
                    Log.i(t, "saveFormThumbnail bmp: " + bmp);
                    if(bmp != null) {
                        FileOutputStream fos = new FileOutputStream(filePath);
                        // The capture is rescaled to the configured thumbnail size keeping its
                        // aspect ratio. Both bitmaps are recycled once the JPEG is written.
                        Bitmap finalBmp = CommonUtils.getInstance().rescaleBitmapAspectRatio(bmp,
                                getResources().getInteger(R.integer.form_thumbnail_width),
                                getResources().getInteger(R.integer.form_thumbnail_height));
                        finalBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        finalBmp.recycle();
                        if(bmp != null){
                            bmp.recycle();
                        }
                        fos.flush();
                        fos.close();
                    }
                } catch (OutOfMemoryError err) {
                    Log.i(t, "saveFormThumbnail OutOfMemoryError error :");
                    err.printStackTrace();
                } catch (Exception exception) {
                    Log.i(t, "saveFormThumbnail error :");
                    exception.printStackTrace();
                }
            }
        },10);
    }

    public boolean validateCurrentAnswerInFV() {
        return validateCurrentAnswerInFV(false);
    }

    /**
     * Always false in single-widget mode. True when no question view can be found for the current
     * index, so nothing blocks moving on.
     */
    public boolean validateCurrentAnswerInFV(boolean bMarkComplete) {
        boolean ret = true;
        Log.i(t, "validateCurrentAnswerInFV START bMarkComplete:" + bMarkComplete);
        if (!(mbSingleWidget)) {
            FormIndex idx = mFormEntryModel.getFormIndex();
            Log.i(t, "validateCurrentAnswerInFV currIdx: " + idx.getReference() + ", mCurrentView:" + mCurrentView);
            // With no current view, the widget for the model's index is looked up in the layout. A
            // score card only sets mCurrentScoreCardView, so it is not validated here.
            if (mCurrentView == null) {
                doFormsLinearLayout viewGroup = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
                View currFocus = traverseQuestionWidget(viewGroup, idx);
                if(currFocus instanceof IFormViewQuestionWidget) {
                    mCurrentView = ((IFormViewQuestionWidget)currFocus).getQuesionView();
                } else if(currFocus instanceof ScoreCardView) {
                    mCurrentScoreCardView = (ScoreCardView)currFocus;
                }
                Log.i(t, "validateCurrentAnswerInFV currFocus: " + currFocus + ", reset mCurrentScoreCardView:" + mCurrentScoreCardView + ", reset mCurrentView:" + mCurrentView);
            }
            if (mCurrentView != null) {
                ret = validateCurrentAnswer(bMarkComplete);
            }
        } else {
            ret = false;
        }
        Log.i(t, "validateCurrentAnswerInFV END ret:" + ret);
        return ret;
    }

    /**
     * Adds a row only when the table is set to auto-add rows and idx sits in the same row as the
     * last existing row, so editing an earlier row never appends one. Returns true only when a row
     * was really created.
     */
    public boolean createTableRowIfNeeded(FormIndex idx) {
        boolean bCreated = false;
        if(CommonUtils.getInstance().isTableGroup(mFormEntryModel, idx)) {
            for (Enumeration fvi = mFixedTableViewList.keys(); fvi.hasMoreElements();) {
                FixedTableQuesionView tv = mFixedTableViewList.get((String)fvi.nextElement());
                FormEntryPrompt fep = mFormEntryModel.getCaptionPrompt(tv.getFormIndex()).toEntryPrompt();
                if(tv.containsQuestion(idx)) {
                    if(fep.isAutoAddNewRow()) {
                        FormIndex addNewIdx = getAddNewFormIndex(tv.getFormIndex());
                        FormIndex lastIdx = mFormEntryModel.getForm().decrementIndex(addNewIdx);

                        {
                            // Compares parent references, i.e. the row containing each question,
                            // not the questions themselves.
                            if(lastIdx.getReference().getParentRef().equals(idx.getReference().getParentRef())) {

                                Log.i(t, "createTableRowIfNeeded create row: " + ", lastIdx:" + lastIdx.getReference().getParentRef() + ", currIdx:" + idx.getReference().getParentRef());
                                int curRowCount = getRowCount(idx.getReference().getParentRef());
                                int maxRowNumber = fep.getMaxRowNumber();
                                Log.i(t, "createTableRowIfNeeded: curRowCount :" + curRowCount + ", maxRowNumber:" + fep.getMaxRowNumber());
                                // A maximum of zero or less means there is no row limit.
                                // Otherwise, once the limit is reached the table shows an error
                                // and no row is made.
                                if(maxRowNumber > 0 && maxRowNumber<=curRowCount) {
                                    Log.i(t, "createTableRowIfNeeded: The maximum number of rows has been reached ");
                                    tv.setError(getString(R.string.max_row_number_reached));
                                } else {
                                    bCreated = true;
                                    createTableRow(addNewIdx);
                                }
                            } else {
                                Log.i(t, "createTableRowIfNeeded addNewIdx: " + addNewIdx.getReference() + ", lastIdx:" + lastIdx.getReference()+ ", currIdx:" + idx.getReference());
                            }
                        }
                    }
                    // Stops at the first table that holds idx, whether or not a row was added.
                    break;
                }
            }
        }
        Log.i(t, "createTableRowIfNeeded bCreated: " + bCreated);
        return bCreated;
    }

    /**
     * The last step's multiplicity is a zero-based row index, so index 2 gives a count of 3. The
     * values -1 and -2 are passed back unchanged rather than turned into counts.
     */
    private int getRowCount(TreeReference varRef) {
        Log.i(t, "getRowCount: " + varRef);
        int itemCount = varRef.getMultiplicity(varRef.size() - 1);
        if (itemCount != -2 &&
                itemCount != -1) {
            itemCount = itemCount + 1; //we want a count, not an index
        }
        Log.i(t, "getRowCount: Result " + itemCount);
        return itemCount;
    }


    /**
     * Exceptions are printed and swallowed, so a failed row creation leaves the form as it was up
     * to the failing step.
     */
    protected void createTableRow(FormIndex idx) {
        Log.i(t, "createTableRow fi:" + idx.getReference());
        try {
            // The root is given the model before the repeat is created.
            mFormEntryModel.getForm().getInstance().getRoot().model = mFormEntryModel;

            // The flag is raised only around creating the new repeat, then lowered again so later
            // steps see it off.
            mFormEntryModel.bResetIfThenElse = true;
            mFormEntryController.newRepeatWithAutoNumber(idx); // auto-numbering enabled
            mFormEntryModel.bResetIfThenElse = false;

            // Lookup defaults and default media are filled in only after the new repeat exists,
            // since they target idx.
            LookupUtils.getInstance().fillDefaultLookup(FormEntryTabletActivity.this, mFormEntryController, idx, true, true);
            copyDefaultMediaFiles(mFormEntryModel.getForm(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any earlier watchdog has its toasts cancelled and is interrupted first, so only one watchdog
     * runs at a time.
     */
    private void startDetectANR(int elapsedTime) {
        Log.i(t, "startDetectANR elapsedTime:" + elapsedTime + ", mWatchDog:" + mWatchDog);
        if (mWatchDog != null) {
            Log.i(t, "startDetectANR cleanup old one");
            cancelANRToasts();
            stopDetectANR();
        }
        mWatchDog = null;
        mWatchDog = new ANRWatchDog(getApplicationContext(), elapsedTime);
        mWatchDog.start();
    }

    private void cancelANRToasts() {
        Log.i(t, "cancelANRToast mWatchDog:" + mWatchDog);
        if (mWatchDog != null)
            mWatchDog.cancelToasts();
    }

    private void stopDetectANR() {
        Log.i(t, "stopDetectANR mWatchDog:" + mWatchDog);
        if (mWatchDog != null)
            mWatchDog.interrupt();
    }

    /**
     * Searches for a focusable EditText whose index comes after idx. Within one group a later
     * match replaces an earlier one, so the last match wins. A match found in a nested group stops
     * the scan of that group at once.
     */
    private View findNextFocusByFormIndex(ViewGroup viewGroup, FormIndex idx) {
        View currFocus = null;
        try {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof IFormViewQuestionWidget) {
                    IFormViewQuestionWidget e = (IFormViewQuestionWidget) child;
                    // A widget that is not an EditText is checked through its focused child, so an
                    // unfocused widget does not match.
                    View vc = child instanceof EditText ? child : child.findFocus();
                    if (e.getQuesionView() != null && e.getQuesionView().getFormIndex().compareTo(idx) > 0 && vc instanceof EditText &&
                            ((EditText) vc).isFocusable()) {
                        currFocus = vc;
                        Log.i(t, "findNextFocusByFormIndex FOUND: " + currFocus + ", index: [" + e.getQuesionView().getFormIndex() + "]");
                    } else {
                        Log.i(t, "findNextFocusByFormIndex view: " + vc + ", index: [" + e.getQuesionView().getFormIndex() + "]");
                    }
                } else {
                    if (child instanceof doFormsEditText) {
                        doFormsEditText et = (doFormsEditText) child;
                        if (et.getFormIndex().compareTo(idx) > 0 && et.isFocusable()) {
                            currFocus = et;
                            Log.i(t, "findNextFocusByFormIndex FOUND: " + currFocus + ", index: " + et.getFormIndex());
                        } else {
                            Log.i(t, "findNextFocusByFormIndex view: " + et + ", index: " + et.getFormIndex());
                        }
                    } else if (child instanceof ViewGroup) {
                        currFocus = findNextFocusByFormIndex((ViewGroup) child, idx);
                        if (currFocus != null)
                            break;
                    }
                }
            }
        } catch (Error err) {
            err.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return currFocus;
    }

    /**
     * Depth-first search for the view that owns cqChange. It returns the first match or null.
     * Caption views and score card headers never match.
     */
    @Override
    protected View traverseQuestionWidget(ViewGroup viewGroup, FormIndex cqChange) {
        View currFocus = null;
        try {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof IFormViewQuestionWidget) {
                    IFormViewQuestionWidget e = (IFormViewQuestionWidget) child;
                    if (e.getQuesionView() != null && !e.getQuesionView().isCaption() && e.getQuesionView().getFormIndex().equals(cqChange)) {
                        Log.i(t, "traverseQuestionWidget e.getQuesionView(): " + e.getQuesionView() +", child: " + child);
                        currFocus = child;
                        break;
                    }
                } else {
                    // A table matches on its own index; otherwise its cells are searched.
                    if (child instanceof FixedTableQuesionView) {
                        FixedTableQuesionView table = (FixedTableQuesionView) child;
                        if (table.getFormIndex() != null && table.getFormIndex().equals(cqChange)) {
                            currFocus = child;
                            break;
                        } else {
                            currFocus = traverseQuestionWidget((ViewGroup) child, cqChange);
                            if (currFocus != null)
                                break;
                        }
                    } else if (child instanceof TabletRepeatQuesionView) {
                        TabletRepeatQuesionView e = (TabletRepeatQuesionView) child;
                        if (e.getFormIndex() != null && e.getFormIndex().equals(cqChange)) {
                            currFocus = child;
                            break;
                        }
                    } else if (child instanceof ScoreCardView) {
                        ScoreCardView card = (ScoreCardView) child;
                        if (!card.isHeader()) {
                            if (card.getFormIndex() != null && card.getFormIndex().equals(cqChange)) {
                                currFocus = child;
                                break;
                            } else if (card.getCommentEditText() != null && card.getCommentEditText().getFormIndex().equals(cqChange)) {
                                currFocus = child;
                                Log.i(t, "traverseQuestionWidget FOUND: " + currFocus +", comment index: " + card.getCommentEditText().getFormIndex() +", index: [" + cqChange + "]");
                                break;
                            }
                        }
                    } else if (child instanceof ViewGroup) {
                        currFocus = traverseQuestionWidget((ViewGroup) child, cqChange);
                        if (currFocus != null)
                            break;
                    }
                }
            }
        } catch (Error err) {
            err.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return currFocus;
    }

    void testLoop() {
        mFormEntryController.stepToNextEvent();
        TreeIndexElement tr = new TreeIndexElement("root");
        TreeIndexElement ch = new TreeIndexElement("child1");
        tr.addChild(ch);
        LinearLayout container = (LinearLayout) findViewById(R.id.full_widget_container);
        TabletQuesionView question = new TabletQuesionView(mFormEntryModel.getQuestionPrompt(), this, mInstancePath, 0);
        container.addView(question);
        TabletQuesionView question2 = new TabletQuesionView(mFormEntryModel.getQuestionPrompt(), this, mInstancePath, 0);
        container.addView(question2);
        TabletRepeatQuesionView tabletRepeatQuestion = new TabletRepeatQuesionView("repeat root 1", this, false);
        container.addView(tabletRepeatQuestion);
        TabletRepeatQuesionView tabletRepeatSection = new TabletRepeatQuesionView("repeat section 1", this, true, 1);
        container.addView(tabletRepeatSection);
        TabletQuesionView question3 = new TabletQuesionView(mFormEntryModel.getQuestionPrompt(), this, mInstancePath, 1);
        container.addView(question3);
        TabletRepeatQuesionView tabletRepeatQuestion1 = new TabletRepeatQuesionView("repeat root 2", this, false, 1);
        container.addView(tabletRepeatQuestion1);
        TabletRepeatQuesionView tabletRepeatSection1 = new TabletRepeatQuesionView("repeat section 2", this, true, 2);
        container.addView(tabletRepeatSection1);
        TabletQuesionView question4 = new TabletQuesionView("child 4", this, mInstancePath, 2);
        container.addView(question4);
        TabletRepeatQuesionView tabletRepeatQuestion2 = new TabletRepeatQuesionView("repeat root 3", this, false, 2);
        container.addView(tabletRepeatQuestion2);
        TabletRepeatQuesionView tabletRepeatSection2 = new TabletRepeatQuesionView("repeat section 3", this, true, 3);
        container.addView(tabletRepeatSection2);
        TabletQuesionView question5 = new TabletQuesionView("child 4", this, mInstancePath, 3);
        container.addView(question5);
        TabletQuesionView question6 = new TabletQuesionView("child 5", this, mInstancePath, 3);
        container.addView(question6);
        TabletQuesionView question7 = new TabletQuesionView(mFormEntryModel.getQuestionPrompt(), this, mInstancePath);
        container.addView(question7);
    }

    /**
     * Mirrors each scroll position onto the horizontal scroll view so the two stay in step.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        HorizontalScrollView mHorizontalScrollView = ((HorizontalScrollView) findViewById(R.id.HorizontalScrollView01));
        mHorizontalScrollView.scrollTo(l, t);
    }
	public boolean mbSingleWidgetBak;

	@Override
	public void onLayout(boolean changed, int left, int top, final int right,
			int bottom) {
		// Nothing below runs unless the layout actually changed, so an unchanged re-layout never
		// starts a second print pass.
		cancelANRToasts();

		if (changed) // changed - if change the layout
		{
			// Posted rather than run inline so the widths read below are the ones from the layout
			// that has just finished.
			new Handler().post(new Runnable() {
				public void run() {
					//Ensure it will be correctly for horizontal scroll every time getting to a certain screen width
					Log.i(t, "onLayout OS version: " + Integer.valueOf(Build.VERSION.SDK));
					int currentapiVersion = Integer.valueOf(Build.VERSION.SDK);

					SynchronizerScrollView mScrollView = (SynchronizerScrollView) findViewById(R.id.horizontal_scroll_handle);
					View placeHolderView = findViewById(R.id.menu_controlling_place_holder);

					int placeHolderLen = 0;
					if (placeHolderView != null) {
						placeHolderLen = placeHolderView.getWidth();
					}

					if (mScrollView != null) {
						mScrollView.setScrollWidth(right, placeHolderLen);
					}

					if(mPrintStatus==PrintStatus.START || mPrintStatus==PrintStatus.PRINTING) {
						new AsyncTask<String, Void, Boolean>() {

							@Override
							protected Boolean doInBackground(String... params) {

								LinearLayout full_widget_container = (LinearLayout) findViewById(R.id.full_widget_container);
								Log.i(t, "doInBackground page:"+mPrintingPage+", status:"+mPrintStatus
										+", mSinglePrintPage:"+mSinglePrintPage+", child count:"+full_widget_container.getChildCount());
								// No children means the page views have not been built yet;
								// returning false skips printing, and a later layout change
								// retries.
								if(full_widget_container.getChildCount()==0) {
									Log.i(t, "doInBackground return to wait for view generated");
									return false;
								}


								Date d = new Date();

								// Polls once a second until every CompoundGroup reports bDrawn.
								// After 10000 ms it stops waiting and returns whether all were
								// drawn at that moment. With an empty compoundGroups the counts
								// match (0 == 0), so it returns true after one sleep.
								while(true) {
									//FIXME in case of complete size > compoundGroups.size(), we need to move completed items
									Log.i(t, "doInBackground item wait size:"+compoundGroups.size());

									int countComplete = 0;
									for(CompoundGroup cmpd:compoundGroups) {
										if(cmpd.bDrawn) {
											countComplete++;
										}
									}

									Log.i(t, "doInBackground item wait countComplete:"+countComplete);

									Date dd = new Date();
									//TO AVOID dead lock
									if(dd.getTime()-d.getTime()>10000) {
										Log.i(t, "doInBackground TIME OUT countComplete:"+countComplete);
									} else {
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										// Only loops again while some groups are still undrawn;
										// once all are drawn it falls through to the return.
										if (compoundGroups.size()!=countComplete) {
											continue;
										}
									}

									return compoundGroups.size()==countComplete;
								}
							}

							@Override
							protected void onPostExecute(Boolean result) {
								Log.i(t, "onPostExecute result:"+result);

								if(result) {
									// Cleared before printing so the next layout pass counts only
									// groups drawn for the next page.
									compoundGroups.clear();
									printPDF();
								}
							}
						}.execute("");
					}
				}
			});
		}
	}

	/**
	 * measure(0, 0) measures with unspecified size, so the bitmap has the view's natural size. The
	 * bitmap is created blank and the view is not drawn into it. A zero width or height makes
	 * createBitmap throw, which is caught, so the result is null.
	 */
	public Bitmap loadLargeBitmapFromView(View v){
		Bitmap bitmap=null;
		try {

			Log.i(t, "loadLargeBitmapFromView:" + v.getClass().getSimpleName());

			v.measure(0, 0);
			bitmap = Bitmap.createBitmap(v.getMeasuredWidth(),
					v.getMeasuredHeight(),
					Bitmap.Config.ARGB_8888);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	/**
	 * The drawing cache is copied because it is released when caching is switched off below; a
	 * null cache falls back to a blank bitmap of the measured size.
	 */
	private Bitmap getViewBitmap(View view) {
		Bitmap bitmap = null;
		view.measure(0, 0);
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache(true);
		if (view.getDrawingCache() != null) {
			bitmap = Bitmap.createBitmap(view.getDrawingCache());
		} else {
			bitmap = loadLargeBitmapFromView(view);
		}

		view.setDrawingCacheEnabled(false);

		Log.i(t, "getViewBitmap:" + bitmap);
		return bitmap;
	}

	/**
	 * The view is laid out at its measured size before drawing, so it must have been measured
	 * first. The background is drawn before the content so the content sits on top of it.
	 */
	public static Bitmap createBitmapFromView (View view, int width, int height){
		Bitmap bitmap = null;
		try {
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

			bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas bmpCanvas = new Canvas(bitmap);

			Drawable bgDrawable = view.getBackground();
			if (bgDrawable != null) {
				bgDrawable.draw(bmpCanvas);
			}
			view.draw(bmpCanvas);
			Log.i(t, "createBitmapFromView w:"+bitmap.getWidth()+", h:"+bitmap.getHeight());
		}catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Returns null when the view is null or no bitmap could be made; otherwise returns one file
	 * path per vertical slice.
	 */
	private String[] exportViewToBitmap(View v, String questionTitle) {
		String[] str = null;
		int targetWidth = 0;
		int targetHeight = 0;

        // bitmapImage is the full-sized image of the whole page (per page)
		Bitmap bitmapImage = null;
		if(v!=null) {
			v.setDrawingCacheEnabled(true);
			v.buildDrawingCache(true);
			if (v.getDrawingCache() != null) {
				bitmapImage = createBitmapFromView(v, 0, 0);
			} else {
				v.measure(0, 0);
				Log.i(t, "exportViewToBitmap measure: "+questionTitle+", w:"+v.getMeasuredWidth());
				if (v.getMeasuredWidth() > 0 && v.getMeasuredHeight() > 0) {
					bitmapImage = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(),
							Bitmap.Config.ARGB_8888);
					Log.i(t, "exportViewToBitmap large size "+questionTitle+", bmp:"+(bitmapImage!=null?"true":""));
				}
			}
			v.setDrawingCacheEnabled(false);
		}
		else {
			Log.i(t, "exportViewToBitmap "+questionTitle+" NULL question_container");
			return null;
		}

		if (bitmapImage == null) {
			Log.i(t, "exportViewToBitmap "+questionTitle+" NULL bitmap ");
			return null;
		}

		{
			// load printer width
			targetWidth = CommonUtils.getInstance().getPrintWidth(v.getContext());

			// scale to one page paper height
			targetHeight = (int)(targetWidth*1.4991597F);

			int[] splitHs = null;
			int splitHeight=1;
			// Only one column is ever produced here, so croppedW below is the full bitmap width.
			int splitWidth=1;
			// A ZebraPrintView prints at its own bitmap width and supplies its own slice heights
			// instead of the fixed page height.
			if(v instanceof ZebraPrintView) {
				targetWidth = bitmapImage.getWidth();
				if(CommonUtils.getInstance().isBrotherRJ_TDModel(this)
						&& mFepForPrinting.isHorizontalPrint()) {
					targetHeight = bitmapImage.getHeight();
				}

				splitHs = ((ZebraPrintView) v).getSplitHeightArray(false);
				Log.i(t, "exportViewToBitmap splitHs.size: "+(splitHs==null?"null":splitHs.length));
				if(splitHs!=null) {
					splitHeight = splitHs.length;
				}
			}

			
			Log.i(t, "exportViewToBitmap "+questionTitle+", bmp:"+bitmapImage.getWidth()+" x "+bitmapImage.getHeight()
					+", maxW:"+targetWidth+", maxH:"+targetHeight+", plitW:"+splitWidth+", plitH:"+splitHeight
					+", splitHs.size:"+(splitHs==null?"":splitHs.length));

			// One slot per vertical slice.
			str = new String[1*splitHeight];
			// if splitHeight=1, the whole image goes to one file
			if(splitHeight==1 ) {
				// pad the bitmap before rotating it for horizontal print
				if(mFepForPrinting.isHorizontalPrint()) {
					// With a paper length set, the height is padded up to the printer width; after
					// the 270 degree rotation that height becomes the printed width.
					if (!"".equals(mFepForPrinting.getPaperLength())) {
						targetHeight = ZebraPrintView.getPrinterWidth(mFepForPrinting.getPrintType());
						Log.i(t, "exportViewToBitmap rotateBitmap A2 " + targetHeight);
						if (bitmapImage.getHeight() < targetHeight) {

							Log.i(t, "exportViewToBitmap rotateBitmap A2 add spare space below " + targetHeight);
							Bitmap operBitmap = Bitmap.createBitmap(targetWidth, targetHeight, bitmapImage.getConfig());
							Canvas canvas = new Canvas(operBitmap);
							canvas.drawBitmap(bitmapImage, 0, 0, null);
							bitmapImage.recycle();
							bitmapImage = operBitmap;
							Log.i(t, "exportViewToBitmap A2 " + questionTitle + ", bmp:" + bitmapImage.getWidth() + " x " + bitmapImage.getHeight());
						}
					} else {
						Log.i(t, "exportViewToBitmap rotateBitmap A " + targetWidth);
						// Without a paper length, the image is padded to a targetWidth square so
						// the rotated image is at least targetWidth wide.
						if (bitmapImage.getHeight() < targetWidth) {
							Log.i(t, "exportViewToBitmap rotateBitmap A add spare space below " + targetWidth);
							Bitmap operBitmap = Bitmap.createBitmap(targetWidth, targetWidth, bitmapImage.getConfig());
							Canvas canvas = new Canvas(operBitmap);
							canvas.drawBitmap(bitmapImage, 0, 0, null);
							bitmapImage.recycle();
							bitmapImage = operBitmap;
						}
					}
					// If rotation yields null, the unrotated bitmap is kept and exported.
					Bitmap newBitmap = ImageUtils.rotateBitmap(bitmapImage, 270);
					if(newBitmap!=null) {
						bitmapImage.recycle();
						bitmapImage = newBitmap;
					}
				}
				String fileName = exportBitmapToFile(v, questionTitle, bitmapImage, false);
				str[0] = fileName;
				bitmapImage.recycle();
			}
			// splitHeight > 1: need partition
			else {
				// export all layout as whole bitmap first
				String bmpPath = exportBitmapToFile(v, questionTitle, bitmapImage, true);
				bitmapImage.recycle();
				Bitmap fullBitmap = CommonUtils.getInstance().decodeFile(bmpPath);
				// the whole image is no longer needed once it is loaded
				new File(bmpPath).delete();

				if (fullBitmap != null)
				{
					int i=0;

					// loop along the horizontal splitWidth for repeat group image
					for(int split_i=0; split_i<splitWidth;split_i++) {
						// The last column takes whatever width remains; every other column is
						// exactly targetWidth.
						int croppedW = fullBitmap.getWidth() - split_i*targetWidth;
						if(split_i<splitWidth-1) {
							croppedW = targetWidth;
						}
						int countH = 0;

						for(int split_j=0; split_j<splitHeight; split_j++)
						{
							int croppedH = targetHeight;

							Bitmap operBitmap = null;
							if (splitHs!=null) {
								// The slice heights are taken in order and their running sum is
								// the next top edge. The sum must not exceed the bitmap height, or
								// createBitmap throws.
								croppedH = splitHs[split_j];
								operBitmap = Bitmap.createBitmap(fullBitmap, split_i*targetWidth, countH, croppedW, croppedH, null, false);
								countH += croppedH;
								Log.i(t, "exportViewToBitmap countH:" + countH + ", croppedH:" + croppedH);
							} else {
								// the last one of partition
								if(split_j==splitHeight-1) {
									// The last fixed-height slice takes the remaining height, e.g.
									// a height of 2000 with targetHeight 863 gives slices of 863,
									// 863 and 274.
									croppedH = fullBitmap.getHeight() - split_j*targetHeight;
								}
								operBitmap = Bitmap.createBitmap(fullBitmap, split_i*targetWidth, split_j*targetHeight, croppedW, croppedH, null, false);
							}
							if(operBitmap!=null) {
								// A slice narrower than the printer width is padded on the right
								// with blank space and exported without rotation.
								if(operBitmap.getWidth()<targetWidth) {
									Bitmap operBitmap2 = Bitmap.createBitmap(targetWidth, operBitmap.getHeight(), operBitmap.getConfig());
									Canvas canvas = new Canvas(operBitmap2);
									canvas.drawBitmap(operBitmap, 0, 0, null);
									String fileName = exportBitmapToFile(v, questionTitle, operBitmap2, false);
									str[i] = fileName;
									operBitmap2.recycle();
									i++;
								}
								else {
									// pad the bitmap before rotating it for horizontal print
									if(mFepForPrinting.isHorizontalPrint()) {
										Log.i(t, "exportViewToBitmap rotateBitmap C " + targetWidth);
										if (operBitmap.getHeight() < targetWidth) {
											Log.i(t, "exportViewToBitmap rotateBitmap C add spare space below " + targetWidth);
											Bitmap operBitmap2 = Bitmap.createBitmap(targetWidth, targetWidth, operBitmap.getConfig());
											Canvas canvas = new Canvas(operBitmap2);
											canvas.drawBitmap(operBitmap, 0, 0, null);
											operBitmap.recycle();
											operBitmap = operBitmap2;
										}

										Bitmap newBitmap = ImageUtils.rotateBitmap(operBitmap, 270);
										if(newBitmap!=null) {
											operBitmap.recycle();
											operBitmap = newBitmap;
										}
									}

									String fileName = exportBitmapToFile(v, questionTitle, operBitmap, false);
									str[i] = fileName;
								}
								i++;
								operBitmap.recycle();
							}
						}
					}
					fullBitmap.recycle();
				}
			}
		}

		return str;
	}

	/**
	 * Returns the target path even when writing fails, because the exception is only logged.
	 */
	protected String exportBitmapToFile(View v, String questionTitle, Bitmap bitmap, boolean isTotalBmp) {
		// filename is deduced from original formPath

		String filename = "print";
		if(mFormPath!=null) {
			// The name is the form file name without its extension, e.g. "/forms/abc.xml" gives
			// "abc"; a null path keeps "print".
			int nameStart = mFormPath.lastIndexOf("/")+1;
			int nameEnd = mFormPath.lastIndexOf(".")+1;
			filename = mFormPath.substring(nameStart, nameEnd-1);
		}
		// filename is followed by a timestamp, e.g. <form name>20201020123122051.jpg
		String newTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Long.valueOf(new Date().getTime()));
		filename += newTime;

		FileUtils.createFolder(GlobalConstants.PDF_PATH);
		filename = GlobalConstants.PDF_PATH + filename + ".jpg";

		try
		{
			// targetWidth printer width
			int targetW = CommonUtils.getInstance().getPrintWidth(v.getContext());
			if(v instanceof ZebraPrintView) {
				targetW = bitmap.getWidth();
			}
			Bitmap operBitmap;
			// A bitmap narrower than the printer width is placed at the left of a wider canvas,
			// and the rest stays white.
			if (targetW > bitmap.getWidth()) {
				// blank image with targetW
				operBitmap = Bitmap.createBitmap(targetW,
						bitmap.getHeight(), bitmap.getConfig());
				Log.i(t, "exportBitmapToFile "+questionTitle+", expand width:"+targetW);
			} else {
				operBitmap = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getHeight(), bitmap.getConfig());
			}
			Canvas canvas = new Canvas(operBitmap);
			// Filled white first because JPEG has no alpha; transparent areas would otherwise not
			// come out white.
			canvas.drawColor(0xFFFFFFFF);
			canvas.drawBitmap(bitmap, 0, 0, null);
			if(isTotalBmp)
				v.draw(canvas);

			Log.i(t, "exportBitmapToFile "+questionTitle+", bmp:"+bitmap.getWidth()+" x "+bitmap.getHeight()+", bitmapPath:"+filename);

			FileOutputStream bitmapStream = null;
			bitmapStream  = new FileOutputStream(filename);
			operBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream);
			bitmapStream.flush();
			bitmapStream.close();

			operBitmap.recycle();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return filename;
	}
	MsgDialog mDialog;
	MsgHandle mHandle;

	public void sendPdfToPrinter(String fileName) {
		mDialog = new MsgDialog(this);
		mHandle =  new MsgHandle(this, mDialog);
		myPrint = new PdfPrint(this, mHandle,mDialog);

		BluetoothAdapter mBtAdapter = getBluetoothAdapter();
		myPrint.setBluetoothAdapter(mBtAdapter);
		((PdfPrint)myPrint).setFiles(fileName);
		((PdfPrint)myPrint).setNumberOfCopies(mFepForPrinting.getPrintNumOfCopy());
		// Every page of the file is printed, from 1 to its page count.
		int pageTotal = ((PdfPrint)myPrint).getPdfPages(fileName);
		Log.i(t, "sendPdfToPrinter file:"+fileName+", "+pageTotal+" page(s) ");
		((PdfPrint)myPrint).setPrintPage(1, pageTotal);


		myPrint.print();
	}

	public void sendImageToPrinter(ArrayList<String> fileNames) {
		mDialog = new MsgDialog(this);
		mHandle =  new MsgHandle(this, mDialog);
		myPrint = new ImagePrint(this, mHandle, mDialog);

		BluetoothAdapter mBtAdapter = getBluetoothAdapter();
		myPrint.setBluetoothAdapter(mBtAdapter);
		((ImagePrint)myPrint).setFiles(fileNames);

		myPrint.print();

	}

	/*
	 * get bluetooth adapter
	 */
	private BluetoothAdapter getBluetoothAdapter() {

		// Null on a device without Bluetooth. If the adapter is off, the enable request is only
		// started here; this method returns at once without waiting for the user's answer.
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter != null) {
			if( !mBtAdapter.isEnabled() ) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

		return mBtAdapter;
	}

	public void startPrint(FormEntryPrompt fep) {
		mFepForPrinting = fep;
		String printPageParm = fep.getActionParam();
		compoundGroups.clear();

		// mbSingleWidget is saved here so the mode in effect before printing can be restored.
		mbSingleWidgetBak = mbSingleWidget;
		// -1 means no specific page has been found.
		mSinglePrintPage = -1;

		// The page break list is built lazily, the first time it is needed.
		if(mPageBreakList.size()==0) {
			getAllBreakPageQuestions(mFormEntryController);
		}

		boolean isAllScreenPrint = false;
		// if target print page is specified
		if (printPageParm!=null) {
			isAllScreenPrint = true;
			if(fep.getAction() == 31) {
				// find the page holding the printing trigger question
				for(int i=0; i<mPageBreakList.size()-1;i++) {
					if(fep.getIndex().compareTo(mPageBreakList.get(i))>0) {
						mSinglePrintPage = i+1;
						break;
					}
				}
			} else {
				// find target page, skipping the beginning of form
				for (int i = mPageBreakList.size()>0 && mPageBreakList.get(0).isBeginningOfFormIndex()?1:0; i < mPageBreakList.size() - 1; i++) {
					// find target action param printPage
					if (mPageBreakList.get(i).getReference().getNameLast().equals(printPageParm)) {
						// The page is the one after the break whose last reference name equals the
						// action parameter.
						mSinglePrintPage = i + 1;
						break;
					}
				}
			}
		}

		Log.i(t, "startPrint page:"  +printPageParm+ " -> mSinglePrintPage:" + mSinglePrintPage);

		//if CBH or IF print, remember mCurrentIndex
		if (mbSingleWidget) {
			// The current position is stored before jumping so it can be returned to after
			// printing.
			mCurrentIndex = mFormEntryModel.getFormIndex();
			Log.i(t, "startPrint mCurrentIndex:"+mCurrentIndex);

			if(isAllScreenPrint) {
				if(mSinglePrintPage<mPageBreakList.size()) {
					FormIndex destFI = mPageBreakList.get(mSinglePrintPage);
					mFormEntryController.jumpToIndex(destFI);
					mCurrentPage = mSinglePrintPage;
					mPrintingPage = mCurrentPage;
					mPrintStatus = PrintStatus.PRINTING;

					showDialog(23);

					// viewForm is posted so the dialog is shown before the form view is rebuilt.
					new Handler().post(new Runnable() {
						public void run() {
							viewForm();
						}
					});

					Log.i(t, "startPrint switch to FV at "+destFI.getReference());
				} else {
					Log.i(t, "startPrint out of range of page "+mSinglePrintPage);
				}
			} else { // print all screen
				// Printing every page starts from the beginning of the form and advances
				// mPrintingPage by one.
				mCurrentPage = ++mPrintingPage;

				// 1. set jump destination as begining
				mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
				// 2. set mPrintStatus as PrintStatus.PRINTING
				mPrintStatus = PrintStatus.PRINTING;


				showDialog(23);

				new Handler().post(new Runnable() {
					public void run() {
						viewForm();
					}
				});

				Log.i(t, "startPrint switch to FV at begining of form");
			}
		} else {
			if(isAllScreenPrint) {
				mPrintStatus = PrintStatus.PRINTING;
				if(fep.getAction() == 31) {
					// For this action the page currently shown is the one printed.
					mPrintingPage = mCurrentPage;
					mSinglePrintPage = mCurrentPage;
				} else {
					mCurrentPage = mSinglePrintPage;
					mPrintingPage = mCurrentPage;
				}

				showPage(AnimationType.FADE);
			} else {
				// With no page to switch to, it prints straight away; START lets onLayout pick up
				// the later passes.
				mPrintStatus = PrintStatus.START;
				printPDF();
			}
			showDialog(23);
		}
	}
	
	/*
	 *  writes a blank h x h square to the printer.
	 *  h: the height to write.
	 */
	private void writeSpace(Connection connection, ZebraPrinter printer, int h){
		Log.i(t, "writeSpace height:"+h);
		Matrix m = new Matrix(); 
		m.setScale(1f, 1f);
		Bitmap newBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
		if (newBitmap != null) { 
			try {
				Canvas canvas = new Canvas(newBitmap); 
				canvas.drawColor(Color.WHITE); 
				printer.printImage(new ZebraImageAndroid(newBitmap), 0, 0, h, h, false);
				newBitmap.recycle();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
		}
		
	}

    /**
     * Checks that the configured Zebra transport has an address before queueing; with no Bluetooth
     * address, or a missing IP or port, an error dialog is shown and nothing is queued.
     */
    public void exportZebra(Vector<String> input) {
        UIHelper helper = new UIHelper(this);
        if (SettingsHelper.isBluetooth(this)) {
            if (StringUtils.isNullOrEmpty(SettingsHelper.getBluetoothAddress(this))) {
                helper.showErrorDialogOnGuiThread("There is no bluetooth address");
                return;
            }
        } else {
            if (StringUtils.isNullOrEmpty(SettingsHelper.getPort(this)) || StringUtils.isNullOrEmpty(SettingsHelper.getIp(this))) {
                helper.showErrorDialogOnGuiThread("There is no ip address or port");
                return;
            }
        }
        processPrint(new PrintCallback(input, this.mFepForPrinting));
    }

    protected boolean isBrotherBluetooth() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String pref_key_port = prefs.getString("port", "");
        boolean ret = false;
        // Any port value other than "NET", including an empty or missing preference, counts as
        // Bluetooth.
        if (!pref_key_port.equalsIgnoreCase("NET"))
            ret = true;
        Log.i(t, "isBrotherBluetooth ret:"+ret+", port:"+pref_key_port);
        return ret;
    }

    protected boolean checkBluetoothPermissions() {
        // Android S(31) start. Need to check BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        boolean perms_bTooth_Scan_Connect = false;
        if (ActivityCompat.checkSelfPermission(FormEntryTabletActivity.this, Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(FormEntryTabletActivity.this, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED) {
            perms_bTooth_Scan_Connect = true;
        }
        boolean ret = false;
        Log.i(t, "checkBluetoothPermissions"
                + " SDK_INT:"+Build.VERSION.SDK_INT
                + ", bRequestBluetoothPerm:"+bRequestBluetoothPerm
                + ", BLUETOOTH_SCAN, BLUETOOTH_CONNECT isPermGranted:"+perms_bTooth_Scan_Connect);

        // Below Android S the runtime Bluetooth scan/connect permissions do not exist, so the
        // check always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (!perms_bTooth_Scan_Connect)) {
            // The permission dialog is raised at most once per pending request; the flag is
            // cleared in onRequestPermissionsResult so a later print can ask again.
            if (!bRequestBluetoothPerm) { // only once
                bRequestBluetoothPerm = true;
                requestPermissions(
                        new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                        1 << 5); 
            }
        } else {
            ret = true;
        }
        Log.i(t, "checkBluetoothPermissions ret:"+ret);
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(t, "onRequestPermissionsResult requestCode:"+requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1 << 5: {
                boolean perms_bTooth_Scan_Connect = false;
                if (ActivityCompat.checkSelfPermission(FormEntryTabletActivity.this, Manifest.permission.BLUETOOTH_SCAN)
                        == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(FormEntryTabletActivity.this, Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED) {
                    perms_bTooth_Scan_Connect = true;
                }
                Log.i(t, "onRequestPermissionsResult"
                        + " SDK_INT:"+Build.VERSION.SDK_INT
                        + ", BLUETOOTH_SCAN, BLUETOOTH_CONNECT"
                        + " isPermGranted:"+perms_bTooth_Scan_Connect
                        + ", bRequestBluetoothPerm:"+bRequestBluetoothPerm);
                // On grant the queued task is started; on denial every queued print is discarded
                // instead of waiting forever.
                if (perms_bTooth_Scan_Connect) {
                    processPrint(null);
                } else {
                    mPrintBuffer.clear();
                }
                bRequestBluetoothPerm = false;
                break;
            }
        }
    }
    private void processPrint(PrintCallback printTask) {
        Log.i(t, "processPrint printTask:"+((printTask==null) ? "null" : printTask.getClass().getSimpleName())
                +", mIsPrinting:"+mIsPrinting);
        // Queue access and the mIsPrinting check-and-set happen under the activity's monitor so
        // two callers cannot both start a print thread.
        synchronized (this) {
            if (printTask != null) {
                // The task is queued before the transport check, so a job waiting on a permission
                // prompt is not lost.
                mPrintBuffer.push(printTask);

                // Switch between BT and WIFI
                boolean isBluetooth = false;
                // Zebra
                if (printTask.getClass().equals(PrintCallback.class)) {
                    isBluetooth = SettingsHelper.isBluetooth(this);
                } else { // Brother
                    isBluetooth = isBrotherBluetooth();
                }

                // Starts a job only when nothing is already printing and, for Bluetooth, both
                // permissions are granted; otherwise the task stays queued and is picked up later
                // through processPrint(null).
                if (!mPrintBuffer.isEmpty() && !mIsPrinting
                        && (!isBluetooth || checkBluetoothPermissions())) {
                    PrintCallback mPrintTask = mPrintBuffer.next();
                    mIsPrinting = true;
                    Log.i(t, "processPrint printTask start ");
                    Thread sexTask = new Thread(mPrintTask);
                    sexTask.start();
                } else {
                    Log.i(t, "processPrint return due to requestPermissions printTask:"
                            +printTask.getClass().getSimpleName());
                }
            } else {
                // A null task means "advance the queue": it is passed after a Bluetooth permission
                // grant, and an empty queue clears mIsPrinting so the next pushed task can start.
                if (mPrintBuffer.isEmpty()) {
                    mIsPrinting = false;
                } else {
                    PrintCallback mPrintTask = mPrintBuffer.next();
                    mIsPrinting = true;
                    Log.i(t, "processPrint printTask start ");
                    Thread sexTask = new Thread(mPrintTask);
                    sexTask.start();
                }
                // A full buffer is dropped as a whole and the busy flag reset, so a stuck queue
                // cannot block later prints.
                if (mPrintBuffer.isFull()) {
                    mPrintBuffer.clear();
                    mIsPrinting = false;
                }
            }
        }
    }

    public void printBrotherTemplate(FormEntryPrompt fepForPrinting) {
        processPrint(new PrintBrotherGetTemplateCallback(fepForPrinting));
    }

    /**
     * Builds the data rows for a Brother template: a start entry carrying the template key,
     * one entry per template field holding its answer, and an end entry.
     */
    public ArrayList<HashMap<String, Object>> fillBrotherTemplateFields(String templateName, FormEntryPrompt mFepForPrinting) {
        Log.i(t, "fillBrotherTemplateFields key: "+templateName);
        ArrayList<HashMap<String, Object>> printerList = new ArrayList<HashMap<String, Object>>();
        String templateFileName = mFepForPrinting.getTemplateFileName();
        ArrayList<HashMap<String, Object>> templateFieldsList = mFepForPrinting.getTemplateFields();

        // Runs exactly once, giving the output: start entry (Type 10020 with the key), one entry
        // per field, end entry (Type 10021).
        for (int i = 0; i < 1; i++) {
            HashMap<String, Object> printerInfo = null;

            printerInfo = new HashMap<String, Object>();
            printerInfo.put("Type", 10020);
            printerInfo.put("key", templateName);
            printerList.add(printerInfo);

            for (HashMap<String, Object> ptouchFieldInfo : templateFieldsList) {
                // Each field map is cloned so writing the answer into "Text" leaves the prompt's
                // own template field list unchanged.
                printerInfo = (HashMap<String, Object>) ptouchFieldInfo.clone();
                // On entry "Text" holds an XPath to the answer, and it is replaced by the
                // formatted answer; a non-path expression or a syntax error leaves an empty
                // string.
                String dataName = (String) printerInfo.get("Text");
                String dataValue = ""; // default
                try {
                    XPathConditional conditional = new XPathConditional(dataName);
                    // select node from answer
                    if (conditional.getExpr() instanceof XPathPathExpr) {
                        XPathPathExpr pathExpr = (XPathPathExpr) conditional.getExpr();
                        TreeReference dataPath = pathExpr.getReference();
                        // Relative paths resolve against the printing prompt's position, so
                        // repeated groups pick the answer from the same repeat instance.
                        TreeReference absolutePathRef = dataPath.contextualize(mFepForPrinting.getIndex().getReference());
                        TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(absolutePathRef);
                        FormEntryPrompt fep = CommonUtils.getInstance().getFormEntryPromptByTreeElement(mFormEntryController, element);
                        QuestionView qv = new QuestionView(this, fep, mInstancePath, questionViewChangeListener);
                        // Convert required format.
                        dataValue = ZebraPrintView.getAnswerInFormat(qv, fep);
                    } else {
                        Log.i(t, "fillBrotherTemplateFields dataName is not XPathPathExpr: "+dataName);
                    }
                } catch (XPathSyntaxException e) {
                    e.printStackTrace();
                }

                Log.i(t, "fillBrotherTemplateFields "+dataName+"="+dataValue);
                if (dataValue instanceof String) {
                    printerInfo.put("Text", dataValue);
                } else {
                    printerInfo.put("Text", "");
                }
                printerList.add(printerInfo);
            }

            printerInfo = new HashMap<String, Object>();
            printerInfo.put("Type", 10021);
            printerList.add(printerInfo);
        }
        return printerList;
    }

    public String getBrotherTemplateFile(FormEntryPrompt mFepForPrinting) {
        String file = "";
        // The setting string is split on "|" and the download link is taken from the position
        // given by DOWNLOAD_LINK's ordinal.
        String link = mFepForPrinting.getPTouchttingFileValues().split("\\|")[FormEntryPrompt.PTouchTemplate.DOWNLOAD_LINK.ordinal()];
        Log.i(t, "getBrotherTemplateFile link:"+link);
        String tmpDir = GlobalConstants.FILE_BIN_PATH;
        // The file is cached under the MD5 of its link, so the same link is downloaded only once
        // while the stored file still exists.
        String hashKey = CommonUtils.getMd5Hash(link);

        String path = CommonUtils.getPrinterSettingFilePath(this, hashKey);
        // The returned path comes from the stored mapping before any download, so on first use it
        // is not the newly downloaded file.
        file = GlobalConstants.FILE_BIN_PATH+path;
        if (!new File(file).exists()) {
            try {
                FileUtils.createFolder(tmpDir);

                String destPath = tmpDir + hashKey;
                int iDot = link.lastIndexOf(".");
                // The extension is taken from the last dot in the link; a link with no dot makes
                // substring(-1) throw, which the catch below swallows and no download happens.
                String fileExt = link.substring(iDot);
                destPath+=fileExt;
                if (CommonUtils.getInstance().downloadFileToTemp(link, destPath, null)) {
                    CommonUtils.setPrinterSettingFilePath(this, destPath, hashKey);
                    Log.i(t, "getBrotherTemplateFile link successfully: "+destPath);
                } else {
                    Log.e(t, "getBrotherTemplateFile link failed");
                }
            } catch (Exception e ) {
                e.printStackTrace();
            }
        } 
        Log.i(t, "getBrotherTemplateFile file: "+file);
        return file;
    }

    protected String getBinFile(FormEntryPrompt mFepForPrinting) {
        String link = mFepForPrinting.getPrinterSettingFileValues();
        String tmpDir = GlobalConstants.FILE_BIN_PATH;
        String hashKey = CommonUtils.getMd5Hash(link);

        String binFile = CommonUtils.getPrinterSettingFilePath(this, hashKey);
        if (!new File(GlobalConstants.FILE_BIN_PATH+binFile).exists()) {
            try {
                FileUtils.createFolder(tmpDir);

                // Setting files are always saved with a ".bin" extension, named by the link's
                // hash.
                String destPath = tmpDir + hashKey + ".bin";
                if (CommonUtils.getInstance().downloadFileToTemp(link, destPath, null)) {
                    CommonUtils.setPrinterSettingFilePath(this, destPath, hashKey);
                    Log.i(t, "getBinFile link successfully: "+destPath);
                } else {
                    Log.e(t, "getBinFile link failed");
                }
            } catch (Exception e ) {
                e.printStackTrace();
            }
        } 
        Log.i(t, "getBinFile binFile: "+binFile);
        return binFile;
    }

    /**
     * Loads the printer setting file into the Brother SDK and returns its paper description, or
     * null when the paper cannot be read or any step throws.
     */
    protected Paper getPaper(FormEntryPrompt mFepForPrinting) {
        Paper paper = null;
        try {
            MsgDialog msgDialog = new MsgDialog(this);
            MsgHandle msgHandle = new MsgHandle(this, msgDialog);
            ImagePrint imgPrint = new ImagePrint(this, msgHandle, msgDialog);
            String binFile = getBinFile(mFepForPrinting);
            imgPrint.setBinFile(binFile);
            imgPrint.setPrinterInfo();
            paper = imgPrint.getPrinter().getPaper();
            if (paper != null) {
                Log.i(t, "getPaper binFile: "+binFile
                        +", printerModel:"+imgPrint.getPrinterInfo().printerModel
                        +", mPaperId:"+paper.mPaperId
                        +", mLabelType:"+(int) paper.mLabelType
                        +", mPaperName:"+paper.mPaperName
                        +", mPaperNameInch:"+paper.mPaperNameInch
                        +", mPaperWidth:"+paper.mPaperWidth
                        +", mPaperHeight:"+paper.mPaperHeight
                        +", mPaperWidthDot:"+paper.mPaperWidthDot
                        +", mPaperHeightDot:"+paper.mPaperHeightDot
                        +", mImageAreaWidthDot:"+paper.mImageAreaWidthDot
                        +", mImageAreaHeightDot:"+paper.mImageAreaHeightDot
                        +", mPhysicalOffsetXDot:"+paper.mPhysicalOffsetXDot
                        +", mPhysicalOffsetYDot:"+paper.mPhysicalOffsetYDot
                        +", mLabelWidth:"+paper.mLabelWidth
                        +", mLabelLength:"+paper.mLabelLength
                        +", mPinOffsetLeft:"+paper.mPinOffsetLeft
                        +", mPinOffsetRight:"+paper.mPinOffsetRight
                        );
            } else {
                Log.i(t, "getPaper binFile: "+binFile
                        +", printerModel:"+imgPrint.getPrinterInfo().printerModel
                        +", paper null");

            }
        } catch (Exception e) {e.printStackTrace();}
        return paper;
    }

    public void printFileToZebra(FormEntryPrompt mFepForPrinting) {
        Log.i(t, "printFileToZebra ref:"+mFepForPrinting.getIndex().getReference());
        // The prompt is stored so that exportZebra, called later, builds its task from this same
        // prompt.
        this.mFepForPrinting = mFepForPrinting; // fix prompt for the first print
        // The action parameter is a comma list of "FORMAT|path" pairs, e.g.
        // "PNG|/data/photo,ZPL|/data/label"; entries without exactly one "|" are skipped.
        String[] params = mFepForPrinting.getActionParam().split(",");
        try {
            for (String param : params) {
                String pair[] = param.split("\\|");
                if (pair.length != 2)
                    continue;
                String dataFormat = pair[0];
                String dataName = pair[1];
                Object answer = getAnswerValueFromPath(dataName, mFepForPrinting.getIndex().getReference());
                if (answer instanceof String) {
                    String value = (String) answer;
                    String pdfPath = downloadFileForPrint(value);
                    if (!StringUtils.isNullOrEmpty(param)) {
                        // PDF is only printed on Brother RJ/TD models; for other printers it is
                        // logged and skipped.
                        if ("PDF".equals(dataFormat)) { // print PDF file during print with Brothers

                            if (CommonUtils.getInstance().isBrotherRJ_TDModel(this)) {
                                // The return value is ignored; the call is made so the printer
                                // setting file is downloaded and loaded before printing.
                                getPaper(mFepForPrinting);
                                Log.i(t, "printFileToZebra Brother add:"+dataFormat+" | "+pdfPath);
                                sendPdfToPrinter(pdfPath);
                            } else {
                                Log.i(t, "printFileToZebra return due to [Not support PDF]");
                            }
                        } else if ("PNG".equals(dataFormat)) { // png
                            Vector<String> input = new Vector<String>();
                            input.add(pdfPath);
                            if (CommonUtils.getInstance().isBrotherRJ_TDModel(this)) {
                                getPaper(mFepForPrinting);
                                Log.i(t, "printFileToZebra Brother add:"+dataFormat+" | "+pdfPath);
                                processPrint(new PrintBrotherCallback(input, mFepForPrinting));
                            } else {
                                Log.i(t, "printFileToZebra add:"+dataFormat+" | "+pdfPath);
                                processPrint(new PrintCallback(input, mFepForPrinting));
                            }
                        } else if ("ZPL".equals(dataFormat)) {
                            Vector<String> input = new Vector<String>();
                            input.add(pdfPath);
                            Log.i(t, "printFileToZebra add:"+dataFormat+" | "+pdfPath);
                            processPrint(new PrintZebraZPLCallback(input, mFepForPrinting));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void displaySettings(Connection connection) {
        try {
            NetworkDiscoverer.localBroadcast(new DiscoveryHandler() {
                @Override
                public void foundPrinter(DiscoveredPrinter printer) {

                }

                @Override
                public void discoveryFinished() {

                }

                @Override
                public void discoveryError(String message) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per rendered page: it prints the current page, then either moves to the next
     * page or ends the run and restores the form position.
     */
    public void printPDF() {
        try{
            if (mPrintStatus==PrintStatus.START || mPrintStatus==PrintStatus.PRINTING) {
                LinearLayout container = (LinearLayout)this.findViewById(R.id.full_widget_container);
                Log.i(t, "printPDF page:"+mPrintingPage+", status:"+mPrintStatus+", mSinglePrintPage:"+mSinglePrintPage+", child count:"+container.getChildCount());
                // No child views yet means the page has not been laid out, so the call returns and
                // printing is retried when the view is ready.
                if(container.getChildCount()==0){
                    Log.i(t, "printPDF return to wait for view generated");
                }else{
                    Log.i(t, "printPDF mPrintStatus:"+mPrintStatus);
                    // In the START state nothing is printed; the run only moves on to the first
                    // page.
                    if (mPrintStatus==PrintStatus.PRINTING) {
                        // Export the page's views to bitmaps
                        ViewGroup lastLayout = (ViewGroup)this.findViewById(R.id.inside_widget_container);
                        Vector<String> input = new Vector<String>();
                        exportFormViewToBitmaps(lastLayout, input);

                        if (CommonUtils.getInstance().isZebraPrinting(this)) { 
                            Log.i(t, "printPDF exportZebra");
                            exportZebra(input);
                        } else {
                            if (CommonUtils.getInstance().isBrotherRJ_TDModel(this)) {
                                getPaper(mFepForPrinting);
                                processPrint(new PrintBrotherCallback(input, mFepForPrinting));
                            } else {
                                String pdfPath = exportPdfNew(input);
                                if (pdfPath != null) {

                                    sendPdfToPrinter(pdfPath);
                                }
                            }
                        }
                    }

                    // The list of page breaks is built on first use so the page count below is
                    // known.
                    if (mPageBreakList.size()==0)
                    {
                        getAllBreakPageQuestions(mFormEntryController);
                    }
                    // Stops after the last page, or right away when a single page was chosen; e.g.
                    // with 3 pages the pages 0, 1 and 2 are printed, then it finishes.
                    if (mPrintingPage!=mSinglePrintPage && mPrintingPage<mPageBreakList.size()-1)
                    {
                        Log.i(t, "printPDF Step #1: Show FV in printing mode for each page");
                        // 1.set status printing
                        mPrintStatus = PrintStatus.PRINTING;
                        // 2.increase print page and jump
                        mCurrentPage = ++mPrintingPage;
                        showPage(AnimationType.FADE);
                    } else {
                        // reset all print page params after finishing print
                        mPrintStatus = PrintStatus.COMPLETED;
                        mPrintingPage = 0;
                        mSinglePrintPage = 0;
                        mCurrentPage = 0;
                        ZebraPrintView.cleanUp();
                        // 2.reset index to QuestionPageIndex when to print in FV
                        Log.i(t, "printPDF mJumpAfterScanIndex "+mJumpAfterScanIndex);
                        // A saved jump index takes priority over the current index, and it is used
                        // only once.
                        if (mJumpAfterScanIndex!=null)
                        {
                            mCurrentIndex = mJumpAfterScanIndex;
                            mJumpAfterScanIndex = null;
                        }
                        Log.i(t, "printPDF mCurrentIndex: "+mCurrentIndex);
                        // jump to latest question for controller
                        if (mFormEntryController!=null) {
                            this.mFormEntryController.jumpToIndex(mCurrentIndex);
                            // The single-question view is restored only if it was the mode in use
                            // before printing.
                            if(mbSingleWidgetBak){
                                swithToQV();
                            }else{
                                refreshCurrentPage();
                            }

                        } else {
                            Log.i(t, "printPDF mFormEntryController = null ");
                        }
                        // 3.remove print progress dialog
                        removeDialog(23);

                        Log.i(t, "printPDF "+PrintStatus.COMPLETED);
                    }
                }
            }
        }catch (Error e2){
            e2.printStackTrace();
            removeDialog(23);
        }catch (Exception e){
            e.printStackTrace();
            removeDialog(23);
        }
    }

	private static final String logTag = "FormEntryTabletActivity";
	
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
	
	/**
	 * Walks backward from searchIndex one index at a time. It stops at the first repeat event of
	 * the same group, on leaving the form, or on reaching another index of that group. It returns
	 * null unless the repeat event was found. Any error, including memory and stack errors, ends
	 * the walk with the result so far.
	 */
	private FormIndex getQuestionInLastSection(FormIndex searchIndex) {
		Log.i(t, "getQuestionInLastSection searchIndex , group name: " + getGroupName(searchIndex));
		FormIndex rtn = null;
		FormIndex fi = searchIndex;//start from index of parent group
		while (true) {
			try {
				FormIndex previousIndex = mFormEntryModel.getForm().decrementIndex(fi);
				fi = previousIndex;
				Log.i(t, "getQuestionInLastSection fi , group name: " + getGroupName(fi));
				// The event check comes first, so a repeat prompt of the same group is returned
				// before the group-name stop below would end the walk.
				if ((mFormEntryController.getModel().getEvent(fi) == FormEntryController.EVENT_REPEAT)
						&& getGroupName(fi) == getGroupName(searchIndex)) {
					Log.i(t, "getQuestionInLastSection FOUND EVENT_REPEAT" );
					rtn = fi;
					break;
				}
				if(!fi.isInForm()) {
					break;
				}
				if (getGroupName(fi) == getGroupName(searchIndex)) {
					break;
				}
			} catch (OutOfMemoryError e) {
				Log.i(t, "getQuestionInLastSection OutOfMemoryError" );
				break;
			} catch (StackOverflowError e) {
				e.printStackTrace();
				Log.i(t, "getQuestionInLastSection StackOverflowError" );
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		
		Log.i(t, "getQuestionInLastSection ret: " + rtn);
		return rtn;
	}
	
	/**
	 * True only when the template element of childFormIdx's parent is the same object as the
	 * template element of parentFormIdx. A null reference or any exception gives false.
	 */
	private boolean isChildFormIndex(FormIndex parentFormIdx, FormIndex childFormIdx) {
		boolean isChild = false;
	    try {
	    	TreeReference refParent = mFormEntryModel.getForm().getChildInstanceRef(parentFormIdx);
	        if (refParent != null) {
	        	TreeElement elParent =  mFormEntryModel.getForm().getInstance().getTemplatePath(refParent);
	        	TreeReference refChild = mFormEntryModel.getForm().getChildInstanceRef(childFormIdx);
	        	if (refChild != null
	        			&& elParent == mFormEntryModel.getForm().getInstance().getTemplatePath(refChild).getParent()) {
	        		isChild = true;
	        	}
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    Log.i(t, "isChildFormIndex: " + isChild);
		return isChild;
	}
	
	/**
	 * The model is moved to fi only so the caption and repeat header are read for that section.
	 * The finally block moves it back to the current index before the user answers. The delete
	 * itself runs later in the listener, which passes fi directly.
	 */
	protected void createDeleteSectionConfirmDialog(final FormIndex fi) {

		mAlertDialog = new AlertDialog.Builder(this).create();
		FormIndex curFormIndex = mFormEntryModel.getFormIndex();
		mFormEntryController.jumpToIndex(fi);

		DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
				case DialogInterface.BUTTON1:
					Log.i(t, "deleteRepeat index.ref:" + fi.getReference());

					try {
						FormEntryCaption repeatGroupLabel = mFormEntryModel.getCaptionPrompt(fi);
						// getMultiplicity is zero-based, so 1 here means the first instance.
						int newRepeatCount = repeatGroupLabel.getMultiplicity() + 1;
		                
						// Counts the expanded instances that share fi's parent. A repeat nested in
						// several parents is counted only within its own parent.
						Vector<TreeReference> v = mFormEntryModel.getForm().getInstance().expandReference(fi.getReference().genericize());
						int count = 0;
						
						for(int g = 0; g < v.size(); g++) {

							Log.i(t, "deleteRepeat  v:" + v.get(g));
							if(fi.getReference().getParentRef().equals(v.get(g).getParentRef()))
								count++;
							
						}
						Log.i(t, "deleteRepeat count:" + count + ", mutiplicity:" + newRepeatCount);
						// The only remaining instance of the first multiplicity is kept and just
						// emptied, so the section never vanishes from the form. In every other
						// case the repeat is deleted and the model jumps to the index deleteRepeat
						// returns.
						if(count == 1 && newRepeatCount == 1) {
							Log.i(t, "deleteRepeat last section: CLEAR VALUE ONLY!");
							clearAllDataOfLastSection(fi);
						} else {
			                FormIndex idx = mFormEntryController.deleteRepeat(fi);
			                mFormEntryController.jumpToIndex(idx);
						}
						
						if (!mbSingleWidget) {
							// dismiss the soft keyboard if an input field has focus
							View currFocus = null;
							if(mCurrentView == null) { 
								doFormsLinearLayout miv = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);		
								currFocus = miv.findFocus();
							} else 
								currFocus = mCurrentView.findFocus();
							Log.d(t, "deleteRepeat currFocus:" + currFocus + (currFocus!=null?", isFocused:" + currFocus.isFocused():""));
							// The keyboard is hidden only when it is up and an EditText or
							// autocomplete field holds focus. The focused view is about to be
							// removed along with the rest of the layout.
							if(isKeyBoardVisible) {
								hideMenuPopup();
								if (currFocus != null && currFocus.isFocused() && (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView)) {
									InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.hideSoftInputFromWindow(
											currFocus.getWindowToken(), 0);
									Log.i(t, "deleteRepeat hide keyboard");
								}
							}
						}
						
		                LinearLayout ll = (LinearLayout) findViewById(R.id.full_widget_container);        

						// Every cached view map refers to views about to be removed. They are
						// emptied before the full-width container is rebuilt so no stale view is
						// reused.
						mFormIndexQuestionViewList.clear();
		                mRepeatViewList.clear();
		                mFixedTableViewList.clear();
		                mEndRepeatViewList.clear();
		                mPageBreakList.clear();
		                cleanUpViews();

		        		// Change notifications are switched off while views are torn down, so
		        		// removal is not taken as an answer edit. They are switched on again
		        		// before the questions are redrawn.
		        		questionViewChangeListener.setEnable(false);
		        		ll.removeAllViews();
		        		questionViewChangeListener.setEnable(true);
		                showQuestionsInFullWidget();
			            setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
		                Log.i(t, "deleteRepeat end: curr index.ref:" + mFormEntryModel.getFormIndex().getReference());
					}
					break;
				case DialogInterface.BUTTON2:
					return;
				}
			}
		};
		try {
			FormEntryCaption repeatSectionCaptionPrompt = mFormEntryModel.getCaptionPrompt(fi);

			// The number shown is the one-based position. For example, multiplicity 2 is shown as
			// "(3)". A non-empty repeat header replaces it.
			String s3 = "" + (repeatSectionCaptionPrompt.getMultiplicity() + 1);
			String s2 = " (" + s3 + ")";
			String s = repeatSectionCaptionPrompt.getLongText() + s2;

			String sRepeatHeader = FormEntryActivity.mFormEntryController.getModel().getCaptionPrompt(fi).toEntryPrompt().getRepeatHeader();
			if(!StringUtils.isNullOrEmpty(sRepeatHeader))  {
				s = repeatSectionCaptionPrompt.getLongText() + " (" + sRepeatHeader + ")";
			}
			
			mAlertDialog.setTitle(getString(R.string.delete_repeat));
			mAlertDialog.setMessage(getString(R.string.delete_repeat_confirm,
					s));

			mAlertDialog.setCancelable(false);
			mAlertDialog.setButton(getString(R.string.yes), quitListener);
			mAlertDialog.setButton2(getString(R.string.no), quitListener);
			mAlertDialog.show();
		} finally {
			mFormEntryController.jumpToIndex(curFormIndex);
		}
	}
	
	/**
	 * True when exactly one instance of fi's repeat exists under fi's parent.
	 */
	private boolean containsOnlyOneSection(FormIndex fi) {
		boolean ret = false;

		Vector<TreeReference> v = mFormEntryModel.getForm().getInstance().expandReference(fi.getReference().genericize());
		int count = 0;
		
		for(int g = 0; g < v.size(); g++) {
			if(fi.getReference().getParentRef().equals(v.get(g).getParentRef()))
				count++;
		}
		Log.i(t, "containsOnlyOneSection count:" + count);
		if(count == 1)
			ret = true;
		return ret;
	}
	
	/**
	 * A newly created repeat index recorded for treeIdx takes precedence over the index held by
	 * the view. A null listener leaves the view with no delete action. That happens when there is
	 * no index, when only one section exists, or when deletion is disallowed and the section holds
	 * data.
	 */
	private void refreshDeleteSectionControls(TreeIndexElement treeIdx, TabletRepeatQuesionView repeatQuestionView) {
		if (repeatQuestionView != null) {
			try {
				FormIndex deleteIdx = mNewRepeatIdx.get(treeIdx);
				if (deleteIdx == null)
					deleteIdx = repeatQuestionView.getDeleteIndex();

				Log.i(t, "refreshDeleteSectionControls index " + 
						((deleteIdx!=null)?deleteIdx.getReference():"null") + repeatQuestionView.getDeleteIndex());				
	            // This is read before the null check. With a null deleteIdx the catch below
	            // handles any failure and the listener is left unchanged.
	            FormEntryCaption repeatSectionCaptionPrompt = mFormEntryModel.getCaptionPrompt(deleteIdx);
				
	            if (deleteIdx == null || containsOnlyOneSection(deleteIdx) || 
	            		(!repeatSectionCaptionPrompt.isAllowDelete() && isSectionNotEmpty(deleteIdx))) {
	            	repeatQuestionView.setDeleteSectionOnClickListener(null);
				} else {			
					final FormIndex fi = deleteIdx;
					repeatQuestionView.setDeleteSectionOnClickListener(new View.OnClickListener() {
		
						@Override
						public void onClick(View v) {
							// the current or parent section will be deleted, so skip validation
							boolean bWillBeDeleted = false;
							// Builds the reference of the neighbouring lower instance. For
							// example, an fi ending in multiplicity 3 is compared as multiplicity
							// 2. If the current question's parent equals it, the current question
							// is treated as going away and validation is skipped. A non-question
							// prompt always skips validation.
							int nextMult = fi.getReference().getMultLast() - 1;
							TreeReference genericRef = fi.getReference().clone();
							genericRef.setMultiplicity(genericRef.size()-1, nextMult);
							if(currentPromptIsQuestion()) {
								TreeReference refCurr = mFormEntryModel.getFormIndex().getReference();
								if (genericRef.equals(refCurr.getParentRef())) {
									bWillBeDeleted = true;
								}
							} else{//repeat question
								bWillBeDeleted = true;
							}
                            Log.i(t, "refreshDeleteSectionControls index ref " + mFormEntryModel.getFormIndex().getReference() +
                            		", fi.ref:" + fi.getReference() + ", genericRef.ref:" + genericRef + ", bWillBeDeleted:" + bWillBeDeleted);								
							if(bWillBeDeleted) {
								createDeleteSectionConfirmDialog(fi);
							} else if (validateCurrentAnswerInFV()) {
		                        saveCurrentAnswer(false);
		                        if (isValueChanged && !bRefreshingVariableRepeatCountTables) {
									showQuestionsInFullWidget();
								}
		                        createDeleteSectionConfirmDialog(fi);
							} 
						}
					});
				}
	
			} catch (Exception e) {
				Log.e(t, "refreshDeleteSectionControls Error");
				e.printStackTrace();
			}
		}
	}
    /**
     * Holds only for strict descendants of a collapsed reference. The collapsed header itself is
     * not inside its own section.
     */
    boolean isInCollapsedSection(TreeReference ref) {
    	boolean bCollapsed = false;
    	TreeReference found = null;
		for (Iterator<TreeReference> iter = mCollapsedFormIndex.iterator();
				iter.hasNext();) {
			TreeReference tarIdx = iter.next();
			if ((bCollapsed = (tarIdx.isParentOf(ref, false) && !tarIdx.equals(ref)))) {
				found = tarIdx;
				break;
			}
		}
		Log.i(t, "isInCollapsedSection ret " + ref + " of " + found  + ", ret:" + bCollapsed);	
		return bCollapsed;
    }
    
    /**
     * Reopens ref and every collapsed ancestor of it, so that ref becomes visible. Matches are
     * gathered first and removed afterward, so the list is not changed while its iterator is in
     * use. Returns true if anything was reopened.
     */
    boolean openCollapsedSectionIfNeed(TreeReference ref) {
    	List<TreeReference> founds = new ArrayList<TreeReference>();
		for (Iterator<TreeReference> iter = mCollapsedFormIndex.iterator();
				iter.hasNext();) {
			TreeReference tarIdx = iter.next();
			if (tarIdx.isParentOf(ref, false) || tarIdx.equals(ref)) {
				founds.add(tarIdx);
			}
		}
		for (Iterator<TreeReference> iter = founds.iterator();
				iter.hasNext();) {
			TreeReference refFound  = iter.next();
	    	mCollapsedFormIndex.remove(refFound);
		}
		Log.i(t, "openCollapsedSectionIfNeed ref" + ref + " count: " + founds.size());	
		return (founds.size()>0);

    }
    
    private void refreshCollapseSectionControls(TreeIndexElement treeIdx, final TabletRepeatQuesionView qv) {
		if (qv != null) {
			try {
				FormIndex deleteIdx = qv.getDeleteIndex();
				// The header state is taken from the list, so it survives views being rebuilt.
				if (mCollapsedFormIndex.contains(deleteIdx.getReference()))
					qv.setCollapseSection(TabletRepeatQuesionView.COLLAPSE);
				else
					qv.setCollapseSection(TabletRepeatQuesionView.OPEN);
				Log.i(t, "refreshCollapseSectionControls index " + 
						((deleteIdx!=null)?deleteIdx.getReference():"null"));				
	            qv.setCollapseSectionOnClickListener(new View.OnClickListener() {
                    @Override
                	public void onClick(View v) {
                        // A failed validation does not block toggling. The answer is simply not
                        // saved. The duplicate check keeps each reference in the list at most
                        // once.
                        if (validateCurrentAnswerInFV()) {
                            saveCurrentAnswer(false);
                        } 
                        final boolean bCollapse = qv.isCollapsedSection();
                        Log.i(t, "onClick bCollapse: " + bCollapse);				
                        if (bCollapse) {
                            qv.setCollapseSection(TabletRepeatQuesionView.OPEN);
                            mCollapsedFormIndex.remove(qv.getDeleteIndex().getReference());
                        } else {
                            qv.setCollapseSection(TabletRepeatQuesionView.COLLAPSE);
                            if (!mCollapsedFormIndex.contains(qv.getDeleteIndex().getReference()))
                                mCollapsedFormIndex.add(qv.getDeleteIndex().getReference());
                        }
						showQuestionsInFullWidget();
                    }
                });	
			} catch (Exception e) {
				Log.e(t, "refreshCollapseSectionControls Error");
				e.printStackTrace();
			}
		}		
    	
    }
 
	/**
	 * Walks backward until it leaves the form or returns to the group. Only relevant questions
	 * with a value count as data. An EmailReportData whose isNull is true counts as empty.
	 */
	private boolean isLastSectionNotEmpty(FormIndex searchIndex) {
		boolean isLastSectionNotEmpty = false;
		Log.i(t, "isLastSectionNotEmpty searchIndex , group name: " + getGroupName(searchIndex));
		FormIndex curIdx = searchIndex;
		while (true) {
			try {
				FormIndex previousIndex = mFormEntryModel.getForm().decrementIndex(curIdx);
				curIdx = previousIndex;
				Log.i(t, "isLastSectionNotEmpty fi , group name: " + getGroupName(curIdx));
				if (mFormEntryController.getModel().getEvent(curIdx) == FormEntryController.EVENT_QUESTION) {
					FormEntryPrompt fep = mFormEntryController.getModel().getQuestionPrompt(curIdx);
					if (fep.getAnswerValue() == null) {
						
					} else 
					if (mFormEntryController.getModel().isIndexRelevant(curIdx)) {
						if (fep.getAnswerValue() instanceof EmailReportData 
								&& ((EmailReportData)fep.getAnswerValue()).isNull() ) {
							Log.i(t, "isLastSectionNotEmpty EmailReportData isNull ");
						} else
						{
							Log.i(t, "isLastSectionNotEmpty value: " + fep.getAnswerText());
							isLastSectionNotEmpty = true;
							break;
						}
					}		
				}
				if(!curIdx.isInForm()) {
					break;
				}
				if (getGroupName(curIdx) == getGroupName(searchIndex)) {
					break;
				}
			} catch (OutOfMemoryError e) {
				Log.i(t, "isLastSectionNotEmpty OutOfMemoryError" );
				break;
			} catch (StackOverflowError e) {
				e.printStackTrace();
				Log.i(t, "isLastSectionNotEmpty StackOverflowError" );
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		
		Log.i(t, "isLastSectionNotEmpty ret: " + isLastSectionNotEmpty);
		return isLastSectionNotEmpty;
	}    
    private boolean isSectionNotEmpty(final FormIndex searchIndex) {
    	bSectionNotEmpty = false;
        try {
            FormIndex index = searchIndex;

            // Stops at the first question outside the section or at the first question with a value
            FormDef.IncrementCondition searchForParent = new FormDef.IncrementCondition() {
				@Override
                public boolean passed(Vector v, Vector v1, Vector vector_elements, FormDef form) {
                    // Only question positions are examined. Reaching a question outside the
                    // section, or a question that holds a value, returns true and stops the
                    // increment.
                    int lastMostChild = v.size() - 1;
                    if ((lastMostChild == -1 || vector_elements.elementAt(lastMostChild) instanceof QuestionDef)
                            && lastMostChild >= 0) {
                        TreeReference childRef = form.getChildInstanceRef(vector_elements, v1);
                        if (!searchIndex.getReference().isParentOf(childRef, false)) {
                            Log.i(t, "isSectionNotEmpty break at ref: " + childRef);
                            return true;
                        }
                        TreeElement el = form.getInstance().resolveReference(childRef);
                        if (el != null && el.isRelevant() && el.getValue() != null) {
                            if (el.getValue() instanceof EmailReportData 
                                    && ((EmailReportData)el.getValue()).isNull() ) {
                                Log.i(t, "isSectionNotEmpty EmailReportData isNull ref: " + childRef);	            			
                            } else {
                                Log.i(t, "isSectionNotEmpty break at ref: " + childRef + 
                                        ", val: " + el.getValue().getDisplayText());	            			
                                bSectionNotEmpty = true;
                                return true;
                            }
                        }
                    }
                    return false;
                }
			};
            
            // Keeps stepping while nothing has been found and the index is still in the form under
            // searchIndex. An exception ends the search with whatever was found so far.
            do {
                index = mFormEntryModel.getForm().incrementIndexByCondition(index, searchForParent);
            } while(!bSectionNotEmpty && index.isInForm() && searchIndex.getReference().isParentOf(index.getReference(), false));
        		
        } catch (OutOfMemoryError e) {
			Log.i(t, "isSectionNotEmpty OutOfMemoryError" );
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(t, "isSectionNotEmpty StackOverflowError" );
		} catch (Exception e) {
            e.printStackTrace();
        }
        
        Log.i(t, "isSectionNotEmpty searchIndex " + ((searchIndex!=null)?searchIndex.getReference():"null") + ", ret:" + bSectionNotEmpty);
        return bSectionNotEmpty;
    }
	
	/**
	 * Walks forward from searchIndex through the rest of the form. Repeat instances it meets are
	 * deleted and question answers are cleared, until it reaches the "add new repeat" prompt of
	 * the same group as searchIndex. The controller is left on the index just before that prompt,
	 * and that index is returned. If the end of the form is reached first, or an error is caught,
	 * the result is null.
	 */
	public FormIndex clearAllDataOfLastSection(FormIndex searchIndex) {
		Log.i(t, "clearAllDataOfLastSection searchIndex "
				+ searchIndex.getReference() + ", group name: "
				+ getGroupName(searchIndex));
		FormIndex originalIdx = searchIndex;
		FormIndex ret = null;
		try {
			while (true) {
				searchIndex = mFormEntryModel.getForm().incrementIndex(
						searchIndex);
				if (mFormEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
						&& (getGroupName(searchIndex)
								.equals(getGroupName(originalIdx)))) {
					Log
							.i(t,
									"clearAllDataOfLastSection EVENT_PROMPT_NEW_REPEAT ");
					FormIndex formIndex = mFormEntryModel.getForm()
							.decrementIndex(searchIndex);
					mFormEntryController.jumpToIndex(formIndex);
					ret = formIndex;
					break;
				} else if (mFormEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_REPEAT) {
					int mult = mFormEntryModel
							.getCaptionPrompt(searchIndex).getMultiplicity();
					Log
							.i(t,
									"clearAllDataOfLastSection EVENT_REPEAT: "
											+ searchIndex.getReference()
											+ ", canCreateModelIfNecessary"
											+ mFormEntryModel
									.canCreateModelIfNecessary(searchIndex)
											+ ", mutiplicity:" + mult);
					// Only repeats that have a created instance are deleted: either the
					// multiplicity is positive, or it is 0 and the model cannot create a new one.
					if (mult > 0
							|| (mult == 0
									 && !mFormEntryModel
											.canCreateModelIfNecessary(searchIndex))) {

						Log.i(t,
								"clearAllDataOfLastSection EVENT_REPEAT: delete sub section"
										+ searchIndex.getReference());
						mFormEntryController.deleteRepeat(searchIndex);
						// After deleteRepeat the following instances shift down, so the index is
						// stepped back one; the next increment then visits the position that moved
						// into place.
						searchIndex = mFormEntryModel.getForm().decrementIndex(
								searchIndex);
					}
				} else if (mFormEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_QUESTION) {
					Log
							.i(
									t,
									"clearAllDataOfLastSection EVENT_QUESTION: "
											+ mFormEntryModel
													.getQuestionPrompt(
															searchIndex)
													.getDataName());
					mFormEntryController.saveAnswer(searchIndex, null);

				}

				if (!searchIndex.isInForm()) {
					break;
				}

			}

		} catch (OutOfMemoryError e) {
			Log.i(t, "clearAllDataOfLastSection OutOfMemoryError");
		} catch (StackOverflowError overFlowError) {
			overFlowError.printStackTrace();
			Log.i(t, "clearAllDataOfLastSection StackOverflowError");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i(t, "clearAllDataOfLastSection ret: " + ret);
		return ret;

	}

	@Override
	protected FormIndex createAllSubGroup(FormIndex searchIndex) {
		Log.i(t, "createAllSubGroup searchIndex " + searchIndex
				+ ", group name: " + getGroupName(searchIndex));
		FormIndex originalIdx = searchIndex;
		FormIndex ret = null;
		try {
			while (true) {
				searchIndex = mFormEntryModel.getForm().incrementIndex(
						searchIndex);
				FormEntryCaption group = mFormEntryModel.getCaptionPrompt(
						searchIndex);
				if (mFormEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					Log.i(t, "createAllSubGroup EVENT_PROMPT_NEW_REPEAT: "
							+ getGroupName(searchIndex));
					if (getGroupName(searchIndex)
							.equals(getGroupName(originalIdx))) {

						Log.i(t, "createAllSubGroup break at "
								+ searchIndex);
						ret = searchIndex;
						break;
					}

					if (CommonUtils.getInstance().isVariableCountRepeat(
							mFormEntryModel, searchIndex))
					{
						if (mFormEntryModel
								.canCreateModelIfNecessary(searchIndex)) {
							mFormEntryController
									.newRepeatWithAutoNumber(searchIndex);
							Log.i(t, "createAllSubGroup newRepeat: "
									+ group.getLongText());
						}
					}
					else
					{
						if (mFormEntryModel
							.canCreateModelIfNecessary(searchIndex)
							&& group.getMultiplicity() == 0) {
							mFormEntryController
									.newRepeatWithAutoNumber(searchIndex);
							Log.i(t, "createAllSubGroup newRepeat: "
									+ group.getLongText());
						}
					}
				} else if (mFormEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_QUESTION) {
					FormEntryPrompt prompt = mFormEntryModel
							.getQuestionPrompt(searchIndex);
					Log
							.i(t,
									"createAllSubGroup triggerTriggerables EVENT_QUESTION: "
											+ prompt.getLongText());

					// Re-running triggerables updates the calculations and relevance that depend
					// on the repeats just created, before later questions are visited.
					mFormEntryModel.getForm().triggerTriggerables(
							searchIndex.getReference());

				}

				if (!searchIndex.isInForm()) {
					break;
				}

			}
		} catch (OutOfMemoryError e) {
			Log.i(t, "createAllSubGroup OutOfMemoryError");
		} catch (StackOverflowError overFlowError) {
			overFlowError.printStackTrace();
			Log.i(t, "createAllSubGroup StackOverflowError");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i(t, "createAllSubGroup ret: " + ret);
		return ret;

	}

	@Override
	protected void reNewForm() {
		Log.i(t, "reNewForm");
		mKeyId = null;
		mFormIndexQuestionViewList.clear();
		mRepeatViewList.clear();
		mEndRepeatViewList.clear();
		mPageBreakList.clear();
		mFixedTableViewList.clear();
		mPODViewList.clear();
		mCurrentPage = 1;
		cleanUpViews();

		LinearLayout fullWidgetLayout = (LinearLayout) findViewById(R.id.full_widget_container);
		fullWidgetLayout.removeAllViews();
		
		if(mbSingleWidget)
		{
			toggleSingleOrFullWidget(false);
		}
		
		mMenuBarMode = MenuBarMode.OFF;
		findViewById(R.id.form_view_footer_container).setVisibility(View.GONE);	
		QuestionNavigation navigater = (QuestionNavigation) findViewById(R.id.question_navigation);
		navigater.setVisibility(View.GONE);
		
		super.reNewForm();
	
	}

	/**
	 * The current answer is saved while bSwitchingView is true. In full-question mode the caches
	 * are rebuilt only when the current index has moved to a different page; otherwise the widgets
	 * are reshown only if the save succeeded.
	 */
	private void viewForm() {
		Log.i(t, "viewForm mCurrentView: " + mCurrentView);

		lockAdjustResize();
		cleanUpPopupMenu();
		initPopUpView();
		initNextButton();
		
		if(mCurrentView instanceof QuestionView && mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION )
		{
			hideSoftKey();
		}

		bSwitchingView = true;
		boolean saveCurrentAnswer = saveCurrentAnswer(false);
		bSwitchingView = false;

		if (CommonUtils.getInstance().isShowFullQuestion(this)) {
			
			int oldPage = mCurrentPage;
			refreshCurrentPageNotShowPage();
			Log.i(t, "viewForm oldPage: " + oldPage + ",mCurrentPage: " + mCurrentPage);
			if(oldPage != mCurrentPage)
			{
				mFormIndexQuestionViewList.clear();
				mRepeatViewList.clear();
				mEndRepeatViewList.clear();
				mPageBreakList.clear();
				mFixedTableViewList.clear();
				mPODViewList.clear();
				
				cleanUpViews();				
				
				LinearLayout fullWidgetLayout = (LinearLayout) findViewById(R.id.full_widget_container);
				fullWidgetLayout.removeAllViews();
			}
			

			if (mFormEntryModel.getFormIndex() != null) {
				openCollapsedSectionIfNeed(mFormEntryModel.getFormIndex()
						.getReference());
			}
			showQuestionsInFullWidget();
		}
		else if(saveCurrentAnswer)
		{
			showQuestionsInFullWidget();
		}
		
		toggleSingleOrFullWidget(false);
		hideSoftKey();
		setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000, false);
		

		QuestionView qv = getQuestionViewByIndex(mFormEntryModel.getFormIndex());

		if (mCurrentView == null) {
			if (qv instanceof QuestionView) {
				mCurrentView = qv;
				Log.i(t, "viewForm set mCurrentView:" + mCurrentView);
			}
		}

		hideMenuPopup();
		
	}

	/**
	 * Pages are numbered from 1. Page i covers indexes after break i-1, up to and including break
	 * i. If no page matches, mCurrentPage is returned. The break list is rebuilt on each call and
	 * cleared afterwards.
	 */
	protected int getCurrentPageByCurrentIndex() {
		int ret = mCurrentPage;

		getAllBreakPageQuestions(mFormEntryController);

		FormIndex searchIndex = mFormEntryModel.getFormIndex();
		for (int i = 1; i < mPageBreakList.size(); i++) {
			if (searchIndex != null && searchIndex.compareTo(mPageBreakList.get(i - 1)) > 0
					&& searchIndex.compareTo(mPageBreakList.get(i)) <= 0) {
				ret = i;
				break;
			}
		}

		mPageBreakList.clear();

		Log.i(t, "getCurrentPageByCurrentIndex:" + ret);
		return ret;
	}

	// Moves mCurrentPage to the page holding the current index without rendering it;
	// returns true if the page changed.
	protected boolean refreshCurrentPageNotShowPage()
	{
		boolean bSamePage = true;
		boolean ret = false;
		
		getAllBreakPageQuestions(mFormEntryController);
		
		FormIndex searchIndex = mFormEntryModel.getFormIndex();
		for (int i = 1; i < mPageBreakList.size(); i++) {
			if (searchIndex != null && searchIndex.compareTo(mPageBreakList.get(i - 1)) > 0
					&& searchIndex.compareTo(mPageBreakList.get(i)) <= 0) {
				if(i != mCurrentPage)
				{
					mCurrentPage = i;
					bSamePage = false;
				}
				break;
			}
		}
		
		// searchIndex is dereferenced here without a null check, unlike the loop above, so this
		// method expects a current index to be set.
		if(searchIndex.isBeginningOfFormIndex())
		{
			if(mCurrentPage != 1)
			{
				mCurrentPage = 1;
				bSamePage = false;
			}
		}
		
		
		if(!bSamePage)
		{
			ret = true;
		}		
		
		return ret;
	}

	
	@Override
	public void cleanUpView(FormIndex index) {
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i(t, "cleanUpView fi: " + index);
		}		
		
		// for fix table, remove the current table
		FixedTableQuesionView tableLayout = mFixedTableViewList.get(index.toString());
		if(tableLayout != null)
		{
			tableLayout.cleanUp();
			if (tableLayout.getParent() != null) {
				((LinearLayout) tableLayout.getParent()).removeView(tableLayout);
			}
			mFixedTableViewList.remove(index.toString());
		}
		
	}
	
	@Override
	protected void showBeginningView(boolean bHideMsg) {
		viewForm();
		refreshCurrentPage();
	};

	@Override
	protected void refreshFormView() {
		viewForm();
	}
	
	IAnswerData mOldAns;
	
	@Override
	protected void handleFormElementState() {
		Log.d(t, "handleFormElementState");
		isValueChanged = false;
		
		if(mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION)
		{
			mOldAns = mFormEntryModel.getQuestionPrompt().getAnswerValue();
		}
		
		mFormEntryModel.getForm().formElmStateListener = formElmStateListener;
		
		mDeleteRepeatList.clear();
	};

	
	@Override
	protected void unhandleFormElementState() {
		mFormEntryModel.getForm().formElmStateListener = null;
		
		if(mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION)
		{
			IAnswerData newAns = mFormEntryModel.getQuestionPrompt().getAnswerValue();

			// Questions are recounted only in full-widget mode and only when the answer actually
			// changed.
			isValueChanged = !compareAnswerData(mOldAns, newAns);
			if(isValueChanged && !mbSingleWidget)
			{
				countQuestions();
			}
		}
		
		mDeleteRepeatList.clear();
		Log.d(t, "unhandleFormElementState isValueChanged:" + isValueChanged);
	};

	/**
	 * Compares two answers as whole-number repeat counts. A null answer counts as 0, and each
	 * display text is converted with XPathFuncExpr.toNumeric and then truncated, so 3.7 and 3 are
	 * equal while 2 and 3 differ.
	 */
	private boolean isRepeatCountChanged(IAnswerData initialAnswer, IAnswerData newAnswer)
	{
		Double fa = 0.0;
		Double fb = 0.0;
		Log.d(t, "isRepeatCountChanged: oldAns: " + initialAnswer + " ;newAns: " + newAnswer);
		if(initialAnswer != null)
		{
			Log.d(t, "isRepeatCountChanged: oldAns: " + initialAnswer.getDisplayText());
			fa = XPathFuncExpr.toNumeric(initialAnswer.getDisplayText());

		}
		if(newAnswer != null)
		{
			Log.d(t, "isRepeatCountChanged: newAns: " + newAnswer.getDisplayText());
			fb = XPathFuncExpr.toNumeric(newAnswer.getDisplayText());
		}

		int ia = fa.intValue();
		int ib = fb.intValue();
		boolean result = !(Math.abs(ia - ib) == 0);

		Log.d(t, "isRepeatCountChanged: fa:" +  String.valueOf(ia) + ", fb:" + String.valueOf(ib) + ", ret:" + result);
		
		return result;
	}
	
	/**
	 * Marks every group whose count changed as accepted or not; when not accepted, each group's
	 * value is restored from the answer saved in mVariableRepeatCountTableOldAnswer.
	 */
	private void setAcceptedVariableRepeatCount(boolean bAcceptedVariableRepeatCount)
	{
		Set<TreeElement> keys = mVariableRepeatCountTableOldAnswer.keySet();
		Iterator<TreeElement> itr = keys.iterator();

		while (itr.hasNext()) {
		   TreeElement group = itr.next();
		   group.setAcceptedVarRepeatCount(bAcceptedVariableRepeatCount);
		   if(!bAcceptedVariableRepeatCount)
		   {
			   group.setValue(mVariableRepeatCountTableOldAnswer.get(group));
		   }
		   Log.i(t, "setAcceptedVariableRepeatCount ref:" + group.getRef());
		}
	}

    public void refreshVariableRepeatCountTables()
    {
    	Log.i(t, "refreshVariableRepeatCountTables size:" + mVariableRepeatCountTableList.size() + ", isValueChanged:" + isValueChanged);
    	boolean bAcceptedVariableRepeatCount;
    	if(isValueChanged && mVariableRepeatCountTableList.size() > 0 && (bAcceptedVariableRepeatCount = showConfirmDeleteVarCountTable()))
    	{
    		Log.i(t, "refreshVariableRepeatCountTables startDetectANR 1");
    		showExceedMaximumWarning();
    		startDetectANR(ANR_ELAPSED_TIME);
    		
    		
    		setAcceptedVariableRepeatCount(bAcceptedVariableRepeatCount);
    		
    		boolean[] result = deleteVariableRepeatCountTablesE2B();
    		
    		// Set before the deferred refresh is posted, so it stays true until the posted
    		// runnable finishes rebuilding the full widget; when no runnable is posted it is
    		// cleared at once in the else branch.
    		bRefreshingVariableRepeatCountTables = true;
    		
    		if(result[1])
    		{
    			// re-create the variable repeat count table
    			FormLoaderTask task = new FormLoaderTask();
    	        task.setFormLoaderListener(this);
    			task.createRepeatSectionN(mFormEntryController, false, true, mVariableRepeatCountTableList);
    			copyDefaultMediaFiles(mFormEntryModel.getForm(), true);
    		}
    		
    		mVariableRepeatCountTableList.clear();
    		mVariableRepeatCountTableOldAnswer.clear();
    		
    		// result[0] and result[1] come from deleteVariableRepeatCountTablesE2B; the view is
    		// rebuilt only if at least one of them is true, otherwise the current layout is kept.
    		if(true == result[0] || true == result[1])
    		{
    			if(!mbSingleWidget)
    			{
    				// The rebuild is posted to run after this call returns, so it happens after
    				// the surrounding cancelANRToasts and stopDetectANR; that is why a second ANR
    				// detection is started inside the runnable.
    				new Handler().post(
    						new Runnable() {
    							public void run() {
    					        	Log.i(t, "refreshVariableRepeatCountTables refresh FV" + ", mbSingleWidget:" + mbSingleWidget + 
    					        			", mFormEntryModel.getFormIndex().ref: " + mFormEntryModel.getFormIndex().getReference()
    					        			+ ", bSaving:" + bSaving);
    					        	
    					        	// mbSingleWidget is checked again because the mode may change
    					        	// between posting and running.
    					        	if(!mbSingleWidget)
    					        	{		
    					        		Log.i(t, "refreshVariableRepeatCountTables startDetectANR 2");
    					        		startDetectANR(ANR_ELAPSED_TIME);
    					        		
    					        		LinearLayout fullWidgetLayout = (LinearLayout) findViewById(R.id.full_widget_container);
    									mFormIndexQuestionViewList.clear();
    									mRepeatViewList.clear();
    									mFixedTableViewList.clear();
    									mPODViewList.clear();
    									mEndRepeatViewList.clear();
    									mPageBreakList.clear();
    									
    					        		FormIndex currIdx = null;
    					        		if(mCurrentView instanceof QuestionView)
    					        		{
    					        			currIdx = ((QuestionView) mCurrentView).getFormIndex();
    					        		}
    					        		Log.i(t, "refreshVariableRepeatCountTables currIdx:" + currIdx);
    					        		mCurrentView = null;
    									cleanUpViews();				

    									fullWidgetLayout.removeAllViews();
    									// Listener events are disabled while views are torn down
    									// and rebuilt so that focus changes made during the
    									// rebuild are not treated as user navigation; they are
    									// enabled again below on every path through this block.
    									questionViewChangeListener.setEnable(false);
    					        		
    					        		if (!mbSingleWidget && !bSaving)
    					        		{
    					        			showQuestionsInFullWidget();
    					        			
    					        			// If showQuestionsInFullWidget did not set a current
    					        			// view, the focus is restored by finding the widget
    					        			// for the index that was current before the rebuild
    					        			// and jumping the controller back to it.
    					        			if(mCurrentView == null)
    					        			{
    					        				View view = null;
    					                		doFormsLinearLayout mainLayout = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
    					                		view = traverseQuestionWidget(mainLayout, currIdx);
    					                		if (view instanceof IFormViewQuestionWidget) {
    					                			mCurrentView = ((IFormViewQuestionWidget)view).getQuesionView();	
    					                			mFormEntryController.jumpToIndex(currIdx);
    					                		}
    					                		Log.i(t, "refreshVariableRepeatCountTables currFocus: " + view + ", reset mCurrentView:" + mCurrentView);
    					        			}
    					        			
    					        		}

    									TreeElement node = null;
    									// The current index may point into a repeat instance that
    									// was just deleted; resolving its reference to a node
    									// tells the two cases apart, and a missing node sends the
    									// form back to its beginning.
    									if(mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM )
    									{
    					        			try
    					        			{
    					        				node = mFormEntryModel.getForm().getInstance().resolveReference(mFormEntryModel.getFormIndex().getReference());
    					        			}
    					        			catch(Exception ex)
    					        			{
    					        				ex.printStackTrace();
    					        			}
    					        		
    										if(node != null)
    										{
    											setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000, true);
    										}
    										else
    										{
    											Log.i(t, "refreshVariableRepeatCountTables node has been deleted -> jump to begin");
    					    					mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
    										}
    									}
    									
    									questionViewChangeListener.setEnable(true);
    									
    					        		bRefreshingVariableRepeatCountTables = false;
    					        		
    					        		cancelANRToasts();
    					        		stopDetectANR();
    					        		Log.i(t, "refreshVariableRepeatCountTables stopDetectANR 2");
    					        		
    					        		Log.i(t, "refreshVariableRepeatCountTables refresh FV END (2)");
    					        	}
    					        	else
    					        	{									        		
    					        		Log.i(t, "refreshVariableRepeatCountTables refresh FV END (3)");
    					        	}
    							}
    						});
    			}
    			else
    			{
    				bRefreshingVariableRepeatCountTables = false;
    				Log.i(t, "refreshVariableRepeatCountTables END (1)");
    			}

    		}

    		cancelANRToasts();
    		stopDetectANR();
    		Log.i(t, "refreshVariableRepeatCountTables stopDetectANR 1");
    	}
    	else
    	{
    		// Declined, unchanged or empty: the old counts are written back into each group before
    		// the lists are cleared.
    		setAcceptedVariableRepeatCount(false);
    		mVariableRepeatCountTableList.clear();
    		mVariableRepeatCountTableOldAnswer.clear();
    		
    		// The list was cleared just above, so size() is 0 here and this runnable is never
    		// posted.
    		if(!mbSingleWidget && mVariableRepeatCountTableList.size() > 0 )
    		{
				new Handler().post(
						new Runnable() {
							public void run() {
					        	Log.i(t, "refreshVariableRepeatCountTables refresh FV NOT DELETE AND RE-CREATE " + ", mbSingleWidget:" + mbSingleWidget + 
					        			", bSaving:" + bSaving);
					        	
					        	if (!mbSingleWidget && !bSaving)
					        	{
					    			showQuestionsInFullWidget();
					        	}

							}
						});
    		}
    	}
    	
    	// Set on every path, whether the change was accepted or not.
    	bNeedToConfirmVariableRepeatCountTables = true;

    }

	Looper mLooper;

	public boolean deleteVariableRepeatCountTables()
	{
		Log.i(t, "deleteVariableRepeatCountTables");
		FormEntryModel formEntryModel = mFormEntryController.getModel();

		FormIndex index = formEntryModel.getFormIndex();
		FormIndex startIndex = FormIndex.createBeginningOfFormIndex();
		// Each scan moves the controller and restores the saved index at the end, even when an
		// error is caught, so the user's position is kept.
		mFormEntryController.jumpToIndex(startIndex);

		boolean bDeleted =false;		
		try{
			do {
				// Walks forward through every index. At an EVENT_PROMPT_NEW_REPEAT that matches a
				// listed table, it only reports true and deletes nothing.
				startIndex = formEntryModel.getForm().incrementIndex(startIndex);
				FormEntryCaption fc = formEntryModel.getCaptionPrompt(startIndex);

				if (formEntryModel.getEvent(startIndex) == FormEntryController.EVENT_REPEAT) 
				{
					if(mVariableRepeatCountTableList.contains(startIndex.getReference())){
						Log.i(t, "deleteVariableRepeatCountTables DELETE REPEAT:  "+fc.getLongText()+", fc.getMultiplicity(): "+fc.getMultiplicity()+", ref:"+startIndex.getReference());
						startIndex = mFormEntryController.deleteRepeat(startIndex);		
						// deleteRepeat returns an index that the next incrementIndex would step
						// past. Moving back one keeps the following repeat instance from being
						// skipped on the next pass.
						startIndex = formEntryModel.getForm().decrementIndex(startIndex);
						bDeleted = true;
					}
					else
					{
						Log.i(t, "deleteVariableRepeatCountTables "+fc.getLongText());
					}
				}
				else if(formEntryModel.getEvent(startIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT)
				{
					Log.i(t, "deleteVariableRepeatCountTables EVENT_PROMPT_NEW_REPEAT: " + startIndex.getReference());
					for (TreeReference ref1 : mVariableRepeatCountTableList) {
						if(ref1.genericize().equals(startIndex.getReference().genericize()))
						{
							bDeleted = true;
							break;
						}
					}
				}

			}while (startIndex.isInForm());
		}
		catch(OutOfMemoryError e)
		{
			Log.i(t, "deleteVariableRepeatCountTables OutOfMemoryError");
		}		
		catch(StackOverflowError e)
		{
			e.printStackTrace();
			Log.i(t, "deleteAllRepeatSectionN StackOverflowError");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		mFormEntryController.jumpToIndex(index);

		Log.i(t, "deleteVariableRepeatCountTables bDeleted:"+bDeleted);
		return bDeleted;
	}

	protected void refreshVariableRepeatCountTablesE2B() {
		Log.i(t, "refreshVariableRepeatCountTablesE2B size:"+mVariableRepeatCountTableList.size());
		if(mVariableRepeatCountTableList.size() > 0)
		{
			boolean[] result = deleteVariableRepeatCountTablesE2B();//return {deleted, new}
			// New instances are created only after deletion, so createRepeatSectionN builds up to
			// the new count from what remains.
			if(result[1] == true)//added
			{
				FormLoaderTask loader = new FormLoaderTask();
				loader.setFormLoaderListener(this);

				loader.createRepeatSectionN(mFormEntryController, false, true, mVariableRepeatCountTableList);
				copyDefaultMediaFiles(mFormEntryModel.getForm(), true);
			}

			// The list is cleared whether or not anything changed, so each change of a count
			// variable is processed once.
			mVariableRepeatCountTableList.clear();
			if((true == result[0] || true == result[1]) && !mbSingleWidget)
			{				
				// The full-widget view is rebuilt in a later message on the UI thread. Every view
				// cache is cleared first so that no view stays mapped to a deleted instance.
				new Handler().post(new Runnable() {		
					@Override
					public void run() {
						Log.i(t, "refreshVariableRepeatCountTablesE2B refresh FV");
						LinearLayout scrollView = (LinearLayout) findViewById(R.id.full_widget_container);
						mFormIndexQuestionViewList.clear();
						mRepeatViewList.clear();
						mFixedTableViewList.clear();
						mPODViewList.clear();
						mEndRepeatViewList.clear();
						mPageBreakList.clear();

						cleanUpViews();
						scrollView.removeAllViews();
												
						showQuestionsInFullWidget();
						
						TreeElement node = mFormEntryModel.getForm().getInstance().resolveReference(mFormEntryModel.getFormIndex().getReference());
						// The index that was current may point into a deleted instance. In that
						// case, navigation falls back to the beginning of the form.
						if(node != null)
						{
							setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);		
						}
						else
						{
							Log.i(t, "refreshVariableRepeatCountTablesE2B node has been deleted -> jump to begin");
							mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
						}
					}
				});
			}
		}
	}
	
	public boolean[] deleteVariableRepeatCountTablesE2B()
	{
		Log.i(t, "deleteVariableRepeatCountTablesE2B START");
		// result[0] means the count decreased or instances were deleted. result[1] means more
		// instances must be created.
		boolean[] result = {false, false};
		FormEntryModel formEntryModel = mFormEntryController.getModel();

		FormIndex index = formEntryModel.getFormIndex();
		// Scans from the end of the form backwards, so deleting an instance does not shift the
		// positions of instances not yet visited.
		FormIndex startIndex = FormIndex.createEndOfFormIndex();
		mFormEntryController.jumpToIndex(startIndex);

		try{
			do {
				startIndex = formEntryModel.getForm().decrementIndex(startIndex);
				FormEntryCaption fc = formEntryModel.getCaptionPrompt(startIndex);

				if (formEntryModel.getEvent(startIndex) == FormEntryController.EVENT_REPEAT) 
				{
					int variableCount = CommonUtils.getInstance().getVariableCountRepeat(formEntryModel, fc.getIndex());
					Log.i(t, "deleteVariableRepeatCountTablesE2B:   ref:"+startIndex.getReference()+", fc.getMultiplicity(): "+fc.getMultiplicity()+", variableCount:" + variableCount);
					if(mVariableRepeatCountTableList.contains(startIndex.getReference()))
					{
						if(fc.isDeleteWhenVarChange())
						{					
							startIndex = mFormEntryController.deleteRepeat(startIndex);		
							// Steps back after the delete because the loop decrements before each
							// check. This keeps the scan position on the element just before the
							// removed instance.
							startIndex = formEntryModel.getForm().decrementIndex(startIndex);
							Log.i(t, "deleteVariableRepeatCountTablesE2B [isClearWhenVarChange] DELETE REPEAT: ref:" + startIndex.getReference());
						}
						else if(fc.getMultiplicity()>= variableCount)
						{
							//删除多余的对象
							Log.i(t, "deleteVariableRepeatCountTablesE2B DELETE REPEAT: ref:" + startIndex.getReference());
							startIndex = mFormEntryController.deleteRepeat(startIndex);		
							startIndex = formEntryModel.getForm().decrementIndex(startIndex);
						}
						else if(fc.getMultiplicity()<variableCount)
						{
							Log.i(t, "deleteVariableRepeatCountTablesE2B EVENT_REPEAT count increase: ref:" + startIndex.getReference().genericize());
							result[1] = true;
						}
					}
				}
				else if(formEntryModel.getEvent(startIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					
					int variableCount = CommonUtils.getInstance().getVariableCountRepeat(formEntryModel, fc.getIndex());
					Log.i(t, "deleteVariableRepeatCountTablesE2B: EVENT_PROMPT_NEW_REPEAT  ref:"+startIndex.getReference()+", fc.getMultiplicity(): "+fc.getMultiplicity()+", variableCount:" + variableCount);
					for (TreeReference ref1 : mVariableRepeatCountTableList) {
						if(ref1.genericize().equals(startIndex.getReference().genericize()))
						{
							// A repeat marked to clear on change has all its instances deleted
							// above, so it must be rebuilt from scratch whenever its count is
							// nonzero.
							if(fc.isDeleteWhenVarChange()) {
								Log.i(t, "deleteVariableRepeatCountTablesE2B [isClearWhenVarChange] count decrease: ref:" + startIndex.getReference().genericize());
								result[1] = true;
								break;
							}
														
							if(fc.getMultiplicity()>variableCount){
								Log.i(t, "deleteVariableRepeatCountTablesE2B count decrease: ref:" + startIndex.getReference().genericize());
								result[0] = true;
								break;
							}
							else if(fc.getMultiplicity()<variableCount) {
								Log.i(t, "deleteVariableRepeatCountTablesE2B count increase: ref:" + startIndex.getReference().genericize());
								result[1] = true;
								break;
							}	
							// A matching reference whose count has not changed needs no work, so
							// the search stops here.
							break;
						}
					}
				}
			}while (startIndex.isInForm());
		}
		catch(OutOfMemoryError e)
		{
			Log.i(t, "deleteVariableRepeatCountTablesE2B OutOfMemoryError");
		}		
		catch(StackOverflowError e)
		{
			e.printStackTrace();
			Log.i(t, "deleteVariableRepeatCountTablesE2B StackOverflowError");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		mFormEntryController.jumpToIndex(index);

		Log.i(t, "deleteVariableRepeatCountTablesE2B END deleted: " + result[0] + ", new: "+ result[1]);
		return result;
	}


	@Override
	public void loadingComplete(Object data) {		
		Log.i(t, "loadingComplete START mKeyId:"+mKeyId);
		View nextButton = findViewById(R.id.bottom_menu_controlling_button_next);
		nextButton.setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_menu_controlling_container).setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_menu_controlling_container2).setVisibility(View.VISIBLE);

		// A null key id marks a new record. The flag is set before super.loadingComplete so that
		// the load path can see it, and it is reset once a controller is returned.
		if(mKeyId==null)
		{
			bNeedToRefreshVarCountTable = true;
		}

		super.loadingComplete(data);

		if(data instanceof FormEntryController)
		{
			bNeedToRefreshVarCountTable = false;
			if(!isOpeningViewQV && (false == CommonConsts.NO_MENU_MODE_FLAG || false == CommonUtils.getInstance().isNeedToShowMenuBarPopup(this)))
			{
				triggerAutoStampWhenPageIsDisplayFirstTime();
			}
		}
		else
		{
			Log.i(t, "loadingComplete exit due to:" + data);
			createErrorDialog(getString(R.string.load_error, mFormName),true);
			return;
		}

		if(isOpeningViewQV) {
			unLockAdjustResize();
			int event = stepEventForQuestionView(true, true);
			// Steps past non-question events such as page breaks until a question or the end of
			// the form is reached.
			while(event != FormEntryController.EVENT_QUESTION && event != FormEntryController.EVENT_END_OF_FORM)
			{
				event = stepEventForQuestionView(true, true);
			}
			Log.i(t, "loadingComplete step next due to page-break event:" + event);
			
			toggleSingleOrFullWidget(true, true);
			refreshCurrentView();			
			QuestionNavigation navigator = (QuestionNavigation) findViewById(R.id.question_navigation);
			if(null != navigator)
				navigator.refreshFVButton(allowReturnToFV);
		}

		// Restores the saved position first, then handles any startup jump, which may move the
		// position again.
		String index = getIntent().getStringExtra("STACKED_FORM_INDEX");	
		restoreStackFormIndex(index);
		triggerJumpToAtStartup();
		
		if(mActionAutoStampQuestionList != null) mActionAutoStampQuestionList.clear();
		clearRememberFlag(mFormEntryModel.getForm().getInstance().getRoot());
		Log.i(t, "loadingComplete END");
	}
	
	/**
	 * Returns the number of elements visited. Once a node's hasRememberValue flag is cleared, its
	 * subtree is not descended into.
	 */
	public int clearRememberFlag(TreeElement element) {
		int res = 0;
		if(element != null) {
			res += 1;
			if("true".equals(element.getAttributeValue(null, "hasRememberValue"))) {
				element.setAttribute(null, "hasRememberValue", null);
				Log.i(t, "clearRememberFlag " + element.getRef());
			}
			else {
				for (int ii = 0; ii < element.getNumChildren(); ii++) {
					res += clearRememberFlag(element.getChildAt(ii));
				}
			}
		}
		return res;
	}

        
	/**
	 * Compares the string form of each index with the saved string. If nothing matches, the
	 * controller is left at whatever index the loop reached.
	 */
	protected void restoreStackFormIndex(String indexStr) {
		FormIndex index = null;
		try{
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			index = mFormEntryController.getModel().getFormIndex();
			do {	
				index = mFormEntryController.getModel().getForm().incrementIndex(index);
				if(index.toString().equals(indexStr)){
					mFormEntryController.jumpToIndex(index);
					// The page is redrawn only when the target is off the current page; otherwise
					// the question on the current page is selected.
					if(!isFormIndexInCurrentPage(mFormEntryModel.getFormIndex())) {
						refreshCurrentPage();
					}
					else
					{
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 10);
					}
					break;
				}
			}while (index.isInForm());
		}
		catch(OutOfMemoryError e)
		{
			Log.i(t, "restoreStackFormIndex OutOfMemoryError");
		}		
		catch(StackOverflowError e)
		{
			e.printStackTrace();
			Log.i(t, "restoreStackFormIndex StackOverflowError");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		Log.i(t, "restoreStackFormIndex idx:" + indexStr + ", res:" + (index != null ? index.getReference():"null"));
	}

	/**
	 * show Modal Dialog 
	 * @return mModalDialogResult
	 */
	private String showModalDialog(final int dialogID) {
		Log.i(t, "showModalDialog START dialogID: "+dialogID);
		stopDetectANR();
		// An empty string marks "no answer yet", so a dialog handler must store a non-empty value
		// to release the wait below.
		mModalDialogResult = "";
		// The dialog is built and shown on a new thread with its own Looper, so the caller can
		// wait synchronously for the user's answer. mLooper is kept so that the loop can be
		// stopped later.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();//in order to create dialog from back-ground thread
				mLooper = Looper.myLooper();		

				if(dialogID == 1)
				{
					mModalDialog = createUpdateVariableCountTableDialog();

				}
				else if (dialogID == 10) {
					if(true == startCaptureLocation())
					{
						mModalDialog = createLocationProgressDialog();
					}
					else
					{
						mModalDialog = createLocationInformDialog();
					}
				}

				if (mModalDialog != null) {
					mModalDialog.show();
				}
				Looper.loop();//keep process running
			}
		}).start();

		// Blocks the calling thread in 100 ms steps until a dialog callback sets a non-empty
		// result; if no dialog is created, or its callback never sets a result, this loop never
		// exits.
		while(mModalDialogResult.equals(""))
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Log.i(t, "showModalDialog END mModalDialogResult: "+mModalDialogResult);
		return mModalDialogResult;
	}

	private void showExceedMaximumWarning()
	{
		FormEntryModel formEntryModel = mFormEntryController.getModel();
		FormIndex index = formEntryModel.getFormIndex();
		ElapseTime elapseTime = new ElapseTime("showExceedMaximumWarning");

		try{
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			// stops at not yet created instances of repeats whose count is variable
			FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
				@Override
				public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef formDef) {
					int last = indexes.size() - 1;
					// The short-circuit order means that last == -1 fails the later last >= 0
					// test, so an empty index vector is never cast.
					if((last == -1 || elements.elementAt(last) instanceof GroupDef) && last >= 0 && ((GroupDef) elements.elementAt(last)).getRepeat())
					{
						TreeReference childRef = formDef.getChildInstanceRef(elements, multiplicities);
						if(formDef.getInstance().resolveReference(childRef) == null)
						{
							for (TreeReference ref1 : mVariableRepeatCountTableList) {
								if(childRef.genericize().equals(ref1.genericize()))
								{
									Log.i(t, "showExceedMaximumWarning ref1: " + ref1);
									return true;
								}
							}
						}
					}
					return false;
				}
			};

			FormIndex repeatIndex = formEntryModel.getFormIndex();
			do {
				repeatIndex = formEntryModel.getForm().incrementIndexByCondition(repeatIndex, condition);
				if(repeatIndex.getReference() != null)
				{
					int variableCount = formEntryModel.getVariableCountRepeat(repeatIndex);
					int maxRepeat = formEntryModel.getMaxRepeat(repeatIndex);
					Log.i(t, "showExceedMaximumWarning " + repeatIndex.getReference() + ", maxRep: " + maxRepeat + ", varcount: " + variableCount);
					// Only the first repeat whose variable count exceeds its maximum triggers the
					// warning. The loop then stops, so the message is shown once.
					if(variableCount > maxRepeat)
					{
						Log.i(t, "showExceedMaximumWarning show warning ");
						showConstraintMsg(getResources().getString(R.string.var_repeat_exceeds_maximum), 3000, new Runnable() {
							@Override
							public void run() {
							}
						});
						break;
					}
				}
			}while (repeatIndex.isInForm());
		}
		catch(OutOfMemoryError e)
		{
			Log.i(t, "showExceedMaximumWarning OutOfMemoryError");
		}		
		catch(StackOverflowError e)
		{
			e.printStackTrace();
			Log.i(t, "showExceedMaximumWarning StackOverflowError");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		mFormEntryController.jumpToIndex(index);
		elapseTime.end();
	}
	OnClickSensitive mOnClickSensitivePopupMenu;
	
	/**
	 * Returns true when the change may go ahead without asking, either because nothing is
	 * relevant, no old count is positive, or the user answered YES. It returns false only when the
	 * user declines.
	 */
	private boolean showConfirmDeleteVarCountTable() {
		
		// 1. check if at least one relevant for mVariableRepeatCountTableList in current index.
		boolean bHasOneRelevantTrue = false;
		for (TreeReference ref : mVariableRepeatCountTableList) {

			TreeElement te = mFormEntryModel.getForm().getInstance().resolveReference(ref);
			// A reference that no longer resolves to an element is treated as relevant, so a
			// missing node still counts toward asking for confirmation.
			if ( te == null || (te != null && te.isRelevant())){

				bHasOneRelevantTrue = true;
				break;
			}
		}
		
		// 2. no confirmation needed when no old answer has a positive count
		if(bNeedToConfirmVariableRepeatCountTables){
			
			boolean bResult = true;
			Iterator<TreeElement> keys = mVariableRepeatCountTableOldAnswer.keySet().iterator();
			while(keys.hasNext()) {
				
			    TreeElement key = keys.next();
			    
				Double count = 0d;
				IAnswerData oldAns = mVariableRepeatCountTableOldAnswer.get(key);
				
				if(oldAns==null){
					continue;
				}
				
				Log.d(t,"showConfirmDeleteVarCountTable: oldAns: " + oldAns.getDisplayText() );
				
				// The old count is read from the answer's display text, so it is compared as a
				// number only after conversion; any value above zero means existing rows could be
				// lost.
				count = XPathFuncExpr.toNumeric(oldAns.getDisplayText());
				
				if( count > 0){
					
					bResult = false;
					break;
				}
			}
			
			// When confirmation is pending and no old answer holds a positive count, there is
			// nothing to delete, so this returns true before relevance is even considered.
			if(bResult){
				
				Log.i(t,"showConfirmDeleteVarCountTable: NO NEED TO CONFIRM");
				return true;
			}
		}
		
		if(!bHasOneRelevantTrue){
			
			Log.i(t,"showConfirmDeleteVarCountTable all relevant = false: NO NEED TO CONFIRM");
			return true;
		}
		
		// 3. check where to trigger delete alert
		if(!bNeedToConfirmVariableRepeatCountTables){
			
			boolean bResult = false;
			for (TreeReference ref : mVariableRepeatCountTableList) {

				Log.i(t,"showConfirmDeleteVarCountTable ref:" + ref);
				
				if(ref.isAmbiguous()){
					
					continue;
				}
				
				bResult = true;
				
				for (TreeReference areaRef : mVariableRepeatCountTableList) {
					
					if(!areaRef.isAmbiguous()){
						
						continue;
					}
					
					// A concrete reference is matched against an ambiguous one by its generic
					// form; if some ambiguous entry covers it, that reference alone does not
					// trigger the alert.
					if(ref.genericize().equals(areaRef)){
						
						bResult = false;
						break;
					}
				}
				
				if(bResult){
					
					break;
				}
			}
			
			if(!bResult){
				
				Log.i(t,"showConfirmDeleteVarCountTable: NO NEED TO CONFIRM");
				return true;
			}
		}
		
		// The dialog result is stored in a field because the button listener writes it there; the
		// value is read only after the modal call returns.
		mModalDialogResult = showModalDialog(1);
		
		Log.i(t,"showConfirmDeleteVarCountTable: "+mModalDialogResult+", bNeedToConfirmVariableRepeatCountTables:"+bNeedToConfirmVariableRepeatCountTables);
		
		// Only an exact "YES" result confirms the deletion; any other value stored in
		// mModalDialogResult, including "NO", counts as a refusal.
		if (mModalDialogResult.equals("YES")) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * The modal dialog is expected to fill mLocationString before it returns; otherwise the last
	 * stored value, possibly null, is returned.
	 */
	private String getLocationForAutoStamp() {
		
		showModalDialog(10);
		return mLocationString;
	}
	
	private  AlertDialog createUpdateVariableCountTableDialog(){
		
		AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();

		DialogInterface.OnClickListener modalClickListener = new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch(which){
					case DialogInterface.BUTTON1:
						
						mModalDialogResult = "YES";
						break;
						
					case DialogInterface.BUTTON2:
						
						mModalDialogResult = "NO";
						break;
				}
			}
		};
		
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				// Quitting the looper on dismiss is what ends the modal wait in showModalDialog;
				// without it the waiting caller would not resume.
				if(mLooper!=null){
					
					try{
						
						mLooper.quit();
						Log.i(t,"onDismiss: mLooper.quit()");
					}catch(Exception e){
						
						e.printStackTrace();
					}
				}
			}
		});
		
		mAlertDialog.setMessage(getString(R.string.variable_repeat_delete_confirm));
		mAlertDialog.setButton(getString(R.string.yes), modalClickListener);
		mAlertDialog.setButton2(getString(R.string.no), modalClickListener);
		// The dialog cannot be cancelled, so it only closes through YES or NO, and
		// mModalDialogResult is always set before dismiss ends the wait.
		mAlertDialog.setCancelable(false);
		
		return mAlertDialog;
	}
	
	@Override
	protected void performNextAction(FormIndex fi){
		
		ElapseTime etime = new ElapseTime("performNextAction");
		
		Log.i( t ,"performNextAction START idx: "+mFormEntryModel.getFormIndex());
		
		bIsNextAction = true;
		mIndexForAction = null;
		
		try {
			
			fi.getReference();
			
			IAnswerData oldAns = null;
			boolean bReadOnly = false;
			
			// The old answer and read-only state are captured before saving, so they can later be
			// compared with the saved answer to detect a real change.
			if(mFormEntryModel.getEvent(fi) ==FormEntryController.EVENT_QUESTION){
			
				oldAns = mFormEntryModel.getQuestionPrompt(fi).getAnswerValue();
				bReadOnly = mFormEntryModel.getQuestionPrompt(fi).isReadOnly();
			}
			
			Log.i( t ,"performNextAction mCurrentView: "+mCurrentView+", bReadOnly:"+bReadOnly);
			
			// If no question view is attached, it is recovered from the widget container at the
			// current index so later removal and focus logic have a view to work on.
			if(mCurrentView==null){
				
				doFormsLinearLayout fvScrollView = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
				
				View view = traverseQuestionWidget(fvScrollView, mFormEntryModel.getFormIndex());
				
				if(view instanceof IFormViewQuestionWidget){
					
					mCurrentView = ((IFormViewQuestionWidget)view).getQuesionView();
					Log.i( t ,"performNextAction set mCurrentView:"+mCurrentView);
				}
				
			}
			
			// The skip setting is saved and put back right after the save, so a trend widget's
			// temporary "no skip" rule does not leak into later actions.
			boolean isSkipAllowed = isAllowSkip();
			
			LinearLayout linLayout = (LinearLayout)findViewById(R.id.full_widget_container);
			
			View widget = null;
			if(linLayout!=null){
				
				widget = getFVQuestionViewByIndex(mFormEntryModel.getFormIndex());
			}
			
			// a trend question may not be skipped while saving
			if( widget!=null && widget instanceof TabletTrendWidget ){
				
				setAllowSkip(false);
			}
			
			boolean success = saveCurrentAnswer(true);
			
			setAllowSkip(isSkipAllowed);
			
			// When flipping, the code moves on even if the save failed.
			if (success || bIsFlipping) {
				
				
				boolean isTrendAction = true;
				
				if(widget instanceof TabletTrendWidget){
					
					isTrendAction = ((TabletTrendWidget)widget).performNextAction(isValueChanged);
				}
				
				// A skippable question ends the action here without moving to the next index, and
				// the return also skips the OnClickSensitive resets at the end.
				if( !currentPromptIsQuestion()){
					
					
				} else if(mFormEntryModel.getQuestionPrompt(fi).isSkipable()){
					
					Log.i( t ,"performNextAction END current question has a SKIP - isTrendAction:"+isTrendAction);
					
					if(!isTrendAction){
						
						// clear the focus on current
						clearFocusAndHideKeyboard();
					}
					
					bIsNextAction =false;
					return;
				}
				
				Log.i( t ,"performNextAction current widget:"+widget);
				
				// set here the case for the email report
				if(widget instanceof EmailReportWidget && ((EmailReportWidget)widget).isMailToFocus() ){
					
					Log.i( t ,"performNextAction focus to mail content");
					
					((EmailReportWidget)widget).requestMailContentFocus();
					
					if(!isKeyBoardShowing()){
						
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.SHOW_IMPLICIT);
						
						Log.i( t ,"performNextAction show keyboard for Email Content");
					}
					
				}else if ( !isTrendAction ) {
					
					Log.i(t,"performNextAction TabletTrendWidget performNextAction isValueChanged:"+isValueChanged);
					
					if(isValueChanged){
						
						showQuestionsInFullWidget();
					}
					
					clearFocusAndHideKeyboard();
					
				} else {
					
					boolean bRefreshed = false;
					
					if ( isFormIndexInCurrentPage(mFormEntryModel.getFormIndex())) {
						
						boolean bChanged = false;
						boolean bFModifyOldAnsFlag = false;
						
						if(mFormEntryModel.getEvent(fi) ==FormEntryController.EVENT_QUESTION){
							
							IAnswerData	newAns = mFormEntryModel.getQuestionPrompt(fi).getAnswerValue();
							
							// A read-only question never counts as changed, even if its stored
							// answer differs after the save.
							if ( !bReadOnly && !compareAnswerData(oldAns, newAns)) {
								
								bChanged = true;
							}
							
							if(widget instanceof ILookupWidget){
								
								// For lookup widgets, a limit-to-list prompt forces a redraw as if
								// the answer had changed.
								bFModifyOldAnsFlag = mFormEntryModel.getQuestionPrompt(fi).isLimitToList();
							}
						}
						
						if (mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM) {
							
							findAndMoveToNextIndex( true);
							// The change listener is disabled while the page refreshes, so
							// rebuilding views does not fire change events; it is re-enabled right
							// after.
							questionViewChangeListener.setEnable(false);
							bRefreshed = refreshCurrentPage();
							questionViewChangeListener.setEnable(true);
						}
						
						Log.i( t ,"performNextAction bChanged: "+bChanged+", bRefreshed: "+bRefreshed);
						
						// A full redraw is needed only if the answer changed and neither the page
						// refresh nor a variable repeat count table refresh has already redrawn
						// it.
						if( ( bChanged || bFModifyOldAnsFlag) && !bRefreshed && !bRefreshingVariableRepeatCountTables){
						
							
							showQuestionsInFullWidget();
							
						}
							
						
					}else{
						
				
						Log.i( t ,"performNextAction SEARCH TOP INDEX FOR PAGE idx: "+mPageBreakList.get(mCurrentPage-1));
						
						// mCurrentPage is one-based here: page 1 reads mPageBreakList entry 0, so
						// mCurrentPage must be at least 1.
						FormIndex topIndex = mPageBreakList.get(mCurrentPage-1);
						
						mFormEntryController.jumpToIndex(topIndex);
						
						
						findAndMoveToNextIndex( true );
						if ( !isFormIndexInCurrentPage(mFormEntryModel.getFormIndex())) {
							
							refreshCurrentPage();
						}
					}
					
					View fqView = getFVQuestionViewByIndex(mFormEntryModel.getFormIndex());
					
					if(fqView instanceof IFormViewQuestionWidget){
						
						IFormViewQuestionWidget fvWidget =(IFormViewQuestionWidget)fqView;
						
						QuestionView nextQuestion = fvWidget.getQuesionView();
						
						View fouceView = null;
						
						// The old question view is taken off the layout before the next one takes
						// its place; every branch below that changes mCurrentView does the same.
						mRelativeLayout.removeView(mCurrentView);
						mCurrentView = nextQuestion;
						
						Log.i( t ,"performNextAction performAction widget: "+fvWidget);
						
						// Date-time and geopoint widgets start their own action as soon as they
						// get focus.
						if( fqView instanceof TableDateTimeWidget || fqView instanceof GeoPointWidget){
							
							fvWidget.performAction();
						}
						
						if(fqView instanceof CounterWidget || fqView instanceof EditText){
						
							fouceView = fqView;
						}else{
							
							fouceView = fqView.findFocus();
						}
						
						if ( nextQuestion.getFormEntryPrompt().isHideKeyboard() ) {
							
							Log.i( t ,"performNextAction request focus and HIDE keyboard");
							
							clearFocusAndHideKeyboard(true, false );
							setSelectedIntactByFormIndex( mFormEntryModel.getFormIndex(), 1000, false );
							
						}else{
							
							
							if (fouceView instanceof EditText && fouceView.isFocusable()) {

								// Autocomplete lookups get focus without a forced keyboard, and
								// their drop-down is told that the keyboard action means "next in
								// form view".
								if(!(fouceView instanceof doFormsAutoCompleteTextView)){
									
									fouceView.requestFocus();
									InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
									
									Log.i( t ,"performNextAction request focus and show keyboard");
								}else{
									
									Log.i( t ,"performNextAction NOT show keyboard due to Lookup");
									
									doFormsAutoCompleteTextView view = (doFormsAutoCompleteTextView)fouceView;
									
									if(view.getLookupWidget()!=null){
										
										view.getLookupWidget().setDropDownKeyboardAction(LookupWidget.Action.NEXT_FORMVIEW);
										view.requestFocus();
									}
								}

							} else {
								
								Log.i( t ,"performNextAction focused: "+fouceView);
								
								clearFocusAndHideKeyboard();
							}
							
							setSelectedIntactByFormIndex( mFormEntryModel.getFormIndex(), 1000 );
						}
						
					}else if(fqView instanceof ScoreCardView ){
						
						mRelativeLayout.removeView(mCurrentView);
						mCurrentView =null;
						
						mCurrentScoreCardView = (ScoreCardView)fqView;
						Log.i(t,"performNextAction set mCurrentScoreCardView:"+mCurrentScoreCardView);
						
						setSelectedIntactByFormIndex( mFormEntryModel.getFormIndex(), 1000 );
						
					} else if (mFormEntryModel.getEvent() == FormEntryController.EVENT_GROUP || mFormEntryModel.getEvent() == FormEntryController.EVENT_REPEAT) {
						
						mRelativeLayout.removeView(mCurrentView);
						mCurrentView = null;
						
						setSelectedIntactByFormIndex( mFormEntryModel.getFormIndex(), 1000 );
						
					} else if (mFormEntryModel.getEvent() == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
						
						mRelativeLayout.removeView(mCurrentView);
						mCurrentView = null;
						
						createRepeatDialog(mFormEntryModel.getFormIndex(), true);
						
					} else {
				
						Log.i( t ,"performNextAction widget: "+fqView);
						clearFocusAndHideKeyboard();
					}
					
				}
			}else{
				
				bIsNextAction =false;
				
				Log.i( t ,"performNextAction END save error idx: "+mFormEntryModel.getFormIndex());
				// After a failed save, the current index is selected again with a shorter delay,
				// 100 instead of 1000, and the resets at the end are skipped.
				setSelectedIntactByFormIndex( mFormEntryModel.getFormIndex(), 100 );
				return;
			}
			
		} catch ( Exception e) {
			
			e.printStackTrace();
		}
		
		bIsNextAction =false;
		
		if(mOnClickSensitive!=null){
			
			mOnClickSensitive.reset();
		}
		
		if(mOnClickSensitivePopupMenu!=null){
			
			mOnClickSensitivePopupMenu.reset();
		}
		
		Log.i( t ,"performNextAction END idx: "+mFormEntryModel.getFormIndex());
		etime.end();
	}
	
	/**
	 * Steps forward until it reaches a stop point: a new repeat that can be created, a question
	 * that is shown, or a label when labels are not skipped. Returns the event it stopped on,
	 * which is EVENT_END_OF_FORM if nothing fits.
	 */
	public int findAndMoveToNextIndex( boolean stopAtLabel ){
		
		Log.i( t ,"findAndMoveToNextIndex START:"+getGroupName(mFormEntryModel.getFormIndex()));
	
		int event;
		
		mFormEntryModel.getFormIndex();

		event = stepToNextEvent(mFormEntryController);
		
		while ( event != FormEntryController.EVENT_END_OF_FORM ) {
			
			if( event == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
				
				Log.i( t ,"findAndMoveToNextIndex move on due to EVENT_PROMPT_NEW_REPEAT");
				
				// A new-repeat prompt is passed over when no model can be created, the index is
				// not relevant, or it belongs to a table group.
				if ( !mFormEntryModel.canCreateModelIfNecessary() || !isSubIndexRelevant( mFormEntryModel.getFormIndex() ) || CommonUtils.getInstance().isTableGroup(mFormEntryModel, mFormEntryModel.getFormIndex())) {
					
					Log.i( t ,"findAndMoveToNextIndex move on due to [not canCreate]/[not isSubIndexRelevant]/[tablegroup]");
					
				} else {
					
					break;
				}
			}else if( event == FormEntryController.EVENT_QUESTION ){
				
				FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt();
				
				
				final View currentString = getFVQuestionViewByIndex(mFormEntryModel.getFormIndex());
			
				IFormViewQuestionWidget widget = null;
				
				if(currentString instanceof IFormViewQuestionWidget){
					
					
					widget = (IFormViewQuestionWidget)currentString;
				}
				
				Log.i( t ,"findAndMoveToNextIndex widget:"+currentString);
				
				// 17: page break
				if( prompt.getDataType() == 17 ){
					
					Log.i( t ,"findAndMoveToNextIndex DATATYPE_PAGE_BREAK auto-return:"+prompt.isAutoReturnToFormView());
					
					// The first page break, at local index 0 with instance index -1, is passed
					// over, as is one that returns to form view by itself. Every page break is
					// stepped past either way.
					if(prompt.getIndex().getLocalIndex() == 0 && prompt.getIndex().getInstanceIndex() == -1){
					
						Log.i( t ,"findAndMoveToNextIndex move on due to FIRST DATATYPE_PAGE_BREAK");
					} else if( prompt.isAutoReturnToFormView()){
						
						Log.i( t ,"findAndMoveToNextIndex move on due to FIRST DATATYPE_PAGE_BREAK 2");
					}
				// 15: label
				} else if( prompt.getDataType() == 15 ){
					
					// A label is passed over only when stopAtLabel is set and its view exists on
					// the page; otherwise stepping stops on it.
					if(stopAtLabel && currentString != null ){
						
						Log.i( t ,"findAndMoveToNextIndex move on due to DATATYPE_LABEL");
					}else  {
						
						break;
					}
				} else if (prompt.isScoreTable()&&  prompt.getDataType() == 1 ){
					
					// text question of a score table, move on
					Log.i( t ,"findAndMoveToNextIndex move on due to Questionnaire Comment");
				
				}else if( prompt.isHideInMobile() || prompt.isAutoStamp()){
					
					// skip questions hidden in mobile or auto stamped
					Log.i( t ,"findAndMoveToNextIndex move on due to [HideInMobile/AutoStamp/Calculation/ReadOnly]");
					
				}else{
					
					break;
				}
			}
			
			event = stepToNextEvent(mFormEntryController);
		}
		
		Log.i( t ,"findAndMoveToNextIndex END: "+getGroupName(mFormEntryModel.getFormIndex()));
		
		return event;
	}
	
	/**
	 * Searches depth-first for the view bound to the given index. A ScoreCardView matches on its
	 * own index or on its comment field's index, but header cards never match. The first match
	 * stops the search, and null is returned if nothing matches. Errors and exceptions are caught
	 * and logged, and give null.
	 */
	private View findFVQuestionWidgetByFormIndex(ViewGroup container, FormIndex index){
		View ret = null;
		View outView = ret;
		try
		{
			int nChild = container.getChildCount();
			for(int i=0;i<nChild;i++){
				outView = container.getChildAt(i);
				if (outView instanceof IFormViewQuestionWidget){
					if	(((IFormViewQuestionWidget)outView).getQuesionView()!=null
							&& ((IFormViewQuestionWidget)outView).getQuesionView().getFormIndex().equals(index)){
							ret = outView;
							Log.i(t,"findFVQuestionWidgetByFormIndex FOUND: " + outView + ", index: [" + index+"]");
							break;
						}else {
							Log.i(t,"findFVQuestionWidgetByFormIndex view: " + ((IFormViewQuestionWidget)outView) + ", index: ["+ index+"]");
						}
				}else if (outView instanceof ScoreCardView){
					ScoreCardView e = (ScoreCardView)outView;
					if	(!e.isHeader() && e.getFormIndex().equals(index)){
						ret = outView;
						Log.i(t,"findFVQuestionWidgetByFormIndex FOUND: " + outView + ", view index: "+  e.getFormIndex() + ", index: ["+ index+"]");
						break;
					}
					else if	(!e.isHeader() && e.getCommentEditText() != null && e.getCommentEditText().getFormIndex().equals(index)){
						ret = outView;
						Log.i(t,"findFVQuestionWidgetByFormIndex FOUND: " + outView + ", comment index: "+  e.getCommentEditText().getFormIndex() + ", index: ["+ index+"]");
						break;
					}else {
						Log.i(t,"findFVQuestionWidgetByFormIndex view: " + e + ", index: "+  e.getFormIndex()+
								", e.isHeader()" + e.isHeader()+ ", index: ["+ index+"]");
					}
				}
				else if (outView instanceof ViewGroup)
					ret = findFVQuestionWidgetByFormIndex((ViewGroup)outView, index);
				if (ret != null){
					break;
				}
			}
		} catch (Error e){
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}


		/**
		 * A page holds the indices after mPageBreakList[mCurrentPage - 1] up to and including
		 * mPageBreakList[mCurrentPage]. With a single break entry, the whole form is one page and
		 * the answer is always true. A null index is never on a page when there is more than one
		 * break.
		 */
		public boolean isFormIndexInCurrentPage(FormIndex idx) {
			boolean ret = true;
			getAllBreakPageQuestions(mFormEntryController);
			if (mPageBreakList.size()!=1) {
				Log.i(t, "isFormIndexInCurrentPage mCurrentPage:"
						+ mCurrentPage + ", [mCurrentPage - 1]: "
						+ getGroupName(mPageBreakList
								.get(mCurrentPage - 1))
						+ ", [mCurrentPage]: "
						+ getGroupName(mPageBreakList
								.get(mCurrentPage)));
				if	(idx == null || idx.compareTo(mPageBreakList
						.get(mCurrentPage - 1)) <= 0
						|| idx.compareTo(mPageBreakList
								.get(mCurrentPage)) > 0) {
					ret = false;
				}
			}
			Log.i(t, "isFormIndexInCurrentPage idx:" + idx + ", ret: " + ret);
			return ret;
		}
	
	private LocationManager mLocationManager;
	private ProgressDialog mLocationDialog;
	private AlertDialog mInformDialog;
	private Location mLocation;
	
	/**
	 * Returns false only when both providers are disabled. When both are enabled, updates are
	 * requested from both, with no minimum time or distance between them.
	 */
	private boolean startCaptureLocation(){
		mLocationString="";
		if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
		// A minimum accuracy of 0 or less falls back to the default, and a negative maximum
		// becomes 0, which turns the maximum check off.
		if (mGpsMinError <= 0) {
			mGpsMinError = GeoPointActivity.LOCATION_ACCURACY;
		}
		if (mGpsMaxError < 0) {
			mGpsMaxError = 0;
		}
		Log.i(t, "startCaptureLocation mGpsMinError: " + mGpsMinError);
		Log.i(t, "startCaptureLocation mGpsMaxError: " + mGpsMaxError);
        if (mLocationManager != null) {
        	if	(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){	            	
        		Log.i(t, "startCaptureLocation GPS_PROVIDER & NETWORK_PROVIDER");
        		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        	} else if	(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){    	            		
        		Log.i(t, "startCaptureLocation GPS_PROVIDER ");
        		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        	} else if	(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        		Log.i(t, "startCaptureLocation NETWORK_PROVIDER ");
        		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        	} else {
        		Log.i(t, "startCaptureLocation GPS_PROVIDER & NETWORK_PROVIDER disabled !");
        		return false;
			}
        }   
        return true;	
	}
	
	@Override
	public void onLocationChanged(Location location) {
        Log.i(t,"onLocationChanged getAccuracy:" + location.getAccuracy()); 
        mLocationDialog.setMessage(getString(R.string.location_accuracy, location.getAccuracy()));
        mLocation = location;
        // Each fix updates the dialog and is kept as the latest one. Capture ends automatically
        // only once the accuracy reaches mGpsMinError.
        if (location.getAccuracy() <= mGpsMinError) {
	        mLocation = location;
	        returnLocation();
        }
	}
	private AlertDialog createLocationInformDialog() {
        mInformDialog = new AlertDialog.Builder(this).create();
        mInformDialog.setTitle(getString(R.string.gps_not_available));
        mInformDialog.setMessage(getString(R.string.use_last_location_msg));
        DialogInterface.OnClickListener informLocationButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON1: 
                    		// OK takes the first provider that has a last-known fix. Failing that,
                    		// it uses the location last saved to preferences. Either is returned
                    		// only if its accuracy is positive, and otherwise the dialog just
                    		// closes.
                    		Iterator<String> it = mLocationManager.getAllProviders().iterator();
                    		for	 (;it.hasNext();){
                    			String provider = it.next();
                    			if (mLocationManager.getLastKnownLocation(provider) != null){
                    				mLocation = mLocationManager.getLastKnownLocation(provider);
                    				break;
                    			}
                    		}
                        	if	(mLocation == null) {
                        		SharedPreferences settings = getSharedPreferences("LocationPrefsFile", 0);
                        		mLocation = new Location(LocationManager.GPS_PROVIDER);
                        		mLocation.setAccuracy(Float.valueOf(settings.getString("lastAccuracy", "0")));
                        		mLocation.setAltitude(Double.valueOf(settings.getString("lastAltitute", "0")));
                        		mLocation.setLatitude(Double.valueOf(settings.getString("lastLatitude", "0")));
                        		mLocation.setLongitude(Double.valueOf(settings.getString("lastLongitude", "0")));
                        		if	(mLocation.getAccuracy() > 0) {
	                				returnLocation();
	                				break;
	                			}else
	                				break;
	                		}
                        	else if	(mLocation.getAccuracy() > 0) {
	                			returnLocation();
	                			break;

	                		} else
	                			break;
                    case DialogInterface.BUTTON_NEGATIVE:  
	                    	// Cancel ends capture with no location.
	                    	mLocation = null;
	                    	returnLocation();
                    	break;
                }
            }
        };
        mInformDialog.setCancelable(false);
        mInformDialog.setButton(DialogInterface.BUTTON1, getString(R.string.ok),
        		informLocationButtonListener);
        mInformDialog.setButton(DialogInterface.BUTTON2, getString(R.string.cancel), informLocationButtonListener);
        mInformDialog.setOnKeyListener(onKeyDialog);
		return mInformDialog;
	}
	public AlertDialog createLocationProgressDialog() {
        mLocationDialog = new ProgressDialog(this);
        DialogInterface.OnClickListener geopointButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON1:
                    	returnLocation();
                    	break;
                    case DialogInterface.BUTTON_NEGATIVE:
                		mLocation = null;
                    	returnLocation();
                    	break;
                }
            }
        };
        mLocationDialog.setCancelable(false);
        mLocationDialog.setIndeterminate(true);
        mLocationDialog.setTitle(getString(R.string.getting_location));
        mLocationDialog.setMessage(getString(R.string.gps_wait_msg));
        mLocationDialog.setButton(DialogInterface.BUTTON1,getString(R.string.ok), geopointButtonListener);
        mLocationDialog.setButton(DialogInterface.BUTTON2, getString(R.string.cancel),  geopointButtonListener);
        mLocationDialog.setOnKeyListener(onKeyDialog);
		return mLocationDialog;
	}
	/**
	 * Stops updates and closes the progress dialog. A fix whose accuracy is worse than a positive
	 * mGpsMaxError is dropped. mLocationString then stays empty, and nothing is saved.
	 */
	private void returnLocation() {
		mLocationManager.removeUpdates(this);
		if  (mLocationDialog != null && mLocationDialog.isShowing())
			mLocationDialog.dismiss();
		
        if  (mLocation != null){
			Log.i(t, "returnLocation LOCATION_RESULT" + mLocation.getLatitude() + " " + 
					mLocation.getLongitude() + " " + mLocation.getAltitude() + " " + mLocation.getAccuracy());
			
			if (mGpsMaxError > 0 && mLocation.getAccuracy() > mGpsMaxError)
					Log.i(t, "returnLocation mGpsMaxError: " +  mGpsMaxError + "< getAccuracy: " + mLocation.getAccuracy());
			else {
				mLocationString = mLocation.getLatitude() + " " + 
						mLocation.getLongitude() + " " + mLocation.getAltitude() + " " + mLocation.getAccuracy();				        		
				// The accepted fix is saved as strings under the same keys that
				// createLocationInformDialog reads back as a fallback.
				SharedPreferences.Editor ed = getSharedPreferences("LocationPrefsFile", 0).edit();
				ed.putString("lastAccuracy", Float.toString(mLocation.getAccuracy()));
				ed.putString("lastAltitute", Double.toString(mLocation.getAltitude()));
				ed.putString("lastLatitude", Double.toString(mLocation.getLatitude()));
				ed.putString("lastLongitude", Double.toString(mLocation.getLongitude()));
				ed.commit();
			}
		}
        Log.i(t, "returnLocation ret: " + mLocationString);
        // This marks the modal dialog flow as finished whatever the outcome.
        mModalDialogResult = "ExitLocationCapture";
	}
	@Override
	public void onProviderDisabled(String provider) {
		Log.i(t, "onProviderDisabled");
		if  (mLocationDialog != null && mLocationDialog.isShowing())
			mLocationDialog.dismiss();
			// When a provider is disabled, the progress dialog is swapped for a dialog offering
			// the last known location.
			mModalDialog = createLocationInformDialog(); 
            mModalDialog.show();
	}
	private boolean setAutoStampQuestionsRecur(int autoStampType, Vector<TreeReference> autoStampQuestionList, Vector<TreeReference> mLocationList)
	{
		Log.i(t, "setAutoStampQuestionsRecur START" + 
				" autoStampType:" + autoStampType +
				", curr Ref: " + mFormEntryModel.getFormIndex().getReference() +
				", isValueChanged: " + isValueChanged +
				", autoStampQuestionList: " + autoStampQuestionList.size()
				);
		boolean ret = false;
		// snapshot of the list, to find entries added while stamping
		Vector<TreeReference> tmpAutoStampQuestionList = (Vector<TreeReference>) mAutoStampQuestionList.clone();
		FormDef fd = mFormEntryModel.getForm();
		TreeElement elm;
		if	(autoStampQuestionList.size() > 0 && isValueChanged){
			
			for	(Iterator<TreeReference> i = autoStampQuestionList.iterator() ; i.hasNext();){
				TreeReference questionRef = i.next();
				Log.i(t, "setAutoStampQuestionsRecur questionRef:" + questionRef);
				elm = fd.getInstance().resolveReference(questionRef);
				if	(elm == null){
					Log.i(t, "setAutoStampQuestionsRecur elm==null questionRef:" + questionRef);
					continue;
				}

				String triggerPath = elm.getAutoStampTriggerPath();
				if	(this.getTriggerNode(triggerPath) == null){
					Log.i(t, "setAutoStampQuestionsRecur node of triggerPath =null:"+ triggerPath	+ 
					            ", questionRef:" + questionRef);
					continue;
				}
				
				Object triggerAnswer = this.getTriggerValue(triggerPath);
				if	(triggerAnswer instanceof Vector){
					if	(((Vector)triggerAnswer).size() == 0){
						Log.i(t, "setAutoStampQuestionsRecur continue triggerAnswer.size = 0 of triggerPath:" + triggerPath);
						continue;
					}
				}
				
				// The trigger path is resolved relative to the question's own reference. For a
				// repeated question this selects the trigger inside the same repeat instance
				// rather than a generic path.
				TreeReference qualifiedRef = XPathReference.getPathExpr(triggerPath).getReference().contextualize(questionRef);
				
				/* same row */ 
				if	(qualifiedRef.getParentRef().equals(questionRef.getParentRef())){				
					TreeElement targetRef = fd.getInstance().resolveReference(qualifiedRef);
					if (targetRef == null){
						// If the qualified reference does not resolve directly, the first expanded
						// match is used. If nothing matches, the question is skipped.
						Vector<TreeReference> targetRefs = fd.getInstance().expandReference(qualifiedRef);
						if	(targetRefs.size()> 0){
							targetRef = fd.getInstance().resolveReference(targetRefs.get(0));
							Log.i(t, "setAutoStampQuestionsRecur continue get(0) of targetRef:" + qualifiedRef);
						}else{
							Log.i(t,"setAutoStampQuestionsRecur continue elm null of targetRef:" + qualifiedRef);
							continue;
						}
					}
					// A trigger element with a reset in place stops stamping for this question.
					if (targetRef.isResetExisted()){
						Log.i(t, "setAutoStampQuestionsRecur continue isResetExisted targetRef:" + qualifiedRef);
						continue;
					}
					triggerAnswer = targetRef.getValue();
					Log.i(t, "setAutoStampQuestionsRecur in same row:" + qualifiedRef.getParentRef() +
							", triggerAnswer:" + triggerAnswer
							);
				}
				
				boolean isEmptyEmailData = false;
				if	(triggerAnswer instanceof EmailReportData) {
					isEmptyEmailData = ((EmailReportData)triggerAnswer).isNull();
				}
				
				TreeReference ref = mFormEntryModel.getFormIndex().getReference();
				// An action trigger (a retrieve node, or data type 23 or 19) has no answer worth
				// testing. It fires only when the current form index genericizes to exactly the
				// trigger path, which means the user is on that question. A non-action trigger
				// fires on a non-empty answer that is not an empty email report.
				boolean isAction = this.getTriggerNode(triggerPath).isRetrieve() || (this.getTriggerNode(triggerPath).dataType == 23) || (this.getTriggerNode(triggerPath).dataType == 19);
				
				// A geopoint that holds only the last-location placeholder is treated as empty.
				// The placeholder is cleared on a deep copy, so the instance is left unchanged
				// while the "value == null" test below passes.
				if	(elm.dataType == Constants.DATATYPE_GEOPOINT && elm.getValue() != null && elm.getValue().getDisplayText().equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())){
					Log.i(t, "setAutoStampQuestionsRecur set value null due to GEOPOINT_LAST_LOC");
					elm = elm.deepCopy(false);
					elm.setValue(null);
				}
				Log.i(t, "setAutoStampQuestionsRecur questionRef:" + questionRef +
						", elm.getValue():" + elm.getValue() +
						", triggerPath:" + triggerPath +
						", ref.genericize:" + ref.genericize().toString() +
						", triggerAnswer:" + triggerAnswer +
						", isEmptyEmailData:" + isEmptyEmailData +
						", isAction:" + isAction +
						", elm.getAutoStampTrigger():" + elm.getAutoStampTrigger() +
						", elm.isAllowEditAutostamp():" + elm.isAllowEdit()
						);
				// There are three conditions for stamping. The question's trigger mask must
				// include every bit of autoStampType. The question must have no value yet or allow
				// editing. The trigger must have fired.
				if 
					(
							((elm.getAutoStampTrigger() & autoStampType) == autoStampType) 
							&& (elm.getValue() == null || elm.isAllowEdit())
							&& 
							(   (								
									triggerAnswer != null && !triggerAnswer.toString().equals("")
									&&
									!((triggerAnswer instanceof EmailReportData) && isEmptyEmailData)
									&&
									!isAction	
								)
								|| 
								(
									isAction
									&& ref.genericize().toString().equals(triggerPath)
								)
							)
					)
				{
					Date d = new Date();
					// The current time is rounded to the element's minute interval and rounding
					// mode before it is stored.
					d = CommonUtils.getInstance().roundingDateTime(elm.getMinuteInterval(), elm.getRounding(), d);
					if (elm.dataType == Constants.DATATYPE_DATE){
						fd.setValue(new DateData(d), questionRef);
						ret = true;
						Log.i(t, "setAutoStampQuestionsRecur setValue DATATYPE_DATE questionRef:" + questionRef +
											"=" + d
											);
					}
					else if (elm.dataType == Constants.DATATYPE_DATE_TIME){
						fd.setValue(new DateTimeData(d), questionRef);
						ret = true;
						Log.i(t, "setAutoStampQuestionsRecur setValue DATATYPE_DATE_TIME questionRef:" + questionRef +
								"=" + d
								);
					}
					else if (elm.dataType == Constants.DATATYPE_TIME){
						{
							// A time-only stamp keeps the clock part and moves the date to 1
							// January of the epoch year, adjusted by DateUtils.YEARSHIFT.
							// Date.setYear takes years counted from 1900, which is what this shift
							// supplies.
							int year = 1970 - DateUtils.YEARSHIFT;
							d.setYear(year);
							d.setMonth(0);
							d.setDate(1);
						}
						Log.i(t, "setAutoStampQuestionsRecur setValue DATATYPE_TIME questionRef:" + questionRef +
								"=" + d
								);
						fd.setValue(new TimeData(d), questionRef);
						ret = true;
					}else if	(elm.dataType == Constants.DATATYPE_GEOPOINT){
						bContainsLocation = true;
						mLocationList.add(questionRef);
						// Across all collected geopoints, the tightest positive accuracy wins, and
						// 0 means not set yet. For example, limits of 50 and 20 give 20.
						if	(elm.gpsMinError > 0){
							if	(mGpsMinError == 0)
								mGpsMinError = elm.gpsMinError;
							else
								mGpsMinError = Math.min(mGpsMinError, elm.gpsMinError);
						}
						if	(elm.getGpsMaxError() > 0){
							if	(mGpsMaxError == 0)
								mGpsMaxError = elm.getGpsMaxError();
							else
								mGpsMaxError = Math.min(mGpsMaxError, elm.getGpsMaxError());
						}
						Log.i(t, "setAutoStampQuestionsRecur DATATYPE_GEOPOINT questionRef:" + questionRef +
											   ", mGpsMaxError:" + mGpsMaxError +
											   ", mGpsMinError:" + mGpsMinError
											   );
					}
				}/* autotrigger */
			}
			// If no question supplied a minimum accuracy, the default from GeoPointActivity is
			// used.
			if	(mGpsMinError <= 0)
				mGpsMinError = GeoPointActivity.LOCATION_ACCURACY;
			Log.i(t, "setAutoStampQuestionsRecur bContainsLocation:" + bContainsLocation);
			Log.i(t, "setAutoStampQuestionsRecur mGpsMinError: " + mGpsMinError +
					", mGpsMaxError: " + mGpsMaxError
					);
		}/* if	(autoStampQuestionList.size() > 0 && isValueChanged) */
		// This runs even when the stamping loop was skipped, so entries added to
		// mAutoStampQuestionList since the snapshot still get one recursive pass. The recursion
		// stops once a pass adds no new entries.
		Vector<TreeReference> subAutoStampQuestionList =  new Vector<TreeReference>();
		for	(Iterator<TreeReference> i = mAutoStampQuestionList.iterator() ; i.hasNext();){
			TreeReference treeReference = i.next();
			if	(!tmpAutoStampQuestionList.contains(treeReference)){
				Log.i(t, "setAutoStampQuestionsRecur add dif:" + treeReference);
				subAutoStampQuestionList.add(treeReference);
			}
		}
		if	(subAutoStampQuestionList.size() > 0)
			ret |= setAutoStampQuestionsRecur(autoStampType, subAutoStampQuestionList, mLocationList);
		Log.i(t, "setAutoStampQuestionsRecur END bChanged:" + ret);
		return ret;
	}
    Toast immediateToast;


    /**
     * Sets the values of the pending auto-stamp questions.
     * Location questions start a geo-point capture, action questions are triggered directly.
     * @param endType auto-stamp type
     */
    private void setAutoStampQuestions(int endType) {
        Log.i(t, "setAutoStampQuestions autoStampType:" + endType +", curr Ref: " + mFormEntryModel.getFormIndex().getReference() + ", isValueChanged: " + isValueChanged + ", mAutoStampQuestionList: " + mAutoStampQuestionList.size());

        bContainsLocation = false;

        if (mAutoStampQuestionList.size() > 0 && isValueChanged) {
            Vector<TreeReference> geoStampQuestions = new Vector<TreeReference>();

            //Check if location question is included in AutoStamp question list
            mGpsMinError = 0;
            mGpsMaxError = 0;
            // The auto-stamp list is cloned so the recursive pass can walk it while this method
            // clears and refills the live list below; bContainsLocation and the GPS error bounds
            // are reset first because that pass sets them.
            boolean bNeedRefresh = false | setAutoStampQuestionsRecur(endType, (Vector) mAutoStampQuestionList.clone(), geoStampQuestions);
            Log.i(t, "setAutoStampQuestions bContainsLocation:" + bContainsLocation);
            Log.i(t, "setAutoStampQuestions mGpsMinError: " + mGpsMinError + ", mGpsMaxError: " + mGpsMaxError);

            if (bContainsLocation){
                // While a location capture is already running the pending list is kept, so
                // questions still waiting on a fix are not dropped; otherwise it is rebuilt from
                // only the geo questions found by the recursive pass.
                if (!bTriggerLocationAutoStamp) {
                    mAutoStampQuestionList.clear();
                }else{
                    Log.i(t, "setAutoStampQuestions NOT CLEAR GEO-LIST list due to capturing");
                }
                for(TreeReference ref : geoStampQuestions) {
                    mAutoStampQuestionList.add(ref);
                }
                if (bNeedRefresh && !mbSingleWidget){
                    showQuestionsInFullWidget();
                }
                // The flag is set before the capture starts, so later calls keep the list until
                // the capture ends.
                bTriggerLocationAutoStamp = true;
                triggerAutoStampGeoPointStart();
            }else{
                //trigger Action question
                if (mActionAutoStampQuestionList != null && mActionAutoStampQuestionList.size() > 0){
                    // Loops until the list is empty; it relies on each call removing at least one
                    // entry, otherwise this never returns.
                    while(mActionAutoStampQuestionList.size() != 0) {
                        triggerAutoStampActionQuestions();
                    }
                }
                if (!bTriggerLocationAutoStamp) {
                    mAutoStampQuestionList.clear();
                }else{
                    Log.i(t, "setAutoStampQuestions 2 NOT CLEAR GEO-LIST list due to capturing");
                }
                if (bNeedRefresh && !mbSingleWidget){
                    showQuestionsInFullWidget();
                }
            }
        }else{
            Log.i(t, "setAutoStampQuestions return due to value not changed bTriggerLocationAutoStamp:" +bTriggerLocationAutoStamp);
            // Nothing changed, so pending auto-stamp and action entries are dropped unless a
            // location capture is still in progress and needs them.
            if (!bTriggerLocationAutoStamp) {
                mAutoStampQuestionList.clear();
                mCurrentActionAutoStampQuestion = null;
                mActionAutoStampQuestionList.clear();
            }
        }
    }

    public void triggerAutoStampAtStartUp() {
        Log.i(t, "triggerAutoStampAtStartUp");

        triggerAutoStampWhenPageIsDisplayFirstTime();
        // Plain auto-stamp questions are triggered only when no geo-point questions were started
        // at form open.
        if (!triggerGeopointQuestionsWhenFormIsOpened()) {
            triggerAutoStampQuestions("");
        }
    }

    public void triggerAutoStampWhenPageIsDisplayFirstTime() {
        FormIndex originalFormIndex = mFormEntryModel.getFormIndex();
        // mCurrentPage is 1-based while mPageBreakList is 0-based, so page 1 maps to element 0.
        FormIndex pageFormIndex = mPageBreakList.get(mCurrentPage - 1);
        Log.i(t, "triggerAutoStampWhenPageIsDisplayFirstTime page ref: " + pageFormIndex.getReference());

        //update current form index
        mFormEntryController.jumpToIndex(pageFormIndex);

        handleFormElementState();
        if (pageFormIndex.isBeginningOfFormIndex()) {
            Log.i(t, "triggerAutoStampWhenPageIsDisplayFirstTime BEGINNING page break!!");
        } else if (pageFormIndex.getReference() != null) {
            TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(pageFormIndex.getReference());
            // Only a page-break element of data type 17 is stamped, with the current time in
            // milliseconds as a string; other types are treated as sub-page breaks and left alone.
            if (element.dataType != 17) {
                Log.i(t, "triggerAutoStampWhenPageIsDisplayFirstTime sub-pagebreak!!");
            } else {
                StringData strData = new StringData(String.valueOf(new Date().getTime()));
                mFormEntryController.saveAnswer(pageFormIndex, strData);
            }
        }
        unhandleFormElementState();

        //set autostamp question next value
        setAutoStampQuestions(4);
        if (isValueChanged) {
            showQuestionsInFullWidget();
        }
        // The caller's position is restored, since this method moved the controller to the page
        // break.
        mFormEntryController.jumpToIndex(originalFormIndex);
    }



    @Override
    public void triggerAutoStampWhenActionButtonClick() {
        FormIndex curr;
        // An action prompt being handled takes priority over the model's current index.
        if (currentActionPrompt != null) {
            curr = currentActionPrompt.getIndex();
        }else{
            curr = mFormEntryModel.getFormIndex();
        }


        Log.i(t, "triggerAutoStampWhenActionButtonClick action question ref: " + curr.getReference());
        if (curr.getReference() == null) {
            Log.i(t, "triggerAutoStampWhenActionButtonClick return due to ref null " + curr);
            return;
        }
        handleFormElementState();
        IAnswerData ans = mFormEntryModel.getQuestionPrompt(curr).getAnswerValue();
        TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(curr.getReference());

        Log.i(t, "triggerAutoStampWhenActionButtonClick action's ans:" + ((ans == null) ? "null" : ans.getDisplayText()));
        // An unanswered action question is given its action parameter, or the current time in
        // milliseconds when the parameter is null or blank; an answered one is only marked with
        // state bit 1 and has its triggerables re-run.
        if(ans == null) {
            // if action question is AutoStamp one, must need to save value
            String param = mFormEntryModel.getQuestionPrompt(curr).getActionParam();
            if (param != null && !param.trim().equals("")){
                StringData strData = new StringData(param);
                mFormEntryController.saveAnswer(curr, strData);
            }else {
                StringData strData = new StringData(String.valueOf(new java.util.Date().getTime()));
                mFormEntryController.saveAnswer(curr, strData);
            }
        }else{
            element.state |= 1;
            mFormEntryModel.getForm().triggerTriggerables(curr.getReference());
        }
        Vector changes = new Vector();
        mFormEntryModel.getForm().traceElementChanged(mFormEntryModel.getForm().getInstance().getRoot(),changes);
        // More than one changed element means something besides the action question itself
        // changed, so the widgets are redrawn.
        if (changes.size()>1){
            //need to trigger rendering
            showQuestionsInFullWidget();
        }else{
            Log.i(t, "triggerAutoStampWhenActionButtonClick not refresh vie due to changes.size():" + changes.size());
        }
        unhandleFormElementState();


        isValueChanged = true;

        // Auto-stamp questions whose trigger path matches the current question's generic reference
        // are cleared so the following setAutoStampQuestions call assigns them a fresh value.
        for(TreeReference ref : mAutoStampQuestionList) {
            TreeElement element1 = mFormEntryModel.getForm().getInstance().resolveReference(ref);
            TreeReference _ref = this.mFormEntryModel.getFormIndex().getReference();
            String path = element1.getAutoStampTriggerPath();
            if (_ref.genericize().toString().equals(path)) {
                Log.i(t, "triggerAutoStampWhenActionButtonClick set null for ref: " + ref);
                element1.setValue(null);
            }
        }
        handleFormElementState();
        //set autostamp question by ref
        isValueChanged = true;
        setAutoStampQuestions(2);
        unhandleFormElementState();

        // The controller is moved back to the action question, since the work above can change the
        // current index.
        mFormEntryController.jumpToIndex(curr);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any exception thrown while dispatching a key is logged and the event is reported as
        // consumed, so it does not reach the caller.
        try {
            return super.dispatchKeyEvent(event);
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    @Override
    public void triggerActionOnClick(){
        FormIndex curr = mFormEntryModel.getFormIndex();
        Log.i(t, "triggerActionOnClick ref: " + curr.getReference());
        TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(curr.getReference());
        // A temporary value is set so the triggerables see the question as answered, then it is
        // cleared again so the action question itself keeps no answer.
        element.setValue(new StringData("SET"));

        //set autostamp question by ref
        handleFormElementState();
        mFormEntryModel.getForm().triggerTriggerables(curr.getReference());

        unhandleFormElementState();

        element.setValue(null);

        showQuestionsInFullWidget();
    }


    @Override
    public void triggerAutoStampWhenSpecifiedQuestionAnswered() {
        if (currentPromptIsQuestion()) {
            Log.i(t, "triggerAutoStampWhenSpecifiedQuestionAnswered isValueChanged:" + isValueChanged + ", answer:" + mFormEntryModel.getQuestionPrompt().getAnswerValue() +", mbSingleWidget: " + mbSingleWidget);
            if(mFormEntryModel.getQuestionPrompt().getAnswerValue() != null) {
                // The listener is attached only while auto-stamp values are set, so changes made
                // elsewhere are not reported to it.
                mFormEntryModel.getForm().formElmStateListener = formElmStateListener;
                setAutoStampQuestions(2);
                mFormEntryModel.getForm().formElmStateListener = null;
            }
        } else {
            Log.i(t, "triggerAutoStampWhenSpecifiedQuestionAnswered: current is not a question");
        }
    }


    public boolean isKeyBoardShowing() {
        boolean ret = false;
        View mRootView = findViewById(R.id.form_view_container);

        if (mRootView != null) {
            Rect r = new Rect();
            mRootView.getWindowVisibleDisplayFrame(r);

            int heightDiff = mRootView.getRootView().getHeight() - (r.bottom - r.top);
            Log.d(t, "isKeyBoardShowing " + String.valueOf(mRootView.getRootView().getHeight()) + " - " + String.valueOf(r.bottom - r.top) + " = " + String.valueOf(heightDiff));
            // The root view's height minus the visible frame's height is the area covered by
            // system UI; anything over 100 pixels is taken to be the soft keyboard, e.g. 1200 -
            // 700 = 500 means shown.
            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                ret = true;
            }
        }

        // The cached flag is only refreshed in single-widget mode, so reShowBottomBar sees a stale
        // value in full-widget mode.
        if (mbSingleWidget) {
            isKeyBoardVisible = ret;
        }
        Log.d(t, "isKeyBoardShowing ret: " + ret);
        return ret;
    }

    public boolean isLUDropDownShown() {
        boolean bRet = false;

        // Assumes the inside-widget container exists in the current layout; the cast and
        // getCurrentFocus call fail otherwise.
        doFormsLinearLayout	insideWidegtCont = (doFormsLinearLayout)findViewById(R.id.inside_widget_container);
        View v = insideWidegtCont.getCurrentFocus();
        Log.d(t, "isLUDropDownShown currFocus:" + v);
        if (v instanceof doFormsAutoCompleteTextView) {
            return ((doFormsAutoCompleteTextView) v).isPopupShowing();
        }
        return bRet;
    }


    public void hideTemporarilyBottomBar() {
        Log.d(t, "hideTemporarilyBottomBar");
        hideMenuPopup();

        doFormsLinearLayout	insideWidgetCont = (doFormsLinearLayout)findViewById(R.id.inside_widget_container);
        View v = insideWidgetCont.getCurrentFocus();
        Log.i(t, "hideTemporarilyBottomBar currFocus:" + v);
        if (v instanceof doFormsAutoCompleteTextView) {
            resizeDropDownHeight((doFormsAutoCompleteTextView)v);
            doFormsAutoCompleteTextView searchView = (doFormsAutoCompleteTextView)v;
            if (searchView.getLookupWidget() != null) {
                searchView.getLookupWidget().requestDropDownByAction(LookupWidget.Action.KEYBOARD_DONE);
            }
        }
    }


    private int getMenuPopupHeight() {
        int iRet = 0;
        if (mMenuBarMode == MenuBarMode.ON) {
            // The popup view is not attached to a window yet, so it has to be measured with
            // unspecified specs before its height can be read; when the menu bar is off the height
            // is 0.
            mBottomMenuPopUpView.measure(0,0);//must call measure!
            iRet = mBottomMenuPopUpView.getMeasuredHeight(); //get height of popupwindow
        }

        Log.d(t, "getMenuPopupHeight ret:" + iRet);
        return iRet;
    }




    public void reShowBottomBar() {
        Log.d(t, "reShowBottomBar isKeyBoardVisible:" + isKeyBoardVisible);
        {
            View bottomBarContainer = findViewById(R.id.form_view_footer_container);
            if (bottomBarContainer != null) {
                if (!bottomBarContainer.isShown()) {
                    Log.d(t, "reShowBottomBar form_view_footer_container VISIBLE");
                    bottomBarContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        {
            View v = findViewById(R.id.bottom_menu_container);
            if (bHideBottomBar) {
                if (v != null) {
                    if (!v.isShown()) {
                        Log.d(t, "reShowBottomBar bottom_menu_container VISIBLE");
                        v.setVisibility(View.VISIBLE);
                        bHideBottomBar = false;
                    }
                }
            }
        }

        // The popup is always dismissed first and is shown again only while the keyboard is up,
        // offset by keyboardHeight so it sits above the keyboard.
        mBottomMenuPopupWindow.dismiss();
        doFormsLinearLayout	insideWidgetCont = (doFormsLinearLayout)findViewById(R.id.inside_widget_container);
        if (isKeyBoardVisible) {
            mBottomMenuPopupWindow.showAtLocation(insideWidgetCont, Gravity.BOTTOM, 0, keyboardHeight);
        }
    }

    /**
     * cancelImmediateToast
     * cancels the processing toast if one was created
     */
    private void cancelImmediateToast() {
        if (immediateToast != null){
            Log.i(t, "cancelImmediateToast");
            immediateToast.cancel();
        }
    }
    /**
     * ShowImmediatelyToast
     * shows the processing toast on its own looper thread
     * when bNeedImmediateToast is set
     */
    private void showImmediatelyToast() {
        if (bNeedImmediateToast) {
            // The toast is shown from a separate thread with its own Looper so it can appear while
            // the UI thread is busy; Looper.loop() keeps that thread running so the toast can be
            // displayed.
            Thread task = (new Thread() {
                public void run() {
                    try {
                        Looper.prepare();

                        // An existing toast is cancelled and shown again rather than inflated a
                        // second time.
                        if(immediateToast != null) {
                            immediateToast.cancel();
                        } else {
                            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.processing_dialog,null);
                            immediateToast = null;
                            immediateToast = new Toast(FormEntryTabletActivity.this);
                            immediateToast.setView(layout);
                            immediateToast.setDuration(Toast.LENGTH_SHORT);
                            immediateToast.setGravity(Gravity.CENTER, 0, 0);
                        }
                        immediateToast.show();
                        Log.i(t, "showImmediatelyToast show Toast!");

                        Looper.loop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }catch (Error e) {
                        e.printStackTrace();
                    }
                }
            });
            task.start();
        }
    }

    /**
     * it shows ConstraintMsg alert dialog that is prepared by Form(xml) expression
     * the dialog is dismissed automatically six seconds after it is shown
     * @param msg
     */
    private void showConstraintMsg(String msg) {
        View titleview = View.inflate(this, R.layout.no_internet_dialog,null);
        ImageView titleimageview = (ImageView)titleview.findViewById(com.obvovan.sdk.lmprinter.R.id.image);
        titleimageview.setImageResource(android.R.drawable.ic_dialog_info);
        TextView textView = (TextView)titleview.findViewById(android.support.v4.R.id.text);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.setCustomTitle(titleview);

        textView.setText(msg);

        // The dismiss is posted before show(), on the current thread's looper, and closes the
        // dialog 6000 ms later; a failure during dismiss, such as the window being gone, is only
        // logged.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                }
            }
        }, 6000);

        dialog.show();
    }

    private void lockAdjustResize() {
        Log.i(t,"lockAdjustResize");
        // With ADJUST_NOTHING the window is not resized when the keyboard opens, so the layout
        // stays put until unLockAdjustResize restores ADJUST_RESIZE.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
    private void unLockAdjustResize() {
        Log.i(t,"unLockAdjustResize");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void initPopUpView(){
        mBottomMenuPopUpView = getLayoutInflater().inflate(R.layout.form_entry_bottom_bar_popup, null);
        // The popup is not focusable, so focus stays with the form's input fields.
        mBottomMenuPopupWindow = new PopupWindow(mBottomMenuPopUpView,
                ViewGroup.LayoutParams.MATCH_PARENT,  //width
                ViewGroup.LayoutParams.WRAP_CONTENT, //heigh
                false); //isFocusable?
        initMenuButtons(mBottomMenuPopUpView);

        refreshControllingMenuButton(mBottomMenuPopUpView, (FormEntryBottomMenu) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_container_popup));

        View btn = mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_button_next);
        if(btn != null) {
            btn.setOnClickListener(mInsideWidgetContOnClickListenrer);
            // The guard is built with 1000, the value it uses against repeated taps on the NEXT
            // button.
            mOnClickSensitivePopupMenu = new OnClickSensitive(btn, mInsideWidgetContOnClickListenrer, 1000);
        }

        final PaginationView pageView = ((PaginationView) mBottomMenuPopUpView.findViewById(R.id.paginationview));
        pageView.setPageButtonListener(mPageButtonListener);

        /*
         collapse the parts of the footer whose NEXT/BACK/COMPLETE button
         or PageView (for Form) are not shown
         */
        if(!CommonUtils.getInstance().isShowNextButton(this) && !CommonUtils.getInstance().isShowPageView(this)) {
            RelativeLayout controller = (RelativeLayout) mBottomMenuPopUpView.findViewById(R.id.form_view_footer_container);
            ViewGroup.LayoutParams lpParam = controller.getLayoutParams();
            lpParam.height = 0;
        } else if(!CommonUtils.getInstance().isShowNextButton(this)) {
            RelativeLayout controller = (RelativeLayout) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_container2);
            ViewGroup.LayoutParams lpParam = controller.getLayoutParams();
            lpParam.width = 0;
        } else if (!CommonUtils.getInstance().isShowPageView(this)) {
            LinearLayout controller = (LinearLayout) mBottomMenuPopUpView.findViewById(R.id.paginationview_cont);
            ViewGroup.LayoutParams lpParam = controller.getLayoutParams();
            lpParam.width = 0;
            lpParam.height = 0;
        }

        setCustomBackground(mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_button_next));
        setCustomBackground(mBottomMenuPopUpView.findViewById(R.id.paginationview_cont));
    }

    private void cleanUpPopupMenu() {
        // up/down buttons
        if(mBottomMenuPopUpView != null) {
            Button btnBack = (Button) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_button_up);
            Button btnNext = (Button) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_button_down);
            if (btnNext != null) {
                // The button backgrounds are released when the popup menu is cleaned up.
                btnNext.setBackgroundDrawable(null);
            }
            if (btnBack != null) {
                btnBack.setBackgroundDrawable(null);
            }
        }
    }
    
    protected void showMenuPopup() {
    	CommonUtils.getInstance().printStackTrace("showMenuPopup");
    	Log.i(t, "showMenuPopup");

        int orientation = this.getResources().getConfiguration().orientation;
        boolean bShowMenuPopup = this.getResources().getBoolean(R.bool.show_menu_popup_landscape);
        Log.i(t, "showMenuPopup orientation: " + orientation + ", hardKeyboardHidden: " + this.getResources().getConfiguration().hardKeyboardHidden + ", bShowMenuPopup: " + bShowMenuPopup );
		// Leaves without touching the popup when landscape has the popup disabled by the bool
		// resource, or whenever a hardware keyboard is attached. The && binds tighter than ||, so
		// an attached hard keyboard skips the popup in any orientation.
		if(!bShowMenuPopup && orientation == Configuration.ORIENTATION_LANDSCAPE || this.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
    		Log.i(t, "showMenuPopup END due to landscape with [show_menu_popup_landscape]: false");
			return;
		}
		
		View currFocus = ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).getCurrentFocus();
		Log.i(t, "showMenuPopup Lookup ?  "+currFocus);

		if(CommonUtils.getInstance().isShowNextButton(this) || CommonUtils.getInstance().isShowPageView(this)) {
		
	    	int inputType = InputType.TYPE_NULL;
	    	if(currFocus instanceof EditText) {
	    		EditText et = (EditText) currFocus;
	    		if(et.getShowSoftInputOnFocus())
	    			inputType = ((EditText) currFocus).getInputType();
	    	} else if(currFocus instanceof NumberPicker)
	    		inputType = InputType.TYPE_CLASS_NUMBER;
	    	else if(currFocus instanceof AutoCompleteTextView)
	    		inputType = ((AutoCompleteTextView) currFocus).getInputType();
				
	    	
	    	// Keeps the height from the previous call so the popup is only repositioned when the
	    	// height actually changes; keyboardHeight is reset to 0 just below.
	    	int previousPos = keyboardHeight;

	    	Log.i(t, "showMenuPopup currFocus:" + currFocus + ", inputType:" + inputType + ", previousPos:" + previousPos);

	    	// A prompt that asks to hide the keyboard overrides the focused widget's input type,
	    	// so no popup is placed above a keyboard that will not appear.
	    	if(currFocus instanceof IFormViewQuestionWidget){
	    		QuestionView questionView = ((IFormViewQuestionWidget)currFocus).getQuesionView();
	    		if(questionView.getFormEntryPrompt().isHideKeyboard()){
	    			Log.i(t, "showMenuPopup set inputType NULL of ref:"+questionView.getFormEntryPrompt().getTreeElement().getRef());
	    			inputType = InputType.TYPE_NULL;
	    		}
	    	}
	    	
	    	this.keyboardHeight = 0;
	    	if(inputType != InputType.TYPE_NULL) {
	
	    		// Heights are cached per input type, keyed by the type's decimal string, because
	    		// different keyboards (text, number) have different heights.
	    		if(inputTypeHeight.containsKey(String.valueOf(inputType))) {
	    			keyboardHeight = inputTypeHeight.get(String.valueOf(inputType));
	    			Log.i(t, "showMenuPopup cached keyboardHeight:" + keyboardHeight);
	    		}
	    		else {
	    			// With the menu bar off, the height is estimated rather than measured.
	    			// Example: a 1280 px portrait screen gives 640 on a normal-size layout or the
	    			// GT-P1000 model, otherwise 426; landscape always uses half.
	    			if(mMenuBarMode == MenuBarMode.OFF) {
	    				int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
	    				if(orientation == Configuration.ORIENTATION_PORTRAIT) {
    						if(getScreenLayout(this) == Configuration.SCREENLAYOUT_SIZE_NORMAL || (Build.MODEL.contains("GT-P1000")))
	    						keyboardHeight = screenHeight / 2;
    						else
	    						keyboardHeight = screenHeight / 3;
	    				} else {
    						keyboardHeight = screenHeight / 2;
	    				}
	    				Log.i(t, "showMenuPopup MenuBarMode.OFF: get approximate keyboardHeight:" + keyboardHeight);
	    			} else {
		    			Log.i(t, "showMenuPopup start detect height");
		    			
		    			// Measuring the real height means starting a separate activity, so
		    			// keyboardHeight stays 0 on this pass. The popup is hidden below and
		    			// placed later, once request code 13 returns a result.
		    			setDetectKeyboadHeight(true);
		    			final int fnInputType = inputType;
	    				// Waits one second before starting the detector so the soft keyboard has
	    				// time to open first.
	    				new Handler().postDelayed(new Runnable(){
	    					
	    				     @Override
	    				     public void run() {
			    				Intent mIntent = new Intent(FormEntryTabletActivity.this, DetectKeyboardHeightActivity.class);
			    				mIntent.putExtra("input type", fnInputType);
			    				startActivityForResult(mIntent, 13);
	    				     }
	    				}, 1000);
    				
		    			if(currFocus instanceof IFormViewQuestionWidget)
		    				scrollToCurrentQuestion(((IFormViewQuestionWidget)currFocus).getQuesionView());
		    			else
		    				scrollToCurrentQuestion(currFocus);
	    			}
	    		}
	    		
	    		// A height of 0 means there is either no keyboard or one still being measured, so
	    		// the popup is hidden instead of being shown at the bottom edge.
	    		if(keyboardHeight > 0) {
			    		Log.i(t, "showMenuPopup keyboardHeight:" + keyboardHeight);
			    		
			    		isKeyBoardVisible = true;
			    		
			        	View contentView = findViewById(android.R.id.content);
			        	if(previousPos != keyboardHeight) {

			        		Log.i(t, "showMenuPopup mMenuBarMode:" + mMenuBarMode);

			        		if(mMenuBarMode == MenuBarMode.ON) {
			        			Log.i(t, "showMenuPopup showAtLocation:" + keyboardHeight);
					    		// The popup is dismissed before showAtLocation so it can be moved
					    		// to the new offset; showing an already showing PopupWindow again
					    		// is not allowed. Any failure is only logged.
					    		try{
					    			mBottomMenuPopupWindow.dismiss();
					    			mBottomMenuPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, keyboardHeight);
					    		}catch (Exception e) {
									e.printStackTrace();
								}
					    		
					    		
					    		//show the popup's bottom menu only when the main bottom menu is shown
					    		Rect r = new Rect();
						    	mBottomMenuPopUpView.getWindowVisibleDisplayFrame(r);
						    	FormEntryBottomMenu bottomMenuInPopup = (FormEntryBottomMenu) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_container_popup);
						    	FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
					    		if(bottomMenu.isShown())
					    			bottomMenuInPopup.setVisibility(View.VISIBLE);
					    		else
					    			bottomMenuInPopup.setVisibility(View.GONE);
					    		refreshControllingMenuButton(mBottomMenuPopUpView, bottomMenuInPopup);
			        		}
			        		
			        		// A scroll is needed only when the popup first appears. When it just
			        		// moves between two nonzero heights, the question is already above it.
			        		if(previousPos == 0) { //for the first time or previous no pop-up
			        			if(currFocus instanceof IFormViewQuestionWidget) {
			    				scrollToCurrentQuestion(((IFormViewQuestionWidget)currFocus).getQuesionView());
			        			} else {
			        				scrollToCurrentQuestion(currFocus);
			        			}
			        		}

				        	PaginationView paginationview = (PaginationView) mBottomMenuPopUpView.findViewById(R.id.paginationview);
				        	// The pagination view counts pages from 1, while mCurrentPage counts
				        	// from 0.
				        	paginationview.scrollToSelectedItem(mCurrentPage+1);
			        	}
			
				    	// The lookup drop-down is asked for again after the popup moves so it is
				    	// laid out against the new keyboard position.
				    	if(currFocus instanceof doFormsAutoCompleteTextView) {
			    			doFormsAutoCompleteTextView autoComplete = (doFormsAutoCompleteTextView) currFocus;
			    			if(autoComplete.getLookupWidget() != null )
			    	    		autoComplete.getLookupWidget().requestDropDownByAction(LookupWidget.Action.LAST);
			    		}
	    		} else {
	    			hideMenuPopup();
	    		}
	    	} //inputType != null
		} //bShowPage
		else {
			// With neither the Next button nor the page bar shown, no popup is used. For a lookup
			// field, half the screen height is still stored as the keyboard height and cached for
			// its input type, so resizeDropDownHeight limits the list.
			if(currFocus instanceof doFormsAutoCompleteTextView) {
				doFormsAutoCompleteTextView autoComplete = (doFormsAutoCompleteTextView) currFocus;
				if(autoComplete.getLookupWidget() != null) {
					keyboardHeight = this.getWindowManager().getDefaultDisplay().getHeight() / 2;
					isKeyBoardVisible = true;
					inputTypeHeight.put(String.valueOf(((AutoCompleteTextView) currFocus).getInputType()), keyboardHeight);
					autoComplete.getLookupWidget().requestDropDownByAction(LookupWidget.Action.LAST);
					Log.i(t, "showMenuPopup requestDropDownByAction LAST for Lookup with keyboardHeight:" + keyboardHeight);
				}
			}
			if(currFocus instanceof IFormViewQuestionWidget) {
				scrollToCurrentQuestion(((IFormViewQuestionWidget)currFocus).getQuesionView());
    		} else {
				scrollToCurrentQuestion(currFocus);
			}
    		Log.i(t, "showMenuPopup END due to both Next button and Page bar not showed");
		}
    }
    
    /**
     * Resets the keyboard state along with dismissing the popup, so the next showMenuPopup treats
     * the keyboard as newly opened (previousPos 0).
     */
    void hideMenuPopup() {
    	CommonUtils.getInstance().printStackTrace("hideMenuPopup");
    	Log.i(t, "hideMenuPopup");
    	
		keyboardHeight = 0;
		isKeyBoardVisible = false;
		mBottomMenuPopupWindow.dismiss();

    	Log.i(t, "hideMenuPopup currFocus:" + ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).getCurrentFocus());	
    }
    
    /**
     * resize autocomplete drop-down height when number of items < dropdown height
     * or when keyboard is not visible
     * @param autoComplete
     */
    void resizeDropDownHeight(doFormsAutoCompleteTextView autoComplete) {
		int viewableHeight, totalH = 0, count = 0;
		ListAdapter adapter = autoComplete.getAdapter();
		if(adapter != null)
			count = autoComplete.getAdapter().getCount();
		int dropDownH = ListPopupWindow.WRAP_CONTENT;
		
		// The height is limited only when there are items and the keyboard is up. Example: with a
		// viewable height of 800, a field 60 high and items 40 high, the limit is 800*3/4-60-20 =
		// 520. Fewer than 13 items (total under 520) fall back to WRAP_CONTENT.
		if(count > 0 && isKeyBoardVisible) {
			viewableHeight = getViewableHeight();
			dropDownH = viewableHeight * 3 / 4 - autoComplete.getHeight();

			if(autoComplete.getAdapter() instanceof DBLookupAdapter){
				int itemH = ((DBLookupAdapter)autoComplete.getAdapter()).getItemHeight(this);
				totalH = autoComplete.getAdapter().getCount() * itemH;
				dropDownH -= itemH/2;
			}
			Log.i(t, "resizeDropDownHeight viewableH:" + viewableHeight + ", autoComplete.getHeight():" + autoComplete.getHeight() + ", totalH:" + totalH + ", dropDownH:" + dropDownH);
			
			// For adapters other than DBLookupAdapter, totalH stays 0. Any positive limit is then
			// replaced by WRAP_CONTENT.
			if(totalH < dropDownH)
				dropDownH = ListPopupWindow.WRAP_CONTENT;
		}

		Log.i(t, "resizeDropDownHeight mBottomMenuPopupWindow.isShowing():" + mBottomMenuPopupWindow.isShowing() + ", count:" + count + ", dropDownH:" + (dropDownH == ListPopupWindow.WRAP_CONTENT ? "WRAP_CONTENT" : dropDownH));
		
		autoComplete.setDropDownHeight(dropDownH);
	}
	
	void resizeBottomSpacer() {
		int scrH = this.getWindowManager().getDefaultDisplay().getHeight();
		float headerH = getResources().getDimension(R.dimen.doforms_header_height);
		float footerH2 = getResources().getDimension(R.dimen.form_view_controlling_container_width);
		int footerH = getMenuPopupHeight();
		Log.i(t, "resizeBottomSpacer scrH:"+scrH + ",headerH: " + headerH+ ",footerH: " + footerH+ ",footerH2: " + footerH2);

		// The spacer is three quarters of the screen height left after the header and both
		// footers. Example: (1280 - (80+100+60)) * 3/4 = 780.
		scrH = (int)(scrH - (headerH + footerH + footerH2)) * 3 / 4;
		View view = findViewById(R.id.bottom_spacer_for_menu_popup);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		layoutParams.height = scrH;
		view.setLayoutParams(layoutParams);
		Log.i(t, "resizeBottomSpacer height:" + scrH);
	}
	
	private int getScreenLayout(Context cxt) {
        // Keeps only the size bits (small, normal, large, xlarge) of screenLayout.
        return cxt.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
    
    /**
     * The two lists are parallel. The widget for a form index sits at the same position as that
     * index, and null is returned when the index is not collected.
     */
    public View getFVQuestionViewByIndex(FormIndex fi) {
    	View retQv = null;
    	int found = mFormViewFormIndexList.indexOf(fi);
    	if(found != -1)
    		retQv = mFormViewQuestionWidgetList.get(found);
    	Log.i(t, "getFVQuestionViewByIndex retQv:" + retQv);
		return retQv;
    }
    
    /**
     * Both lists are cleared before the walk so that their positions stay paired.
     */
    protected void collectFVQuestionWidgetByFormIndex() {
    	Log.i(t, "collectFVQuestionWidgetByFormIndex START");
    	
    	mFormViewFormIndexList.clear();
    	mFormViewQuestionWidgetList.clear();
    	collectFVQuestionWidgetByFormIndex((LinearLayout)findViewById(R.id.full_widget_container));
    	
    	Log.i(t, "collectFVQuestionWidgetByFormIndex END size:" + mFormViewFormIndexList.size());
    }
    
    /**
     * Walks the view tree depth first. A question widget or a score card is recorded but not
     * searched further; any other ViewGroup is searched recursively. A score card header is never
     * recorded, since both branches require !isHeader(). Errors are logged, and the walk stops
     * with whatever it has collected so far.
     */
    private void collectFVQuestionWidgetByFormIndex(ViewGroup vg) {
    	try{
	    	for (int i = 0; i < vg.getChildCount(); i++) {
	    		View view = vg.getChildAt(i);
	    		if (view instanceof IFormViewQuestionWidget) {
					IFormViewQuestionWidget iw = (IFormViewQuestionWidget) view;
					if(iw.getQuesionView() != null && iw.getQuesionView().getFormIndex() != null) {
						mFormViewFormIndexList.add(iw.getQuesionView().getFormIndex());
						mFormViewQuestionWidgetList.add((View) iw);
					} 
	    		} else if (view instanceof ScoreCardView) {
	    			ScoreCardView iw = (ScoreCardView)view;
	    			if(!iw.isHeader()) {
					if(iw.getFormIndex() != null) {
						mFormViewFormIndexList.add(iw.getFormIndex());
						mFormViewQuestionWidgetList.add(view);
						} 
	    			} else {
	    				if(!iw.isHeader() && iw.getCommentEditText() != null && iw.getCommentEditText().getFormIndex() != null) {
							mFormViewFormIndexList.add(iw.getFormIndex());
							mFormViewQuestionWidgetList.add(view);
	    				}
					}
	    		} else {
	        		if(view instanceof ViewGroup)
	    				collectFVQuestionWidgetByFormIndex((ViewGroup) view);
	    		}
	    	}
    	} catch (java.lang.Error e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    void initMenuBarButton() {
    	// When the no-menu mode flag is off, the menu bar is always forced on and no header
    	// buttons are wired up.
    	if(CommonConsts.NO_MENU_MODE_FLAG) {
    		toggleMenuBarIcon();
    		if(mMenuBarMode == MenuBarMode.OFF) {
    			View footer = findViewById(R.id.form_view_footer_container);
				View menu = findViewById(R.id.bottom_menu_container);
				if(footer != null)
					footer.setVisibility(View.GONE);
				if(menu != null)
					menu.setVisibility(View.GONE);
    		}
    		if(findViewById(R.id.header_menu) != null)
    			findViewById(R.id.header_menu).setOnClickListener(new View.OnClickListener(){
		
		    			@Override
		    			public void onClick(View view) {
		    				// In single-question mode the header toggles the question navigation
		    				// together with the bottom menu. In form view it clears focus and
		    				// hides the keyboard before toggling the menu.
		    				if(mbSingleWidget) {
				    			Log.i(t, "toggle menu/navigation bar");    				
			    				toggleQuestionNaveAndBottomMenu();
			    				FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
			    				refreshMenuButtons(bottomMenu);
		    				} else {
					    		clearFocusAndHideKeyboard(false, true);
				    			toggleMenu();
		    				}
		    			}
		    			});
			
			if(CommonUtils.getInstance().isBayadaAccount(this)) {
				if(findViewById(R.id.bayada_save_exit) != null)
					findViewById(R.id.bayada_save_exit).setOnClickListener(new View.OnClickListener(){
				
		    			@Override
		    			public void onClick(View view) {
		    				createSaveExitDialog(false);
		    			}
		    		});
			}
		
			if(findViewById(R.id.page_menu) != null)
				findViewById(R.id.page_menu).setOnClickListener(new View.OnClickListener(){
		
			    			@Override
			    			public void onClick(View view) {
			    				Log.i(t, "Page menu dialog click");
				    			
			    				//make sure keyboard is hidden
			    				if(mbSingleWidget) {
				    				if(mCurrentView != null) {
					    				Log.i(t, "Page menu dialog click QV hide keyboard");
							    		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							    		imm.hideSoftInputFromWindow(mCurrentView.getWindowToken(), 0);
					    			}
			    				} else  {
					    			Log.i(t, "Page menu dialog click FV hide keyboard");
					    			clearFocusAndHideKeyboard(false, true);
			    				}
				    			
								PaginationView paginationview = (PaginationView) findViewById(R.id.paginationview);
								final TextView[] items = paginationview.getPageItems();
					    	
								if(items.length > 0) {
							    	PageItemAdapter adapter = new PageItemAdapter(FormEntryTabletActivity.this, android.R.layout.simple_list_item_1, items);
								    		final Dialog mMenuDialog = new Dialog(FormEntryTabletActivity.this, android.R.style.Theme_Dialog);
								    		mMenuDialog.setContentView(R.layout.custom_popup_menu_dialog);
								    		mMenuDialog.setTitle(FormEntryTabletActivity.this.getString(R.string.page_menu));
								    		mMenuDialog.setCancelable(true);
								    		mMenuDialog.setCanceledOnTouchOutside(true);
								    		mMenuDialog.show();
								    		mMenuDialog.setOnKeyListener(onKeyDialog);
								    		
								    		ListView list = (ListView) mMenuDialog.findViewById(R.id.dialoglist);
								    		list.setAdapter(adapter);
								    		
								    		// The list selection is 0-based, while page numbers
								    		// are 1-based. Single-question mode first works out
								    		// the page from the current form index and syncs the
								    		// pagination view to it.
								    		if(mbSingleWidget) {
								    			int currentPageByIndex = getCurrentPageByCurrentIndex();
								    			paginationview.setSelectedIndex(currentPageByIndex);
								    			list.setSelection(currentPageByIndex - 1);
								    		} else
								    			list.setSelection(mCurrentPage - 1);
								    		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
								
								    			@Override
								    			public void onItemClick(AdapterView<?> parent,
								    					View view, int position, long id) {
								    				try{
								    					mMenuDialog.dismiss();
									    				// Choosing a page reuses the page button listener
									    				// with the same TextView the pagination bar holds,
									    				// so navigation goes through one path.
									    				mPageButtonListener.onClick(items[position]);
									    	    	
								    				}catch(Exception e){
								    					Log.e(t, e.toString());
								    				}
								    			}
								    		});
								    		
								    		Log.i(t, "Show Page menu dialog");

								    	}
			    				
			    			}
			    		});
	    	} else {
	    		mMenuBarMode = MenuBarMode.ON;
	    		Log.i(t, "initMenuBarButton NOT USE NO-MENU-MODE");
	    	}
	    	
	    	
	    }
    
    void showNoMenuBarPopup() {
    	Log.d(t, "showNoMenuBarPopup mArrowPopupControler:" + mNoMenuBarPopup);
		// The popup is created once and then reused on later calls.
		if(CommonUtils.getInstance().isNeedToShowMenuBarPopup(this)) {
			if(mNoMenuBarPopup == null)
				mNoMenuBarPopup = new NoMenuBarPopup(this);
			mNoMenuBarPopup.show(findViewById(R.id.header_menu));
		}
    }
    
    void initNextButton() {
    	Log.i(t, "initNextButton : mbSingleWidget:" + mbSingleWidget);
    	
    	if(!mbSingleWidget) {	    
	    	View footer = findViewById(R.id.form_view_footer_container);
	
	    	if(footer != null) {
				footer.setVisibility(View.VISIBLE);
				LinearLayout layoutPage = (LinearLayout)findViewById(R.id.paginationview_cont);
			}

			mMenuBarMode = MenuBarMode.ON;

			View footer_pop = mBottomMenuPopUpView.findViewById(R.id.form_view_footer_container);
			if(footer_pop != null) {
				footer_pop.setVisibility(View.VISIBLE);
				LinearLayout layoutPage = (LinearLayout)findViewById(R.id.paginationview_cont);
			}
    	}
    }
   
   void toggleMenuBarMode() {
	   
	   Log.i(t, "toggleMenuBarMode current:" + mMenuBarMode + ", mbSingleWidget:" + mbSingleWidget);
	   
	   // Toggling applies only to form view (more than one widget). When the keyboard is up, the
	   // popup is hidden and the keyboard is closed first, so the bar is not left floating above
	   // it.
	   if(!mbSingleWidget) {
	    	View footerContainer = findViewById(R.id.form_view_footer_container);
			View bottomMenu = findViewById(R.id.bottom_menu_container);
			Button bottomMenuButton = ((Button)findViewById(R.id.bottom_menu_controlling_button_down)); 
			if(isKeyBoardVisible) {
		    		View focusView;
		    		if(mCurrentView == null)
		    			focusView = ((doFormsLinearLayout)findViewById(R.id.inside_widget_container)).findFocus();
		    		else
		    			focusView = mCurrentView.findFocus();
				
				Log.d(t, "toggleMenuBarMode currFocus:" + focusView + (focusView != null ? ", isFocused:" + focusView.isFocused() : ""));
				hideMenuPopup();
				if(focusView != null && focusView.isFocused() && (focusView instanceof EditText || focusView instanceof doFormsAutoCompleteTextView)) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0); 
					Log.i(t, "toggleMenuBarMode hide keyboard");
				}
			}
			
			// Turning the bar off hides it at once, while turning it back on animates the bottom
			// menu in.
			if(mMenuBarMode == MenuBarMode.ON) {
				mMenuBarMode = MenuBarMode.OFF;
				if(footerContainer != null)
					footerContainer.setVisibility(View.GONE);
				bottomMenu.setVisibility(View.GONE);
			} else {
				mMenuBarMode = MenuBarMode.ON;
				if(footerContainer != null)
					footerContainer.setVisibility(View.VISIBLE);
				animateBottomMenu(false);
			}
	   		}
   		}
	private void toggleMenu() {
		if (this.mbSingleWidget == false) {
			// The menu is not shown while an auto-save is running.
			if (bSaving) {
				Log.e(t, "toggleMenu return due to auto-save");
				return;
			}
			// Before API 14 the cached menu dialog (id 19) is removed so that showDialog rebuilds
			// it from the fresh menuItems.
			if (mMenuDialog != null && Integer.valueOf(Build.VERSION.SDK) < 14) {
				FormEntryTabletActivity.this.removeDialog(19);
				Log.e(t, "toggleMenu remove MENU_DIALOG");
			}
			this.getResources();
			
			menuItems.clear();
			
			if (!CommonUtils.getInstance().isHubTruck(FormEntryTabletActivity.this) && 
					!CommonUtils.getInstance().isRemoveSaveOptionFromMenu(FormEntryTabletActivity.this))
				menuItems.add(new int[]{R.string.save_and_continue, selectByDarkOrLight(R.drawable.save_cont, R.drawable.save_cont_black)});
			menuItems.add(new int[]{R.string.exit_without_saving, selectByDarkOrLight(R.drawable.exit_not_saving, R.drawable.exit_not_saving_black)});
			View currentFocus = null;
			// In full-page mode mCurrentView is null, so the focused widget is found from the
			// current form index instead.
			if (mCurrentView == null) {
				currentFocus = traverseQuestionWidget((doFormsLinearLayout)findViewById(R.id.inside_widget_container), 
						mFormEntryModel.getFormIndex());
			}
			Log.i(t, "toggleMenu mCurrentView: " + mCurrentView + ", currentFocus:" + 
					(currentFocus != null ? currentFocus.getClass().getSimpleName() : "null"));
			if ((mCurrentView != null && mCurrentView.isSelected()) ||
					(currentFocus instanceof ScoreCardView)){
				IAnswerData answer;
				if (currentFocus instanceof ScoreCardView) {
					ScoreCardView scv = (ScoreCardView)currentFocus;
					// A ScoreCardView holds both a choice answer and a comment. The comment's
					// answer is used only when its form index is the current one.
					if (scv.getCommentEditText() == null || 
							!scv.getCommentEditText().getFormIndex().equals(mFormEntryModel.getFormIndex())) {
						Log.i(t, "toggleMenu ScoreCardView's select-one/multi");
						answer = scv.getAnswer();
					} else {
						Log.i(t, "toggleMenu ScoreCardView's comment");
						answer = scv.getCommentEditText().getAnswer();
					}
				} else {
					answer = ((QuestionView)mCurrentView).getAnswer();
				}
				if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {
					if (!mFormEntryModel.isIndexReadonly()) {
						if (isQuestionRemembered(mFormEntryModel.getFormIndex())) {
							if (CommonUtils.getInstance().isRememberMode(FormEntryTabletActivity.this))
								menuItems.add(new int[]{R.string.forget_answer, selectByDarkOrLight(R.drawable.forget, R.drawable.forget_black)});
						} else {
							if (answer != null && answer.getValue() != null && 
									CommonUtils.getInstance().isRememberMode(FormEntryTabletActivity.this))
								menuItems.add(new int[]{R.string.remember_answer, selectByDarkOrLight(R.drawable.remember, R.drawable.remember_black)});
						}
					}
					int controlType = mFormEntryModel.getQuestionPrompt().getControlType();
					
					// Copy is never offered for control types 10, 12, 13, 14 and 15.
					if ((controlType == 10 || 
							controlType == 14 || 
							controlType == 15 ||
							controlType == 12 ||
							controlType == 13
							) ? false:true) {	
						if (answer != null && answer.getValue() != null && 
								CommonUtils.getInstance().isCopyMode(FormEntryTabletActivity.this))
							menuItems.add(new int[]{R.string.copy_answer, selectByDarkOrLight(R.drawable.copy, R.drawable.copy_black)});
					}
				}
			}
			if (CommonUtils.getInstance().isQuestionViewMode(FormEntryTabletActivity.this)) {
				menuItems.add(new int[]{R.string.bottom_menu_question_view, selectByDarkOrLight(R.drawable.question_view, R.drawable.question_view_black)});
			}
			this.showDialog(19);
		}
	}
	
	int selectByDarkOrLight(int light, int dark) {
		// The light icon goes on a dark unselected menu colour, and the dark (black) icon goes on
		// a light one.
		if (isColorDark(CustomLayoutUtils.getInstance().getCustomColor(this, "mb_icon_unselected_color", R.color.light_blue))) {
			return light;
		} else {
			return dark;
		}
	}
	
	public boolean isColorDark(int color){
		Log.i(t, "isColorDark RGB:" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color));
		// A colour counts as dark when no channel is above 250, so only near-white colours are
		// light. For example, 251,0,0 is light and 250,250,250 is dark.
		if (Color.red(color) <= 250 && Color.green(color) <= 250 && Color.blue(color) <= 250) {
	        return true; // It's a dark color
	    }else{
	        return false; // It's a light color
	    }
	}

	@Override
	protected void swithToQV() {
		// question_view_button
		if (mCurrentView == null) {
			View view = traverseQuestionWidget((doFormsLinearLayout)findViewById(R.id.inside_widget_container), 
					mFormEntryModel.getFormIndex());
			if (view instanceof IFormViewQuestionWidget) {
				mCurrentView = ((IFormViewQuestionWidget)view).getQuesionView();
				Log.i(t, "onClick set mCurrentView:" + mCurrentView);
			}
		}
		// A constraint error keeps the user in full-page mode and nothing is saved.
		if (!validateCurrentAnswer(false)) {
			Log.i(t, "onClick return due to constraint error");
			return;
		}
		
		unLockAdjustResize();
		cleanUpPopupMenu();
		bSwitchingView = true;
		// Both the score-card comment and the focused answer are saved before the view is
		// switched.
		saveScoreCardComment(true);
		saveCurrentFocusAnswer(true);

		FormIndex currentViewFormIndex = this.mFormEntryModel.getFormIndex();
		int currentEvent = this.mFormEntryModel.getEvent();
		Log.i(t, "question_view_button click: event:" + currentEvent);
		if (currentEvent == FormEntryController.EVENT_END_OF_FORM) {
			Log.i(t, "question_view_button click: EVENT_END_OF_FORM");
		} else if (currentEvent == FormEntryController.EVENT_QUESTION) {
			// The question view cannot show a page break, so the model steps forward to the next
			// question or to the end of the form.
			if (mFormEntryModel.getQuestionPrompt(currentViewFormIndex).getDataType() == 17) {
				// a page-break question: move on to the next question
				do {
					currentEvent = stepEventForQuestionView(true, true);
				} while(currentEvent != FormEntryController.EVENT_QUESTION &&
						currentEvent != FormEntryController.EVENT_END_OF_FORM);
				Log.i(t, "question_view_button click: step next due to page-break event:" + currentEvent);
			}
		} else {
			while(currentEvent != FormEntryController.EVENT_QUESTION &&
					currentEvent != FormEntryController.EVENT_END_OF_FORM) {
				currentEvent = stepEventForQuestionView(true, true);
				Log.i(t, "question_view_button click: stepToNextEvent event:" + currentEvent);
			}
			// If no question follows, the model searches backwards from the starting index. If
			// there is no question at all, it restores the index and stays in full-page mode.
			if (currentEvent == FormEntryController.EVENT_END_OF_FORM) {
				mFormEntryController.jumpToIndex(currentViewFormIndex);
				while(currentEvent != FormEntryController.EVENT_QUESTION &&
						currentEvent != FormEntryController.EVENT_BEGINNING_OF_FORM) {
					currentEvent = stepEventForQuestionView(false, true);
					Log.i(t, "question_view_button click: stepToPreviousEvent event:" + currentEvent);
				}
				if (currentEvent == FormEntryController.EVENT_BEGINNING_OF_FORM) {
					Log.i(t, "question_view_button click: not show QuestionView due to no question existed !");
					mFormEntryController.jumpToIndex(currentViewFormIndex);
					return;
				}
			}
		}
		// Saving on focus change is turned off while the widgets are rebuilt, so that focus
		// changes during the rebuild do not save.
		bNeedToSaveOnFocusChanged = false;

		toggleSingleOrFullWidget(true, true);

		refreshCurrentView();		
		bNeedToSaveOnFocusChanged = true;
		bSwitchingView = false;
	}
	
	private void toggleQuestionNaveAndBottomMenu() {
		QuestionNavigation qn = (QuestionNavigation)findViewById(R.id.question_navigation);
		FormEntryBottomMenu fbm = (FormEntryBottomMenu)findViewById(R.id.bottom_menu_container);
		if (fbm.isShown()) {
			fbm.setVisibility(View.GONE);
			if (qn != null)
				qn.setVisibility(View.VISIBLE);
		} else {
			fbm.setVisibility(View.VISIBLE);
			if (qn != null)
				qn.setVisibility(View.GONE);
		}
	}
	
	void toggleMenuBarIcon() {
		if (CommonConsts.NO_MENU_MODE_FLAG) {
			Button backBtn = (Button)findViewById(R.id.header_button);
			if (mbSingleWidget == false) {
				if (backBtn != null) {
					backBtn.setVisibility(View.GONE);
				}
				if (CommonUtils.getInstance().isBayadaAccount(FormEntryTabletActivity.this)) {
					if (findViewById(R.id.bayada_save_exit) != null) {	
						findViewById(R.id.bayada_save_exit).setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams menuUserParams = (RelativeLayout.LayoutParams)((TextView)findViewById(R.id.bayada_user)).getLayoutParams();
						menuUserParams.addRule(RelativeLayout.LEFT_OF, R.id.bayada_save_exit);
						// For a read-only record the save-and-exit label is kept in the layout but
						// collapsed to zero width.
						if (isBayadaReadOnlyRecord()) {
							RelativeLayout.LayoutParams saveExitParams = (RelativeLayout.LayoutParams)((TextView)findViewById(R.id.bayada_save_exit)).getLayoutParams();
							saveExitParams.width = 0;
						}
					}
					if (findViewById(R.id.header_menu) != null) {
						findViewById(R.id.header_menu).setVisibility(View.GONE);
						RelativeLayout.LayoutParams pageMenuParams = (RelativeLayout.LayoutParams)findViewById(R.id.page_menu).getLayoutParams();
						// Clears the LEFT_OF rule, since header_menu is gone, and pins the page
						// menu to the right edge.
						pageMenuParams.addRule(RelativeLayout.LEFT_OF);
						pageMenuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				}
				else if (findViewById(R.id.header_menu) != null) {
					findViewById(R.id.header_menu).setVisibility(View.VISIBLE);
				}
			}
		} else {
			Log.i(t, "toggleMenuBarIcon NOT USE NO-MENU-MODE");
		}
	}
	protected void getAllBreakPageQuestionsNew_drf(
			FormEntryController formEntryController) {
		Log.i(t, "getAllBreakPageQuestionsNew_drf");
		ElapseTime et = new ElapseTime("getAllBreakPageQuestionsNew_drf");
		// save index
		FormEntryModel model = formEntryController.getModel();	
		FormIndex startIndex = model.getFormIndex();
		mCountPB_drf = 0;
		try {
			formEntryController.jumpToIndex(
					FormIndex.createBeginningOfFormIndex());
			mPageBreakList.clear();
			mPageBreakList.add(model.getFormIndex());
			FormDef.IncrementCondition ic = new FormDef.IncrementCondition() {
	            @Override
	            public boolean passed(Vector elementNames, Vector multiplicities, 
	            		Vector elements, FormDef fd) {
	            	// The condition returns true to stop the increment at an element. A non-group
	            	// element stops only if it resolves to a relevant, visible node of data type
	            	// 17. Irrelevant or hideInMobile nodes never stop it.
	            	int currIndex = elements.size() - 1;
	            	
	            	if (currIndex != -1 && 
	        				(elements.elementAt(currIndex) instanceof GroupDef) == false) {
	                	TreeReference treeRef = fd.getChildInstanceRef(elements, multiplicities);
	                	TreeElement te = fd.getInstance().resolveReference(treeRef);
	                	if (te != null) {
		                	if ((te.getRef() != null && 
		                			(te.isRelevant() == false || te.hideInMobile == true)))
		                		return false;
		                	if (te != null && te.dataType == 17)
		                		return true;
	                	}
	            	} else if (currIndex >= 0 && 	
	            			((GroupDef)elements.elementAt(currIndex)).getRepeat()) {
	                	TreeReference treeRef = fd.getChildInstanceRef(elements, multiplicities);
	                	if (fd.getInstance().resolveReference(treeRef) != null) {
		                	mCountPB_drf++;
		                
		                	TreeElement te = fd.getInstance().resolveReference(treeRef);
		                	boolean isSigForCategory = 
		                		(te.dataType == 18) ||
		                		(te.getParent().dataType == 18);
		                	if (mCountPB_drf >= 100 && isSigForCategory) {
		                		return true;
		                	}
	                	}
	            	}	                
                
                return false;
            	}
	        };
			FormIndex tempIndex = model.getFormIndex();
			do {
				tempIndex = model.getForm().incrementIndexByCondition(tempIndex, ic);
				if (tempIndex.getReference() == null || 
						model.isIndexRelevant(tempIndex) == true)
				{
					if (model.getEvent(tempIndex) == FormEntryController.EVENT_QUESTION) {
						if ((model.getQuestionPrompt(tempIndex).getDataType() == 17) &&
							model.isIndexRelevant(tempIndex) == true)
						{
							mPageBreakList.add(tempIndex);
							// A page break at local index 0 with no instance index sits at the
							// very start of the form. It replaces the beginning-of-form entry
							// added before the loop, so the first page is not empty.
							if (tempIndex.getLocalIndex() == 0 && tempIndex.getInstanceIndex() == -1)
								mPageBreakList.remove(0);
							// The counter restarts at 1, not 0, because the page-break question
							// itself counts toward the next page.
							mCountPB_drf = 1;
						} else {
							// Once 100 or more items have passed without a page break, a break is
							// forced at the current question. It is skipped if the next question
							// is already a relevant page break, so no empty page appears. It is
							// also skipped inside a repeat instance (instance index not -1).
							if (mCountPB_drf >= 100) {
								FormIndex tmpInd = model.getForm().incrementIndex(tempIndex);
								if (model.getEvent(tmpInd) == FormEntryController.EVENT_QUESTION &&
									(model.getQuestionPrompt(tmpInd).getDataType() == 17) &&
									(model.isIndexRelevant(tmpInd) == true)) { 
									// the next question is already a page break
								} else if (tempIndex.getInstanceIndex() == -1) {							
									mPageBreakList.add(tempIndex);
									mCountPB_drf = 0;
								}
							}							
						}
					} else if (model.getEvent(tempIndex) == FormEntryController.EVENT_REPEAT) {
						if (mCountPB_drf >= 100) {
							// Builds the forced break from the three _drf vectors, not from
							// tempIndex. They are read here as they stand; nothing in this method
							// fills them.
							FormIndex tmpA_Index = model.getForm().buildIndex(mIndexesPB_drf, mMultiplicitiesPB_drf, 
									mElementsPB_drf);
							mPageBreakList.add(tmpA_Index);
							mCountPB_drf = 0;
						}
					}
				}
			} while(tempIndex.isInForm());
			mPageBreakList.add(FormIndex.createEndOfFormIndex());
			Log.i(t, "getAllBreakPageQuestionsNew_drf mPageBreakList:" + mPageBreakList.size());
		} catch(OutOfMemoryError err) {
			Log.i(t, "getAllBreakPageQuestionsNew_drf OutOfMemoryError");
		} catch (StackOverflowError soe) {
			soe.printStackTrace();
			Log.i(t, "getAllBreakPageQuestionsNew_drf StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			formEntryController.jumpToIndex(startIndex);
		}
		et.end();
	}
	
	public int countScoreQuestionChanged_drf(TreeElement currentParentNode, Vector<TreeElement> changedQuestions) {
		int ret = 0;
		if (currentParentNode != null) {
			// A node that has a category and is in changedQuestions counts as 1, and its children
			// are not visited.
			if (currentParentNode.category != null && 
					changedQuestions.contains(currentParentNode) == true)
				return 1;
			for (int i = 0; i < currentParentNode.getNumChildren(); i++) {
				ret += countScoreQuestionChanged_drf(currentParentNode.getChildAt(i), changedQuestions);
			}
		}
		
		return ret;
	}
	
	protected void refreshFacingsTablesNew_drf() {
		if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {
			String newStoreId = "";
			TreeElement e = mFormEntryModel.getForm().getTreeElementByName(
					mFormEntryModel.getForm().getInstance().getRoot(), "store_id");
			if (e != null && e.getValue() != null) {
				newStoreId = e.getValue().getDisplayText();
				
				// When store_id changes, all repeat sections are deleted before the new id is
				// recorded. mStoreId must be non-null here.
				if (mStoreId.equals(newStoreId) == false) {
					deleteAllRepeatSectionN();
					mStoreId = newStoreId;
				}
			}
			Log.i(t, "refreshFacingsTablesNew_drf mStoreId: " + mStoreId + ", newStoreId: " + newStoreId);
		}
	}
	
	void redrawBorderAboveBelow(ViewGroup parentWidgets, int currIndex) {
		try {
			IRemoveSpace currView = null;			
			for (int j = 0; j < parentWidgets.getChildCount(); j++) {
				View view = parentWidgets.getChildAt(j);
				String caseLog = "";
				if (view instanceof IRemoveSpace) {
					currView = (IRemoveSpace)view;
			    	if (currView.isRemovingSpaceAbove() && (
									currView instanceof TabletQuesionView ||
								    currView instanceof TabletRepeatQuesionView ||
								    (currView instanceof FixedTableQuesionView &&
										currView.hasCaptionText() == false)
									) ) {
						IRemoveSpace prevSpaceRemovingView = null;						
						if (j > 0) {
							int viewIndexOriginal = (j-1);
							int idx = viewIndexOriginal;
							View v = parentWidgets.getChildAt(idx);

							if (currView instanceof TabletRepeatQuesionView && 
									((TabletRepeatQuesionView)currView).getSectionType().
									equals(TabletRepeatQuesionView.SectionType.TOP_SECTION)) {
								// a top section takes the view two places above as its neighbour
								idx = j - 2;
								v = parentWidgets.getChildAt(idx);
								Log.i(t, "redrawBorderAboveBelow 1 new found [" + idx + "] " + parentWidgets.getChildAt(idx).getClass().getSimpleName());
							}
							
							// if the view above is hidden, keep looking upwards for the nearest
							// visible one so that the borders can be drawn
							if (v.getVisibility() == View.GONE) {
								// The search starts at idx itself. If every view above is GONE, v
								// is left as the view at index 0, even though it is hidden.
								for (int k = idx; k >= 0; k--) {
									v = parentWidgets.getChildAt(k);
									if (v.getVisibility() != View.GONE) {									
										Log.i(t, "redrawBorderAboveBelow 2 new found [" + k + "] " + parentWidgets.getChildAt(k).getClass().getSimpleName());
										break;
									}
								}
							}
							if (v instanceof IRemoveSpace)
								prevSpaceRemovingView = (IRemoveSpace)v;
						}
						if (prevSpaceRemovingView != null && prevSpaceRemovingView.isRemovingSpaceBelow()) { 
							// Case 1: the previous answer border and the current heading border
							// differ, so each view redraws its own edge as it is. Case 2: both
							// have borders, so the current view keeps the top edge and the
							// previous one drops its bottom edge. This gives a single shared line;
							// both branches do the same thing. Case 3: neither has a border;
							// between two fixed tables nothing is redrawn.
							if (prevSpaceRemovingView.isBorderAroundAnswer() != currView.isBorderAroundHeading()) {
								prevSpaceRemovingView.redrawBorderBelow(prevSpaceRemovingView.isBorderAroundAnswer());
								currView.redrawBorderAbove(currView.isBorderAroundHeading());
								caseLog = "1";
							} else if (prevSpaceRemovingView.isBorderAroundAnswer()) {
								if (currView.getAboveBorderWidth() > prevSpaceRemovingView.getBelowBorderWidth()) {
									prevSpaceRemovingView.redrawBorderBelow(false);
									currView.redrawBorderAbove(true);
									caseLog = "2.1";
								} else {
									prevSpaceRemovingView.redrawBorderBelow(false);
									currView.redrawBorderAbove(true);
									caseLog = "2.2" ;
								}
							} else {
								if (currView instanceof FixedTableQuesionView &&
										prevSpaceRemovingView instanceof FixedTableQuesionView) {
									caseLog = "3.1";
								} else {
									prevSpaceRemovingView.redrawBorderBelow(false);
									currView.redrawBorderAbove(false);
									caseLog = "3.2";
								}
							}
							Log.i(t, "redrawBorderAboveBelow [" + j + "] " + currView.getName() + ", case:" + caseLog + 
									", prevView below:" + prevSpaceRemovingView.getBelowBorderWidth() + 
									", currView above:" + currView.getAboveBorderWidth());
						} else {
							// With no space-removing neighbour above, a fixed table goes back to
							// its default borders. Any other view draws its own top border.
							if (currView instanceof FixedTableQuesionView) {
								((FixedTableQuesionView)currView).redrawBorderDefault();
								caseLog = "4.1";
							} else {
								currView.redrawBorderAbove(true);
								caseLog = "4.2";
							}
							Log.i(t, "redrawBorderAboveBelow [" + j + "] " + currView.getName() + ", case:" + caseLog);
						}
					}
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public EditText findEditTextFocus() {
		EditText finder = null;
		if (mFormEntryModel != null) {
			View widget = getFVQuestionViewByIndex(mFormEntryModel.getFormIndex());
			Log.i(t, "findEditTextFocus widget: " + widget);
			// Date-time table widgets are excluded. The widget itself is used when it is an
			// EditText; otherwise its focused child is used.
			if (widget instanceof IFormViewQuestionWidget && 
					widget instanceof TableDateTimeWidget == false) {
				View v = null;
				if (widget instanceof EditText)
					v = widget;
				else
					v = widget.findFocus();
				Log.i(t, "findEditTextFocus focus: " + v);
				if (v instanceof EditText && v.isFocusable()) {
					finder = (EditText)v;
				}
			}
		}
		Log.i(t, "findEditTextFocus ret:" + finder);
		
		return finder;
	}

    /**
     * Queued print job. Its cancel and retry callbacks both wait DELAY_TO_NEXT milliseconds first;
     * cancel then moves on to the next queued job, while retry runs this same job again.
     */
    private class PrintCallback implements Runnable {
        private final String className = PrintCallback.class.getSimpleName();
        boolean bSuccess = false;
        public long DELAY_TO_NEXT = 5000;
        public long DELAY_TO_CLOSE = 500;
        Vector<String> fileNames;
        public FormEntryPrompt mFormEntryPrompt;

        public Runnable cancelCallback = new Runnable() {
            @Override
            public void run() {
                Log.i(className, "exportZebra cancel " + PrintCallback.this);
                try {
                    // This blocks whichever thread runs the callback for the full delay, 5000 ms
                    // by default.
                    Thread.sleep(DELAY_TO_NEXT);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                printNext();
            }
        };

        public Runnable retryCallback = new Runnable() {
            @Override
            public void run() {
                Log.i(className, "exportZebra retry " + PrintCallback.this);
                try {
                    Thread.sleep(DELAY_TO_NEXT);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A retry re-runs this job with the same fileNames, so the files must not be
                // deleted before this point.
                PrintCallback.this.run();

            }
        };

        /**
         * The creation time in milliseconds, used only to tell jobs apart in toString.
         */
        long id = new Date().getTime();

        public PrintCallback(Vector<String> fileNames,
                             FormEntryPrompt fep) {
            // Works on a shallow copy, so later changes to the caller's vector do not change which
            // files this job deletes.
            this.fileNames = (Vector<String>) fileNames.clone();
            this.mFormEntryPrompt = fep;
        }

        @Override
        public String toString() {
            // Falls back to the default Object text when there is no prompt or index to describe
            // the job.
            String retStr = super.toString();
            if (mFormEntryPrompt != null && mFormEntryPrompt.getIndex() != null)
                retStr = className + ":" + mFormEntryPrompt.getIndex().getReference() + "," + id;
            return retStr;
        }

        /**
         * Ends this job. The printed files are deleted, the job leaves the buffer, and the
         * printing flag is cleared. Only then is processPrint called, so it can start the next
         * queued job.
         */
        public void printNext() {
            // DELETE PRINTED FILES
            for (String fileName : fileNames) {
                Log.i(className, "exportZebra Completed delete fileName:" + fileName
                        + ":" + (new File(fileName)).delete());
            }

            PrintCallback cbk = mPrintBuffer.pop();
            // Must be cleared before processPrint(null), or that call could treat the printer as
            // still busy and not start the next job.
            mIsPrinting = false;
            processPrint(null); // CALL AGAIN IF THERE ARE PRINT CALLBACKS LEFT
        }

        @Override
        public void run() {
            // setup the print
            Log.i(className, "run print for ref:" + toString());
            UIHelper mHelper = new UIHelper(FormEntryTabletActivity.this);
            boolean bBT = SettingsHelper.isBluetooth(FormEntryTabletActivity.this);
            Connection connection = null;
            // the failure cleanup only runs when the printing did not complete
            boolean printDone = false;
            try {
                for (String fileName : fileNames) {
                    Log.i(className, "exportZebra Start fileNames " + fileName);
                }
                // Looper.prepare() throws if this thread already has a Looper, so each thread can
                // run this callback only once.
                Looper.prepare();
                // Logs the time since the previous print finished, because the stopwatch is
                // recreated after each close.
                if (mElapseTimeForPrint != null) {
                    mElapseTimeForPrint.end();
                }
                if (bBT) {
                    connection = new BluetoothConnection(SettingsHelper.getBluetoothAddress(FormEntryTabletActivity.this));
                } else {
                    // A non-numeric port setting lands in the NumberFormatException handler, which
                    // shows the retry/cancel dialog.
                    int port = Integer.parseInt(SettingsHelper.getPort(FormEntryTabletActivity.this));
                    connection = new TcpConnection(SettingsHelper.getIp(FormEntryTabletActivity.this), port);
                }
                connection.open();
                String device_product_name;
                device_product_name =  SGD.GET("device.product_name", connection);
                Log.i(className, "exportZebra device.product_name: "+device_product_name );
                Log.i(className, "exportZebra connection " + connection + ", fileNames.size():" + fileNames.size());
                FormEntryPrompt fep = mFormEntryModel.getQuestionPrompt(mFormEntryPrompt.getIndex());
                String printType;
                printType = fep.getPrintType();
                String displayWidth;
                displayWidth = fep.getPaperLength();
                int rotateAngle = 0;
                int width;
                // An explicit paper length on the question takes priority over the width derived
                // from the print type.
                if ( !"".equals(displayWidth)) {
                    width = ZebraPrintView.getPaperLength(displayWidth);
                } else {
                    width = ZebraPrintView.getPrinterWidth(printType);
                }
                int paddingLeft = ZebraPrintView.getPaddingLeft(printType);
                ZebraPrinter printer = ZebraPrinterFactory.getInstance(connection);

                String current_media_type = fep.getPrintMediaType();
                String current_sense_mode = fep.getPrintPaperStyle();
                String print_width = SGD.GET("ezpl.print_width", connection);
                String label_length = SGD.GET("zpl.label_length", connection);
                String mediaType = SGD.GET("ezpl.media_type", connection);
                String ezpl_media_type = SGD.GET("media.type", connection);
                String sense_mode = SGD.GET("media.sense_mode", connection);
                String media_printmode = SGD.GET("media.printmode", connection);
                String cd = SGD.GET("display.orientation", connection);

                Log.i(className, "exportZebra Before " + printType + ", print_width " + print_width + ", media.type: " + ezpl_media_type + ", media.sense_mode: "
                        + sense_mode + ", media.printmode: " + media_printmode + ", mediaType:" + mediaType + ", label_length: " + label_length + ", display.orientation: "
                        + cd +", paddingLeft:"+paddingLeft);
                // Becomes true only when at least one SET was confirmed by reading the value back,
                // so the save command is sent only for settings that actually took effect.
                boolean bChanged = false;
                if (!current_media_type.equals(ezpl_media_type)) {
                    SGD.SET("media.type", current_media_type, connection);
                    bChanged |= current_media_type.equals(SGD.GET("media.type", connection));
                }
                if (!current_sense_mode.equals(sense_mode)) {
                    SGD.SET("media.sense_mode", current_sense_mode, connection);
                    bChanged |= current_sense_mode.equals(SGD.GET("media.sense_mode", connection));
                }
                if (!"tear off".equals(media_printmode)) {
                    SGD.SET("media.printmode", "tear off", connection);
                    bChanged |= "tear off".equals(SGD.GET("media.printmode", connection));
                }
                if (!"normal".equals(cd)) {
                    SGD.SET("display.orientation", "normal", connection);
                    bChanged |= "normal".equals(SGD.GET("display.orientation", connection));
                }
                if (bChanged) {
                    String setup_cmds;
                    // Writes the changed media settings to the printer's stored configuration in
                    // one ZPL format.
                    setup_cmds = "~JC^XA^JUS^XZ";
                    connection.write(setup_cmds.getBytes());
                }


                // These values are read again after the possible save so that the "After" log
                // shows what the printer now reports.
                sense_mode = SGD.GET("media.sense_mode", connection);
                ezpl_media_type = SGD.GET("media.type", connection);
                media_printmode = SGD.GET("media.printmode", connection);
                cd = SGD.GET("display.orientation", connection);
                Log.i(className, "exportZebra After " + printType + ", print_width " + print_width + ", media.type: " + ezpl_media_type + ", media.sense_mode: "
                        + sense_mode + ", media.printmode :" + media_printmode + ", display.orientation: " + cd + ", bChanged " + bChanged);
                int num_of_copy = fep.getPrintNumOfCopy();
                for (int i = 0; i < num_of_copy; i++) {
                    for (String fn : fileNames) {
                        Log.i(className, "exportZebra fileNames " + fn);
                        if (fn == null) continue;
                        Bitmap bmp = CommonUtils.getInstance().decodeFile(fn);
                        if (bmp == null) continue;
                        if (fep.getTreeElement().isZebraPrinterPNG()) {
                            // Throws NumberFormatException if the printer returns a non-numeric
                            // print width; for a PNG, an image wider than the printer is scaled
                            // down to that width. For example, with pwidth 576 an 800 px image
                            // becomes 576 px wide.
                            int pwidth = Integer.parseInt(print_width);
                            if (pwidth < bmp.getWidth()){
                                int orgWidth = bmp.getWidth();
                                Bitmap sBmp = ImageUtils.createScaleBitmap(new ImageUtils.BitmapInfo(bmp),pwidth,0);
                                // The scaler may return the same bitmap, so the original is
                                // recycled only when a new one was created.
                                if (bmp != sBmp) {
                                    bmp.recycle();
                                    bmp = sBmp;
                                }
                                Log.i(className, "exportZebra scale width PNG file: "+orgWidth + " -->" + bmp.getWidth());
                            }
                        }
                        // Horizontal print swaps the roles: the image height becomes the print
                        // width and the paper width becomes the label length, and the image is not
                        // rotated.
                        if (fep.isHorizontalPrint()){
                            int height = bmp.getHeight();
                            SGD.SET("ezpl.print_width", height, connection);
//ZD420 cannt change label_length
                            if ("ZD420".equals(device_product_name)) {
                                Log.i(className,"exportZebra not set label length due to ZD420 (1)");
                            } else {
                                SGD.SET("zpl.label_length", String.valueOf(width), connection);
                            }
                            Log.i(className, "exportZebra not rotate and swap width and length" );
                        } else {
                            SGD.SET("ezpl.print_width", String.valueOf(width), connection);
//ZD420 cannt change label_length
                            if ("ZD420".equals(device_product_name)) {
                                Log.i(className,"exportZebra not set label length due to ZD420 (2)");
                            } else {
                                SGD.SET("zpl.label_length", bmp.getHeight(), connection);
                            }
                            // The normal vertical path rotates the image 180 degrees and keeps the
                            // upright bitmap only when the print is marked inverted. If rotation
                            // returns null, the unrotated image is printed.
                            if (fep.isInvertedPrint()){
                                Log.i(className,"exportZebra not rotate");
                            } else {
                                // rotateAngle is never reset, so once set it stays 180 for the
                                // rest of the loop.
                                rotateAngle = 180;
                                Bitmap rotatedBmp = ImageUtils.rotateBitmap(bmp, rotateAngle);
                                Log.i(className, "exportZebra rotatedBmp " + rotatedBmp + ", rotateAngle:" + rotateAngle);
                                if (rotatedBmp != null) {
                                    bmp.recycle();
                                    bmp = rotatedBmp;
                                }
                            }
                        }
                        // print_width is overwritten here, so the next PNG scaling check uses the
                        // width just set for this image, not the value read before the loop.
                        String labelLength = SGD.GET("zpl.label_length", connection);
                        print_width = SGD.GET("ezpl.print_width", connection);
                        Log.i(className, "exportZebra Printing " + printType + ", print_width " + print_width + ", label_length " + labelLength );
                        // printImage receives the image at its own size, offset by paddingLeft
                        // dots from the left edge.
                        printer.printImage(new ZebraImageAndroid(bmp), paddingLeft, 0, bmp.getWidth(), bmp.getHeight(), false);
                        bmp.recycle();
                    }
                }
                printDone = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.e(className, "exportZebra port invalid: " + SettingsHelper.getPort(FormEntryTabletActivity.this));
                mHelper.showErrorDialogOnGuiThread(e.getMessage(), retryCallback, cancelCallback);
            } catch (ConnectionException e) {
                e.printStackTrace();
                mHelper.showErrorDialogOnGuiThread(e.getMessage(), retryCallback, cancelCallback);
            } catch (ZebraPrinterLanguageUnknownException e) {
                e.printStackTrace();
                mHelper.showErrorDialogOnGuiThread(e.getMessage(), retryCallback, cancelCallback);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // On failure the connection is closed if it was opened. The thread then enters
                // Looper.loop() so the retry/cancel callbacks posted from the dialog can run on
                // it; loop() blocks until the looper is quit.
                if (!printDone) {
                    if (connection != null) {
                        try {
                            Thread.sleep(DELAY_TO_CLOSE);
                            connection.close();
                            // Restarts the stopwatch so the next run can log how long the gap
                            // between prints was.
                            mElapseTimeForPrint = new ElapseTime("PrintCallback");
                            Thread.sleep(DELAY_TO_NEXT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    for (String fileName : fileNames) {
                        Log.i(className, "exportZebra Failed -> Retry/Cancel fileNames " + fileName);
                    }

                    Looper.loop();
                    Looper.myLooper().quit();
                }
            }
            // Runs only when every copy was sent. connection is non-null here because open()
            // succeeded before printDone could be set.
            if (printDone) {
                try {
                    Thread.sleep(DELAY_TO_CLOSE);
                    connection.close();
                    mElapseTimeForPrint = new ElapseTime("PrintCallback");
                    Thread.sleep(DELAY_TO_NEXT);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // printNext() is called before loop() so anything it posts to this thread's Looper
                // is handled by the loop that follows.
                printNext();
                Looper.loop();
                Looper.myLooper().quit();
            }
        }
    }

    /**
     * Applies the question's action destinations. The list is comma separated, each entry written
     * as "target=expression". A target starting with "variable" sets a user variable. Any other
     * target is an XPath to a form node that receives the evaluated value. Any exception aborts
     * the remaining entries and also the refresh steps at the end, including
     * unhandleFormElementState.
     */
    @Override
    protected void processSetDestinations(FormEntryPrompt fep) {
        try {
            TreeElement treeElement = fep.getTreeElement();
            String destinations = treeElement.getActionDestinations();
            Log.i(t, "processSetDestinations: destinations : " + destinations);

            if (destinations != null && !destinations.equals("")) {

                String[] destinationList = destinations.split(",");
                if (destinationList != null && destinationList.length > 0) {

                    int action = fep.getAction();
                    // Actions in this list only fire the triggerables of their destinations when
                    // the element has trigger action logic enabled. Other actions always fire
                    // them.
                    int[] disableAction = {6, 15, 12, 21, 6, 25, 9, 34, 35, 41, 11};

                    //// SET SKIP TRIGGER ACTION LOGIC FOR NON DEFAULT VALUE ACTION
                    boolean skipTrigger = false;
                    for (int i = 0; i < disableAction.length; i++) {
                        int disAction = disableAction[i];
                        if (action == disAction) {
                            if (!treeElement.isIsTriggerActionLogic()) {
                                skipTrigger = true;
                            }
                            break;
                        }
                    }

                    FormIndex formIndex = mFormEntryModel.getFormIndex();
                    FormDef formDef = mFormEntryModel.getForm();

                    // Paired with unhandleFormElementState after the loop, so that every
                    // destination is written within one handled state.
                    handleFormElementState();

                    for (String destination : destinationList) {

                        if (null != destination && !destination.equals("")) {
                            Log.i(t, "processSetDestinations: destination : " + destination);

                            // An entry must split into exactly two parts. An expression that
                            // itself contains '=' produces more parts, and the entry is skipped
                            // without a log line.
                            String[] elements = destination.trim().split("=");
                            if (elements != null && elements.length == 2) {
                                String variableOrValuePath = elements[0];
                                String conditional = elements[1];

                                if (variableOrValuePath.startsWith("variable")) {
                                    // The variable name is the text between the first and the last
                                    // single quote, e.g. variable('total') gives total.
                                    String variableName = variableOrValuePath.substring(variableOrValuePath.indexOf("'") + 1, variableOrValuePath.lastIndexOf("'"));
                                    Object oldValue = CustomLayoutUtils.getInstance().getUserVariable(FormEntryTabletActivity.this, variableName);
                                    // Only variables that already have a value are updated. A new
                                    // variable is never created here.
                                    if (oldValue != null) {

                                        XPathConditional xPathConditional = new XPathConditional(conditional);
                                        EvaluationContext mEvalContext = new EvaluationContext(formDef.exprEvalContext, formIndex.getReference());
                                        mEvalContext.isConstraint = true; // so that '.' will evaluate to the contextNode
                                        mEvalContext.candidateValue = null;

                                        Object value = null;
                                        value = xPathConditional.evalRaw(formDef.getInstance(), mEvalContext);

                                        Log.i(t, "processSetDestinations: variable : " + variableName + " = " + value);
                                        CustomLayoutUtils.getInstance().updateUserVariable(FormEntryTabletActivity.this, variableName, value);
                                    } else {
                                        Log.i(t, "processSetDestinations: not set variable due to variable not exist or not editable : " + variableName);
                                    }
                                } else {

                                    // A relative path is resolved against the current question's
                                    // reference. A path that matches no node is skipped.
                                    TreeReference ref = XPathReference.getPathExpr(variableOrValuePath).getReference();
                                    TreeReference destRef = ref.contextualize(formIndex.getReference());
                                    TreeElement node = formDef.getInstance().resolveReference(destRef);

                                    if (node != null) {
                                        IAnswerData answerData = null;

                                        XPathConditional xPathConditional = new XPathConditional(conditional);
                                        EvaluationContext mEvalContext = new EvaluationContext(formDef.exprEvalContext, formIndex.getReference());
                                        mEvalContext.isConstraint = true; // so that '.' will evaluate to the contextNode
                                        mEvalContext.candidateValue = null;

                                        Object value = null;
                                        value = xPathConditional.evalRaw(formDef.getInstance(), mEvalContext);
                                        Log.i(t, "processSetDestinations: value : " + value + ", dataType:" + node.dataType
                                                + ", class:" + (value != null ? value.getClass() : ""));

                                        // A null result leaves answerData null, so the node's
                                        // answer is cleared.
                                        if (value != null) {

                                            // 4 = date, 5 = time, 6 = date/time
                                            if (value instanceof DateTime) {
                                                if (4 == node.dataType)
                                                    answerData = new DateData((Date) value);
                                                else if (5 == node.dataType)
                                                    answerData = new TimeData((Date) value);
                                                else if (6 == node.dataType)
                                                    answerData = new DateTimeData((Date) value);
                                            }

                                            // Values that are not DateTime, or DateTime values
                                            // going to a node that is not a date or time type, are
                                            // converted as text by the lookup utility, based on
                                            // the node's data type.
                                            if (answerData == null)
                                                answerData =
                                                        LookupUtils.getInstance().getPopulateValue(FormEntryTabletActivity.this,
                                                                XPathFuncExpr.toString(value), node, node.bIsSearchUndValue, mFormEntryController);
                                        }

                                        /// SET ROUNDING VALUE
                                        if (answerData != null && answerData.getValue() != null &&
                                                (5 == node.dataType || 6 == node.dataType)
                                                ) {
                                            // Time values are rounded to the node's minute
                                            // interval before they are stored, so that they match
                                            // what the picker would allow.
                                            Date dateOfTheTime = (Date) answerData.getValue();
                                            dateOfTheTime = CommonUtils.getInstance().roundingDateTime(node.getMinuteInterval(), node.getRounding(), dateOfTheTime);
                                            answerData.setValue(dateOfTheTime);
                                        }

                                        node.setAnswer(answerData);

                                        // Lookup triggerables always run for the destination, even
                                        // when the ordinary triggerables below are skipped.
                                        mFormEntryModel.getForm().triggerTriggerablesLU(destRef);

                                        if (!skipTrigger) {
                                            mFormEntryModel.getForm().triggerTriggerables(node.getRef());

                                            // Clear auto-stamp answers triggered by the current question
                                            for (TreeReference treeReference : mAutoStampQuestionList) {
                                                TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(treeReference);
                                                TreeReference currentRef = mFormEntryModel.getFormIndex().getReference();
                                                String path = element.getAutoStampTriggerPath();
                                                // An auto-stamp question is reset only when its
                                                // trigger path equals the generic form of the
                                                // current question's reference, i.e. with repeat
                                                // positions removed.
                                                if (currentRef.genericize().toString().equals(path)) {
                                                    Log.i(FormEntryTabletActivity.t,
                                                            "processSetDestinations set null for ref: " + treeReference);
                                                    element.setValue(null);

                                                }
                                                Log.i(t, "processSetDestinations AutoStampQuestionList: " + element.getName());
                                            }
                                            isValueChanged = true;
                                            setAutoStampQuestions(2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // These steps run once after all entries, even when no entry matched. Passing
                    // false to triggerJumpToOnSaving is the difference from setMiPosDestinations,
                    // which passes true.
                    refreshCheckListTables2();

                    showQuestionsInFullWidget();
                    isValueChanged = true;
                    setAutoStampQuestions(2);
                    unhandleFormElementState();
                    triggerJumpToOnSaving(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the route map and evaluates the route in the context of the current question.
     */
    @Override
    protected void openMapOfRoute(FormEntryPrompt fep) {
        FormDef formDef = mFormEntryModel.getForm();
        EvaluationContext evalContext =
                new EvaluationContext(formDef.exprEvalContext,
                        mFormEntryModel.getFormIndex().getReference());
        MapUtils.openMapOfRoute(this, formDef.getInstance(), evalContext, fep.getRoute());
    }

    /**
     * Same as openMapOfRoute: the route is only opened here, no summary is built in this override.
     */
    @Override
    protected void getRouteSummaryAndOpenMapOfRoute(FormEntryPrompt fep) {
        FormDef formDef = mFormEntryModel.getForm();
        EvaluationContext evalContext =
                new EvaluationContext(formDef.exprEvalContext,
                        mFormEntryModel.getFormIndex().getReference());
        MapUtils.openMapOfRoute(this, formDef.getInstance(), evalContext, fep.getRoute());
    }

    /**
     * Returns the result of checking the route, evaluated against the current question.
     */
    protected boolean checkRoute(FormEntryPrompt fep) {
        FormDef formDef = mFormEntryModel.getForm();
        EvaluationContext evalContext =
                new EvaluationContext(formDef.exprEvalContext,
                        mFormEntryModel.getFormIndex().getReference());
        return MapUtils.checkRoute(this, formDef.getInstance(), evalContext, fep.getRoute());
    }

    @Override
    protected void processShipping(FormEntryPrompt fep) {
        super.processShipping(fep);
    }

    /**
     * Copies a payment result from the intent extras into the form paths configured on the current
     * question. Missing string extras come back as null, and setAnswerByPath then clears that
     * field. A missing amount becomes 0.
     */
    @Override
    protected void setMiPosDestinations(Intent intent) {
        Log.i(t, "setMiPosDestinations");
        if (intent != null) {
            FormEntryPrompt fep = mFormEntryModel.getQuestionPrompt();
            double amount          = 0;
            String cardHolderName  = "";
            String cardHolderNmber = "";
            String authorizationCode = "";
            String refCode         = "";
            String payMethod       = "";
            double total_amount = intent.getDoubleExtra("geopagos.response.total_amount", amount);
            cardHolderName = intent.getStringExtra("geopagos.response.card_holder_name");
            cardHolderNmber = intent.getStringExtra("geopagos.response.card_number");
            authorizationCode = intent.getStringExtra("geopagos.response.authorization_code");
            refCode = intent.getStringExtra("geopagos.response.reference_number");
            payMethod = intent.getStringExtra("geopagos.response.payment_method_name");

            FormIndex formIndex = mFormEntryModel.getFormIndex();
            FormDef formDef = mFormEntryModel.getForm();

            // Each setAnswerByPath call catches its own exceptions, so one bad path does not stop
            // the other fields from being written.
            handleFormElementState();

            setAnswerByPath(formIndex, formDef, fep.getMiPosAmountPath(), total_amount);
            setAnswerByPath(formIndex, formDef, fep.getMiPosCardHolderNamePath(), cardHolderName);
            setAnswerByPath(formIndex, formDef, fep.getMiPosCardHolderNumberPath(), cardHolderNmber);
            setAnswerByPath(formIndex, formDef, fep.getMiPosAuthorizationCodePath(), authorizationCode);
            setAnswerByPath(formIndex, formDef, fep.getMiPosRefPath(), refCode);
            setAnswerByPath(formIndex, formDef, fep.getMiPosPayMethodPath(), payMethod);

            refreshCheckListTables2();

            showQuestionsInFullWidget();
            isValueChanged = true;
            setAutoStampQuestions(2);
            unhandleFormElementState();
            triggerJumpToOnSaving(true);
        }
    }

    /**
     * Sets one answer by XPath, resolved relative to formIndex. A null or empty path only logs. A
     * null value clears the node's answer. The node's triggerables always fire, and then
     * auto-stamp questions tied to the current question are reset.
     */
    @Override
    protected void setAnswerByPath(FormIndex formIndex, FormDef formDef, String path, Object value) {
        Log.i(t, "setAnswerByPath path: " + path + " ; Value: " + value);
        try {
            if (path != null && !path.equals("")) {
                TreeReference ref = XPathReference.getPathExpr(path).getReference();
                TreeReference destRef = ref.contextualize(formIndex.getReference());
                TreeElement node = formDef.getInstance().resolveReference(destRef);

                if (node != null) {
                    IAnswerData answerData = null;

                    if (value != null) {
                        // Text conversion by node type goes through the lookup utility, the same
                        // way as for action destinations.
                        answerData = LookupUtils.getInstance().getPopulateValue(FormEntryTabletActivity.this,
                                XPathFuncExpr.toString(value), node, node.bIsSearchUndValue,mFormEntryController);
                        Log.i(t, "setAnswerByPath set answerData: " + answerData.getDisplayText());
                    } else {
                        Log.i(t, "setAnswerByPath set answerData: null");
                    }

                    /// SET ROUNDING VALUE (5 = time, 6 = date/time)
                    if (answerData != null && answerData.getValue() != null &&
                            (5 == node.dataType || 6 == node.dataType)
                            ) {
                        Date dateOfTheTime = (Date) answerData.getValue();
                        dateOfTheTime = CommonUtils.getInstance().roundingDateTime(node.getMinuteInterval(), node.getRounding(), dateOfTheTime);
                        answerData.setValue(dateOfTheTime);
                    }

                    node.setAnswer(answerData);
                    mFormEntryModel.getForm().triggerTriggerables(node.getRef());

                    // Clear auto-stamp answers triggered by the current question
                    for (TreeReference treeReference : mAutoStampQuestionList) {
                        TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(treeReference);
                        TreeReference currentRef = mFormEntryModel.getFormIndex().getReference();
                        String path2 = element.getAutoStampTriggerPath();
                        if (currentRef.genericize().toString().equals(path2)) {
                            Log.i(FormEntryTabletActivity.t,
                                    "setAnswerByPath set null for ref: " + treeReference);
                            element.setValue(null);

                        }
                    }
                    setAutoStampQuestions(2);
                }
            } else {
                Log.i(t, "setAnswerByPath DO NOT SET due to path is null or empty: " + path + " ; Value: " + value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Returning false means the options menu is never shown for this activity.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return false;
    }

	/**
	 * Sends each file's text to a Zebra printer over Bluetooth or TCP, per the saved settings,
	 * repeated for the prompt's number of copies.
	 */
	private class PrintZebraZPLCallback extends PrintCallback {
		private final String classTag = PrintZebraZPLCallback.class.getSimpleName();

		public PrintZebraZPLCallback(Vector<String> fileNames, FormEntryPrompt prompt) {
			super(fileNames, prompt);
		}

		public void run() {

			com.renvorio.doforms.android.zebra.settings.UIHelper zebraHelper = new com.renvorio.doforms.android.zebra.settings.UIHelper(FormEntryTabletActivity.this);
			boolean isBluetooth = com.renvorio.doforms.android.zebra.settings.SettingsHelper.isBluetooth(FormEntryTabletActivity.this);
			Connection connection = null;
			boolean completed = false;
			try {
				// Gives this worker thread a message loop so the Zebra error dialog helper and
				// anything else needing a Looper can run here. It is paired with the loop() call
				// in the finally block.
				android.os.Looper.prepare();
				if (mElapseTimeForPrint != null)
					mElapseTimeForPrint.end();
				if (isBluetooth) {
					String macAddress = com.renvorio.doforms.android.zebra.settings.SettingsHelper.getBluetoothAddress(FormEntryTabletActivity.this);
					connection = new com.zebra.sdk.comm.BluetoothConnection(macAddress);
				} else {
					int port = Integer.parseInt(com.renvorio.doforms.android.zebra.settings.SettingsHelper.getPort(FormEntryTabletActivity.this));
					connection = new com.zebra.sdk.comm.TcpConnection(com.renvorio.doforms.android.zebra.settings.SettingsHelper.getIp(FormEntryTabletActivity.this), port);
				}
				connection.open();

				String productName = com.zebra.sdk.printer.SGD.GET("device.product_name", connection);
				android.util.Log.i(classTag, "ZPL device.product_name: " + productName);

				// Splits the printer's setting dump on this device's line separator, purely for
				// logging each setting.
				String[] allcv = com.zebra.sdk.printer.SGD.GET("allcv", connection).split(System.getProperty("line.separator"));
				for (String setting : allcv)
					android.util.Log.i(classTag, "ZPL " + setting);

				android.util.Log.i(classTag, "ZPL connection " + String.valueOf(connection));

				int numOfCopy = mFepForPrinting.getPrintNumOfCopy();
				// The copy loop is outermost, so each copy sends all files in order. For example,
				// 2 copies of files A and B sends A, B, A, B.
				for (int i = 0; i < numOfCopy; i++) {
					for (String fileName : fileNames) {
						android.util.Log.i(classTag, "ZPL fileName: " + fileName);
						StringBuilder data = new StringBuilder();
						try {
							java.io.BufferedReader bufferedReader = new java.io.BufferedReader(new java.io.FileReader(fileName));
							String s;
							while ((s = bufferedReader.readLine()) != null) {
								// readLine drops line terminators, so the file's lines are sent
								// joined with no separators.
								data.append(s);
							}
							bufferedReader.close();
						} catch (java.io.IOException e) {
							e.printStackTrace();
						}

						if (!StringUtils.isNullOrEmpty(data.toString())) {
							connection.write(data.toString().getBytes());
							// Logs at most the first 100 characters. A 250-character job logs 100,
							// and a 40-character job logs all 40.
							android.util.Log.i(classTag, "ZPL write:" + data.toString().substring(0, Math.min(100, data.length())) + "...more.");
						}
					}
				}
				// Set only after every copy of every file was written. A port or connection
				// failure leaves it false and shows the retry/cancel dialog instead of advancing.
				completed = true;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				android.util.Log.e(classTag, "ZPL port invalid: " + com.renvorio.doforms.android.zebra.settings.SettingsHelper.getPort(FormEntryTabletActivity.this));
				zebraHelper.showErrorDialogOnGuiThread(e.getMessage(), retryCallback, cancelCallback);
			} catch (com.zebra.sdk.comm.ConnectionException e) {
				e.printStackTrace();
				zebraHelper.showErrorDialogOnGuiThread(e.getMessage(), retryCallback, cancelCallback);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (connection != null)
					try {
						// Waits before closing so the printer can take the bytes just written. The
						// connection is closed only after this pause.
						Thread.sleep(DELAY_TO_CLOSE);
						connection.close();

						// Restarts the timer at the close. The end() call at the start of the next
						// ZPL job then logs the time from this close to that job's start,
						// including the DELAY_TO_NEXT pause.
						mElapseTimeForPrint = new ElapseTime("PrintCallback");
						Thread.sleep(DELAY_TO_NEXT);
					} catch (Exception e) {
						e.printStackTrace();
					}

				// only a fully sent job moves on to the next one
				if (completed)
					printNext();

				// Blocks this thread in its message loop until something quits it. The job thread
				// therefore stays alive after sending, so dialog retry and cancel callbacks still
				// have a loop to run on.
				android.os.Looper.loop();
				// Only reached once loop() has returned.
				android.os.Looper.myLooper().quit();
			}
		}
	}

	private class PrintBrotherCallback extends PrintCallback {
		public PrintBrotherCallback(Vector<String> fileNames, FormEntryPrompt prompt) {
			super(fileNames, prompt);

			// Replaces the activity-wide dialog, handler and printer objects, so the most recently
			// built Brother image job owns them.
			mDialog = new MsgDialog(FormEntryTabletActivity.this);
			mHandle = new MsgHandle(FormEntryTabletActivity.this, mDialog);
			myPrint = new com.obvovan.ptouch.sdk.printdemo.printprocess.ImagePrint(FormEntryTabletActivity.this, mHandle, mDialog);

			((ImagePrint) myPrint).setBinFile(getBinFile(prompt));

			// Cancel drops this job and moves on to the next queued one.
			cancelCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherCallback cancel " + String.valueOf(PrintBrotherCallback.this));
					printNext();
				}
			};

			retryCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherCallback retry " + String.valueOf(PrintBrotherCallback.this));
					// Retry re-runs this same job with the same files and printer objects.
					PrintBrotherCallback.this.run();
				}
			};
		}

		public void run() {
			try {
				// Hands the printer a separate list rather than the Vector held by this job.
				ArrayList<String> files = new ArrayList<String>(fileNames);
				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				myPrint.setBluetoothAdapter(bluetoothAdapter);

				int numOfCopy = mFormEntryModel.getQuestionPrompt(mFepForPrinting.getIndex()).getPrintNumOfCopy();

				((ImagePrint) myPrint).setNumberOfCopies(numOfCopy);

				((ImagePrint) myPrint).setFiles(files);

				myPrint.print();

				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class PrintBrotherTemplateCallback extends PrintCallback {
		ArrayList<HashMap<String, Object>> listItems;
		MsgDialog mDialog = new MsgDialog(FormEntryTabletActivity.this);
		MsgHandle mHandle = new MsgHandle(FormEntryTabletActivity.this, mDialog);
		TemplatePrint myPrint = new TemplatePrint(FormEntryTabletActivity.this, mHandle, mDialog);

		public PrintBrotherTemplateCallback(ArrayList<HashMap<String, Object>> listItems, FormEntryPrompt prompt) {
			// Template jobs carry no files; their payload is listItems.
			super(new Vector<String>(), prompt);

			this.listItems = listItems;

			cancelCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherTemplateCallback completed " + String.valueOf(PrintBrotherTemplateCallback.this) + ", result:" + myPrint.getPrintResult().errorCode);
					printNext();
				}
			};

			retryCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherTemplateCallback retry " + String.valueOf(PrintBrotherTemplateCallback.this));
					PrintBrotherTemplateCallback.this.run();
				}
			};
		}

		public void run() {
			try {
				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				myPrint.setBluetoothAdapter(bluetoothAdapter);

				// With no fields nothing is printed, but the completion callbacks are still
				// registered.
				if (listItems.size() > 0) {
					myPrint.setEncoding("ENG");
					myPrint.setNumberOfCopies(mFormEntryPrompt.getPrintNumOfCopy());
					myPrint.setPrintData(listItems);
					myPrint.print();
				}

				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the printer which templates it holds, then queues a transfer if the needed one is
	 * absent, followed by a fill-and-print job.
	 */
	private class PrintBrotherGetTemplateCallback extends PrintCallback {
		/**
		 * Bound to the Looper of the thread constructing this callback, so construction must
		 * happen on a thread that has one.
		 */
		final android.os.Handler handler = new android.os.Handler();
		MsgDialog mDialog;
		MsgHandle mHandle;
		TemplateRemove myPrint;
		final TemplateRemove.TemplateRemoveListener listener = new TemplateRemove.TemplateRemoveListener() {
			public void finish(final PrinterStatus status, final List<TemplateInfo> tmplList) {
				// The printer library reports on its own thread. Posting moves handling onto the
				// thread that created this handler, which is the thread that built this object.
				handler.post(new Runnable() {
					public void run() {
						android.util.Log.i(t, "PrintBrotherGetTemplateCallback finish errorCode:" + status.errorCode + ", tmplList " + String.valueOf(tmplList) + ", printerModel:"
								+ myPrint.getPrinterInfo().printerModel);

						String templateFileName = mFormEntryPrompt.getTemplateFileName();
						String templateKey = mFormEntryPrompt.getTemplateKey();

						// A missing-template error counts as a usable answer. The list then lacks
						// the template, and a transfer is queued below.
						if (status.errorCode == PrinterInfo.ErrorCode.ERROR_NONE || status.errorCode == PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST) {
							boolean hasTemplate = false;

							if (tmplList != null && tmplList.size() > 0) {
								for (TemplateInfo info : tmplList) {
									android.util.Log.i(t, "PrintBrotherGetTemplateCallback " + info.key + ", " + info.fileName + ", " + info.checksum + ", " + info.modifiedDate);

									// A configured key takes precedence, so the file name is only
									// consulted when no key is set.
									if (!StringUtils.isNullOrEmpty(templateKey)) {
										if (String.valueOf(info.key).equals(templateKey)) {
											hasTemplate = true;
											android.util.Log.i(t, "PrintBrotherGetTemplateCallback found key: " + info.key + ", " + info.fileName);
											break;
										}
									} else if (!StringUtils.isNullOrEmpty(templateFileName) && String.valueOf(info.fileName).equals(templateFileName)) {
										hasTemplate = true;
										// A match by file name supplies the key used to fill the
										// template fields below.
										templateKey = String.valueOf(info.key);
										android.util.Log.i(t, "PrintBrotherGetTemplateCallback found fileName: " + info.fileName + ", " + info.key);
										break;
									}
								}
							}

							// The transfer is queued before the print job so the template is on
							// the printer when printing starts.
							if (hasTemplate == false) {
								String templateFile = getBrotherTemplateFile(mFormEntryPrompt);
								PrintBrotherTransferTemplateCallback printFileCallback = new PrintBrotherTransferTemplateCallback(templateFile, mFormEntryPrompt);
								processPrint(printFileCallback);
							}

							// Runs whether or not a transfer was needed. It uses the key found or
							// configured above, which may still be empty.
							ArrayList<HashMap<String, Object>> listItem = fillBrotherTemplateFields(templateKey, mFormEntryPrompt);
							PrintBrotherTemplateCallback printTemplateCallback = new PrintBrotherTemplateCallback(listItem, mFormEntryPrompt);
							processPrint(printTemplateCallback);
						} else {
							android.util.Log.i(t, "PrintBrotherGetTemplateCallback exit due to error: " + status.errorCode);
						}
					}
				});
			}
		};

		public PrintBrotherGetTemplateCallback(FormEntryPrompt prompt) {
			super(new Vector<String>(), prompt);

			this.mFormEntryPrompt = prompt;

			mDialog = new MsgDialog(FormEntryTabletActivity.this);
			mHandle = new MsgHandle(FormEntryTabletActivity.this, mDialog);
			myPrint = new TemplateRemove(FormEntryTabletActivity.this, mHandle, mDialog);

			cancelCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherGetTemplateCallback completed " + String.valueOf(PrintBrotherGetTemplateCallback.this) + ", result:" + myPrint.getPrintResult().errorCode);
					printNext();
				}
			};

			retryCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherGetTemplateCallback retry " + String.valueOf(PrintBrotherGetTemplateCallback.this));
					PrintBrotherGetTemplateCallback.this.run();
				}
			};
		}

		public void run() {
			try {
				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				myPrint.setBluetoothAdapter(bluetoothAdapter);

				myPrint.getTemplateList(listener);

				mDialog.setPrintTask(myPrint);
				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one template file to the Brother printer; cancel moves on to the next queued job.
	 */
	private class PrintBrotherTransferTemplateCallback extends PrintCallback {
		MsgDialog mDialog;
		MsgHandle mHandle;
		TemplateTransfer myPrint;
		String mFile;

		public PrintBrotherTransferTemplateCallback(String file, FormEntryPrompt prompt) {
			super(new Vector<String>(), prompt);

			mFile = file;

			mDialog = new MsgDialog(FormEntryTabletActivity.this);
			mHandle = new MsgHandle(FormEntryTabletActivity.this, mDialog);
			myPrint = new TemplateTransfer(FormEntryTabletActivity.this, mHandle, mDialog);

			cancelCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherTransferTemplateCallback completed " + String.valueOf(PrintBrotherTransferTemplateCallback.this) + ", result:"
							+ myPrint.getPrintResult().errorCode);
					printNext();
				}
			};

			retryCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherTransferTemplateCallback retry " + String.valueOf(PrintBrotherTransferTemplateCallback.this));
					PrintBrotherTransferTemplateCallback.this.run();
				}
			};
		}

		public void run() {
			try {
				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				myPrint.setBluetoothAdapter(bluetoothAdapter);

				myPrint.setFile(mFile);
				myPrint.transfer();

				mDialog.setPrintTask(myPrint);
				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
