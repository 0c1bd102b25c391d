/*
 * Fills lookup destinations for form entry. A field list of "destination=column" pairs becomes a
 * map from form TreeElements to column names, a matching row is fetched through FileDbAdapter, and
 * populateN copies each column into its destination after getPopulateValue converts the text by
 * the destination's dataType. processWhenDataChanged then clears dependent lookup questions and
 * their destinations, and triggerTriggerables refreshes calculations. Index-walking methods move
 * the FormEntryController and jump back to the saved index afterwards; some use the static
 * FormEntryActivity.mFormEntryController instead of a passed controller. Other methods decide
 * which lookup CSVs to download from saved version keys, and read or write POD, facings and
 * manifest values.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvorio.doforms.android.logic.AutoCompleteTextElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton without mutable fields: methods work from their arguments, preferences, the lookup
 * database, the form model and helper singletons.
 */
public final class LookupUtils {

	/**
	 * Name fragments for POD grid fields; every suffix below starts with POD_COLUMN_PREFIX ("__").
	 */
	public static final String POD_ID = "ID";
	public static final String POD_QTY = "QTY";
	public static final String POD_SUFFIX_ACTUAL = "__Actual";
	public static final String POD_SUFFIX_DELIVER = "__Deliver";
	public static final String POD_SUFFIX_REJECTED = "__Rejected";
	public static final String POD_SUFFIX_COMMENT = "__Comment";
	public static final String POD_SUFFIX_QTY = "__Qty";
	public static final String POD_SUFFIX_STATUS = "__Status";
	public static final String POD_SUFFIX_ID = "__ID";
	public static final String POD_SUFFIX_SIGNATURE = "__Grid_Signature";
	public static final String POD_SUFFIX_STOP_NO = "__StopNo";
	public static final String POD_SUFFIX_AUTOID = "__AutoID";
	public static final String POD_SUFFIX_DAMAGED = "__Damaged";
	public static final String POD_SUFFIX_SIGNATURE_CARRIER = "__Customer_Carrier";
	public static final String POD_SUFFIX_SIGNATURE_CUSTOMER = "__Customer_Signature";
	
	public static final String POD_COLUMN_PREFIX = "__";
	/**
	 * A non-breaking space (U+00A0), which differs from an ordinary space when names are compared
	 * or split.
	 */
	public static final String POD_COLUMN_SPACE = "\u00A0"; 
	/**
	 * Preferences read by parseLookupUrls. The key tableID holds the last known version key of
	 * that table, and tableID+"_last_modified" holds a long timestamp that is compared with the
	 * CSV file's lastModified().
	 */
	public static final String LOOKUP_PREFS_NAME = "lookup pref name"; 
	/**
	 * Preference file shared by getMobileNoByKey, getPODString and setPODKey.
	 */
	public static final String POD_PREFS_NAME = "POD_PREFS_NAME";
	/**
	 * Used as a preference file name holding column headers by key, for getPODColumnHeader and
	 * setPODColumnHeader.
	 */
	public static final String POD_PREFS_COLUMN_HEADER = "POD_PREFS_COLUMN_HEADER";
	private static final String LOG_TAG = "LookupUtils";

	/**
	 * Created eagerly when the class loads; getInstance returns this same object on every call.
	 */
	private static LookupUtils instance = new LookupUtils();
	
	/**
	 * Private constructor, so instances come only from getInstance.
	 */
	private LookupUtils(){};
	
	public static LookupUtils getInstance(){
	    return instance;
	}
	
	/** This will parse the table id and the key of each lookup url.
	 * Then it will put the information of the table id, key and the pending flag in the Hashtable.
	 */
	public void parseLookupUrls(Context context, String valueStr, Hashtable<String, String[]> formPathKeys, Vector<String> populateUrls){
		// For each comma-separated URL in valueStr, derives a table id and a version key. When the
		// table's CSV needs fetching, the URL is queued in formPathKeys as url → {tableID, key,
		// reason}, and the table's CSV path is collected in populateUrls. Reason "" means a new
		// version or a missing file, "manually" means a file whose modification time differs from
		// the saved one, and "facings" marks a facings URL.
		try {
			SharedPreferences settings = context.getSharedPreferences(LOOKUP_PREFS_NAME, 0);		
			// Split on commas, so a single URL cannot itself contain a comma.
			String[] urlArr = valueStr.split(",");
			
			for (int j=0; j<urlArr.length; j++) {
				try {
				
				//look for table name from url string
				String[] param = urlArr[j].split(Pattern.quote("?"));
				// The trimmed url is the key used in formPathKeys. param is split from the
				// untrimmed entry, so leading spaces only affect the part before '?'.
				String url = urlArr[j].trim();
				if(url!=null && !url.trim().equals("")){
					Log.i(LOG_TAG,"parseLookupUrls url["+j+"]: "+url);
				}
				// Entries without exactly one '?' are skipped and add nothing to either
				// collection.
				if(param.length == 2){
					//url *.php?TABLE=MANIFEST&KEY=AVT00012
					String[] spilter = param[1].split("&");
					//i.e. TABLE=MANIFEST
					String[] tableStr = spilter[0].split("=");
					// Example: ".../x.php?TABLE=MANIFEST&KEY=AVT00012" gives param[1]
					// "TABLE=MANIFEST&KEY=AVT00012", spilter ["TABLE=MANIFEST","KEY=AVT00012"] and
					// tableID "MANIFEST". A first parameter without '=' throws here, and the
					// per-URL catch drops that entry.
					String tableID = tableStr[1].trim();
					String key = "";
					
					// POD URLs: the table id appends the values of the second and third
					// parameters, so "TABLE=P&podNum=7&s=2" gives "P72". The version key starts as
					// the saved one and is replaced by the server's answer when getNewPODVersion
					// returns non-null. A request that gets no usable answer therefore reads as an
					// unchanged version.
					if(param[1].contains("podNum") ){
						String[] podNumStr = spilter[1].split("=");
						if(podNumStr.length > 1)
							tableID += podNumStr[1].trim();
						String[] stopNoStr = spilter[2].split("=");
						if(stopNoStr.length > 1)
							tableID += stopNoStr[1].trim();
						
						Log.i(LOG_TAG,"parseLookupUrls POD table id: "+ tableID);
						String podUrl = urlArr[j];
						//Download POD version
						key = settings.getString(tableID, "");
						String serverKey = getNewPODVersion(context, podUrl);
						// Any HTTP or parse failure falls to the catch inside the loop, which skips
						// only this URL.
						if(serverKey!=null) key = serverKey;					
					}else{
						// Other URLs take the version key straight from the second parameter's
						// value, e.g. "AVT00012" in the example above.
						tableID = tableStr[1].trim();
						//i.e. KEY=AVT00012
						String[] keyStr = spilter[1].split("=");
						key = keyStr[1].trim();	
					}
					
					if(!populateUrls.contains(tableID)){
						populateUrls.add(GlobalConstants.POPULATE_PATH + tableID+".csv");
					}
					
					//Compare with saved key
					boolean bNewVersion = false;
					// A table never seen before has "" saved, so any non-empty key marks it as a
					// new version; an equal key leaves bNewVersion false.
					if(!settings.getString(tableID, "").equals(key)){
						bNewVersion = true;						
					}
					long lastUpdateTime = settings.getLong(tableID+"_last_modified", 0);
					String filePath = GlobalConstants.POPULATE_PATH + tableID+".csv";
					File csvfile = new File(filePath);
					boolean bFileNotExisted = false;
					if(!csvfile.exists()){
						bFileNotExisted = true;					
					}
					
					//Check if file and version existed in preference
					if(!formPathKeys.containsKey(url) 
							&& (bNewVersion || (!bNewVersion && bFileNotExisted))){
						//Queue the url with its table id and key
						formPathKeys.put(urlArr[j].trim(), new String[]{tableID, key, ""});
						Log.i(LOG_TAG,"parseLookupUrls add url["+j+"],due to bNewVersion: "+ bNewVersion+", bFileNotExisted:"+bFileNotExisted);
					}else if(!formPathKeys.containsKey(url)
							&& (!bFileNotExisted )
							&& csvfile.lastModified() != lastUpdateTime){
						formPathKeys.put(urlArr[j].trim(), new String[]{tableID, key, "manually"});	
						Log.i(LOG_TAG,"parseLookupUrls add url["+j+"],due to update manually");
					}else if(!formPathKeys.containsKey(url.replace("&facings=true", "")) 
							&& url.contains("facings=true")){
						formPathKeys.put(urlArr[j].trim(), new String[]{tableID, key, "facings"});	
						Log.i(LOG_TAG,"parseLookupUrls add url["+j+"],due to facings LU");
					}
						
				}
					
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Reached only when reading preferences or splitting valueStr fails, e.g. a null
			// valueStr; in that case nothing is added.
			e.printStackTrace();
		}
	}

	/**
	 * Load data from one populate table 
	 */
	public List<String[]> loadPopulateCSVData(String populatePath) {
		// Reads rows with CSVReader until readNext returns null. A missing file or read error is
		// printed, and the rows gathered so far are returned, so callers get a possibly empty list
		// rather than an exception.
		CSVReader reader;
		List<String[]> strValues = new ArrayList<String[]>();

		try{
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(populatePath))));
			reader = new CSVReader(in);
			String[] nextLine;
			while ((nextLine = reader.readNext()) != null) {
				strValues.add(nextLine);

			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		return strValues;
	}

	/**
	 * Each element child of the first <body> is one record. Its child elements become name → text
	 * pairs, where the text joins all of that child's node values. Every record shares the same
	 * populateTreeElements map built from destinationHash. A file without <body> fails at item(0)
	 * and adds no records.
	 */
	public void loadPopulateXMLData(String questionName, String populatePath, Hashtable<String, String> destinationHash, List<AutoCompleteTextElement> autoCompleteElements) {
		try{
			Hashtable<TreeElement, String> populateTreeElements = getPopulateTreeElements(destinationHash);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new File(populatePath));
			Hashtable<String, String> xmlValue = new Hashtable<String, String>();
			NodeList body = doc.getElementsByTagName("body").item(0).getChildNodes();
			for(int i=0; i<body.getLength(); i++){
				Node nd = body.item(i);
				// Whitespace text nodes between records are not ELEMENT_NODEs and are skipped.
				if(nd.getNodeType() == Node.ELEMENT_NODE){
					Log.i(LOG_TAG,"loadPopulateXMLData "+nd.getNodeName());
					NodeList childNodes = nd.getChildNodes();
					// A fresh table per record, so each AutoCompleteTextElement keeps its own
					// values.
					xmlValue = new Hashtable<String, String>();
					for(int j=0;j<childNodes.getLength();j++){
						Node childNode = childNodes.item(j);
						String name = childNode.getNodeName();
						NodeList cdChildNodes = childNode.getChildNodes();
						String value = "";
						for(int k=0;k<cdChildNodes.getLength();k++){
							// Joins every child value, so text split across several nodes, such as
							// text and CDATA sections, forms one string.
							value += cdChildNodes.item(k).getNodeValue();
						}
						// Nodes with no children produce no entry, including whitespace text
						// between fields and empty elements.
						if(childNode.getFirstChild()!=null){
							xmlValue.put(name, value);
							Log.i(LOG_TAG,"loadPopulateXMLData name:"+name+", value: "+value);
						}
						
					}
					autoCompleteElements.add(new AutoCompleteTextElement(questionName, xmlValue, populateTreeElements));
					
				}
				
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Load data from one populate table, mapping the body columns by the header captions
	 */
	public void loadPopulateXMLData2(String questionName, String populatePath, Hashtable<String, String> destinationHash, List<AutoCompleteTextElement> autoCompleteElements) {
		// Like loadPopulateXMLData, but the first <header> element maps each column tag to a
		// caption, and body values are stored under that caption. Example: header <c1>Name</c1>
		// and record <c1>Bob</c1> give {"Name":"Bob"}. Tags missing from the header are dropped,
		// and only the first child node's value is kept.
		try{
			Hashtable<TreeElement, String> populateTreeElements = getPopulateTreeElements(destinationHash);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new File(populatePath));
			NodeList header = doc.getElementsByTagName("header").item(0).getChildNodes();
			Hashtable<String, String> headerHash = new Hashtable<String, String>();
			List<String> headerList = new ArrayList<String>();
			for(int i=0; i<header.getLength(); i++){
				Node nd = header.item(i);
				if(nd.getNodeType() == Node.ELEMENT_NODE){
					headerList.add(nd.getNodeValue());
					// A header element with no child node throws here, and the catch ends the load
					// before any record is added.
					headerHash.put(nd.getNodeName(), nd.getFirstChild().getNodeValue());
				}
			}
			
			Hashtable<String, String> xmlValue = new Hashtable<String, String>();
			NodeList body = doc.getElementsByTagName("body").item(0).getChildNodes();
			for(int i=0; i<body.getLength(); i++){
				Node nd = body.item(i);
				if(nd.getNodeType() == Node.ELEMENT_NODE){
					Log.i(LOG_TAG,"loadPopulateXMLData "+nd.getNodeName());
					NodeList childNodes = nd.getChildNodes();
					xmlValue = new Hashtable<String, String>();
					for(int j=0;j<childNodes.getLength();j++){
						Node childNode = childNodes.item(j);
						String name = childNode.getNodeName();
						if(headerHash.containsKey(name)){
							if(childNode.getFirstChild()!=null){
								xmlValue.put(headerHash.get(name), childNode.getFirstChild().getNodeValue());
								Log.i(LOG_TAG,"loadPopulateXMLData name:"+headerHash.get(name)+", value: "+childNode.getFirstChild().getNodeValue());
							}
						}						
					}
					autoCompleteElements.add(new AutoCompleteTextElement(questionName, xmlValue, populateTreeElements));
					
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the form from the static FormEntryActivity.mFormEntryController, so that field must be
	 * set before this is called. refList keys are absolute name paths such as "/data/grp/q", and
	 * the whole instance tree is searched for them.
	 */
	public Hashtable<TreeElement, String> getPopulateTreeElements(Hashtable<String, String> refList){
		TreeElement populateRoot = FormEntryActivity.mFormEntryController.getModel().getForm().getInstance().getRoot();
		Hashtable<TreeElement, String> populateTreeElements = new Hashtable<TreeElement, String>();
		Log.i(LOG_TAG,"getPopulateTreeElements root : "+populateRoot.getName());
		getFlatTreeElements(refList, populateTreeElements, populateRoot, "/"+populateRoot.getName());
		
		// The enumeration serves only the trace log below.
		Enumeration<TreeElement> keys = populateTreeElements.keys();
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
			while (keys.hasMoreElements()) { 
				TreeElement key = keys.nextElement();
				Log.i(LOG_TAG,"getPopulateTreeElements key: "+populateTreeElements.get(key)+", value: "+key.getValue());
			}
		}
		
		return populateTreeElements;
	}
	
	/**
	 * Same search as getPopulateTreeElements, but on the passed controller; it logs every match
	 * regardless of the trace flag.
	 */
	public Hashtable<TreeElement, String> getPopulateTreeElements2(FormEntryController formEntryController, Hashtable<String, String> refList){
		TreeElement populateRoot = formEntryController.getModel().getForm().getInstance().getRoot();
		Hashtable<TreeElement, String> populateTreeElements = new Hashtable<TreeElement, String>();
		Log.i(LOG_TAG,"getPopulateTreeElements root : "+populateRoot.getName());
		getFlatTreeElements(refList, populateTreeElements, populateRoot, "/"+populateRoot.getName());
		
		Enumeration<TreeElement> keys = populateTreeElements.keys();
		while (keys.hasMoreElements()) { 
			TreeElement key = keys.nextElement();
			Log.i(LOG_TAG,"getPopulateTreeElements key: "+populateTreeElements.get(key)+", value: "+key.getValue());
		}
		
		return populateTreeElements;
	}
	
	/**
	 * Resolves each refList key as an XPath path contextualized against lookupRef. A destination
	 * inside a repeat therefore binds to the same repeat instance as the lookup question, instead
	 * of the whole tree being searched. Keys that are not plain paths are ignored. A key that
	 * cannot be resolved throws inside the per-key catch and is skipped.
	 */
	public Hashtable<TreeElement, String> getPopulateTreeElementsNew(FormEntryController formEntryController, Hashtable<String, String> refList, TreeReference lookupRef){
		Hashtable<TreeElement, String> populateTreeElements = new Hashtable<TreeElement, String>();
		EvaluationContext evaluationContext = new EvaluationContext(formEntryController.getModel().getForm().exprEvalContext, lookupRef);
		evaluationContext.isConstraint =true;
		evaluationContext.candidateValue = new StringData("");
		Enumeration<String> keys = refList.keys();
		while (keys.hasMoreElements()) { 
			String destinationRef = keys.nextElement();
			String populateField = refList.get(destinationRef);
			try {
				XPathConditional conditional = new XPathConditional(destinationRef);
				if(conditional.getExpr() instanceof XPathPathExpr){
					TreeReference contextualizeRef = ((XPathPathExpr)conditional.getExpr()).getReference().contextualize(evaluationContext.getContextRef());
					TreeElement destinationNode = formEntryController.getModel().getForm().getInstance().resolveReference(contextualizeRef);
					// Destinations that already hold a remembered value are left out, so
					// population does not overwrite them.
					if(destinationNode.hasRememberValue()){
						System.out.println("getPopulateTreeElementsNew continue due to existed remember: "+destinationNode.getRef()+", value:"+destinationNode.getValue());
						continue;
					}
					populateTreeElements.put(destinationNode, populateField);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		Enumeration<TreeElement> elementKeys = populateTreeElements.keys();
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
			while (elementKeys.hasMoreElements()) { 
				TreeElement key = elementKeys.nextElement();
				String value = populateTreeElements.get(key);
				Log.i(LOG_TAG,"getPopulateTreeElementsNew key: "+key+", value: "+value);
			}
		}		
		return populateTreeElements;
	}
	
	
	/**
	 * Walks every index of the form from its beginning, using the static controller, and maps each
	 * question whose name path matches a key to that key's value. The path is built from names
	 * only, e.g. "/data/rep/q" for every instance of a repeated q, so all instances match the same
	 * key. The original index is restored in finally, even after an error.
	 */
	public Hashtable<FormIndex, String> getPopulateIndexes(Hashtable<String, String> destinationRef){
		Log.i(LOG_TAG,"getPopulateIndexes");
		Hashtable<FormIndex, String> populateIndexs = new Hashtable<FormIndex, String>();
		FormEntryModel formEntryModel = FormEntryActivity.mFormEntryController.getModel();
		FormIndex formIndex = formEntryModel.getFormIndex();		
		
		try{
			FormEntryActivity.mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			FormIndex indx = formEntryModel.getFormIndex();

			while (true) {
				// incrementIndex moves one step; the loop stops once the index leaves the form.
				indx = formEntryModel.getForm().incrementIndex(indx);
				if (formEntryModel.getEvent(indx) == FormEntryController.EVENT_QUESTION) {
					TreeReference ref = indx.getReference();
					StringBuffer refStr = new StringBuffer();
					for (int i = 0; i < ref.size(); i++) {
						refStr.append("/" + ref.getName(i));
					}
					if(destinationRef.containsKey(refStr.toString())){
						populateIndexs.put(indx, destinationRef.get(refStr.toString()));
					}
				}

				if (indx.isInForm()) {
					// we are inside a form.
				} else {
					break;
				}
			}
		}catch(OutOfMemoryError err){
			// Errors, including OutOfMemoryError and StackOverflowError, end the walk and return
			// the matches found so far.
			Log.i(LOG_TAG,"getPopulateIndexes OutOfMemoryError");
		}catch(StackOverflowError error){
			error.printStackTrace();
			Log.i(LOG_TAG,"getPopulateIndexes StackOverflowError");
		}catch(Exception exception){
			exception.printStackTrace();
		}finally{
			FormEntryActivity.mFormEntryController.jumpToIndex(formIndex);
		}
		return populateIndexs;
	}
	
	/**
	 * Depth-first walk. ref carries the names from the root without repeat multiplicities, so
	 * every repeat instance of a field matches the same refList key and each is added. A matched
	 * child is still descended into when it can have children.
	 */
	private void getFlatTreeElements(Hashtable<String, String> refList, Hashtable<TreeElement, String> populateTreeElements, TreeElement treeElement, String ref){
		for(int i=0;i<treeElement.getNumChildren();i++){
			TreeElement treeChild = treeElement.getChildAt(i);
			//Find whether this child has a corresponding LU field, if yes put it to hashtable
			if(refList.containsKey(ref+"/"+treeChild.getName())){
				if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
					Log.i(LOG_TAG,"getFlatTreeElements key: "+treeChild+", value: "+refList.get(ref+"/"+treeChild.getName()));
				}			
				populateTreeElements.put(treeChild, refList.get(ref+"/"+treeChild.getName()));
			}
			//Go through all children recursively
			if(treeChild.isChildable()){
				getFlatTreeElements(refList, populateTreeElements, treeChild, ref+"/"+treeChild.getName());
			}
		}
	}
	
	/**
	 * True only when the element exists, has a lookup, and that lookup names a lookupField; a null
	 * element gives false.
	 */
	public boolean isLookup(TreeElement q){
		boolean ret = false;
		if(q != null && q.getLookup()!=null && q.getLookup().lookupField != null)
		{
			ret = true;
			Log.i(LOG_TAG,"isLookup : true");
		}
		else
			Log.i(LOG_TAG,"isLookup : false");
		
		return ret;
	}
	
	/**
	 * Turns "dest=col, dest2=col2" into {"dest":"col","dest2":"col2"}, trimming both sides. A
	 * later duplicate destination replaces the earlier one. A null or blank list returns an empty
	 * table.
	 */
	public Hashtable<String,String> getFieldListHash(String fieldList){
		Hashtable<String, String> hashRet = new Hashtable<String, String>();
		if(fieldList != null && !fieldList.trim().equals("")){
			Log.i(LOG_TAG,"getFieldListHash: fieldList: "+fieldList);
			String[] strValues = fieldList.split(",");
			if (strValues.length > 0) {
				for(int m=0;m<strValues.length; m++){
					String[] colum = strValues[m].split("=");
					if(colum.length > 0){
						hashRet.put(colum[0].trim(), colum[1].trim());
					}
				}
			}	
			
		}
		Log.i(LOG_TAG,"getFieldListHash: return: "+hashRet);
		return hashRet;
	}
	
	/**
	 * Requests the caption variant of a facings URL by swapping facings=true for facings=data;
	 * network errors propagate to the caller. Only a 200 response with a non-empty body is stored,
	 * under key in FACINGS_CAPTIONS_PREFS_NAME; otherwise the stored captions stay as they were.
	 */
	public void updateFacingsCaptions(Context context,String lookupUrl,String key) throws Exception{
		
		String facingsCaptionsUrl = lookupUrl.replace("facings=true", "facings=data");	
		Log.i(LOG_TAG,"updateFacingsCaptions: lookupUrl: "+facingsCaptionsUrl);
		
		HttpConnUtil httpConnUtil = new HttpConnUtil(facingsCaptionsUrl, HttpConnUtil.METHOD.GET);
		httpConnUtil.excecute();
		int responseCode = httpConnUtil.getReponseCode();
		String facingsCaptionsStr = "";
		if(responseCode == 200){
			if(!StringUtils.isNullOrEmpty(httpConnUtil.getOuputStr())){
				// The "," separators collapse to commas, and the substring then drops the first
				// character and the last two: a body "A","B"] becomes "A,B"] and then A,B.
				String customerCaptionStrs = httpConnUtil.getOuputStr().replace("\",\"", ",");
				//Strip the surrounding characters
				facingsCaptionsStr = customerCaptionStrs.substring(1,customerCaptionStrs.length()-2);
				
				SharedPreferences settings = context.getSharedPreferences(FACINGS_CAPTIONS_PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(key, facingsCaptionsStr);
				// commit writes synchronously, so the captions are saved when this returns.
				editor.commit();
			}
			
		}
		Log.i(LOG_TAG,"updateFacingsCaptions download facings LU captions response: "+responseCode);
		Log.i(LOG_TAG,"updateFacingsCaptions: "+facingsCaptionsStr);
		
	}

	/**
	 * Preference file written by updateFacingsCaptions and read by getFacingsCaptions.
	 */
	public static final String FACINGS_CAPTIONS_PREFS_NAME = "FacingsCaptionsPrefs";
	/**
	 * Returns "" when nothing has been stored for key.
	 */
	public String getFacingsCaptions(Context context,String key){
		SharedPreferences settings = context.getSharedPreferences(FACINGS_CAPTIONS_PREFS_NAME, 0);	
		String caption = settings.getString(key, "");
		Log.i(LOG_TAG,"getFacingsCaptions: "+ caption);
		return caption;
	}
		
	/**
	 * Re-queries the lookup table for just the destination columns of the row under cursor, using
	 * that row's "_id", then fills the destinations with the other populateN. cursor must already
	 * sit on the chosen row.
	 */
	public void populateN(Context context,Cursor cursor, FormEntryPrompt fep, FormEntryController formEntryController, Hashtable<String, String> refList, 
							Hashtable<TreeElement, String> populateTreeElements, boolean bNeedTrigger, Vector affectedRefList) throws Exception{
		
		boolean bIsSearchUndValue = fep.isSearchUndValue();
		FileDbAdapter dba = new FileDbAdapter(context);
		dba.openReadOnly();
		Cursor populateCursor = null;

		try {
			String recordKey = cursor.getString(cursor.getColumnIndex("_id"));
			
			// Column names come from the refList values. Hashtable order is unspecified, which
			// does not matter because populateN reads columns by name.
			String[] rKey = new String[refList.values().size()];
			refList.values().toArray(rKey);
			populateCursor = dba.getLookupData(fep.getLookup().lookupTable, rKey, recordKey);
			populateN(context, populateCursor, bIsSearchUndValue, formEntryController, populateTreeElements, bNeedTrigger, affectedRefList);
			
		} catch (Exception e) {
			// On failure the query cursor is closed and the exception is rethrown to the caller.
			e.printStackTrace();
			if (populateCursor != null) populateCursor.close();
			Log.e(LOG_TAG,"Column(s) not exist!");
			throw e;
		}finally{
			// The nested finally closes the database even if closing the cursor throws.
			try {
				if (populateCursor != null && !populateCursor.isClosed()) populateCursor.close();
			} finally {
				dba.closeReadOnly();
			}
		}
	}
	
	/**
	 * For each destination element inside the current question's scope, reads its column from the
	 * cursor's current row and stores the converted value; a null or empty column clears the
	 * destination. A failure on one destination is logged, and the loop moves to the next. An
	 * empty or null cursor changes nothing.
	 */
	public void populateN(Context context,Cursor cursor, boolean bIsSearchUndValue,FormEntryController formEntryController, Hashtable<TreeElement, String> populateTreeElements, 
			boolean bNeedTrigger, Vector affectedRefList) throws Exception{
		FormEntryModel formEntryModel = formEntryController.getModel();
		// The scope is the parent of the element at the model's current index, so the controller
		// must be positioned on the lookup question before this runs.
		TreeElement parentNode = formEntryModel.getForm().getInstance().resolveReference(formEntryModel.getFormIndex().getReference()).getParent();
		
		FileDbAdapter dba = new FileDbAdapter(context);
		dba.openReadOnly();
		List<TreeElement> populateAnswers = new ArrayList<TreeElement>();
		try {
			Enumeration<TreeElement> keys = populateTreeElements.keys(); 
			if (cursor != null && cursor.getCount() > 0) {
				while (keys.hasMoreElements()) { 
					TreeElement populateTreeElement = keys.nextElement();
					try{
						if(populateTreeElement != null){
							// hasParent limits filling to destinations in the lookup question's
							// group or repeat instance, or beside it under that group's parent, so
							// other repeat instances keep their values.
							if(hasParent(parentNode, populateTreeElement)){
								String columnName = populateTreeElements.get(populateTreeElement);
								Log.i(LOG_TAG,"populateN Question: "+populateTreeElement.getName()+" by column "+columnName+" ; DataType: "+populateTreeElement.dataType+" ; Input Type: "+populateTreeElement.inputType+" value: "+populateTreeElement.getValue());
								String populateValue = cursor.getString(cursor.getColumnIndex(columnName));
								if(populateValue == null || (populateValue != null && populateValue.equals(""))){
									populateTreeElement.setAnswer(null);
									Log.i(LOG_TAG,"populateN SET null due to null/empty");
									continue;
								}
								Log.i(LOG_TAG,"populateN populateValue: " + populateValue);
								IAnswerData autoCompleteAns = getPopulateValueByCursor(context, cursor, columnName, populateTreeElement, bIsSearchUndValue, formEntryController);
								Log.i(LOG_TAG,"populateN SET value: "+autoCompleteAns);
								// setValue receives null when the conversion rejects the text.
								populateTreeElement.setValue(autoCompleteAns);
								
								if((populateTreeElement.dataType == 11 || populateTreeElement.dataType == 20) 
										&& populateTreeElement.isAllowParsing()){
									populateAnswers.add(populateTreeElement);
									
								}
							}
						}
					}catch(Exception exception){
						Log.e(LOG_TAG,"populateN error :");
						exception.printStackTrace();
					}
					
					// With triggering on and no affectedRefList, dependent lookup questions under
					// the scope are cleared; this runs once per destination iteration.
					if(bNeedTrigger && affectedRefList == null){
						FormEntryPrompt prompt = formEntryModel.getQuestionPrompt();
						processWhenDataChanged(null, parentNode, prompt.getDataName(), prompt.getDataName(), false);
					}
				}
				// After all destinations are written, their triggerables fire, so dependent
				// calculations see the new values.
				if(bNeedTrigger){
					triggerDestinationQuestionsNew(formEntryController, populateTreeElements);
				}
				
			} else
				Log.i(LOG_TAG,"populateN no lookup record!");
		}finally{
			dba.closeReadOnly();
		}
		
	}
	
	/**
	 * Defaults bIsRetrieve to false.
	 */
	public IAnswerData getPopulateValueByCursor(Context context, Cursor cursor,String columnName, TreeElement populateTreeElement, boolean bIsSearchUndValue,FormEntryController formEntryController) {
		return getPopulateValueByCursor(context, cursor,columnName, populateTreeElement, bIsSearchUndValue,formEntryController, false);
	}
	
	/**
	 * @param bIsSearchUndValue : if TRUE, get value is underlying value; if FALSE, get value is display value
	 */
	public IAnswerData getPopulateValueByCursor(Context context, Cursor cursor,String columnName, TreeElement populateTreeElement, 
			boolean bIsSearchUndValue,FormEntryController formEntryController, boolean bIsRetrieve) {
		
		// Returns null for null or empty column text before any conversion; otherwise
		// getPopulateValue converts it.
		String populateValue = cursor.getString(cursor.getColumnIndex(columnName)); 
		
		if(populateValue == null || (populateValue != null && populateValue.equals(""))){
			Log.i(LOG_TAG,"getPopulateValueByCursor RETURN null due to null/empty");
			return null;
		}
		
		IAnswerData autoCompleteAns = getPopulateValue(context, populateValue, populateTreeElement, bIsSearchUndValue, formEntryController, bIsRetrieve);
		Log.i(LOG_TAG,"getPopulateValueByCursor ret: "+autoCompleteAns);
		return autoCompleteAns;
		
	}
	
	/**
	 * Defaults bIsRetrieve to false.
	 */
	public IAnswerData getPopulateValue(Context context, String populateValue, TreeElement populateTreeElement,boolean bIsSearchUndValue, FormEntryController formEntryController) {
		return getPopulateValue(context, populateValue, populateTreeElement, bIsSearchUndValue, formEntryController, false);
	}
	
	/**
	 * Converts lookup text into an answer by the destination's dataType, returning null when the
	 * text cannot be parsed or fails validation. Select types are checked against the field's
	 * choices, and limit-to-list text fields against the lookup table. dataTypes 4, 5 and 6 return
	 * null at once when the field is not editable and already has a value. bIsSearchUndValue picks
	 * the underlying value over the caption; bIsRetrieve switches date-time and time parsing to
	 * the account format.
	 */
	public IAnswerData getPopulateValue(Context context, String populateValue, TreeElement populateTreeElement,boolean bIsSearchUndValue, FormEntryController formEntryController, boolean bIsRetrieve) {
		IAnswerData autoCompleteAns = null;
		String captionText = "";
		String underlyingValue = "";
		//value reported in the final log
		String resultValue = populateValue;
		Log.i(LOG_TAG,"getPopulateValue populateValue: "+populateValue);
		if(populateTreeElement.dataType == 13){
			// Example: "- a<br><br>- b" becomes "- a$$- b". The leading "- " is then dropped to
			// give "a$$- b", and the inner "$$- " becomes "$$", leaving "a$$b".
			captionText = populateValue.replace("<br><br>","$$");
			if (captionText.indexOf("- ")==0) {
				captionText=captionText.substring(2);
			}
			if (captionText.indexOf("$$- ")!=0) {
				captionText=captionText.replace("$$- ","$$");
			}
			resultValue = captionText;
			autoCompleteAns = XFormAnswerDataParser.getAnswerData(captionText, populateTreeElement.dataType);
		}else if(populateTreeElement.dataType == 10){
			// Accepts exactly four space-separated numbers, e.g. "1.5 2.5 10 5". The parsed
			// doubles only test the text; any other count, or a non-number, leaves the answer
			// null.
			String[] geoStr = populateValue.trim().split(" ");
			if(geoStr.length == 4){

				try {
					Double latitude = Double.parseDouble(geoStr[0]);
					Double longitude = Double.parseDouble(geoStr[1]);
					Double altitude = Double.parseDouble(geoStr[2]);
					Double accuracy = Double.parseDouble(geoStr[3]);
					autoCompleteAns = XFormAnswerDataParser.getAnswerData(populateValue.trim(), populateTreeElement.dataType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(populateTreeElement.dataType == 4){
			if(!populateTreeElement.isAllowEdit() && populateTreeElement.getValue() != null && populateTreeElement.getValue().getValue() != null){
				return null;
			}
			// Text containing "/" is tried with parseDateTimeN first. Otherwise, or if that fails,
			// parseDateTime is used, and a failure of both yields null.
			if(populateValue.contains("/") && DateUtils.parseDateTimeN(populateValue.trim()) != null){
				autoCompleteAns = new DateData(DateUtils.parseDateTimeN(populateValue.trim()));
			}else{
				Date date = DateUtils.parseDateTime(populateValue.trim());
				if(date != null){
					autoCompleteAns = new DateData(date);
				}
			}
			
		}else if(populateTreeElement.dataType == 6){
			if(!populateTreeElement.isAllowEdit() && populateTreeElement.getValue() != null && populateTreeElement.getValue().getValue() != null){
				return null;
			}
			// Retrieve mode parses with the account date-time format from DateUtils. It switches
			// to Locale.ENGLISH when times are not shown as military or the format includes a time
			// zone. A parse failure is printed and yields null.
			if(bIsRetrieve){
				try{
					SimpleDateFormat dateFormatter = new SimpleDateFormat(DateUtils.getAccDateTimeFormat(context));
					if( !CustomLayoutUtils.getInstance().isDisplayAsMilitary(context)|| CustomLayoutUtils.getInstance().isTimeZoneInFormat(context)){
						dateFormatter = new SimpleDateFormat(DateUtils.getAccDateTimeFormat(context),Locale.ENGLISH);
					}
					Date defaultDate = dateFormatter.parse(populateValue.trim());
					autoCompleteAns = new DateTimeData(defaultDate);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(populateValue.contains("/") && DateUtils.parseDateTimeN(populateValue.trim()) != null){
				autoCompleteAns = new DateTimeData(DateUtils.parseDateTimeN(populateValue.trim()));
			}else{
				// Without "/", parseDateTimeN is tried first and parseDateTime is the fallback.
				Date date = DateUtils.parseDateTimeN(populateValue.trim());
				if(date == null){
					date = DateUtils.parseDateTime(populateValue.trim());
				}
				if(date != null){
					//keep the part of the current value that the parsed date does not carry
					if(populateTreeElement.getValue() instanceof DateTimeData){
						date = XPathFuncExpr.replaceDate(date, (Date)populateTreeElement.getValue().getValue());
					}
					autoCompleteAns = new DateTimeData(date);
				}
			}
			
		}else if(populateTreeElement.dataType == 5){
			if(!populateTreeElement.isAllowEdit() && populateTreeElement.getValue() != null && populateTreeElement.getValue().getValue() != null){
				return null;
			}
			// Retrieve mode for times: when the text contains "/", the part up to the first space
			// is dropped, so "x/y 10:30" is parsed as "10:30" with the account time format.
			if(bIsRetrieve){
				try{
					SimpleDateFormat dateFormatter = new SimpleDateFormat(DateUtils.getAccTimeFormat(context));
					if(!CustomLayoutUtils.getInstance().isDisplayAsMilitary(context)|| CustomLayoutUtils.getInstance().isTimeZoneInFormat(context)){
						dateFormatter = new SimpleDateFormat(DateUtils.getAccTimeFormat(context),Locale.ENGLISH);
					}
					if(populateValue.contains("/")){
						resultValue = populateValue.substring(populateValue.indexOf(" ")+1);
					}
					Date defaultDate = dateFormatter.parse(resultValue.trim());
					if(CustomLayoutUtils.getInstance().isTimeZoneInFormat(context)){
						DateUtils.correct1970Date(resultValue.trim(), defaultDate, dateFormatter);
					}
					autoCompleteAns = new TimeData(defaultDate);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(populateValue.contains(":") && (DateUtils.parseDateTimeN(populateValue.trim()) != null)){
				autoCompleteAns = new TimeData(DateUtils.parseDateTimeN(populateValue.trim()));
			}
			
		}else if(populateTreeElement.dataType == 2 || populateTreeElement.dataType == 21){
			// BigDecimal accepts decimals and exponents, and longValue drops the fraction, so
			// "12.9" gives 12 and "1e3" gives 1000. Non-numeric text is logged and yields null.
			try{
				Long parsedLong = new BigDecimal(populateValue).longValue();
				autoCompleteAns = new LongData(parsedLong);
			}catch(NumberFormatException e){
				Log.e(LOG_TAG, "getPopulateValue NumberFormatException: "+populateValue);
			}
		}else if(populateTreeElement.dataType == 8){		
			
			// Both escaped and raw br tags become spaces, then '-' and '/' become '_', so
			// "a-b<br>c/d" turns into "a_b c_d" before it is parsed into selections.
			captionText=populateValue.replace("&lt;br&gt;", "<br>");
			captionText=captionText.replace("&lt;BR&gt;", "<BR>");
			captionText=captionText.replace("&lt;br/&gt;", "<br/>");
			captionText=captionText.replace("&lt;BR/&gt;", "<BR/>");
			captionText=captionText.replace("<br/>", " ");
			captionText=captionText.replace("<br>", " ");
			captionText=captionText.replace("<BR/>", " ");
			captionText=captionText.replace("<BR>", " ");
			underlyingValue = captionText.replace("-", "_").replace("/", "_");
			
			autoCompleteAns = XFormAnswerDataParser.getAnswerData(underlyingValue, populateTreeElement.dataType);
			
			//should validate value before assign it to the field.
			FormEntryPrompt fep= getFormEntryPrompt(formEntryController, populateTreeElement);
			Vector<SelectChoice> selectChoices = fep.getSelectChoices();
			
			Vector<Selection> selections = new Vector<Selection>();
			if(autoCompleteAns != null){
				selections = (Vector<Selection>)autoCompleteAns.getValue();
			}
			
			ArrayList<Selection> invalidSelections = new ArrayList<Selection>();
			// Each parsed selection is checked against the choice values. An exact match stays, a
			// match ignoring case is replaced by the choice's own value, and anything else is
			// removed. With choices Red and Blue, the selections red and green leave just Red.
			for(int i=0;i<selections.size();i++){
				boolean bValideSel = false;
				for(int j=0; j<selectChoices.size();j++){
					if(selectChoices.get(j).getValue().equals(selections.elementAt(i).getValue())){
						//valid
						bValideSel = true;
						break;
					}else if(selectChoices.get(j).getValue().toLowerCase().equals(selections.elementAt(i).getValue().toLowerCase())){
						selections.setElementAt(new Selection(selectChoices.get(j).getValue()), i);
						bValideSel = true;
						break;
					}
				}
				
				if(!bValideSel){
					invalidSelections.add(selections.elementAt(i));
				}
			}
			
			for(Selection sel : invalidSelections){
				// The removed value is also cut from underlyingValue, which is only used for the
				// final log.
				underlyingValue = underlyingValue.replace(sel.getValue(), "");
				Log.i(LOG_TAG,"getPopulateValue remove item: "+sel.getValue());
				selections.remove(sel);
			}
			resultValue = underlyingValue;
			autoCompleteAns.setValue(selections);
				
			
		}else if(populateTreeElement.dataType == 7){
			// Same br handling as the multi-select branch; '-' and '/' become '_' only when
			// searching by underlying value.
			captionText=populateValue.replace("&lt;br&gt;", "<br>");
			captionText=captionText.replace("&lt;BR&gt;", "<BR>");
			captionText=captionText.replace("&lt;br/&gt;", "<br/>");
			captionText=captionText.replace("&lt;BR/&gt;", "<BR/>");
			captionText=captionText.replace("<br/>", " ");
			captionText=captionText.replace("<br>", " ");
			captionText=captionText.replace("<BR/>", " ");
			captionText=captionText.replace("<BR>", " ");
			underlyingValue = captionText;
			if(bIsSearchUndValue){
				underlyingValue = underlyingValue.replace("-", "_").replace("/", "_");
			}
			resultValue = underlyingValue;
			String[] values = underlyingValue.split("\\$\\$");
			if(values.length >= 2){
				//$$ case: underlying$$caption
				captionText = values[1];
				underlyingValue = values[0];
			}else{
				//Normal case
				captionText = underlyingValue;
				underlyingValue = underlyingValue;
			}
			Log.i(LOG_TAG,"getPopulateValue captionText: "+captionText+", underlyingValue: "+underlyingValue);
			// Searching by underlying value parses the value half; otherwise the caption half is
			// parsed and matched against choice captions below.
			if(bIsSearchUndValue){
				autoCompleteAns = XFormAnswerDataParser.getAnswerData(underlyingValue, populateTreeElement.dataType);
			}else{
				autoCompleteAns = new SelectOneData();
				autoCompleteAns = XFormAnswerDataParser.getAnswerData(captionText, populateTreeElement.dataType);
			}
			
			//should validate value before assign it to the field.
			getFormEntryPrompt(formEntryController, populateTreeElement);
			Vector<SelectChoice> selectChoices = populateTreeElement.getSelectChoices();
			
			boolean validateVal = false;
			// Caption mode stores the value of the choice whose caption matches exactly or
			// ignoring case, so caption "yes" against a choice captioned "Yes" with value "1"
			// gives Selection("1"). Underlying mode keeps an exact value match and replaces a
			// case-insensitive match with the choice's value. No match, or no choices, returns
			// null.
			if(autoCompleteAns != null && selectChoices != null){
				for(int j=0; j<selectChoices.size();j++){
					if(!bIsSearchUndValue){
						//captionText 
						if(selectChoices.get(j).getCaption().equals(captionText.trim())){
							autoCompleteAns.setValue(new Selection(selectChoices.get(j).getValue()));
							//valid
							validateVal = true;
							break;
						}else if(selectChoices.get(j).getCaption().toLowerCase().equals(captionText.toLowerCase().trim())){
							autoCompleteAns.setValue(new Selection(selectChoices.get(j).getValue()));
							validateVal = true;
							break;
						}
					}else{
						//underlyingValue
						if(selectChoices.get(j).getValue().equals(underlyingValue.trim())){
							//valid
							validateVal = true;
							break;
						}else if(selectChoices.get(j).getValue().toLowerCase().equals(underlyingValue.toLowerCase().trim())){
							autoCompleteAns.setValue(new Selection(selectChoices.get(j).getValue()));
							validateVal = true;
							break;
						}
					}
				}
			}
			if(!validateVal){
				autoCompleteAns = null;
			}		
			
		}else if(populateTreeElement.dataType == 11 && "int".equals(populateTreeElement.inputType)){
			try{
				Long parsedLong = new BigDecimal(populateValue).longValue();
				autoCompleteAns = new LongData(parsedLong);
			}catch(NumberFormatException e){
				autoCompleteAns = null;
			}
		}else if(populateTreeElement.dataType == 1){
			String answerText;
			// Integer-input text must parse as a number, yet the original text becomes the answer,
			// so "007" stays "007". Non-numeric text leaves the answer null.
			if(populateTreeElement.inputType != null && "int".equals(populateTreeElement.inputType)){
				answerText = populateValue;
				try{
					Long parsedLong = new BigDecimal(populateValue).longValue();
					new LongData(parsedLong);
					autoCompleteAns = XFormAnswerDataParser.getAnswerData(populateValue, populateTreeElement.dataType);
				}catch(NumberFormatException e){
					//not a number: leave the answer empty
				}
			}else{
				// For "A1$$Apple" the underlying value is "A1" and the caption "Apple"; without
				// "$$" both are the whole text.
				String[] values = populateValue.split("\\$\\$");
				if(values.length >= 2){
					captionText = values[1];
					underlyingValue = values[0];
				}else{
					captionText = populateValue;
					underlyingValue = populateValue;
				}
				// Without "@" in the underlying part, display mode answers with the caption. With
				// "@", the whole raw text is used, "$$" included. br tags then become newlines.
				if(!underlyingValue.contains("@")){
					Log.i(LOG_TAG,"getPopulateValue plain answers: "+populateValue+", bIsSearchUndValue:  "+bIsSearchUndValue );
					if(!bIsSearchUndValue){
						underlyingValue = captionText;	
					}
				}else{
					underlyingValue = populateValue;
				}
				answerText = replaceBRTagWithOther(underlyingValue, "\n");
				autoCompleteAns = XFormAnswerDataParser.getAnswerData(answerText, populateTreeElement.dataType);
			}
				
			//should validate value before assign it to the field.
			if(isLookup(populateTreeElement) && populateTreeElement.isLimitToList() && !isExistOnLookup(context, answerText, getFormEntryPrompt(formEntryController, populateTreeElement))){
				Log.i(LOG_TAG,"Destination is lookup with limit to list but data not on list");
				autoCompleteAns = null;
			}
		}else if(populateTreeElement.dataType == 22){
			// Dashes are dropped first, e.g. "4111-1111" becomes "41111111". The digits are stored
			// encrypted with AesUtilsIOS only when StringUtils.isValidCreditCardNumber accepts
			// them; otherwise the answer is null.
			populateValue = populateValue.replace("-", "");
			if(StringUtils.isValidCreditCardNumber(populateValue.trim())){				
				autoCompleteAns = new StringData( AesUtilsIOS.encrypt(populateValue.trim()));
			}else{
				autoCompleteAns = null;
			}
		}else{
			//Other data types are parsed from the text
			autoCompleteAns = XFormAnswerDataParser.getAnswerData(populateValue, populateTreeElement.dataType);
		}
		
		if(autoCompleteAns != null){
			Log.i(LOG_TAG,"getPopulateValue RETURN value: "+resultValue);
		}else{			
			Log.i(LOG_TAG,"getPopulateValue RETURN NULL due to null/empty/invalid value !");
		}
			
		return autoCompleteAns;
	}
	
	/**
	 * Delegates to CommonUtils to find the prompt bound to the element.
	 */
	public FormEntryPrompt getFormEntryPrompt(FormEntryController formEntryController,
			TreeElement populateTreeElement) {
	
		return CommonUtils.getInstance().getFormEntryPromptByTreeElement(formEntryController, populateTreeElement);
	}
	
	/**
	 * Climbs the child's ancestors. A missing parent or a template ancestor returns false, so
	 * template rows of a repeat never count. It returns true at an ancestor that is parent itself
	 * or parent's own parent, or when parent and that ancestor both report isJLLGridTable().
	 * Elements elsewhere climb to the root and return false.
	 */
	private boolean hasParent(TreeElement parent, TreeElement child){
		if(child.getParent() == null || child.getParent().getMult() == TreeReference.INDEX_TEMPLATE){
			return false;
		}
		if(child.getParent() == parent || (parent.isJLLGridTable() && child.getParent().isJLLGridTable())  || child.getParent() == parent.getParent()){
			return true;
		}else{
			return hasParent(parent, child.getParent());
		}
	}

	private String replaceBRTag(String populateValue) {
		return replaceBRTagWithOther(populateValue, " ");
	}
	
	/**
	 * Escaped tags are unescaped first, so both spellings end up replaced. Only the exact lower-
	 * and upper-case forms are handled: "a&lt;br&gt;b" with "\n" gives "a\nb", while "<Br>" is
	 * left alone.
	 */
	private String replaceBRTagWithOther(String populateValue, String tag) {
		populateValue=populateValue.replace("&lt;br&gt;", "<br>");
		populateValue=populateValue.replace("&lt;BR&gt;", "<BR>");
		populateValue=populateValue.replace("&lt;br/&gt;", "<br/>");
		populateValue=populateValue.replace("&lt;BR/&gt;", "<BR/>");
		populateValue=populateValue.replace("<br/>", tag);
		populateValue=populateValue.replace("<br>", tag);
		populateValue=populateValue.replace("<BR/>", tag);
		populateValue=populateValue.replace("<BR>", tag);
		return populateValue;
	}
	
	/**
	 * Invoked when valued of the data at dcr changed. 
	 */
	public void processWhenDataChanged(Hashtable<String,TreeElement> refList, TreeElement topLevel, String fieldName, String dcr, boolean isForceClearDest) {
		
		// Recursively scans topLevel's children. A lookup child that depends on fieldName is
		// cleared together with its destinations, recorded in refList by name, and searched with
		// its own name, so chains of dependent lookups cascade. Other non-leaf, non-template
		// children are searched with their own names. The element named dcr (compared ignoring
		// case) keeps its value; with isForceClearDest its destinations are still cleared.
		Log.d(LOG_TAG, "processWhenDataChanged: " + fieldName+" forcedClear "+isForceClearDest);
		// A new table per top-level call; recursive calls share it, so every cleared lookup can
		// mark its dependents.
		if(refList == null) {
			refList = new Hashtable<String, TreeElement>();
		}
        for(int i = 0; i < topLevel.getNumChildren(); i++) {
            TreeElement child = topLevel.getChildAt(i);
            Log.d(LOG_TAG, "child: " + child.getName());
            if(((LookupUtils.getInstance()).isLookup(child) && isDependent(child, refList, fieldName))) {
            	if(isForceClearDest){
            		if(!dcr.equalsIgnoreCase(child.getName())){
            			child.setValue(null);
            		}
            		clearDestinations(child);
            		
            	}else{	
            		if(!dcr.equalsIgnoreCase(child.getName())){
	            		child.setValue(null);
	            		clearDestinations(child);
            		}
            	}
            	
            	// Keyed by element name, so same-named lookups in different groups share one
            	// entry.
            	refList.put(child.getName(), child); // Overwrite it.
               //recursive call to find other dependents of the current element.
            	processWhenDataChanged(refList, child, child.getName(), dcr, isForceClearDest);
            } else if(!child.isLeaf() && child.getMult() != TreeReference.INDEX_TEMPLATE) {
            	processWhenDataChanged(refList, child, child.getName(), dcr, isForceClearDest);
            } else{
            	Log.d(LOG_TAG, "isLeaf: " + child.getName());
            }
        }
    }
	
	/**
	 * Finds the child lookup's destinations from its field list through getPopulateTreeElements,
	 * which needs the static FormEntryActivity.mFormEntryController. It clears only the
	 * destinations that hasParent places in the scope of the child's parent. A failure on one
	 * element is logged, and the rest are still cleared.
	 */
	private void clearDestinations(TreeElement child){
		
    	String fieldList;
    	if(isLookup(child)){
    		fieldList = child.getLookup().getFieldList();
    	}else{
    		fieldList = "";
    	}
    	
    	Hashtable<String, String> fieldListHash = getFieldListHash(fieldList);
    	Hashtable<TreeElement, String> populateTreeElements = getPopulateTreeElements(fieldListHash);
    	
    	Enumeration<TreeElement> keys = populateTreeElements.keys();
    	
    	while(keys.hasMoreElements()){
    		try{
		        TreeElement elm = keys.nextElement();
		        Log.d(LOG_TAG, "elm "+elm.getName());
		        if((elm != null) && this.hasParent(child.getParent(), elm)){
		            Log.d(LOG_TAG, "Cleared: "+elm.getName());
		            elm.setValue(null);
		        }
    		}catch(Exception e){
    			Log.e(LOG_TAG, "ClearDestinations :"+e);
    			e.printStackTrace();
    		}
        }
    }
    
    /**
     * Condition checking for auto clear. 
     */
    private boolean isDependent(TreeElement elm2check, Hashtable<String, TreeElement> refList, String dcr) {
    	// True when the element is itself named dcr, ignoring case. Otherwise, for a lookup, the
    	// lookupField entries after the first are references whose last path segment is looked up
    	// in refList. With lookupField "CODE,/data/grp/region", a cleared element named "region"
    	// makes this element dependent; that lookup is case-sensitive.
    	if(dcr.equalsIgnoreCase(elm2check.getName())){
    		Log.i(LOG_TAG, "isDependent: TRUE");
    		return true;
    	}else if(isLookup(elm2check)){		
    		Log.d(LOG_TAG, "refList: "+refList);
    		String[] lookupField2check = elm2check.getLookup().lookupField.split(",");
    		Log.d(LOG_TAG, "LookupField: "+elm2check.getLookup().lookupField);
    		if(lookupField2check != null && lookupField2check.length > 0){
    			for(int m=1;m<lookupField2check.length; m++){
    				String tempStr = lookupField2check[m];
    				String field = tempStr.substring(tempStr.lastIndexOf("/")+1);
    				if(refList != null && refList.containsKey(field)){
    					Log.i(LOG_TAG, "isDependent: TRUE");
    					return true;
    				}
    			}
    		}
    	}
    	Log.i(LOG_TAG, "isDependent: FALSE");
    	return false;
    }
    
    /**
     * Triggers a question prompt refresh after the change of a value. This should be done, in order to reflect on the screen.
     */
    void triggerDestinationQuestionsNew(FormEntryController formEntryController,Hashtable<TreeElement, String> populateTreeElements){
    	// Fires triggerables directly on each destination's reference, without moving the form
    	// index. A failure on one destination is logged, and the rest still fire.
    	Enumeration<TreeElement> keys = populateTreeElements.keys();
    	while(keys.hasMoreElements()){
    		try{
	    		TreeElement elm = keys.nextElement();
	    		if (elm != null){
	    			Log.d(LOG_TAG, "triggerDestinationQuestionsNew: "+elm.getRef());
	    			formEntryController.getModel().getForm().triggerTriggerables(elm.getRef());
	    		}
    		}catch(Exception e){
    			Log.e(LOG_TAG, "triggerDestinationQuestionsNew :"+e);
    			e.printStackTrace();
    		}
    	}
    }
    
	/**
	 * Walks the whole form from its beginning with stepToNextEvent and fires triggerables at each
	 * index whose instance element is a destination. It jumps back to the saved index in finally,
	 * also after errors.
	 */
	private void triggerDestinationQuestions(
			FormEntryController formEntryController,
			Hashtable<TreeElement, String> populateTreeElements) {
		Log.i(LOG_TAG, "triggerDestinationQuestions");
		FormEntryModel formEntryModel = formEntryController.getModel();
		FormIndex formIndex = formEntryModel.getFormIndex();		
		try{
			formEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			int event = formEntryController.stepToNextEvent();
			while(formEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM){
				TreeReference ref = formEntryModel.getForm().getChildInstanceRef(formEntryModel.getFormIndex());
	
				TreeElement treeElement = formEntryModel.getForm().getInstance().resolveReference(ref);
				if(treeElement !=null){
					Object object = populateTreeElements.get(treeElement);
					if(object !=null){
						Log.i(LOG_TAG, "triggerDestinationQuestions "+treeElement.getName());
						formEntryController.getModel().getForm().triggerTriggerables(formEntryModel.getFormIndex().getReference());
					}
				}
				event = formEntryController.stepToNextEvent();
			}
		}catch(OutOfMemoryError err){
			Log.i(LOG_TAG,"triggerDestinationQuestions OutOfMemoryError");
		}catch(StackOverflowError error){
			error.printStackTrace();
			Log.i(LOG_TAG,"triggerDestinationQuestions StackOverflowError");
		}catch(Exception exception){
			exception.printStackTrace();
		}finally{
			formEntryController.jumpToIndex(formIndex);
		}
		
	}
	/**
	 * Fills the destinations of the model's current question from the lookup row matching
	 * populateStr, so the controller must be on that question. The result is false only when an
	 * exception occurs before the fallback search; a found row, no row, an empty populateStr and
	 * the early exits all return true. Apart from the no-fill and dispatch-only exit, the
	 * question's own triggerables fire.
	 */
	public boolean setPopulateData(Context context, FormEntryController formEntryController, int prosition, String populateStr, boolean bIsTrigger, Vector populateAnswers, boolean needParseChoice){
		
		FormEntryModel formEntryModel = formEntryController.getModel();
		FormEntryPrompt fep = formEntryModel.getQuestionPrompt();
		if(fep.isNoFillDestination() || fep.isUseDispOnly()){
			Log.i(LOG_TAG,"setPopulateData: NO FILL DESTINATION: " + fep.isNoFillDestination()+" ;USE ON DISPATCH ONLY: " + fep.isUseDispOnly());
			return true;
		}
		
		// Without a field list there is nothing to copy, yet the question's triggerables still
		// fire.
		if(fep.getLookup().getFieldList() == null){
			Log.i(LOG_TAG,"setPopulateData return due to no destination fields");
			//trigger destination here
			formEntryModel.getForm().triggerTriggerables(fep.getIndex().getReference());
			
			return true;
		}
		
		boolean bFound = false;
		boolean bIsReturnSuccess;
		Hashtable<TreeElement, String> populateTreeElements = null;
		
		if(populateStr != null && !populateStr.equals("")){
			FileDbAdapter dba = new FileDbAdapter(context);
			dba.openReadOnly();
			Cursor cursor = null;
			bIsReturnSuccess = false;
			try { 
				Hashtable<String, String> refList = new Hashtable<String, String>();
				
				String fieldList = fep.getLookup().getFieldList();
				if(!StringUtils.isNullOrEmpty(fep.getLookup().getFieldList())){
					String[] strValues = fieldList.split(",");
					if (strValues.length > 0) {
						for(int m=0;m<strValues.length; m++){
							String[] colum = strValues[m].split("=");
							///save fields to a Hashtable 
							if(colum.length > 1){
								refList.put(colum[0].trim(), colum[1].trim());
								Log.i(LOG_TAG,"AddLookupData fieldList: "+colum[0].trim() +", "+colum[1].trim());
							}							
						}
					}
				}			
				
				// Destinations are resolved relative to the question's reference, so a lookup in a
				// repeat fills its own instance.
				populateTreeElements = getPopulateTreeElementsNew(formEntryController, refList, fep.getIndex().getReference());
				String dataTableName = fep.getLookup().lookupTable;
					
				Hashtable<String, String> filters = fep.getLookupCondQueryString();
				String keyCol = "";
				// Only the first lookupField entry serves as the key column; later entries are
				// references read by isDependent.
				String[] keys = fep.getLookup().lookupField.split(","); // usually should be only one key to retrieve the record
				if (keys != null && keys.length > 0)
					keyCol = keys[0];
				
				// First search: the exact key match at row position prosition, with the question's
				// conditions, row limit and sort order.
				cursor = dba.getExactLookupCursor(dataTableName, prosition, filters, keyCol, populateStr, fep.getMaxRows(), fep.isSortLookupList(), fep.getSortType());
				
				if (cursor != null && cursor.getCount() >= 1) {
					populateN(context, cursor, fep, formEntryController, refList, populateTreeElements, bIsTrigger, populateAnswers);
					bIsReturnSuccess = true;
					bFound = true;
				}
				if(cursor != null)
					cursor.close();
				
				//search again without position when nothing matched
				if(!bIsReturnSuccess){
					try {
						cursor = dba.getExactLookupCursor(dataTableName, filters, keyCol, populateStr, fep.getMaxRows(), fep.isSortLookupList(), fep.getSortType());
						if (cursor != null && cursor.getCount() >= 1) {
							populateN(context, cursor, fep, formEntryController, refList, populateTreeElements, bIsTrigger, populateAnswers);
							bFound = true;
						}
						if(cursor != null)
							cursor.close();
					} finally {
						// Set even if the fallback search throws, so from here on the result is
						// true.
						bIsReturnSuccess = true;
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (cursor != null && !cursor.isClosed()) cursor.close();
				} finally {
					dba.closeReadOnly();
				}
			}
		}else{
			bFound = false;
			bIsReturnSuccess = true;
		}
		
		Log.d(LOG_TAG, "setPopulateData isNeedTrigger: "+bIsTrigger+", fep.getDataName(): "+fep.getDataName()+", isValueChanged: "+needParseChoice + ", found: "+bFound);
		formEntryModel.getForm().triggerTriggerables(fep.getIndex().getReference());
		// This runs when triggering is requested, needParseChoice is set, no row matched and
		// populateAnswers is null. Dependent lookups are force-cleared and the destinations
		// refreshed, by direct triggerables when IMPROVED_SPEED_MODE_FLAG is set, or by walking
		// the form otherwise.
		if(bIsTrigger && needParseChoice && !bFound){
			Log.d(LOG_TAG, "found: "+bFound);
			if(populateAnswers == null){
				TreeElement parentNode = formEntryModel.getForm().getInstance().resolveReference(formEntryModel.getFormIndex().getReference()).getParent();
				FormEntryPrompt formEntryPrompt = formEntryModel.getQuestionPrompt();
				//clear destinations
				processWhenDataChanged(null, parentNode, formEntryPrompt.getDataName(), formEntryPrompt.getDataName(), true );
				if(populateTreeElements != null){
					if(CommonConsts.IMPROVED_SPEED_MODE_FLAG){
						triggerDestinationQuestionsNew(formEntryController, populateTreeElements);
					}else{
						triggerDestinationQuestions(formEntryController, populateTreeElements);
					}
				}
			}
			

		}
		
		return bIsReturnSuccess;		
	}
	
	/**
	 * Blank values pass. The positional search must return exactly one row; otherwise a search
	 * without position passes when it returns at least one row. An exception during either search
	 * gives false.
	 */
	public boolean isSelectedOnList(Context context, FormEntryPrompt fep, String value, int prosition){	
		
		boolean bIsValideValue = true;
		
		Log.i(LOG_TAG,"isSelectedOnList: "+value);
		if(value == null || (value != null && value.trim().equals(""))){
			bIsValideValue = true;
			return bIsValideValue;
		}

		boolean sortLookupList = fep.isSortLookupList();
		String dataTableName = fep.getLookup().lookupTable;
		Hashtable<String, String> datasourcefilter = fep.getLookupCondQueryString();
		String keyCol = "";
		String[] keys = fep.getLookup().lookupField.split(",");
		if (keys != null && keys.length > 0)
			keyCol = keys[0];

		FileDbAdapter dba = new FileDbAdapter(context);
		dba.openReadOnly();
		bIsValideValue = false;
		try {

			Cursor populateCursor = dba.getExactLookupCursor(dataTableName,
					prosition,
					datasourcefilter, // fieldList filtering values
					keyCol, value, fep.getMaxRows(), sortLookupList, fep.getSortType()); // input int value to key column to search for the result row in the B table
					
			if (populateCursor != null && populateCursor.getCount() == 1) { // there is data found in B table
				bIsValideValue = true;
			} else {
				bIsValideValue = false;
			}
			if (populateCursor != null)
				populateCursor.close();
			//search again without position when nothing matched
			if(!bIsValideValue){
				populateCursor = dba.getExactLookupCursor(dataTableName, datasourcefilter, keyCol, value, fep.getMaxRows(), sortLookupList, fep.getSortType());
				if (populateCursor != null && populateCursor.getCount() >= 1) {
					bIsValideValue = true;
				}
				if (populateCursor != null)
					populateCursor.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dba != null)
				dba.closeReadOnly();
		}
		
		return bIsValideValue;
	}
	/**
	 * Defaults isTrigger and isRetrieve to false.
	 */
	public void fillLookupDestinationsByIndex(Context context,FormEntryController formEntryController,FormIndex initializeIndex) {
		fillLookupDestinationsByIndex(context,formEntryController,initializeIndex,false,false);
	}
	
	/**
	 * Re-applies a question's existing answer to its lookup destinations. Non-questions are left
	 * alone, as are questions without an available lookup, checklists, no-fill and dispatch-only
	 * questions, and empty answers. A limit-to-list answer missing from the list is replaced by an
	 * empty string instead.
	 */
	public void fillLookupDestinationsByIndex(Context context,FormEntryController formEntryController,FormIndex initializeIndex,boolean isTrigger,boolean isRetrieve) {
		FormEntryModel model = formEntryController.getModel();
		if(model.getEvent(initializeIndex) == FormEntryController.EVENT_QUESTION){
			
			FormEntryPrompt fep = model.getQuestionPrompt(initializeIndex);
			if(!fep.isLookupAvailable() || fep.isUseCheckList() || fep.isNoFillDestination() || fep.isUseDispOnly()){	
				return;
			}
			IAnswerData existingValue = model.getQuestionPrompt(initializeIndex).getAnswerValue();
			String existingStringVal = null;
			if(existingValue != null && !existingValue.getValue().toString().equals("")){
				existingStringVal = existingValue.getValue().toString();
				//Checking question has lookup function(selected value should exist in lookup table)
				if(fep.isLimitToList() && !isSelectedOnList(context, fep, existingStringVal, -1)){
					Log.i(LOG_TAG,"fillLookupDestinationsByIndex: LIMIT TO LIST AND VALUE NOT IN LIST");
					//Answer should be empty
					formEntryController.saveAnswer(initializeIndex, new StringData(""));
				}else{
					// Uses the model's current index, which equals initializeIndex when called
					// from fillDefaultLookup, because that method jumps there first.
					if(!LookupUtils.getInstance().isSelectedOnList(context, fep, existingStringVal, -1)){
						formEntryController.getModel().getForm().triggerTriggerablesLU(formEntryController.getModel().getFormIndex().getReference());
					}
					// isRetrieve is passed as setPopulateData's needParseChoice argument, at
					// position 0 and with no populateAnswers.
					this.setPopulateData(context, formEntryController, 0, existingStringVal, isTrigger, null, isRetrieve);
					// The instance path is recorded against the lookup table only when the
					// question copies fields.
					if(!StringUtils.isNullOrEmpty(fep.getLookup().getFieldList())){
						CommonUtils.getInstance().setFormPathByLookupTable(context, fep.getLookup().lookupTable, formEntryController.getModel().getForm().getInstancePath());
					}
				}
			}
		}
	}
	
	/**
	 * Name of the template element for the index's instance reference; "" when there is no
	 * reference or resolving fails.
	 */
	private String getGroupName(FormEntryModel model, FormIndex formIndex){
		String curGroupName = "";
		try{
			TreeReference ref = model.getForm().getChildInstanceRef(formIndex);
			if(ref != null){
				TreeElement treeElement =  model.getForm().getInstance().getTemplatePath(ref);
				curGroupName = treeElement.getName();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return curGroupName;
	}
	
	/**
	 * Defaults bTrigger and bIsRetrieve to false.
	 */
	public FormIndex fillDefaultLookup(Context context,FormEntryController formEntryController,FormIndex searchIndex) {
		return fillDefaultLookup(context,formEntryController,searchIndex,false, false);
	}
	
	/**
	 * Walks forward from searchIndex, re-applying each question's existing lookup answer. It stops
	 * at the first new-repeat prompt whose group name equals that of searchIndex and returns that
	 * index. Reaching the end of the form, or an error, returns null.
	 */
	public FormIndex fillDefaultLookup(Context context,FormEntryController formEntryController,FormIndex searchIndex, boolean bTrigger, boolean bIsRetrieve) {
		FormEntryModel formEntryModel = formEntryController.getModel();
		FormIndex indx = searchIndex;
		FormIndex breakIndex = null;
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
			Log.i(LOG_TAG,"fillDefaultLookup searchIndex "+searchIndex+", group name: "+getGroupName(formEntryModel, searchIndex));
		}
		try{			
			while (true) {
				indx = formEntryModel.getForm().incrementIndex(indx);
				if (formEntryModel.getEvent(indx) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
						Log.i(LOG_TAG,"fillDefaultLookup EVENT_PROMPT_NEW_REPEAT: "+getGroupName(formEntryModel, indx));
					}	
					// Groups are compared by name, so any repeat sharing the name ends the walk.
					if(getGroupName(formEntryModel, indx).equals(getGroupName(formEntryModel, searchIndex))){
						if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
							Log.i(LOG_TAG,"fillDefaultLookup break at "+indx);
						}	
						breakIndex = indx;
						break;
					}					
				} else if (formEntryModel.getEvent(indx) == FormEntryController.EVENT_QUESTION) {
					FormEntryPrompt fep = formEntryModel.getQuestionPrompt(indx);
					
					if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
						Log.i(LOG_TAG,"fillDefaultLookup EVENT_QUESTION: "+fep.getLongText());
					}		
					FormIndex currectIndex = formEntryModel.getFormIndex();
					// setPopulateData reads the model's current question, so the controller moves
					// to indx for the call and back to the prior index after it.
					formEntryController.jumpToIndex(indx);
					fillLookupDestinationsByIndex(context, formEntryController, indx,bTrigger, bIsRetrieve);
					formEntryController.jumpToIndex(currectIndex);
					
				}
	
	
				if (indx.isInForm()) {
					// we are inside a form.
				} else {
					// not in the form any more.
					break;
				}
			}
		}catch(OutOfMemoryError err){
			Log.i(LOG_TAG,"fillDefaultLookup OutOfMemoryError");
		}catch(StackOverflowError error){
			error.printStackTrace();
			Log.i(LOG_TAG,"fillDefaultLookup StackOverflowError");
		}catch(Exception exception){
			exception.printStackTrace();
		}
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
			Log.i(LOG_TAG,"fillDefaultLookup ret: "+breakIndex);
		}	
		return breakIndex;
	}
	
	 public String parserPODTableID(String valueStr){
		 	
			//look for table name from url string
			String[] param = valueStr.split(Pattern.quote("?"));
			String url = valueStr.trim();
			if(url!=null && !url.trim().equals("")){
				Log.i(LOG_TAG,"parserPODTableID url: "+url);
			}
			if(param.length == 2){
				//url *.php?TABLE=MANIFEST&KEY=AVT00012
				String[] spilter = param[1].split("&");
				//i.e. TABLE=MANIFEST
				String[] tableStr = spilter[0].split("=");
				String tableID = tableStr[1].trim();
				
				if(param[1].contains("podNum") ){
					String[] podNumStr = spilter[1].split("=");
					tableID += podNumStr[1].trim();
					String[] stopNoStr = spilter[2].split("=");
					tableID += stopNoStr[1].trim();
					
					Log.i(LOG_TAG,"parserPODTableID POD table id: "+ tableID);
				}
			}
			return "";
		 
	 }
	 /**
	  * Appends "&podVersion=0" to the lookup URL and returns the body of a 200 response, or null
	  * for any other code; connection errors propagate.
	  */
	 public String getNewPODVersion(Context context,String lookupUrl) throws Exception{
			String podVersionUrl = lookupUrl+"&podVersion=0";
			HttpConnUtil httpConnUtil = new HttpConnUtil(podVersionUrl, HttpConnUtil.METHOD.GET);
			httpConnUtil.excecute();
			int responseCode = httpConnUtil.getReponseCode();
			String podVersionKey = null;
			if(responseCode == 200){
				if(httpConnUtil.getOuputStr() != null){
					podVersionKey = httpConnUtil.getOuputStr();
				}
			}
			Log.i(LOG_TAG,"getNewPODVersion: lookupUrl: "+podVersionUrl+", version:"+podVersionKey);
			return podVersionKey;
			
		}
	
	 /**
	  * A stored preference value wins. Otherwise the "phonenumber" column of fetchMobile's result
	  * is used, and "" when it has no rows.
	  */
	 public String getMobileNoByKey(Context context,String key){
		 SharedPreferences settings = context.getSharedPreferences(LookupUtils.POD_PREFS_NAME, 0);
		 String mobileNo = "";
		 if(settings.contains(key)){
			 mobileNo = settings.getString(key, "");
		 }else{
			 FileDbAdapter dba = new FileDbAdapter(context);
			 dba.openReadOnly();
			 Cursor cursor = null;			 
			 try {
				 cursor = dba.fetchMobile();
				 if(cursor.getCount()>0){
					 mobileNo = cursor.getString(cursor.getColumnIndex("phonenumber"));
				 }
			 }finally{
				 try {
					cursor.close();
				 } finally {
					dba.closeReadOnly();
				 }
			 }
		 }
		 Log.i(LOG_TAG,"getMobileNoByKey key:"+key+":"+mobileNo);
		 return mobileNo;
	 }

	 /**
	  * Returns the stored string, or "" when key is absent.
	  */
	 public String getPODString(Context context,String key){
		 SharedPreferences settings = context.getSharedPreferences(LookupUtils.POD_PREFS_NAME, 0);
		 String mobileNo = "";
		 if(settings.contains(key)){
			 mobileNo = settings.getString(key, "");
		 }
		 return mobileNo;
	 }
	 
	 /**
	  * Writes synchronously with commit.
	  */
	 public void setPODKey(Context context,String key, String value){
		 Log.i(LOG_TAG,"setPODKey key:"+key+", value:"+value);
		 SharedPreferences settings = context.getSharedPreferences(LookupUtils.POD_PREFS_NAME, 0);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putString(key, value);
		 editor.commit();
		 
	 }
	 
	 /**
	  * Returns "" for an unknown key; setPODColumnHeader writes the same file with commit.
	  */
	 public String getPODColumnHeader(Context context,String key){
		 SharedPreferences settings = context.getSharedPreferences(POD_PREFS_COLUMN_HEADER, 0);
		 String columnHeader = settings.getString(key, "");
		 Log.i(LOG_TAG,"getPODColumnHeader:"+key+","+columnHeader);
		 return columnHeader;
	 }
	 
	 public void setPODColumnHeader(Context context,String key, String value){
		 Log.i(LOG_TAG,"setPODColumnHeader:"+key+","+value);
		 SharedPreferences settings = context.getSharedPreferences(POD_PREFS_COLUMN_HEADER, 0);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putString(key, value);
		 editor.commit();
		 
	 }

	 /**
	  * Builds a POD table name from the localized manifest text of dataRef's group, filled as a
	  * template against dataRef. When the template's PODDataSource is "manifest", the name is
	  * tablePrefix + suffix field + date flag: "m1|TRUE|_A" with prefix "POD" gives "POD_Atrue".
	  * Otherwise the manifest text is read as a path to another node, whose name is computed
	  * recursively. No manifest, or any error, gives "".
	  */
	 public String getManifestTableName(TreeReference dataRef,String tablePrefix, FormDef formDef){
			String manifest = "";
			String manifestTable = "";
			try{
				GroupDef groupDef = FormDef.findGroupDefByRef(dataRef, formDef);
				String manifestLocaliedID = groupDef.getManifestID();
				if(manifestLocaliedID != null){
					formDef.getLocalizer().setToDefault();
					String	manifestText = formDef.getLocalizer().getLocalizedText(manifestLocaliedID);
					manifest = formDef.fillTemplateString(manifestText, dataRef);
				}
				
				Log.i(LOG_TAG,"getManifestTableName manifest:"+manifest);
				if(!manifest.equals("")){
					if(formDef.getInstance().getTemplate(dataRef).getPODDataSource().equals("manifest")){
						manifestTable = tablePrefix+getManifestSuffix(manifest)+getManifestDate(manifest);
					}else{
						manifestTable = getManifestTableName(XPathReference.getPathExpr(manifest).getReference(true),tablePrefix,formDef);
					}
					
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			Log.i(LOG_TAG,"getManifestTableName "+dataRef+", tableName:"+manifestTable);
			return manifestTable;
		}
	 
	 public String getManifestDate(FormEntryCaption entryCaption){		
			return getManifestDate(entryCaption.getManifest());
		}
		
		/**
		 * Returns "true" when the second '|' field is TRUE, ignoring case and surrounding spaces,
		 * and "false" for anything else or an empty manifest.
		 */
		public String getManifestDate(String manifest){
			if(manifest != null && !manifest.equals("")){
				String[] manifestStrs = manifest.toString().split("\\|");
				if(manifestStrs != null && manifestStrs.length > 0){
					String isDateManifest = manifestStrs[PODManifest.DATE.ordinal()];
					if(isDateManifest != null && isDateManifest.trim().toUpperCase().equals("TRUE")){
						return "true";
					}
				}
			}
			return "false";
			
		}
		
		/**
		 * Ordinals give field positions 0, 1 and 2 in the '|' separated manifest.
		 */
		enum PODManifest{
			MOBILEID,
			DATE,
			SUFFIX
			
		}
		
		public String getManifestSuffix(FormEntryCaption entryCaption){		
			return getManifestSuffix(entryCaption.getManifest());
		}
		
		/**
		 * Needs at least three fields; a shorter manifest gives "".
		 */
		public String getManifestSuffix(String manifest){
			String suffix = "";
			if(manifest != null && !manifest.equals("")){
				String[] manifestStrs = manifest.toString().split("\\|");
				if(manifestStrs != null && manifestStrs.length > 2){
					suffix = manifestStrs[PODManifest.SUFFIX.ordinal()];
				}
			}
			return suffix;
			
		}
		
	/**
	 * For a display-first-match lookup, takes the first row under the lookup conditions. For every
	 * concrete instance of triggerRef, it sets the trigger to that row's key value and fills that
	 * instance's destinations from the row. The conditions come from the first instance, and the
	 * same row serves every instance. An empty table ends the loop with nothing set, as does a bad
	 * destination column.
	 */
	public void fillFirstMatchRecord(Context context,FormEntryController formEntryController,TreeReference triggerRef, Vector affectedRefList) {
		Log.i(LOG_TAG, "fillFirstMatchRecord");
		CommonUtils.getInstance().mElapseTime.start("fillFirstMatchRecord");
		FileDbAdapter dba = new FileDbAdapter(context);
		dba.openReadOnly();
		try {
			FormEntryModel formEntryModel = formEntryController.getModel();
			FormInstance formInstance = formEntryModel.getForm().getInstance();
			TreeElement triggerTreeElm = formInstance.getTemplatePath(triggerRef);
			
			if(!triggerTreeElm.isDisplayFirtMatch()){
				Log.i(LOG_TAG,"fillFirstMatchRecord continue due to isDisplayFirtMatch=false triggerRef:"+triggerRef);
				return ;
			}
			
			if(!isLookupAvailable(triggerTreeElm)){
				Log.i(LOG_TAG,"fillFirstMatchRecord continue due to isLookupAvailable=false triggerRef:"+triggerRef);
				return ;
			}	
			
			//retrieve destination elements
			Hashtable<String,String> destinationRef = new Hashtable<String,String>();
			String fieldList = triggerTreeElm.getLookup().getFieldList();
			if(!StringUtils.isNullOrEmpty(triggerTreeElm.getLookup().getFieldList())){
				String[] strValues = fieldList.split(",");
				if (strValues.length > 0) {
					for(int m=0;m<strValues.length; m++){
						String[] colum = strValues[m].split("=");
						if(colum.length > 1){
							destinationRef.put(colum[0].trim(), colum[1].trim());
							Log.i(LOG_TAG,"fillFirstMatchRecord fieldList: "+colum[0].trim() +", "+colum[1].trim());
						}							
					}
				}
			}			
			
			//retrieve trigger ref data
			Vector v = formInstance.expandReference(triggerRef);
			Log.i(LOG_TAG,"fillFirstMatchRecord triggerRef:"+triggerRef+" -> v: "+v);
			Cursor lookupCursor = null;
			Cursor populateCursor = null;
			StringData firstMatchStringData = null;
			
			for(int i=0;i<v.size();i++){
				TreeReference lookupRef = (TreeReference)v.elementAt(i);
				TreeElement affectElm = formInstance.resolveReference(lookupRef);
				if(lookupCursor == null){
					//get first match
					String keyCol = "";
					String[] keys = triggerTreeElm.getLookup().lookupField.split(","); // usually should be only one key to retrieve the record 	
					if (keys != null && keys.length > 0)
						keyCol = keys[0];
					
					//get lookup condition 
					Hashtable<String, String> filters = getLookupCondQueryString(formEntryModel, lookupRef);
					// Row limit "1", with the conditions evaluated for this instance.
					lookupCursor = dba.getLookupAllCursor(triggerTreeElm.getLookup().lookupTable, filters, keyCol, "1", triggerTreeElm.isSortLookupList(), triggerTreeElm.getSortType());
					if(lookupCursor.getCount()<=0){
						Log.i(LOG_TAG,"fillFirstMatchRecord continue next due to cursor count=0");
						break;
					}
					
					String firstMatchStr = lookupCursor.getString(lookupCursor.getColumnIndex(keyCol));
					Log.i(LOG_TAG,"fillFirstMatchRecord cursor count: "+lookupCursor.getCount()+", lookupVal: "+firstMatchStr);
					if(firstMatchStr != null){
						firstMatchStringData = new StringData(firstMatchStr);
					}
					
					try {						
						String recordKey = lookupCursor.getString(lookupCursor.getColumnIndex("_id"));
						String[] rKey = new String[destinationRef.values().size()];
						destinationRef.values().toArray(rKey);
						//item must exist in destination list
						populateCursor = dba.getLookupData(triggerTreeElm.getLookup().lookupTable, rKey, recordKey);
					} catch (Exception e) {
						e.printStackTrace();
						if (populateCursor != null)
							populateCursor.close();
						Log.e(LOG_TAG,"fillFirstMatchRecord Column(s) not exist!");
						break;
					}
				}								
				
				Log.i(LOG_TAG,"fillFirstMatchRecord setValue : "+firstMatchStringData+" to ref:"+lookupRef);
				// The key value is null when the row's key column is null.
				formEntryModel.getForm().setValue(firstMatchStringData, lookupRef);
				
				// Destinations are resolved per instance, so each repeat instance gets its own
				// fields.
				Hashtable<TreeElement, String> destinationTreeRef = getInstance().getPopulateTreeElementsNew(formEntryController, destinationRef, lookupRef);
				if(populateCursor != null && populateCursor.getCount()>0){
					Log.i(LOG_TAG,"fillFirstMatchRecord populateN destination size: "+destinationTreeRef.size());
					// bNeedTrigger is true and affectedRefList is passed on, so clearing of
					// dependents runs only when that list is null.
					getInstance().populateN(context, populateCursor, affectElm.bIsSearchUndValue,
							formEntryController, destinationTreeRef, true, affectedRefList);
				}else{
					Log.i(LOG_TAG,"fillFirstMatchRecord not populate due to dataCursor empty");
				}
			}
			if(populateCursor != null)
				populateCursor.close();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dba.closeReadOnly();
			CommonUtils.getInstance().mElapseTime.end();
		}
	}
	
	public boolean isExistOnLU(Context context, FormEntryModel formEntryModel,TreeReference triggerRef) {
		boolean ret = false;
		IAnswerData data = getValueExistOnLU(context,formEntryModel, triggerRef);
		if(data == null){
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Looks up the trigger's current text value in its lookup table and returns the table's key
	 * value for the first exact match. Only StringData values are searched; a blank value, no
	 * lookupField, no match or an error returns null. The lookup configuration comes from the
	 * template element, the value from the resolved instance.
	 */
	public IAnswerData getValueExistOnLU(Context context, FormEntryModel formEntryModel,TreeReference triggerRef) {
		IAnswerData firstMatchStringData = null;
		try {
			FormInstance formInstance = formEntryModel.getForm().getInstance();
			TreeElement triggerTreeElm = formEntryModel.getForm().getInstance().resolveReference(triggerRef);
			
			String searchStr = "";
			if(triggerTreeElm.getValue() instanceof StringData){
				searchStr = triggerTreeElm.getValue().getDisplayText();
				Log.i(LOG_TAG,"getValueExistOnLU triggerRef:"+triggerRef+", searchStr:"+searchStr);
			}else{
				Log.i(LOG_TAG,"getValueExistOnLU triggerRef:"+triggerRef+", NOT StringData:"+triggerTreeElm.getValue());
			}
			
			if(!(new String("")).equals(searchStr.trim())){
				TreeElement populateTreeElm = formInstance.getTemplatePath(triggerRef);
				String keyCol = "";
				//get lookup condition 
				Hashtable<String, String> filters = getLookupCondQueryString(formEntryModel, triggerRef);
				if(populateTreeElm.getLookup().lookupField != null){
					String[] keys = populateTreeElm.getLookup().lookupField.split(","); 
					if (keys != null && keys.length > 0)
						keyCol = keys[0];
					
					Log.i(LOG_TAG,"getValueExistOnLU lookupField:"+keyCol +", searchStr:"+searchStr);							
					
					FileDbAdapter dba = new FileDbAdapter(context);
					dba.openReadOnly();
					try {
						Cursor populateCursor = dba.getExactLookupCursor(populateTreeElm.getLookup().lookupTable, filters, keyCol, searchStr, "1", populateTreeElm.isSortLookupList(), populateTreeElm.getSortType());
						if(populateCursor.getCount()>0){
							String firstMatchStr = populateCursor.getString(populateCursor.getColumnIndex(keyCol));
							Log.i(LOG_TAG,"getValueExistOnLU cursor count: "+populateCursor.getCount()+", lookupVal: "+firstMatchStr);
							if(firstMatchStr != null){
								firstMatchStringData = new StringData(firstMatchStr);
							}
						}
						
						if(populateCursor != null)
							populateCursor.close();
							
					} catch (Exception e) {
						e.printStackTrace();
					}	
					dba.closeReadOnly();
					
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		Log.i(LOG_TAG,"getValueExistOnLU ret: "+(firstMatchStringData!=null? firstMatchStringData.getDisplayText():"NULL"));
		return firstMatchStringData;
	}

	
	

	/**
	 * Passes a row limit of "2". With list matching shown, a value is returned only when the
	 * cursor holds exactly one row; otherwise the first row's lookupField value is returned. No
	 * rows or an error return null.
	 */
	public IAnswerData fillFirstMatch(Context context,FormEntryModel formEntryModel,String lookupField, TreeReference triggerRef) {
		CommonUtils.getInstance().mElapseTime.start("fillFirstMatch");
		FileDbAdapter dba = new FileDbAdapter(context);
		dba.openReadOnly();
		IAnswerData firstMatchStringData = null;
		try {
			TreeElement triggerTreeElm = formEntryModel.getForm().getInstance().getTemplatePath(triggerRef);
			Log.i(LOG_TAG,"fillFirstMatch triggerRef:"+triggerRef);
			Hashtable<String, String> filters = getLookupCondQueryString(formEntryModel, triggerRef);
			Cursor populateCursor = dba.getLookupAllCursor(triggerTreeElm.getLookup().lookupTable, filters, lookupField, "2", triggerTreeElm.isSortLookupList(), triggerTreeElm.getSortType());
			if(populateCursor.getCount()>0){				
				String firstMatchStr = populateCursor.getString(populateCursor.getColumnIndex(lookupField));
				Log.i(LOG_TAG,"fillFirstMatch cursor count: "+populateCursor.getCount()+", lookupVal: "+firstMatchStr);
				Log.i(LOG_TAG,"fillFirstMatch isShowListMatching: "+triggerTreeElm.isShowListMatching());
				//with list matching shown, only a single match is filled
				if(firstMatchStr != null && !(triggerTreeElm.isShowListMatching() && populateCursor.getCount() != 1)){
					firstMatchStringData = new StringData(firstMatchStr);
				}
			}
			if(populateCursor != null)
				populateCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		dba.closeReadOnly();
		CommonUtils.getInstance().mElapseTime.end();
		if(firstMatchStringData != null){
			Log.i(LOG_TAG,"fillFirstMatch return value: "+firstMatchStringData.getDisplayText());
		}else{
			Log.i(LOG_TAG,"fillFirstMatch return null: ");
		}
		return firstMatchStringData;
	}
	 
	/**
	 * Get the record key of the lookup record matching valueStr
	 * @return null: lookup table hasn't recordKey column
	 */
	public String getLURecordKey(Context context, FormEntryModel formEntryModel,TreeReference triggerRef,TreeReference affectedRef, String valueStr) {	
		// Returns the "recordkey" column of the matching row. Retrieve lookups search by value
		// with getRetrieveLookupData; others use an exact key match under the lookup conditions
		// with row limit "1". A table without that column, no match, or an error returns null. The
		// early return still closes the database in finally. affectedRef is only logged.
		String lookupRef = null;
		FileDbAdapter dba = new FileDbAdapter(context);
		dba.openReadOnly();
		Cursor populateCursor = null;

		try {
			TreeElement triggerTreeElm = formEntryModel.getForm().getInstance().getTemplatePath(triggerRef);
			String keyCol = "";
			String[] keys = triggerTreeElm.getLookup().lookupField.split(","); // usually should be only one key to retrieve the record 	
			if (keys != null && keys.length > 0)
				keyCol = keys[0];
			
			if(!dba.isColumnsExist(triggerTreeElm.getLookup().lookupTable, new String[]{"recordkey"})){
				Log.i(LOG_TAG,"getLURecordKey column not exist recordkey");
				return lookupRef;
			}
			
			if(triggerTreeElm.isRetrieve()){
				Log.i(LOG_TAG,"getLURecordKey isRetrieve:  "+triggerTreeElm.isRetrieve()+" templateElm.getLookup().lookupTable: "+triggerTreeElm.getLookup().lookupTable+" lookupVal: "+valueStr);
				populateCursor = dba.getRetrieveLookupData(triggerTreeElm.getLookup().lookupTable, new String[]{"_id","recordkey"}, valueStr);	
			}else{
				//get lookup condition 
				Hashtable<String, String> datasourcefilters = getLookupCondQueryString(formEntryModel, triggerRef);
				Log.i(LOG_TAG,"getLURecordKey datasourceFilters:"+datasourcefilters+", "+"affectedRef:"+affectedRef);
				Log.i(LOG_TAG,"getLURecordKey templateElm.getLookup().lookupTable: "+triggerTreeElm.getLookup().lookupTable+" lookupField: "+keyCol+" lookupVal: "+valueStr);
				populateCursor = dba.getExactLookupCursor(triggerTreeElm.getLookup().lookupTable, 
																datasourcefilters, // fieldList filtering values
																keyCol, valueStr, "1", triggerTreeElm.isSortLookupList(), triggerTreeElm.getSortType()); // input string value to key column to search for the result row in the B table
			}	
			if(populateCursor != null && populateCursor.getCount()>0){
				lookupRef = populateCursor.getString(populateCursor.getColumnIndex("recordkey"));
				Log.i(LOG_TAG,"getLURecordKey lookupRef recordKey:"+lookupRef);
			}else{
				Log.i(LOG_TAG,"getLURecordKey cursor count = 0");
			}		
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (populateCursor != null && !populateCursor.isClosed())
					populateCursor.close();
				
			} finally {
				dba.closeReadOnly();
			}
		}	
		return lookupRef;
	}

	/**
	 * 
	 * @param triggerRef: trigger ref
	 * @param affectedRef: affected ref
	 * @param valueStr: lookup value to search for
	 * @param tableName: name that multiple-value destinations must contain
	 * @return destination values by reference
	 */
	public Object getDestinationValue(Context context, FormEntryModel formEntryModel,TreeReference triggerRef,TreeReference affectedRef, String valueStr, String tableName) {	
		// Collects destination values for triggerRef without writing them to the form. The result
		// maps destination references to single values (IAnswerData, "" for empty, or a
		// DestinationValue holding text that could not be converted). For multi-column and
		// all-record lookups it maps them to IAnswerData arrays instead. Values from the stored
		// bluetooth table are merged in last and overwrite lookup values for the same reference.
		FileDbAdapter dba = new FileDbAdapter(context);
		dba.openReadOnly();
		Hashtable<TreeReference, Object> populateTreeElements = new Hashtable<TreeReference, Object>();
		Hashtable<TreeReference, IAnswerData[]> multContactHashtable = new Hashtable<TreeReference, IAnswerData[]>();
		//multiple-value destinations replace the single-value result
		Hashtable destinationValues = populateTreeElements;

		try {
			TreeElement triggerTreeElm = formEntryModel.getForm().getInstance().getTemplatePath(triggerRef);
			String[] keys = triggerTreeElm.getLookup().lookupField.split(","); // usually should be only one key to retrieve the record 
			String[] refStrs = triggerTreeElm.getLookup().getFieldList().split(",");
			String keyCol = "";
			if (keys != null && keys.length > 0)
				keyCol = keys[0];
			
			Cursor populateCursor;
			// Retrieve lookups with an AllRetrieveRecord attribute fetch every listed record,
			// giving one value per record per destination.
			boolean bAllRetrieveRecordKey = false;
			if(!triggerTreeElm.isRetrieve()){
				//get lookup condition 
				Hashtable<String, String> datasourcefilters = getLookupCondQueryString(formEntryModel, triggerRef);
				Log.i(LOG_TAG,"getDestinationValue datasourceFilters:"+datasourcefilters+", "+"affectedRef:"+affectedRef);
				Log.i(LOG_TAG,"getDestinationValue templateElm.getLookup().lookupTable: "+triggerTreeElm.getLookup().lookupTable+" lookupField: "+keyCol+" lookupVal: "+valueStr);
				populateCursor = dba.getExactLookupCursor(triggerTreeElm.getLookup().lookupTable,
																datasourcefilters, // fieldList filtering values
																keyCol, valueStr, "1", triggerTreeElm.isSortLookupList(), triggerTreeElm.getSortType()); // input string value to key column to search for the result row in the B table
			}else{
				Log.i(LOG_TAG,"getDestinationValue isRetrieve:  "+triggerTreeElm.isRetrieve()+" templateElm.getLookup().lookupTable: "+triggerTreeElm.getLookup().lookupTable+" lookupVal: "+valueStr);
				TreeElement triggerElm = formEntryModel.getForm().getInstance().resolveReference(triggerRef);
				String allRetrieveRecordKeys = triggerElm.getAttributeValue(null,"AllRetrieveRecord");
				if(StringUtils.isNullOrEmpty(allRetrieveRecordKeys)){
					populateCursor = dba.getRetrieveLookupData(triggerTreeElm.getLookup().lookupTable, new String[]{"_id","record_key"}, valueStr);		
				}else{
					Log.i(LOG_TAG,"getDestinationValue keys:  "+allRetrieveRecordKeys);
					populateCursor = dba.getRetrieveLookupDataAllKey(triggerTreeElm.getLookup().lookupTable, new String[]{"_id","record_key"}, allRetrieveRecordKeys);
					bAllRetrieveRecordKey = true;
				}
			}	
			if(populateCursor != null && populateCursor.getCount()>0){
				Cursor dataCursor = null;
				try {
					new Vector<TreeReference>();
					String[] fieldNames = new String[refStrs.length];
					String[] columNames = new String[refStrs.length];
					//destination field -> its "|" separated columns
					Hashtable<String, String[]> multColumns = new Hashtable<String, String[]>();
					// The first row's _id selects the record for the single-record and
					// multi-column cases.
					String recordKey = populateCursor.getString(populateCursor.getColumnIndex("_id"));
					if(refStrs.length > 0){
						for(int m=0;m<refStrs.length; m++){
							String[] colum = refStrs[m].split("=");	
							if(colum.length <= 0){
								continue;
							}
							fieldNames[m] = colum[0].trim();
							columNames[m] = colum[1].trim();
							// Plain columns keep their name; '|' lists are handled below.
							if(!columNames[m].contains("|")){
								continue;
							}
							// A '|' column list applies only to destinations whose path contains
							// tableName, and the destination's repeat position picks the column.
							// "C1|C2|C3" for the third instance (multLast 2) gives "C3"; a
							// position past the list gives the "col1 as dummy" marker, which is
							// skipped later.
							if(!"".equals(tableName)){
								String[] tempValues = columNames[m].split("\\|");
								if(fieldNames[m].contains(tableName)){
									multColumns.put(fieldNames[m], tempValues);
									TreeReference fieldRef = (TreeReference) new XPathReference(fieldNames[m]).getReference();
									TreeElement fieldElement = formEntryModel.getForm().getInstance().resolveReference(fieldRef.contextualize(affectedRef));
									if(fieldElement == null){
										Log.i(LOG_TAG,"getDestinationValue continue FOR at "+fieldRef);
									}else{
										//pick the column matching the repeat position of the destination
										int multLast = fieldElement.getParent().getRef().getMultLast();
										if(multLast < tempValues.length){
											columNames[m] = tempValues[multLast];
											Log.i(LOG_TAG,"getDestinationValue "+fieldRef.contextualize(affectedRef)+"="+columNames[m]);
										}else{
											columNames[m] = "col1 as dummy";
										}
									}
								}else{
									Log.i(LOG_TAG,"getDestinationValue continue due to not in table "+tableName+"<>"+fieldNames[m]);
								}
							}
						}
						
						// Multi-column case: each such destination gets an array with one value
						// per listed column, converted by its template element's type, and this
						// array table becomes the result.
						if(multColumns.size() > 0){
							Enumeration<String> enumFieldNames = multColumns.keys();
							while(enumFieldNames.hasMoreElements()){
								String fieldName = enumFieldNames.nextElement();
								String[] columns = multColumns.get(fieldName);
								dataCursor = dba.getLookupData(triggerTreeElm.getLookup().lookupTable, columns, recordKey);
								TreeReference dataRef = (TreeReference) new XPathReference(fieldName).getReference();
								TreeElement fieldElm = formEntryModel.getForm().getInstance().getTemplatePath(dataRef);
								IAnswerData[] dataValues = new IAnswerData[columns.length];
								if(fieldElm != null){
									for(int index = 0; index < columns.length; index++){
										dataValues[index] = getPopulateValueByCursor(context, dataCursor, columns[index], fieldElm, triggerTreeElm.bIsSearchUndValue, new FormEntryController(formEntryModel), triggerTreeElm.isRetrieve());
									}
									multContactHashtable.put(dataRef, dataValues);
								}
							}
							if(dataCursor != null){
								dataCursor.close();
							}
							Enumeration<TreeReference> refKeys = multContactHashtable.keys();
							while(refKeys.hasMoreElements()){
								TreeReference dataRef = refKeys.nextElement();
								IAnswerData[] dataValues = multContactHashtable.get(dataRef);
								String vals = "";
								for(int index = 0; index < dataValues.length; index++){
									IAnswerData data = dataValues[index];
									vals = vals + (data != null ? data.getDisplayText() : "") + "|";
								}
								Log.i(LOG_TAG,"getDestinationValue path "+dataRef+", vals:"+vals);
							}
							destinationValues = multContactHashtable;
						}else if(!bAllRetrieveRecordKey){
							dataCursor = dba.getLookupData(triggerTreeElm.getLookup().lookupTable, columNames, recordKey);
							for(int index = 0; index < fieldNames.length; index++){
								CustomLayoutUtils.UserVariables userVariable = CustomLayoutUtils.getInstance().getUserVariable(context, fieldNames[index]);
								if(userVariable != null){
									TreeReference dataRef = (TreeReference) new XPathReference(fieldNames[index]).getReference();
									String value = dataCursor.getString(dataCursor.getColumnIndex(columNames[index]));
									if(value != null && !value.equals("")){
										populateTreeElements.put(dataRef, new StringData(value));
									}else{
										Log.i(LOG_TAG,"getDestinationValue RETURN null due to null/empty");
										populateTreeElements.put(dataRef, "");
									}
								}else{
									// Marker columns from the repeat-position step are skipped.
									if("col1 as dummy".equals(columNames[index])){
										Log.i(LOG_TAG,"getDestinationValue continue due to DUMMYCOL at ["+index+"]"+fieldNames[index]);
										continue;
									}
									String columnName = columNames[index];
									TreeReference fieldRef = (TreeReference) new XPathReference(fieldNames[index]).getReference();
									TreeElement affectNode = formEntryModel.getForm().getInstance().resolveReference(fieldRef.contextualize(affectedRef));
									TreeReference contextRef = fieldRef.contextualize(affectedRef);
									// When the destination does not exist relative to affectedRef,
									// the first instance found relative to triggerRef is used for
									// type conversion.
									if(affectNode == null){
										Vector v = formEntryModel.getForm().getInstance().expandReference(fieldRef.contextualize(triggerRef));
										contextRef = fieldRef.contextualize(triggerRef);
										if(v.size() > 0){
											affectNode = formEntryModel.getForm().getInstance().resolveReference((TreeReference) v.get(0));
										}
										Log.i(LOG_TAG,"getDestinationValue affectNode "+(affectNode != null ? affectNode.getRef() : "null")+", lookupRef: "+triggerRef+", contextRef: "+contextRef+", affectedRef: "+affectedRef);
									}
									IAnswerData populateValue = null;
									if(affectNode != null){
										populateValue = getPopulateValueByCursor(context, dataCursor, columnName, affectNode, triggerTreeElm.bIsSearchUndValue, new FormEntryController(formEntryModel), triggerTreeElm.isRetrieve());
									}
									// A value that does not convert is still kept: "" when the
									// column is empty, otherwise the raw text in a
									// DestinationValue.
									if(populateValue == null){
										Log.i(LOG_TAG,"getDestinationValue "+contextRef+" = ''");
										String value = dataCursor.getString(dataCursor.getColumnIndex(columnName));
										if(StringUtils.isNullOrEmpty(value)){
											populateTreeElements.put(fieldRef, "");
										}else{
											DestinationValue destinationValue = new DestinationValue();
											destinationValue.value = value;
											populateTreeElements.put(fieldRef, destinationValue);
										}
									}else{
										Log.i(LOG_TAG,"getDestinationValue "+contextRef+" = "+populateValue.getDisplayText());
										// Results are keyed by the field's reference before
										// contextualization.
										populateTreeElements.put(fieldRef, populateValue);
									}
								}
							}
						}else{
							//one value per retrieved record
							int row = 0;
							while(!populateCursor.isAfterLast()){
								String rowId = populateCursor.getString(populateCursor.getColumnIndex("_id"));
								dataCursor = dba.getLookupData(triggerTreeElm.getLookup().lookupTable, columNames, rowId);
								for(int index = 0; index < fieldNames.length; index++){
									TreeReference dataRef = (TreeReference) new XPathReference(fieldNames[index]).getReference();
									TreeElement fieldElm = formEntryModel.getForm().getInstance().getTemplatePath(dataRef);
									IAnswerData[] dataValues = multContactHashtable.get(dataRef);
									if(dataValues == null){
										dataValues = new IAnswerData[populateCursor.getCount()];
									}
									if(fieldElm == null){
										continue;
									}
									dataValues[row] = getPopulateValueByCursor(context, dataCursor, columNames[index], fieldElm, triggerTreeElm.bIsSearchUndValue, new FormEntryController(formEntryModel), triggerTreeElm.isRetrieve());
									multContactHashtable.put(dataRef, dataValues);
									Log.i(LOG_TAG,"getDestinationValue bAllRetrieveRecordKey ref "+dataRef+", answers2["+row+"]:"+dataValues[row]);
								}
								row++;
								populateCursor.moveToNext();
							}
							if(dataCursor != null){
								dataCursor.close();
							}
							Enumeration<TreeReference> refKeys = multContactHashtable.keys();
							while(refKeys.hasMoreElements()){
								TreeReference dataRef = refKeys.nextElement();
								IAnswerData[] dataValues = multContactHashtable.get(dataRef);
								String vals = "";
								for(int index = 0; index < dataValues.length; index++){
									IAnswerData data = dataValues[index];
									vals = vals + (data != null ? data.getDisplayText() : "") + "|";
								}
								Log.i(LOG_TAG,"getDestinationValue bAllRetrieveRecordKey path "+dataRef+", vals:"+vals);
							}
							destinationValues = multContactHashtable;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(dataCursor != null){
						dataCursor.close();
					}
					Log.e(LOG_TAG,"getDestinationValue Column(s) not exist!");
				} finally {
					// Closes the row cursor whether or not conversion succeeded.
					if(!populateCursor.isClosed()){
						populateCursor.close();
					}
				}
			}else{
				Log.i(LOG_TAG,"getDestinationValue cursor count = 0");
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		dba.closeReadOnly();
	
		//add values from the bluetooth table
		Hashtable<TreeReference, Object> bluetootTable = getBluetoothDestinationValues(context, formEntryModel, triggerRef,affectedRef);
		if(bluetootTable != null && bluetootTable.size()>0){
				for ( Map.Entry<TreeReference, Object> map: bluetootTable.entrySet()) {
				TreeReference getedRef = map.getKey();
				if(getedRef != null){
					destinationValues.put(getedRef, map.getValue());
				}
			} 
		}

			
		
		return destinationValues;
	}

	/**
	 * Searches the form from its beginning for the index of triggerElm. The condition accepts only
	 * a repeat group or a question whose resolved instance element is the same object as
	 * triggerElm, compared with ==. The first index reached whose event is a repeat or a question
	 * is returned; null when none is found or on error.
	 */
	public static FormIndex findFormIndexByTreeElement(final TreeElement triggerElm, FormEntryModel formEntryModel) {
		FormIndex formIndex = null;
		try{
			FormDef.IncrementCondition condition = new FormDef.IncrementCondition(){

				@Override
				public boolean passed(Vector mults, Vector multiplicities,
						Vector refs, FormDef formDef) {
					int i = mults.size() - 1;
					if(i==-1 || refs.elementAt(i) instanceof GroupDef){
						if(i >= 0 ){
							GroupDef group = (GroupDef)refs.elementAt(i);
							if(group.getRepeat()){
								TreeReference refRef = formDef.getChildInstanceRef(refs, multiplicities);
								TreeElement chileElm = formDef.getInstance().resolveReference(refRef);
								if(chileElm == triggerElm){
									return true;
								}else{
									return false;
								}
							}
						}
					}else if(i==-1 || refs.elementAt(i) instanceof QuestionDef){
						if(i >= 0){
							TreeReference refRef = formDef.getChildInstanceRef(refs, multiplicities);
							TreeElement chileElm = formDef.getInstance().resolveReference(refRef);
							if(chileElm == triggerElm){
								return true;
							}else{
								return false;
							}
						}
					}
					
					return false;
				}
				
			};
			FormIndex searchIndex = FormIndex.createBeginningOfFormIndex();
			do {
				searchIndex = formEntryModel.getForm().incrementIndexByCondition(searchIndex,condition);
				if(formEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_REPEAT || formEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_QUESTION){
					formIndex = searchIndex;
					break;
				}
			} while (searchIndex.isInForm());
		}catch(OutOfMemoryError err){
			Log.i(LOG_TAG,"findFormIndexByTreeElement OutOfMemoryError");
		}catch(StackOverflowError error){
			error.printStackTrace();
			Log.i(LOG_TAG,"findFormIndexByTreeElement StackOverflowError");
		}catch(Exception exception){
			exception.printStackTrace();
		}

		Log.i(LOG_TAG,"findFormIndexByTreeElement ret: "+formIndex);
		return formIndex;
	}
	
	/**
	 * Reads a JSON object stored in the default preferences under the lookup table name. Each
	 * "destination=key" entry of the bluetooth field list is mapped to the converted JSON value,
	 * with the destination resolved against affectedRef. A missing key, a missing destination or a
	 * failed conversion stores "" for that reference.
	 */
	private Hashtable<TreeReference, Object> getBluetoothDestinationValues(Context context,FormEntryModel formEntryModel,TreeReference triggerRef, TreeReference affectedRef) {
		Hashtable<TreeReference, Object> populateTreeElements = new Hashtable<TreeReference, Object>();
		try{
			TreeElement triggerTreeElm = formEntryModel.getForm().getInstance().getTemplatePath(triggerRef);
			Hashtable<String,String> bluetoothJsonHash = new Hashtable<String,String>();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String bluetoothJsonStr = prefs.getString(triggerTreeElm.getLookup().lookupTable, "");
			if(!StringUtils.isNullOrEmpty(bluetoothJsonStr)){
				bluetoothJsonHash = JsonUtils.jsonStringToHashtable(bluetoothJsonStr);
			}
						
			String[] fields  = triggerTreeElm.getLookup().getBluetoothFieldList();
		
			for (String field :fields) {
				String[] colum = field.split("=");
				if(colum.length > 0){
					//Get value from bluetooth table 
					String destinationsRef = colum[0].trim();
					String value  = bluetoothJsonHash.get(colum[1].trim());
					TreeReference dataRef = (TreeReference) new XPathReference(destinationsRef).getReference();
					TreeElement destinationElm = formEntryModel.getForm().getInstance().resolveReference(dataRef.contextualize(affectedRef));
					//fill destination value
					IAnswerData populateValue = null;
					if(destinationElm != null && value != null){
						populateValue = getPopulateValue(context, value, destinationElm, triggerTreeElm.bIsSearchUndValue, new FormEntryController(formEntryModel));
					}
					
					if(populateValue == null){
						Log.i(LOG_TAG,"getBluetoothDestinationValues "+dataRef+" = ''");
						populateTreeElements.put(dataRef, "");
					}else{
						Log.i(LOG_TAG,"getBluetoothDestinationValues "+dataRef+" = "+populateValue.getDisplayText());
						populateTreeElements.put(dataRef, populateValue);
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return populateTreeElements;
	}
	
	/**
	 * Appends tableName as an extra condition to the JOINED_CONDITION entry with " AND ", so "a=1"
	 * and "b=2" give "a=1 AND b=2". A blank tableName becomes keyCol+" IS NULL ". When there is no
	 * joined condition, a new table holding only this condition is returned, and other entries of
	 * condFilters are not carried over.
	 */
	public Hashtable<String,String> injectBluetoothKeys(Hashtable<String,String> condFilters, String tableName,String keyCol){
		if(StringUtils.isNullOrEmpty(tableName)){
			tableName = keyCol+" IS NULL ";
		}
		if(condFilters != null && !StringUtils.isNullOrEmpty(condFilters.get(XPathFuncExpr.JOINED_CONDITION))){
			String joinedCondition = condFilters.get(XPathFuncExpr.JOINED_CONDITION);
			joinedCondition +=" AND "+tableName;
			condFilters.put(XPathFuncExpr.JOINED_CONDITION, joinedCondition);
		}else{
			condFilters = new Hashtable<String,String>();
			condFilters.put(XPathFuncExpr.JOINED_CONDITION, tableName);
		}
		Log.d(LOG_TAG, "injectBluetoothKeys condFilters: "+ condFilters);
		return condFilters;
	}
	
/**
 * For every concrete instance of triggerRef that has a value, finds the exact lookup row for its
 * display text under that instance's conditions. It then fetches the destination columns by the
 * row's _id and fills the instance's destinations. Instances without a value or a match are
 * skipped, and a failing column query ends the loop. Returns true when at least one instance was
 * filled.
 */
public boolean fillDestinations(Context context,FormEntryController formEntryController,TreeReference triggerRef) {
		
		CommonUtils.getInstance().mElapseTime.start("fillDestinations");
		FileDbAdapter dba = new FileDbAdapter(context);
		dba.openReadOnly();
		boolean ret = false;
		try {
			FormEntryModel formEntryModel = formEntryController.getModel();
			FormInstance formInstance = formEntryModel.getForm().getInstance();
			TreeElement triggerTreeElm = formInstance.getTemplatePath(triggerRef);
			
			if(!isLookupAvailable(triggerTreeElm)){
				Log.i(LOG_TAG,"fillDestinations continue due to isLookupAvailable=false triggerRef:"+triggerRef);
				return ret;
			}	
			
			//retrieve destination elements
			Hashtable<String,String> destinationRef = new Hashtable<String,String>();
			String fieldList = triggerTreeElm.getLookup().getFieldList();
			if(!StringUtils.isNullOrEmpty(triggerTreeElm.getLookup().getFieldList())){
				String[] strValues = fieldList.split(",");
				if (strValues.length > 0) {
					for(int m=0;m<strValues.length; m++){
						String[] colum = strValues[m].split("=");
						if(colum.length > 1){
							destinationRef.put(colum[0].trim(), colum[1].trim());
							Log.i(LOG_TAG,"fillDestinations fieldList: "+colum[0].trim() +", "+colum[1].trim());
						}							
					}
				}
			}			
			
			//retrieve trigger ref data
			Vector v = formInstance.expandReference(triggerRef);
			Log.i(LOG_TAG,"fillDestinations triggerRef:"+triggerRef+" -> v: "+v);
			Cursor lookupCursor = null;
			Cursor populateCursor = null;
			ret = false;
			
			for(int i=0;i<v.size();i++){
				TreeReference lookupRef = (TreeReference)v.elementAt(i);
				TreeElement affectElm = formInstance.resolveReference(lookupRef);
				// Cursors from the previous instance are closed before the next search.
				if(lookupCursor != null){
					lookupCursor.close();
					lookupCursor = null;
				}
				if(populateCursor != null){
					populateCursor.close();
					populateCursor = null;
				}
				if(lookupCursor == null){
					//get search match
					String keyCol = "";
					String[] keys = triggerTreeElm.getLookup().lookupField.split(","); // usually should be only one key to retrieve the record 	
					if (keys != null && keys.length > 0)
						keyCol = keys[0];
					
					Log.i(LOG_TAG,"fillDestinations LU value : "+ affectElm.getValue());
					if(affectElm.getValue() == null){
						continue;
					}
					String searchStr = affectElm.getValue().getDisplayText();
					//get lookup condition 
					Hashtable<String, String> filters = getLookupCondQueryString(formEntryModel, lookupRef);
					lookupCursor = dba.getExactLookupCursor(triggerTreeElm.getLookup().lookupTable, filters, keyCol, searchStr, "1", triggerTreeElm.isSortLookupList(), triggerTreeElm.getSortType());
					if(lookupCursor.getCount()<=0){
						Log.i(LOG_TAG,"fillDestinations continue next due to cursor count=0");
						continue;
					}
					
					String firstMatchStr = lookupCursor.getString(lookupCursor.getColumnIndex(keyCol));
					Log.i(LOG_TAG,"fillDestinations cursor count: "+lookupCursor.getCount()+", lookupVal: "+firstMatchStr);
					if(firstMatchStr != null){
						StringData firstMatchStringData = new StringData(firstMatchStr);
					}
					
					try {						
						String recordKey = lookupCursor.getString(lookupCursor.getColumnIndex("_id"));
						String[] rKey = new String[destinationRef.values().size()];
						destinationRef.values().toArray(rKey);
						//item must exist in destination list
						populateCursor = dba.getLookupData(triggerTreeElm.getLookup().lookupTable, rKey, recordKey);
					} catch (Exception e) {
						e.printStackTrace();
						if (populateCursor != null)
							populateCursor.close();
						Log.e(LOG_TAG,"fillDestinations Column(s) not exist!");
						break;
					}
				}								
				
				Hashtable<TreeElement, String> destinationTreeRef = getInstance().getPopulateTreeElementsNew(formEntryController, destinationRef, lookupRef);
				if(populateCursor != null && populateCursor.getCount()>0){
					Log.i(LOG_TAG,"fillDestinations populateN destination size: "+destinationTreeRef.size());
					// affectedRefList is null, so populateN also clears dependent lookups.
					getInstance().populateN(context, populateCursor, affectElm.bIsSearchUndValue,
							formEntryController, destinationTreeRef, true,  null);
					ret = true;
				}else{
					Log.i(LOG_TAG,"fillDestinations not populate due to dataCursor empty");
				}
			}
			if(populateCursor != null)
				populateCursor.close();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dba.closeReadOnly();
			CommonUtils.getInstance().mElapseTime.end();
		}
		return ret;
	}

/**
 * Same test as isLookup, without logging and without a null check on the element.
 */
public boolean isLookupAvailable(TreeElement treeElement) {
	boolean isLookupAvailable = false;
	
	if(treeElement.getLookup() != null && treeElement.getLookup().lookupField != null)
	{
		isLookupAvailable = true;
	}
	return isLookupAvailable;
}

/**
 * Null for elements without an available lookup and for retrieve lookups. The condition is
 * evaluated with an empty candidate value, and only a Hashtable result is used.
 */
public Hashtable<String, String> getLookupCondQueryString(
		FormEntryModel formEntryModel,TreeReference reference) {
    
	Hashtable<String, String> lookupCondQueryString = null;
	TreeElement treeElement = formEntryModel.getForm().getInstance().getTemplatePath(reference);
	if(isLookupAvailable(treeElement) && !treeElement.isRetrieve()){
		Object ret = formEntryModel.getForm().evaluateLookupCond(reference, new StringData(""));
		if(ret instanceof Hashtable){
			lookupCondQueryString = (Hashtable<String, String>)ret;
			//Remove the retrieved condition
			lookupCondQueryString.remove(XPathFuncExpr.RETRIEVED_CONDITION);
		}
	}
    return lookupCondQueryString;
}

/**
 * Counts lookup rows under the element's conditions, with selectValue injected as an extra SQL
 * condition, or "<key> IS NULL" when selectValue is blank. The whole lookupField string is passed
 * as the key column. Errors give 0.
 */
public int getBLETableChecklistRowCount(Context context, FormEntryModel formEntryModel, TreeReference refs, String selectValue){
	int itemsCount = 0;
	FileDbAdapter dba = new FileDbAdapter(context);
	try{
		dba.openReadOnly();
		TreeElement triggerTreeElm = formEntryModel.getForm().getInstance().getTemplatePath(refs);
		Hashtable<String, String> filters = getLookupCondQueryString(formEntryModel, refs);
		filters = injectBluetoothKeys(filters,selectValue,triggerTreeElm.getLookup().lookupField);
		Cursor populateCursor = dba.getLookupAllCursor(triggerTreeElm.getLookup().lookupTable, filters, triggerTreeElm.getLookup().lookupField, "1", triggerTreeElm.isSortLookupList(), triggerTreeElm.getSortType());
		if(populateCursor != null){
			itemsCount = populateCursor.getCount();
			populateCursor.close();
		}
	}catch(Exception ex){
		
		Log.i(LOG_TAG,"getBLETableChecklistRowCount: "+ex.getStackTrace());
	}finally{
		dba.closeReadOnly();
	}		
	Log.i(LOG_TAG,"getBLETableChecklistRowCount: "+String.valueOf(itemsCount));
	return itemsCount;
}

/**
 * Blank values pass. Otherwise the result is true only when an exact match under the prompt's
 * conditions returns at least one row; a missing lookupField or an error gives false.
 */
public boolean isExistOnLookup(Context context, String searchValue, FormEntryPrompt fep) {
	boolean bIsValideValue = true;
	Log.i(LOG_TAG,"isExistOnLookup: "+searchValue);
	if(searchValue == null || (searchValue != null && searchValue.trim().equals(""))){
		bIsValideValue = true;
		return bIsValideValue;
	}

	FileDbAdapter dba = new FileDbAdapter(context);
	dba.openReadOnly();
	bIsValideValue = false;
	try {
		Hashtable<String, String> datasourcefilter = fep.getLookupCondQueryString();
		if (fep.getLookup().lookupField != null) {
			String keyCol = "";
			String[] keys = fep.getLookup().lookupField.split(",");
			if (keys != null && keys.length > 0)
				keyCol = keys[0];

			Cursor populateCursor = dba.getExactLookupCursor(fep.getLookup().lookupTable,datasourcefilter, keyCol, searchValue, fep.getMaxRows(), fep.isSortLookupList(), fep.getSortType());
					
			if (populateCursor != null) {
				if (populateCursor.getCount() >= 1) { // there is data found in B table
					bIsValideValue = true;
				} else {
					bIsValideValue = false;
				}
				populateCursor.close();
			}
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		if (dba != null)
			dba.closeReadOnly();
	}
	
	return bIsValideValue;
}

/**
 * Wraps raw column text that could not be converted for its destination, so callers of
 * getDestinationValue can tell it apart from a converted IAnswerData or an empty "".
 */
public static class DestinationValue{
	public String value;
	@Override
	public String toString(){
		return "class."+DestinationValue.class.getSimpleName()+": "+value;
	}
}

}
