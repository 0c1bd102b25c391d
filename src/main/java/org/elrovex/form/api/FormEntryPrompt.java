/*
 * Presents one form question to the UI by pairing its QuestionDef, held in the inherited element
 * field, with its instance node in mTreeElement. Most methods read a flag or setting straight from
 * that node. The text getters look up a localized string by ID and fall back to the definition's
 * own text. Others evaluate XPath strings stored on the node against the form instance, using this
 * question's reference as context. Pipe-separated setting strings are split and indexed through
 * the nested enums, and color methods merge them with form-level settings fetched by form key.
 */
package org.elrovex.form.api;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.ItemsetBinding;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.util.NoLocalizedTextException;
import org.elrovex.core.util.UnregisteredLocaleException;
import org.elrovex.formmanager.view.IQuestionWidget;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;

/**
 * Represents a question as it is to be presented to users in a GUI, combining
 * the question definition with the instance data of a particular question.
 */
public class FormEntryPrompt extends FormEntryCaption {
	/**
	 * Tag for the android.util.Log messages of this class; the System.out and System.err
	 * diagnostics print without it.
	 */
	private static final String TAG = "FormEntryPrompt";
	// TreeElement contains instance data for rendering API
	TreeElement mTreeElement;

	// were the dynamic choices populated
	boolean dynamicChoicesPopulated = false;

	/**
	 * Leaves mTreeElement null and skips the QuestionDef check, so whoever uses it must assign
	 * mTreeElement before calling accessors: nearly every accessor dereferences it, and only the
	 * non-dynamic branch of getAnswerValue checks for null.
	 */
	protected FormEntryPrompt() {

	}

	/**
	 * Builds the prompt for the question at index, then finds its instance node by resolving the
	 * index's reference in the form instance. The type check reads element after the superclass
	 * constructor has run and rejects anything that is not a QuestionDef, so getQuestion and the
	 * (QuestionDef) element casts elsewhere cannot fail for prompts made this way.
	 */
	@SuppressWarnings("unused")
	public FormEntryPrompt(FormDef form, FormIndex index) {
		super(form, index);

		if (element instanceof QuestionDef == false) {
			throw new IllegalArgumentException("FormEntryPrompt can only be created for QuestionDef elements");
		}

		TreeReference ref = index.getReference();
		this.mTreeElement = form.getInstance().resolveReference(ref);
	}

	/**
	 * Takes the instance node as given instead of resolving it, and performs no QuestionDef check;
	 * a caller passing a non-question element gets a ClassCastException later from getQuestion or
	 * any localized-text getter.
	 */
	public FormEntryPrompt(FormDef form, FormIndex index, TreeElement element) {
		super(form, index);

		this.mTreeElement = element;
	}

	/**
	 * Control type is read from the question definition, whereas getDataType below reads the
	 * instance node.
	 */
	public int getControlType() {
		return getQuestion().getControlType();
	}

	public int getDataType() {
		return mTreeElement.dataType;
	}

	/**
	 * Returns the current answer, resolved against the dynamic choices where
	 * the question has them.
	 */
	public IAnswerData getAnswerValue() {
		// Dynamic selects get their answer rebuilt from the current itemset choices, so each
		// returned Selection is produced by a SelectChoice in the list getSelectChoices returns;
		// other questions return the node's stored value unchanged.
		QuestionDef q = getQuestion();
		ItemsetBinding itemset = q.getDynamicChoices();

		// Three outcomes: without an itemset the stored value is returned; an itemset without a
		// value reference yields null; an itemset with one rebuilds the answer from the value
		// strings gathered below.
		if (itemset != null) {
			// question is a dynamic select
			if (itemset.valueRef != null) {
				// Calling getSelectChoices here populates the itemset on first use, so matching
				// runs against filled choices even if the UI has not asked for them yet.
				Vector<SelectChoice> choices = getSelectChoices();
				Vector<String> values = new Vector<String>();
				// In copy mode the answer lives as copied nodes under the destination reference,
				// contextualized to this node, and each value string is read from one of those
				// nodes through the relative value expression.
				if (itemset.copyMode) {
					// copy mode: answer is node-set
					TreeReference destRef = itemset.getDestRef().contextualize(mTreeElement.getRef());
					// One reference per copied node: three copied items give three refs, three
					// evaluated value strings and, if all of them match a choice, three
					// selections.
					Vector<TreeReference> refs = form.getInstance().expandReference(destRef);
					for (int i = 0; i < refs.size(); i++) {
						TreeReference ref = refs.elementAt(i);
						TreeElement itemsetNode = form.getInstance().resolveReference(ref);
						// add value node's value to selections
						values.addElement(itemset.getRelativeValue().evalReadable(form.getInstance(), new EvaluationContext(form.exprEvalContext, itemsetNode.getRef())));
					}
				} else {
					// select mode: answer is selected value
					Vector<Selection> sels = new Vector<Selection>();
					// In select mode the stored value supplies the strings: a SelectMultiData
					// contributes each of its Selections, a SelectOneData its single one, and any
					// other or null value leaves the list empty, which ends in a null answer.
					IAnswerData ia = mTreeElement.getValue();
					if (ia instanceof SelectMultiData)
						sels = (Vector<Selection>) ia.getValue();
					else if (ia instanceof SelectOneData)
						sels.addElement((Selection) ia.getValue());

					for (int i = 0; i < sels.size(); i++)
						// add selected values to 'values'
						values.addElement(sels.elementAt(i).xmlValue);
				}

				// Each value is matched to the first choice with an equal value string. A value
				// with no matching choice is skipped.
				Vector<Selection> selections = new Vector<Selection>();
				// Matching is by exact, case-sensitive string equality. With values a and c and
				// choices a and b, only a is kept and c is dropped without error, so a stored
				// value missing from the current choices silently disappears from the answer.
				for (int i = 0; i < values.size(); i++) {
					String val = values.elementAt(i);
					SelectChoice selectChoice = null;
					for (int j = 0; j < choices.size(); j++) {
						SelectChoice ch = choices.elementAt(j);
						if (val.equals(ch.getValue())) {
							selectChoice = ch;
							break;
						}
					}

					if (selectChoice == null) continue;
					Selection sel = selectChoice.selection();
					selections.addElement(sel);
				}
				// An empty match list returns null rather than empty data. For a select-one
				// control only the first matched selection is used, and a control type other than
				// select-one or select-multi throws a RuntimeException.
				if (selections.size() == 0) return null;

				// 3: select multi, 2: select one
				if (q.getControlType() == Constants.CONTROL_SELECT_MULTI)
					return new SelectMultiData(selections);
				else if (q.getControlType() == Constants.CONTROL_SELECT_ONE)
					return new SelectOneData(selections.elementAt(0));
				else throw new RuntimeException("can't happen");
			} else return null;
		} else {
			// regular (not dynamic select)
			if (mTreeElement == null) return null;

			// Non-dynamic questions return whatever the node holds, without any matching against
			// choices.
			return mTreeElement.getValue();
		}
	}

	// / <summary>
	// /Gets a text representation of the original form's answer, if any
	// /</summary>
	public String getAnswerText() {
		// Null when the node holds no value, otherwise that value's own display text. It reads the
		// node directly, so dynamic selects are not re-matched here as they are in getAnswerValue.
		return (mTreeElement.getValue() == null ? null : mTreeElement.getValue().getDisplayText());
	}

	public String getConstraintText() {
		// Null when the node has no constraint, else the message stored on that constraint.
		return (mTreeElement.getConstraint() == null ? null : mTreeElement.getConstraint().constraintMsg);
	}

	// / <summary>
	// / Answer choices, if this question has them.
	// / </summary>
	public Vector<SelectChoice> getSelectChoices() {
		// Dynamic choices are filled at most once per prompt until expireDynamicChoices clears the
		// flag; later calls reuse the list held by the binding without re-evaluating the itemset.
		// Static choices come straight from the question definition on every call.
		QuestionDef q = getQuestion();
		ItemsetBinding itemset = q.getDynamicChoices();
		if (itemset != null) {
			if (!dynamicChoicesPopulated) {
				// The itemset is evaluated with this node's reference as context, so relative
				// paths in it resolve against this question's own instance, for example the
				// current repeat instance. The flag is set only after population returns, so an
				// exception leaves it false and the next call tries again.
				form.populateDynamicChoices(itemset, mTreeElement.getRef());
				dynamicChoicesPopulated = true;
			}
			// The returned vector belongs to the ItemsetBinding obtained from the question
			// definition, not to this prompt.
			return itemset.getChoices();
		} else {
			return q.getChoices();
		}
	}

	/**
	 * Resetting the flag and clearing the binding's stored choices together make the next
	 * getSelectChoices call, and with it the next getAnswerValue call, repopulate from current
	 * instance data; call this when values the itemset depends on change.
	 */
	public void expireDynamicChoices() {
		dynamicChoicesPopulated = false;
		// Remove any cached dynamic items
		ItemsetBinding itemset = getQuestion().getDynamicChoices();
		if (itemset != null) {
			itemset.clearChoices();
		}
	}

	// / <summary>
	// /The help text for this question, if any (else null)
	// / </summary>
	public String getHelpText() {
		// Lookup order shared by most text getters below: localized text for the help-text ID
		// first, and if the localizer has none, the plain help text on the question definition. An
		// unregistered locale prints a warning and any other exception prints a stack trace; both
		// paths end in null.
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getHelpTextID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getHelpText();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getHelpText())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same localized-then-fallback lookup as getHelpText, for the project text of the action
	 * parameter.
	 */
	public String getActionParamProjectText() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamProjectTextID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getActionParamProjectText();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamProjectText())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup as getHelpText with one extra case: a NullPointerException, caught before the
	 * general Exception clause, prints a one-line message instead of a stack trace and also
	 * returns null. getActionParam delegates here, so getFlintIn and getFlintIn2 read this text.
	 */
	public String getActionParamText() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamTextID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getActionParamText();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamText())");
		} catch (NullPointerException npe) {
			System.err.println("getActionParamText NullPointerException");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup as getHelpText for the action parameter question text; getActionParamQuestion
	 * delegates here.
	 */
	public String getActionParamQuestionText() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamQuestionID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getActionParamQuestion();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamQuestionText())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same localized-then-fallback lookup as getHelpText, for the action status text.
	 */
	public String getActionStatusText() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getActionStatusTextID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getActionStatusText();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamQuestionText())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same localized-then-fallback lookup as getHelpText, for the action button caption.
	 */
	public String getActionBtnText() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getActionBtnTextID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getActionBtnText();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamText())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup as getHelpText, for the send-values text of the action parameter.
	 */
	public String getActionParamSendValues() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamSendValuesID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getActionParamSendValues();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamSendValues())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup as getHelpText, for the return-values text of the action parameter.
	 */
	public String getActionParamReturnValues() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamReturnValuesID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getActionParamReturnValues();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamReturnValues())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup as getHelpText, for the printer setting file text.
	 */
	public String getPrinterSettingFileValues() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getPrinterSettingFileID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getPrinterSettingFileValues();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamSendValues())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup as getHelpText for the PTouch setting string that getTemplateFields,
	 * getTemplateFileName and getTemplateKey split on the pipe character; a null result from here
	 * makes those split calls throw NullPointerException.
	 */
	public String getPTouchttingFileValues() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getPTouchSettingFileID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getPTouchSettingFileValues();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getPTouchttingFileValues())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup as getHelpText, for the destination fields text.
	 */
	public String getSetDestinationFieldsValues() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getSetDestinationFieldsID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getSetDestinationFieldsValues();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getSetDestinationFieldsValues())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Turns the field section of the PTouch setting string into one map per field, each holding a
	 * fixed Type entry, an Index taken from the third element of a triple and a Text taken from
	 * the first. Expects a non-null setting string.
	 */
	public ArrayList<HashMap<String, Object>> getTemplateFields() {
		ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();
		// String.split drops trailing empty strings, so a setting whose last elements are blank
		// can end in a partial triple, and a partial triple at the end adds no map.
		String[] data = getPTouchttingFileValues().split("\\|");
		String objectIndex = "";
		String objectName = "";
		int step = 0;

		// fields come in triples: name, condition, index
		for (int i = PTouchTemplate.FIELDS.ordinal(); i < data.length; i++) {
			// step cycles 0, 1, 2: the first two elements of a triple are held, the third
			// completes the entry and resets step. Parts 3 to 5 of link|name|key|Customer|true()|7
			// give Text Customer and Index 7.
			if (step == 0) {
				objectName = data[i];
				step++;
			} else if (step == 1) {
				objectIndex = data[i];
				step++;
			} else if (step == 2) {
				String objectText = data[i];
				HashMap<String, Object> item = new HashMap<String, Object>();

				item.put("Type", 10024);
				if ("true()".equals(objectIndex)) {
					item.put("Index", objectText);
				} else {
					item.put("Index", objectText);
				}
				item.put("Text", objectName);
				Log.d(TAG, "getTemplateFields objectName:" + objectText + " = " + objectName);
				ret.add(item);
				step = 0;// reset
			}
		}
		Log.d(TAG, "getTemplateFields listItems.size:" + ret.size());

		return ret;
	}

	/**
	 * Returns part FILE_NAME.ordinal(), index 1, of the split setting; for link|name|key that is
	 * name. A setting with fewer than two parts throws ArrayIndexOutOfBoundsException.
	 */
	public String getTemplateFileName() {
		String[] data = getPTouchttingFileValues().split("\\|");
		String val = data[PTouchTemplate.FILE_NAME.ordinal()];
		Log.d(TAG, "getTemplateFileName:" + val);
		return val;
	}

	/**
	 * Returns part KEY.ordinal(), index 2, so the setting needs at least three parts or the array
	 * access throws.
	 */
	public String getTemplateKey() {
		String[] data = getPTouchttingFileValues().split("\\|");
		String val = data[PTouchTemplate.KEY.ordinal()];
		Log.d(TAG, "getTemplateKey:" + val);
		return val;
	}

	public String getActionImgText() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getActionImgTextID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getActionImgText();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamText())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getActionParamValue() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getActionParamValueID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getActionParamValue();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamValue())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isRequired() {
		return mTreeElement.required;
	}

	/**
	 * Read-only is just the negation of the node's enabled state, so every disabled node reports
	 * read-only.
	 */
	public boolean isReadOnly() {
		return !mTreeElement.isEnabled();
	}

	/**
	 * @return XML level metadata for this question
	 */
	public QuestionDef getQuestion() {
		// Unchecked cast of the inherited element; accessors that need question metadata go
		// through this or repeat the same cast.
		return (QuestionDef) element;
	}

	/**
	 * Superclass registration runs before this prompt subscribes to its node's state events, and
	 * unregister undoes the two steps in reverse order.
	 */
	@Override
	public void register(IQuestionWidget viewWidget) {
		super.register(viewWidget);
		mTreeElement.registerStateObserver(this);
	}

	@Override
	public void unregister() {
		mTreeElement.unregisterStateObserver(this);
		super.unregister();
	}

	/**
	 * Each prompt observes only its own node, so an event carrying any other node is treated as a
	 * wiring error and throws IllegalStateException. Matching events are forwarded with their
	 * change flag to the widget when one is attached, and dropped otherwise.
	 */
	@Override
	public void formElementStateChanged(TreeElement instanceNode, int changeFlag) {
		if (mTreeElement != instanceNode)
			throw new IllegalStateException("Widget received event from foreign question");

		if (viewWidget != null)
			viewWidget.refreshWidget(changeFlag);
	}

	/**
	 * Evaluates the lookup condition for this question with an empty string as candidate data and
	 * takes the RETRIEVED_CONDITION entry of the resulting table. No lookup, or a result that is
	 * not a Hashtable, leaves the empty string; a table without that key gives null.
	 */
	public String getRetrieveLookupCondString() {
		String retrieveLookupCondString = "";
		if (isLookupAvailable()) {
			FormIndex index = getIndex();
			StringData dummyData = new StringData("");
			Object obj = form.evaluateLookupCond(index.getReference(), dummyData);
			if (obj instanceof Hashtable) {
				Hashtable<String, String> queryString = (Hashtable<String, String>) obj;
				retrieveLookupCondString = queryString.get(XPathFuncExpr.RETRIEVED_CONDITION);
			}
		}
		Log.d(TAG, "getRetrieveLookupCondString:" + retrieveLookupCondString);
		return retrieveLookupCondString;
	}

	/**
	 * Runs the same evaluation as getRetrieveLookupCondString but returns the table itself with
	 * the RETRIEVED_CONDITION entry removed, leaving only the query entries. The removal changes
	 * the table object that evaluateLookupCond returned. Null when no lookup is configured or the
	 * result is not a Hashtable.
	 */
	public Hashtable<String, String> getLookupCondQueryString() {
		if (isLookupAvailable()) {
			FormIndex index = getIndex();
			StringData dummyData = new StringData("");
			Object obj = form.evaluateLookupCond(index.getReference(), dummyData);
			if (obj instanceof Hashtable) {
				Hashtable<String, String> queryString = (Hashtable<String, String>) obj;
				queryString.remove(XPathFuncExpr.RETRIEVED_CONDITION);
				return queryString;
			}
		}
		return null;
	}

	public Lookup getLookup() {
		return mTreeElement.getLookup();
	}

	/**
	 * A lookup counts as available only when the node has a Lookup and that Lookup names a
	 * lookupField; a Lookup whose field is null reports false.
	 */
	public boolean isLookupAvailable() {
		boolean bRet = false;
		bRet = getLookup() == null ? false : getLookup().lookupField != null;
		return bRet;

	}

	public String getInputType() {
		return mTreeElement.inputType;
	}

	public boolean isSearchUndValue() {
		return mTreeElement.bIsSearchUndValue;
	}

	public String getHintLink() {
		return mTreeElement.hintLink;
	}

	public boolean isDisplayMobile() {
		return mTreeElement.dispMobile;
	}

	/**
	 * Rules are tried in order and the first that applies decides: labels and score-summary
	 * controls are hidden unless dispMobile is set; select controls use hideInMobile; the action
	 * data type with action code 14 is always hidden; a retrieve node not flagged hidden is hidden
	 * when its retrieve-DS setting exists and is off, or else when it is modify-only. A label that
	 * is also a retrieve node therefore follows the label rule.
	 */
	public boolean isHideInMobile() {
		if (getDataType() == Constants.DATATYPE_LABEL) {
			return !mTreeElement.dispMobile;
		} else if (isScoreSummaryControl()) {
			return !mTreeElement.dispMobile;
		} else if (getControlType() == Constants.CONTROL_SELECT_ONE || getControlType() == Constants.CONTROL_SELECT_MULTI) {
			return mTreeElement.hideInMobile;
		} else if (getDataType() == Constants.DATATYPE_ACTION && getAction() == 14) {
			return true;
		} else if (!mTreeElement.hideInMobile && mTreeElement.isRetrieve()) {
			if (mTreeElement.hasRetrieveDS()) {
				return !mTreeElement.isRetrieveDS();
			}
			return mTreeElement.isModifyOnly();
		}

		// Nodes reaching this point are hidden while printing if flagged hide-in-printing; the
		// printing check is skipped when the node yields no model. Otherwise hideInMobile decides.
		FormEntryModel formEntryModel = mTreeElement.getModel(mTreeElement);
		if (mTreeElement.isHideInPrinting() && (formEntryModel != null) && CommonUtils.getInstance().isPrinting(formEntryModel.getForm().appContext)) {
			Log.d(TAG, "isHideInMobile in PRINTING:" + mTreeElement.getRef());
			return true;
		}
		return mTreeElement.hideInMobile;
	}

	public String getCategory() {
		return mTreeElement.category;
	}

	public boolean isAutoStamp() {
		return mTreeElement.autoStamp;
	}

	public boolean isShowDecimalValue() {
		return mTreeElement.isShowDecimalValue();
	}

	public double getGPSMinError() {
		return mTreeElement.gpsMinError;
	}

	public int getAutoStampTrigger() {
		return mTreeElement.getAutoStampTrigger();
	}

	public boolean isNumberInput() {
		// Exact, case-sensitive match on the input type; a null or differently cased value such as
		// Int gives false. isForwardInput below applies the same rule to forward.
		return mTreeElement.inputType != null && mTreeElement.inputType.equals("int");
	}

	public boolean isForwardInput() {
		return mTreeElement.inputType != null && mTreeElement.inputType.equals("forward");
	}

	public String getMaxRows() {
		return mTreeElement.getMaxRows();
	}

	/**
	 * Builds the node name plus a 1-based suffix for each index level that carries an instance
	 * index, walking down until the first level without one, marked -1. Instance indexes 0 then 2
	 * on a node named item give item(1)(3).
	 */
	public String getDataName() {
		FormIndex index = this.index;
		String repeatIndex = "";
		while (index != null && index.getInstanceIndex() != -1) {
			repeatIndex = repeatIndex + "(" + (index.getInstanceIndex() + 1) + ")";
			index = index.getNextLevel();
		}
		return mTreeElement.getName() + repeatIndex;
	}

	public boolean isDecPlaceNull() {
		return mTreeElement.isDecPlaceNull();
	}

	public int getDecPlace() {
		return mTreeElement.decPlace;
	}

	public boolean isCalculate() {
		return mTreeElement.bCalculate;
	}

	/**
	 * True only for the node that is its parent's second child, position 1, and only when that
	 * parent is a table with the checklist option on; every other child of the same table gets
	 * false. The child test compares identity, not equals.
	 */
	public boolean isUseCheckList() {
		return mTreeElement.getParent() != null && mTreeElement.getParent().getChildAt(1) == mTreeElement
				&& mTreeElement.getParent().dataType == Constants.DATATYPE_TABLE && mTreeElement.getParent().bUseCheckList;
	}

	/**
	 * Unlike the checklist test, every child of a table with equal column spacing gets true.
	 */
	public boolean isEquallySpaceColumns() {
		return mTreeElement.getParent() != null && mTreeElement.getParent().dataType == Constants.DATATYPE_TABLE
				&& mTreeElement.getParent().bEquallySpaceColumns;
	}

	public boolean isUseCurrencySymbol() {
		return mTreeElement.bUseCurrentcySymbol;
	}

	public String getCurrencySymbol() {
		return mTreeElement.currentcySymbol;
	}

	public boolean isNoFillDestination() {
		return mTreeElement.bNoFillDestination;
	}

	public void setNoFillDestination(boolean bNoFillDestination) {
		mTreeElement.bNoFillDestination = bNoFillDestination;
	}

	public TreeElement getTreeElement() {
		return mTreeElement;
	}

	public boolean isAutoReturnToFormView() {
		return mTreeElement.isAutoReturnToFormView();
	}

	public long getCounterStep() {
		return mTreeElement.getCounterStep();
	}

	public String getImageJustification() {
		return mTreeElement.getImageJustification();
	}

	public int getAction() {
		return mTreeElement.getAction();
	}

	public String getActionParam() {
		return getActionParamText();
	}

	public String getActionParamQuestion() {
		return getActionParamQuestionText();
	}

	public String getDefaultImage() {
		return mTreeElement.getDefaultImage();
	}

	/**
	 * NFC and barcode questions show an image by default, and the node's useImage flag is
	 * consulted for them only when they use an action button; every other data type follows the
	 * flag directly. isUseIcon below ignores this default and always reads the flag.
	 */
	public boolean isUseImage() {
		if (getDataType() == Constants.DATATYPE_NFC || getDataType() == Constants.DATATYPE_BARCODE) {
			if (mTreeElement.isUseActionButton())
				return mTreeElement.isUseImage();
			else return true;
		}

		return mTreeElement.isUseImage();
	}

	public boolean isUseIcon() {
		return mTreeElement.isUseImage();
	}

	public boolean isFitToContainer() {
		return mTreeElement.isFitToContainer();
	}

	public boolean isUseDispOnly() {
		return mTreeElement.isUseDispOnly();
	}

	public boolean isActionParamAutostamp() {
		return mTreeElement.isActionParamAutostamp();
	}

	public TreeElement.ShadedType getShadeKind() {
		return mTreeElement.getShadeKind();
	}

	@Override
	public boolean isRemovingSpaveAbove() {
		return mTreeElement.isRemovingSpaveAbove();
	}

	@Override
	public boolean isRemovingSpaveBelow() {
		return mTreeElement.isRemovingSpaveBelow();
	}

	public boolean isWrapText() {
		return mTreeElement.isWrapText();
	}

	public String getTextSize() {
		return mTreeElement.getTextSize();
	}

	public boolean isShowAsDropdown() {
		return mTreeElement.isShowAsDropdown();
	}

	public boolean isDispKBPortrait() {
		return mTreeElement.isDispKBPortrait();
	}

	public boolean isDispKBLandscape() {
		return mTreeElement.isDispKBLandscape();
	}

	public boolean isShowAsHM() {
		return mTreeElement.isShowAsHM();
	}

	public boolean isShowAsHMS() {
		return mTreeElement.isShowAsHMS();
	}

	public boolean isJumpOverChkLst() {
		return mTreeElement.isJumpOverChkLst();
	}

	public boolean isDispChkLstCol() {
		return mTreeElement.isDispChkLstCol();
	}

	public boolean isAllowImgSel() {
		return mTreeElement.isAllowImgSel();
	}

	public boolean isDispNFCBtn() {
		return mTreeElement.isDispNFCBtn();
	}

	public boolean isSortLookupList() {
		return mTreeElement.isSortLookupList();
	}

	public int addressType() {
		return mTreeElement.getAddressType();
	}

	public int mapAction() {
		return mTreeElement.getMapAction();
	}

	public boolean isLimitToList() {
		return mTreeElement.isLimitToList();
	}

	public boolean isLargeSize() {
		return mTreeElement.isLargeSize();
	}

	public boolean isAllowEditOption() {
		return mTreeElement.isAllowEditOption();
	}

	public boolean isDispClearBtn() {
		return mTreeElement.isDispClearBtn();
	}

	public boolean isOnClear() {
		return mTreeElement.isOnClear();
	}

	public boolean getKeyboardOptions(TreeElement.KeyBoardOptions options) {
		return mTreeElement.getKeyboardOptions(options);
	}

	public float[] getColumnWeight() {
		return mTreeElement.getColumnWeight();
	}

	public boolean isMilitaryTime() {
		return mTreeElement.isMilitaryTime();
	}

	/**
	 * True when the node is itself a score table or sits directly inside a table parent that is
	 * one; only the immediate parent is checked.
	 */
	public boolean isScoreTable() {
		return mTreeElement.isScoreTable() || ((mTreeElement.getParent() != null)
				&& (mTreeElement.getParent().dataType == Constants.DATATYPE_TABLE)
				&& (mTreeElement.getParent().isScoreTable()));
	}

	public boolean isShowGPSInfo() {
		return mTreeElement.isShowGPSInfo();
	}

	public boolean isShowAsTextMobile() {
		return mTreeElement.isShowAsTextMobile();
	}

	public String getMobileTextAlign() {
		return mTreeElement.getMobileTextAlign();
	}

	/**
	 * A normal table here is any table parent that is not a JLL grid table, so a score table
	 * parent counts as normal.
	 */
	public boolean isInNormalTable() {
		return ((mTreeElement.getParent() != null) && (mTreeElement.getParent().dataType == Constants.DATATYPE_TABLE) && !mTreeElement.getParent().isJLLGridTable());
	}

	/**
	 * Same self-or-parent test as isScoreTable, applied to the JLL grid flag;
	 * getJLLGridTableColumn uses the same order to pick whose column count to return.
	 */
	public boolean isJLLGridTable() {
		return (mTreeElement.isJLLGridTable() || ((mTreeElement.getParent() != null)
				&& (mTreeElement.getParent().dataType == Constants.DATATYPE_TABLE)
				&& (mTreeElement.getParent().isJLLGridTable())));
	}

	/**
	 * -1 signals that neither the node nor a table parent is a JLL grid table.
	 */
	public int getJLLGridTableColumn() {
		if (mTreeElement.isJLLGridTable()) {
			return mTreeElement.getJLLGridTableColumns();
		} else if ((mTreeElement.getParent() != null) && (mTreeElement.getParent().dataType == Constants.DATATYPE_TABLE) && (mTreeElement.getParent().isJLLGridTable())) {
			return mTreeElement.getParent().getJLLGridTableColumns();
		} else return -1;
	}

	public boolean isScoreSummaryControl() {
		return mTreeElement.isScoreSummaryControl();
	}

	public boolean isTrendControl() {
		return mTreeElement.isTrendsControl();
	}

	public boolean isDisplayTrendButtons() {
		return mTreeElement.isDisplayTrendButtons();
	}

	public int getNumberOfPrior() {
		return mTreeElement.getNumberOfPrior();
	}

	public String getTrendingDatePath() {
		return mTreeElement.getTrendingDate();
	}

	public String getKeyFieldFilterPath() {
		return mTreeElement.getKeyFieldFilter();
	}

	public boolean isAllowParsing() {
		return mTreeElement.isAllowParsing();
	}

	public String getParsingStartDelimeter() {
		return mTreeElement.getParsingStartDelimeter();
	}

	public String getParsingSeperationDelimeter() {
		return mTreeElement.getParsingSeperationDelimeter();
	}

	public String getParsingEndDelimeter() {
		return mTreeElement.getParsingEndDelimeter();
	}

	public String getParsingDestinations() {
		return mTreeElement.getParsingDestinations();
	}

	public int getNumberOfLines() {
		return mTreeElement.getNumberOfLines();
	}

	/**
	 * The literal Date_Created is returned as is; any other trending date setting is parsed as
	 * XPath, and only a plain path expression yields a name, that of the template node it points
	 * to. Other expression types and syntax errors give an empty string.
	 */
	public String getTrendingDateDataName() {
		String dataPath = "";
		try {
			if (mTreeElement.getTrendingDate() != null && mTreeElement.getTrendingDate().equals("Date_Created")) {
				dataPath = "Date_Created";
			} else {
				XPathConditional valueCond = new XPathConditional(mTreeElement.getTrendingDate());
				if (valueCond.getExpr() instanceof XPathPathExpr) {
					XPathPathExpr pathexpr = (XPathPathExpr) valueCond.getExpr();
					dataPath = form.getInstance().getTemplatePath(pathexpr.getReference()).getName();
				}
			}
		} catch (XPathSyntaxException e) {
			e.printStackTrace();
		}
		System.out.println("getTrendingDateDataName: " + dataPath);
		return dataPath;
	}

	/**
	 * 
	 * @return for time the time format, for date-time the date-time format, else "MM/dd/yyyy"
	 */
	public String getTrendingDateFormat() {
		// Date_Created, non-path expressions and parse errors keep the MM/dd/yyyy default; a path
		// to a time or date-time template node picks the 24-hour or 12-hour variant from that
		// node's military-time flag, and any other data type keeps the date pattern.
		String datePath = "MM/dd/yyyy";
		try {
			if (mTreeElement.getTrendingDate() != null && mTreeElement.getTrendingDate().equals("Date_Created")) {
				// the creation date keeps the default date format
			} else {
				XPathConditional valueCond = new XPathConditional(mTreeElement.getTrendingDate());
				if (valueCond.getExpr() instanceof XPathPathExpr) {
					XPathPathExpr pathexpr = (XPathPathExpr) valueCond.getExpr();
					TreeElement node = form.getInstance().getTemplatePath(pathexpr.getReference());
					int dataType = node.dataType;
					switch (dataType) {
						case Constants.DATATYPE_TIME:
							if (node.isMilitaryTime()) {
								datePath = DateUtils.TIME_FORMAT_24H;
							} else {
								datePath = DateUtils.TIME_FORMAT_12H;
							}
							break;
						case Constants.DATATYPE_DATE_TIME:
							if (node.isMilitaryTime()) {
								datePath = DateUtils.DATE_TIME_FORMAT_24H;
							} else {
								datePath = DateUtils.DATE_TIME_FORMAT_12H;
							}
							break;
						default:
							datePath = "MM/dd/yyyy";
					   }
				}
			}
		} catch (XPathSyntaxException e) {
			e.printStackTrace();
		}
		Log.d(TAG, mTreeElement.getTrendingDate() + ":" + datePath);
		return datePath;
	}

	/**
	 * Evaluates the trending date expression for this question and formats the result according to
	 * the data type of the node it points to. Date_Created, non-date results, non-path expressions
	 * and data types other than date, time and date-time all give an empty string.
	 */
	public String getTrendingDateValue() {
		String dataPath = "";
		//reference to this widget
		TreeReference ref = form.getChildInstanceRef(index);
		// The expression is taken from the template node for this index, whereas the Date_Created
		// test reads mTreeElement.
		TreeElement parent = form.getInstance().getTemplatePath(ref);
		try {
			if (mTreeElement.getTrendingDate() != null && mTreeElement.getTrendingDate().equals("Date_Created")) {
				System.out.println("getTrendingDateValue not get value due to Date_Created");
			} else {
				XPathConditional valueCond = new XPathConditional(parent.getTrendingDate());
				// Relative paths resolve against this question's reference, and evaluation runs in
				// constraint mode with an empty string as the candidate value.
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = new StringData("");
				Object obj = valueCond.evalRaw(form.getInstance(), ec);
				System.out.println("getTrendingDateValue value: " + (obj != null ?
						obj.getClass() :
						"null"));
				if (obj instanceof Date && valueCond.getExpr() instanceof XPathPathExpr) {
					XPathPathExpr pathexpr = (XPathPathExpr) valueCond.getExpr();
					TreeReference ref1 = pathexpr.getReference();
					ref1 = ref1.contextualize(ec.getContextRef());
					TreeElement node = form.getInstance().resolveReference(ref1);
					System.out.println("getTrendingDateValue node.dataType: " + node.dataType);
					// Formatting to one fixed pattern and splitting at its single space yields the
					// date half and the time half, such as 14:07:09 as the second part, so each
					// data type can take its own portion.
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
					String[] arr = sdf.format((Date) obj).split(" ");
					// 4: date, 5: time, 6: date-time
					switch (node.dataType) {
						case Constants.DATATYPE_DATE:
							dataPath = arr[0];
							break;
						case Constants.DATATYPE_TIME:
							dataPath = arr[1];
							break;
						case Constants.DATATYPE_DATE_TIME:
							dataPath = arr[0] + " " + arr[1];
							break;
					   }
				}
			}
		} catch (XPathSyntaxException e) {
			e.printStackTrace();
		}
		System.out.println("getTrendingDateValue ret: " + dataPath);
		return dataPath;
	}

	/**
	 * Same name resolution as getTrendingDateDataName for the key field filter, without the
	 * Date_Created special case; non-path expressions and syntax errors give an empty string.
	 */
	public String getKeyFieldFilterDataName() {
		String dataPath = "";
		try {
			XPathConditional valueCond = new XPathConditional(mTreeElement.getKeyFieldFilter());
			if (valueCond.getExpr() instanceof XPathPathExpr) {
				XPathPathExpr pathexpr = (XPathPathExpr) valueCond.getExpr();
				dataPath = form.getInstance().getTemplatePath(pathexpr.getReference()).getName();
			}
		} catch (XPathSyntaxException e) {
			e.printStackTrace();
		}
		System.out.println("getTrendingDateDataName: " + dataPath);
		return dataPath;
	}

	/**
	 * Evaluates the key field filter relative to this question and renders the result as text:
	 * dates split as in getTrendingDateValue, with every data type other than date or time getting
	 * both halves, and other values go through numeric normalization. A null result gives an empty
	 * string.
	 */
	public String getKeyFieldFilterValue() {
		String dataPath = "";
		//reference to this widget
		TreeReference ref = form.getChildInstanceRef(index);
		TreeElement parent = form.getInstance().getTemplatePath(ref);
		try {
			XPathConditional valueCond = new XPathConditional(parent.getKeyFieldFilter());
			EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
			ec.isConstraint = true;
			ec.candidateValue = new StringData("");
			Object obj = valueCond.evalRaw(form.getInstance(), ec);
			System.out.println("getKeyFieldFilterValue value: " + (obj != null ?
					obj.getClass() :
					"null"));
			if (obj != null) {
				// The cast assumes the filter is a path expression; another expression type with a
				// non-null result throws ClassCastException, which the XPathSyntaxException
				// handler does not catch.
				XPathPathExpr pathexpr = (XPathPathExpr) valueCond.getExpr();
				TreeReference ref1 = pathexpr.getReference();
				ref1 = ref1.contextualize(ec.getContextRef());
				TreeElement node = form.getInstance().resolveReference(ref1);
				System.out.println("getKeyFieldFilterValue node.dataType: " + node.dataType);
				if (obj instanceof Date) {
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
					String[] arr = sdf.format((Date) obj).split(" ");
					// 4: date, 5: time, anything else: date and time
					switch (node.dataType) {
						case Constants.DATATYPE_DATE:
							dataPath = arr[0];
							break;
						case Constants.DATATYPE_TIME:
							dataPath = arr[1];
							break;
						default:
							dataPath = arr[0] + " " + arr[1];
					   }
				} else {
					dataPath = obj.toString().trim();
					try {
						// Numeric text is normalized by BigDecimal: 12.50 becomes 12.5, 3.0
						// becomes 3, and toPlainString keeps 100 from turning into 1E+2 after
						// trailing zeros are stripped. Non-numeric text keeps its trimmed form
						// once the NumberFormatException is caught.
						dataPath = new BigDecimal(dataPath).stripTrailingZeros().toPlainString();
						if (dataPath.endsWith(".0")) {
							dataPath = dataPath.replace(".0", "");
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (XPathSyntaxException e) {
			e.printStackTrace();
		}
		System.out.println("getKeyFieldFilterValue ret: " + dataPath);
		return dataPath;
	}

	/**
	 * Decides whether this question may be skipped, using the skip condition of the template node
	 * for this index; no condition means not skippable. The condition is evaluated with the node's
	 * current value as the candidate.
	 */
	public boolean isSkipable() {
		TreeReference ref = form.getChildInstanceRef(index);
		TreeElement parent = form.getInstance().getTemplatePath(ref);
		String skipCond = parent.getSkipCond();
		System.out.println("isSkipable skipCond: " + skipCond);
		boolean ret = false;
		if (skipCond != null && !skipCond.equals("")) {
			try {
				TreeElement contextNode1 = form.getInstance().resolveReference(index.getReference());
				// The rewrite is textual: every occurrence of the characters if( becomes ifSkip(,
				// including inside any function name that ends in those characters.
				skipCond = skipCond.replace("if(", "ifSkip(");
				XPathConditional valueCond = new XPathConditional(skipCond);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = contextNode1.getValue();
				// When the rewritten expression uses if or ifSkip, its raw result is taken as a
				// path, and the question is skippable exactly when the node at that path, resolved
				// relative to this question, is relevant. An empty or non-string result, or a path
				// resolving to nothing, leaves false. Otherwise the condition is evaluated as a
				// boolean, with null counting as false.
				if (XPathExpression.findFunction(valueCond.getExpr(), new String[]{"if", "ifSkip"})) {
					Object obj = valueCond.evalRaw(form.getInstance(), ec);
					System.out.println("isSkipable value: " + obj);
					if (obj instanceof String && !((String) obj).equals("")) {
						XPathPathExpr pathexpr = XPathReference.getPathExpr((String) obj);
						TreeReference ref1 = pathexpr.getReference();
						ref1 = ref1.contextualize(index.getReference());
						TreeElement contextNode = form.getInstance().resolveReference(ref1);
						if (contextNode != null) {
							System.out.println("isSkipable ifSkip triggerNode.relevant: " + (contextNode != null ? contextNode.isRelevant() : null));
							ret = contextNode.isRelevant();
						}
					}
				} else {
					Boolean obj = valueCond.eval(form.getInstance(), ec);
					System.out.println("isSkipable value: " + obj);
					ret = ((obj != null) && obj.booleanValue());
				}
				// If the trigger path resolves to no node, ret stays true.
				if ((ret == true) && !"".equals(contextNode1.getAutoStampTriggerPath())) {
					// only skippable while the auto-stamp trigger node is relevant
					XPathPathExpr pathexpr = XPathReference.getPathExpr(contextNode1.getAutoStampTriggerPath());
					TreeReference ref1 = pathexpr.getReference();
					ref1 = ref1.contextualize(index.getReference());
					TreeElement contextNode = form.getInstance().resolveReference(ref1);
					if (contextNode != null) {
						System.out.println("isSkipable triggerNode.relevant: " + (contextNode != null ? contextNode.isRelevant() : null));
						ret = contextNode.isRelevant();
					}
				}
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}
		System.out.println("isSkipable ret: " + ret);
		return ret;
	}

	/**
	 * Evaluates the skip condition with the same if-to-ifSkip rewrite as isSkipable and returns
	 * the target it yields. A path is cut to its last segment, so /data/group/q7 gives q7, while
	 * results containing End Of Group or End Of Form are returned whole. Non-string or empty
	 * results and syntax errors give an empty string.
	 */
	public String getJumpToIfDataName() {
		TreeReference ref = form.getChildInstanceRef(index);
		TreeElement parent = form.getInstance().getTemplatePath(ref);
		String skipCond = parent.getSkipCond();
		String dataPath = "";
		if (skipCond != null && !skipCond.equals("")) {
			try {
				TreeElement contextNode1 = form.getInstance().resolveReference(index.getReference());
				skipCond = skipCond.replace("if(", "ifSkip(");
				XPathConditional valueCond = new XPathConditional(skipCond);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = contextNode1.getValue();
				Object obj = valueCond.evalRaw(form.getInstance(), ec);
				System.out.println("getJumpToIfDataName value: " + obj);
				if (obj instanceof String && !((String) obj).equals("")) {
					dataPath = (String) obj;
					if (!dataPath.contains("End Of Group") && !dataPath.contains("End Of Form")) {
						dataPath = dataPath.substring(dataPath.lastIndexOf("/") + 1);
					}
				}
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}
		System.out.println("getJumpToIfDataName ret: " + dataPath);
		return dataPath;
	}

	/**
	 * Checks the unrewritten condition for an if function without evaluating it; an empty
	 * condition or a syntax error gives false.
	 */
	public boolean isJumpToIf() {
		TreeReference ref = form.getChildInstanceRef(index);
		TreeElement parent = form.getInstance().getTemplatePath(ref);
		String skipCond = parent.getSkipCond();
		System.out.println("isJumpToIf skipCond: " + skipCond);
		boolean ret = false;
		if (skipCond != null && !skipCond.equals("")) {
			try {
				XPathConditional valueCond = new XPathConditional(skipCond);
				ret = XPathExpression.findFunction(valueCond.getExpr(), new String[]{"if"});
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}
		System.out.println("isJumpToIf ret: " + ret);
		return ret;
	}

	/**
	 * Evaluates cond as a boolean in constraint mode with this node's current value as candidate.
	 * A null or false result, an empty or null cond, or any exception, including a failed cast,
	 * all give false.
	 */
	public boolean checkCondition(String cond) {
		boolean ret = false;
		System.out.println("checkCondition skipCond: " + cond);
		if (cond != null && !cond.equals("")) {
			try {
				TreeElement contextNode1 = form.getInstance().resolveReference(index.getReference());
				XPathConditional valueCond = new XPathConditional(cond);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = contextNode1.getValue();
				Boolean obj = (Boolean) valueCond.eval(form.getInstance(), ec);
				System.out.println("checkCondition value: " + obj);
				ret = obj != null && obj.booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("checkCondition ret: " + ret);
		return ret;
	}

	/**
	 * Evaluates the replacement repeat header expression relative to this question and returns its
	 * string form; a null result or any exception is caught and leaves an empty string.
	 */
	public String getRepeatHeader() {
		String header = mTreeElement.getReplaceRepeatHeader();
		System.out.println("getRepeatHeader : " + header);
		String ret = "";
		if (header != null && !header.equals("")) {
			try {
				XPathConditional valueCond = new XPathConditional(header);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = new StringData("");
				Object obj = valueCond.evalRaw(form.getInstance(), ec);
				System.out.println("getRepeatHeader value: " + obj);
				ret = obj.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("getRepeatHeader ret: " + ret);
		return ret;
	}

	public int getCalType() {
		return mTreeElement.getCalcType();
	}

	/**
	 * The action parameter, with double quotes removed, must split on semicolons into at least two
	 * parts or null is returned; only the first part is evaluated, and its raw result is cast to
	 * Object[]. With no action parameter the expression stays empty and null is returned.
	 */
	public Object[] getFlintIn() {
		String flintInCondStr = "";
		if (getActionParam() != null) {
			String[] strArr = getActionParam().replace("\"", "").split(";");
			if (strArr.length < 2) {
				System.out.println("getFlintIn exit due to invalid param: " + getActionParam());
				return null;
			}
			flintInCondStr = strArr[0];
		}
		System.out.println("getFlintIn flintInCondStr: " + flintInCondStr);
		Object[] ret = null;
		if (flintInCondStr != null && !flintInCondStr.equals("")) {
			try {
				TreeElement contextNode1 = form.getInstance().resolveReference(index.getReference());
				XPathConditional valueCond = new XPathConditional(flintInCondStr);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = contextNode1.getValue();
				Object obj = valueCond.evalRaw(form.getInstance(), ec);
				// A raw result that is neither null nor an Object[] throws ClassCastException,
				// which the syntax-error handler does not catch.
				Object[] arrObj = (Object[]) obj;
				ret = arrObj;
				System.out.println("flintInCondStr ret: " + ret);
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}
		System.out.println("getFlintIn ret: " + ret);
		return ret;
	}

	public Object[] getFlintIn2() {
		String flintInCondStr = "";
		if (getActionParam() != null) {
			String[] strArr = getActionParam().replace("\"", "").split(";");
			if (strArr.length < 2) {
				System.out.println("getFlintIn2 exit due to invalid param: " + getActionParam());
				return null;
			}
			// Same as getFlintIn except that each flintIn in the first part is renamed to flintIn2
			// before evaluation, so flintIn(x) becomes flintIn2(x).
			flintInCondStr = strArr[0].replaceAll("flintIn", "flintIn2");
		}
		System.out.println("getFlintIn2 flintInCondStr: " + flintInCondStr);
		Object[] ret = null;
		if (flintInCondStr != null && !flintInCondStr.equals("")) {
			try {
				TreeElement contextNode1 = form.getInstance().resolveReference(index.getReference());
				XPathConditional valueCond = new XPathConditional(flintInCondStr);
				EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
				ec.isConstraint = true;
				ec.candidateValue = contextNode1.getValue();
				Object obj = valueCond.evalRaw(form.getInstance(), ec);
				Object[] arrObj = (Object[]) obj;
				ret = arrObj;
				System.out.println("flintInCondStr ret: " + ret);
			} catch (XPathSyntaxException e) {
				e.printStackTrace();
			}
		}
		System.out.println("getFlintIn2 ret: " + ret);
		return ret;
	}

	/**
	 * Label shading is a pipe-separated string: part 0 is the shading number, then heading, text
	 * and lines colors. For 2|#112233||#445566 this returns 2, the blank text color falls back to
	 * its resource and the other parts parse. A non-numeric part 0 throws NumberFormatException.
	 */
	public int getLabelShading() {
		String labelShading = mTreeElement.getLabelShading();
		if (labelShading != null && !labelShading.equals("")) {
			String[] data = labelShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 0) {
					String val = data[0];
					if (val != null && !val.trim().equals("")) {
						return Integer.parseInt(val);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Part 1 of the label shading string, parsed by Color.parseColor, which throws
	 * IllegalArgumentException on malformed text; a missing or blank part falls back to the
	 * heading color resource.
	 */
	public int getLabelHeadingColor(Context context) {
		String labelShading = mTreeElement.getLabelShading();
		if (labelShading != null && !labelShading.equals("")) {
			String[] data = labelShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 1) {
					String val = data[1];
					if (val != null && !val.trim().equals("")) {
						return Color.parseColor(val);
					}
				}
			}
		}
		return context.getResources().getColor(R.color.shading_label_heading_color);
	}

	/**
	 * Part 2 of the label shading string, falling back to the text color resource when missing or
	 * blank.
	 */
	public int getLabelTextColor(Context context) {
		String labelShading = mTreeElement.getLabelShading();
		if (labelShading != null && !labelShading.equals("")) {
			String[] data = labelShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 2) {
					String val = data[2];
					if (val != null && !val.trim().equals("")) {
						return Color.parseColor(val);
					}
				}
			}
		}
		return context.getResources().getColor(R.color.shading_label_text_color);
	}

	/**
	 * Part 3 of the label shading string, falling back to the lines color resource when missing or
	 * blank.
	 */
	public int getLabelLinesColor(Context context) {
		String labelShading = mTreeElement.getLabelShading();
		if (labelShading != null && !labelShading.equals("")) {
			String[] data = labelShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 3) {
					String val = data[3];
					if (val != null && !val.trim().equals("")) {
						return Color.parseColor(val);
					}
				}
			}
		}
		return context.getResources().getColor(R.color.shading_label_lines_color);
	}

	/**
	 * Empty string when there is no form; the color helpers pass this key to CustomLayoutUtils for
	 * form-level settings.
	 */
	public String getFormKey() {
		return (form != null ? form.getFormKey() : "");
	}

	public boolean isSearchWildCard() {
		return mTreeElement.isSearchWildCard();
	}

	/**
	 * GPS settings form a pipe-separated string: parts 0 to 3 are show flags for longitude,
	 * latitude, accuracy and altitude, part 4 the maximum error and part 5 the seconds value. A
	 * flag is on only for TRUE in any case, so true|false|TRUE||25|10 shows longitude and accuracy
	 * only.
	 */
	public boolean isShowLongitude() {
		String gpsSetting = mTreeElement.getGpsSetting();
		if (gpsSetting != null && !gpsSetting.equals("")) {
			String[] data = gpsSetting.toString().split("\\|");
			if (data != null) {
				if (data.length > 0) {
					String val = data[0];
					if (val != null && val.equalsIgnoreCase("TRUE")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isShowLatitude() {
		String gpsSetting = mTreeElement.getGpsSetting();
		if (gpsSetting != null && !gpsSetting.equals("")) {
			String[] data = gpsSetting.toString().split("\\|");
			if (data != null) {
				if (data.length > 1) {
					String val = data[1];
					if (val != null && val.equalsIgnoreCase("TRUE")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isShowAccuracy() {
		String gpsSetting = mTreeElement.getGpsSetting();
		if (gpsSetting != null && !gpsSetting.equals("")) {
			String[] data = gpsSetting.toString().split("\\|");
			if (data != null) {
				if (data.length > 2) {
					String val = data[2];
					if (val != null && val.equalsIgnoreCase("TRUE")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isShowAltitude() {
		String gpsSetting = mTreeElement.getGpsSetting();
		if (gpsSetting != null && !gpsSetting.equals("")) {
			String[] data = gpsSetting.toString().split("\\|");
			if (data != null) {
				if (data.length > 3) {
					String val = data[3];
					if (val != null && val.equalsIgnoreCase("TRUE")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * With a setting string, part 4 is parsed as a double and a missing or blank part gives 100;
	 * without a setting string, a positive gpsMinError is used instead, else 100. So a four-part
	 * string yields 100 even when gpsMinError is 30.
	 */
	public double getGpsMaxError() {
		String gpsSetting = mTreeElement.getGpsSetting();
		if (gpsSetting != null && !gpsSetting.equals("")) {
			String[] data = gpsSetting.toString().split("\\|");
			if (data != null) {
				if (data.length > 4) {
					String val = data[4];
					if (val != null && !val.trim().equals("")) {
						return Double.parseDouble(val);
					}
				}
			}
		} else {
			if (getGPSMinError() > 0) return getGPSMinError();
		}
		return 100d;
	}

	/**
	 * Part 5 as an int, 5 when missing or blank; a non-numeric part throws NumberFormatException.
	 */
	public int getGpsSecondsPromtUser() {
		String gpsSetting = mTreeElement.getGpsSetting();
		if (gpsSetting != null && !gpsSetting.equals("")) {
			String[] data = gpsSetting.toString().split("\\|");
			if (data != null) {
				if (data.length > 5) {
					String val = data[5];
					if (val != null && !val.trim().equals("")) {
						return Integer.parseInt(val);
					}
				}
			}
		}
		return 5;
	}

	/**
	 * True when none of the four show flags is on, including when there is no setting string at
	 * all.
	 */
	public boolean isHideGpsInf() {
		return !isShowLatitude() && !isShowLongitude() && !isShowAccuracy() && !isShowAltitude();
	}

	public boolean isCheckForUpdates() {
		return mTreeElement.isCheckForUpdates();
	}

	public String getCustomShading() {
		return mTreeElement.getCustomShading();
	}

	/**
	 * Default shading means the question has no custom shading string at all; whether that string
	 * enables anything is checked separately by isCustomHeadingShading.
	 */
	public boolean isDefaultShading() {
		String customShading = getCustomShading();
		return !(customShading != null && !customShading.equals(""));
	}

	public boolean isCustomShading() {
		return !isDefaultShading();
	}

	/**
	 * Custom shading parts follow the CustomShading enum order; the ENABLE part counts only when
	 * it trims to TRUE in any case.
	 */
	public boolean isCustomHeadingShading() {
		String customShading = mTreeElement.getCustomShading();
		if (customShading != null && !customShading.equals("")) {
			String[] data = customShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 0) {
					String val = data[CustomShading.ENABLE.ordinal()];
					if (val != null && val.trim().toUpperCase().equals("TRUE")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Row shading parts follow the RowShading enum order; enabled only for TRUE after trimming, in
	 * any case.
	 */
	public boolean isRowShading() {
		String rowShading = mTreeElement.getRowShading();
		if (rowShading != null && !rowShading.equals("")) {
			String[] data = rowShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 0) {
					String val = data[RowShading.ENABLE.ordinal()];
					if (val != null && val.trim().toUpperCase().equals("TRUE")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 0 doubles as no color: it is returned when the part is missing or blank, and
	 * hasShadedRowColumnColor treats 0 as unset, so a parsed #00000000 also counts as unset there.
	 */
	public int getRowColor() {
		String rowShading = mTreeElement.getRowShading();
		if (rowShading != null && !rowShading.equals("")) {
			String[] data = rowShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 1) {
					String val = data[RowShading.ROW_COLOR.ordinal()];
					if (val != null && !val.trim().equals("")) {
						return Color.parseColor(val);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Part ROW_TEXT_COLOR of the row shading string, 0 when missing or blank.
	 */
	public int getRowTextColor() {
		String rowShading = mTreeElement.getRowShading();
		if (rowShading != null && !rowShading.equals("")) {
			String[] data = rowShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 2) {
					String val = data[RowShading.ROW_TEXT_COLOR.ordinal()];
					if (val != null && !val.trim().equals("")) {
						return Color.parseColor(val);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Needs at least four parts so that BORDER, index 3, exists; TRUE in any case after trimming
	 * turns it on.
	 */
	public boolean isBorderAroundHeading() {
		String customShading = mTreeElement.getCustomShading();
		if (customShading != null && !customShading.equals("")) {
			String[] data = customShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 3) {
					String val = data[CustomShading.BORDER.ordinal()];
					if (val != null && val.trim().toUpperCase().equals("TRUE")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Button shading parts follow the CustomButtonShading enum order; enabled only for TRUE after
	 * trimming, in any case.
	 */
	public boolean isCustomButtonShading() {
		String customButtonShading = mTreeElement.getCustomButtonShading();
		if (customButtonShading != null && !customButtonShading.equals("")) {
			String[] data = customButtonShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 0) {
					String val = data[CustomButtonShading.ENABLE.ordinal()];
					if (val != null && val.trim().toUpperCase().equals("TRUE")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 0 when the part is missing or blank; getHeadingColor passes that 0 through to its caller.
	 */
	public int getCustomHeadingColor() {
		String customShading = mTreeElement.getCustomShading();
		if (customShading != null && !customShading.equals("")) {
			String[] data = customShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 1) {
					String val = data[CustomShading.HEADING_COLOR.ordinal()];
					if (val != null && !val.trim().equals("")) {
						return Color.parseColor(val);
					}
				}
			}
		}
		return 0;
	}

	public int getCustomTextColor() {
		String customShading = mTreeElement.getCustomShading();
		if (customShading != null && !customShading.equals("")) {
			String[] data = customShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 2) {
					String val = data[CustomShading.TEXT_COLOR.ordinal()];
					if (val != null && !val.trim().equals("")) {
						return Color.parseColor(val);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * The active text color sits at index 4, so the string needs at least five parts;
	 * TRUE|#111111|#222222|FALSE|#333333 gives #333333, while shorter strings or a blank part
	 * return defaultColor.
	 */
	public int getCustomActiveTextColor(Context context, int defaultColor) {
		String customShading = mTreeElement.getCustomShading();
		if (customShading != null && !customShading.equals("")) {
			String[] data = customShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 2) {
					if (data.length > CustomShading.ACTIVE_TEXT_COLOR.ordinal()) {
						String val = data[CustomShading.ACTIVE_TEXT_COLOR.ordinal()];
						if (val != null && !val.trim().equals("")) {
							return Color.parseColor(val);
						}
					}
				}
			}
		}
		return defaultColor;
	}

	/**
	 * Fill color from part HEADING_COLOR of the button shading string, 0 when missing or blank.
	 */
	public int getCustomButtonColor() {
		String customButtonShading = mTreeElement.getCustomButtonShading();
		if (customButtonShading != null && !customButtonShading.equals("")) {
			String[] data = customButtonShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 1) {
					String val = data[CustomButtonShading.HEADING_COLOR.ordinal()];
					if (val != null && !val.trim().equals("")) {
						return Color.parseColor(val);
					}
				}
			}
		}
		return 0;
	}

	public int getCustomButtonTextColor() {
		String customButtonShading = mTreeElement.getCustomButtonShading();
		if (customButtonShading != null && !customButtonShading.equals("")) {
			String[] data = customButtonShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 2) {
					String val = data[CustomButtonShading.TEXT_COLOR.ordinal()];
					if (val != null && !val.trim().equals("")) {
						return Color.parseColor(val);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * The active text color needs four parts; otherwise, or when blank, the caller's default is
	 * kept.
	 */
	public int getCustomButtonActiveTextColor(int defaultColor) {
		String customButtonShading = mTreeElement.getCustomButtonShading();
		if (customButtonShading != null && !customButtonShading.equals("")) {
			String[] data = customButtonShading.toString().split("\\|");
			if (data != null) {
				if (data.length > 3) {
					String val = data[CustomButtonShading.ACTIVE_TEXT_COLOR.ordinal()];
					if (val != null && !val.trim().equals("")) {
						return Color.parseColor(val);
					}
				}
			}
		}
		return defaultColor;
	}

	/**
	 * Starts from the resource color and replaces it with the form-level value from
	 * CustomLayoutUtils; if that lookup throws, the resource color stays.
	 */
	public int getBorderAnswerColor(Context context) {
		int retColor = context.getResources().getColor(R.color.cell_border_selected_color);
		try {
			retColor = CustomLayoutUtils.getInstance().getBorderAnswerColor(context, getFormKey());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retColor;
	}

	public boolean isTurnOffOutline() {
		return mTreeElement.isTurnOffOutline();
	}

	public int getPrintColumns() {
		return mTreeElement.getPrintColumns();
	}

	/**
	 * numberOfCopy is an XPath expression evaluated relative to this question and converted to an
	 * int; results below 1 are raised to 1, and any exception returns 1. An expression evaluating
	 * to 0 gives 1, one evaluating to 3 gives 3.
	 */
	public int getPrintNumOfCopy() {
		String value = mTreeElement.mOptions.getValue("numberOfCopy");
		int ret = 1;
		try {
			XPathConditional valueCond = new XPathConditional(value);
			EvaluationContext ec = new EvaluationContext(form.exprEvalContext, index.getReference());
			Object thing = valueCond.evalRaw(form.getInstance(), ec);
			ret = XPathFuncExpr.toInt(thing).intValue();
			if (ret < 1) {
				System.out.println("getPrintNumOfCopy set ret=1 due to " + ret + "<1");
				ret = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		}
		System.out.println("getPrintNumOfCopy ret: " + ret);
		return ret;
	}

	public String getPrintType() {
		return mTreeElement.getPrintType();
	}

	public String getPaperLength() {
		return mTreeElement.getPaperLength();
	}

	public float getPrintImageScale() {
		return mTreeElement.getPrintImageScale();
	}

	public String getPrintPaperStyle() {
		return mTreeElement.getPrintPaperStyle();
	}

	public String getPrintMediaType() {
		return mTreeElement.getPrintMediaType();
	}

	public boolean isPrintShowColon() {
		return mTreeElement.isPrintShowColon();
	}

	public boolean isShowCaption() {
		return mTreeElement.isShowCaption();
	}

	public int getPrintFontSize() {
		return mTreeElement.getPrintFontSize();
	}

	public int getPrintFontSizeInPixel(String fontSize) {
		return mTreeElement.getPrintFontSizeInPixel(fontSize);
	}

	public boolean isCaseSensitiveCmp() {
		return mTreeElement.isCaseSensitiveCmp();
	}

	/**
	 * Question-level custom shading wins only when a custom string exists and its ENABLE part is
	 * TRUE; form-level shading applies only when the question has no custom string. A custom
	 * string with ENABLE off therefore skips both branches and leaves black, and an enabled string
	 * without a text color part yields 0.
	 */
	public int getTextColor(Context context) {
		int retColor = Color.BLACK;
		try {
			if (isCustomShading() && isCustomHeadingShading()) {
				retColor = getCustomTextColor();
			} else if (CustomLayoutUtils.getInstance().isShading(context, getFormKey()) && isDefaultShading()) {
				retColor = CustomLayoutUtils.getInstance().getTextColor(context, getFormKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retColor;
	}

	/**
	 * Same precedence as getTextColor, with defaultColor in place of black and also passed as the
	 * fallback to getCustomActiveTextColor.
	 */
	public int getActiveTextColor(Context context, int defaultColor) {
		int retColor = defaultColor;
		try {
			if (isCustomShading() && isCustomHeadingShading()) {
				retColor = getCustomActiveTextColor(context, defaultColor);
			} else if (CustomLayoutUtils.getInstance().isShading(context, getFormKey()) && isDefaultShading()) {
				retColor = CustomLayoutUtils.getInstance().getActiveTextColor(context, getFormKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retColor;
	}

	/**
	 * Same precedence as getTextColor with 0 as the fallback; a 0 result triggers a diagnostic log
	 * of every input, which calls CustomLayoutUtils again.
	 */
	public int getHeadingColor(Context context) {
		int retColor = 0;
		try {
			if (isCustomShading() && isCustomHeadingShading()) {
				retColor = getCustomHeadingColor();
			} else if (CustomLayoutUtils.getInstance().isShading(context, getFormKey()) && isDefaultShading()) {
				retColor = CustomLayoutUtils.getInstance().getHeadingColor(context, getFormKey());
			}
			if (retColor == 0) {
				Log.i("", "isCustomShading: " + isCustomShading() + ", isDefaultShading: " + isDefaultShading() + ", getCustomHeadingColor: " + getCustomHeadingColor() + ", getHeadingColor: " + CustomLayoutUtils.getInstance().getHeadingColor(context, getFormKey()) + ", isShading: " + CustomLayoutUtils.getInstance().isShading(context, getFormKey()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retColor;
	}

	/**
	 * Question row shading wins whenever it is enabled, even if a custom shading string is also
	 * set; form-level row shading applies only when there is no custom shading string. 0 means no
	 * row color.
	 */
	public int getRowColor(Context context) {
		int retColor = 0;
		try {
			if (isRowShading()) {
				retColor = getRowColor();
			} else if (CustomLayoutUtils.getInstance().isRowShading(context, getFormKey()) && isDefaultShading()) {
				retColor = CustomLayoutUtils.getInstance().getRowColor(context, getFormKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retColor;
	}

	/**
	 * Differs from getRowColor in what counts: question row shading needs a non-zero parsed color,
	 * while form-level row shading counts as present without checking its color.
	 */
	public boolean hasShadedRowColumnColor(Context context) {
		boolean rcs = false;
		try {
			if (isRowShading()) {
				rcs = getRowColor() != 0;
			} else if (CustomLayoutUtils.getInstance().isRowShading(context, getFormKey()) && isDefaultShading()) {
				rcs = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rcs;
	}

	/**
	 * Mirrors the branch conditions of getTextColor and getHeadingColor, so a caller can tell
	 * whether those return a shaded color.
	 */
	public boolean isShadedHeading(Context context) {
		return (CustomLayoutUtils.getInstance().isShading(context, getFormKey()) && isDefaultShading()) || (isCustomShading() && isCustomHeadingShading());
	}

	/**
	 * Mirrors the branch conditions of getRowColor.
	 */
	public boolean isShadedRow(Context context) {
		return (CustomLayoutUtils.getInstance().isRowShading(context, getFormKey()) && isDefaultShading()) || isRowShading();
	}

	/**
	 * Mirrors the conditions under which getShadedButtonDrawable and getShadedButtonTextColor
	 * replace their resource colors.
	 */
	public boolean isShadedButton(Context context) {
		return (CustomLayoutUtils.getInstance().isShadedButton(context, getFormKey()) && isDefaultShading()) || isCustomButtonShading();
	}

	/**
	 * A custom shading string decides by its BORDER part; otherwise the form-level setting
	 * applies, since isDefaultShading is the exact complement of isCustomShading. Exceptions give
	 * false.
	 */
	public boolean isBorderAroundHeading(Context context) {
		boolean rcs = false;
		try {
			if (isCustomShading()) {
				rcs = isBorderAroundHeading();
			} else if (isDefaultShading()) {
				rcs = CustomLayoutUtils.getInstance().isBorderAroundHeading(context, getFormKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rcs;
	}

	/**
	 * The node's remove-border flag is used only when a custom shading string exists; without one
	 * the form-level setting replaces it. If that lookup throws, the node-based value is kept.
	 */
	public boolean isBorderAroundAnswer(Context context) {
		boolean rcs = !mTreeElement.isRemoveBorderAnswer();
		try {
			if (isDefaultShading()) {
				rcs = CustomLayoutUtils.getInstance().isBorderAroundAnswer(context, getFormKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rcs;
	}

	/**
	 * Fill color precedence: enabled question button shading, then form-level button shading when
	 * there is no custom shading string, then the resource fill color. An enabled custom setting
	 * without a fill part gives 0.
	 */
	public Drawable getShadedButtonDrawable(Context context) {
		int clrButton = context.getResources().getColor(R.color.shading_button_fill_color);
		try {
			if (isCustomButtonShading()) {
				clrButton = getCustomButtonColor();
			} else if (CustomLayoutUtils.getInstance().isShadedButton(context, getFormKey()) && isDefaultShading()) {
				clrButton = CustomLayoutUtils.getInstance().getButtonShadedColor(context, getFormKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The pressed, disabled and enabled states get drawables.
		StateListDrawable sldPressed = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so pressed is listed first and
		// overrides the fill; enabled and disabled both get the fill color.
		sldPressed.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(context.getResources().getColor(R.color.shading_button_pressed_color)));
		sldPressed.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(clrButton));
		sldPressed.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(clrButton));
		return sldPressed;
	}

	/**
	 * Same precedence as getShadedButtonDrawable, choosing the normal and active text colors; a
	 * question-level active color falls back to the resource selected color.
	 */
	public ColorStateList getShadedButtonTextColor(Context context) {
		int clrPrefixSelectedText = context.getResources().getColor(R.color.shading_enabled_text_color), textActive = context.getResources().getColor(R.color.shading_selected_text_color);
		try {
			if (isCustomButtonShading()) {
				clrPrefixSelectedText = getCustomButtonTextColor();
				textActive = getCustomButtonActiveTextColor(textActive);
			} else if (CustomLayoutUtils.getInstance().isShadedButton(context, getFormKey()) && isDefaultShading()) {
				clrPrefixSelectedText = CustomLayoutUtils.getInstance().getButtonEnableTextColor(context, getFormKey());
				textActive = CustomLayoutUtils.getInstance().getButtonActiveTextColor(context, getFormKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int[] colors = new int[]{textActive, context.getResources().getColor(R.color.shading_disable_text_color), clrPrefixSelectedText};
		// ColorStateList takes the first matching state set, so selected-and-enabled comes before
		// plain enabled: a selected enabled button shows the active color, a disabled one the
		// disabled color whatever its selection, and any other enabled one the normal color.
		int[][] states = new int[][]{new int[]{android.R.attr.state_selected, android.R.attr.state_enabled}, new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}};
		ColorStateList myList = new ColorStateList(states, colors);
		return myList;
	}

	/**
	 * Base color comes from getTextColor. When shaded, a selected state is listed first and wins
	 * over enabled; unshaded lists only disabled and enabled.
	 */
	public ColorStateList getHeadingTextColor(Context context, boolean shaded) {
		int clrPrefixSelectedText = getTextColor(context);
		if (shaded) {
			int[] colors = new int[]{context.getResources().getColor(R.color.shading_selected_text_color),
					context.getResources().getColor(R.color.shading_disable_text_color), clrPrefixSelectedText};
			int[][] states = new int[][]{new int[]{android.R.attr.state_selected},
					new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}};
			ColorStateList myList = new ColorStateList(states, colors);
			return myList;
		} else {
			int[] colors = new int[]{context.getResources().getColor(R.color.shading_disable_text_color), clrPrefixSelectedText};
			int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}};
			ColorStateList myList = new ColorStateList(states, colors);
			return myList;
		}
	}

	/**
	 * Row text color follows the precedence of getRowColor, defaulting to black. Unshaded,
	 * disabled and enabled share that one color; shaded puts the selected and disabled resource
	 * colors ahead of it.
	 */
	public ColorStateList getRowTextColor(Context context, boolean shaded) {
		int rowTextColor = Color.BLACK;
		if (isRowShading()) {
			rowTextColor = getRowTextColor();
		} else if (CustomLayoutUtils.getInstance().isRowShading(context, getFormKey()) && isDefaultShading()) {
			rowTextColor = CustomLayoutUtils.getInstance().getRowTextColor(context, getFormKey());
		}
		if (shaded) {
			int[] tintColors = new int[]{context.getResources().getColor(R.color.shading_selected_text_color),
					context.getResources().getColor(R.color.shading_disable_text_color), rowTextColor};
			int[][] tintStates = new int[][]{new int[]{android.R.attr.state_selected},
					new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}};
			ColorStateList myList = new ColorStateList(tintStates, tintColors);
			return myList;
		} else {
			int[] tintColors = new int[]{rowTextColor, rowTextColor};
			int[][] tintStates = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}};
			ColorStateList myList = new ColorStateList(tintStates, tintColors);
			return myList;
		}
	}

	public String getCustomButtonShading() {
		return mTreeElement.getCustomButtonShading();
	}

	public boolean isIgnoreRequiredForward() {
		return mTreeElement.isIgnoreRequiredForward();
	}

	/**
	 * Calling equalsIgnoreCase on the literal keeps a null choose-one type false instead of
	 * throwing.
	 */
	public boolean isAcrossSelects() {
		return "across".equalsIgnoreCase(mTreeElement.getChooseOneType());
	}

	public boolean isAllowEdit() {
		return mTreeElement.isAllowEdit();
	}

	public boolean isIgnoreAcross() {
		return mTreeElement.isIgnoreAcross();
	}

	public double getAcrossScreenSize() {
		return mTreeElement.getAcrossScreenSize();
	}

	public boolean isKeyBoardFirst() {
		return mTreeElement.isKeyBoardFirst();
	}

	public double getKeyBoardFirstScreenSize() {
		return mTreeElement.getKeyBoardFirstScreenSize();
	}

	/**
	 * The localizer is asked only when an advanced format ID exists; otherwise, and on any lookup
	 * failure, the plain advanced format from the question definition is used.
	 */
	public String getDisplayFormat() {
		String displayFormat = "";
		try {
			if (((QuestionDef) element).getAdvancedFormatID() != null) {
				displayFormat = localizer().getLocalizedText(((QuestionDef) element).getAdvancedFormatID());
			} else {
				displayFormat = ((QuestionDef) element).getAdvancedFormat();
			}
		} catch (NoLocalizedTextException nlte) {
			displayFormat = ((QuestionDef) element).getAdvancedFormat();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamText())");
			displayFormat = ((QuestionDef) element).getAdvancedFormat();
		} catch (Exception e) {
			e.printStackTrace();
			displayFormat = ((QuestionDef) element).getAdvancedFormat();
		}
		// Longer tokens are replaced first, so DDDD becomes EEEE rather than EEE followed by D;
		// dddd, MM/dd turns into EEEE, MM/dd, and two-letter dd or DD stay as they are.
		if (displayFormat != null) {
			// day-of-week tokens are converted to SimpleDateFormat's
			displayFormat = displayFormat.replace("DDDD", "EEEE")
					.replace("DDD", "EEE")
					.replace("dddd", "EEEE")
					.replace("ddd", "EEE");
		}
		System.err.println("displayFormat " + displayFormat);
		return displayFormat;
	}

	public boolean isPOD() {
		return mTreeElement.isPOD();
	}

	public boolean hasJustification() {
		return mTreeElement.hasJustification();
	}

	public int getCaptionJustification() {
		return mTreeElement.getCaptionJustification();
	}

	public int getHintJustification() {
		return mTreeElement.getHintJustification();
	}

	public int getAnswerJustification() {
		return mTreeElement.getAnswerJustification();
	}

	public String getSortType() {
		return mTreeElement.getSortType();
	}

	public boolean isImgFitToScreen() {
		return mTreeElement.isImgFitToScreen();
	}

	public boolean isShowNowBtn() {
		return mTreeElement.isShowNowBtn();
	}

	public boolean isShowSeconds() {
		return mTreeElement.isShowSeconds();
	}

	/**
	 * Under default shading the form-level answer text color replaces the node's, even when the
	 * form value is empty; the result counts only if non-blank.
	 */
	public boolean hasAnswerTextColor(Context context) {
		String retColor = mTreeElement.getAnswerTextColor();
		try {
			if (isDefaultShading()) {
				retColor = CustomLayoutUtils.getInstance().getAnswerTextColor(context, getFormKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retColor != null && !retColor.trim().equals("");
	}

	/**
	 * Applies the chosen color to both disabled and enabled states; a malformed color string is
	 * caught and logged, and the caller's default is returned.
	 */
	public ColorStateList getAnswerTextColor(Context context, ColorStateList defaultColor) {
		ColorStateList mColorStates = defaultColor;
		String retColor = mTreeElement.getAnswerTextColor();
		try {
			if (isDefaultShading()) {
				retColor = CustomLayoutUtils.getInstance().getAnswerTextColor(context, getFormKey());
			}
			if (retColor != null && !retColor.trim().equals("")) {
				int color = Color.parseColor(retColor);
				int[] tintColors = new int[]{color, color};
				int[][] tintStates = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}};
				mColorStates = new ColorStateList(tintStates, tintColors);
			}
			return mColorStates;
		} catch (Exception e) {
			Log.e(TAG, "getAnswerTextColor val:" + retColor);
			e.printStackTrace();
		}
		return mColorStates;
	}

	/**
	 * Same source choice as hasAnswerTextColor, for the answer background color.
	 */
	public boolean hasAnswerBGColor(Context context) {
		String retColor = mTreeElement.getAnswerBGColor();
		try {
			if (isDefaultShading()) {
				retColor = CustomLayoutUtils.getInstance().getAnswerBGTextColor(context, getFormKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retColor != null && !retColor.trim().equals("");
	}

	/**
	 * Returns the parsed background color, or defaultColor when the chosen string is blank or
	 * fails to parse.
	 */
	public int getAnswerBGColor(Context context, int defaultColor) {
		int mColor = defaultColor;
		String retColor = mTreeElement.getAnswerBGColor();
		try {
			if (isDefaultShading()) {
				retColor = CustomLayoutUtils.getInstance().getAnswerBGTextColor(context, getFormKey());
			}
			if (retColor != null && !retColor.trim().equals("")) {
				mColor = Color.parseColor(retColor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mColor;
	}

	public int getMinuteInterval() {
		return mTreeElement.getMinuteInterval();
	}

	public boolean isShowCoordinatesAsDecimal() {
		return mTreeElement.isShowCoordinatesAsDecimal();
	}

	public float getAdjustWidthNormal() {
		return mTreeElement.getAdjustWidthNormal();
	}

	public boolean isPercent() {
		return mTreeElement.isPercent();
	}

	public boolean isSocialFormat() {
		return mTreeElement.isSocialFormat();
	}

	public boolean isPhoneFormat() {
		return mTreeElement.isPhoneFormat();
	}

	public boolean isHideCompanyLogo() {
		return mTreeElement.isHideCompanyLogo();
	}

	public int getPhoneFormat() {
		return mTreeElement.getPhoneFormat();
	}

	public boolean isAllowUncheck() {
		return mTreeElement.isAllowUncheck();
	}

	public boolean isShowAdvancedToolbar() {
		return mTreeElement.isShowAdvancedToolbar();
	}

	public boolean isFaxWidget() {
		return mTreeElement.isFaxWidget();
	}

	public boolean isAutoAddNewRow() {
		return mTreeElement.isAutoAddNewRow();
	}

	public int getNegativeNumberFormat() {
		return mTreeElement.getNegativeNumberFormat();
	}

	public boolean isLockNumericKeyboard() {
		return mTreeElement.isLockNumericKeyboard();
	}

	public boolean isGrayCaptionText() {
		return mTreeElement.isGrayCaption();
	}

	public boolean isAllowManualEntry() {
		return mTreeElement.isAllowManualEntry();
	}

	public boolean isDisplayCCIcon() {
		return mTreeElement.isDisplayCCIcon();
	}

	/**
	 * Only children of a plain table, neither score nor JLL grid, with a non-empty text size get
	 * an offset: small gives -0.25, large +0.25, any other value 0.
	 */
	public float getTableTextSize() {
		if (mTreeElement.getParent() != null
				&& mTreeElement.getParent().dataType == Constants.DATATYPE_TABLE
				&& !mTreeElement.getParent().isScoreTable()
				&& !mTreeElement.getParent().isJLLGridTable()
				&& mTreeElement.getParent().getTextSize() != null
				&& !mTreeElement.getParent().getTextSize().equals("")) {
			if (mTreeElement.getParent().getTextSize().equals("small")) {
				return -0.25f;
			} else if (mTreeElement.getParent().getTextSize().equals("large")) {
				return 0.25f;
			} else {
				return 0;
			}
		}
		return 0;
	}

	public boolean isRequiredCond() {
		return mTreeElement.isRelevantCondition();
	}

	/**
	 * Requires the relevant-condition flag and the substring and required within the condition
	 * text; the test is a plain substring search.
	 */
	public boolean isTemplateRequired() {
		return mTreeElement.isRelevantCondition() && mTreeElement.getRelevantCondition().contains("and required");
	}

	public boolean isUseActionButton() {
		return mTreeElement.isUseActionButton();
	}

	public boolean isGeoAdvanced() {
		return mTreeElement.isGeoAdvanced();
	}

	/**
	 * Auto-run needs both the advanced geo setting and autoStamp; the result is logged on each
	 * call.
	 */
	public boolean isGeoAutoRun() {
		boolean ret = isGeoAdvanced() && mTreeElement.autoStamp;
		Log.i(TAG, "isGeoAutoRun " + ret);
		return ret;
	}

	public int getMaxLen() {
		return mTreeElement.getMaxLen();
	}

	public boolean isUpperCaseLock() {
		return mTreeElement.isUpperCaseLock();
	}

	public boolean isShowSymbols() {
		return mTreeElement.isShowSymbols();
	}

	public boolean cannotExceedMaximum() {
		return mTreeElement.cannotExceedMaximum();
	}

	public BigDecimal getMaxNum() {
		return mTreeElement.getMaxNum();
	}

	public BigDecimal getMinNum() {
		return mTreeElement.getMinNum();
	}

	public boolean isAllowSketch() {
		return mTreeElement.isAllowSketch();
	}

	/**
	 * Same localized-then-fallback lookup as getHelpText, for the custom error message.
	 */
	public String getCustomErrorMessage() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getCustomErrorMessageID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getCustomErrorMessage();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getCustomErrorMessageID())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isAutoStartSketch() {
		return mTreeElement.isAutoStartSketch();
	}

	public String getCounterType() {
		return mTreeElement.getCounterType();
	}

	public int getCounterStars() {
		return mTreeElement.getCounterStars();
	}

	public boolean isCounterFitImageToScreen() {
		return mTreeElement.isCounterFitImageToScreen();
	}

	public int getSliderStart() {
		return mTreeElement.getSliderStart();
	}

	public int getSliderEnd() {
		return mTreeElement.getSliderEnd();
	}

	public boolean isHideKeyboard() {
		return mTreeElement.isHideKeyboard();
	}

	public boolean isEncrypt() {
		return mTreeElement.isEncrypt();
	}

	public boolean isShowIncompletedNoneReviewStatusForms() {
		return mTreeElement.isShowIncompletedNoneReviewStatusForms();
	}

	public boolean isShowIncompletedAwaitingApprovalForms() {
		return mTreeElement.isShowIncompletedAwaitingApprovalForms();
	}

	public boolean isShowIncompletedNeedsPartsForms() {
		return mTreeElement.isShowIncompletedNeedsPartsForms();
	}

	public boolean isShowIncompletedNeedsSignatureForms() {
		return mTreeElement.isShowIncompletedNeedsSignatureForms();
	}

	public boolean isShowIncompletedNeedsQuoteApprovalForms() {
		return mTreeElement.isShowIncompletedNeedsQuoteApprovalForms();
	}

	public boolean isShowCompletedNoneReviewStatusForms() {
		return mTreeElement.isShowCompletedNoneReviewStatusForms();
	}

	public boolean isShowCompletedAwaitingApprovalForms() {
		return mTreeElement.isShowCompletedAwaitingApprovalForms();
	}

	public boolean isShowCompletedNeedsPartsForms() {
		return mTreeElement.isShowCompletedNeedsPartsForms();
	}

	public boolean isShowCompletedNeedsSignatureForms() {
		return mTreeElement.isShowCompletedNeedsSignatureForms();
	}

	public boolean isShowCompletedNeedsQuoteApprovalForms() {
		return mTreeElement.isShowCompletedNeedsQuoteApprovalForms();
	}

	public boolean isShowSentForms() {
		return mTreeElement.isShowSentForms();
	}

	/**
	 * Goes through isUseImage, so the NFC and barcode default applies, and also needs a non-empty
	 * icon action.
	 */
	public boolean isUsedDateTimePicker() {
		return isUseImage() && (mTreeElement.getIconAction() != null && !mTreeElement.getIconAction().equals(""));
	}

	public String getCalculatePath() {
		return mTreeElement.getCalculatePath();
	}

	public TreeElement.ACTION_JUMP getActionJump() {
		return mTreeElement.getActionJump();
	}

	public boolean isShowAsSwitch() {
		return mTreeElement.isShowAsSwitch();
	}

	public int getSliderActiveColor() {
		return mTreeElement.getSliderActiveColor();
	}

	public boolean isDisplayFirtMatch() {
		return mTreeElement.isDisplayFirtMatch();
	}

	public boolean isDisplayFirtMatchBC() {
		return mTreeElement.isDisplayFirtMatchBC();
	}

	public boolean isSecure() {
		return mTreeElement.isSecure();
	}

	public boolean isRetrieve() {
		return mTreeElement.isRetrieve();
	}

	public String getModifyFieldList() {
		return mTreeElement.getModifyFieldList();
	}

	public String getLookupValue() {
		return mTreeElement.getLookupValue();
	}

	public boolean isAutoRunModify() {
		return mTreeElement.isAutoRunModify();
	}

	public boolean isUseVerticalCaption() {
		return mTreeElement.isUseVerticalCaption();
	}

	public int getCaptionHeight() {
		return mTreeElement.getCaptionHeight();
	}

	public boolean isReadOnlyOnRetrieve() {
		return mTreeElement.isReadOnlyOnRetrieve();
	}

	public boolean isClearOnRetrieve() {
		return mTreeElement.isClearOnRetrieve();
	}

	public boolean isRequiredOnRetrieve() {
		return mTreeElement.isRequiredOnRetrieve();
	}

	public boolean isHideOnRetrieve() {
		return mTreeElement.isHideOnRetrieve();
	}

	public boolean isChooseOneField() {
		return mTreeElement.isChooseOneField();
	}

	public boolean isShowViewImageButton() {
		return mTreeElement.isShowViewImageButton();
	}

	public boolean isCustomFormat() {
		return mTreeElement.isCustomFormat();
	}

	public String getCustomFormat() {
		return mTreeElement.getCustomFormat();
	}

	public boolean isLEBluetooth() {
		return mTreeElement.isLEBluetooth();
	}

	public String getBluetoothInf() {
		return mTreeElement.getBluetoothInf();
	}

	public String getParsing() {
		return mTreeElement.getParsing();
	}

	public String getShowDeviceListType() {
		return mTreeElement.getShowDeviceListType();
	}

	public String getLookupKey() {
		return mTreeElement.getLookupKey();
	}

	/**
	 * Same localized-then-fallback lookup as getHelpText, for the parsing info text.
	 */
	public String getParsingInfo() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getParsingInfoID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getParsingInfo();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getCustomErrorMessageID())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isStartAutoScan() {
		return mTreeElement.isStartAutoScan();
	}

	public boolean isShowFormatString() {
		return mTreeElement.isShowFormatString();
	}

	public String getCustomFormatTextChar() {
		return mTreeElement.getCustomFormatTextChar();
	}

	public String getCustomFormatNumChar() {
		return mTreeElement.getCustomFormatNumChar();
	}

	public int getZoomLevel() {
		return mTreeElement.getZoomLevel();
	}

	public boolean isDispMapInMobile() {
		return mTreeElement.isDispMapInMobile();
	}

	public boolean isShowListMatching() {
		return mTreeElement.isShowListMatching();
	}

	public boolean isShowComma() {
		return mTreeElement.isShowComma();
	}

	public boolean isIgnoreScanIf() {
		Log.e(TAG, "isIgnoreScanIf ref:" + mTreeElement.getRef() + ", ret:" + mTreeElement.isIgnoreScanIf());
		return mTreeElement.isIgnoreScanIf();
	}

	public long getIgnoreScanTimeout() {
		return mTreeElement.getIgnoreScanTimeout();
	}

	public boolean isHideAfterParse() {
		return mTreeElement.isHideAfterParse();
	}

	public boolean isDeleteFormJobList() {
		return mTreeElement.isDeleteFormJobList();
	}

	public boolean isAllowReplace() {
		return mTreeElement.isAllowReplace();
	}

	public boolean isAllowClear() {
		return mTreeElement.isAllowClear();
	}

	public boolean isShowDuplicateValue() {
		return mTreeElement.isShowDuplicateValue();
	}

	public boolean isModifyOnly() {
		return mTreeElement.isModifyOnly();
	}

	public BarcodeFormat getImageBarcodeType() {
		return mTreeElement.getImageBarcodeType();
	}

	public boolean isDisplayImageBarcode() {
		return mTreeElement.isDisplayImageBarcode();
	}

	public boolean isHideScanValue() {
		return mTreeElement.isHideScanValue();
	}

	public TreeElement.OpenFileRequire getOpenFileRequire() {
		return mTreeElement.getOpenFileRequire();
	}

	public TreeElement.OpenFileSource getOpenFileSource() {
		return mTreeElement.getOpenFileSource();
	}

	public boolean isReadonlyAddNew() {
		return mTreeElement.isReadonlyAddNew();
	}

	public boolean isHorizontalPrint() {
		return mTreeElement.isHorizontalPrint();
	}

	public boolean isInvertedPrint() {
		return mTreeElement.isInvertedPrint();
	}

	public boolean isShowDateOnly() {
		return mTreeElement.isShowDateOnly();
	}

	public boolean isRetrieveDS() {
		return mTreeElement.isRetrieveDS();
	}

	public boolean isNotDisplayRecNotFound() {
		return mTreeElement.isNotDisplayRecNotFound();
	}

	public boolean hasIconColor() {
		return mTreeElement.hasIconColor();
	}

	public int getIconColor() {
		return mTreeElement.getIconColor();
	}

	public boolean isDuplicateCheck() {
		return mTreeElement.isDuplicateCheck();
	}

	public String getRoute() {
		return mTreeElement.getRoute();
	}

	public String getRouteType() {
		return mTreeElement.getRouteType(); 
	}

	public String[] getRoutePoints() {
		return mTreeElement.getRoutePoints();
	}

	public String getRouteDistanceUnit() {
		return mTreeElement.getRouteDistanceUnit();
	}

	public String getRouteDistancePath() {
		return mTreeElement.getRouteDistancePath();
	}

	public String getRouteTravelTimeUnit() {
		return mTreeElement.getRouteTravelTimeUnit();
	}

	public String getRouteTravelTimePath() {
		return mTreeElement.getRouteTravelTimePath();
	}

	public String getRouteMapPath() {
		return mTreeElement.getRouteMapPath();
	}

	public boolean isHoldingUntilDepart() {
		return mTreeElement.isHoldingUntilDepart();
	}

	public int sendDispatchAfter() {
		return mTreeElement.sendDispatchAfter();
	}

	public boolean isShippingWidget() {
		return getDataType() == Constants.DATATYPE_SHIPPING;
	}

	public int getMaxRowNumber() {
		return mTreeElement.getMaxRowNumber();
	}

	/**
	 * Same localized-then-fallback lookup as getHelpText, for the purchase button caption.
	 */
	public String getPurchaseBtnText() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getPurchaseBtnTextID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getPurchaseBtnText();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getPurchaseBtnText())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isRoundDown() {
		return mTreeElement.isRoundDown();
	}

	public String getMiPosAmountPath() {
		return mTreeElement.getMiPosAmountPath();
	}

	public String getMiPosCardHolderNamePath() {
		return mTreeElement.getMiPosCardHolderNamePath();
	}

	public String getMiPosCardHolderNumberPath() {
		return mTreeElement.getMiPosCardHolderNumberPath();
	}

	public String getMiPosAuthorizationCodePath() {
		return mTreeElement.getMiPosAuthorizationCodePath();
	}

	public String getMiPosPayMethodPath() {
		return mTreeElement.getMiPosPayMethodPath();
	}

	public String getMiPosRefPath() {
		return mTreeElement.getMiPosRefPath();
	}

	public int getImageCaptionJustification() {
		return mTreeElement.getImageCaptionJustification();
	}

	public String getRetrieveInfo() {
		return mTreeElement.getRetrieveInfo();
	}

	public boolean isApplyForScreen() {
		return mTreeElement.isApplyForScreen();
	}

	public double getApplyForScreenScreenSize() {
		return mTreeElement.getApplyForScreenScreenSize();
	}

	public String getApplyForScreenButtonSize() {
		return mTreeElement.getApplyForScreenButtonSize();
	}

	public String getApplyButtonSizeIfScreenSmaller() {
		return mTreeElement.getApplyButtonSizeIfScreenSmaller();
	}

	public boolean isRestrictByMobile() {
		return mTreeElement.isRestrictByMobile();
	}

	public boolean isRemoveFromReview() {
		return mTreeElement.isRemoveFromReview();
	}

	public String getRetrieveDateQuestion() {
		return mTreeElement.getRetrieveDateQuestion();
	}

	public String getRounding() {
		return mTreeElement.getRounding();
	}

	public boolean isLimitUserToIntervalValue() {
		return mTreeElement.isLimitUserToIntervalValue();
	}

	/**
	 * Same localized-then-fallback lookup as getHelpText, for the camera app setting.
	 */
	public String getCameraApp() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getCameraAppID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getCameraApp();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getCameraApp())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same localized-then-fallback lookup as getHelpText, for the attach-form info.
	 */
	public String getAttachFormInfo() {
		try {
			return localizer().getLocalizedText(((QuestionDef) element).getAttachFormInfoID());
		} catch (NoLocalizedTextException nlte) {
			return ((QuestionDef) element).getAttachFormInfo();
		} catch (UnregisteredLocaleException ure) {
			System.err.println("Warning: No Locale set yet (while attempting to getAttachFormInfo())");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isSaveAsIncomplete() {
		return mTreeElement.isSaveAsIncomplete();
	}

	public String getRetrieveRecordKind() {
		return mTreeElement.getRetrieveRecordKind();
	}

	public String getButtonSize() {
		return mTreeElement.getButtonSize();
	}

	public String getPromptAttributes() {
		return null;
	}

	/**
	 * Constant order is the part order of the split setting string: 0 download link, 1 file name,
	 * 2 key, and field triples from part 3 onward. Reordering constants changes which part each
	 * getter reads.
	 */
	public enum PTouchTemplate {DOWNLOAD_LINK, FILE_NAME, KEY, FIELDS}

	/**
	 * Ordinals index the split row shading string; getRowColor and getRowTextColor also check
	 * lengths 1 and 2 directly, which must stay in step with these ordinals.
	 */
	enum RowShading {ENABLE, ROW_COLOR, ROW_TEXT_COLOR}

	/**
	 * Ordinals index the split button shading string; the length checks in the button getters
	 * assume this order.
	 */
	enum CustomButtonShading {ENABLE, HEADING_COLOR, TEXT_COLOR, ACTIVE_TEXT_COLOR}

	/**
	 * Ordinals index the split custom shading string; ACTIVE_TEXT_COLOR at index 4 is why
	 * getCustomActiveTextColor checks the array length against its ordinal.
	 */
	enum CustomShading {ENABLE, HEADING_COLOR, TEXT_COLOR, BORDER, ACTIVE_TEXT_COLOR}
}
