/*
 * Chooses and constructs the question widget for one form prompt, in two variants: a full-screen
 * question and a cell in a table view. Both methods switch first on the prompt's control type and,
 * for input controls, on its data type. Prompt flags such as trend, retrieve, lookup or score
 * summary then pick among classes sharing the IQuestionWidget interface. The form file path goes
 * to widgets that store media or instance data; for signatures it first passes through the
 * signature relocation helper. Only the full-screen variant calls buildView before returning.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.view.View;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.widgets.TabletTrendWidget;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.Constants;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * This class contains the logic for making question widgets given FormControls
 * object.
 */
public class WidgetFactory {

    /**
     * Returns a built widget: every branch assigns questionWidget exactly once, then
     * buildView(prompt) is applied to whichever was chosen, so a new branch only needs to
     * construct its widget. Only the trend, geopoint, shipping, attach-form and score-summary
     * widgets get the prompt in their constructor; the rest receive it only through buildView.
     */
    public static IQuestionWidget createWidgetFromPrompt(FormEntryPrompt prompt, Context context, String formFilePath, QuestionView questionView) {
        IQuestionWidget questionWidget;

        int controlType = prompt.getControlType();
        switch (controlType) {
        case Constants.CONTROL_INPUT:
            // Input controls are told apart by data type; a data type with no case here falls to
            // the flag-based default below.
            switch (prompt.getDataType()) {
            case Constants.DATATYPE_INTEGER:
            	// Only the IntegerWidget takes the instance path; TabletTrendWidget is no IntegerWidget.
            	if( prompt.isTrendControl() ) {
            		// A trend prompt takes precedence over the data type's own widget; integer and
            		// decimal both route here, passing the prompt directly and null for the two
            		// trailing arguments.
            		questionWidget = new TabletTrendWidget(context, prompt, null, null);
            	} else {
            		questionWidget = new IntegerWidget(context);
            		((IntegerWidget) questionWidget).setInstancePath(formFilePath);
            	}         

                break;

            case Constants.DATATYPE_DECIMAL:
            	// As for data type 2, only the DecimalWidget takes the instance path.
            	if( prompt.isTrendControl() ) {
            		questionWidget = new TabletTrendWidget(context, prompt, null, null);
            	} else {
            		questionWidget = new DecimalWidget(context);
            		((DecimalWidget) questionWidget).setInstancePath(formFilePath);
            	}           
                break;

            case Constants.DATATYPE_DATE_TIME:
                questionWidget = new DateTimeWidget(context);
                break;

            case Constants.DATATYPE_DATE:
                // The date type reuses DateTimeWidget with the extra true argument, while
                // date-and-time uses the one-argument constructor and time has its own TimeWidget.
                questionWidget = new DateTimeWidget(context,true);
                break;

            case Constants.DATATYPE_TIME:
                questionWidget = new TimeWidget(context);
                break;

            case Constants.DATATYPE_GEOPOINT:
                questionWidget = new GeoPointWidget(context, prompt);
                break;

            case Constants.DATATYPE_BARCODE:
                questionWidget = new BarcodeWidget(context);
                break;
                
            case Constants.DATATYPE_EMAIL_REPORT:
        		questionWidget = new EmailReportWidget(context);
            	break;

            case Constants.DATATYPE_SAVE_AND_SEND:
        		questionWidget = new SaveAndSendWidget(context);
              	break;            
            
            case Constants.DATATYPE_PAYMENT:
        		questionWidget = new PaymentWidget(context);
              	break;                            
            		
            case Constants.DATATYPE_COUNTER:
            	questionWidget = new CounterWidget(context);
              	break;

            // As in the table factory, with its prompt and question view (no grid container to hide);
            // the phone's question view shows the question and help texts itself.
            case Constants.DATATYPE_SHIPPING:
                // Here the change listener is null and the last argument is true; the table
                // factory passes a real listener and false for the same widget.
                questionWidget = new ShippingWidget(context, prompt, questionView, null, formFilePath, true);
                ((View) questionWidget).findViewById(R.id.question_text).setVisibility(View.GONE);
                ((View) questionWidget).findViewById(R.id.help_text).setVisibility(View.GONE);
                break;          
                
            case Constants.DATATYPE_ACTION: 
            	// 32: open file action, 43: attach form action
            	if( prompt.getAction() == 32) {
            		questionWidget = new OpenFileWidget(context);
            	} else if( prompt.getAction() == 43) {
            		questionWidget = new AttachFormWidget(context, prompt, null, null);
            	} else {
            		// Any other action code gets the generic ActionWidget.
            		questionWidget = new ActionWidget(context);
            	}
             	break;
            
            case Constants.DATATYPE_NFC:
            	questionWidget = new NFCWidget(context);
              	break;
            default:
            	// Flags are tested in a fixed order, so a prompt that is both retrieve and lookup
            	// gets RetrieveWidget, and a lookup prompt with score summary set gets
            	// LookupWidget; only when none is set does a StringWidget get made, and it
            	// receives the instance path.
            	if( prompt.isRetrieve() ) {
            		questionWidget = new RetrieveWidget(context);
            	} else if (prompt.isLookupAvailable()) {
            		questionWidget = new LookupWidget(context);
            	} else if( prompt.isScoreSummaryControl() ) {
            		questionWidget = new ScoreSummaryWidget(context, prompt, null, null);
            	} else {
            		questionWidget = new StringWidget(context);
            		((StringWidget)questionWidget).setInstancePath(formFilePath);
            	}
                break;
            }
            // This break leaves the outer switch; without it control would fall into the
            // select-one case and replace the input widget just chosen.
            break;

        case Constants.CONTROL_SELECT_ONE:
            questionWidget = new SelectOneWidget(context);
            break;

        case Constants.CONTROL_SELECT_MULTI:
            questionWidget = new SelectMultiWidget(context);
            break;

        case Constants.CONTROL_IMAGE_CHOOSE:
            questionWidget = new ImageWidget(context, formFilePath);
            break;
            
        case Constants.CONTROL_SIGNATURE:
        	// First, re-location signature file
        	String filePath = CommonUtils.getInstance().reLocationSignature(context, formFilePath, prompt);
        	
        	// The widget receives the path that reLocationSignature returns, not formFilePath
        	// itself.
        	questionWidget = new SignatureWidget(context, filePath);
	   		break;

	   	case Constants.CONTROL_TRIGGER:
        	questionWidget = new TriggerWidget(context);
        	break;
      
	   	case Constants.CONTROL_AUDIO_CAPTURE: 
	   		questionWidget = new AudioWidget(context, formFilePath);
	   		break;
	   		
        case Constants.CONTROL_VIDEO_CAPTURE:
	   		questionWidget = new VideoWidget(context, formFilePath);
	   		break;
	   		
        case Constants.CONTROL_SKETCH:
	   		questionWidget = new SketchWidget(context, formFilePath);
	   		break;

        default:
            // Unknown control types get a StringWidget without setInstancePath, unlike the string
            // fallback for input controls.
            questionWidget = new StringWidget(context);
            break;
        }

        // Finally build it does
        questionWidget.buildView(prompt);

        return questionWidget;
    }
    
    /**
     * Builds the widget for one table cell: most cases hand the prompt, the enclosing question
     * view and the change listener to the constructor, some with a trailing true. No buildView
     * call is made here, so widgets such as EmailReportWidget, TriggerWidget or AudioWidget are
     * returned exactly as their constructors leave them.
     */
    public static IQuestionWidget createWidgetFromPromptForTable(Context context, FormEntryPrompt prompt, QuestionView questionView, 
    		String formFilePath, QuestionView.OnQuestionViewChangeListener changeListener) {
        IQuestionWidget questionWidget;
        
        int controlType = prompt.getControlType();
        switch (controlType) {
        case Constants.CONTROL_INPUT:
        	
            switch (prompt.getDataType()) {
            
            // Date-and-time, date and time all map to the same TableDateTimeWidget constructor;
            // any difference between them must come from the prompt it receives.
            case Constants.DATATYPE_DATE_TIME:
            	questionWidget = new TableDateTimeWidget(context, prompt, questionView, changeListener);
                break;

            case Constants.DATATYPE_DATE:
            	questionWidget = new TableDateTimeWidget(context, prompt, questionView, changeListener);
                break;

            case Constants.DATATYPE_TIME:
            	questionWidget = new TableDateTimeWidget(context, prompt, questionView, changeListener);
                break;
            
            case Constants.DATATYPE_INTEGER:
            	questionWidget = new TableIntegerWidget(context, prompt, questionView, changeListener, formFilePath);
                break;

            case Constants.DATATYPE_COUNTER:
            	// While printing, a counter becomes a TableIntegerWidget with the instance path,
            	// exactly like an integer cell; otherwise TableCounterWidget is used.
            	if( CommonUtils.getInstance().isPrinting(context)) {
            		questionWidget = new TableIntegerWidget(context, prompt, questionView, changeListener, formFilePath);
            	} else {
            		questionWidget = new TableCounterWidget(context, prompt, questionView, changeListener);
            	}
                break;
                
            case Constants.DATATYPE_ACTION: 
            	// 43: attach form action
            	if( prompt.getAction() == 43) {
            		// Unlike the full-screen factory, action code 32 has no case of its own here
            		// and goes to ActionWidget.
            		questionWidget = new AttachFormWidget(context, prompt, questionView, changeListener, true);
            	} else {
            		questionWidget = new ActionWidget(context, prompt, questionView, changeListener, true);
            	}
             	break;
  
            case Constants.DATATYPE_GEOPOINT:
            	questionWidget = new GeoPointWidget(context, prompt, questionView, changeListener, true);
            	break;
            	
            case Constants.DATATYPE_DECIMAL:
            	questionWidget = new TableDecimalWidget(context, prompt, questionView, changeListener, formFilePath);
                break;
                
            case Constants.DATATYPE_NFC:
            	questionWidget = new TableNFCWidget(context, prompt, questionView, changeListener);
              	break;
            
            case Constants.DATATYPE_EMAIL_REPORT:
        		questionWidget = new EmailReportWidget(context);
            	break;
            		
            case Constants.DATATYPE_LABEL:
            	questionWidget = new TableLabelWidget(context, prompt, questionView, changeListener);
              	break;            
              	
            case Constants.DATATYPE_SHIPPING:
            	questionWidget = new ShippingWidget(context, prompt, questionView, changeListener, formFilePath, false);
              	break;        
              	
            case Constants.DATATYPE_PAYMENT:
            	questionWidget = new PaymentWidget(context, prompt, questionView, changeListener, formFilePath);
              	break;      
         
            case Constants.DATATYPE_SAVE_AND_SEND:
            	questionWidget = new SaveAndSendWidget(context);
              	break;        
              	
            case Constants.DATATYPE_BARCODE:
            	questionWidget = new TableBarcodeWidget(context, prompt, questionView, changeListener);
            	break;
                
            default:
            	// Printing overrides every flag, so any remaining input type becomes a
            	// TableStringWidget. Otherwise retrieve wins first, and a lookup uses the
            	// Bluetooth widget only when LE Bluetooth is set and checklists are off. Example:
            	// lookup available, LE Bluetooth set and checklist on fails both lookup tests and
            	// yields TableStringWidget.
            	if( CommonUtils.getInstance().isPrinting(context)) {
            		questionWidget = new TableStringWidget(context, prompt, questionView, changeListener, formFilePath);
            	} else {
            	    if( prompt.isRetrieve() ) {
            	    	questionWidget = new RetrieveWidget(context, prompt, questionView, changeListener, true);
            	    } else if( prompt.isLookupAvailable() && prompt.isLEBluetooth() && !prompt.isUseCheckList()) {
            	    	questionWidget = new TableBluetoothWidget(context, prompt, questionView, changeListener);
            	    } else if( prompt.isLookupAvailable() && !prompt.isUseCheckList()) {
            	    	questionWidget = new TableLookupWidget(context, prompt, questionView, changeListener);
            	    } else {
            	    	questionWidget = new TableStringWidget(context, prompt, questionView, changeListener, formFilePath);
                    }	
            	}
               
                break;
            }
            // As in the full-screen method, this break keeps control from falling into the
            // select-one case.
            break;

        case Constants.CONTROL_SELECT_ONE:
            // Select widgets reuse the full-screen classes through a constructor that takes the
            // table arguments and ends in true.
            questionWidget = new SelectOneWidget(context, prompt, questionView, changeListener, true);
            break;

        case Constants.CONTROL_SELECT_MULTI:
            questionWidget = new SelectMultiWidget(context, prompt, questionView, changeListener, true);
            break;

        case Constants.CONTROL_IMAGE_CHOOSE:
            questionWidget = new TableImageWidget(context, prompt, questionView, formFilePath, changeListener);
            break;
            
        case Constants.CONTROL_SIGNATURE:
        	// First, re-location signature file
        	String filePath = CommonUtils.getInstance().reLocationSignature(context, formFilePath, prompt);
        	
        	// As in the full-screen factory, the signature cell receives the relocated path
        	// instead of formFilePath.
        	questionWidget = new TableSignatureWidget(context, prompt, questionView, filePath, changeListener);
	   		break;

	   	case Constants.CONTROL_TRIGGER:
        	// Trigger, audio, video and sketch reuse the full-screen widgets unchanged and get
        	// neither the prompt nor the change listener.
        	questionWidget = new TriggerWidget(context);
        	break;
      
	   	case Constants.CONTROL_AUDIO_CAPTURE: 
	   		questionWidget = new AudioWidget(context, formFilePath);
	   		break;
	   		
        case Constants.CONTROL_VIDEO_CAPTURE:
	   		questionWidget = new VideoWidget(context, formFilePath);
	   		break;
	   		
        case Constants.CONTROL_SKETCH:
	   		questionWidget = new SketchWidget(context, formFilePath);
	   		break;
      
        default:
            // Unknown control types fall back to a plain StringWidget, not a table widget.
            questionWidget = new StringWidget(context);
            break;
        }
        
        return questionWidget;
    }

}
