package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;
import java.util.Set;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class FixedTableQuesionView extends QuestionView implements
		IRemoveSpace {

	boolean bRemovingSpaceAbove;
	boolean bRemovingSpaceBelow;
	
	private FormIndex mFormIndex;
	FormEntryModel mFormEntryModel;

	int mColumnWidths[];
	int paddingLeftPercent;
	int paddingRightPercent;

	boolean bJLLGrid;
	boolean bScoreCard;
	boolean bRowCountDisplay;
	boolean bScoreLastBorder;
	boolean bBorderAboveDrawn;
	boolean bBorderBelowDrawn;

	static public enum BorderStyle {
		ALL, ABOVE, BELOW
	};

	static public enum CaptionBasedGridType {
		ROW, COLUMN, NONE
	};

	@Override
	public boolean isRemovingSpaceAbove() {
		return bRemovingSpaceAbove;
	}

	@Override
	public boolean isRemovingSpaceBelow() {
		return bRemovingSpaceBelow;
	}

	/**
	 * ALL leaves both drawn flags unchanged and only reapplies the background, so
	 * redrawBorderDefault passes false without clearing either flag.
	 */
	void redrawBorder(BorderStyle style, boolean bBorderDrawn) {
		if (style.equals(BorderStyle.ABOVE)) {
			bBorderAboveDrawn = bBorderDrawn;
		} else if (style.equals(BorderStyle.BELOW)) {
			bBorderBelowDrawn = bBorderDrawn;
		}
		setTableBackgroundDrawable(style);
	}

	@Override
	public void redrawBorderAbove(boolean bBorderDrawn) {
		redrawBorder(BorderStyle.ABOVE, bBorderDrawn);
	}

	@Override
	public void redrawBorderBelow(boolean bBorderDrawn) {
		redrawBorder(BorderStyle.BELOW, bBorderDrawn);
	}

	public void redrawBorderDefault() {
		redrawBorder(BorderStyle.ALL, false);
	}

	/**
	 * The below border is drawn with the same width as the above border, so both edges of the
	 * table line up.
	 */
	@Override
	public int getBelowBorderWidth() {
		// same as getAboveBorderWidth()
		return getAboveBorderWidth();
	}

	/**
	 * get the summed width of the cells in the first row
	 */
	@Override
	public int getAboveBorderWidth() {

		// Sums the layout widths of every cell in the first row, descending one level into a
		// ScoreCardView so its own cells are counted instead of the wrapper. Only explicit widths
		// add up correctly; a cell whose width is MATCH_PARENT or WRAP_CONTENT contributes that
		// negative constant to the sum. Assumes table_body exists and has at least one row.
		TableLayout table = (TableLayout) this.findViewById(R.id.table_body);
		TableRow row = (TableRow) table.getChildAt(0);
		int width = 0;

		for (int i=0; i<row.getChildCount(); ++i) {
			View childView = row.getChildAt(i);
			if (childView instanceof ScoreCardView) {
				ScoreCardView scoreCardView = (ScoreCardView) childView;
				for (int j=0; j<scoreCardView.getChildCount(); ++j) {
					width += scoreCardView.getChildAt(j).getLayoutParams().width;
				}
			} else if (childView != null) {
				width += childView.getLayoutParams().width;
			}
		}

		return width;
	}

	/**
	 * check if the form version is before 4.0
	 * 
	 */
	boolean isBefore4Version() {
		// Forms with no version, an empty version, or "3.0" are treated as pre-4.0; any other
		// string, including "2.0", counts as 4.0 or later.
		boolean bBefore = false;
		// check the version number of the form
		String version = mFormEntryModel.getForm().getInstance().formVersion;
		if (version == null || version.equals("") || version.equals("3.0")) {
			bBefore = true;
		}
		return bBefore;
	}

	/**
	 * Returns true if there is a border around header tr
	 */
	@Override
	public boolean isBorderAroundHeading() {
		boolean bBorderAroundHeading = false;
		// For this grid type the heading border is read from the cells' tags: the heading is
		// bordered only if every first-row cell tagged with a Set of fill styles includes
		// BORDER_TOP. Cells with no Set tag are skipped, so a row with no tagged cells counts as
		// bordered.
		if (bJLLGrid) {
			TableLayout table = (TableLayout) this.findViewById(R.id.table_body);
			TableRow row = (TableRow) table.getChildAt(0);
			boolean bBorderTop = true;
			for (int i=0; i<row.getChildCount(); ++i) {
				View childView = row.getChildAt(i);
				if (childView.getTag() instanceof Set<?> && !((Set<?>) childView.getTag()).contains(ShadingShape.FillStyle.BORDER_TOP)) {
					
					Log.i("FixedTableQuesionView", "isBorderAroundHeading NO BORDER_TOP at column: "+ i);

					bBorderTop = false;
					break;
				}
			}
			bBorderAroundHeading = bBorderTop;
		} else {
			// Pre-4.0 forms always have a heading border. For newer forms, custom shading takes
			// its own setting, default shading takes the layout setting for the form key, and any
			// other shading leaves the result false. An exception while reading the settings also
			// leaves it false.
			FormEntryPrompt heading = mFormEntryModel.getCaptionPrompt( mFormIndex).toEntryPrompt();
			if (!isBefore4Version()) {
				try {
					if (heading.isCustomShading()) {
						bBorderAroundHeading = heading.isBorderAroundHeading();
					} else if (heading.isDefaultShading()) {
						// use the layout settings for the form key
						bBorderAroundHeading = CustomLayoutUtils.getInstance()
								.isBorderAroundHeading(getContext(),
										heading.getFormKey());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				bBorderAroundHeading = true;
			}
		}

		return bBorderAroundHeading;
	}

	/**
	 * Returns true if there is a border around the question part of table tr
	 */
	@Override
	public boolean isBorderAroundAnswer() {
		boolean bBorderAroundAnswer = false;
		// A score card reports the border state kept in bScoreLastBorder rather than inspecting
		// cells. Otherwise the last row must have BORDER_BOTTOM on every tagged cell, following
		// the same rule as the heading check.
		if (bScoreCard) {
			bBorderAroundAnswer = bScoreLastBorder;
		} else {
			TableLayout table = (TableLayout) this.findViewById(R.id.table_body);
			TableRow row = (TableRow) table.getChildAt(table.getChildCount()-1);
			boolean bBorderBottom = true;

			for (int i=0; i<row.getChildCount(); ++i) {
				View childView = row.getChildAt(i);
				if (childView.getTag() instanceof Set<?>
					&&!((Set<?>) childView.getTag()).contains(ShadingShape.FillStyle.BORDER_BOTTOM)) {

					Log.i("FixedTableQuesionView", "isBorderAroundAnswer NO BORDER_BOTTOM at column: "+ i);

					bBorderBottom = false;
					break;
				}
			}
			bBorderAroundAnswer = bBorderBottom;
		}

		return bBorderAroundAnswer;
	}

	/**
	 * Returns true if there is a caption for the question
	 */
	@Override
	public boolean hasCaptionText() {
		return this.findViewById(R.id.question_text).getVisibility() != View.GONE;
	}

	/**
	 * Only row 0 is the heading; the column is not consulted.
	 */
	boolean isHeadingCell(int row, int column) {
		return (row == 0);
	}

	boolean isRowCell(int row) {
		boolean bRow = false;
		
		if (row > 0) {
			bRow = true;
		}

		return bRow;
	}

	public void buildView(FormEntryCaption heading) {
	}

	/*
	 * Clicks are ignored by this view
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
	}

	/*
	 * Selection is ignored by this view
	 */
	@Override
	public void setSelected(boolean selected) {
	}

	/**
	 * Return the widget for the question that represents the entire question as
	 * a widget.
	 */
	public View getIntactView() {
		return this;
	}

	/**
	 * Apply the caption and hint justification of the question
	 * 
	 * @param entryPrompt
	 * @param captionWidget
	 * @param hintWidget
	 */
	private void applyJustification(FormEntryPrompt entryPrompt,
			TextView captionWidget, TextView hintWidget) {
		if (entryPrompt.hasJustification()) {
			LinearLayout.LayoutParams justifyParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Justification codes are 0 left, 1 center and 2 right. Any other code keeps
			// LayoutParams' default gravity but still replaces the widget's existing layout
			// params.
			if (entryPrompt.getCaptionJustification() == 0)
				justifyParams.gravity = Gravity.LEFT;
			else if (entryPrompt.getCaptionJustification() == 1)
				justifyParams.gravity = Gravity.CENTER_HORIZONTAL;
			else if (entryPrompt.getCaptionJustification() == 2)
				justifyParams.gravity = Gravity.RIGHT;
			captionWidget.setLayoutParams(justifyParams);

			LinearLayout.LayoutParams justifyHintParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (entryPrompt.getHintJustification() == 0)
				justifyHintParams.gravity = Gravity.LEFT;
			else if (entryPrompt.getHintJustification() == 1)
				justifyHintParams.gravity = Gravity.CENTER_HORIZONTAL;
			else if (entryPrompt.getHintJustification() == 2)
				justifyHintParams.gravity = Gravity.RIGHT;
			hintWidget.setLayoutParams(justifyHintParams);
		}
	}
	
	public int getVisibleRowCount() {
		int rowCount = 0;

		TableLayout table = (TableLayout) this.findViewById(R.id.table_body);
		for (int i=0; i<table.getChildCount(); ++i) {
			// tr
			TableRow row = (TableRow) table.getChildAt(i);
			boolean bVisible = false;
			for (int j=0; j<row.getChildCount(); ++j) {
				// td
				View childView = row.getChildAt(j);
				// A row counts as visible if any question cell's tree element is visible, or if it
				// holds a ScoreCardView and the row itself is VISIBLE. Rows with neither kind of
				// cell are never counted.
				if (childView instanceof QuestionView) {
					FormEntryPrompt qPrompt = ((QuestionView)childView)
							.getFormEntryPrompt();
					if (qPrompt.getTreeElement().isVisible()) {
						bVisible = true;
						break;
					} 
				} else if (childView instanceof ScoreCardView && row.getVisibility() == View.VISIBLE) {
					bVisible = true;
					break;
				}

			}
			if (bVisible) {
				++rowCount;
			}
		}

		return rowCount;
	}
	
	protected void setTablePadding() {
		Activity activity = (Activity) getContext();
		TableLayout table = (TableLayout) this.findViewById(R.id.table_body);
		int borderWidth = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
			+ (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		// Padding is a percentage of the display width minus the container's side padding. For
		// example, a 720px display with 16px on each side and 5% left padding gives (688*5)/100 =
		// 34px after integer truncation.
		int tableWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - borderWidth;

		if (bScoreCard) {
			// The score card branch computes the same table width as above, and the dimension
			// lookup result is not used.
			getResources().getDimension(R.dimen.shading_border_width);
			tableWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - borderWidth;
		}
		int paddingLeft = ((tableWidth * paddingLeftPercent) / 100);
		int paddingRight = ((tableWidth * paddingRightPercent) / 100);
		
		Log.i("FixedTableQuesionView", "setTablePadding paddingLeft:" + paddingLeft + ", paddingRight:" + paddingRight);

		table.setPadding(paddingLeft, table.getPaddingTop(), paddingRight, table.getPaddingBottom());
	}

	/**
	 * check if row count display is on and each column has a weight value
	 * 
	 * @return	true if the table has weight values with each column
	 */
	boolean hasRowCountColumnWeight() {
		boolean bFixedColumn = false;
		FormEntryPrompt mHeadingPrompt = mFormEntryModel.getCaptionPrompt(mFormIndex).toEntryPrompt();
		// Fixed columns apply only when row count display is on and there is exactly one weight
		// per child column; a null or mismatched weight array returns false.
		if (bRowCountDisplay && mHeadingPrompt.getTreeElement().getColumnWeight() != null
			&& mHeadingPrompt.getTreeElement().getColumnWeight().length
				== mHeadingPrompt.getTreeElement().getNumChildren()) {
			bFixedColumn = true;
		}

		Log.i("FixedTableQuesionView", "hasRowCountColumnWeight ret:" + bFixedColumn);

		return bFixedColumn;
	}

	/**
	 * Paints one background rectangle per column across the full shape height, each colored by
	 * getShadingCellColor for this row and column.
	 */
	class ShadingScoreCardShape extends Shape {

		int mRow = 0;
		int mColumnWidths[] = null;

		/**
		 * Creates  shape.
		 * 
		 * @param context - context to attach shape's resources with
		 * @param row - row number
		 * @param columnWidths - widths of the columns to shade
		 */
		public ShadingScoreCardShape(Context context, int row, int columnWidths[]) {
			super();
			mRow = row;
			mColumnWidths = columnWidths;
		}

		/**
		 * Draw shape
		 * Parameters:
		 * canvas	The Canvas to draw into
		 * paint	The Paint object used to paint the shape
		 */
		@Override
		public void draw(Canvas canvas, Paint paint) {
			int left = 0;
			int width = (int) getWidth();
			int height = (int) getHeight();

			// Nothing is drawn until the shape has a width or when no column widths were given.
			// Columns are laid end to end from x = 0, so widths of 100 and 50 give rectangles
			// spanning 0 to 100 and 100 to 150.
			if (width > 0 && mColumnWidths != null) {
				int columnWidth = 0;
				for (int i=0; i<mColumnWidths.length; ++i) {
					columnWidth = mColumnWidths[i];
					paint.setColor(getShadingCellColor(mRow, i));
					canvas.drawRect(left, 0, left+columnWidth, height, paint);
					left += columnWidth;
				}

				canvas.restore();
			}
		}
	}
}
