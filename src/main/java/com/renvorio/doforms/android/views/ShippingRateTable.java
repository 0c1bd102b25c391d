/*
 * Shows shipping rates as a table with a header row and one row per rate, each ending in a
 * purchase button. buildRateList wraps a JSON rate array, from the argument or else the prompt's
 * answer, as {"rates": ...} and parses it into a Shippo Shipment with the library's Gson. It then
 * adds carrier, service level, days, amount and button cells, and applies column widths and
 * borders. The base table layout supplies sizing and drawing. The overrides here fix the shading
 * colors, header text color and cell text colors, and read the form's colors through the stored
 * prompt.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.renvorio.doforms.android.drawable.TableBordertDrawable;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;
import com.shippo.model.Rate;
import com.shippo.model.Shipment;
import com.shippo.serialization.GsonFactory;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.widgets.StringWidget;

public class ShippingRateTable extends doFormsTableLayout {
	/**
	 * Needed by the color and button overrides, so init or buildRateList must set it before the
	 * table is drawn.
	 */
	FormEntryPrompt mFormEntryPrompt;
	private static final String LOG_TAG = "ShippingRateTable";
	/**
	 * Read when each button is created, so it must be set before buildRateList. A later change
	 * does not reach buttons that already exist.
	 */
	private View.OnClickListener purchaseButtonClickListener = null;

	public ShippingRateTable(Context context) {
		super(context);
	}

	public ShippingRateTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Context context, FormEntryPrompt fp) {
		this.mFormEntryPrompt = fp;	
	}

	public void buildRateList(Context context, FormEntryPrompt fp, String rateJSONArray) {
		this.mFormEntryPrompt = fp;
		// Each call rebuilds the table from scratch, so repeated calls replace the previous rows
		// instead of appending.
		removeAllViews();
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		TableRow row;
		TableRow header = (TableRow) li.inflate(
				R.layout.tablet_fixed_table_row_header, null, true);
		TableRow rowCell = (TableRow) li.inflate(
				R.layout.tablet_fixed_table_row_0, null, true);

		float padding = getContext().getResources().getDimension(
				R.dimen.shading_padding);
		int widthLimit = getLayoutWidth();
		int w = 0;
		setRowMinHeight(header);
		setRowMinHeight(rowCell);
		// Create header cells
		ArrayList<String> headers = new ArrayList<String>();
		headers.add(getResources().getString(R.string.shipping_carrier));
		headers.add(getResources().getString(R.string.shipping_level));
		headers.add(getResources().getString(R.string.shipping_days));
		headers.add(getResources().getString(R.string.shipping_amount));
		headers.add("");
		mHeaderTextList = headers;
		bEquallySpaceColumns = false;
		// Five weights, one per header entry in order, summing to 100.
		mColumnWeights = new float[]{25.0f, 25.0f, 15.0f, 15.0f, 20.0f};

		mColumnWidths = new int[mHeaderTextList.size()];
		for (int j = 0; j < mHeaderTextList.size(); j++) {
			View headerCell = createHeaderCell(mHeaderTextList.get(j), 0, j);

			header.addView(headerCell, new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT));

			// Column width is the header text width plus padding, capped at the layout width
			w = getBoundWidthNew((TextView) headerCell)
					+ (int) (2f * padding);
			// Example: a header 120 px wide with padding 8 gives 136. That fits under a 1048 px
			// limit and is kept; anything wider is clamped to the limit.
			if (w < widthLimit) {
				mColumnWidths[j] = w;
			} else {
				mColumnWidths[j] = widthLimit;
			}
		}

		addView(header, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT));

		String ans = "{\"rates\":" + mFormEntryPrompt.getAnswerText() + "}";

		// A non-empty argument takes precedence over the prompt's stored answer.
		if (!StringUtils.isNullOrEmpty(rateJSONArray)) {

			ans = ("{\"rates\":" + rateJSONArray + "}");
		}

		Shipment mShipment = GsonFactory.getGson(Shipment.class).fromJson(ans, Shipment.class);
		List<Rate> rates = mShipment.getRates();
		// A missing rates array leaves a table with only the header row.
		if (rates == null) {
			rates = new ArrayList<Rate>();
		}
		for (Rate rate : rates) {
			row = (TableRow) li.inflate(R.layout.tablet_fixed_table_row_0, null, true);

			// carrier
			View cellView = createTextCell(rate.getProvider().toString());
			row.addView(cellView, new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT));

			// level
			cellView = createTextCell(((LinkedTreeMap) rate.getServicelevel()).get("name").toString());
			// Gson keeps an untyped nested object as a LinkedTreeMap, so the level's name is read
			// by key.
			row.addView(cellView, new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT));

			// days
			if (rate.getDays() != null) {
				cellView = createTextCell(rate.getDays().toString());
			} else if (rate.getEstimateDays() != null) {
				cellView = createTextCell(rate.getEstimateDays().toString());
			} else {
				cellView = createTextCell("");
			}
			row.addView(cellView, new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT));



			// amount

			cellView = createTextCell(rate.getAmount().toString() + " " + rate.getCurrency().toString());

			// The amount is followed by a space and the currency, for example "12.50 USD".
			row.addView(cellView, new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT));

			// The prompt's own button text wins; the string resource is used only when it is null
			// or empty.
			String text = mFormEntryPrompt.getPurchaseBtnText();
			if (StringUtils.isNullOrEmpty(text)) {
				text = getResources().getString(R.string.shipping_purchase);
			}
			// button
			cellView = createButtonCell(text, rate);
			row.addView(cellView, new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT));

			addView(row, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
		}

		if (getChildCount() != 0) {
			setColumnWidth();
			setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
		}
	}

	@Override
	protected View createHeaderCell(String headerText, int row_index, int col_index) {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		TextView headerCell = (TextView) li.inflate(
				R.layout.tablet_fixed_table_cell_header, this, false);
		headerCell.setTextAppearance(getContext(), R.style.TabletQuestionText);
		// isShadedCell always returns true here, so header text is always white.
		if (isShadedCell(row_index, col_index)) {
			headerCell.setTextColor(getHeadingTextColor());
		}
		headerCell.setText(CommonUtils.getInstance().fromHtml(headerText));
		headerCell.setBackgroundDrawable(new TableBordertDrawable(getContext(),
				false, 1.0f));

		StringWidget.setTablePadding(getContext(), headerCell);

		return headerCell;
	}

	@Override
	protected boolean isShadedCell(int row_index, int col_index) {
		return true;
	}

	@Override
	protected int getHeadingTextColor() {
		return Color.WHITE;
	}

	@Override
	protected int getShadingCellColor(int row_index, int col_index) {
		// Every cell counts as shaded. In rate rows, odd row indexes are white and even ones use
		// the form's row color. Heading cells use the form's heading color, and other cells are
		// white. Example: row 1 is white, row 2 is shaded.
		int shading_color = CustomLayoutUtils.getInstance().getRowColor(
				getContext(), mFormEntryPrompt.getFormKey());
		if (isShadedCell(row_index, col_index)) {
			if (isRowCell(row_index)) {
				if ((row_index % 2) != 0) {
					return Color.WHITE;
				} else {
					return shading_color;
				}
			} else {
				if (isHeadingCell(row_index, col_index)) {
					return CustomLayoutUtils.getInstance().getHeadingColor(
							getContext(), mFormEntryPrompt.getFormKey());

				}
				return Color.WHITE;
			}
		}
		return Color.WHITE;
	}

	@Override
	protected ColorStateList getCellTextColor(int row_index, int col_index,
			boolean shaded_cell) {
		// The cell position and shading are ignored: every cell is black when enabled and uses the
		// disabled text color otherwise.
		ColorStateList textColorStateList = new ColorStateList(new int[][] {
				new int[] { -android.R.attr.state_enabled },
				new int[] { android.R.attr.state_enabled } },
				new int[] {
						getContext().getResources().getColor(
								R.color.shading_disable_text_color),
						Color.BLACK });

		return textColorStateList;
	}

	/**
	 * The text goes through fromHtml, so markup characters in carrier or amount strings are
	 * interpreted rather than shown literally.
	 */
	protected View createTextCell(String answerDisp) {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View cellView = li
				.inflate(R.layout.tablet_fixed_table_cell, this, false);
		TextView mTextView = (TextView) cellView;
		mTextView.setTextAppearance(getContext(),
				R.style.TabletStringWidgetText);
		mTextView.setText(CommonUtils.getInstance().fromHtml(answerDisp));
		mTextView.setBackgroundDrawable(new TableBordertDrawable(getContext(),
				false, 1.0f));

		StringWidget.setTablePadding(getContext(), mTextView);

		return mTextView;
	}

	protected View createButtonCell(String answerDisp, Rate r) {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View cellView = li.inflate(R.layout.shipping_purchase_btn, this, false);

		// The Rate is stored as the button's tag, so the shared click listener can tell which rate
		// was chosen.
		Button purchaseBtn = (Button) cellView.findViewById(R.id.purchase_btn);
		purchaseBtn.setText(answerDisp);
		purchaseBtn.setTag(r);
		purchaseBtn.setOnClickListener(purchaseButtonClickListener);
		
		purchaseBtn.setBackgroundDrawable(mFormEntryPrompt
				.getShadedButtonDrawable(getContext()));
		purchaseBtn.setTextColor(mFormEntryPrompt
				.getShadedButtonTextColor(getContext()));
		float margin = getContext().getResources().getDimension(
				R.dimen.table_image_button_margin) * 2f;
		// The cast requires the button's parent in the purchase button layout to be a
		// LinearLayout. The margin is twice the margin dimension on every side.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) purchaseBtn
				.getLayoutParams();
		lp.topMargin = (int) margin;
		lp.leftMargin = (int) margin;
		lp.rightMargin = (int) margin;
		lp.bottomMargin = (int) margin;
		lp.gravity = Gravity.CENTER;

		return cellView;

	}

	public void setPurchaseButonOnClickListener(View.OnClickListener listener) {
		purchaseButtonClickListener = listener;
	}

	@Override
	protected void setColumnWidth() {
		if (mColumnWidths != null) {
			super.setColumnWidth();
		}
	}

	@Override
	public int getLayoutWidth() {
		// Requires the context to be an Activity, to read the display width.
		Activity ac = (Activity) getContext();

		float margin = getResources().getDimension(
				R.dimen.inside_widget_container_padding_left);
		// 2 = padding left + padding right
		int cellPadding = (int) margin * 2;
		// The side padding is cast to int before doubling. Example: a 1080 px display with 16 px
		// padding and no view padding gives 1080 - 32 = 1048.
		int left = ac.getWindowManager().getDefaultDisplay().getWidth()
				- cellPadding - getPaddingLeft() - getPaddingRight();

		Log.i(LOG_TAG, "getLayoutWidth " + left);
		return left;
	}
}
