package org.raltalor.collect.android.tasks;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.CipherInputStream;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.condition.Condition;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.PrototypeManager;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapList;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.parse.XFormParser;
import org.elrovex.xpath.XPathConditional;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class FormLoaderTask extends AsyncTask<String, String, Object> {
	FormLoaderListener mStateListener;
    
	private boolean checkReadonlyRequiredHideForward(FormEntryController fem, String filename){
		Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward " + filename);
		boolean ret = false;
		FormEntryModel formModel = fem.getModel();
		String status = CommonUtils.getInstance().getStatusOfRecord((Context) mStateListener, filename);
		// Flags are reset only for records whose stored status is exactly "Forwarded". Every other
		// status, including null, leaves the form as loaded.
		boolean reset = "Forwarded".equals(status);
		Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward status:" + status);
		if (reset){
			FormIndex formIndex = formModel.getFormIndex();
			// Walking starts from the beginning so every question is visited. The user's position
			// is saved above and restored after the walk.
			fem.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			
			// never matches; walks the whole form and resets the flags of every question
			FormDef.IncrementCondition condition = new FormDef.IncrementCondition(){
				// Called for each index visited. Only question nodes are processed, and the last
				// element of indexes is the one currently being visited.
				public boolean passed(Vector indexList, Vector promptList, Vector indexes, FormDef form){
					boolean ret = false;
					int idx = indexList.size()-1;
					if (idx == -1 || indexes.elementAt(idx) instanceof QuestionDef) {
						if (idx < 0)
							return ret;

						TreeReference contextRef = form.getChildInstanceRef(indexes, promptList);

						TreeElement node = form.getInstance().resolveReference(contextRef);
						
						if (node == null) {
							return false;
						}
						
						if (node.isReadonlyForwarded()){
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set READONY: " + node.getName());
							node.setEnabled(false);
						} else if (node!=null) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set READONY: FALSE" + node.getName());
							node.setEnabled(true);
						}
						
						if (node.isRequiredForwarded()){
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set REQUIRED: " + node.getName());
							node.setRequired(true);
						} else if (node!=null) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set REQUIRED: FALSE" + node.getName());
							node.setRequired(false);
						}
						
						// The reply flag node is left out of hide handling so its visibility is
						// never changed here.
						if (node!=null && !"__reply_flag".equals(node.getName())){
							if (node.isHideForwarded()){
								Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set HIDE: " + node.getName());
								node.hideInMobile = true;
							} else {
								Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set HIDE: FALSE" + node.getName());
								node.hideInMobile = false;
							}
						}
					}
					return ret;
				}
			};
			
			
			try{
				FormIndex formIndex2 = formModel.getFormIndex();
				
				// A single call is enough: the condition never passes, so the walk runs to the end
				// of the form while applying flags as a side effect.
				formIndex2 = formModel.getForm().incrementIndexByCondition(formIndex2, condition);
						
			} catch (java.lang.OutOfMemoryError e) {
				Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward OutOfMemoryError");
			} catch (java.lang.StackOverflowError e) {
				e.printStackTrace();
				Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward StackOverflowError");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Restores the index the user was on before the walk.
			fem.jumpToIndex(formIndex);
		}
		
		return ret;
	}
	
	private boolean checkReplytoSender(FormEntryController fem, String filename){
		Log.i("FormLoaderTask", "checkReplytoSender " + filename);
		boolean ret = false;
		// Only records whose path lies under the dispatch path are processed. Others return false
		// with the form untouched.
		if (filename.contains(GlobalConstants.DISPATCH_PATH)){
			FormEntryModel formModel = fem.getModel();
			
			TreeElement rootElement = formModel.getForm().getInstance().getRoot();
			
			String replyToSender = "";
			boolean v = CommonUtils.getInstance().isRecordForwardReplyToSender((Context) mStateListener, filename);
			if (v){
				replyToSender = "true";
			}
			
			String phoneNumber = "";
			
			Vector children = rootElement.getChildrenWithName("phonenumber");
			if (children!=null && children.size()>0){
				TreeElement mChild = (TreeElement) children.get(0);
				if (mChild!=null && mChild.getValue()!=null){
					phoneNumber = mChild.getValue().getDisplayText();
				}
			}
			
			// A present reply flag overrides the stored setting and is persisted as true. The node
			// value is then cleared so the flag is consumed once per load.
			children = rootElement.getChildrenWithName("__reply_flag");
			
			if (children!=null && children.size()>0){
				TreeElement mChild = (TreeElement) children.get(0);
				if (mChild!=null && mChild.getValue()!=null){
					replyToSender = mChild.getValue().getDisplayText();
					CommonUtils.getInstance().setRecordForwardReplyToSender((Context) mStateListener, filename, true);
				}
				// Runs even when mChild is null, so a null first child would throw here.
				mChild.setValue(null);
			}
			
			Log.i("FormLoaderTask", "checkReplytoSender phoneNumber:" + phoneNumber + ", replyFlag:" + replyToSender);
			
			FormIndex formIndex = formModel.getFormIndex();
			fem.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			final String replyFlag = replyToSender;

			FormDef.IncrementCondition condition = new FormDef.IncrementCondition(){
				public boolean passed(Vector indexList, Vector promptList, Vector indexes, FormDef form){
					boolean ret = false;
					int idx = indexList.size()-1;
					if (idx == -1 || indexes.elementAt(idx) instanceof QuestionDef) {
						if (idx >= 0) {
							
							TreeReference contextRef = form.getChildInstanceRef(indexes, promptList);

							TreeElement node = form.getInstance().resolveReference(contextRef);
							
							if (node == null) {
								return false;
							}
								
							// Stops only at "forward" input questions marked reply-to-sender, and
							// only when the flag is the exact string "true".
							if (node!=null && node.inputType!=null && node.inputType.equals("forward")){
								if (node.isReplyToSender()) {
									if (replyFlag!=null && replyFlag.equals("true")) {
										ret = true;
									}
								}
							}
						} 
					}
					return ret;
				}
			};
			
			
			try{
				FormIndex formIndex2 = formModel.getFormIndex();
				
				// Each pass moves to the next matching question and fills it with the sender's
				// phone number, locking it against edits. The loop ends once the index leaves the
				// form, that is, past the end.
				do {
					formIndex2 = formModel.getForm().incrementIndexByCondition(formIndex2, condition);
					
					if (formModel.getEvent(formIndex2) == FormEntryController.EVENT_QUESTION){
						IAnswerData ad = new StringData(phoneNumber);
						// An empty phone number leaves the matched questions unanswered and
						// editable.
						if (!"".equals(phoneNumber)){
							fem.saveAnswer(formIndex2, ad);
							Log.i("FormLoaderTask", "checkReplytoSender set phonenumber to " + formIndex2.getReference());
							TreeElement node = formModel.getForm().getInstance().resolveReference(formIndex2.getReference());
							node.setEnabled(false);
						}
					}
					
					if (formIndex2.isInForm() == false)
						break;
				} while (true);
			} catch (java.lang.OutOfMemoryError e) {
				Log.i("FormLoaderTask", "checkReplytoSender OutOfMemoryError");
			} catch (java.lang.StackOverflowError e) {
				e.printStackTrace();
				Log.i("FormLoaderTask", "checkReplytoSender StackOverflowError");
			} catch (Exception e) {
				e.printStackTrace();
			}
			fem.jumpToIndex(formIndex);
		}
		
		// Always false: the result of the walk is not reported to the caller.
		return ret;
	}
	
    public static boolean importData(String filePath,
            FormEntryController formEntryController) {
        // convert files into a byte array
        byte[] fileBytes = null;
        // Saved instances are read through decryption when encryption is enabled. A null result
        // means the file was unreadable and the import stops.
        if(EncryptionUtils.ENABLED){
        	fileBytes = EncryptionUtils.getInstance().decryptXMLFile(filePath);
        } else {
        	fileBytes = FileUtils.getFileAsBytes(new File(filePath));
        }
        
        if(fileBytes == null){
        	Log.e("FormLoaderTask", "importData exit due to fileBytes null");
        	return false; 
        }

        // get the root of the saved and template instances
        TreeElement savedRoot = XFormParser.restoreDataModel(fileBytes, null)
                .getRoot();
        // The template is deep-copied so a failed match leaves the live instance untouched. The
        // copy replaces the root only after it has been populated.
        TreeElement templateRoot = formEntryController.getModel().getForm()
                .getInstance().getRoot().deepCopy(true);

        // weak check for matching forms
        if (!savedRoot.getName().equals(templateRoot.getName())
                || savedRoot.getMult() != 0) {
            Log.e("asdf", "Saved form instance does not match template form definition");
            return false;
        } else {
            // populate the data model
            TreeReference tr = TreeReference.rootRef();
            tr.add(templateRoot.getName(), TreeReference.INDEX_UNBOUND);
            
            // In this mode populate takes an extra flag, and root attributes are copied by hand
            // afterwards. The other branch does neither.
            if(CommonConsts.IMPROVED_SPEED_MODE_FLAG){
				templateRoot.populate(savedRoot, formEntryController.getModel()
                        .getForm(), true);
		        // copy the attributes of savedRoot into templateRoot
		        for (int i = 0; i < savedRoot.getAttributeCount(); i++) {
		            templateRoot.setAttribute(savedRoot.getAttributeNamespace(i),
		                    savedRoot.getAttributeName(i),
		                    savedRoot.getAttributeValue(i));
		        }
			} else {
				templateRoot.populate(savedRoot, formEntryController.getModel()
                        .getForm());
			}

            // populated model to current form
            formEntryController.getModel().getForm().getInstance().setRoot(
                    templateRoot);

            // fix any language issues
            if (formEntryController.getModel().getLanguages() != null) {
                formEntryController.getModel().getForm().localeChanged(
                        formEntryController.getModel().getLanguage(),
                        formEntryController.getModel().getForm()
                                .getLocalizer());
            }
            // Links the new root back to the model it now belongs to.
            templateRoot.model = formEntryController.getModel();

            return true;
        }
    }
    
    public boolean importTriggerables(FormDef mFormDef, String path){
    	boolean ret = false;
		if (path != null) {
			int In = path.lastIndexOf(".");

			// End - 1 equals the index of the last dot, so this strips the extension:
			// "/forms/a.xml" gives "/forms/a". With no dot, In is -1 and substring(0, -1) throws,
			// which none of the catch clauses below handle.
			int End = In + 1;
			String filename = path.substring(0, End - 1);
			
			// The triggerables file sits next to the form with a fixed suffix, e.g.
			// "/forms/a_triggerables.formdef". If it is absent the method returns false without
			// reading anything.
			File file = new File(filename + "_triggerables" + ".formdef");
			FileInputStream is = null;
			try {
				if (file.exists()) {
					is = new FileInputStream(file);

					CipherInputStream cis = null;
					DataInputStream dis = null;
					if (EncryptionUtils.ENABLED) {
						cis = EncryptionUtils.getInstance().getDecryptInputStream(
								is);
						dis = new DataInputStream(cis);
					} else {
						dis = new DataInputStream(is);
					}
					
					Vector vTriggerables = null;

					// The stream holds two lists in a fixed order, Conditions first and then
					// Recalculates. The reads must stay in this order to match how the file was
					// written.
					vTriggerables = (Vector) ExtUtil.read(dis, new ExtWrapList(
							Condition.class), ExtUtil.defaultPrototypes());

					Enumeration eTriggerables = vTriggerables.elements();
					Condition c;
					while (eTriggerables.hasMoreElements()) {
						c = (Condition) eTriggerables.nextElement();
						mFormDef.addTriggerable(c);
						Log.i("FormLoaderTask",
								"importTriggerables evaluateTriggerable "
										+ c.getTargets() + ", " + ((XPathConditional)c.expr).getExpr());
						// Each condition is evaluated as soon as it is registered, so its targets
						// reflect the current instance values before the form is shown.
						mFormDef.evaluateTriggerable(c, c.contextRef);
					}

					Vector vRecalculate = (Vector) ExtUtil.read(dis,
							new ExtWrapList(Recalculate.class), ExtUtil
									.defaultPrototypes());

					Recalculate rec;
					Recalculate rec2;
					Enumeration eRecalculate = vRecalculate.elements();
					while (eRecalculate.hasMoreElements()) {
						rec = (Recalculate) eRecalculate.nextElement();
						// addTriggerable may return an already registered equivalent instead of
						// the object passed in. In that case the stored one takes over the targets
						// of the freshly read one.
						rec2 = (Recalculate) mFormDef.addTriggerable(rec);
						Log.i("FormLoaderTask", "importTriggerables cal " + rec + ", cal2:" + rec2);
						// Reference comparison: only a different returned object needs the targets
						// copied.
						if (rec != rec2){
							rec2.targets = rec.targets;
						}
					}

					dis.close();

					ret = true;
				}
				Log.i("FormLoaderTask", "importTriggerables filename:" + filename + ", ret " + ret);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (EOFException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DeserializationException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
    
    private boolean clearSignatureAllQuestions(FormEntryController fem, String filename){
		Log.i("FormLoaderTask", "clearSignatureAllQuestions");
		boolean ret = false;
		FormEntryModel formModel = fem.getModel();
		FormIndex formIndex = formModel.getFormIndex();
		fem.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		
		FormDef.IncrementCondition condition = new FormDef.IncrementCondition(){
			public boolean passed(Vector indexList, Vector promptList, Vector indexes, FormDef form){
				boolean ret = false;
				int idx = indexList.size()-1;
				if (idx == -1 || indexes.elementAt(idx) instanceof QuestionDef) {
					QuestionDef decoy = null;
					if (idx >= 0) {
						decoy = (QuestionDef) indexes.elementAt(idx);
						
						TreeReference contextRef = form.getChildInstanceRef(indexes, promptList);

						TreeElement node = form.getInstance().resolveReference(contextRef);
						
						if (node == null) {
							return false;
						}

						// stops at answered questions of control type 15
						if (node.getValue() != null &&
								decoy.getControlType() == 15) {
							ret = true;
						} else {
							ret = false;
						}
					} 
				}
				return ret;
			}
		};
		
		try{
			FormIndex formIndex2 = formModel.getFormIndex();
			
			do {
				formIndex2 = formModel.getForm().incrementIndexByCondition(formIndex2, condition);
				
				if (formModel.getEvent(formIndex2) == FormEntryController.EVENT_QUESTION){
					FormEntryPrompt p = formModel.getQuestionPrompt(formIndex2);
					int thisControlType = p.getControlType();
						
						IAnswerData answerData = p.getAnswerValue();

						if (answerData != null &&
								thisControlType == 15) {
							String answerText = answerData.getDisplayText();
							File tempMedia = new File(filename+answerText);
							if (CommonUtils.getInstance().isSignatureFile(answerText)) {
								ret = true;
								// Saving null removes the answer. ret turns true once any
								// signature has been cleared.
								fem.saveAnswer(formIndex2, null);
								
								Log.i("FormLoaderTask", "clearSignatureAllQuestions filename:" + answerText);
							}
						}
				}
				
				if (formIndex2.isInForm() == false)
					break;
			} while (true);
		} catch (java.lang.OutOfMemoryError e) {
			Log.i("FormLoaderTask", "clearSignatureAllQuestions OutOfMemoryError");
		} catch (java.lang.StackOverflowError e) {
			e.printStackTrace();
			Log.i("FormLoaderTask", "clearSignatureAllQuestions StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		fem.jumpToIndex(formIndex);
		
		return ret;
	}
	
    private void changeMediaNameAllQuestions(FormEntryController fem){
		Log.i("FormLoaderTask", "changeMediaNameAllQuestions");
		
		FormEntryModel formModel = fem.getModel();
		
		FormIndex formIndex = formModel.getFormIndex();
		try{
			fem.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			FormIndex formIndex2 = formModel.getFormIndex();
			
			do {
				// Uses a plain increment so every index is visited, not only the matching ones.
				formIndex2 = formModel.getForm().incrementIndex(formIndex2);
				
				if (formModel.getEvent(formIndex2) == FormEntryController.EVENT_QUESTION){
					FormEntryPrompt p = formModel.getQuestionPrompt(formIndex2);
					int thisControlType = p.getControlType();
					// control types whose answers refer to a media file
					boolean isImage = thisControlType == 10
									|| thisControlType == 14
									|| thisControlType == 15
									|| thisControlType == 12
									|| thisControlType == 13;
					
					if (p.getAnswerValue() != null){
						if (isImage){
							IAnswerData answerData = p.getAnswerValue();
							String answerText = answerData.getDisplayText();
							if (answerText != null){
								// Only answers that validate as media links are rewritten, down to
								// their bare file name. Other answers are kept as they are.
								if (CommonUtils.getInstance().validateMediaLink(answerText)) {
									
									String s = CommonUtils.getInstance().parseMediaFileNameFromLink(answerText);
									IAnswerData ad = new StringData(s);
									fem.saveAnswer(formIndex2, ad);
									
									Log.i("FormLoaderTask", "changeMediaNameAllQuestions filename:" + s);
								}
							}
						}
					}
				}
				
				if (formIndex2.isInForm() == false)
					break;
			} while (true);
		} catch (java.lang.OutOfMemoryError e) {
			Log.i("FormLoaderTask", "changeMediaNameAllQuestions OutOfMemoryError");
		} catch (java.lang.StackOverflowError e) {
			e.printStackTrace();
			Log.i("FormLoaderTask", "changeMediaNameAllQuestions StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The starting index is restored even after a caught error.
		fem.jumpToIndex(formIndex);
	}
     
    public static FormDef deserializeFormDef(File formDefFile) {
        // Prototypes are registered before reading so that readExternal can rebuild the serialized
        // classes.
        PrototypeManager
                .registerPrototypes(GlobalConstants.SERIALIABLE_CLASSES);

        FormDef fd = null;
        FormDef newDef = new FormDef();
        try {
            FileInputStream is = new FileInputStream(formDefFile);
            CipherInputStream cis = null;
            DataInputStream dis = null;
            if (EncryptionUtils.ENABLED) {
                cis = EncryptionUtils.getInstance().getDecryptInputStream(is);
                dis = new DataInputStream(cis);
            } else {
                dis = new DataInputStream(is);
            }

            // On success the stream is closed and the new definition returned. On an exception the
            // stream is left open.
            newDef.readExternal(dis, ExtUtil.defaultPrototypes());
            dis.close();
            return newDef;

        } catch (FileNotFoundException e) {
            // A missing file or a deserialization error returns the empty, unread FormDef rather
            // than null. EOF and other IO errors return null.
            fd = newDef;
            e.printStackTrace();
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DeserializationException e) {
            fd = newDef;
            e.printStackTrace();
        }
        return fd;
    }
}
