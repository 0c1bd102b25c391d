package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ElapseTime;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;
import javax.crypto.CipherOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.xform.util.XFormUtils;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Background task for loading a form.
 * 
 */
public class FormLoaderTask extends AsyncTask<String, String, Object> {
    public static String INT_DATA_EXT = ".inixml";
    
    String mFormPath;
    FormLoaderListener mStateListener;
    private boolean isNewForm = false;
    private boolean isBackupForm = false;

    public FormDef reInitFormDef(String instancePath, File formDefFile) {
        try {
            Log.i("FormLoaderTask", "reInitFormDef instancePath:" + instancePath + ", mFormPath: " + mFormPath);
            File cachedFormDef;
            // With no form path there is no cached definition, and only the "org" copy next to the
            // instance can rebuild it.
            if (mFormPath != null && !"".equals(mFormPath)) {
                int lastPathIx = mFormPath.lastIndexOf("/") + 1;
                int lastDot = mFormPath.lastIndexOf(".") + 1;
                String formName = mFormPath.substring(lastPathIx, lastDot - 1);
                cachedFormDef = new File(GlobalConstants.FORMDEF_PATH + formName + ".formdef");
            } else {
                cachedFormDef = null;
            }
            if (cachedFormDef != null && cachedFormDef.exists()) {
                try {
                    // an unreadable cached definition is rebuilt from the form file
                    if (deserializeFormDef(cachedFormDef) == null) {
                        throw new NullPointerException();
                    }
                    FileUtils.copyFile(cachedFormDef, formDefFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("FormLoaderTask", "reInitFormDef from formpath:" + mFormPath);
                    File formFile = new File(mFormPath);
                    FormDef fd = XFormUtils.getFormFromInputStream(new FileInputStream(formFile));
                    if (fd == null) {
                        return null;
                    }
                    fd.setEvaluationContext(new EvaluationContext());
                    serializeFormDef2(fd, formDefFile);
                }
            } else if (instancePath != null && new File(instancePath + "org").exists()) {
                File formFile = new File(instancePath + "org");
                FormDef fd = XFormUtils.getFormFromInputStream(new FileInputStream(formFile));
                if (fd == null) {
                    return null;
                }
                fd.setEvaluationContext(new EvaluationContext());
                serializeFormDef2(fd, formDefFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is read in every case, so when neither source exists the result depends only on
        // what is already in formDefFile. Errors above are logged and do not stop this read.
        FormDef fd = deserializeFormDef(formDefFile);
        Log.i("FormLoaderTask", "reInitFormDef form def :" + instancePath + ", ret: " + fd);
        return fd;
    }

    public void serializeFormDef(FormDef fd, String formPath) {
        if (FileUtils.createFolder(GlobalConstants.FORMDEF_PATH)) {
            // The definition is named after the form file without its extension. An existing
            // definition is never overwritten here, so a stale cache stays until it is removed.
            String formName = formPath.substring(formPath.lastIndexOf("/") + 1, formPath.lastIndexOf("."));
            File formDefFile = new File(GlobalConstants.FORMDEF_PATH + formName + ".formdef");
            if (!formDefFile.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(formDefFile);
                    DataOutputStream dos;
                    if (EncryptionUtils.ENABLED) {
                        CipherOutputStream cos = EncryptionUtils.getInstance().getEncryptOutputStream(fos);
                        dos = new DataOutputStream(cos);
                    } else {
                        dos = new DataOutputStream(fos);
                    }
                    fd.writeExternal(dos);
                    dos.flush();
                    dos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void serializeFormDef2(FormDef fd, File formDefFile) {
        // Unlike serializeFormDef, this always replaces the target file. When encryption is on the
        // cipher stream wraps the file stream, so closing dos also finishes the cipher output.
        if (formDefFile.exists()) {
            formDefFile.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(formDefFile);
            DataOutputStream dos;
            if (EncryptionUtils.ENABLED) {
                CipherOutputStream cos = EncryptionUtils.getInstance().getEncryptOutputStream(fos);
                dos = new DataOutputStream(cos);
            } else {
                dos = new DataOutputStream(fos);
            }
            fd.writeExternal(dos);
            dos.flush();
            dos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	@Override
    protected void onPostExecute(Object result) {
        // Runs under the same lock as setFormLoaderListener, so the result goes only to a listener
        // that is still registered.
        synchronized (this) {
            if (mStateListener != null)
                mStateListener.loadingComplete(result);
        }
    }

    public void setFormLoaderListener(FormLoaderListener sl) {
        synchronized (this) {
            mStateListener = sl;
            // Clearing the listener also cancels the task, because nothing would receive its
            // result.
            if (sl == null) {
            	Log.i("FormLoaderTask", "setFormLoaderListener cancel");
            	CommonUtils.getInstance().printStackTrace("setFormLoaderListener");
            	
                this.cancel(true);
            }
        }
    }
    
    
    /**
     * A form counts as complicated when more than 100 bind elements carry a relevant attribute. A
     * file that cannot be parsed counts as 0 and returns false.
     */
    private boolean isComplicatedRelevantFile(String mFormPath) {
    	Log.i("FormLoaderTask", "isComplicatedRelevantFile file: " + mFormPath);
        
    	Document doc = null;
        try {
     		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
     		try {
     			// External entities are switched off where the parser supports it. A parser
     			// without these features still parses the file.
     			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
     			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
     		} catch (ParserConfigurationException e) {
     			// parser does not support these features
     		}
     		DocumentBuilder db = dbf.newDocumentBuilder();			
     		doc = db.parse(new File (mFormPath));
     	} catch (Exception e) {
     		e.printStackTrace();
     	}
     	
     	int countRel = 0;
     	if (doc != null) {
     		NodeList elements = doc.getElementsByTagName("bind");
     		for (int i = 0; i < elements.getLength(); i++) {
     			Node elm = elements.item(i);	
     			
     			NamedNodeMap tempAttrs = elm.getAttributes();
     			
     			Node attrRel = tempAttrs.getNamedItem("relevant");
     	 						
     			if (attrRel != null) {
     				countRel++;
    			}
     		}
     	}
     	
     	Log.i("FormLoaderTask", "isComplicatedRelevantFile countRel: " + countRel);
     	
     	if (countRel > 100) {
     		return true;
     	} else {
     		return false;
     	}
    }

    /**
     * Initializes the loaded form, either from the cached initial data file
     * or by running the triggers and creating the repeat sections, in which
     * case the resulting instance is cached.
     */
    public void initialize(FormEntryController fec) {
    	Log.i("FormLoaderTask", "initialize START");

    	// The listener doubles as the Context and the Activity here, so it must be set and must be
    	// an Activity before initialize is called.
    	fec.getModel().getForm().setMobileID(CommonUtils.getInstance().getMobileID((Context) mStateListener));
    	fec.getModel().getForm().setMobileNickname(CommonUtils.getInstance().getMobileNickname((Context) mStateListener));
    	fec.getModel().getForm().setDeviceID(CommonUtils.getInstance().getDeviceID((Context) mStateListener));
    	
    	fec.getModel().getForm().appContext  = (Activity)mStateListener;
        ElapseTime time = new ElapseTime("initialize");
        
        int lastPathIx = mFormPath.lastIndexOf("/") + 1;
        int lastDot = mFormPath.lastIndexOf(".") + 1;
        // The cached initial data sits next to the cached definition and shares its base name, so
        // "forms/abc.xml" maps to FORMDEF_PATH + "abc.inixml". The lastDot - 1 end index assumes
        // the path has a dot after its last slash; with no dot the substring call throws.
        String iniXmlFilePath = GlobalConstants.FORMDEF_PATH + mFormPath.substring(lastPathIx, lastDot - 1) + INT_DATA_EXT;
        File file_ExistHide = new File(iniXmlFilePath);
        
        if (file_ExistHide.exists() && CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
            
        	ElapseTime time1 = new ElapseTime("initialize importData");
        	FormDef fd = fec.getModel().getForm(); 
        	if (mStateListener instanceof FormEntryTabletActivity) {
	            fd.formElmStateListener = ((FormEntryTabletActivity)mStateListener).formElmStateListener;
        	}
        	// The import path always runs with no element state listener on the form, whatever the
        	// branch above assigned, so importing and re-initializing the cached data does not
        	// notify the form entry screen.
        	fd.formElmStateListener = null;

        	try {
        		importData(file_ExistHide.getAbsolutePath(), fec);
        	} catch (Exception e) {
        		// A cache file that fails to import is deleted so the next load takes the slow
        		// path and writes a fresh one. This load still goes on with whatever was imported.
        		file_ExistHide.delete();
        		
        		Log.e("FormLoaderTask", "initialize delete ini file:" + file_ExistHide.getAbsolutePath()); 
        	}

            
        	// Both model flags are on only for the single initialize call below and are cleared
        	// right after it, so later answer changes are not auto-stamped or reset by the model.
        	fec.getModel().bAutoStampInInitialize = true;
	        fec.getModel().bResetIfThenElse = true;
	        fd.initialize(false);

	        fec.getModel().bAutoStampInInitialize = false;
	        fec.getModel().bResetIfThenElse = false;
	        
	        // Values that depend on the device, the nickname or the current date are recomputed
	        // here, because the cached initial data holds the values from when the cache was
	        // written.
	        fd.resetNeededFuntions(new String[] { "autoNumber", "NickName", "MobileID", "variable", "getWeekEndingDate", "DeviceID"});
	        
		    
		    // INITIALIZE THE "start" and "today" variables, data type - DateTime and Date
		    Vector<TreeElement> vct = fd.getInstance().getRoot().getChildrenWithName("start");

		    if (vct != null && vct.size() > 0) {
		    	TreeElement elm = vct.get(0);
		    	if (elm != null) {
		    		elm.setValue(new DateTimeData(new Date()));
		    		Log.i("FormLoaderTask", "initialize set start-date");
		    	}
		    }  
		    
		    vct = fd.getInstance().getRoot().getChildrenWithName("today");

		    if (vct != null && vct.size() > 0) {
		    	TreeElement elm = vct.get(0);
		    	if (elm != null) {
		    		elm.setValue(new DateData(new Date()));
		    		Log.i("FormLoaderTask", "initialize set today-date");
		    	}
		    }	        
		    
            time1.end();
        } else {
        	FormDef fd = fec.getModel().getForm(); 
        	fd.preloadInstance(fd.getInstance().getRoot());
	        
        	if (fd.getLocalizer() != null && fd.getLocalizer().getLocale() == null)
	        	fd.getLocalizer().setToDefault();
	        
	        fec.getModel().bResetIfThenElse = true;
	        
	        ElapseTime time1 = new ElapseTime("initialize initializeTriggerables");
	        fd.initializeTriggerables(TreeReference.rootRef(), true,true);
	        time1.end();
	        
			
			time1 = new ElapseTime("initialize createRepeatSectionN");
			fec.getModel().bInInitialize = true;
			// Repeat sections are created with the form file as the instance path, and the
			// previous path is put back once they exist.
			String oldInstancePath = fd.getInstancePath();
			fd.setInstancePath(mFormPath);
			createRepeatSectionN(fec, true);
			fd.setInstancePath(oldInstancePath);	        
			time1.end();	        
	        
	        // FILL IN LOOKUP DESTINATIONS ONLY FOR NEW FORM
	        if (isNewForm) {
				time1 = new ElapseTime("initialize fillLookupDestinations");
				fillLookupDestinations(fec);
				time1.end();	        
	        }
	        
	        // Triggers run a second time so calculations and conditions see the repeats and the
	        // lookup values filled in above.
	        time1 = new ElapseTime("initialize initializeTriggerables");
	        fd.initializeTriggerables(TreeReference.rootRef(), true,true);
	        time1.end();
	        
	        fec.getModel().bInInitialize = false;
	        fec.getModel().bResetIfThenElse = false;
	        
	        // The instance is cached only after all triggers and repeats are in place, so a later
	        // load can skip this work. A failed export is logged and the load continues without a
	        // cache.
	        if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) 
	    	{
		    	try {
		            FormInstance fi = fd.getInstance();
		            XFormSerializingVisitor serializer = new XFormSerializingVisitor();
		            ByteArrayPayload payload = (ByteArrayPayload) serializer.createSerializedPayload(fi);	    	

		            time1 = new ElapseTime("initialize exportXmlFile");
		            exportXmlFile(payload, iniXmlFilePath);        
		    		time1.end();	        
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    	}
	    	}	 
	        // Triggers are cleared on every slow-path load, whether or not the export succeeded.
	        fd.clearTriggger(fd.getInstance().getRoot());
        }
        time.end();
    }    

    /**
     * Returns false when the payload stream yields no bytes or a write fails. Encrypted output
     * goes through EncryptionUtils. Plain output is written as text decoded as UTF-8.
     */
    private boolean exportXmlFile(ByteArrayPayload payload, String exportPath) {
            InputStream is = payload.getPayloadStream();
            int len = (int) (payload.getLength());
            byte[] data = new byte[len];
            try {
                if (is.read(data, 0, len) > 0) {
                	try {
                		if (EncryptionUtils.ENABLED) {
                    		EncryptionUtils.getInstance().encryptXMLFile(data, exportPath);
                    	} else {
                            BufferedWriter osw = new BufferedWriter(new FileWriter(exportPath));
                            String xml = new String(data, "UTF-8");
                            osw.write(xml);
                            osw.flush();
                            osw.close();
                    	}
                    } catch (IOException e) {
                        Log.e("savetodisk", "Error writing XML file");
                        e.printStackTrace();
                        return false;
                    }

                } else {
                    return false;
                }
            } catch (IOException e) {
                Log.e("savetodisk", "Error reading from payload data stream");
                e.printStackTrace();
                return false;
            }
        return true;
    }    

    private void fillLookupDestinations(FormEntryController fec) {
        FormEntryModel mFormEntryModel = fec.getModel();
        FormIndex mFormIndex;
        
        // STOP ONLY AT ELEMENTS WHOSE LOOKUP DESTINATIONS CAN BE FILLED
		FormDef.IncrementCondition lookupDestnAS = new FormDef.IncrementCondition() {
			@Override
			public boolean passed(Vector indexes,
					Vector multiplicities, Vector fes, FormDef f) {
				TreeReference ref = f.getChildInstanceRef(fes, multiplicities);

		        TreeElement elm = f.getInstance().resolveReference(ref);

		        if (elm == null || elm.getLookup() == null
		        		|| elm.getLookup().lookupField == null) {
		        	return false;
		        }

		        // SKIP THE SECOND CHILD OF A CHECK-LIST PARENT OF DATA TYPE 18
		        if (elm.getParent() != null 
		        		&& elm.getParent().getChildAt(1) == elm 
		        		&& elm.getParent().dataType == 18) {
		        	TreeElement parent = elm.getParent();
		        	if (parent.bUseCheckList == true)
		        		return false;
		        }
		        
		        if (!elm.bNoFillDestination && !elm.isUseDispOnly())
		        	return true;
		        
		        return false; 
			}
		};	    	    
        
        int outCounter = 0;
        
        mFormIndex = mFormEntryModel.getFormIndex();
        
        // The index is advanced before the first check, so the starting index itself is never
        // examined. The loop ends once the index leaves the form.
        do {
        	if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
            	mFormIndex = mFormEntryModel.getForm().incrementIndexByCondition(mFormIndex, lookupDestnAS);
        	}else
        		mFormIndex = mFormEntryModel.getForm().incrementIndex(mFormIndex);
        	
            if (mFormEntryModel.getEvent(mFormIndex) == FormEntryController.EVENT_QUESTION && mFormEntryModel.isIndexRelevant(mFormIndex)) {
                // this is a question, let's see if it has a prefilled answer
                fec.jumpToIndex(mFormIndex);
                
                FormEntryPrompt qp = mFormEntryModel.getQuestionPrompt();
                if (qp.isLookupAvailable() && !qp.isUseCheckList() 
                		&& !qp.isNoFillDestination() && !qp.isUseDispOnly()) {
	                
                	IAnswerData answer = mFormEntryModel.getQuestionPrompt().getAnswerValue();
	                if (answer != null && answer.getValue().toString() != "") {
	                    
	                    // A value that is not on a limit-to-list lookup is cleared instead of
	                    // being used to fill destinations.
	                    if (qp.isLimitToList() && !LookupUtils.getInstance().isSelectedOnList((Activity)mStateListener, qp, answer.getValue().toString(), -1)) {
	                		Log.i("FormLoaderTask", "fillLookupDestinations: LIMIT TO LIST AND VALUE NOT IN LIST");
	                		fec.saveAnswer(mFormEntryModel.getFormIndex(), new StringData(""));
	                	} else {
	                		// Lookup triggers run only when the value is not found on the list,
	                		// and the destinations are populated in both cases.
	                		if (!LookupUtils.getInstance().isSelectedOnList((Activity)mStateListener, qp, answer.getValue().toString(), -1)) {	
			                    mFormEntryModel.getForm().triggerTriggerablesLU(mFormEntryModel.getFormIndex().getReference());
	                		}
			    	    	
			                outCounter++;
	                	    Log.i("FormLoaderTask", "fillLookupDestinations:" + outCounter);
	                	    LookupUtils.getInstance().setPopulateData((Activity)mStateListener, fec, 0, answer.getValue().toString(), false, null, false);
	                	}
	                } else if (qp.isDisplayFirtMatch()) {
	                	LookupUtils.getInstance().fillFirstMatchRecord((Activity)mStateListener, fec, mFormIndex.getReference(), null);
	                }
                }
            }

        } while (mFormIndex.isInForm());

        // The walk moves the controller, so it is reset to the beginning of the form afterwards.
        fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
    } 
    
    /**
     * True only for a backup form whose auto-stamp question should be cleared, as set in the
     * preferences. The default is not to clear.
     */
    private boolean needToClearAutoStamp(FormEntryPrompt qp) {
    	SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences((Context)mStateListener);
		boolean bClearAutoStamp = mSharedPref.getBoolean(ServerPreferences.KEY_CLEAR_AUTO_STAMP, false);
		
		if (isBackupForm && bClearAutoStamp && qp.isAutoStamp()) // BACKUP FORM
			return true;
		
		return false;
    }
    
    /**
     * Returns the prompt of the question whose instance element is te, or null when none is found.
     * The controller's index is put back afterwards in every case.
     */
    private FormEntryPrompt getFormEntryPrompt(FormEntryController fec, final TreeElement te) {
    			    	
    	FormEntryPrompt prompt = null;    		

    	FormEntryModel mFormEntryModel = fec.getModel();
    	FormIndex formIndExist = mFormEntryModel.getFormIndex();
    	
    	try {
    	
    	// Without the speed flag, the search starts from the beginning of the form. With it, the
    	// search starts from the current index, so a question before that index is not found.
    	if (!CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
    		fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
    		
        	FormIndex mFormIndex = mFormEntryModel.getFormIndex();
	        do {
	    		mFormIndex = mFormEntryModel.getForm().incrementIndex(mFormIndex);
	    		
	            if (mFormEntryModel.getEvent(mFormIndex) == FormEntryController.EVENT_QUESTION
	    	            	&& mFormEntryModel.getForm().getInstance().resolveReference(mFormIndex.getReference()) == te) {
	            	
	            	prompt = mFormEntryModel.getQuestionPrompt(mFormIndex);	
	                break;
	            }
	            
	    	} while (mFormIndex.isInForm());
    	}
    	else {

    		FormDef.IncrementCondition incrCond = new FormDef.IncrementCondition() {
    			
    			@Override
    			public boolean passed(Vector indexes,
    					Vector multiplicities, Vector fes,
    					FormDef f) {
    				int len = indexes.size();
    				int lastInd = len - 1;
    				// Only non-group elements are compared with te. An empty index list never
    				// matches.
    				if (lastInd != -1 && !(fes.elementAt(lastInd) instanceof GroupDef)) {
    					
    					TreeReference ref = f.getChildInstanceRef(fes, multiplicities);

    					TreeElement eleTele = f.getInstance().resolveReference(ref);
    					if (eleTele != null && eleTele == te) 
    						return true;
    				}
    				return false;
    			}
    			
    		};
        	FormIndex mFormIndex = formIndExist;

            mFormIndex = mFormEntryModel.getForm().incrementIndexByCondition(mFormIndex, incrCond);

            // A null reference means the search ran past the end of the form without a match.
            if (mFormIndex.getReference() != null)
            	prompt = mFormEntryModel.getQuestionPrompt(mFormIndex);            		
    	}
    	

    	} catch (OutOfMemoryError ex) {
    		Log.i("FormLoaderTask", "getFormEntryPrompt OutOfMemoryError");
    	} catch (StackOverflowError ex) {
    		Log.i("FormLoaderTask", "getFormEntryPrompt StackOverflowError");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	
        fec.jumpToIndex(formIndExist);    		
    	return prompt;
    }
}
