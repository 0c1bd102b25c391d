package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ElapseTime;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.widgets.ImageWidget;

public class FormLoaderTask extends AsyncTask<String, String, Object> {
	String mFirstLookupDataName;

	// to store the value of scannned codes
	private Hashtable<String, Hashtable<String, String>> bleScannedResults = null;
	// to store the filters of the keys required by the BLE-enabled Field
	private String bleKeyFilters = "";

	FormLoaderListener mStateListener;
	private String mFormId = "";


	void loadSymmetricKeyByPath(String path) {
		String symmetric_key = "";
		Cursor dbcursor = null;
		FileDbAdapter mFileDbAdapter = new FileDbAdapter((Activity) mStateListener);
		mFileDbAdapter.openReadOnly();
		try {
			dbcursor = mFileDbAdapter.fetchFilesByPath(path, null);
			// The form key is read from the current cursor row; the encryption key is changed only
			// when a non-empty key is found, otherwise the previous key stays in place.
			if ((dbcursor.getCount() > 0)) {
				String formKey = dbcursor.getString(dbcursor.getColumnIndex("form_key"));
				symmetric_key = AesUtilsIOS.getInstance().getSymmetricKeyByFormKey((Activity) mStateListener, formKey);
				if ((symmetric_key != null) && (!symmetric_key.equals(""))) {
					AesUtilsIOS.getInstance().setEncKey(symmetric_key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The nested finally closes the adapter even if closing the cursor throws.
			try {
				if ((dbcursor != null) && (!dbcursor.isClosed())) {
					dbcursor.close();
				}
			} finally {
				mFileDbAdapter.closeReadOnly();
			}
		}
		Log.i("FormLoaderTask", "loadSymmetricKeyByPath " + path + ", key found:"
				+ ((symmetric_key != null) && (!symmetric_key.equals(""))));
	}


	
	String getFormKey(String path) {
		String formKey = "";
		Cursor dbcursor = null;
		FileDbAdapter mFileDbAdapter = new FileDbAdapter((Activity) mStateListener);
		mFileDbAdapter.openReadOnly();
		try {
			dbcursor = mFileDbAdapter.fetchFilesByPath(path, null);
			// Returns an empty string when no row matches the path or the lookup throws.
			if ((dbcursor.getCount() > 0)) {
				formKey = dbcursor.getString(dbcursor.getColumnIndex("form_key"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if ((dbcursor != null) && (!dbcursor.isClosed())) {
					dbcursor.close();
				}
			} finally {
				mFileDbAdapter.closeReadOnly();
			}
		}
		Log.i("FormLoaderTask", "getFormKey " + path + ", ret:" + formKey);
		return formKey;
	}

	private boolean isInHidePage = false;

	// Walks the whole form and forces every question inside a page hidden in mobile to be hidden too
	private void hidePages(FormEntryController c) {
		Log.i("FormLoaderTask", "hidePages");
		FormEntryModel m = c.getModel();
		isInHidePage = false;
		FormIndex currentIndex = m.getFormIndex();
		// The walk starts from the beginning of the form; the caller's position is saved first and
		// restored at the end, even if the walk fails.
		c.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		FormDef.IncrementCondition preHidePageCondition = new FormDef.IncrementCondition() {
			// Returns false at every step so the walk visits every question in the form. Page
			// nodes (data type 17) switch isInHidePage on or off, and every question seen after a
			// hidden page is forced hidden until the next visible page.
			public boolean passed(Vector ref_level, Vector i_level,
					Vector element_level, FormDef formdef) {
				int top_level = ref_level.size() - 1;
				if ((top_level == -1) || (element_level.elementAt(top_level) instanceof QuestionDef)) {
					if (top_level >= 0) {
						TreeReference ref = formdef.getChildInstanceRef(element_level, i_level);
						TreeElement instanceNode = formdef.getInstance().resolveReference(ref);
						TreeElement templateNode = formdef.getInstance().getTemplate(ref);
						// data type 17: page
						if ((instanceNode != null) && (instanceNode.dataType == 17)) {
							Log.i("FormLoaderTask", "hidePages: Page: " + instanceNode.getRef() + " hide in mobile: "
									+ instanceNode.hideInMobile);
							if (instanceNode.hideInMobile) {
								isInHidePage = true;
							} else {
								isInHidePage = false;
							}

						}
						if (isInHidePage) {
							if (instanceNode != null) {
								Log.i("FormLoaderTask", "hidePages: Force Hide Question: " + instanceNode.getRef());
								instanceNode.hideInMobile = true;
								TreeElement instanceParent = instanceNode.getParent();
								// data type 18: table/grid
								if (instanceParent.dataType == 18) {
									Log.i("FormLoaderTask", "hidePages: Force Hide table/grid: " + instanceParent.getRef());
									instanceParent.hideInMobile = true;
								}
							}
							if (templateNode != null) {
								templateNode.hideInMobile = true;
								TreeElement templateNodeParent = templateNode.getParent();
								if (templateNodeParent.dataType == 18) {
									Log.i("FormLoaderTask", "hidePages: Force Hide template table/grid: " + templateNodeParent.getRef());
									templateNodeParent.hideInMobile = true;
								}
							}
						}
					}
				}

				return false;
			}
		};
		try {
			FormIndex fi = m.getFormIndex();
			m.getForm().incrementIndexByCondition(fi, preHidePageCondition);
		} catch (OutOfMemoryError err) {
			Log.i("FormLoaderTask", "hidePages OutOfMemoryError");
		} catch (StackOverflowError error) {
			error.printStackTrace();
			Log.i("FormLoaderTask", "hidePages StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		c.jumpToIndex(currentIndex);
	}

	public void setBleScannedResults(Hashtable<String, Hashtable<String, String>> v) {
		bleScannedResults = v;
	}

	public void setBleKeyFilters(String v) {
		bleKeyFilters = v;
	}

	private void clearOnRetrieveForTable(FormEntryController c, Vector<TreeReference> vOnRetrieves,
			boolean bCheckRelevant2) {
		try {
			int ret = deleteAllTables(c, vOnRetrieves, bCheckRelevant2);
			// Repeat sections are only rebuilt when at least one repeat was deleted or an empty
			// one was found.
			if (ret > 0) {
				createRepeatSectionN(c, false);
			}
		} catch (Exception e) {
		}
	}

	private int deleteAllTables(FormEntryController c, Vector<TreeReference> vOnRetrieves, boolean bCheckRelevant2) {

		Log.i("FormLoaderTask", "deleteAllTables bCheckRelevant:" + bCheckRelevant2);
		ElapseTime e = new ElapseTime("deleteAllTables");
		FormEntryModel m = c.getModel();
		m.getFormIndex();
		int count = 0;
		c.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		FormIndex fi = m.getFormIndex();
		try {
			FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {

				// Stops only on repeat groups, so with IMPROVED_SPEED_MODE_FLAG the scan skips
				// plain questions.
				public boolean passed(Vector ref_level, Vector mult_level,
									  Vector element_level, FormDef formDef) {
					int top_level = ref_level.size() - 1;
					if (top_level == -1 || element_level.elementAt(top_level) instanceof GroupDef) {
						// this means we are 'in' a repeat group.
						if (top_level >= 0) {
							GroupDef g = (GroupDef) element_level.elementAt(top_level);
							return g.getRepeat();
						} else {
							return false;
						}
					} else {
						return false;
					}
				}

			};
			do {
				if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
					fi = m.getForm().incrementIndexByCondition(fi, condition);
				} else {
					fi = m.getForm().incrementIndex(fi);
				}

				FormEntryCaption fc = m.getCaptionPrompt(fi);
				if (m.getEvent(fi) == FormEntryController.EVENT_REPEAT) {
					if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
						Log.i("FormLoaderTask", "deleteAllTables " + fc.getLongText() + ", isIndexRelevant:" + m.isIndexRelevant(fi));
					}
					// A repeat listed in vOnRetrieves is deleted unconditionally, or, when
					// bCheckRelevant2 is set, only if it is not relevant.
					if (vOnRetrieves.contains(fi.getReference().genericize())
							&& (!bCheckRelevant2 || (bCheckRelevant2 && !m.isIndexRelevant(fi)))) {
						if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
							Log.i("FormLoaderTask", "deleteAllTables deleteRepeat " + fc.getLongText());
						}
						fi = c.deleteRepeat(fi);
						// deleteRepeat moves the index, so step back one; the next loop pass
						// increments again and no item is skipped.
						fi = m.getForm().decrementIndex(fi); // later, we will
																// move to
																// increment
						count++;
					} 
				} else if (m.getEvent(fi) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					if (vOnRetrieves.contains(fi.getReference().genericize())) {

						// An empty clear-on-retrieve repeat still counts, so the caller rebuilds
						// the section even when there was nothing to delete.
						if (fc.getMultiplicity() == 0) {
							if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
								Log.i("FormLoaderTask", "deleteAllTables EVENT_PROMPT_NEW_REPEAT: " + fc.getLongText());
							}
							count++;
						}
					}

				}
			} while (fi.isInForm() || (FormIndex.createBeginningOfFormIndex()).equals(fi));
		} catch (OutOfMemoryError err) {
			Log.i("FormLoaderTask", "deleteAllTables OutOfMemoryError");
		} catch (StackOverflowError error) {
			error.printStackTrace();
			Log.i("FormLoaderTask", "deleteAllTables StackOverflowError");
		} catch (Exception publapdaterror) {
			publapdaterror.printStackTrace();
		} finally {
		}

		Log.i("FormLoaderTask", "deleteAllTables count: " + count);
		e.end();
		return count;
	}


	/**
	 * A field needs clearing only when its value is null or empty and its parent is marked
	 * clear-on-retrieve and is a table/grid (data type 18) or sits directly inside one.
	 */
	private boolean needToClearOnRetrieve(TreeElement instance, String Value) {
		boolean bReturn = false;
		TreeElement instanceParent = instance.getParent();
		if (instanceParent != null) {
            
			if ((instanceParent.isClearOnRetrieve())) {
				if (Value == null || Value.equals("")) {
                    
					// data type 18: table/grid
					if (instanceParent.dataType == 18) {
						bReturn = true;
					} else if (instanceParent.getParent() != null
							&& instanceParent.getParent().dataType == 18) {
						bReturn = true;
					}

				}
			}
		}
		if (bReturn) {
			Log.i("FormLoaderTask", "needToClearOnRetrieve CLEAR TABLE: " + instance.getName());
		}
		return bReturn;
	}

	private IAnswerData getDefaultValue(FormEntryController c, String formPath, TreeElement instanceNode,
			TreeElement templateNode) {
		IAnswerData defVal = null;

		if (instanceNode != null) {

			@SuppressWarnings("unchecked")
			Vector<TreeElement> v = instanceNode.getChildrenWithName(templateNode.getName());

			// The instance value of the first child with the template's name wins; an image
			// chooser's default image is used only when that value is null.
			if (v != null && v.size() > 0) {
				TreeElement nodeInstance = v.get(0);
				if (nodeInstance != null) {
                    
					if (nodeInstance.getValue() != null) {
						defVal = nodeInstance.getValue();
					}
				}
				if (defVal == null) {
					FormEntryPrompt fe = CommonUtils.getInstance().getFormEntryPromptByTreeElement(c, templateNode);
					// control type 14: image chooser
					if (fe != null && fe.getControlType() == 14) {
                        
						defVal = this.getDefaultImage(formPath, fe);
					}
				}
			} else {
				// With no matching child, a field inside a table/grid is looked up again under the
				// table's template node.
				if(templateNode.getParent() != null && templateNode.getParent().dataType == 18){
					// -2 selects the template node
					TreeElement nodeTable = instanceNode.getChild(templateNode.getParent().getName(), -2);
					if(nodeTable != null){
						return getDefaultValue(c, formPath, nodeTable, templateNode);
					}
				}
			}
		}
		return defVal;
	}

	private IAnswerData getDefaultImage(String formPath, FormEntryPrompt fe) {
		IAnswerData defVal = null;
		if (fe.getControlType() == 14) {
			try {
				Context context = (Context) mStateListener;
                
				// The default image is copied into the form's media folder under a new name, so
				// editing the answer never changes the shared default file. On a failed copy the
				// result stays null.
				if (!fe.getDefaultImage().equals("")) {
					String path = formPath.substring(0, formPath.lastIndexOf("/") + 1);
					String suffix = "D";
					String mMediaFolder = path;
					String fenameNoExt = path + "/" + "no_name.jpg";
					String filename = CommonUtils.getInstance().getNewMediaName(context, suffix, mMediaFolder,
							fenameNoExt, mFormId);
					File nf = new File(filename);
					File f = new File(ImageUtils.getDefaultImagePath(context,fe.getDefaultImage()));
					if (FileUtils.copyFile(f, nf)) {
						Log.i("FormLoaderTask", "getDefaultImage " + f.getAbsolutePath() + " --> " + nf.getAbsolutePath());
						defVal = new StringData(nf.getName());
						ImageWidget.createBackupImage(filename);
					} else {
						Log.e("FormLoaderTask", "getDefaultImage failed to copy " + f.getAbsolutePath() + " --> " + nf.getAbsolutePath());
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defVal;

	}

	private class AisleCursorWrapper extends CursorWrapper {
		private String mStoreIdColumn;
		private String mAisleColumn;
		private Vector<Integer> mWhichRowShow;
		private Vector<Integer> mWhichColShow;
		private Vector<String> mCaptionList;
		private int mCurrentRow;
		private int mCurrentCol;
		private int mCaptionsRow = -1;
		private int mDataRow = -1;
		String mFirstLookupDataName = "";

		public AisleCursorWrapper(Cursor cursor, String facingsKey, String storeIDColumn, String aisleColumn,
				String aisleData, boolean hideRowByAisle2, Object hideRowValByAisle, String firstLookUpDataName) {
			super(cursor);
			mAisleColumn = aisleColumn;
			mStoreIdColumn = storeIDColumn;
			mFirstLookupDataName = firstLookUpDataName;

			mWhichRowShow = new Vector<Integer>();
			mWhichColShow = new Vector<Integer>();
			mCaptionList = new Vector<String>();

			int i = 0;

			String selections = "_id, " + LookupUtils.getInstance()
					.getFacingsCaptions((Activity) mStateListener, facingsKey) + ", Date_Created";

			String[] captionList = selections.split(",");

			while (!cursor.isAfterLast()) {
				String aisleValueOfCursor = cursor.getString(cursor.getColumnIndex(aisleColumn));
				if (aisleValueOfCursor.indexOf("$$") != -1) {
					Log.i("FormLoaderTask - AisleCursorWrapper", "aisleValueOfCursor:  "
							+ aisleValueOfCursor.substring(0, aisleValueOfCursor.indexOf("$$")));
					// A row matches when the text before the first "$$" equals aisleData, or the
					// whole value does; values without "$$" are never matched.
					if (aisleValueOfCursor.substring(0, aisleValueOfCursor.indexOf("$$")).equals(aisleData)
							|| aisleValueOfCursor.equals(aisleData)) {
						mWhichRowShow.add(i);
						// Only the first matching row decides which columns are shown and becomes
						// the data row; the loop stops there, so later matches are not recorded in
						// mWhichRowShow.
						if (mDataRow == -1) {
							mDataRow = i;
							Log.i("FormLoaderTask - AisleCursorWrapper", "mDataRow:  " + mDataRow);
							for (int k = 0; k < cursor.getColumnCount(); k++) {
								String colName = cursor.getColumnName(k);

								String fieldValue = cursor.getString(cursor.getColumnIndex(colName));
								Log.i("FormLoaderTask - AisleCursorWrapper",
										"captionList[" + k + "]: " + captionList[k] + "colName:  " + colName + ", value: "
												+ fieldValue + ", hideRowVal: " + hideRowValByAisle);
								// A column is kept unless it is a bookkeeping column, its caption
								// reads "STORE_ID Error", or row hiding is on and its value equals
								// hideRowValByAisle. Caption k is assumed to line up with cursor
								// column k, so the caption list must have at least as many entries
								// as the cursor has columns.
								if (!colName.equals(mStoreIdColumn) && !colName.equals(mAisleColumn)
										&& !colName.equals("CaptionCheck") && !colName.equals("_id")
										&& !colName.equals("Date_Created") && !captionList[k].equals("STORE_ID Error")
										&& (!hideRowByAisle2
												|| (hideRowByAisle2 && !fieldValue.equals(hideRowValByAisle)))) {
									mWhichColShow.add(k);
									mCaptionList.add(captionList[k]);
									Log.i("FormLoaderTask - AisleCursorWrapper", "mWhichColShow:  " + k);
									Log.i("FormLoaderTask - AisleCursorWrapper", "captionList[k]:  " + captionList[k]);
								}
							}
							break;
						}
					}
				}
				cursor.moveToNext();
				i++;
			}
			if (mWhichRowShow.size() > 0) {
				mCurrentRow = 0;
			} else {
				mCurrentRow = -1;
			}
			mCurrentCol = 0;
			// Integer.MAX_VALUE marks the caption pseudo-row; no real row index can reach it, so
			// getString can tell a caption request from a data request.
			mCaptionsRow = Integer.MAX_VALUE;
		}

		@Override
		public int getCount() {
			Log.i("FormLoaderTask - AisleCursorWrapper", "getCount:  " + mWhichColShow.size());
			return mWhichColShow.size();
		}

		@Override
		public boolean moveToPosition(int position) {
			if (position >= mWhichColShow.size()) {
				return false;
			}
			int oldRow;
			oldRow = position;
			mCurrentCol = oldRow;
			Log.i("FormLoaderTask - AisleCursorWrapper", "moveToPosition:  mCurrentCol: " + mCurrentCol
					+ ", mCurrentRow: " + mCurrentRow);
			return super.moveToPosition(mCurrentRow);
		}

		@Override
		public int getColumnIndex(String columnName) {
			int out;
			if (mFirstLookupDataName.equals(columnName)) {
				out = mCaptionsRow;
			} else {
				out = mDataRow;
			}
			Log.i("FormLoaderTask - AisleCursorWrapper", "getColumnIndex:  " + columnName + " : " + out);
			return out;
		}

		@Override
		public String getString(int row) {
			String out;
			if (mCaptionsRow == row) {
				if (mCurrentCol < mCaptionList.size()) {
					out = mCaptionList.get(mCurrentCol);
				} else {
					out = "";
				}
			} else if (row != -1) {
				super.moveToPosition(row);
				out = super.getString(mWhichColShow.get(mCurrentCol));
			} else {
				out = "";
			}
			Log.i("FormLoaderTask - AisleCursorWrapper", "getString:  " + out);
			return out;
		}

	}
}
