/*
 * Shows a table of score categories, each with its possible score, actual score and percentage,
 * plus an optional total row. setAnswer gets the scores from CommonUtils.scoreAnswers using
 * FormEntryActivity's form controller and the prompt's category. It then rebuilds the child views
 * through createScoreView and adjusts the padding and visibility of the enclosing question view's
 * content. The scoreSummary table is the shared state: each value is read as {possible, actual,
 * row index}. createScoreView needs mPrompt to be set before any scores exist.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.StringReader;
import java.text.NumberFormat;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ScoreSummaryWidget extends LinearLayout implements
		IFormViewQuestionWidget, IQuestionWidget {
	private static final String LOG_TAG = "ScoreSummaryWidget";

	/**
	 * Maps a category name to a float[3] of {possible, actual, row index}. createScoreView places
	 * each row by the index in slot 2.
	 */
	Hashtable<String, float[]> scoreSummary;
	QuestionView questionView;
	FormEntryPrompt mPrompt;

	public ScoreSummaryWidget(Context context, FormEntryPrompt prompt,
			QuestionView questionView,
			QuestionView.OnQuestionViewChangeListener onQuestionViewChangeListener) {
		super(context);
		this.questionView = questionView;
		this.mPrompt = prompt;
		// questionView and mPrompt are assigned before setAnswer because setAnswer and
		// createScoreView read both.
		setAnswer(prompt);
	}

	/**
	 * These constructors leave mPrompt and questionView null, and createScoreView reads mPrompt
	 * once scores exist.
	 */
	public ScoreSummaryWidget(Context context) {
		super(context);
	}

	public ScoreSummaryWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScoreSummaryWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	/**
	 * Parses the score categories (name, possible and actual score) from an XML answer.
	 */
	private Hashtable<String, float[]> getScoreSummaryFromAnswer(String xmlString) {
		// An empty table is returned when parsing fails before any category is read.
		Hashtable<String, float[]> rs = new Hashtable<String, float[]>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Reject DTDs; where the parser lacks that feature, leave entity references unexpanded
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			StringReader stringReader = new StringReader(xmlString);
			Document document = builder.parse(new InputSource(stringReader));
			if (document != null) {
				NodeList categories = document.getElementsByTagName("category");
				for (int i = 0; i < categories.getLength() - 1; i++) {
					NamedNodeMap attributes = categories.item(i)
							.getAttributes();
					// getNamedItem returns null for a missing attribute. The resulting exception
					// is caught by the outer handler, so categories added so far are kept and the
					// rest are dropped.
					String name = attributes.getNamedItem("name")
							.getNodeValue();
					String poss = attributes.getNamedItem("poss")
							.getNodeValue();
					String score = attributes.getNamedItem("score")
							.getNodeValue();
					try {
						// Each value is {poss, score, i}, where i records document order. For
						// example, poss="10" and score="7.5" at i=0 give {10.0, 7.5, 0}. A
						// non-numeric value skips only that category.
						float[] values = new float[] { Double.valueOf(poss).floatValue(),
								Double.valueOf(score).floatValue(), i };
						// A repeated category name overwrites the earlier entry.
						rs.put(name, values);
						Log.i(LOG_TAG, "getScoreSummaryFromAnswer: " + name
								+ "-" + values[0] + "-" + values[1]);
					} catch (Exception e) {
						Log.i(LOG_TAG,
								"getScoreSummaryFromAnswer choosed value is not number!");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rs;
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		Log.i(LOG_TAG, "setAnswer questionView:" + questionView + "\n"
				+ prompt.getAnswerText());
		// The scores are recomputed on every call rather than taken from the prompt's answer text.
		scoreSummary = CommonUtils.getInstance().scoreAnswers(
				FormEntryActivity.mFormEntryController, prompt.getCategory());
		// Old views are cleared first so repeated setAnswer calls do not stack tables.
		removeAllViews();

		LinearLayout.LayoutParams scoreSummaryParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		addView(createScoreView(), scoreSummaryParams);
		if (questionView != null) {
			LinearLayout questionContentLayout = (LinearLayout) questionView
					.findViewById(R.id.question_view_content);
			if (questionContentLayout != null) {
				// With scores, the content gets shading padding on all sides and is shown. Without
				// scores, it keeps only a top border and is hidden unless the prompt wants a
				// border around the heading.
				if (scoreSummary != null && scoreSummary.size() > 0) {
					int padding = (int) getContext().getResources()
							.getDimension(R.dimen.shading_padding);
					questionContentLayout
							.setPadding(padding, padding, padding, padding);
					questionContentLayout.setVisibility(View.VISIBLE);
				} else {
					int paddingTop = (int) getContext()
							.getResources()
							.getDimension(R.dimen.shading_border_width);
					questionContentLayout.setPadding(0, paddingTop, 0, 0);
					if (!mPrompt.isBorderAroundHeading(getContext())) {
						questionContentLayout.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	public boolean hasScoreSummary() {
		return scoreSummary != null && scoreSummary.size() > 0;
	}

	@Override
	public QuestionView getQuesionView() {
		return this.questionView;
	}

	/**
	 * Return the score view, this is added into this widget.
	 */
	protected View createScoreView()
	{
		Log.i(LOG_TAG, "createScoreView scoreSummary:" + scoreSummary);
      LayoutInflater mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Without scores, an empty TableLayout is returned.
		TableLayout score_table = new TableLayout(getContext());
		if (scoreSummary != null && scoreSummary.size() > 0 )
		{
			int size = scoreSummary.size();
			String orderedCategory[] = new String[size];
			
			// Names are placed by their stored index. For example, {"A":[10,7,1], "B":[5,5,0]}
			// gives orderedCategory = ["B","A"]. The indices must be distinct and lie in
			// 0..size-1.
			for(String name : scoreSummary.keySet())
			{
				int order = (int) scoreSummary.get(name)[2];
				orderedCategory[order] = name;
			}
			
			// Extra width is split 2:1:1:1, so the category column grows twice as much as each
			// numeric column. The same parameter objects are reused for every row.
			TableRow.LayoutParams categoryColLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
		   categoryColLayoutParams.weight = 2;
		   TableRow.LayoutParams numColLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
		   numColLayoutParams.weight = 1;
		   TableRow.LayoutParams scoreColLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
		   scoreColLayoutParams.weight = 1;
		   TableRow.LayoutParams percColLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
		   percColLayoutParams.weight = 1;
		   
		   int paddingTop =(int) getContext().getResources().getDimension(R.dimen.question_container_padding_top);
		   int paddingBottom = (int) getContext().getResources().getDimension(R.dimen.question_container_padding_bottom);
			
		   
			float[] total = {0, 0};
			float[] score;
			
		   TableRow headerRow = new TableRow(getContext());
		   TextView catLabel = (TextView) mInflater.inflate(R.layout.score_summary_textview_header, null, true);
		   catLabel.setText(this.getResources().getString(R.string.score_category));
		   TextView posLabel = (TextView) mInflater.inflate(R.layout.score_summary_textview_header, null, true);
		   posLabel.setText(this.getResources().getString(R.string.score_poss));
		   TextView scoLabel = (TextView) mInflater.inflate(R.layout.score_summary_textview_header, null, true);
		   scoLabel.setText(this.getResources().getString(R.string.score_score));
		   TextView perLabel = (TextView) mInflater.inflate(R.layout.score_summary_textview_header, null, true);
		   posLabel.setGravity(Gravity.RIGHT);
		   scoLabel.setGravity(Gravity.RIGHT);
		   perLabel.setGravity(Gravity.RIGHT);
		   headerRow.addView(catLabel, categoryColLayoutParams);
		   headerRow.addView(posLabel, numColLayoutParams);
		   headerRow.addView(scoLabel, scoreColLayoutParams);
		   headerRow.addView(perLabel, percColLayoutParams);
		   headerRow.setPadding(0, 0, 0, paddingBottom);
		   
		   //add header
		   score_table.addView(headerRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
		   
			// The minimum of zero fraction digits shows 10 as "10" and 7.5 as "7.5".
			// isShowDecimalValue caps fractions at 2 digits, otherwise at 6, so 83.333336 prints
			// as "83.33" in the 2-digit case.
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			if(mPrompt.isShowDecimalValue()){
				numberFormat.setMaximumFractionDigits(2);
			}else{
				numberFormat.setMaximumFractionDigits(6);
			}

			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumIntegerDigits(15);
						
			for (int i = 0; i < size; i++)
			{
				String name = orderedCategory[i];
				score = scoreSummary.get(name);
				
				// Totals build up in the same loop, for the total row below.
				total[0] += score[0];
				total[1] += score[1];
				TextView catValue;
				TextView posValue;
				TextView scoValue;
				TextView perValue;
				
				// Add the row
				TableRow tableRow = new TableRow(getContext());
				
				tableRow.setPadding(0, paddingTop, 0, paddingBottom);
				
			   catValue = (TextView) mInflater.inflate(R.layout.score_summary_textview_data, null, true);
			   catValue.setText(name);
			   
			   posValue = (TextView) mInflater.inflate(R.layout.score_summary_textview_data, null, true);

				posValue.setText(String.valueOf(numberFormat.format(score[0])));
			   
			   scoValue = (TextView) mInflater.inflate(R.layout.score_summary_textview_data, null, true);
			   scoValue.setText(String.valueOf(numberFormat.format(score[1])));
			   
			   perValue = (TextView) mInflater.inflate(R.layout.score_summary_textview_data, null, true);
			   perValue.setGravity(Gravity.RIGHT);
			   
			   // A zero possible score shows "0%" instead of dividing by zero. Otherwise, for
			   // example, 100 × 7.5 / 10 gives "75%".
			   if (score[0] == 0)
			   {
				   perValue.setText("0%");
			   }
			   else
			   {
					perValue.setText(numberFormat
							.format((100 * score[1] / score[0])) + "%");
			   }
			   // align right
			   posValue.setGravity(Gravity.RIGHT);
			   scoValue.setGravity(Gravity.RIGHT);
			   perValue.setGravity(Gravity.RIGHT);
			   
			   tableRow.addView(catValue, categoryColLayoutParams);
			   tableRow.addView(posValue, numColLayoutParams);
			   tableRow.addView(scoValue, scoreColLayoutParams);
			   tableRow.addView(perValue, percColLayoutParams);
			   
			   //add row
				score_table.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				
			}
			
			/*
			 *  Total row
			 *  show this field if category is empty
			 */
			if (mPrompt.getCategory() == null || mPrompt.getCategory().equals(""))
			{
				TableRow tableRow_total = new TableRow(getContext());
				// Large screens reuse the row padding dimensions. Smaller screens get a fixed
				// 20-pixel top gap only.
				if (CommonUtils.getInstance().isLargeScreen(getContext())) {
					tableRow_total.setPadding(0, paddingTop, 0, paddingBottom);
				} else {
					int caculator = 20;
					tableRow_total.setPadding(0, caculator, 0, 0);
				}
				
			   TextView catTotalValue = (TextView) mInflater.inflate(R.layout.score_summary_textview_header, null, true);
			   catTotalValue.setText(this.getResources().getString(R.string.score_total));
			   
			   TextView posTotalValue = (TextView) mInflater.inflate(R.layout.score_summary_textview_header, null, true);
			   posTotalValue.setText(String.valueOf(numberFormat.format(total[0])));
			   
			   
			   TextView scoTotalValue = (TextView) mInflater.inflate(R.layout.score_summary_textview_header, null, true);
			   scoTotalValue.setText(String.valueOf(numberFormat.format(total[1])));
			   
			   
			   TextView prcTotalValue = (TextView) mInflater.inflate(R.layout.score_summary_textview_header, null, true);
			   prcTotalValue.setPadding(0, 0, 2, 0);
			   
			   // Same rule as the rows. For example, totals of 15 possible and 12.5 scored give
			   // 100 × 12.5 / 15 ≈ 83.33%.
			   if (total[0] != 0)
			   {
				   prcTotalValue.setText(numberFormat.format((100 * total[1] / total[0])) + "%");
			   }
			   else
			   {
				   prcTotalValue.setText("0%");
			   }
			  
				// align right
			   posTotalValue.setGravity(Gravity.RIGHT);
			   scoTotalValue.setGravity(Gravity.RIGHT);
			   prcTotalValue.setGravity(Gravity.RIGHT);
			   
			   tableRow_total.addView(catTotalValue, categoryColLayoutParams);
			   tableRow_total.addView(posTotalValue, numColLayoutParams);
			   tableRow_total.addView(scoTotalValue, scoreColLayoutParams);
			   tableRow_total.addView(prcTotalValue, percColLayoutParams);
			   
			   //add row
			   score_table.addView(tableRow_total, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
			
			Log.i(LOG_TAG, "createScoreView score_table.getChildCount: "+ score_table.getChildCount());
		}
	
		return score_table;
	}

	/**
	 * Left empty: the view is built in setAnswer instead, so buildView adds nothing.
	 */
	@Override
	public void buildView(FormEntryPrompt prompt) {
		
	}

	/**
	 * The summary is display-only and supplies no answer value.
	 */
	@Override
	public IAnswerData getAnswer() {
		return null;
	}

	@Override
	public void clearAnswer() {
		
	}

	@Override
	public void setFocus(Context context) {
		
	}

	@Override
	public void cleanUp() {
		
	}

	@Override
	public void performAction() {
		
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		
	}
}
