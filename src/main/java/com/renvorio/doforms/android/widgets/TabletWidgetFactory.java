/*
 * Maps a form prompt to the widget that displays it on tablets, in two ways.
 * createWidgetFromPromptForFormView builds interactive widgets wired to a QuestionView and its
 * change listener. It chooses by control type and, for plain input, by data type and prompt flags.
 * createWidgetFromPromptForTablet builds table-cell widgets that show the answer, again by control
 * type and data type. Both fall back to a string widget, and every switch branch assigns a widget,
 * so neither method returns null.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;

import com.renvorio.doforms.android.utilities.CommonUtils;

import org.elrovex.core.model.Constants;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.AttachFormWidget;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.BluetoothWidget;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.DecimalWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IntegerWidget;
import org.raltalor.collect.android.widgets.LabelWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.NFCWidget;
import org.raltalor.collect.android.widgets.OpenFileWidget;
import org.raltalor.collect.android.widgets.PaymentWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.SaveAndSendWidget;
import org.raltalor.collect.android.widgets.ScoreSummaryWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.ShippingWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;

/**
 * Responsible for creating the question widgets for each question view on
 * tablets.
 */
public class TabletWidgetFactory {

	/**
	 * 
	 * Factory method for creating the correct question widget based on the
	 * question type.
	 * 
	 * 
	 * @param prompt
	 * @param context
	 * @param instancePath
	 * @param questionView
	 * @param qvChangeListener
	 * @return An instance of a question widget. Never null.
	 */
	public static IFormViewQuestionWidget createWidgetFromPromptForFormView(
			FormEntryPrompt prompt, Context context, String instancePath, QuestionView questionView, QuestionView.OnQuestionViewChangeListener qvChangeListener) {

		// The prompt is stored on the question view before any widget is built, so questionView
		// must not be null; each widget constructor also receives it.
		questionView.setFormEntryPrompt(prompt);

		// get the info from the prompt

		IFormViewQuestionWidget questionWidget;
		// The outer switch picks by control type; only CONTROL_INPUT goes on to look at the data
		// type.
		int controlType = prompt.getControlType();
		switch (controlType) {
		case Constants.CONTROL_INPUT:
			// plain input, widget depends on the data type
			int dataType = prompt.getDataType();
			switch (dataType) {
			case Constants.DATATYPE_INTEGER:
				// Integer and decimal inputs flagged as trend controls both get TabletTrendWidget,
				// which takes no instancePath; otherwise a numeric entry widget is built that does
				// take the path.
				if (prompt.isTrendControl()) {
					questionWidget = new TabletTrendWidget(context, prompt, questionView, qvChangeListener);
				} else {
					questionWidget = new IntegerWidget(context, prompt, questionView, qvChangeListener, instancePath);
				}
				break;
			case Constants.DATATYPE_DECIMAL:
				if (prompt.isTrendControl()) {
					questionWidget = new TabletTrendWidget(context, prompt, questionView, qvChangeListener);
				} else {
					questionWidget = new DecimalWidget(context, prompt, questionView, qvChangeListener, instancePath);
				}
				break;
			// Date, time and date-time all map to the same TableDateTimeWidget with the flag true;
			// the constructor gets no data-type argument beyond the prompt itself.
			case Constants.DATATYPE_DATE:
				questionWidget = new TableDateTimeWidget(context, prompt, questionView, qvChangeListener, true);
				break;
			case Constants.DATATYPE_TIME:
				questionWidget = new TableDateTimeWidget(context, prompt, questionView, qvChangeListener, true);
				break;
			case Constants.DATATYPE_DATE_TIME:
				questionWidget = new TableDateTimeWidget(context, prompt, questionView, qvChangeListener, true);
				break;
			case Constants.DATATYPE_GEOPOINT:
				questionWidget = new GeoPointWidget(context, prompt, questionView, qvChangeListener);
				break;
			case Constants.DATATYPE_BARCODE:
				questionWidget = new BarcodeWidget(context, prompt, questionView, qvChangeListener);
				break;
			case Constants.DATATYPE_EMAIL_REPORT:
				questionWidget = new EmailReportWidget(context, prompt, questionView, qvChangeListener);
				break;
			case Constants.DATATYPE_LABEL:
				questionWidget = new LabelWidget(context, prompt, questionView, qvChangeListener);
				break;
			case Constants.DATATYPE_SAVE_AND_SEND:
				questionWidget = new SaveAndSendWidget(context, prompt, questionView, qvChangeListener);
				break;
			// Action prompts branch on the numeric action code: 32 gives OpenFileWidget, 43 gives
			// AttachFormWidget, and any other code gives ActionWidget.
			case Constants.DATATYPE_ACTION:
				// check the action type
				if (prompt.getAction() == 32) {
					questionWidget = new OpenFileWidget(context, prompt, questionView, qvChangeListener);
				} else if (prompt.getAction() == 43) {
					questionWidget = new AttachFormWidget(context, prompt, questionView, qvChangeListener);
				} else
					questionWidget = new ActionWidget(context, prompt, questionView, qvChangeListener);
				break;
			case Constants.DATATYPE_NFC:
				questionWidget = new NFCWidget(context, prompt, questionView, qvChangeListener);
				break;
			case Constants.DATATYPE_COUNTER:
				questionWidget = new CounterWidget(context, prompt, questionView, qvChangeListener, true, true);
				break;
			case Constants.DATATYPE_PAYMENT:
				questionWidget = new PaymentWidget(context, prompt, questionView, qvChangeListener, instancePath);
				break;
			case Constants.DATATYPE_SHIPPING:
				questionWidget = new ShippingWidget(context, prompt, questionView, qvChangeListener);
				break;
			// Any other data type is resolved by flags in a fixed order: retrieve, then LE
			// Bluetooth, then lookup, then score summary, else a plain StringWidget. A prompt with
			// several flags gets the first match; for example, one that is both retrieve and
			// lookup gets RetrieveWidget.
			default:
				if (prompt.isRetrieve()) {
					questionWidget = new RetrieveWidget(context, prompt, questionView, qvChangeListener);
				} else if (prompt.isLEBluetooth()) {
					questionWidget = new BluetoothWidget(context, prompt, questionView, qvChangeListener);
				} else if (prompt.isLookupAvailable()) {
					questionWidget = new LookupWidget(context, prompt, questionView, qvChangeListener);
				} else if (prompt.isScoreSummaryControl()) {
					questionWidget = new ScoreSummaryWidget(context, prompt, questionView, qvChangeListener);
				} else {
					questionWidget = new StringWidget(context, prompt, questionView, qvChangeListener, instancePath);
				}
				break;
			}
			break;

		case Constants.CONTROL_SELECT_ONE:
			questionWidget = new SelectOneWidget(context, prompt, questionView, qvChangeListener);
			break;

		case Constants.CONTROL_SELECT_MULTI:
			questionWidget = new SelectMultiWidget(context, prompt, questionView, qvChangeListener);
			break;

		case Constants.CONTROL_IMAGE_CHOOSE:
			// Media controls get tablet-specific widgets that take instancePath, and their
			// constructors take the listener last, after the path, unlike the input widgets.
			questionWidget = new TabletImageWidget(context, prompt, questionView, instancePath, qvChangeListener);
			break;

		case Constants.CONTROL_AUDIO_CAPTURE:
			questionWidget = new TabletAudioWidget(context, prompt, questionView, instancePath, qvChangeListener);
			break;

		case Constants.CONTROL_VIDEO_CAPTURE:
			questionWidget = new TabletVideoWidget(context, prompt, questionView, instancePath, qvChangeListener);
			break;

		case Constants.CONTROL_SKETCH:
			questionWidget = new TabletSketchWidget(context, prompt, questionView, instancePath, qvChangeListener);
			break;

		case Constants.CONTROL_SIGNATURE:
			// re-create signature folder incase it's null
			instancePath = CommonUtils.getInstance().reLocationSignature(context, instancePath, prompt);
			// The widget is built with the path returned by reLocationSignature, not the caller's
			// original instancePath.
			questionWidget = new TabletSignatureWidget(context, prompt, questionView, instancePath, qvChangeListener);
			break;

		default:
			// will use this as default
			questionWidget = new StringWidget(context, prompt, questionView, qvChangeListener, instancePath);
			break;
		}
		// return the widget...
		return questionWidget;
	}
	/**
	 * Create TabletQuestionWidgets in table, only display answer in read-only
	 * mode
	 * 
	 * 
	 * @param formEntryPrompt
	 * @param context
	 * @param instancePath
	 * @return
	 */
	public static ITabletQuestionWidget createWidgetFromPromptForTablet(
			FormEntryPrompt formEntryPrompt, Context context, String instancePath) {
		// Unlike the form-view method, this one needs no QuestionView or listener, and
		// instancePath is used only for media controls.
		ITabletQuestionWidget qw;

		// Reading widget type from prompt
		int controlType = formEntryPrompt.getControlType();
		switch (controlType) {
		case Constants.CONTROL_SELECT_ONE:
			qw = new TabletSelectOneWidget(context, formEntryPrompt);
			break;
		case Constants.CONTROL_SELECT_MULTI:
			qw = new TabletSelectMultiWidget(context, formEntryPrompt);
			break;
		// All five media controls share TabletMediaWidget, the only widget in this method given
		// instancePath.
		case Constants.CONTROL_IMAGE_CHOOSE:
		case Constants.CONTROL_AUDIO_CAPTURE:
		case Constants.CONTROL_VIDEO_CAPTURE:
		case Constants.CONTROL_SKETCH:
		case Constants.CONTROL_SIGNATURE:
			// media answers are shown by the media widget
			qw = new TabletMediaWidget(context, formEntryPrompt, instancePath);
			break;
		case Constants.CONTROL_INPUT:
			int dataType = formEntryPrompt.getDataType();
			// Input controls split by data type. Numbers, text, actions and any other input types
			// fall through to TabletStringWidget, which does its own formatting by data type and
			// prompt flags.
			switch (dataType) {
			case Constants.DATATYPE_DATE:
			case Constants.DATATYPE_TIME:
			case Constants.DATATYPE_DATE_TIME:
				qw = new TabletDateTimeWidget(context, formEntryPrompt);
				break;
			case Constants.DATATYPE_EMAIL_REPORT:
				qw = new TabletEmailReportWidget(context, formEntryPrompt);
				break;
			case Constants.DATATYPE_GEOPOINT:
				qw = new TabletGeoPointWidget(context, formEntryPrompt);
				break;
			case Constants.DATATYPE_SAVE_AND_SEND:
				qw = new TabletSaveAndSendWidget(context, formEntryPrompt);
				break;
			default:
				qw = new TabletStringWidget(context, formEntryPrompt);
				break;
			}
			break;
		// Control types not listed above also use TabletStringWidget, which formats from the
		// prompt's data type and flags.
		default:
			qw = new TabletStringWidget(context, formEntryPrompt);
			break;
		}
		return qw;
	}

}
