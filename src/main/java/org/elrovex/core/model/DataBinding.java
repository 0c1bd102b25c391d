package org.elrovex.core.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.condition.Condition;
import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * DataBindings represent information about the desired behavior and properties of a 
 * particular instance node on forms. These explicitly represent the modeled properties, and 
 * inherently do _not_ represent fields that can be inferred from the instance itself.
 * 
 * Additionally, these are designed to be "portable" to different nodes with compatible structures
 * and data types, so values are represented with XPaths whenever possible.
 * 
 * This serves as both an analogue and an informant to an associated FormInstance, though they 
 * are not dependent on each other, and a DataBinding object can (in most cases) be valid in the 
 * absence of any instance at all.
 * 
 * Note that a data binding is /not/ the same as a form control. Several controls may be tightly 
 * linked to, and controlled by, the same data binding.
 * 
 * Data bindings are essentially the digestion of the <bind> parts of an ODK/XForms document
 */
public class DataBinding implements Externalizable {
    
	/**
	 * The instance node this binding applies to. It is written as a tagged value, so its concrete
	 * class is restored on read.
	 */
	private IDataReference ref;
    private String id;

    /**
     * A plain int type code whose meaning is defined outside this class.
     */
    private int dataType;

    public IConditionExpr lookupCond;
    
    public String lookupTable;
    public String lookupField;
    
    public String labelShading;
    public String shadedKind;
    
    public Condition relevancyCondition;

    /**
     * Static defaults for a fresh binding are relevant, not required and not read-only. The
     * matching Condition fields are separate and start null.
     */
    public boolean relevantAbsolute = true; // if the current value of this cannot normally be represented by the instance node in some way,
    public boolean requiredAbsolute = false; // something unique must be stored in the instance. right now, being "required"  or  "irrelevant" will overwrite the value if necessary
    public boolean readonlyAbsolute = false;


    public Condition requiredCondition;
    public Condition readonlyCondition;
    public IConditionExpr constraint;
    public String constraintMessage;
    public Recalculate calculate;    
    public String calcType;

    private String preload;
    private String preloadParams;

    public String skipCond;
    public String gpsSetting;
    public String onClear;
    public String storeIdValue;     // cursor control
    public String stopType;
    public String maxRows;          // delegate list
    public String sortColumn;       // delegate list
    public String sortType;         // delegate list
    public String calculatePath;    // for GPS location -> maps
    public String addressType;
	public String podDataSource;      // for Pay On Dispensing
    public String equallySpaceColumns;
	
	// for LisControl
	public String sortLookupList;
	public String ignoreRequiredForward;
	//end lisControl
    
    public TreeElement.Options mOptions;
    public Recalculate ifThenElseCal;
    public Recalculate autoRunModify;
    public String autoReturn;
    public Recalculate autoNumberCal; // for autoNumber of repeat table columns
    
    public String keyboardOption;
    // for table
    public String itemPerRow;
	public String allowParsing;
    public String parsingDestinations;
    public String parsingSeperationDelimeter;
    public String parsingStartDelimeter;
    public String parsingEndDelimeter;
	public String customShading;
	public String customButtonShading;
	public String customRow;
	public String allowImgSel;
	public String wrapText;
	public String inputType;
	public String gridType;
	public String imgFitToScreen;
	public String fieldList;
	public String buttonGrid;
	public String isAcceptNullValue;
	public String isUseCondLookup;
	public String dispChkLstCol;
	public String isSearchUndValue;
	public String isLargeSize;
	public String columnWeight;
	public String autoStamp;
	public Recalculate autoStampCal;
	public String autoStampTrigger;
	public String autoStampTriggerPath;
	public String hideInMobile;
	// used to determine the sum rule to hide page
	public String scoreCategory;
	
	public String dispNFCBtn;
	public Condition hideCondition;
	public String signature;
	
	public String showGPSInfo; // shows full gps data to user

	public String justification; //LEFT//CENTER
	public String imageJustification; //LEFT//CENTER
	public String useDispOnly; //string/check-box, use value display only;
	public String dispClearBtn;
	public String fitToContainer; //table, "Fit to screen" for columns
	public String adjustWidth;	//custom-table
	public String jumpOverChkLst; //numeric
	public String keyFieldFilter;

	public String currentcySymbol; // for numeric
	public String decPlace;
	public String textSize;
   
	// for img-audio-video multi-media:
	public String numberOfLines;
	public String answerColor;
	public String removeAnswerBorder;
	public String useImage;
	public String defaultImage; //for multi-media;  possible values are name(s) of image file to use for previews;  1st slot for single and 4 slots for multi;  blank values allowed and will use default image


	public String isPOD;
	
	public String showSeconds; 
	public String showAsHM;
	public String showNowBtn;
	
		public String removeSpaceAbove;
		public String removeSpaceBelow;

	public String repeatTransText;

	public String isAllRowRequired;
	public String isAllRepRequired;
	public String isJLLGridTable; // indicates regular Table needs to be shown as JLL-Grid-Table
	public String jllGridTableColumn; // the JLL-Grid-Table number of columns
	public String isApplyForScreen;

	
	public String numberOfPrior; // indicates the number of prior elements to peer into 
   public String isDisplayTrendButtons; 
   public String trendingDate; 
   public String isTrendsControl; 
   public String isRowCountDisplay; 
   public String isRepCountDisplay;
   public String ignoreAcross;  
   public String isAllowPickup;
	public String isAllowDelivery;
	public String limitToList;
	public String showOptions;
	public String showAsDecimal;
	public String kind;
	public String allowEditAutoStamp;   
   public String displayType;
   public String counterStep;
   public String minuteInterval;
   public String militaryTime;
   public String isScoreTable;
   public String isScoreSummay; 
   public String searchWildCard;
   public String hideFlag;
   public String mobileTextAlign;
   public String showAsTextMobile;
   public String isUseMobileOnly;
   public String isUtilizingFullScrWidth;
   public String dispMobile;
   public String stopFilter;
   public String showAsDropdown;
   public String useCheckList;
   public String hideRows;   
   public String gpsMinError;
   public String gpsMaxError;
   public String useCurrentcySymbol;
   public String isAllowEdit;
   public String isAllowEditOption;	 
   public String aisleColumn;
   public String singleAllowOption;
   public String aisleValue;
   public String mapAction;
   public String checkForUpdates;
   public String ignoreGrid;
   public String showDecimalValue;
   public String dispKBFirst;
   public String dispKBLandscape;
   public String dispKBPortrait;
   public String action;
   public String actionParam;   
   public String actionParamAutostamp;   
   public String hintLink;
   public String method;
	
    /**
     * Every binding starts with an options object from TreeElement. mOptions is not part of the
     * serialized form.
     */
    public DataBinding() {
    	mOptions = TreeElement.getOptionsInstance();
    }
    
    public IDataReference getReference() {
        return ref;
    }
    
    public void setReference(IDataReference ref) {
        this.ref = ref;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public int getDataType() {
        return dataType;
    }
    
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
    
    public String getPreload() {
    	return preload;
    }
    
    public void setPreload(String pl) {
    	preload = pl;
    }
    
    public String getPreloadParams() {
    	return preloadParams;
    }
    
    public void setPreloadParams(String pl) {
    	preloadParams = pl;
    }

    /**
     * Field order must mirror writeExternal exactly: id, dataType, preload, preloadParams, ref.
     * Only these five are read. Every other field keeps the value the object already had, which on
     * a new instance is the constructor default.
     */
    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // id, preload and preloadParams may be null. The nullable wrapper records that, and null
        // comes back here.
        setId((String)ExtUtil.read(in, new ExtWrapNullable(String.class), pf));
        // readInt must stay paired with the writeNumeric call used when writing.
        setDataType(ExtUtil.readInt(in));
        setPreload((String)ExtUtil.read(in, new ExtWrapNullable(String.class), pf));
        setPreloadParams((String)ExtUtil.read(in, new ExtWrapNullable(String.class), pf));
        // The tag stored in the stream selects which IDataReference class is built.
        ref = (IDataReference)ExtUtil.read(in, new ExtWrapTagged());
    }

    /**
     * Writes only the five values readExternal expects, in that order. Conditions, calculations,
     * the constraint and all display strings are not written, so they do not survive a write/read
     * round trip.
     */
    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapNullable(getId()));
        // Numeric encoding. Changing this without changing readInt in readExternal breaks reading
        // of stored bindings.
        ExtUtil.writeNumeric(out, getDataType());
        ExtUtil.write(out, new ExtWrapNullable(getPreload()));
        ExtUtil.write(out, new ExtWrapNullable(getPreloadParams()));
        // ref is written last, so a failure here leaves the earlier four values already on the
        // stream.
        ExtUtil.write(out, new ExtWrapTagged(ref));
    }
}
