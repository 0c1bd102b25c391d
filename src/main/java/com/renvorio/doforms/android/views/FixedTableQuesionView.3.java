package com.renvorio.doforms.android.views;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.powereqmobile.android.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.AttachFormWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.PaymentWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableBarcodeWidget;
import org.raltalor.collect.android.widgets.TableCounterWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.TableDecimalWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableIntegerWidget;
import org.raltalor.collect.android.widgets.TableLookupWidget;
import org.raltalor.collect.android.widgets.TableNFCWidget;
import org.raltalor.collect.android.widgets.TableStringWidget;

public class FixedTableQuesionView extends QuestionView implements IRemoveSpace {
	private Context ctx;	

	private Hashtable<FormIndex, TableTextView> mTableTextViewList;
	private Hashtable<FormIndex, IFormViewQuestionWidget> mQuestionViewList;
	OnClickListener mCellClickListener;
	private FormIndex mFormIndex;
	FormEntryModel mFormEntryModel;
	Hashtable<String, String> mFieldList;
	Cursor mCheckListCursor;
	boolean[] mSpecialWidgets;
	boolean bRowCountDisplay; // whether the row count column is displayed
	int countColWidth;
	String mLookupField, mLookupTable;
	boolean mUseCheckList;
	float mSumColWidth, mAdjustWidth;
	boolean bIgnoreGrid;

	float[] mColumnWeights;

	View lastSelected;

	public enum BorderStyle {
		ALL, ABOVE, BELOW,
	}

	/**
	 * True if any entry of mSpecialWidgets is set. A null array counts as none.
	 */
	boolean containsSpecialWidget() {
		boolean t = false;
		if (mSpecialWidgets != null) {
			for (boolean b : mSpecialWidgets) {
				if (b) {
					t = true;
				}
			}
		}
		return t;
	}

	@Override
	public FormIndex getFormIndex() {
		return mFormIndex;
	}

	boolean isIgnoreGrid() {
		return bIgnoreGrid;
	}

	/**
	 * Missing weights, or a column past the end of mColumnWeights, fall back to 100.
	 */
	float getColumWeight(int col) {
		float ret = 100;
		if (mColumnWeights != null && mColumnWeights.length > col) {
			ret = mColumnWeights[col];
		}
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "getColumWeight " + ret);
		}

		return ret;

	}

	/**
	 * Splits the table width among data columns by weight: available width is the layout width
	 * times mAdjustWidth, minus countColWidth when the row count column is shown. Example: layout
	 * 1000, adjust 1.0, count column 60, weights summing to 300, w 100 gives (int)(100 * 940 /
	 * 300) = 313.
	 */
	int getColumnWidthByWeight(float w) {
		float avai = (bRowCountDisplay ? getLayoutWidth() * mAdjustWidth
				- countColWidth : getLayoutWidth() * mAdjustWidth);
		int ret = (int) (w * avai / mSumColWidth);
		// A cell whose share rounds below one pixel gets width 0. The cast already truncates
		// toward zero, so only a negative share changes here.
		if (ret < 1) {
			Log.i("FixedTableQuesionView", "getColumnWidthByWeight REPLACE : " + ret + " with 0 ");
			ret = 0;
		}
		Log.i("FixedTableQuesionView", "getColumnWidthByWeight  " + ret);
		return ret;
	}

	public void clearPaddingTop() {
		TextView captionText = (TextView) this.findViewById(R.id.question_text);
		Log.i("FixedTableQuesionView", "clearPaddingTop captionText: " + captionText.getText());
		// An empty caption is hidden entirely instead of only losing its top margin.
		if (captionText.getText().equals("")) {
			this.findViewById(R.id.question_text).setVisibility(View.GONE);
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) captionText
					.getLayoutParams();
			// The first argument of setMargins is the left margin, yet topMargin is passed here.
			// The second argument, 0, is what clears the top.
			params.setMargins(params.topMargin, 0, params.rightMargin,
					params.bottomMargin);
			captionText.setLayoutParams(params);
		}
		this.setPadding(0, 0, 0, this.getPaddingBottom());
	}

	/**
	 * With an explicit row count weight, the count column takes weight percent of the adjusted
	 * layout width. Example: 1000 * 1.0 * 10 / 100 = 100. Without one, it is sized to fit the text
	 * of max, the widest row number, plus shading padding on both sides.
	 */
	private int getCountColWidth(int max) {
		int ret;

		if (hasRowCountColumnWeight()) {
			FormEntryPrompt captionPrompt = mFormEntryModel.getCaptionPrompt(
					mFormIndex).toEntryPrompt();
			float w = ((float) getLayoutWidth() * mAdjustWidth);
			// Element 0 of the caption's column weights belongs to the row count column.
			float weight = captionPrompt.getTreeElement().getColumnWeight()[0];
			ret = (int) (w * weight / 100f);
			Log.i("FixedTableQuesionView", "getCountColWidth ret:" + ret + ", colWeight:" + weight);
		} else {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView countView = (TextView) inflater.inflate(
					R.layout.tablet_fixed_table_row_count, null, true);
			countView.setText(String.valueOf(max));
			ret = (int) (getContext().getResources().getDimension(
					R.dimen.shading_padding) * 2)
					+ getBoundWidthNew(countView);
		}
		Log.i("FixedTableQuesionView", "getCountColWidth ret:" + ret + ", max:" + max);
		return ret;
	}

	/**
	 * Builds a read-only text cell and registers it in mTableTextViewList under fi, so later
	 * updates can find it by index.
	 */
	private TableTextView createTableCell(FormEntryPrompt p, FormIndex fi) {
		TableTextView text;

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 2 = integer, 3 = decimal
		if (p.getDataType() == 2
				|| p.getDataType() == 3
				|| p.isCalculate()) {
			// use number layout
			text = (TableTextView) inflater.inflate(
					R.layout.tablet_fixed_table_cell_number, null, true);
		} else {
			text = (TableTextView) inflater.inflate(
					R.layout.tablet_fixed_table_cell, null, true);
		}

		// An empty answer is shown as a single space rather than "". This follows
		// setAnswerForCell, which does the same.
		if (p.getAnswerText() == null || p.getAnswerText().equals("")) {
			String s = " ";
			text.setText(s);

		} else {
			text.setText(getFormatValue(p));
		}
		text.setFormIndex(fi);
		text.setOnClickListener(mCellClickListener);
		mTableTextViewList.put(fi, text);
		return text;

	}

	// builds a cell as a QuestionView with its widget
	private View createTableCellNew(FormEntryPrompt p, FormIndex fi,
			OnQuestionViewChangeListener mOnChangeListener) {
		QuestionView cell;

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The widget is registered under the prompt's own index, not fi.
		cell = new QuestionView(getContext(), p, mInstancePath,
				mOnChangeListener);
		IFormViewQuestionWidget w = (IFormViewQuestionWidget) cell
				.getWidgetClass();
		mQuestionViewList.put(p.getIndex(), w);
		setCenterVertical(cell);
		return cell;
	}

	void setCenterVertical(QuestionView qv) {
		IFormViewQuestionWidget elm = (IFormViewQuestionWidget) qv
				.getWidgetClass();
		if (elm instanceof TableStringWidget
				|| elm instanceof TableIntegerWidget
				|| elm instanceof TableDecimalWidget
				|| elm instanceof TableCounterWidget
				|| elm instanceof TableLookupWidget
				|| elm instanceof TableNFCWidget
				|| elm instanceof TableBarcodeWidget
				|| elm instanceof TableDateTimeWidget
				|| elm instanceof TableImageWidget
				|| elm instanceof PaymentWidget
				|| elm instanceof GeoPointWidget
				|| elm instanceof RetrieveWidget
				|| elm instanceof ActionWidget
				|| elm instanceof AttachFormWidget
				|| (elm instanceof SelectOneWidget && qv
						.getFormEntryPrompt().isShowAsDropdown())) {
			qv.setGravity(Gravity.CENTER_VERTICAL);
		}
	}

	/**
	 * Formats the answer text for display. Calculated values are reformatted first, then date and
	 * time types override the result, and the currency symbol is applied last.
	 */
	private String getFormatValue(FormEntryPrompt p) {
		String rc = p.getAnswerText();
		if (p.isCalculate()) {
			BigDecimal bg = null;

			if (p.getAnswerValue() instanceof BigDecimalData) {
				bg = (BigDecimal) ((BigDecimalData) p.getAnswerValue())
						.getValue();
			} else if (p.getAnswerValue() instanceof LongData) {
				LongData ld = (LongData) p.getAnswerValue();
				// Long answers go through BigDecimal so they share the number formatting below.
				bg = new BigDecimal(((Long) ld.getValue()).longValue());
			} else if (p.getAnswerValue() instanceof DateData
					|| p.getAnswerValue() instanceof DateTimeData
					|| p.getAnswerValue() instanceof TimeData) {
				rc = DateUtils.formatDateTime(ctx, p);
			} else if (p.getAnswerValue() instanceof StringData) {
				try {
					// A string answer is first tried as a number with 100 significant digits.
					// Failing that, it is tried as hh:mm:ss, then as a datetime.
					MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN);
					bg = new BigDecimal(rc, mc);
				} catch (Exception e) {

					// Strings with exactly one colon, hh:mm, are left as they are.
					if (DateUtils.split(p.getAnswerText(), ":", false).size() != 2) { // not hh:mm
						Date d = DateUtils.parseTime(p.getAnswerText());
						if (d == null) { // not hh:mm:ss
							Date dt = DateUtils.parseDateTime(p.getAnswerText());
							if (dt != null) { // datetime
								SimpleDateFormat format = null;
								String str = DateUtils.formatDateTime(ctx, p);
								// The pattern for the datetime comes from formatDateTime for this
								// prompt.
								format = new SimpleDateFormat(str);
								rc = format.format(dt.getTime());
							}
						} else {
							// time format
							SimpleDateFormat format;
							String time = "hh:mm:ss aa";
							if (p.isMilitaryTime()) {
								time = "HH:mm:ss"; // military
							}
							format = new SimpleDateFormat(time);
							rc = format.format(d.getTime());
						}
					}
				}
			}

			if (bg != null) {
				if (p.isShowAsHM()) {
					rc = DateUtils.formatHourAsHM(bg);
				} else if(p.isShowAsHMS()) {
					rc = DateUtils.formatHourAsHMS(bg);
				}else{
					// Locale.ENGLISH keeps '.' as the decimal separator whatever the device
					// locale. The minimum fraction digits drop to 0 when no decimal places are
					// configured.
					NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
    				nf.setMaximumFractionDigits(p.getDecPlace());
    				nf.setMinimumFractionDigits(p.isDecPlaceNull()?0:p.getDecPlace());
    				nf.setGroupingUsed(false);// remove thousand separator
    				if(p.isRoundDown()){
    					// Without the round down flag, NumberFormat uses its default HALF_EVEN
    					// rounding.
    					nf.setRoundingMode(RoundingMode.DOWN);
    				}
					rc = nf.format(bg);
				}

			}

		}

		// 4 = date, 5 = time, 6 = datetime
		if (p.getDataType() == 4 || p.getDataType() == 6
				|| p.getDataType() == 5) {
			rc = DateUtils.formatDateTime(ctx, p);
		}
		

		// Currency values are regrouped with separators. Decimals keep 2 to 6 fraction digits, so
		// 1234.5 becomes 1,234.50. The symbol is then prefixed; for other types it is put in front
		// of rc as it is.
		if ((p.isUseCurrencySymbol()) && rc != null && !rc.trim().equals("")) {
			if (p.getDataType() == 3) {
				if (p.getAnswerValue() != null) {
					DecimalFormat decimalFormat = new DecimalFormat("#,###,##0.00####");
					rc = decimalFormat.format(p.getAnswerValue().getValue());
				}
			} else if (p.getDataType() == 2) {
				if (p.getAnswerValue() != null) {
					DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
					rc = decimalFormat.format(p.getAnswerValue().getValue());
				}
			}
			rc = p.getCurrencySymbol() + rc;
		} 
		return rc;
	}

	/**
	 * Copies row col of the lookup cursor into the question at rowindex, using the lookup column
	 * mapped to its data name. Empty values are not saved, so existing answers stay.
	 */
	private void fillCheckListCell(int col, FormIndex rowindex,
			FormEntryModel m) {
		if (mCheckListCursor != null && mCheckListCursor.getCount() > col) {
			FormEntryPrompt fep = m.getQuestionPrompt(rowindex);
			mCheckListCursor.moveToPosition(col);
			String dn = fep.getDataName();
			String fn = mFieldList.get(dn);

			if (fn != null) {
				String value = mCheckListCursor.getString(mCheckListCursor
						.getColumnIndex(fn));
				FormEntryController fc = new FormEntryController(m);
				if (value != null && !value.equals("")) {
					IAnswerData answer;
					if (fep.getDataType() == 3) {
						// Integer and decimal answers are parsed from the cursor text. A value
						// that is not numeric throws here.
						BigDecimal d = new BigDecimal(value);
						answer = new BigDecimalData(d);
					} else if (fep.getDataType() == 2) {
						answer = new LongData(Long.parseLong(value));
					} else {
						answer = new StringData(value);
					}
					fc.saveAnswer(rowindex, answer);
				}
			}
		}
	}

	/**
	 * Closes the checklist cursor and releases every widget in table_body. Every child of
	 * table_body must be a TableRow or the cast fails.
	 */
	public void cleanUp() {

		if (mCheckListCursor != null) {
			mCheckListCursor.close();
		}
		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		Log.i("FixedTableQuesionView", "cleanUp child view ");
		QuestionView qv;
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				View v = row.getChildAt(j);
				if (v instanceof QuestionView) {
					qv = (QuestionView) v;
					if (qv.getWidgetClass() instanceof IFormViewQuestionWidget) {
						IFormViewQuestionWidget w = (IFormViewQuestionWidget) qv
								.getWidgetClass();
						w.cleanUp();
						if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
							Log.i("FixedTableQuesionView", "cleanUp widget: " + w + " CLEANED UP");
						}
						if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
							qv.setFormEntryPrompt(null);
						}
					}
				}
			}
		}

	}

	/**
	 * Removes rows whose instance node no longer resolves. The first cell of each row identifies
	 * the row. Rows are collected first and removed afterwards, so removing them does not shift
	 * the indices being scanned.
	 */
	public void clearEmptyRows() {
		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		try {
			ArrayList<TableRow> delRows = new ArrayList<TableRow>();
			for (int i = 0; i < table.getChildCount(); i++) {
				TableRow row = (TableRow) table.getChildAt(i);
				View cell = row.getChildAt(0);
				if (cell instanceof QuestionView) {
					TreeReference ref = ((QuestionView) cell).getFormIndex()
							.getReference();
					// the row's instance node no longer exists
					if (mFormEntryModel.getForm().getInstance()
							.resolveReference(ref) == null) {
						delRows.add(row);
						Log.i("FixedTableQuesionView", "clearEmptyRows delete row" + ref);
					}
				}
			}
			if (delRows.size() > 0) {
				for (TableRow row : delRows) {
					for (int i = 0; i < row.getChildCount(); i++) {
						View cell = row.getChildAt(i);
						if (cell instanceof QuestionView) {
							QuestionView widget = (QuestionView) cell;
							// Drops the widget registrations too, so lookups no longer return
							// widgets for deleted rows.
							mQuestionViewList.remove(widget.getFormIndex());
							Log.i("FixedTableQuesionView", "clearEmptyRows remove index:" + widget.getFormIndex().getReference());
						}
					}
					table.removeView(row);
				}

				// The border is redrawn because the set of rows has changed.
				setTableBackgroundDrawable(BorderStyle.ALL);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Reads "path/name=column" pairs from the first question's lookup field list and maps the last
	 * path segment to the column name. The question's own data name maps to the lookup field. It
	 * then queries up to one lookup row per child of e. Pairs without '=' are skipped.
	 */
	private void initCheckListData(TreeIndexElement e, FormEntryModel m) {

		mFieldList.clear();
		TreeIndexElement t = e.getChildAt(0);
		if (t != null && !t.isLeaf()) {
			if (t.getNumChildren() > 0) {
				FileDbAdapter mDbAdapter = new FileDbAdapter(getContext());
				mDbAdapter.open();
				try {
					FormEntryPrompt fep;
					fep = m.getQuestionPrompt(t.getChildAt(0).getValue());

					if (mUseCheckList && fep.isLookupAvailable()) {
						mLookupField = fep.getLookup().lookupField;
						mLookupTable = fep.getLookup().lookupTable;
						if (mDbAdapter.isTableExists(mLookupTable)) {
							if (!StringUtils.isNullOrEmpty(fep.getLookup()
									.getFieldList())) {
								String[] filters = fep.getLookup()
										.getFieldList().split(",");

								if (filters.length > 0) {
									for (int i = 0; i < filters.length; i++) {
										String[] f = filters[i].split("=");
										if (f.length > 1) {
											int pos1 = f[0].lastIndexOf("/");
											String d = f[0]
													.substring(pos1 + 1).trim();
											mFieldList.put(d, f[1].trim());
											Log.i("FixedTableQuesionView",
													"initCheckListData fieldList: "
															+ d + ", "
															+ f[1].trim());
										}
									}
								}

								mFieldList.put(fep.getDataName(), mLookupField);

								if (mFieldList.size() > 0) {

									int len = e.getNumChildren();
									String[] fieldsString = new String[mFieldList
											.values().size()];
									mFieldList.values().toArray(fieldsString);

									mCheckListCursor = mDbAdapter.getLookupData(
											mLookupTable, mLookupField,
											fieldsString, len,
											fep.isSortLookupList(),
											fep.getSortType());
								}

							}
						}
					}

				} catch (Exception ae) {
					ae.printStackTrace();
				}

				// The adapter is closed on every path because exceptions above are caught, but
				// mCheckListCursor stays open until cleanUp.
				mDbAdapter.close();
			}
		}

	}

	public ViewGroup getQuestionContents() {
		return (ViewGroup) findViewById(R.id.question_view_content);
	}

	/**
	 * Matches keys with equals while walking the table, rather than a direct get.
	 */
	private TableTextView getTableTextViewByIndex(FormIndex q) {
		Enumeration<FormIndex> en = mTableTextViewList.keys();
		while (en.hasMoreElements()) {
			FormIndex key = en.nextElement();
			if (key.equals(q))
				return mTableTextViewList.get(key);
		}
		return null;
	}

	public IFormViewQuestionWidget getQuestionViewWidgetByIndex(FormIndex q) {
		Enumeration<FormIndex> en = mQuestionViewList.keys();
		while (en.hasMoreElements()) {
			FormIndex index = en.nextElement();
			if (index.equals(q)) {
				return mQuestionViewList.get(index);
			}
		}
		return null;
	}

	public void setSelectedCell(FormIndex index) {
		// Text cells are selected themselves. For a score card, its enclosing TableRow is
		// highlighted instead.
		View table = getTableTextViewByIndex(index);
		if (table == null) {
			// may be score card.
			table = getTableScoreCardByIndex(index);
			if (table != null && table.getParent() instanceof TableRow) {
				table = (TableRow) table.getParent();
			}
		}
		// Only one view is ever selected. Reselecting the current view does nothing.
		if (table != null && table != lastSelected) {
			if (lastSelected != null) {
				lastSelected.setSelected(false);
				lastSelected = null;
			}
			table.setSelected(true);
			lastSelected = table;
		}

	}

	/**
	 * The index is ignored; whatever is selected is cleared.
	 */
	public void clearSelectedCell(FormIndex index) {

		if (lastSelected != null) {
			lastSelected.setSelected(false);
			lastSelected = null;
		}

	}

	/**
	 * Refreshes both the text cell and the widget for index, since a question may be shown either
	 * way.
	 */
	public void setAnswerForCell(FormIndex index, FormEntryModel m) {
		Log.i("FixedTableQuesionView", "setAnswerForCell ");
		TableTextView table = getTableTextViewByIndex(index);
		View widget = getTableScoreCardByIndex(index);
		if (table != null) {

			FormEntryPrompt fp = m.getQuestionPrompt(index);
			if (fp.getAnswerText() == null || fp.getAnswerText().equals("")) {
				String s = " ";
				table.setText(s);
			} else {
				table.setText(getFormatValue(fp));
				Log.i("FixedTableQuesionView", "setAnswerForCell text: " + getFormatValue(fp));
			}
		} else {
			if (widget instanceof ScoreCardView) {
				Log.i("FixedTableQuesionView", "setAnswerForCell scoreCardView instanceof ScoreCardView");
			}
		}

		IFormViewQuestionWidget qv = getQuestionViewWidgetByIndex(index);
		if (qv != null) {
			Log.i("FixedTableQuesionView", "setAnswerForCell widget:" + qv);
			qv.setAnswer(m.getQuestionPrompt(qv.getQuesionView()
					.getFormIndex()));
		}

	}

	public boolean containsQuestion(FormIndex q) {
		return (getTableTextViewByIndex(q) != null
				|| getQuestionViewWidgetByIndex(q) != null || getTableScoreCardByIndex(q) != null);

	}

}
