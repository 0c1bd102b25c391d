package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.powereqmobile.android.R;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.ITableLayout;
import org.raltalor.collect.android.widgets.TableLabelWidget;

/**
 * Lays out a fixed table whose cells are question views, either as a caption-based grid (captions
 * beside or above answers) or as a plain table, and keeps the widget of each question keyed by its
 * form index.
 */
public class FixedTableQuesionView extends QuestionView implements IRemoveSpace {

	private Hashtable<FormIndex, IFormViewQuestionWidget> mQuestionViewList;

	// To handle Caption based table
	public enum CaptionBasedGridType {
		ROW, COLUMN, NONE
	};

	/**
	 * Computes the column widths of a caption based grid.
	 */
	private TableRow.LayoutParams[] getCaptionBasedColumnWidths(TreeIndexElement gridIte,
			FormEntryModel formEntryModel,
			OnQuestionViewChangeListener onChangeListener) {
		int captionWidth = 0;
		int answerWidth = 0;

		Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths " + mCaptionBasedType);
		TreeIndexElement captionGroup = null;
		FormIndex formIndex = null;
		int numOfColumn = 0;
		int side_total_width = 0;

		TableRow.LayoutParams[] captionLayouts = null;
		// The first child of the grid holds the captions; each of its children is one question, or
		// a placeholder with a null index.
		captionGroup = gridIte.getChildAt(0);
		if (captionGroup.isLeaf()) {
			return null;
		}
		numOfColumn = mNumOfColumn;
		side_total_width = getLayoutWidth();
		captionLayouts = new TableRow.LayoutParams[numOfColumn];
		int rowCount = 0;
		int colCount = 0;
		// In a COLUMN grid captions take the even columns and answers the odd ones, so both
		// counters advance by 2; in a ROW grid captions sit in a row of their own and share the
		// answer's column index.
		int countStep = mCaptionBasedType == CaptionBasedGridType.COLUMN ? 2
				: 1;
		// Column where answers start in each row: 1 for COLUMN (after the first caption), 0 for
		// ROW.
		int sxow = mCaptionBasedType == CaptionBasedGridType.COLUMN ? 1 : 0;
		colCount = sxow;
		int columnWidths[] = new int[numOfColumn];
		// Rebuilt on every call, so the widths stored here always match the last layouts returned.
		mColumnWidths = new int[numOfColumn];
		int captionColCount = 0;
		int extra_padding = 0;
		TableLabelWidget tempLW = null;

		for (int hori = 0; hori < captionGroup.getNumChildren(); hori++) {

			formIndex = captionGroup.getChildAt(hori).getValue();
			captionWidth = 0;
			answerWidth = 0;

			if (formIndex != null) {
				FormEntryPrompt fp = formEntryModel
						.getQuestionPrompt(formIndex);
				bEquallySpaceColumns = fp.isEquallySpaceColumns();

				// When column 0 uses weights, answer widths come only from the weights below, so
				// the widget's minimum width is not measured.
				answerWidth = isUseColumnWeight(0) ? 0 : getWidgetMinWidth(fp,
						onChangeListener, colCount);

				// Measure caption width
				String captionStr = "";
				if (isUseColumnWeight(colCount)) {
					captionWidth = getColumnWidthByWeight(getColumWeight(captionColCount));
					answerWidth = Math.max(answerWidth,
							getColumnWidthByWeight(getColumWeight(colCount)));
				} else {

					// One label widget is built lazily and reused to measure every caption, and
					// its padding is read once from it.
					if (tempLW == null) {
						tempLW = new TableLabelWidget(this.getContext(), fp,
								this, null);
						changeFontSizeForLabelWidget(tempLW);
						extra_padding = tempLW.getPaddingLeft()
								+ tempLW.getPaddingRight();
					}

					captionStr = fp.getLongText();
					captionStr = CommonUtils.getInstance().processSpecialChars(
							captionStr);
					if (fp.isRequired()) {
						// The red star is added before measuring so required captions get room for
						// it.
						captionStr = captionStr + "<font color=\"red\">*</font>";
					}
					TextView tv = (TextView) tempLW
							.findViewById(R.id.label_question_text);
					tv.setText(CommonUtils.getInstance().fromHtml(
							captionStr.replace("&nbsp;", "  ")));
					captionWidth = getBoundWidthNew(tv) + extra_padding;
					// A caption is never wider than the whole layout and never negative.
					if (captionWidth > side_total_width) {
						captionWidth = side_total_width;
					}
					if (captionWidth < 0) {
						captionWidth = 0;
					}
					// In a ROW grid the caption shares the answer's column, so a measured answer
					// width replaces the caption width.
					if (mCaptionBasedType == CaptionBasedGridType.ROW) {
						if (answerWidth > 0) {
							captionWidth = answerWidth;
						}

						// Calculate minimum widget width, if not equal space
						// column
						if (!bEquallySpaceColumns && mSpecialWidgets[colCount]) {
							columnWidths[colCount] = (int) getContext().getResources()
									.getDimension(R.dimen.image_widget_min_width);
						}
					}

				}
				if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
					Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths captionText:" + captionStr
							+ ", Caption[" + captionColCount + "]:"
							+ columnWidths[captionColCount] + ", captionWidth:"
							+ captionWidth + ", Answer[" + colCount + "]:"
							+ columnWidths[colCount] + ", answerWidth:"
							+ answerWidth);
				}

			} else {
				// Placeholder cells in the first row split the layout width evenly, e.g. 800 px
				// over 4 columns gives 200 px each; placeholders in later rows add nothing.
				if (rowCount == 0) {
					captionWidth = side_total_width / mNumOfColumn;
					if (isUseColumnWeight(colCount)) {
						answerWidth = getColumnWidthByWeight(getColumWeight(colCount));
					} else {
						answerWidth = captionWidth;
					}
					if (isUseColumnWeight(captionColCount)) {
						captionWidth = getColumnWidthByWeight(getColumWeight(captionColCount));
					}
				} else {
					captionWidth = 0;
					answerWidth = 0;
				}

				if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
					Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths dummy colCount["
							+ colCount + "], captionWidth:" + captionWidth
							+ ", answerWidth:" + answerWidth);
				}
			}
			// Each column keeps the largest width seen in any row.
			if (captionWidth > columnWidths[captionColCount]) {
				columnWidths[captionColCount] = captionWidth;
			}
			if (answerWidth > columnWidths[colCount]) {
				columnWidths[colCount] = answerWidth;
			}

			// After the last column the counters go back to the first caption and answer columns
			// of the next row.
			if (colCount == numOfColumn - 1) {
				rowCount++;
				colCount = sxow;
				captionColCount = 0;
			} else {
				colCount += countStep;
				captionColCount += countStep;
			}
		}
		// In a COLUMN grid without equal spacing or weights, the space left after the captions is
		// shared among answer columns, which only ever grow. E.g. 800 px layout, 4 columns,
		// captions 150 and 250: (800 - 400) / 2 = 200 px per answer column.
		if (mCaptionBasedType == CaptionBasedGridType.COLUMN
				&& !bEquallySpaceColumns && !isUseColumnWeight(0)) {
			// ADJUST THE ANSWER COLUMN
			int caption_total_width = 0;
			int new_ansewer_width = 0;
			for (int i = 0; i < numOfColumn; i++) {
				if (i % 2 == 0) {
					caption_total_width += columnWidths[i];
				}
			}
			new_ansewer_width = (side_total_width - caption_total_width)
					/ (numOfColumn / 2);
			// If captions fill the width, answers fall back to the normal widget minimum width so
			// they never get zero or negative width.
			if (new_ansewer_width <= 0) {
				Log.i("FixedTableQuesionView",
						"getCaptionBasedColumnWidths set to [normal_widget_min_width] due to newAnswerWidth: "
								+ new_ansewer_width);
				new_ansewer_width = (int) getContext().getResources()
						.getDimension(R.dimen.normal_widget_min_width);
			}
			if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
				Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths newAnswerWidth: "
						+ new_ansewer_width);
			}
			for (int i = 0; i < numOfColumn; i++) {
				if (i % 2 == 1) {
					if (columnWidths[i] < new_ansewer_width) {
						columnWidths[i] = new_ansewer_width;
					}
				}
			}
		}

		String strWidth = "";
		TableRow.LayoutParams layoutParams;
		for (int i = 0; i < columnWidths.length; i++) {
			layoutParams = new TableRow.LayoutParams(columnWidths[i],
					TableRow.LayoutParams.MATCH_PARENT);
			captionLayouts[i] = layoutParams;
			mColumnWidths[i] = columnWidths[i];
			strWidth += "[" + i + "]" + columnWidths[i] + " ";
		}
		Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths " + strWidth);
		return captionLayouts;
	}

	/**
	 * Gives a label the tablet question and help text styles so measured sizes match what is
	 * drawn.
	 */
	void changeFontSizeForLabelWidget(TableLabelWidget labelWidget) {
		TextView title = (TextView) labelWidget
				.findViewById(R.id.label_question_text);
		TextView help = (TextView) labelWidget
				.findViewById(R.id.label_help_text);
		title.setTextAppearance(getContext(), R.style.TabletQuestionText);
		help.setTextAppearance(getContext(), R.style.TabletHelpText);
	}

	/**
	 * For a table-layout widget, raises the column width to the widget's minimum width, capped at
	 * half the screen width less the borders and 22 px, and tracks the largest width in
	 * mMaxOfMinWidth.
	 */
	private void replaceColWidthIfNeeded(View widget,
			TableRow.LayoutParams layoutParams) {
		// Special widget
		if (widget instanceof QuestionView) {
			QuestionView questionView = (QuestionView) widget;
			if (questionView.getWidgetClass() instanceof ITableLayout) {
				Activity activity = (Activity) getContext();
				int border_width = (int) getResources().getDimension(
						R.dimen.inside_widget_container_padding_left)
						+ (int) getResources().getDimension(
								R.dimen.inside_widget_container_padding_right);
				int width = activity.getWindowManager().getDefaultDisplay()
						.getWidth();
				width -= border_width + 22;
				int minWidth = ((ITableLayout) questionView
						.getWidgetClass()).getMinimumWidth();

				int newWidth = width / 2;

				Log.i("FixedTableQuesionView", "replaceColWidthIfNeeded minWidth: " + minWidth
						+ ", newWidth/2:" + newWidth + ", layout.width:"
						+ layoutParams.width);
				if (minWidth > layoutParams.width) {
					layoutParams.width = minWidth > newWidth ? newWidth
							: minWidth;
					Log.i("FixedTableQuesionView", "replaceColWidthIfNeeded replace expectedWidth by: "
							+ layoutParams.width);
				}
				if (mMaxOfMinWidth < layoutParams.width) {
					mMaxOfMinWidth = layoutParams.width;
				}
			}
		}
	}

	/**
	 * Raises a column to the minimum width of a table-layout widget without any cap, records the
	 * largest width, and marks the column special. The column index must be within
	 * mSpecialWidgets.
	 */
	private void replaceColWidthIfNeeded(View widget, int coloum,
			TableRow.LayoutParams layoutParams) {
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "replaceColWidthIfNeeded mSpecialWidgets[" + coloum + "]: "
					+ mSpecialWidgets[coloum]);
		}

		// Special widget
		if (widget instanceof QuestionView) {
			QuestionView questionView = (QuestionView) widget;
			if (questionView.getWidgetClass() instanceof ITableLayout) {
				int minWidth = ((ITableLayout) questionView
						.getWidgetClass()).getMinimumWidth();

				if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
					Log.i("FixedTableQuesionView", "replaceColWidthIfNeeded ITableLayout "
							+ ", layout.width: " + layoutParams.width
							+ " replace layout width by: " + minWidth);
				}

				// Keep max for column
				if (isUseColumnWeight(coloum)) {
					if (layoutParams.width < minWidth) {
						layoutParams.width = minWidth;
					}
				} else {
					if (layoutParams.width < minWidth) {
						layoutParams.width = minWidth;
					}
				}

				if (mMaxOfMinWidth < layoutParams.width) {
					mMaxOfMinWidth = layoutParams.width;
				}
				mSpecialWidgets[coloum] = true;
			}
		}
	}

	boolean[] mSpecialWidgets;

	// Measure column width
	private int getBoundWidthNew(TextView tv) {
		float border_width = getResources().getDimension(
				R.dimen.shading_border_width);

		String txt = tv.getText().toString();
		tv.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if (txt.contains("\n")) {
			int oldW = tv.getMeasuredWidth();
			tv.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			Log.i("FixedTableQuesionView", "getBoundWidthNew " + oldW + ">>"
					+ tv.getMeasuredWidth());
		}
		int ret = tv.getMeasuredWidth() - tv.getPaddingLeft()
				- tv.getPaddingRight();
		Log.i("FixedTableQuesionView", "getBoundWidthNew " + txt + ", " + ret + ", L:"
				+ tv.getPaddingLeft() + ", R:" + tv.getPaddingRight());
		return Math.round(ret + border_width * 2.0F);
	}

	// Measure the width of string on single line
	private int getBoundWidth(TextView prompt, String str) {
		Paint textPaint = new Paint();
		textPaint.setTextSize(prompt.getTextSize());
		textPaint.setTypeface(prompt.getTypeface());
		Rect bounds = new Rect();
		int MORE_ROOM = (int) getContext().getResources().getDimension(
				R.dimen.column_width_more_room);
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "getBoundWidth MORE_ROOM:" + MORE_ROOM);
		}
		// Adjust spaces
		String tempStr = str;
		// A limit of -1 keeps trailing empty pieces, so spaces at the end are counted too.
		int countSpace = tempStr.split(" ", -1).length - 1;
		float spaceW = textPaint.measureText(" ");
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "getBoundWidth [ ] countSpace:" + countSpace
					+ ",  spaceW :" + spaceW);
		}

		String htmlSpace = "&nbsp;";
		int countSpace1 = tempStr.split(htmlSpace, -1).length - 1;
		float spaceW1 = textPaint.measureText(String.valueOf(Html
				.fromHtml(htmlSpace)));
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "getBoundWidth [" + htmlSpace + "]" + "countSpace1:"
					+ countSpace1 + ",  spaceW1 :" + spaceW1);
		}
		float valueMore = spaceW1 * countSpace1;

		tempStr = tempStr.replace(htmlSpace, " ");
		textPaint.getTextBounds(tempStr, 0, tempStr.length(), bounds);
		int ret = bounds.width();

		float border_width = getResources().getDimension(
				R.dimen.shading_border_width);
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i("FixedTableQuesionView", "getBoundWidth " + str + ", ret:"
					+ Math.round(ret + valueMore + border_width * 2.0F));
		}
		// The returned value uses measureText; the bounds width is only logged.
		return Math.round(textPaint.measureText(tempStr) + valueMore
				+ border_width * 2.0F);
	}

	FormEntryModel mFormEntryModel;

	private int getScreenLayout(Context context) {
		// Keeps only the screen size bits of screenLayout.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
	}

	private FormIndex mFormIndex;

	int mMaxOfMinWidth = 0;
	boolean bUseVerticalCaption;
	int mNumOfColumn;
	CaptionBasedGridType mCaptionBasedType;
	int[] mColumnWidths;

	boolean bEquallySpaceColumns;

	/**
	 * Heading style and colours come from the caption prompt of this view's form index.
	 */
	boolean isShadedHeading() {
		return mFormEntryModel.getCaptionPrompt(mFormIndex).toEntryPrompt()
				.isShadedHeading(getContext());
	}

	int getHeadingTextColor() {
		FormEntryPrompt prompt = mFormEntryModel.getCaptionPrompt(mFormIndex)
				.toEntryPrompt();
		return prompt.isShadedHeading(getContext()) ? prompt
				.getTextColor(getContext()) : Color.BLACK;
	}

	/**
	 * Row shading wins over heading shading; otherwise the text is black when enabled and uses the
	 * disabled colour when not, and record cells (isRec) also get a selected colour.
	 */
	ColorStateList getCellTextColor(int rowIndex, int colIndex) {
		return getCellTextColor(rowIndex, colIndex, false);
	}

	ColorStateList getCellTextColor(int rowIndex, int colIndex, boolean isRec) {
		FormEntryPrompt prompt = mFormEntryModel.getCaptionPrompt(mFormIndex)
				.toEntryPrompt();
		return isRowCell(rowIndex) && prompt.isShadedRow(getContext())
				? prompt.getRowTextColor(getContext(), isRec)
				: isHeadingCell(rowIndex, colIndex)
						&& prompt.isShadedHeading(getContext())
								? prompt.getHeadingTextColor(getContext(),
										isRec)
								: isRec
										? new ColorStateList(
												new int[][] {
														{ android.R.attr.state_selected },
														{
																-android.R.attr.state_enabled },
														{ android.R.attr.state_enabled } },
												new int[] {
														getContext()
																.getResources()
																.getColor(
																		R.color.shading_selected_text_color),
														getContext()
																.getResources()
																.getColor(
																		R.color.shading_disable_text_color),
														Color.BLACK })
										: new ColorStateList(
												new int[][] {
														{ -android.R.attr.state_enabled },
														{
																android.R.attr.state_enabled } },
												new int[] {
														getContext()
																.getResources()
																.getColor(
																		R.color.shading_disable_text_color),
														Color.BLACK });
	}

	/**
	 * Builds the caption-based grid into table_body. In ROW mode each table row of answers is
	 * preceded by an extra row of captions; in COLUMN mode captions and answers alternate in one
	 * row.
	 */
	private void buildCaptionBasedGrid(TreeIndexElement gridIte,
			FormEntryModel formEntryModel,
			OnQuestionViewChangeListener onChangeListener) {

		Log.i("FixedTableQuesionView", "buildCaptionBasedGrid");
		TreeIndexElement captionGroup = null;
		TreeIndexElement rec_grp = null;
		// the first child holds the captions
		rec_grp = gridIte.getChildAt(0);
		captionGroup = rec_grp;

		if (captionGroup.isLeaf()) {
			return;
		}
		int numOfColumn = mNumOfColumn;

		int numQuestions = captionGroup.getNumChildren();
		// In COLUMN mode each question takes two cells, caption and answer.
		if (mCaptionBasedType == CaptionBasedGridType.COLUMN) {
			numQuestions = captionGroup.getNumChildren() * 2;
		}

		// Placeholder children are added to the caption group so the last row is full, e.g. 5
		// questions in 3 columns get 1 placeholder. This changes the tree, so it must run before
		// the widths are computed, which count these placeholders.
		int num_mod = numQuestions % numOfColumn;
		if (num_mod != 0) {
			int new_num = numOfColumn - num_mod;
			Log.i("FixedTableQuesionView", "buildCaptionBasedGrid table not-completed : "
					+ "num of question:" + captionGroup.getNumChildren()
					+ ", num of column: " + numOfColumn + ", create dummy cell: "
					+ new_num);
			for (int dummyIndex = 0; dummyIndex < new_num; dummyIndex++) {
				captionGroup.addChild(new TreeIndexElement("dummy"));
			}
		}
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableRow headerRowExtra = null;
		TableRow headerRow = null;
		TableLayout tl = (TableLayout) findViewById(R.id.table_body);
		int colCount = 0;
		int countStep = mCaptionBasedType == CaptionBasedGridType.COLUMN ? 2
				: 1;
		int sxow = mCaptionBasedType == CaptionBasedGridType.COLUMN ? 1 : 0;
		colCount = sxow;
		int captionColCount = 0;

		if (numOfColumn > 0) {
			// Allocated before the width pass, which reads it; it stays from an earlier build if
			// the column count is zero.
			mSpecialWidgets = new boolean[numOfColumn];
		}
		TableRow.LayoutParams[] captionLayouts = getCaptionBasedColumnWidths(
				gridIte, formEntryModel, onChangeListener);

		int indexRow = 0;
		for (int hori = 0; hori < captionGroup.getNumChildren(); hori++) {
			TreeIndexElement currentChild = captionGroup.getChildAt(hori);

			// A new row starts at the first answer column in ROW mode and at the first caption
			// column in COLUMN mode.
			if ((mCaptionBasedType == CaptionBasedGridType.ROW && colCount == 0)
					|| (mCaptionBasedType == CaptionBasedGridType.COLUMN && captionColCount == 0)) {
				if (mCaptionBasedType == CaptionBasedGridType.ROW) {
					headerRowExtra = (TableRow) inflater.inflate(
							R.layout.tablet_fixed_table_row_0, null, true);
					// limit table row's height
					setRowMinHeight(headerRowExtra);
				}
				headerRow = (TableRow) inflater.inflate(
						R.layout.tablet_fixed_table_row_0, null, true);
				// limit table row's height
				setRowMinHeight(headerRow);
			}

			FormIndex formIndex = currentChild.getValue();
			if (formIndex != null) {
				FormEntryPrompt fp = formEntryModel
						.getQuestionPrompt(formIndex);

				// vertical alignment of caption and answer
				final QuestionView captionQV = new QuestionView(getContext(),
						fp, mInstancePath, onChangeListener, true);
				TableLabelWidget labelWidget = (TableLabelWidget) captionQV
						.getWidgetClass();

				changeFontSizeForLabelWidget(labelWidget);

				TextView title = (TextView) labelWidget
						.findViewById(R.id.label_question_text);
				((LinearLayout.LayoutParams) title.getLayoutParams()).gravity = Gravity.LEFT
						| Gravity.CENTER_VERTICAL;
				TextView help = (TextView) labelWidget
						.findViewById(R.id.label_help_text);
				((LinearLayout.LayoutParams) help.getLayoutParams()).gravity = Gravity.LEFT
						| Gravity.CENTER_VERTICAL;

				OnClickListener onClick = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("FixedTableQuesionView", "onClick v:" + v + ", listener!=null: "
								+ (onChangeListener != null));
						if (onChangeListener != null) {
							if (captionQV.getExtraQv() != null) {
								onChangeListener.onFocusChanged(
										captionQV.getExtraQv(), true, true);
							} else {
								onChangeListener.onFocusChanged(captionQV,
										true, true);
							}
						}
					}
				};
				// change the gravity of the caption label widget
				LinearLayout.LayoutParams lp;
				lp = (LinearLayout.LayoutParams) labelWidget.getLayoutParams();
				lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				labelWidget.setLayoutParams(lp);

				QuestionView qv = new QuestionView(getContext(), fp,
						mInstancePath, onChangeListener);
				setCenterVertical(qv);

				// Caption and answer views point at each other so a tap on either moves focus to
				// the pair.
				qv.setExtraQv(captionQV);
				captionQV.setExtraQv(qv);

				if (qv.getWidgetClass() instanceof IFormViewQuestionWidget) {
					IFormViewQuestionWidget fvqw = (IFormViewQuestionWidget) qv
							.getWidgetClass();
					mQuestionViewList.put(fp.getIndex(), fvqw);

					bEquallySpaceColumns = fp.isEquallySpaceColumns();
				} else {
					Log.i("FixedTableQuesionView", "buildCaptionBasedGrid widget class "
							+ qv.getWidgetClass());
				}

				// Force width for caption
				if (mCaptionBasedType == CaptionBasedGridType.ROW) {
					headerRowExtra.addView(captionQV,
							captionLayouts[captionColCount]);
				} else {
					headerRow.addView(captionQV,
							captionLayouts[captionColCount]);
				}

				// A label-only question keeps its caption, and its answer cell is emptied to avoid
				// showing the text twice.
				if (qv.getWidgetClass() instanceof TableLabelWidget) {
					((TableLabelWidget) qv.getWidgetClass())
							.removeAllViews();
				}

				headerRow.addView(qv, captionLayouts[colCount]);

				// check to use vertical captions
				if (bUseVerticalCaption) {
					// The heights are recomputed for every question, and indexRow only grows in
					// ROW mode, so COLUMN mode always reads the first entry.
					int[] maxHeight = getMaxHeightForVerticalCaption(gridIte,
							formEntryModel);
					applyVerticalCaption(maxHeight[indexRow], fp, title, help);
				} else {
					applyJustification(fp, title, help);
				}

			} else {
				// Placeholders get empty header cells in both the caption and answer positions so
				// every row keeps the same number of cells.
				TextView colHeader = (TextView) inflater.inflate(
						R.layout.tablet_fixed_table_cell_header, null, true);
				if (mCaptionBasedType == CaptionBasedGridType.ROW) {
					headerRowExtra.addView(colHeader,
							captionLayouts[captionColCount]);
				} else {
					headerRow.addView(colHeader,
							captionLayouts[captionColCount]);
				}
				headerRow.addView((TextView) inflater.inflate(
						R.layout.tablet_fixed_table_cell_header, null, true),
						captionLayouts[colCount]);
				Log.i("FixedTableQuesionView", "buildCaptionBasedGrid create dummy cell at col: "
						+ colCount);
			}

			// A row is added to the table only when its last column is filled; the placeholders
			// added above make sure this happens for the final row.
			if (colCount == numOfColumn - 1) {
				colCount = sxow;
				captionColCount = 0;

				if (mCaptionBasedType == CaptionBasedGridType.ROW) {
					if (bUseVerticalCaption) {
						int[] maxHeight = getMaxHeightForVerticalCaption(
								gridIte, formEntryModel);
						headerRowExtra.setMinimumHeight(maxHeight[indexRow]);
						Log.i("FixedTableQuesionView", "buildCaptionBasedGrid maxHeight:"
								+ maxHeight[indexRow]);
						indexRow++;
					}
					tl.addView(headerRowExtra,
							new TableLayout.LayoutParams(
									TableLayout.LayoutParams.WRAP_CONTENT,
									TableLayout.LayoutParams.WRAP_CONTENT));
				}

				tl.addView(headerRow,
						new TableLayout.LayoutParams(
								TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT));
			} else {
				colCount += countStep;
				captionColCount += countStep;
			}
		}
	}
}
