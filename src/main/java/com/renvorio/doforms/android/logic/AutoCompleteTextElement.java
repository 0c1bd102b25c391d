/*
 * Fills form tree elements with values from a name-to-string table, either by matching element
 * names (populate2) or through an element-to-name map (populate). populate reads the form entry
 * controller held statically by FormEntryActivity. It fills only elements nested under the current
 * question's parent, and only after isValidAnswer accepts their value; dates, times and integers
 * are then rebuilt with parseDateTime or BigDecimal before being set. isValidAnswer walks the
 * whole form through that same shared controller and jumps back to the original index afterwards.
 * getSearchText and toString return the value stored under searchName.
 */
package com.renvorio.doforms.android.logic;

import android.util.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.raltalor.collect.android.activities.FormEntryActivity;

public class AutoCompleteTextElement {
	/**
	 * Key into populateValues whose entry getSearchText and toString return.
	 */
	String searchName = "";
	List<String> populateNames = new ArrayList<String>();
	Hashtable<String, String> populateValues = new Hashtable<String, String>();
	List<TreeElement> populateTreeElement = new ArrayList<TreeElement>();
	
	/**
	 * Element-to-name map that populate iterates; populate needs it non-null, and only the
	 * three-argument constructor assigns it.
	 */
	Hashtable<TreeElement, String> populateTreeElement2 = null;
	
	public AutoCompleteTextElement() {
	}
	
	public AutoCompleteTextElement(String searchName, Hashtable<String, String> populateValues, Hashtable<TreeElement, String> populateTreeElement2) {
		this.searchName = searchName;
		this.populateValues = populateValues;
		this.populateTreeElement2 = populateTreeElement2;
	}

	/**
	 * Sets the name list and the element list that populate2 matches against; populateTreeElement2
	 * stays null.
	 */
	public AutoCompleteTextElement(String searchName,
			List<String> populateNames, Hashtable<String, String> populateValues,
			List<TreeElement> populateTreeElement) {
		super();
		this.searchName = searchName;
		this.populateNames = populateNames;
		this.populateValues = populateValues;
		this.populateTreeElement = populateTreeElement;
	}
	
	
	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}
	
	/**
	 * For each name, finds the first element in populateTreeElement with an equal name and sets
	 * its value, parsed from populateValues by the element's data type; the break leaves any later
	 * elements with the same name untouched, and names with no element are skipped.
	 */
	public void populate2() {
		for (String name : populateNames) {
			for (TreeElement treeElement : populateTreeElement) {
				if(name.equals(treeElement.getName())) {
					treeElement.setValue(XFormAnswerDataParser.getAnswerData(populateValues.get(name), treeElement.dataType));
					Log.i("AutoCompleteTextElement", "name: " + name+", value: "+(treeElement.getValue() == null ? null : treeElement.getValue().getDisplayText()));
					break;
				}
			}
		}
	}
	
	/**
	 * Each element of populateTreeElement2 is filled only when it sits below the current
	 * question's parent and its value passes isValidAnswer. An exception for one element is
	 * logged, and the loop goes on with the next element.
	 */
	public void populate() {
		
		Enumeration<TreeElement> keys = populateTreeElement2.keys();
		FormEntryModel formEntryModel = FormEntryActivity.mFormEntryController.getModel();
		// Resolves the element the controller currently points at; its parent bounds which
		// elements may be filled.
		TreeElement element_ = formEntryModel.getForm().getInstance().resolveReference(formEntryModel.getFormIndex().getReference());
		TreeElement parentElement = element_.getParent();
        while (keys.hasMoreElements()) {
			try {
				TreeElement element = keys.nextElement();
				String name = populateTreeElement2.get(element);
				// The generic parse is the default. The type-specific branches below replace it
				// for dates, times and integers; multiple choice is parsed before validation.
				IAnswerData answerData = XFormAnswerDataParser.getAnswerData(populateValues.get(name), element.dataType);
				if(element == null){
					continue;
				}else {
					// Elements not nested under parentElement are left unchanged.
					if(!hasParent(parentElement,element)) {
						continue;
					}else {
						String answerDataStr = populateValues.get(name);
						// Multiple-choice values are reparsed with "<br>" turned into spaces, so
						// that isValidAnswer filters the selections of this same answerData
						// object.
						if (element.dataType == 8 && answerDataStr != null) {
							answerData = XFormAnswerDataParser.getAnswerData(answerDataStr.replace("<br>", " "), element.dataType);
						}
						if (!isValidAnswer(element, answerData, answerDataStr)) {
							continue;
						}
					}
				}
				
				// date
				if(element.dataType == 4) {
					// Values reaching here passed isValidAnswer, which required a '/' and a
					// non-null parse; "12/02/2011" becomes month 12, day 2, year 2011.
					String d = populateValues.get(name);
					
					if(d != null) {
						answerData = new DateData(parseDateTime(d));
					}
				}
				// date and time
				if(element.dataType == 6) {
					String d = populateValues.get(name);
					if(d != null) {
						answerData = new DateTimeData(parseDateTime(d));
					}
				}
				
				// time
				if(element.dataType == 5) {
					String d = populateValues.get(name);
					if(d != null) {
						answerData = new TimeData(parseDateTime(d));
					}
				}
				
				// integer
				if(element.dataType == 2) {
					String d = populateValues.get(name);
					if(d != null) {
						try{
							// BigDecimal accepts decimals and exponents, and longValue truncates,
							// so "12.9" becomes 12 and "1e3" becomes 1000.
							Long dateObj = new BigDecimal(d).longValue();
							answerData = new LongData(dateObj);
						}catch (NumberFormatException e) {
							answerData = null;
						}
					}
				}
				
				// answerStr only feeds the log line; the value actually stored is answerData.
				String answerStr = populateValues.get(name); 
				// multiple choice
				if(element.dataType == 8) {
					// "<br>" separators become spaces, as in the parse before validation.
					answerStr = answerStr.replace("<br>", " ");
					
					// answerData already holds the selections kept by isValidAnswer.
				}
				
				Log.i("AutoCompleteTextElement", "populate name: " + name+", value: "+answerStr);
				element.setValue(answerData);
			} catch (Exception e) {
				Log.e("AutoCompleteTextElement", "populate error :");
				e.printStackTrace();
			}
	    }
	}
	/**
	 * Finds destNode's question by walking every form index from the start until an index resolves
	 * to that exact node, then checks the value by data type. The walk does not stop at the match.
	 * A node that is never reached, or a type with no case, leaves the result true. For multiple
	 * choice it also removes from answerData any selections that are not choices of the question.
	 */
	private boolean isValidAnswer(TreeElement destNode, IAnswerData answerData, String answerDataStr) {
		FormEntryController mFormEntryController = FormEntryActivity.mFormEntryController;
		FormEntryModel formEntryModel = mFormEntryController.getModel();
		FormIndex oriIndex = formEntryModel.getFormIndex();
		boolean ret = true;
		try{
			// Jumping to the start changes the controller's current index, which is why oriIndex
			// is restored at the end.
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			FormIndex index = formEntryModel.getFormIndex();
			do {
				index = formEntryModel.getForm().incrementIndex(index);
				if(formEntryModel.getEvent(index) == FormEntryController.EVENT_QUESTION) {
					TreeElement question = formEntryModel.getForm().getInstance().resolveReference(index.getReference());
					// Identity comparison: only the exact instance passed in is checked.
					if(question == destNode) {
						FormEntryPrompt mFormEntryPrompt = formEntryModel.getQuestionPrompt(index);
						switch (question.dataType) {
						case 2:{ // integer
							if(answerDataStr != null){
								try{
									// Same BigDecimal parse that populate uses, so any value
									// accepted here also converts there.
									new BigDecimal(answerDataStr).longValue();
									ret = true;
								}catch (NumberFormatException e) {
									ret = false;
								}
							}
							break;
						}
						case 4: // date
						case 6:{ // date and time
							if(answerDataStr != null){
								// A date needs a '/' and a successful parseDateTime; "2011-12-02"
								// already fails the '/' test.
								if(answerDataStr.contains("/")) {
									Date date = parseDateTime(answerDataStr);
									if(date == null) {
										ret = false; break;
									}
									ret = true;
								}else {
									ret = false; break;
								}
							}
							break;
						}
						case 5:{ // time
							if(answerDataStr != null){
								// A time needs a ':'; "15:50" passes and parses to 15:50 on the
								// current date.
								if(answerDataStr.contains(":")) {
									Date date = parseDateTime(answerDataStr);
									if(date == null) {
										ret = false; break;
									}
									ret = true;
								}else {
									ret = false; break;
								}
							}
							break;
						}
						case 10:{ // geopoint: "lat lng alt acc"
							if(answerDataStr != null){
								// Needs exactly four space-separated numbers, e.g. "40.7 -74.0 12
								// 5"; three parts, or any non-numeric part, gives false.
								String[] geos = answerDataStr.split(" ");
								if(geos.length == 4) {
									try {
										Double.parseDouble(geos[0]);
										Double.parseDouble(geos[1]);
										Double.parseDouble(geos[2]);
										Double.parseDouble(geos[3]);
										ret = true;
									} catch (Exception e) {
										e.printStackTrace();
										ret = false;
									}
								}
								else {ret = false; break; }
							}
							break;
						}
						
						case 7:{ // single choice
							Vector<SelectChoice> selectChoices = mFormEntryPrompt.getSelectChoices();
							String dest = null;
							if (answerData != null) {
								// The selected value must equal one choice value; a null
								// answerData leaves dest null, which matches nothing, so the
								// answer is invalid.
								dest = ((Selection) answerData.getValue()).getValue();
							}
							boolean find = false;
							for (int i = 0; i < selectChoices.size(); i++) {
								SelectChoice c = selectChoices.get(i);
								String sc = c.getValue();
								if(sc.equals(dest)) {
									ret = true; find = true; break;
								}
							}
							if(!find) {
								ret = false;
							}
							break;
						}
						case 8:{ // multiple choice
							// answerDataStr must be non-null here; a null string throws, and the
							// catch below turns that into false.
							String d = answerDataStr.replace("<br>", " ");
							if (answerData == null) {
								answerData = XFormAnswerDataParser.getAnswerData(d, question.dataType);
							}
								
							Vector<SelectChoice> selectChoices = mFormEntryPrompt.getSelectChoices();
							Vector<Selection> dest = new Vector<Selection>();
							if (answerData != null) {
								dest = (Vector<Selection>) answerData.getValue();
							}
							// drop selections that are not among the question's choices
							ArrayList<Selection> selectRemoves = new ArrayList<Selection>();
							for (int i = 0; i < dest.size(); i++) {
								boolean findItem = false;
								for (int j = 0; j < selectChoices.size(); j++) {
									SelectChoice c = selectChoices.get(j);
									String sc = c.getValue();
									if(sc.equals(dest.elementAt(i).getValue())) {
										findItem = true; break;
									}
								}
								if(!findItem)
									selectRemoves.add(dest.elementAt(i));
							}
							for (Selection selection : selectRemoves) {
								Log.i("AutoCompleteTextElement", "isValidAnswer remove item: "+selection.getValue());
								dest.remove(selection);
							}
							
							// Writes the filtered vector back into answerData, the object populate
							// later stores. For choices a, b, c and input "a z", z is removed and
							// the answer stays valid with one selection.
							answerData.setValue(dest);
							
							if(dest.size() > 0) {
								ret = true;
							}else {
								ret = false;
							}
							break;
						}
						
						default:
							break;
						}
					}
				}
			}while(index.isInForm());
		}catch (OutOfMemoryError e) {
			Log.i("AutoCompleteTextElement", "isValidAnswer OutOfMemoryError");
			ret = false;
		}catch (StackOverflowError e) {
			e.printStackTrace();
			ret = false;
			Log.i("AutoCompleteTextElement", "isValidAnswer StackOverflowError");
		}catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		mFormEntryController.jumpToIndex(oriIndex);
		Log.i("AutoCompleteTextElement", "isValidAnswer ret: "+ret);
	    return ret;
	}
	
	
	/**
	 * Climbs the parent chain and returns true when parentElement is an ancestor, compared by
	 * identity. It returns false at the root, or on reaching a parent whose getMult() is -2, even
	 * if that parent is parentElement.
	 */
	private boolean hasParent(TreeElement parentElement, TreeElement element) {
		boolean ret = false;
		// -2 marks a repeat template
		if(element.getParent() == null || element.getParent().getMult() == -2) {
			// no usable parent
		}else {
			if(element.getParent() == parentElement) {
				ret = true;
			}else {
				ret = hasParent(parentElement, element.getParent());
			}
		}
		Log.i("AutoCompleteTextElement", "hasParent name: "+element.getName()+ " "+ ret );
		return ret;
	}

	public List<String> getPopulateNames() {
		return populateNames;
	}

	public void setPopulateNames(List<String> populateNames) {
		this.populateNames = populateNames;
	}

	public Hashtable<String, String> getPopulateValues() {
		return populateValues;
	}

	public void setPopulateValues(Hashtable<String, String> populateValues) {
		this.populateValues = populateValues;
	}

	public List<TreeElement> getPopulateTreeElement() {
		return populateTreeElement;
	}

	public void setPopulateTreeElement(List<TreeElement> populateTreeElement) {
		this.populateTreeElement = populateTreeElement;
	}
	
	
	/**
	 * Returns the value stored under searchName, or null when there is none; toString relies on
	 * it, so string conversion shows that value.
	 */
	public String getSearchText() {
		return populateValues.get(searchName.toString());
	}
	 public String toString() {
		 return getSearchText();
	 }
	 
	 /**
	  * Formats as MM/dd/yyyy HH:mm:ss; a null date, which parseDateTime returns on failure, gives
	  * a fixed message instead.
	  */
	 private String formatDate(Date date) {
		 SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		 if(date != null) {
			 return sdf.format(date);
		 }
		 return "not valid date !";
	 }
	 
	 
	 /**
	  * Accepts "date time", a time alone or a date alone, choosing by the first space and then by
	  * ':'. A time alone takes its date fields from the current date, and null is returned as soon
	  * as any part fails. Example: "1/2/2011 1:5:4" gives month 1, day 2, year 2011 at 01:05:04.
	  */
	 public Date parseDateTime(String s) {
			DateUtils.DateFields df = new DateUtils.DateFields();
			// find date
			int pos = s.indexOf(" ");
			if (pos != -1) {
				if (!parseDate(s.substring(0, pos), df))
					return null;
				pos++;
				if (!parseTime(s.substring(pos), df))
					return null;
			} else if (s.indexOf(":") != -1) {
				df = DateUtils.getFields(new Date());
				if (!parseTime(s, df))
					return null;
			} else if (!parseDate(s, df))
				return null;

			return DateUtils.getDate(df);
		}

		/**
		 * Expects month/day/year in exactly three parts. Years before 1970 are rejected before
		 * month and day are read, and df.check() decides whether the resulting fields are
		 * accepted.
		 */
		private static boolean parseDate(String s, DateUtils.DateFields df) {
			Vector<String> v = DateUtils.split(s, "/", false);
			if (v.size() != 3)
				return false;
			try {
				df.year = Integer.parseInt(v.elementAt(2));
				if (df.year < 1970)
					return false;
				df.month = Integer.parseInt(v.elementAt(0));
				df.day = Integer.parseInt(v.elementAt(1));
			} catch (NumberFormatException nfe) {
				return false;
			}

			return df.check();
		}

		/**
		 * Expects hour:minute or hour:minute:second. Seconds keep only their leading digits and
		 * dots, so "40.25Z" gives second 40 and secTicks 250. Seconds that start with any other
		 * character leave an empty string, whose parse throws and yields false.
		 */
		private static boolean parseTime(String s, DateUtils.DateFields df) {
			Vector<String> v = DateUtils.split(s, ":", false);
			if (v.size() != 2 && v.size() != 3)
				return false;
			try {
				df.hour = Integer.parseInt(v.elementAt(0));
				df.minute = Integer.parseInt(v.elementAt(1));
				if (v.size() == 3) {
					String sec = v.elementAt(2);
					int i;
					for (i = 0; i < sec.length(); i++) {
						char c = sec.charAt(i);
						if (!Character.isDigit(c) && c != '.')
							break;
					}
					double secs = Double.parseDouble(sec.substring(0, i));
					df.second = (int) secs;
					df.secTicks = (int) ((secs - df.second) * 1000);
				}
			} catch (NumberFormatException nfe) {
				return false;
			}

			return df.check();
		}
	  /**
	   * Logs parseDateTime results for valid and malformed samples; a failed parse shows the fixed
	   * message from formatDate.
	   */
	  public void test_parse_date() {
		  Log.i("AutoCompleteTextElement", "test_parse_date 12/02/2011 15:50:40 - "+formatDate(parseDateTime("12/02/2011 15:50:40")));
		  Log.i("AutoCompleteTextElement", "test_parse_date 1/2/2011 1:5:4 - "+formatDate(parseDateTime("1/2/2011 1:5:4")));
		  Log.i("AutoCompleteTextElement", "test_parse_date 12/02/2011 - "+formatDate(parseDateTime("12/02/2011")));
		  Log.i("AutoCompleteTextElement", "test_parse_date 1/2/2011 - "+formatDate(parseDateTime("1/2/2011")));
		  Log.i("AutoCompleteTextElement", "test_parse_date 15:50:40 - "+formatDate(parseDateTime("15:50:40")));
		  Log.i("AutoCompleteTextElement", "test_parse_date 1/2/2011 - "+formatDate(parseDateTime("1:5:4")));
		  Log.i("AutoCompleteTextElement", "test_parse_date W 12/02/ 15:50:40 - "+formatDate(parseDateTime("12/02/ 15:50:40")));
		  Log.i("AutoCompleteTextElement", "test_parse_date W 12/02/2011 :50:40 - "+formatDate(parseDateTime("12/02/ :50:40")));
		  Log.i("AutoCompleteTextElement", "test_parse_date W 12//2011 15:50:40 - "+formatDate(parseDateTime("12//2011 15:50:40")));
		  Log.i("AutoCompleteTextElement", "test_parse_date W 12/02/2011 15::40 - "+formatDate(parseDateTime("12/02/2011 15::40")));
	  }
}
