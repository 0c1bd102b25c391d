package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.UnregisteredLocaleException;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;

/**
 * Background task for loading a form.
 * 
 */
public class FormLoaderTask extends AsyncTask<String, String, Object> {

	FormLoaderListener mStateListener;

	TreeElement mTemplateRoot = null;

	/**
	 * Walks the form and, when the account may view encrypted fields,
	 * decrypts every lookup table used by the form that has encrypted
	 * columns (each table once).
	 * 
	 * @param formEntryController
	 *            the FormEntryController for the currently loaded form
	 */
	private void loadEncryptedOrDecryptedLookupTables(
			final FormEntryController formEntryController) {
		Log.i("FormLoaderTask", "loadEncryptedOrDecryptedLookupTables");
		final FormEntryModel model = formEntryController.getModel();
		// The current index is saved so the walk below can start from the beginning and the
		// caller's position is restored at the end.
		FormIndex index = model.getFormIndex();
		formEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());

		// The listener must be an Activity here; any other listener makes this cast throw
		// ClassCastException before the database is opened.
		final Context mContext = (Activity) mStateListener;
		FileDbAdapter mDbAdapter = new FileDbAdapter(mContext);
		mDbAdapter.openReadOnly();
		boolean bViewEncrypted = AesUtilsIOS.getInstance()
				.isViewEncryptedFields(mContext,
						CommonUtils.getInstance().getMdtAccount(mContext));
		Log.i("FormLoaderTask", "loadEncryptedOrDecryptedLookupTables load encrypted:"
				+ " bViewEncrypted = " + bViewEncrypted);
		final Vector<String> recreatedTables = new Vector<String>();
		final Context ctx = mContext;
		final FileDbAdapter dbAdapter = mDbAdapter;
		FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public boolean passed(Vector stack, Vector mult, Vector eles,
					FormDef formdef) {
				int elementStackIndex = stack.size() - 1;
				if (elementStackIndex >= 0) {
					TreeReference ref = formdef.getChildInstanceRef(eles, mult);
					TreeElement node = formdef
							.getInstance()
							.resolveReference(
									ref);
					if (node != null && node.getLookup() != null
							&& node.getLookup().lookupTable != null) {
						String lookupTable = node.getLookup().lookupTable;

						Log.i("FormLoaderTask", "loadEncryptedOrDecryptedLookupTables load encrypted: "
								+ lookupTable
								+ ", recreatedTables.contains:"
								+ recreatedTables.contains(lookupTable));
						// Each table is decrypted at most once per load, even when many questions
						// look up the same table; without the recreatedTables check it would be
						// decrypted again for every such question.
						if (bViewEncrypted
								&& !recreatedTables.contains(lookupTable)) {
							List<String> encryptedCols = CommonUtils
									.getEncryptedColumns(ctx, lookupTable);
							// Tables with no encrypted columns are left untouched and not
							// recorded, so they are queried again for later questions that use
							// them.
							if (encryptedCols != null
									&& encryptedCols.size() > 0) {
								dbAdapter.decryptTable(lookupTable,
										encryptedCols);
								recreatedTables.add(lookupTable);
							}
						}
					}
				}
				// Always false, so the walk never stops on an element and this condition is used
				// only to visit every node once.
				return false;
			}
		};
		FormIndex tfi = model.getFormIndex();
		try {
			// The loop stops only once the index has left the form; incrementIndexByCondition must
			// keep advancing past the end or this would never end.
			do {
				tfi = model.getForm().incrementIndexByCondition(tfi, condition);
			} while (tfi.isInForm());
		} catch (OutOfMemoryError e) {
			Log.e("FormLoaderTask", "loadEncryptedOrDecryptedLookupTables OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.e("FormLoaderTask", "loadEncryptedOrDecryptedLookupTables StackOverflowError");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Restoring the index and closing the database run after the try, so they happen on every
		// path that is caught above.
		formEntryController.jumpToIndex(index);
		mDbAdapter.closeReadOnly();
	}

	private void reGenerateCalculateForReceived(FormDef formDef, String fileKey) {
		// triggerables is read by index while addTriggerable may append to it, so new Recalculates
		// appended here are also visited by this loop.
		Vector<Triggerable> triggerables = formDef.triggerables;
		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable tr = triggerables.elementAt(i);
			if (tr instanceof Recalculate) {
				Vector<String> receivedFields = new Vector<String>();
				Vector<TreeReference> triggers = tr.getTriggers();
				for (TreeReference aTrigger : triggers) {
					// Only triggers whose template node has the received-type prefix are
					// collected, and each path only once, so each is rewritten once in the
					// expression.
					if (formDef.getInstance().getTemplatePath(aTrigger)
							.isReceivedTypePrefix()
							&& !receivedFields.contains(aTrigger.toString())) {
						receivedFields.add(aTrigger.toString());
					}
				}
				if (receivedFields.size() > 0) {
					// Only the first target of the Recalculate is rewritten.
					TreeReference target = (TreeReference) tr.getTargets().elementAt(0);
					TreeElement node = formDef.getInstance().getTemplatePath(
							target);
					// Only calc type 3 is rewritten; other calculations keep their original
					// expression.
					if (node.getCalcType() == 3) {
						String expr = node.getCalculatePath();
						String placeHolder = "";
						for (String aReceivedTrigger : receivedFields) {
							// Each received trigger is wrapped so that an empty value yields its
							// path in braces instead. For trigger /a and expr "/a + 1" this gives
							// "if(isEmpty(/a), '{/a}', /a, 'reset') + 1". Plain String.replace
							// also hits any longer path that contains the trigger as a substring.
							expr = expr
									.replace(
											aReceivedTrigger,
											"if(isEmpty("
													+ aReceivedTrigger
													+ "), '{"
													+ aReceivedTrigger
													+ "}', "
													+ aReceivedTrigger
													+ ", 'reset')");
							// Placeholder is the trigger paths joined with "|", with a trailing
							// "|", e.g. "/a|/b|".
							placeHolder += aReceivedTrigger + "|";
						}
						XPathConditional xpathExpr = null;
						try {
							expr = "receivedText(" + expr + ")";
							Log.i("FormLoaderTask", "reGenerateCalculateForReceived " + expr);
							xpathExpr = new XPathConditional(expr);
						} catch (XPathSyntaxException e) {
							e.printStackTrace();
						}
						if (xpathExpr != null) {
							Recalculate cal = new Recalculate(xpathExpr,
									tr.contextRef);
							cal.placeHolderName = placeHolder;
							// The returned triggerable is used because addTriggerable may hand
							// back an existing equal one, and the target is added to that.
							cal = (Recalculate) formDef.addTriggerable(cal);
							cal.addTarget(target);
						}
					}
				}
			}
		}
	}

	public boolean isResetTriggerable(String absPath) {
		boolean bReset = false;
		if (absPath != null) {
			String fileName = absPath.substring(0,
					absPath.lastIndexOf(".") + 1 - 1);
			File trFile = new File(fileName + "_triggerables.formdef");
			// Reset is needed only when no saved triggerables file sits beside the form, so a null
			// path always yields false.
			bReset = !trFile.exists();
		}
		Log.i("FormLoaderTask", "isResetTriggerable " + bReset);
		return bReset;
	}

	public void requestAutoNumberOnDevice(
			FormEntryController formEntryController, String instancePath)
			throws IOException {
		FormDef mFormDef = formEntryController.getModel().getForm();
		// When triggerables were imported for this instance, none of the auto-number setup below
		// runs.
		if (!importTriggerables(mFormDef, instancePath)) {
			FormEntryModel mFormEntryModel = formEntryController.getModel();
			FormIndex ffi = mFormEntryModel.getFormIndex();
			try {
				Vector<TreeReference> formOpenRefs = new Vector<TreeReference>();
				Vector<Triggerable> autoNumOnDeviceTriggerables = new Vector<Triggerable>();
				Log.i("FormLoaderTask", "requestAutoNumberOnDevice "
						+ formEntryController.getModel().getForm().autoNumOnDeviceJson);
				formEntryController
						.jumpToIndex(FormIndex.createBeginningOfFormIndex());
				FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {

					@SuppressWarnings("rawtypes")
					@Override
					public boolean passed(Vector stack, Vector mult,
							Vector eles, FormDef formdef) {
						int elementStackIndex = stack.size() - 1;
						// The first clause of the condition can never hold together with
						// elementStackIndex >= 0, so in effect only question elements with a
						// non-empty stack are handled.
						if ((elementStackIndex == -1 || eles
								.elementAt(elementStackIndex) instanceof QuestionDef)
								&& elementStackIndex >= 0) {
							try {
								TreeReference ref = formdef
										.getChildInstanceRef(eles, mult);
								TreeElement node = formdef.getInstance()
										.resolveReference(ref);
								if (node != null) {
                                    String autoNumOnDeviceExpr = null;
									if (node.getAutoNumType() == TreeElement.AUTO_NUM_TYPE.FORM_OPEN) {
										// A form-open auto number is set only when the question
										// has no value yet, so reopening a record keeps its
										// existing number.
										if (node.getValue() == null) {
                                            QuestionDef question = formdef
													.findQuestionByRef(ref,
															formdef);
                                            String autoNumberPrefixID = question.getAutoNumberPrefixID();
                                            String prefix = "";
                                            if (autoNumberPrefixID != null && !question.getAutoNumberPrefixID().equals("")) {
                                                try {
                                                    prefix = formdef.getLocalizer().getLocalizedText(question.getAutoNumberPrefixID());
                                                } catch (UnregisteredLocaleException e) {
                                                    Log.e("FormLoaderTask", "requestAutoNumberOnDevice UnregisteredLocaleException");
                                                }
                                            }
                                            Log.i("FormLoaderTask", "requestAutoNumberOnDevice prefix:"+ prefix);
											XPathFuncExpr.requestAutoNumOnDevice(formdef.getInstance(), node.getName());
											// A value present in autoNumOnDeviceJson is used as
											// is; otherwise, when the node is enabled as collect,
											// the number is computed locally with the prefix
											// prepended.
											if (formdef != null
													&& formdef.autoNumOnDeviceJson != null) {
												Log.i("FormLoaderTask",
														"requestAutoNumberOnDevice FORM_OPEN set value "
																+ node.getName()
																+ ", "
																+ node.getAutoNumType()
																+ ", "
																+ formdef.autoNumOnDeviceJson
																		.get(node
																				.getName()));
												IAnswerData val = XFormAnswerDataParser
														.getAnswerData(
																(String) formdef.autoNumOnDeviceJson
																		.get(node
																				.getName()),
																node.dataType);
												node.setValue(val);
												// Refs given a value here are collected so their
												// dependent calculations can be fired after the
												// walk.
												formOpenRefs.add(ref);
											} else if (node.isEnableAsCollect()){ //not connected
                                                String calculateExp = "autoNumber('" + ref + "')";
                                                try {
                                                    XPathConditional expr = new XPathConditional(calculateExp);
                                                    Recalculate cal = new Recalculate(expr, ref);
                                                    cal.addTarget(ref);
                                                    EvaluationContext ec = new EvaluationContext(mFormEntryModel.getForm().exprEvalContext, ref);
                                                    IAnswerData val = XFormAnswerDataParser
                                                            .getAnswerData(prefix + cal.eval(mFormEntryModel.getForm().getInstance(), ec),
                                                                    node.dataType);
                                                    node.setValue(val);
                                                    formOpenRefs.add(ref);
                                                    Log.i("FormLoaderTask",
                                                            "requestAutoNumberOnDevice FORM_OPEN (not connected) set value "
                                                                    + (node.getValue() != null ? node
                                                                    .getValue().getDisplayText()
                                                                    : "null"));
                                                } catch (XPathSyntaxException e) {
                                                    e.printStackTrace();
                                                }
                                            }
										}
                                    } else if (node.getAutoNumType() == TreeElement.AUTO_NUM_TYPE.QUESTION_ANSWERED) {
                                        // DATANAMES and AUTOCOLLECTS are placeholders, filled in
                                        // after the walk once all targets sharing this expression
                                        // are known.
                                        autoNumOnDeviceExpr = "autoNumOnDevice(" + node.getAutoNumQuestion() + ","+"'DATANAMES', 'AUTOCOLLECTS')";
                                    } else if (node.getAutoNumType() == TreeElement.AUTO_NUM_TYPE.PAGE_DISPLAYED) {
                                        autoNumOnDeviceExpr = "autoNumOnDevice(" + node.getAutoNumPage() + ","+"'DATANAMES', 'AUTOCOLLECTS')";
                                    }else if(node.getAutoNumType() == TreeElement.AUTO_NUM_TYPE.FORM_SAVE_AS_COMPLETE){
                                        autoNumOnDeviceExpr = "autoNumOnDeviceSaveComplete('DATANAMES', 'AUTOCOLLECTS')";
                                    }
                                    if (autoNumOnDeviceExpr != null) {
                                        try {
                                            XPathConditional expr = new XPathConditional(
                                                    autoNumOnDeviceExpr);
                                            //use addTriggerable to reuse same expr
                                            Recalculate cal = (Recalculate) formdef
                                                    .addTriggerable(new Recalculate(expr, ref));
                                            cal.addTarget(ref);
                                            Log.i("FormLoaderTask", "requestAutoNumberOnDevice "
                                                    + node.getAutoNumType()
                                                    + " add calculate "
                                                    + autoNumOnDeviceExpr + ", " + cal);
                                            // Several questions can share one Recalculate via
                                            // addTriggerable, so it is listed only once.
                                            if (!autoNumOnDeviceTriggerables.contains(cal))
                                                autoNumOnDeviceTriggerables.add(cal);
                                        } catch (XPathSyntaxException e) {
                                            e.printStackTrace();
                                        }
                                    }
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return false;
					}
				};

				FormIndex fi = mFormEntryModel.getFormIndex();
				// The form key is set before the walk because the auto-number functions run during
				// it.
				mFormEntryModel.getForm().setFormKey(getFormKey(instancePath));
				fi = mFormEntryModel.getForm()
						.incrementIndexByCondition(fi, condition);
				// fill in the collected data names and auto-collect flags of all targets
				for (Triggerable tr : autoNumOnDeviceTriggerables) {
					if (tr.expr instanceof XPathConditional
							&& (XPathExpression.findFunction(
									((XPathConditional) tr.expr).getExpr(),
									new String[] { "autoNumOnDevice",
											"autoNumOnDeviceSaveComplete"}))) {
                        Iterator iterator = tr.getTargets().iterator();
                        String datanames = "";
                        String autoCollects = "";
                        while (iterator.hasNext()) {
                            TreeReference treeRef = (TreeReference) iterator
                                    .next();
                            // The comma goes in only between items, e.g. targets q1 and q2 give
                            // "q1,q2" and autoCollects "true,false" in the same order.
                            datanames += datanames.equals("") ? "" : ",";
                            datanames += treeRef.getNameLast();
                            TreeElement node = mFormEntryModel.getForm()
                                    .getInstance().getTemplatePath(
                                            treeRef);
                            autoCollects += (autoCollects.equals("") ? ""
                                    : ",")
                                    + node.isEnableAsCollect();
                        }
                        String newExpr = ((XPathConditional) tr.expr).xpath
                                .replace("DATANAMES", datanames)
                                .replace("AUTOCOLLECTS", autoCollects);
                        // The expression is replaced in place, so the placeholders must be
                        // substituted before any evaluation of this triggerable.
                        tr.expr = new XPathConditional(newExpr);
                        Log.i("FormLoaderTask", "requestAutoNumberOnDevice COMBINED calculate "
                                + newExpr + ", " + tr);
                    }
				}
				for (TreeReference ref : formOpenRefs) {
					Log.i("FormLoaderTask", "requestAutoNumberOnDevice FORM_OPEN triggerTriggerables ref:"
							+ ref);
					// Fired only after all values are set so dependents see every form-open
					// number.
					mFormEntryModel.getForm().triggerTriggerables(ref);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally restores the caller's index even when setup throws.
				formEntryController.jumpToIndex(ffi);
			}
		}
		Log.d("FormLoaderTask", "requestAutoNumberOnDevice END");
	}

	// For a retrieved record, applies the read-only, required, hide, clear and
	// refresh on retrieve settings of each question and clears tables marked
	// clear on retrieve.
	@SuppressWarnings("rawtypes")
	private boolean checkReadonlyRequiredHideClearOnRetrieve(
			final FormEntryController mFormEntryController,
			final String instancePath) {
		Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve " + instancePath);
		final FormEntryModel mFormEntryModel = mFormEntryController.getModel();
		final String status = CommonUtils.getInstance().getStatusOfRecord(
				(Context) mStateListener, instancePath);

		final Vector<TreeReference> clearedOnRetrieveTableList = new Vector<TreeReference>();
		if (CommonUtils.getInstance().isRetrieveRecord(instancePath)) {
			// Runs only for retrieved records; the conditions of type 4 are reset before the
			// per-question settings are applied.
			mFormEntryModel.getForm().resetConditions(
					new int[] { 4 });
			FormIndex ffi = mFormEntryModel.getFormIndex();
			mFormEntryController
					.jumpToIndex(FormIndex.createBeginningOfFormIndex());

			FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {

				@Override
				public boolean passed(Vector stack, Vector mult,
						Vector eles, FormDef formdef) {
					TreeElement node;
					int elementStackIndex = stack.size() - 1;
					if ((elementStackIndex == -1 || eles
							.elementAt(elementStackIndex) instanceof QuestionDef
							|| eles.elementAt(elementStackIndex) instanceof GroupDef)
							&& elementStackIndex >= 0) {
						TreeReference ref = formdef.getChildInstanceRef(
								eles, mult);
						node = formdef.getInstance().resolveReference(
								ref);
						if (eles.elementAt(elementStackIndex) instanceof GroupDef) {
							// Clear on retrieve applies only while the record has no status.
							if (node != null && node.isClearOnRetrieve()
									&& (status == null || status.equals(""))) {
								// Tables are recognised by data type 18 on the group or its
								// parent; the generic ref is saved and true is returned so the
								// walk skips into the next element rather than visiting the
								// table's rows.
								if (node.dataType == 18
										|| node.getParent() != null
										&& node.getParent().dataType == 18) {
									// clear record
									Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve CLEAR TABLE: "
											+ node.getName());
									clearedOnRetrieveTableList.add(ref
											.genericize());
									return true; // jump to next
								} else {
									return false;
								}
							} else {
								return false;
							}
						}
						if (node != null && node.isReadOnlyOnRetrieve()) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve set READONY: "
									+ node.getName());
							node.setEnabled(false);
						}
						if (node != null && node.isRequiredOnRetrieve()) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve set REQUIRED: "
									+ node.getName());
							node.setRequired(true);
						} else if (node != null) {
							node.setRequired(false);
						}
						// The reply flag node keeps its visibility unchanged.
						if (node != null
								&& "__reply_flag".equals(node.getName())) {
							// no action
						} else if (node != null
								&& (node.isHideOnRetrieve() || node
										.isRetrieve()
										&& node.autoStamp)) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve set HIDE: "
									+ node.getName());
							node.hideInMobile = true;
						} else if (node != null) {
							node.hideInMobile = false;
						}
						if (node != null
								&& node.isClearOnRetrieve()
								&& (status == null || status.equals(""))) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve CLEAR: "
									+ node.getName());
							node.setAnswer(getDefaultValue(
									mFormEntryController, instancePath,
									mTemplateRoot, node));
							// Marking the node changed before firing dependents makes them
							// recalculate from the cleared value.
							node.state |= 1;
							mFormEntryModel.getForm().triggerTriggerables(
									node.getRef());
						}
						if (node != null
								&& node.isRefreshOnRetrieve()
								&& StringUtils.isNullOrEmpty(status)
								&& node.getValue() != null) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve isRefreshOnRetrieve "
									+ node.getRef()
									+ ", val: "
									+ (node.getValue() != null ? node
											.getValue().getDisplayText()
											: "null"));
							// mark is Change
							node.state |= 1;
							// trigger change
							if (mStateListener instanceof FormEntryTabletActivity) {
								// The tablet activity's listener is attached only for this trigger
								// call and cleared right after, so later triggers do not notify
								// it.
								mFormEntryModel.getForm().formElmStateListener =
                                        ((FormEntryTabletActivity) mStateListener).formElmStateListener;
							}
							mFormEntryModel.getForm()
									.triggerTriggerablesLU(node.getRef());
							mFormEntryModel.getForm().formElmStateListener =
                                    null;
						}
					}
					return false;
				}
			};

			try {
				FormIndex fi = mFormEntryModel.getFormIndex();
				do {
					fi = mFormEntryModel.getForm().incrementIndexByCondition(
							fi, condition);
				} while (fi.isInForm() || FormIndex.createBeginningOfFormIndex().equals(fi));
				if (clearedOnRetrieveTableList.size() > 0) {
					// Tables are cleared after the walk, once all tables marked for clearing are
					// known, rather than while the walk is moving through them.
					clearOnRetrieveForTable(mFormEntryController,
							clearedOnRetrieveTableList, false);
				}
			} catch (OutOfMemoryError e) {
				Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve OutOfMemoryError");
			} catch (StackOverflowError e) {
				e.printStackTrace();
				Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve StackOverflowError");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			mFormEntryController.jumpToIndex(ffi);
		}
		// Always returns false.
		return false;
	}

}
