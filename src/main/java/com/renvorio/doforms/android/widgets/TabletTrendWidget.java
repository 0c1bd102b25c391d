/*
 * Numeric form question widget that fetches earlier values of the same field from a server and
 * shows them as a table, a graph, or both beside the input. The table and graph buttons, the Done
 * key and focus loss all route through onShowData, which checks the answer, builds name/value
 * request pairs and starts TrendDownloadTask; the task's result goes to showTrend, and saveData
 * then records the state in the activity's intent. The field state (close, table, graph, all)
 * decides what is visible and how performNextAction moves selection across the buttons. Downloaded
 * rows and the graph bitmap are cached until cleanData discards them, so every refresh path clears
 * first.
 */
package com.renvorio.doforms.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.data.Trend;
import com.renvorio.doforms.android.data.TrendManager;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IPrint;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import org.raltalor.collect.android.widgets.IShadedTableLayout;
import org.raltalor.collect.android.widgets.StringWidget;

public class TabletTrendWidget extends LinearLayout implements IFormViewQuestionWidget, IQuestionWidget, IPrint, IShadedTableLayout {
	private static final String logTag = TabletTrendWidget.class.getSimpleName();
	/**
	 * STATE_ALL is used when the prompt hides the trend buttons: the table shows as soon as data
	 * arrives and the graph is toggled in place.
	 */
	private static final int STATE_CLOSE = 0, STATE_TABLE = 1, STATE_GRAPH = 2, STATE_ALL = 3;
	private int state = STATE_CLOSE;//0:close, 1:table, 2:graph, 3:all
	/**
	 * Number of prior records asked for, sent as the recCount parameter.
	 */
	private int rowNum;
	/**
	 * Graph width in pixels, copied once from the button group's width; zero means it has not been
	 * measured yet.
	 */
	private int imgWidth ;
	private String lastTrend = "";
	/**
	 * Key field filter value sent with the last request; isValueChanged compares it with the
	 * current one so that a changed key field also counts as a change.
	 */
	private String lastKeyVal = "";
	/**
	 * Set when performAction or performNextAction starts a download and cleared when the input
	 * loses focus; read through isPerformAtionDone.
	 */
	private boolean bPerformAtionDone = false;
	private QuestionView questionView;
	private FormEntryActivity app;
	private TrendManager trendMan;
	/**
	 * Cached graph bitmap, reused by showGraph and recycled in cleanData.
	 */
	private Bitmap graph;
	/**
	 * Cached rows; while non-null, doInBackground returns them without a network call.
	 */
	private Trend[] trends;

	/**
	 * Currency symbol drawn into a bitmap, shown at the left of the input while it holds text;
	 * stays null when the prompt has no symbol.
	 */
	private Drawable symbol;
	private QuestionView.OnQuestionViewChangeListener qvChangeListener;
	private FormEntryPrompt fep;
	private View.OnClickListener onShowData;
	private View.OnClickListener onClose;
	/**
	 * Filled lazily with the input field by isTrendFocus and findFocus.
	 */
	private View focusedView; 
	
	/**
	 * Inflates the trend layout into this view; every findViewById in the other constructor
	 * depends on it.
	 */
	public TabletTrendWidget(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.trend, this);
	}

	/**
	 * The fields must be assigned before initVariables, which reads fep, questionView and
	 * qvChangeListener.
	 */
	public TabletTrendWidget(Context context, FormEntryPrompt fep, QuestionView questionView, QuestionView.OnQuestionViewChangeListener qvChangeListener) {
	     this(context); 
		this.questionView = questionView;
		this.qvChangeListener = qvChangeListener;
		this.fep=fep;

		StringWidget.setFormViewBackground(getContext(),fep,(TextView)this.findViewById(R.id.input_vi));
		StringWidget.setFormViewPadding(getContext(),(TextView)this.findViewById(R.id.input_vi));
			
		initVariables();
		
		// justification: 0 left, 1 center, 2 right
		if(fep.hasJustification()){
			// Values other than 0, 1 and 2 leave the layout's default gravity.
			if(fep.getAnswerJustification() == 0)
				((TextView)this.findViewById(R.id.input_vi)).setGravity(Gravity.LEFT);
			else if(fep.getAnswerJustification() == 1)
				((TextView)this.findViewById(R.id.input_vi)).setGravity(Gravity.CENTER);
			else if(fep.getAnswerJustification() == 2)
				((TextView)this.findViewById(R.id.input_vi)).setGravity(Gravity.RIGHT);
		}
    }

	/**
	 * Order matters: trendMan.setType runs before setupInput because the key listener reads the
	 * type, and setupInput runs before setAnswer because setAnswer's number pattern depends on
	 * whether a symbol was built.
	 */
	private void initVariables() {
		trendMan = TrendManager.newInstance();
		rowNum = fep.getNumberOfPrior();

		// When the context is not a FormEntryActivity, app stays null and downloads, saveData and
		// openData do nothing.
		if (getContext() instanceof FormEntryActivity) {
			app = (FormEntryActivity) getContext();
		}
		
		final Button trendTbl = (Button) findViewById(R.id.trendTbl);//the big table
		trendTbl.setText(R.string.trend_table);
		final Button trendGraph = (Button) findViewById(R.id.trendGraph);//the big curve
		trendGraph.setText(R.string.trend_graph);
		Button close = (Button) findViewById(R.id.close);

		// A listener means the widget sits in a question view, so form view margins are applied
		// from dimension resources.
		if (this.qvChangeListener != null) {
			int marginLx = (int)getContext().getResources().getDimension(R.dimen.shading_half_padding);
			int marginLy = (int)getContext().getResources().getDimension(R.dimen.shading_padding);
			TextView tvInput = (TextView) this.findViewById(R.id.input_vi);
			((LayoutParams) tvInput.getLayoutParams()).topMargin = marginLx;
			((LayoutParams) tvInput.getLayoutParams()).leftMargin = marginLy;
			((LayoutParams) tvInput.getLayoutParams()).rightMargin = marginLy;
			((LayoutParams) trendTbl.getLayoutParams()).rightMargin = marginLx;
		}

		if (fep.isShadedButton(getContext())) {

			ColorStateList csl = fep.getShadedButtonTextColor(getContext());
			
			trendTbl.setBackgroundDrawable(fep.getShadedButtonDrawable(getContext()));
			trendTbl.setTextColor(csl);
			
			trendGraph.setBackgroundDrawable(fep.getShadedButtonDrawable(getContext()));
			trendGraph.setTextColor(csl);
			
			close.setBackgroundDrawable(fep.getShadedButtonDrawable(getContext()));
			close.setTextColor(csl);
		}

		// Shared by both trend buttons and also called with a null view from the keyboard, focus
		// and navigation paths; a null view skips the listener validation and never moves the
		// state out of close into table.
		onShowData = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// check re-download or not
				boolean bValueChanged = isValueChanged();
				boolean bValid = true;
				if (view != null && qvChangeListener != null && questionView != null) {
					bValid = qvChangeListener.onButtonClicked(questionView);
					if (bValueChanged)
						qvChangeListener.onEditTextChanged(questionView);//trigger self-onFocusChange , such as PasswordWidget
				}
				if (!bValid) {
					Log.d(logTag, "onClick not act due to saving current answer not valid!");
					return;
				}
				
				//network not available
				if (!CommonUtils.isNetworkAvailable(getContext())) {
					new AlertDialog.Builder(getContext()).setMessage(R.string.trend_no_network)
							.setPositiveButton(R.string.ok, null).show();
					return;
				}

				if (app == null) {
					Log.d(logTag, "Application is null!!!!");
					return;
				}

				//current value is empty
				String value = getCurrentValue();
				if (!isValidTrend()) {
					Log.d(logTag, "Current trend data is invalid, please check it again : " + value);
					return;
				}else if(StringUtils.isNullOrEmpty(value)){
					// Empty input shows an alert; on dismissal focus returns to the input and, in
					// STATE_ALL, the form moves on through the skip action.
					new AlertDialog.Builder(getContext()).setMessage(R.string.trend_no_value)
					.setPositiveButton(R.string.ok, null).show().setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface arg0) {
							setFocus(app);
							if(state == STATE_ALL){
								startSkipAction();
							}
						}
					});
					return;
				}
				
				// Only the close state picks a mode, from the clicked button; a null view here
				// yields STATE_GRAPH, which is why performAction sets STATE_TABLE before calling.
				if (state == STATE_CLOSE) {
					state = (view == trendTbl) ? STATE_TABLE : STATE_GRAPH;
					findViewById(R.id.btnGrp).setVisibility(VISIBLE);
				}
				calImgWidth();

				// Remembered so a later key field change is detected by isValueChanged.
				lastKeyVal = fep.getKeyFieldFilterValue();

				// The timezone parameter is the total offset in minutes, for example 19800000 ms
				// zone offset plus 0 DST gives 19800000 / 60000 = 330.
				int iOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
				int dOffset = Calendar.getInstance().get(Calendar.DST_OFFSET);

				List<String[]> params = new ArrayList<String[]>();
				params.add(new String[] { "timezone", (iOffset + dOffset) / (1000 * 60) + "" });
				params.add(new String[] { "id", app.getFormKey() });
				params.add(new String[] { "trendsField", fep.getDataName() });
				params.add(new String[] { "trendsFieldVal", value });
				params.add(new String[] { "trendingDateField", fep.getTrendingDateDataName() });
				// Only the date and key field values are URL-encoded; the other values are sent as
				// they are.
				params.add(new String[] { "trendingDateFieldVal", getUrlEncoderString(fep.getTrendingDateValue()) });
				params.add(new String[] { "keyField", fep.getKeyFieldFilterDataName() });
				params.add(new String[] { "keyFieldVal", getUrlEncoderString(lastKeyVal) });
				params.add(new String[] { "projectKey", app.getProjectKey() });
				params.add(new String[] { "recCount", rowNum + "" });

				// Debug string only; pairs are appended with no separator between them.
				StringBuilder ph = new StringBuilder();
				for (String[] iterable_element : params) {
					ph.append(iterable_element[0]).append(" ").append(iterable_element[1]);
				}
				Log.d(logTag, ph.toString());

				// Runs asynchronously; the result reaches showTrend on the UI thread in
				// onPostExecute.
				TrendDownloadTask task = new TrendDownloadTask();
				task.execute(params.toArray(new String[0][]));
			}
		};
		// After validation, restores the two trend buttons and the close state, then clears the
		// cache and saves; with a null view only the clear and save run and the state is kept.
		onClose = new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isValid = true;
				if(qvChangeListener != null&&questionView!= null)
					isValid = qvChangeListener.onButtonClicked(questionView);

				if (isValid) {
					if (v != null) {
						// Focus moves to the input before the close button, which may hold focus,
						// is hidden.
						findFocus().requestFocus();
						v.setVisibility(View.GONE);
						trendTbl.setVisibility(View.VISIBLE);
						trendGraph.setVisibility(View.VISIBLE);
						state = STATE_CLOSE;
					}
					cleanData();
					saveData();
				} else {
					Log.d(logTag, "onClick not act due to saving current answer not valid!");
				}
			}
		};

		trendTbl.setOnClickListener(onShowData);
		trendGraph.setOnClickListener(onShowData);
		close.setOnClickListener(onClose);

		// header strings
		final LinearLayout header = (LinearLayout) findViewById(R.id.header);
		for (int i = 0; i < header.getChildCount(); i++) {
			View v = header.getChildAt(i);
			if (v instanceof TextView) {
				int id = v.getId();
				TextView child = (TextView) v;
				child.setTextAppearance(getContext(),R.style.TrendHeaderCell);
				child.setBackgroundResource(R.drawable.table_trend_header);
				if (id == R.id.date) {
					child.setText(getContext().getString(R.string.trend_date));
				} else if (id == R.id.prior) {
					child.setText(getContext().getString(R.string.trend_prior));
				} else if (id == R.id.diff) {
					child.setText(getContext().getString(R.string.trend_diff));
				} else if (id == R.id.per_diff) {
					child.setText("% " + getContext().getString(R.string.trend_diff));
				}
			}
		}

		trendMan.setType(fep.getDataType());
		setupInput((TextView)findViewById(R.id.input_vi));
		setAnswer(fep);

		String datePat = fep.getTrendingDateFormat();
		trendMan.setDateFormat(datePat);
		
		// INVISIBLE rather than GONE keeps the button group's size in the layout, so calImgWidth
		// can still read a width for the graph.
		if(!fep.isDisplayTrendButtons()){
			findViewById(R.id.btnGrp).setVisibility(View.INVISIBLE);
			state = STATE_ALL;
		}
	}
	
	private void setupInput(final TextView input){

		// Without a listener a fixed 23sp size is used; with one, the tablet style and the
		// prompt's answer color apply.
		if (this.qvChangeListener == null){
			input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		}else{
			input.setTextAppearance(getContext(),R.style.TabletStringWidgetText);
			input.setTextColor(fep.getAnswerTextColor(getContext(), input.getTextColors()));
		}
		String tempSymbol = fep.getCurrencySymbol();
		if (!StringUtils.isNullOrEmpty(tempSymbol)) {

			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			int textSize = (int)input.getTextSize();
			paint.setTextSize(textSize);
			int textWidth = (int) paint.measureText(tempSymbol);
			// The bitmap is a square large enough for the symbol; for text size 30 and symbol
			// width 18, max is 30, x is (30 - 18) / 2 = 6 and the baseline y is (30 + 30) / 2 =
			// 30.
			int max = Math.max(textWidth, textSize);
			Bitmap b = Bitmap.createBitmap(max, max, Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(b);
			// Colour 0 fills the bitmap with transparent pixels so only the glyph shows.
			c.drawColor(0);
			
			c.drawText(tempSymbol, (max - textWidth) / 2, (max + textSize) / 2, paint);
			
			symbol = new BitmapDrawable(getResources(), b);
			symbol.setBounds(0, 0, max, max);
			Log.d(logTag, "Symbol:" + tempSymbol
				+ " rownum:" + rowNum
				+ " textW:" + textWidth
				+ " textH:" + textSize
			);
		}

		// decimal point allowed only for data type 3
		input.setKeyListener(new DigitsKeyListener(true, trendMan.getType() == Constants.DATATYPE_DECIMAL));

        // On focus loss, reports an edit, closes and clears when the input is empty, or
        // re-downloads when the value changed while a view is open; on focus gain it notifies the
        // listener and deselects all buttons.
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                //We must first compare the values and then call onFocusChanged
                if (!hasFocus) {
                    boolean bValueChanged = isValueChanged();
                    // The edit is reported only when focus did not settle back on the input.
                    if ((focusedView == null || !focusedView.isFocused()) && bValueChanged) {
                        if (qvChangeListener != null && questionView != null)
                        	qvChangeListener.onEditTextChanged(questionView);//trigger self-onFocusChange , such as PasswordWidget
                    }
                    if (!isValidTrend()) {
                        Log.d(logTag, "Required Trend lost focus! Continue...");
                    }
                    String value = getCurrentValue();
                    if (StringUtils.isNullOrEmpty(value)) {
                        if (fep.isDisplayTrendButtons()) {
                            Button close = (Button) findViewById(R.id.close);
                            close.setVisibility(View.GONE);
                            findViewById(R.id.trendTbl).setVisibility(View.VISIBLE);
                            findViewById(R.id.trendGraph).setVisibility(View.VISIBLE);
                            state = STATE_CLOSE;
                        }
                        cleanData();
                    } else if (bValueChanged && state != STATE_CLOSE) {
                        cleanData();
                        onShowData.onClick(null);
                    }
                    bPerformAtionDone = false;
                } else {
                    if (qvChangeListener != null && questionView != null) {
                        qvChangeListener.onFocusChanged(questionView, hasFocus);
                        setButtonsSelected(0);
                    }
                }
            }
        });

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done refreshes only while a table, graph or all view is active; returning false
				// lets the default editor action still run.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if(state != STATE_CLOSE){
						cleanData();
						onShowData.onClick(null);
					}
				}
				return false;
			}
		});

		input.addTextChangedListener(new TextWatcher() {
			// Records whether the text was empty before this edit, so the symbol is attached only
			// on the change from empty to non-empty.
			boolean nullBefore = true;
			boolean logShowed = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Without a symbol the watcher only logs, once per watcher.
				if (symbol == null) {
					if(!logShowed){
						logShowed = true;
						Log.d(logTag, "Do nothing for non-symbol widget!");
					}
				} else if (s.length() == 0) {
					input.setCompoundDrawables(null, null, null, null);
				} else if (nullBefore) {
					input.setCompoundDrawables(symbol, null, null, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				nullBefore = s.length() == 0;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		input.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(logTag, "onClick, isFocused()" + v.isFocused());
				if (qvChangeListener != null) {
					qvChangeListener.onClick(questionView, v);
				}
			}
		});
	}

	/**
	 * Encodes with UTF-8; if that encoding is reported unsupported, an empty string is sent
	 * instead.
	 */
	private String getUrlEncoderString(String string) {
		try {
			string = URLEncoder.encode(string, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}

	/**
	 * Changed when exactly one of the stored answer and the input is null; when both exist,
	 * changed only if both raw value and display text differ, so stored "1200" shown as "1,200"
	 * against input "1200" is unchanged. A key field filter differing from lastKeyVal also counts.
	 */
	private boolean isValueChanged() {
		boolean bValueChanged = false;
		IAnswerData oldValue = fep.getAnswerValue();
		IAnswerData answer = getAnswer();
		bValueChanged = (oldValue != null && answer == null) || (answer != null && oldValue == null);
		if (!bValueChanged && answer != null && oldValue != null) {
			bValueChanged = !(oldValue.getValue().equals(answer.getValue()) || oldValue.getDisplayText().equals(
					answer.getDisplayText()));
		}
		String keyVal = fep.getKeyFieldFilterValue();
		if (!bValueChanged) {
			bValueChanged = !lastKeyVal.equals(keyVal);
		}

		Log.i(logTag, "isValueChanged oldValue:" + oldValue + ", answer:" + answer + ", lastKeyVal:" + lastKeyVal
				+ ", keyVal:" + keyVal + ", ret: "+ bValueChanged);
		return bValueChanged;
	}

	/**
	 * Rows are built only into an empty container, so repeated calls reuse them until cleanData
	 * removes them; the prior value is formatted by trendMan, the other columns are shown as
	 * given.
	 */
	private void showTable(Trend[] trends) {
		findViewById(R.id.table).setVisibility(View.VISIBLE);
		final LinearLayout data = (LinearLayout) findViewById(R.id.data);
		if(data!= null ) {
			if (data.getChildCount() <= 0) {
				for (int j = 0; j < trends.length; j++) {
					Trend t = trends[j];
					View item = LayoutInflater.from(getContext()).inflate(R.layout.trend_item, null);
					((TextView) item.findViewById(R.id.date)).setText(t.getDate());
					((TextView) item.findViewById(R.id.prior)).setText(trendMan.formatNumber(t.getPrior()));
					((TextView) item.findViewById(R.id.diff)).setText(t.getDiff());
					((TextView) item.findViewById(R.id.per_diff)).setText(t.getDiffPercen());
					data.addView(item);
				}
			}
		}
	}

	/**
	 * The bitmap is built once from the cached rows and the current input and reused until
	 * recycled; nothing is shown when there is no data or the input is empty.
	 */
	private void showGraph(Trend[] data) {
		if (graph == null || graph.isRecycled()) {
			String value = getCurrentValue();
			if (data == null || StringUtils.isNullOrEmpty(value)) {
				return;
			}
			double currentValue = Double.parseDouble(value);
			graph = trendMan.createGraph(imgWidth, data, getResources(), currentValue);
		}

		ImageView img = (ImageView) findViewById(R.id.graph);
		img.setVisibility(View.VISIBLE);
		img.setImageBitmap(graph);
	}

	/**
	 * getWidth is 0 before layout, so a later call measures again until a positive width is
	 * stored.
	 */
	private void calImgWidth() {
		if (imgWidth <= 0) {
			imgWidth = findViewById(R.id.btnGrp).getWidth();
		}
	}

	/**
	 * Trims, removes commas and reformats through trendMan, so " 1,234.5 " is parsed as 1234.5;
	 * empty input gives "" and unparsable input gives "0".
	 */
	private String getCurrentValue() {

		String value = "" + ((TextView) findViewById(R.id.input_vi)).getText();
		value = value.trim();
		value = value.replace(",", "");
		if (StringUtils.isNullOrEmpty(value)) {
			return "";
		}
		try {
			value = trendMan.formatNumber(Double.parseDouble(value));
			Log.d(logTag, "getCurrentValue fep.getDataType():" + fep.getDataType() + " ret: " + value);

		} catch (NumberFormatException e) {
			Log.d(logTag, "Input error, 0 returned!");
			value = "0";
		}
		return value;
	}

	/**
	 * A null value leaves the input untouched.
	 */
	private void setValue(String value) {
		if (value != null) {
			((TextView) findViewById(R.id.input_vi)).setText(value);
		}
	}

	/**
	 * Each parameter is a two-element name/value pair built in onShowData.
	 */
	private class TrendDownloadTask extends AsyncTask<String[], Void, Trend[]> {
		private Dialog progressDialog;
		private String trendUrl;

		/*
		 * before executing task
		 */
		@Override
		protected void onPreExecute() {
			trendUrl = "https://server.example/formview/TrendsServlet";
			// Indeterminate and not cancelable; dismissed in onPostExecute.
			progressDialog = ProgressDialog.show(getContext(), "",
					getContext().getString(R.string.please_wait), true, false);

			// Hides the soft keyboard so it does not cover the dialog and result.
			InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			if(qvChangeListener != null)
				qvChangeListener.hideMenuPopup();
		}

		/*
		 * in background
		 */
		@Override
		protected Trend[] doInBackground(String[]... params) {

			// A cached array short-circuits the request, which is why refresh paths call cleanData
			// before onShowData.
			if (TabletTrendWidget.this.trends != null) {
				return TabletTrendWidget.this.trends;
			}
			String result = null;
			try {
				// An IOException or empty response yields null, which showTrend treats as no data.
				result = CommonUtils.queryJSON(trendUrl, params);
				if(!StringUtils.isNullOrEmpty(result)){
					Trend[] t = trendMan.parseTrend(result);
					return t;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/*
		 * after executing task
		 */
		@Override
		protected void onPostExecute(Trend[] result) {
			// The dialog is dismissed before the result is shown, then the new state is written to
			// the intent.
			progressDialog.dismiss();
			showTrend(result);
			saveData();
		}
	}

	/**
	 * Hides both views, drops the cached rows and bitmap, and empties the row container so the
	 * next showTable rebuilds it.
	 */
	private void cleanData() {
		findViewById(R.id.table).setVisibility(View.GONE);
		findViewById(R.id.graph).setVisibility(View.GONE);

		trendMan.clean();
		trends = null;

		if (graph != null && !graph.isRecycled()) {
			graph.recycle();
			graph = null;
		}

		LinearLayout data = (LinearLayout) findViewById(R.id.data);
		data.removeAllViews();
	}

	/**
	 * Stores rows, state and graph width in the activity's intent so openData can restore them
	 * when the widget is rebuilt.
	 */
	private void saveData() {
		if (app == null) {
			return;
		}
		Intent i = app.getIntent();
		i.putExtra("trend-data", trends);
		i.putExtra("trend-state", state);
		i.putExtra("trend-graph-width", imgWidth);
	}

	/**
	 * Restores state and width, then clicks the matching button: table and graph rerun onShowData
	 * with the restored state, any other state clicks close.
	 */
	void openData() {
		if (app == null) {
			return;
		}
		Intent i = app.getIntent();
		state = i.getIntExtra("trend-state", STATE_CLOSE);
		imgWidth = i.getIntExtra("trend-graph-width", 0);
		findViewById((state == STATE_TABLE) ? R.id.trendTbl : ((state == STATE_GRAPH) ? R.id.trendGraph : R.id.close))
				.performClick();
	}

	/**
	 * Requests focus and forces the soft keyboard only when the input is not already focused.
	 */
	@Override
	public void setFocus(Context context) {
		TextView input = (TextView) findViewById(R.id.input_vi);
		boolean focused = input.isFocused();
		Log.i(logTag, "setFocus isFocused:" + focused);
		if (!focused) {
			input.requestFocus();
			((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
					.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Formats the stored display text with US symbols: with a symbol, decimal 1234.5 becomes
	 * "1,234.50" and integer 1234 becomes "1,234"; without one, decimal 1234.5 becomes "1234.5"
	 * and integer 1234 becomes "1234".
	 */
	@Override
	public void setAnswer(FormEntryPrompt fep) {
		if (fep == null) {
			return;
		}

		if (fep.getAnswerValue() != null) {
			String value = fep.getAnswerValue().getDisplayText();
			if (StringUtils.isNullOrEmpty(value)) {
				return;
			}

			String pattern = "#";
			int type = fep.getDataType();
			if(symbol != null){
				pattern += ",##0";
				if(type == 3){
					pattern += ".00####";
				}
			}else{
				if(type == 3){
					pattern += "0.0#####";
				}
			}
			// The display text must parse as a double, otherwise Double.parseDouble throws.
			String AtoZ = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(value));

			lastTrend = AtoZ;
			Log.d(logTag, "setAnswer : " + lastTrend);
			setValue(lastTrend);

		}
	}

	@Override
	public QuestionView getQuesionView() {
		return questionView;
	}

	/*
	 * @see org.raltalor.collect.android.widgets.IQuestionWidget#getAnswer()
	 */
	@Override
	public IAnswerData getAnswer() {
		String value = getCurrentValue();
		Log.d(logTag, "getAnswer : " + value);
		if (StringUtils.isNullOrEmpty(value)) {
			return null;
		} else {
			return new StringData(value);
		}
	}

	/*
	 * @see org.raltalor.collect.android.widgets.IQuestionWidget#clearAnswer()
	 */
	@Override
	public void clearAnswer() {
		setValue("");
		onClose.onClick(findViewById(R.id.close));

		if (app == null) {
			return;
		}
		Intent i = app.getIntent();
		i.removeExtra("trend-data");
		i.removeExtra("trend-state");
		i.removeExtra("trend-graph-width");
	}

	/**
	 * Form view layout: adds a bottom margin to the button group and sets the input's size,
	 * background and padding.
	 */
	@Override
	public void buildView(FormEntryPrompt fep) {

		View buttonGroup = findViewById(R.id.btnGrp);
		LayoutParams params = (LayoutParams) buttonGroup.getLayoutParams();

		params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.formview_button_margin);

		final TextView label_vi = (TextView) this.findViewById(R.id.input_vi);
		label_vi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		StringWidget.setFormViewBackground(getContext(), label_vi);
		StringWidget.setFormViewPadding(getContext(), label_vi);

	}

	@Override
	public void cleanUp() {

	}

	/**
	 * From the close state the table is the default; a download starts only while the input has
	 * focus.
	 */
	@Override
	public void performAction() {
		if (state == STATE_CLOSE) {
			state = TabletTrendWidget.STATE_TABLE;
		}

		if (isTrendFocus()) {
			cleanData();
			onShowData.onClick(null);
			bPerformAtionDone = true;
		}
	}

	/**
	 * Moves selection from the input through the table, graph or close buttons and then out of the
	 * widget; returns true when it leaves through the skip action.
	 */
	public boolean performNextAction(boolean bValueChanged) {
		TextView input = (TextView) findViewById(R.id.input_vi);
		Button trendTbl = (Button) findViewById(R.id.trendTbl);
		Button trendGraph = (Button) findViewById(R.id.trendGraph);
		Button close = (Button) findViewById(R.id.close);

		Log.i(logTag, "performNextAction state: " + state
				+ ", input.isFocused()" + input.isFocused()
				+ ", trendTbl.isSelected()" + trendTbl.isSelected()
				+ ", bValueChanged:" + bValueChanged
				+ ", trendGraph.isSelected()" + trendGraph.isSelected()
		);

		boolean bSkip = false;
		if (input.isFocused()) {
			String value = getCurrentValue();
			if (StringUtils.isNullOrEmpty(value)) {
				// Empty input closes the views, passing null when buttons are hidden so only the
				// data is cleared, and then selects the table button.
				onClose.onClick(fep.isDisplayTrendButtons() ? close : null);
				if(fep.isDisplayTrendButtons()){
					setButtonsSelected(trendTbl.getId());
				}
			} else if (bValueChanged || isValueChanged()) {
				if (state == STATE_CLOSE) {
					state = TabletTrendWidget.STATE_TABLE;
				}
				cleanData();
				onShowData.onClick(null);
				bPerformAtionDone = true;
				
				if (state == STATE_ALL) {
					setButtonsSelected(trendGraph.getId());
				}else{
					setButtonsSelected(close.getId());
				}
			}else{
				if(state == STATE_ALL){
					setButtonsSelected(trendGraph.getId());
				}else if(state == STATE_CLOSE){
					setButtonsSelected(trendTbl.getId());
				}else{
					setButtonsSelected(close.getId());
				}
			}
		} else if (trendTbl.isSelected()) {
			setButtonsSelected(trendGraph.getId());//go to the big graph
		} else if (trendGraph.isSelected()||close.isSelected()) {//last one
			setButtonsSelected(0);
			bSkip = true;
		} else {
			setButtonsSelected(0);
			bSkip = true;
		}

		if(bSkip){
			startSkipAction();
		}

		return bSkip;
	}
	
	private boolean isValidTrend() {
		boolean bIsDTView = app instanceof FormEntryTabletActivity;
		if(!bIsDTView){
			Log.d(logTag, "This is not a form entry tablet activity, skip it!");
			return true;
		}
		if(((FormEntryTabletActivity)app).mbSingleWidget){
			Log.d(logTag, "This is a question view, skip it!");
			return true;
		}
		return true;
	}

	/**
	 * Only a tablet form activity can process the skip for this prompt; in any other context
	 * nothing happens beyond the log.
	 */
	private void startSkipAction() {
		if(app != null && app instanceof FormEntryTabletActivity){
			Log.d(logTag, "startSkipAction : START");
			((FormEntryTabletActivity)app).processSkipAction(fep);
			return;
		}
		Log.d(logTag, "Invalid param...don't start skip action");
	}

	/**
	 * Selects the button whose id matches and deselects the others; 0 matches none and clears all
	 * three.
	 */
	private void setButtonsSelected(int buttonID) {
		int[] buttonIds = { R.id.trendTbl, R.id.trendGraph, R.id.close };
		for (int i = 0; i < buttonIds.length; i++) {
			if (buttonID == buttonIds[i]) {
				findViewById(buttonIds[i]).setSelected(true);
			} else {
				findViewById(buttonIds[i]).setSelected(false);
			}
		}
	}

	/**
	 * Only deselection reaches the superclass; in both cases the three buttons are deselected.
	 */
	@Override
	public void setSelected(boolean isSelected) {
		if(!isSelected){
			super.setSelected(isSelected);
		}
		
		setButtonsSelected(0);
	}

	public boolean isPerformAtionDone() {
		return bPerformAtionDone;
	}

	/**
	 * Reports whether the input field holds focus.
	 */
	public boolean isTrendFocus() {
		if(focusedView == null){
			focusedView = findViewById(R.id.input_vi);
		}
		return focusedView.isFocused();
	}

	/**
	 * Returns the input field whatever actually holds focus; the switch only logs.
	 */
	@Override
	public View findFocus() {
		if(focusedView == null){
			focusedView = findViewById(R.id.input_vi);
		}
		
		switch (focusedView.getId()) {
		case R.id.input_vi:
			Log.i(logTag, "findFocus: vi");
			break;

		case R.id.input_hidden:
			Log.i(logTag, "findFocus: hidden");
			break;
		}
		return focusedView;
	}

	/**
	 * With no rows, shows an alert and, outside STATE_ALL, restores the buttons and the close
	 * state. Otherwise it hides the trend buttons, caches the rows and shows the table or graph
	 * for the current state.
	 */
	private void showTrend(Trend[] trends) {
		final Button close = (Button) findViewById(R.id.close);
		Button trendTbl = (Button) findViewById(R.id.trendTbl);
		final Button trendGraph = (Button) findViewById(R.id.trendGraph);
		
		if (trends == null || trends.length == 0) {
			new AlertDialog.Builder(getContext()).setMessage(R.string.trend_no_data).setPositiveButton(R.string.ok, null)
					.show();
			if (state != STATE_ALL){
					close.setVisibility(View.GONE);
					trendTbl.setVisibility(View.VISIBLE);
					trendGraph.setVisibility(View.VISIBLE);
					state = STATE_CLOSE;
			}
		} else {
			close.setVisibility(View.VISIBLE);
			trendTbl.setVisibility(View.GONE);
			trendGraph.setVisibility(View.GONE);
			
			// Cached so doInBackground and showGraph can reuse the rows without another request.
			this.trends = trends;
			switch (state) {
				case STATE_TABLE:
					close.setText(R.string.close_table);
					showTable(this.trends);
					break;
				case STATE_GRAPH:
					close.setText(R.string.close_graph);
					showGraph(this.trends);
					break;
				case STATE_ALL:
					findViewById(R.id.btnGrp).setVisibility(View.VISIBLE);
					showTable(this.trends);
					
					final View graph = findViewById(R.id.graph);
					close.setVisibility(View.GONE);
					close.setText(R.string.close_graph);
					
					trendGraph.setVisibility(View.VISIBLE);
					// In STATE_ALL these listeners replace onShowData and onClose, so the graph is
					// shown and hidden in place without a new download.
					trendGraph.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View actor) {
							showGraph(TabletTrendWidget.this.trends);
							actor.setVisibility(View.GONE);
							close.setVisibility(View.VISIBLE);
						}
					});
					
					close.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View ok) {
							ok.setVisibility(View.GONE);
							trendGraph.setVisibility(View.VISIBLE);
							graph.setVisibility(View.GONE);
						}
					});
					break;
			}

		}
	}

	/**
	 * Applies the shading text color to the input only.
	 */
	@Override
	public void setShadedTextColor(ColorStateList csl) {
		((TextView) findViewById(R.id.input_vi)).setTextColor(csl);
	}

	/**
	 * Hides all three buttons so they do not appear when the form is printed.
	 */
	@Override
	public void hideNoPrintView(String prefix) {
		Button trendTbl = (Button) findViewById(R.id.trendTbl);
		Button trendGraph = (Button) findViewById(R.id.trendGraph);
		Button close = (Button) findViewById(R.id.close);

		if(trendTbl != null)
			trendTbl.setVisibility(View.GONE);
		if(trendGraph != null)
		trendGraph.setVisibility(View.GONE);
		if(close != null)
		close.setVisibility(View.GONE);
	}

	@Override
	public void setReadOnly(boolean readonly) {

	}
}
