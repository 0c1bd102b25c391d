package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ElapseTime;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.xform.parse.XFormParser;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Background task for loading a form.
 */
public class FormLoaderTask extends AsyncTask<String, String, Object>{

    FormLoaderListener mStateListener;
    
    /**
     * Closed by both repeat-creation passes once they finish; it is never reassigned after that,
     * so a second pass finds it already closed.
     */
    Cursor mCheckListCursor;

	// elements filled from check lists, whose triggerables are fired afterwards
	Vector<TreeElement> populateTreeElement;

	/**
	 * Exports the instance data as the current template
	 * 
	 * @param filePath
	 *            file to write the template to
	 * @param fd
	 *            form definition holding the instance data
	 * @param evt
	 *            optional, specify using instance data based on given event
	 * @return if export is successful
	 */
	public static boolean exportRemember(String filePath, FormDef fd, TreeElement evt) {
		// Stays false unless the payload holds at least one byte and the write finishes; an empty
		// template is reported as a failed export.
		boolean bRet = false;

		try {
		    CommonUtils.getInstance().mElapseTime.start("exportRemember");
			Log.i("FormLoaderTask", "exportRemember START path:" + filePath);

			XFormSerializingVisitor serializer = new XFormSerializingVisitor();

			ByteArrayPayload payload = (ByteArrayPayload) serializer.createSerializedTemplatePayload(fd.getInstance(), evt);

			InputStream of = payload.getPayloadStream();
			int len = (int) payload.getLength();
			byte[] data = new byte[len];
			// A single read call is assumed to fill the buffer. Only "read > 0" is checked, so a
			// short read writes the zero bytes left at the end of the buffer.
			int read = of.read(data, 0, len);

			if (read > 0) {
			    BufferedWriter bw;
			  
                try {
			    	// With encryption on, the raw bytes go to the encryptor and no UTF-8 text is
			    	// written; importRemember must read with the same setting or it cannot parse
			    	// the file.
			    	if (EncryptionUtils.ENABLED) {			    		
			    		EncryptionUtils.getInstance().encryptFile(data, filePath);
			    	} else {
					    // FileWriter uses the platform default charset, so the bytes decoded as
					    // UTF-8 here are re-encoded with that charset.
					    bw = new BufferedWriter(new FileWriter(filePath));
					    bw.write(new String(data, "UTF-8"));
					    bw.flush();
					    bw.close();
			    	}
			    	bRet = true;
                } catch (IOException e) {
                    Log.e("FormLoaderTask", "exportRemember Error writing XML file");
                    e.printStackTrace();
                }
			            
		    }
		} catch (Exception e) {
            Log.e("FormLoaderTask", "exportRemember Error reading from payload data stream");
            e.printStackTrace();

		}

	    // Timing is closed on every path, since both catch blocks fall through to here.
	    CommonUtils.getInstance().mElapseTime.end();

	    Log.i("FormLoaderTask", "exportRemember END ret:" + bRet);

		return bRet;
	}
	
	/**
	 * Fills in the data using the saved instance data
	 * 
	 * @param fp
	 *            form name the saved instance file is derived from
	 * @param fd
	 *            form definition to fill
	 * @param bNew
	 *            new data vs. restore data
	 */
	private void importRemember(String fp, FormDef fd, boolean bNew) {
		Log.i("FormLoaderTask", "importRemember filename:" + fp);
	    CommonUtils.getInstance().mElapseTime.start("importRemember");

		try {
			// A null fd takes this branch and then fails on fd.getLocalizer(); the
			// NullPointerException reaches the Exception catch below and deletes the remember
			// file.
			if (fd == null || fd.getInstance() != null) {
				
				
				// The file name is the form name plus ".formdef_rmb" under FORMDEF_PATH. For
				// example, form "survey" reads FORMDEF_PATH + "survey.formdef_rmb", the same path
				// exportRemember writes when it is given that name.
				File file = new File(GlobalConstants.FORMDEF_PATH + fp + ".formdef_rmb");
				if (file.exists()) {
					// set the current locale to the default locale from the
					// form def
					if (fd.getLocalizer() != null && fd.getLocalizer().getLocale() == null) {
						fd.getLocalizer().setToDefault();
					}
	
					FormEntryModel m = new FormEntryModel(fd);
					FormEntryController c = new FormEntryController(m);
					
					 byte[] fileBytes;
					
					String formdef = GlobalConstants.FORMDEF_PATH + fp +".formdef_rmb";
					if (EncryptionUtils.ENABLED) {						
						fileBytes = (byte[]) EncryptionUtils.getInstance().decryptFile(formdef);
					} else {
						fileBytes = FileUtils.getFileAsBytes(new File(formdef));
				    }
					
					// When decryption or reading yields null, the method returns before
					// mElapseTime.end(), so the timer started above stays open.
					if (fileBytes == null) {
						Log.e("FormLoaderTask", "importRemember exit due to fileBytes null");
						return;
					}
					
					TreeElement templateRoot = XFormParser.restoreDataModel(fileBytes, null).getRoot();
	
					TreeElement current = c.getModel().getForm().getInstance().getRoot();
					// is templateRoot equal to the current one?
					if (templateRoot.getName().equals(current.getName()) && templateRoot.getMult() == TreeReference.DEFAULT_MUTLIPLICITY) {
						// Populate the current model with the data from the old
						// one.
						current.populateRemember(templateRoot, c.getModel().getForm(), bNew);
					} else {
						Log.e("FormLoaderTask", "importRemember Saved form instance does not match template form definition");
					}
				} else {
					Log.e("FormLoaderTask", "importRemember file not exist: " + file.getAbsolutePath());
				}

			} else {
				// This return also skips mElapseTime.end().
				Log.e("FormLoaderTask", "importRemember exit due to fd.getInstance():" + fd.getInstance());
				return;
			}
		} catch (Error e) {
            e.printStackTrace();
		} catch (Exception e) {
            e.printStackTrace();
            // A remember file that cannot be parsed is logged and then deleted, so the next load
            // starts without remembered data instead of failing again.
            final File file = new File(GlobalConstants.FORMDEF_PATH + fp +".formdef_rmb");
			if (file.exists()) {
				Log.e("FormLoaderTask", "importRemember :" + new String(FileUtils.getFileAsBytes(new File(file.getAbsolutePath()))));
				file.delete();
				Log.e("FormLoaderTask", "importRemember delete file:" + file.getAbsolutePath());
			}
        }

	    CommonUtils.getInstance().mElapseTime.end();
	}
	
	/**
	 * Visits every question from the start of the form, then fires and initializes its
	 * triggerables. The caller's index is restored afterwards, even when the walk fails.
	 */
	private void triggerAllQuestions(FormEntryController c)  
    {
		Log.i("FormLoaderTask", "triggerAllQuestions");

        FormEntryModel m = c.getModel();

        FormIndex currFormIndex = m.getFormIndex();

        try {
            /* start from the beginning of the form */
            c.jumpToIndex(FormIndex.createBeginningOfFormIndex());

            /* advance the current view toward the end */
    		c.stepToNextEvent();
            while (m.getEvent() != FormEntryController.EVENT_END_OF_FORM)
    	    { 	    
    		    if (m.getEvent() == FormEntryController.EVENT_QUESTION){
        		    // Triggerables fire before they are initialized for each question, in that
        		    // order.
        		    m.getForm().triggerTriggerables(m.getFormIndex().getReference());
    		        m.getForm().initializeTriggerables(m.getFormIndex().getReference());
    		    }

                c.stepToNextEvent();
    	    }
        } catch (OutOfMemoryError e) {
        	Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
        	e.printStackTrace();
        	Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

	    /* return current view to the same place */
	    c.jumpToIndex(currFormIndex);
    }

	/**
	 * Fires triggerables only for the elements recorded in populateTreeElement by
	 * fillCheckListData, so calculations that depend on those elements pick up the filled values.
	 */
	private void triggerFillCheckListQuestions(FormEntryController c)
    {
		ElapseTime timer = new ElapseTime("triggerFillCheckListQuestions");
		Log.i("FormLoaderTask", "triggerFillCheckListQuestions populateTreeElement.size(); " + populateTreeElement.size());

        final FormEntryModel m = c.getModel();

        FormIndex currFormIndex = m.getFormIndex();

        try {
            // The fast path walks the form definition through the condition callback and does not
            // move the controller. The slow path steps the controller event by event.
            if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
                // walks the whole form (never stops) and fires the triggerables of the filled questions
                FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
                    @Override
                    public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef fd) {
                        int last = indexes.size() - 1;
                        // Groups are skipped; only leaf elements can be filled elements.
                        if (last != -1 && !(elements.elementAt(last) instanceof GroupDef)) {
                            TreeReference childRef = fd.getChildInstanceRef(elements, multiplicities);
                            TreeElement element = fd.getInstance().resolveReference(childRef);
                            if (element != null && populateTreeElement.contains(element)) {
                                m.getForm().triggerTriggerables(childRef);
                            }
                        }
                        // Always returning false makes incrementIndexByCondition walk to the end
                        // of the form, with triggering done as a side effect.
                        return false;
                    }
                };
                // The walk starts at the current index, not at the beginning of the form, so
                // elements before that index are not visited.
                m.getForm().incrementIndexByCondition(currFormIndex, condition);
            } else {
                /* start from the beginning of the form */
                c.jumpToIndex(FormIndex.createBeginningOfFormIndex());

                c.stepToNextEvent();
                while (m.getEvent() != FormEntryController.EVENT_END_OF_FORM)
                {
                    TreeReference childRef = m.getForm().getChildInstanceRef(m.getFormIndex());
                    TreeElement element = m.getForm().getInstance().resolveReference(childRef);
                    // element may be null for non-data events; contains(null) is false, so such
                    // events are skipped before element.getName() is reached.
                    if (populateTreeElement.contains(element)) {
                        Log.i("FormLoaderTask", "triggerFillCheckListQuestions triggerTriggerables name: " + element.getName());
                        m.getForm().triggerTriggerables(childRef);
                    }

                    c.stepToNextEvent();
                }
            }
        } catch (OutOfMemoryError e) {
        	Log.i("FormLoaderTask", "triggerFillCheckListQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
        	e.printStackTrace();
        	Log.i("FormLoaderTask", "triggerFillCheckListQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

	    /* return current view to the same place */
	    c.jumpToIndex(currFormIndex);
	    timer.end();
    }

	/**
	 * Shortcut for the normal load: no variable-count refresh and no table list.
	 */
	public void createRepeatSectionN(FormEntryController c, boolean bNew) {
		createRepeatSectionN(c, bNew, false, null);
	}

	/**
	 * Creates the first instance of each repeat that has none yet, including table groups,
	 * check-list and POD repeats, and variable-count repeats. With bVariableCountRefresh set, only
	 * the variable-count repeats related to variableRepeatCountTableList are created, or all of
	 * them when the list is null.
	 */
	public void createRepeatSectionN(FormEntryController c, boolean bNew, boolean bVariableCountRefresh,
			Vector<TreeReference> variableRepeatCountTableList)
    {
		Log.i("FormLoaderTask", "createRepeatSectionN [not check relevant] bNew:" + bNew
				+ ", variableRepeatCountTableList:" + variableRepeatCountTableList
				+ ", bVariableCountRefresh:" + bVariableCountRefresh);

		// Cleared at the start of each call, so triggerFillCheckListQuestions only sees the
		// elements filled in this pass.
		populateTreeElement.clear();

        FormEntryModel m = c.getModel();

        FormIndex currFormIndex = m.getFormIndex();

        // generic references of the table groups a repeat may be created for
        Vector<String> createdRefs = new Vector<String>();
        boolean bFilledCheckList = false;

        try {
            // stops on repeats that have no instance yet
            FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
                @Override
                public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef fd) {
                    int last = indexes.size() - 1;
                    // Stops only on repeat groups whose instance reference does not resolve, i.e.
                    // repeats that still need a new instance.
                    if (last >= 0 && elements.elementAt(last) instanceof GroupDef
                            && ((GroupDef) elements.elementAt(last)).getRepeat()) {
                        TreeReference childRef = fd.getChildInstanceRef(elements, multiplicities);
                        if (fd.getInstance().resolveReference(childRef) == null) {
                            return true;
                        }
                    }
                    return false;
                }
            };

            FormIndex fi = m.getFormIndex();
            do {
                // Each pass advances first and inspects afterwards, so the starting index itself
                // is never examined.
                fi = CommonConsts.IMPROVED_SPEED_MODE_FLAG
                        ? m.getForm().incrementIndexByCondition(fi, condition)
                        : m.getForm().incrementIndex(fi);
                FormEntryCaption caption = m.getCaptionPrompt(fi);

                if (m.getEvent(fi) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
                        Log.i("FormLoaderTask", "createRepeatSectionN: " + caption.getLongText() + ", ref: " + fi.getReference());
                    }

                    if (CommonUtils.getInstance().isTableGroup(m, fi)) {
                        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
                            Log.i("FormLoaderTask", "createRepeatSectionN: isTableGroup");
                        }

                        if (CommonUtils.getInstance().isLUFacings(m, fi)) {
                            Log.i("FormLoaderTask", "createRepeatSectionN 2: " + caption.getLongText());
                            if (!bNew) {
                                // bFilledCheckList is overwritten, not or-ed, so only the last
                                // facings fill decides whether triggers run after the loop.
                                bFilledCheckList = fillCheckListData(c, fi);
                            }
                        } else if (!CommonUtils.getInstance().isUseCheckList(m, fi)
                                && !CommonUtils.getInstance().isPOD(m, fi)) {
                            if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
                                Log.i("FormLoaderTask", "createRepeatSectionN: NOT isUseCheckList ref:" + fi.getReference()
                                        + ", multi:" + caption.getMultiplicity());
                            }

                            String genericRef = fi.getReference().genericize().toString();
                            // A table repeat joins the list once, either when its first instance
                            // is missing (multiplicity 0) or during a refresh; later instances of
                            // the same generic reference then pass the contains check below.
                            if (!createdRefs.contains(genericRef) && (caption.getMultiplicity() == 0 || bVariableCountRefresh)) {
                                createdRefs.add(genericRef);
                            }

                            if (c.getModel().isIndexRelevant(fi) && m.canCreateModelIfNecessary(fi)
                                    && createdRefs.contains(genericRef)) {
                                TreeElement element;
                                // Variable-count repeats, or repeats whose parent is one, are
                                // numbered automatically during a refresh; all others use
                                // newRepeatN.
                                if (bVariableCountRefresh
                                        && (CommonUtils.getInstance().isVariableCountRepeat(m, fi.getReference().getParentRef())
                                        || CommonUtils.getInstance().isVariableCountRepeat(m, fi))) {
                                    element = c.newRepeatWithAutoNumber(fi);
                                } else {
                                    element = c.newRepeatN(fi);
                                }
                                c.getModel().getForm().triggerAllChildInNew(element);
                                Log.i("FormLoaderTask", "createRepeatSectionN 3:  newRepeat " + fi.getReference());

                                if (!bNew) {
                                    // When restoring, the extra flags are passed to
                                    // fillDefaultLookup; a new form uses the plain call.
                                    LookupUtils.getInstance().fillDefaultLookup((Activity) mStateListener, c, fi, true, true);
                                } else {
                                    LookupUtils.getInstance().fillDefaultLookup((Activity) mStateListener, c, fi);
                                }
                            }
                        } else {
                            Log.i("FormLoaderTask", "createRepeatSectionN: isUseCheckList || isPOD");
                            if (c.getModel().isIndexRelevant(fi)) {
                                Log.i("FormLoaderTask", "createRepeatSectionN 1: " + caption.getLongText());
                                boolean bFilled = fillCheckListData(c, fi);
                                Log.i("FormLoaderTask", "createRepeatSectionN 1: tmpCheck 2: " + bFilled);
                                // For check-list and POD groups, only restored forms get the
                                // triggering pass after the loop.
                                if (!bNew && bFilled) {
                                    bFilledCheckList = true;
                                }
                            } else {
                                Log.i("FormLoaderTask", "createRepeatSectionN 1: not create due to relevant FALSE");
                            }
                        }
                    } else if (c.getModel().isIndexRelevant(fi)) {
                        if (bVariableCountRefresh && CommonUtils.getInstance().isVariableCountRepeat(m, fi)) {
                            // without a list every variable count repeat is refreshed
                            boolean isRelated = true;
                            if (variableRepeatCountTableList != null) {
                                Log.i("FormLoaderTask", "createRepeatSectionN 5: fi.getReference():" + fi.getReference());
                                isRelated = false;
                                for (TreeReference ref : variableRepeatCountTableList) {
                                    Log.i("FormLoaderTask", "createRepeatSectionN 5: ref:" + ref
                                            + ", ref.isParentOf(fi.getReference():"
                                            + ref.isParentOf(fi.getReference(), true));
                                    // A reference is related when it matches fi generically with
                                    // the same parent, when it is fi's parent, or when it is
                                    // already generic. A generic entry therefore relates to every
                                    // variable-count repeat.
                                    if ((ref.genericize().equals(fi.getReference().genericize())
                                            && ref.getParentRef().equals(fi.getReference().getParentRef()))
                                            || ref.isParentOf(fi.getReference(), true)
                                            || ref.genericize().equals(ref)) {
                                        isRelated = true;
                                        break;
                                    }
                                }
                            }
                            Log.i("FormLoaderTask", "createRepeatSectionN 5: isRelated: " + isRelated);

                            if (isRelated && m.canCreateModelIfNecessary(fi)) {
                                TreeElement element = c.newRepeatWithAutoNumber(fi);
                                if (variableRepeatCountTableList != null) {
                                    // The new repeat's reference is added to the caller's list, so
                                    // later refresh steps and nested repeats treat it as related;
                                    // callers see the list grow.
                                    variableRepeatCountTableList.add(fi.getReference());
                                }
                                c.getModel().getForm().triggerAllChildInNew(element);
                                Log.i("FormLoaderTask", "createRepeatSectionN 5:  newRepeat " + caption.getLongText());

                                if (!bNew) {
                                    LookupUtils.getInstance().fillDefaultLookup((Activity) mStateListener, c, fi, true, true);
                                } else {
                                    LookupUtils.getInstance().fillDefaultLookup((Activity) mStateListener, c, fi);
                                }
                            }
                        } else if (m.canCreateModelIfNecessary(fi) && caption.getMultiplicity() == 0
                                && !CommonUtils.getInstance().isVariableCountRepeat(m, fi)) {
                            TreeElement element = c.newRepeatN(fi);
                            c.getModel().getForm().triggerAllChildInNew(element);
                            LookupUtils.getInstance().fillDefaultLookup((Activity) mStateListener, c, fi);
                            Log.i("FormLoaderTask", "createRepeatSectionN 4:  newRepeat " + caption.getLongText());
                        }
                    } else if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
                        Log.i("FormLoaderTask", "createRepeatSectionN 4: not create due to relevant FALSE");
                    }
                }
            } while (fi.isInForm());
        } catch (OutOfMemoryError e) {
        	Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
        	e.printStackTrace();
        	Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The check-list cursor is closed even when the walk failed, because fillCheckListData is
        // done with it by this point.
        Cursor cursor = mCheckListCursor;
        if (cursor != null) {
            cursor.close();
        }

	    /* return current view to the same place */
	    c.jumpToIndex(currFormIndex);

        if (bFilledCheckList) {
            triggerFillCheckListQuestions(c);
        }
        Log.i("FormLoaderTask", "createRepeatSectionN END");
    }

	/**
	 * Older event-stepping version of the repeat creation. It has no relevance checks, and
	 * non-table repeats are created only for new forms.
	 */
	public void createRepeatSection(FormEntryController c, boolean bNew)
    {
		Log.i("FormLoaderTask", "createRepeatSection");

        FormEntryModel m = c.getModel();

        FormIndex currFormIndex = m.getFormIndex();

        boolean bCheckList = false;

        try {
            /* start from the beginning of the form */
            c.jumpToIndex(FormIndex.createBeginningOfFormIndex());

    		c.stepToNextEvent();
            while (m.getEvent() != FormEntryController.EVENT_END_OF_FORM)
    	    {
                FormIndex fi = m.getFormIndex();
                FormEntryCaption caption = m.getCaptionPrompt(fi);

    		    if (m.getEvent() == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    if (CommonUtils.getInstance().isTableGroup(m, fi)) {
                        if (CommonUtils.getInstance().isUseCheckList(m, fi)) {
                            // Check-list groups are filled rather than given an empty repeat, and
                            // afterwards a full triggerAllQuestions pass runs instead of the
                            // targeted one.
                            fillCheckListData(c, fi);
                            bCheckList = true;
                        } else if (m.canCreateModelIfNecessary(fi)) {
                            c.newRepeat(fi);
                        }
                    } else if (bNew && m.canCreateModelIfNecessary(fi) && caption.getMultiplicity() == 0) {
                        c.newRepeat(fi);
                    }
    		    }

                c.stepToNextEvent();
    	    }
        } catch (OutOfMemoryError e) {
        	Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
        	e.printStackTrace();
        	Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Cursor cursor = mCheckListCursor;
        if (cursor != null) {
            cursor.close();
        }

	    /* return current view to the same place */
	    c.jumpToIndex(currFormIndex);

        if (bCheckList) {
            triggerAllQuestions(c);
        }
    }
}
