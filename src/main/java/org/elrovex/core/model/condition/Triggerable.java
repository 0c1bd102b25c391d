/*
 * Holds the shared logic for form actions that re-run when the answers they reference change. Each
 * instance keeps a condition expression, the context reference it is evaluated against, and the
 * target references it may write. setEnabled registers or unregisters the instance under its
 * anchored trigger references in the FormDef index tables. apply evaluates the subclass's eval,
 * expands each target to its concrete nodes, and picks a handling path from the result type, the
 * node's flags and the functions named in the expression. Values are stored through the subclass's
 * apply(ref, result, ...), and many paths then ask the FormDef to re-run dependent triggerables.
 */
package org.elrovex.core.model.condition;

import android.util.Base64;
import android.util.Log;

import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.InvalidReferenceException;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.util.restorable.RestoreUtils;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapList;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.raltalor.collect.android.widgets.PODWidget;

/**
 * Base class for "actions" attached to hooks, that can be performed on the
 * model.
 */
public abstract class Triggerable implements Externalizable {

    /**
     * Enabled flag, changed by setEnabled together with the index registration. writeExternal
     * writes it last, and readExternal catches a failure reading it, so an instance built with the
     * no-argument constructor then keeps true.
     */
    protected boolean bEnabled = true;
	/** Conditional expression which holds statement that triggers action */
	public IConditionExpr expr;
    /** A reference which is the context for the expr and which is local to the appropriate repeat instances */
    public TreeReference contextRef;

	/** Nodes that can be modified as a result of this triggerable's action */
	public Vector targets; // ref

    /**
     * Pipe-separated list of paths, read only by setPlaceHolderName for expressions that call
     * receivedText. It is not part of the form written by writeExternal.
     */
    public String placeHolderName;

    /**
     * Leaves expr, contextRef and targets null. readExternal must fill them before getTriggers,
     * addTarget, setEnabled or apply is called.
     */
    public Triggerable() {

    }
	
	/**
	 * targets starts empty and is filled through addTarget, which skips duplicates.
	 */
	public Triggerable(IConditionExpr expr, TreeReference contextRef) {
		this.expr = expr;
        this.contextRef = contextRef;
		targets = new Vector();
	}

    /**
     * Keeps the FormDef index tables in step with the flag. For every trigger reference anchored
     * by getTriggers, this instance is added to or removed from the list stored under that
     * reference. RecalculateLU instances live in triggerIndexLU and every other subclass in
     * triggerIndex, so the two kinds are looked up separately. contains and removeElement go
     * through equals, which matches any triggerable with the same expression and trigger set, not
     * only this object.
     */
    public void setEnabled(boolean enabled, FormDef formDef) {
        
    	bEnabled = enabled;
    	
        Vector triggers = getTriggers();
        for (int i = 0; i < triggers.size(); ++i) {
            TreeReference ref = (TreeReference)triggers.elementAt(i);

            Vector triggered;
            // Disabling ignores a missing list and removes at most one matching entry per trigger.
            // The list itself stays in the table even when it becomes empty.
            if(!enabled){
            	if(this instanceof RecalculateLU) {
            		triggered = (Vector)formDef.triggerIndexLU.get(ref);
            		if(triggered != null && triggered.contains(this)) {
            			triggered.removeElement(this);
                        System.out.println("setEnabled=false -> removeElement in [triggerIndexLU]: " + (expr instanceof XPathConditional ? ((XPathConditional)expr).getExpr() : ""));
            		}            		
            	}
            	else {
            		triggered = (Vector)formDef.triggerIndex.get(ref);
            		if(triggered != null && triggered.contains(this)) {
            			triggered.removeElement(this);
                        System.out.println("setEnabled=false -> removeElement in [triggerIndex]: " + (expr instanceof XPathConditional ? ((XPathConditional)expr).getExpr() : ""));
            		}
            	}            	
            }else{
            	// Enabling creates the list for a trigger on first use. The contains check stops a
            	// repeated call from adding the same triggerable twice.
            	if(this instanceof RecalculateLU) {
            		if (!formDef.triggerIndexLU.containsKey(ref)) {
            			formDef.triggerIndexLU.put(ref, new Vector());
            		} 
            		triggered = (Vector)formDef.triggerIndexLU.get(ref);
            		if (!triggered.contains(this)) {
            			System.out.println("setEnabled=true -> addElement in [triggerIndexLU]: " + (expr instanceof XPathConditional ? ((XPathConditional)expr).getExpr() : ""));
            			triggered.addElement(this);
            		}
            	}
            	else {
            		if (!formDef.triggerIndex.containsKey(ref)) {
	                    formDef.triggerIndex.put(ref, new Vector());
	                }
	                triggered = (Vector)formDef.triggerIndex.get(ref);            	

	                if (!triggered.contains(this)) {
	                	System.out.println("setEnabled=true -> addElement in [triggerIndex]: " + (expr instanceof XPathConditional ? ((XPathConditional)expr).getExpr() : ""));
	                    triggered.addElement(this);
	                }
            	}
            }
        }
    }
    
    public boolean isEnabled() {
    	return bEnabled;
    }
    
    
    /**
     * Collects the references affected by this triggerable's targets without
     * evaluating the expression.
     */
    public Vector<TreeReference> getAffectedRef(FormInstance model, EvaluationContext evalContext, Vector<TreeReference> previousDeps) {
        
        // Works out which concrete nodes this triggerable would write, without evaluating it. Each
        // target is bound to the evaluation context's repeat instance and then expanded to every
        // matching node. previousDeps is both input and output: it is changed in place and
        // returned, so a caller can accumulate across several triggerables. For example, a target
        // inside a repeat with three instances adds up to three references, minus any already
        // listed.
        for (int i = 0; i < targets.size(); ++i) {
            TreeReference tref = (TreeReference)targets.elementAt(i);
            TreeReference ref = tref.contextualize(evalContext.getContextRef());

            Vector dests = model.expandReference(ref); //multiple nodes to be affected

            for (int j = 0; j < dests.size(); ++j) {
                TreeReference target = (TreeReference)dests.elementAt(j);
                
                if(previousDeps.contains(target)) continue;
                
                previousDeps.add(target);
                
                System.out.println("getAffectedRef add: " + target);
            }            
        }
        
        return previousDeps;
    }

    /**
     * Evaluates the condition expression and applies actions to potentially
     * impacted target expressions
     */
    public void apply(FormInstance model, EvaluationContext evalContext, FormDef formDef) {

        // eval is supplied by each subclass. Below, its result is read as a Double, String,
        // Boolean, Vector, Hashtable, TimeData, Date or XPathFuncExpr.NotApply depending on the
        // expression, and this one result is shared by every target and every expanded node.
        Object result = eval(model, evalContext);
        
        // Column-position caches for the inter-form POD helpers, new for each apply call. poIdxs
        // maps a source column suffix such as "__AutoID" to a child index. ansTable maps the
        // target's last name plus a suffix to a child index, and also holds the "256" and "128"
        // entries that applyInterFormPOD uses as counts and done markers.
        Hashtable<String, Integer> ansTable = new Hashtable<String, Integer>();
        Hashtable<String, Integer> poIdxs = new Hashtable<String, Integer>();
        
        System.out.println("apply: " + evalContext.getContextRef() + ", result: " + result + ",targets:" + targets);
        
        Vector funcAffectedRef = new Vector();
        
        for (int i = 0; i < targets.size(); i++) {
        	
        	TreeReference origin = (TreeReference)targets.elementAt(i);
        	TreeReference destRef;
        	
        	// A target whose path text has no "/data/" segment is first looked up as a user or
        	// predefined variable in CustomLayoutUtils, keyed by the full path string.
        	boolean bIsDataPathRef = origin.toString().contains("/data/");

			if (!bIsDataPathRef) {
				
				CustomLayoutUtils customLayoutUtils = CustomLayoutUtils.getInstance();
				// When the variable exists, its new text comes from the result: a Hashtable
				// supplies the IAnswerData stored under this target, a String is used as is, and
				// any other type stores "". The variable is updated and continue skips the tree
				// handling. A missing variable falls through, and the target is then treated as an
				// ordinary node reference.
				if(customLayoutUtils.getUserVariable(formDef.appContext, origin.toString()) != null) {//get temporary variables or predefined variables
					String oldValue = customLayoutUtils.getUserVariableValue(formDef.appContext, origin.toString());
					String resValue = "";
					if(result instanceof Hashtable) {
	                    Hashtable resArrInstance = (Hashtable)result;
	                    IAnswerData newAns = (IAnswerData)resArrInstance.get(origin);
	                    resValue = newAns.getDisplayText();					
					}
					else if(result instanceof String) {
						resValue = (String)result;
					}
					customLayoutUtils.updateUserVariable(formDef.appContext, origin.toString(), resValue);//update to container
					// Only a changed value cascades. bResetIfThenElse is held true just for this
					// triggerTriggerables call; while it is set, the if() branch below sets a
					// node's answer to null before storing the new one.
					if(!oldValue.equals(resValue)) {
						System.out.println("apply set variable: " + targets.elementAt(i) + ", answer:" + resValue + ", old:" + oldValue);
						formDef.getInstance().getRoot().model.bResetIfThenElse = true;
						formDef.triggerTriggerables(origin);
						formDef.getInstance().getRoot().model.bResetIfThenElse = false;
					}
					else {
						System.out.println("not apply set variable: " + targets.elementAt(i) + ", answer:" + resValue + ", old:" + oldValue);
					}
					
					continue;
				}
				else {
					System.out.println("not apply set variable due to variable not exist or not editable: " + targets.elementAt(i));
				}
					
			}
        	
        	// contextualize binds the generic target to the repeat instance of the evaluation
        	// context, so a change inside one repeat row writes only that row's targets.
        	// expandReference then lists every matching node, which can be several when the
        	// target's repeat lies outside the context.
        	destRef = ((TreeReference) targets.elementAt(i)).contextualize(
                    evalContext.getContextRef());
            
            Vector dests = model.expandReference(destRef); //multiple nodes to be affected
            
            System.out.println("apply destRef: " + destRef + ", v:" + dests);
            
           for (int j = 0; j < dests.size(); ++j) {
                TreeReference barerDest = (TreeReference)dests.elementAt(j);
                
                // keep remembered values unless this is a Condition
            	TreeElement eleltDest = model.resolveReference(barerDest);
            	// Nodes holding a remembered value are left untouched by every subclass except
            	// Condition.
            	if(eleltDest.hasRememberValue() && (this instanceof Condition) != true) {
            		System.out.println("apply continue due to NOT Condition and existed remember destRef: " + destRef);
            		continue;
                }
            	
            	// The template node for this destination supplies the per-question settings read
            	// below, such as bCalculate, decPlace, autoStamp and the calculate path.
            	TreeElement instanceNode = model.getTemplatePath(barerDest);
            	
            	// A numeric calculate result is rounded according to the node's format before it
            	// is stored. NaN, infinity, and any result that is not a Double, skip this block
            	// and go on to the branches below.
            	if(result instanceof Double && !Double.isNaN((Double)result) && !Double.isInfinite((Double)result) && instanceNode != null && instanceNode.bCalculate) {  
            		
            		// Formats with an English locale so the decimal separator is a dot. The
            		// rounded text is parsed back into a BigDecimal, and its double value is what
            		// gets stored.
            		NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
            		// ShowAsHM and percentages keep 100 decimal places
            		if(instanceNode.bShowAsHM) {
            			format.setMaximumFractionDigits(100);
            			format.setMinimumFractionDigits(100);
            		}
            		else if(instanceNode.isPercent()) {
            			format.setMaximumFractionDigits(100);
            			format.setMinimumFractionDigits(100);
            		}
            		else{
            			// decPlace sets both limits, so the value is rounded to exactly that many
            			// places. For example, 1.25 with decPlace 1 becomes 1.3 under HALF_UP, or
            			// 1.2 when isRoundDown selects DOWN. When decPlace is unset, the minimum
            			// of six also raises the maximum, because NumberFormat keeps the minimum
            			// no larger than the maximum; this gives at least six places.
            			format.setMaximumFractionDigits(instanceNode.decPlace);
                		format.setMinimumFractionDigits(instanceNode.isDecPlaceNull() ? 6 : instanceNode.decPlace);
            		}
        			// setRoundingMode may be missing on older runtimes. The NoSuchMethodError is
        			// caught, and the format then keeps its default rounding mode.
        			try {
        				format.setRoundingMode(RoundingMode.HALF_UP);
    					if(instanceNode.isRoundDown()){
        				format.setRoundingMode(RoundingMode.DOWN);
        			}
    				} catch (NoSuchMethodError nsme) {
    					System.out.println("apply: NoSuchMethodException");
    				}
            		
            		// With grouping on, 12345.6 would format as "12,345.6…" and the BigDecimal
            		// constructor would throw. With grouping off it stays a plain digit string.
            		format.setGroupingUsed(false);
            		BigDecimal bs = new BigDecimal(format.format(result));
            		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
            			System.out.println("ShowAsHM: " + instanceNode.bShowAsHM);
            			if(instanceNode.bShowAsHM){
            				System.out.println(instanceNode.getName() + ":NOT apply with decPlace: value: " + bs.doubleValue());
            			}
            			else{
            				System.out.println(instanceNode.getName() + ": apply with decPlace: " + instanceNode.decPlace + ", value: " + bs.doubleValue());
            			}
            		}
					
            		// A node named repeat_count is written only while formDef.bTriggerRepeatCount
            		// is set; otherwise the rounded value is dropped. Either way, continue skips
            		// every later branch for this node.
            		if(instanceNode.getName().equals("repeat_count")) {
            			System.out.println(instanceNode.getName() + ", bTriggerRepeatCount:" + formDef.bTriggerRepeatCount + ",value:" + 
            		                        instanceNode.getValue().getDisplayText() + ", treeElm isAcceptedVarRepeatCount:" + instanceNode.isAcceptedVarRepeatCount());
            			if(formDef.bTriggerRepeatCount) {
            				apply(barerDest, Double.valueOf(bs.doubleValue()), model, formDef);
            			}
            		}
            		else {
            			apply(barerDest, Double.valueOf(bs.doubleValue()), model, formDef);
            		}
            		
					continue;            		            	
            	}
            	
            	// Auto-stamp nodes. With a form-element state listener, the result decides whether
            	// the listener gets an event. Without one, the node may be stamped with the
            	// current time. In both cases the store check after this block may also write the
            	// result itself.
            	if(instanceNode.autoStamp) {
					TreeElement treeElm = model.resolveReference(barerDest);
					System.out.println("Triggerable in autoStamp ref: " + treeElm.getRef() + ", result:" + result + ", type:" + result.getClass().getName()); 
					if(formDef.formElmStateListener != null) {
						// A non-negative action selects the autoStamp-function path; a negative
						// one selects the retrieve path further down.
						if(treeElm.getAction() >= 0) {
        					if(result instanceof XPathFuncExpr.NotApply) {                		
        						
                    			System.out.println("apply " + instanceNode.getRef() + " Do nothing");
                    		} 													
							else if(expr instanceof XPathConditional && 
            						XPathExpression.findFunction(((XPathConditional)expr).getExpr(), new String[]{"autoStamp"})) {

                            	// The autoStamp function yields the referenced nodes as a Vector.
                            	// The break sends event 17 at most once per node, even when
                            	// several referenced fields changed.
                            	if(result instanceof Vector) {
									Vector toRefs = (Vector) result;
									for (int k = 0; k < toRefs.size(); k++) {
										TreeElement elm2 = model.resolveReference((TreeReference) toRefs.get(k));
										System.out.println("Triggerable in autoStamp , elm2: " + elm2.getRef() + ", value: " + elm2.getValue() + ", changed:" + 
																elm2.isDataChanged());
										// fire if at least one referenced field changed and has a value
										if(elm2.isDataChanged() && elm2.getValue() != null) {
											formDef.formElmStateListener.formElementStateChanged(treeElm, 17, treeElm.getValue());
											System.out.println("Triggerable in autoStamp on ACTION ref: " + treeElm.getRef());
											break;
										}
									}
								} else if (treeElm.isRelevant()) {                            	    
									// Other results are judged by the first trigger of the
									// expression, bound to the same context. No event is sent
									// unless that node is flagged as changed.
									TreeElement trigElm = model.resolveReference(((TreeReference)expr.getTriggers().elementAt(0)).contextualize(evalContext.getContextRef()));
									if(trigElm != null && trigElm.isDataChanged()) {
										
										// 64: trigger when retrieve has data, 128: trigger when retrieve has no data
										if((treeElm.getAutoStampTrigger() == 64) || (treeElm.getAutoStampTrigger() == 128)) {				
											// The result text counts as no data when it consists
											// only of digits: "0" counts as no data and "A12" as
											// data. Setting 64 then suppresses the event when
											// there is no data, and setting 128 suppresses it when
											// there is data.
											boolean bHasNoData = Pattern.compile("^[0-9]+").matcher((String)result).matches();
											if(bHasNoData && (treeElm.getAutoStampTrigger() == 64)) {
												System.out.println("Triggerable NOT trigger due to TRIGGER_WHEN_ON_RETRIEVE_HAS_DATA w/ bHasNoData: " + bHasNoData + ", ref: " + treeElm.getRef() + ", result:" + result);
											}
											else if(!bHasNoData && (treeElm.getAutoStampTrigger() == 128)){
												System.out.println("Triggerable NOT trigger due to TRIGGER_WHEN_ON_RETRIEVE_HAS_NO_DATA w/ bHasNoData: " + bHasNoData + ", ref: " + treeElm.getRef() + ", result:" + result);
											}
											else {
												formDef.formElmStateListener.formElementStateChanged(treeElm, 17, treeElm.getValue());
												System.out.println("Triggerable in autoStamp on ACTION ref: " + treeElm.getRef() + ",  result date:" + result);
											}
										}								
										else if(result instanceof String && !((String)result).trim().equals("")) {
											formDef.formElmStateListener.formElementStateChanged(treeElm, 17, treeElm.getValue());
											System.out.println("Triggerable in autoStamp on ACTION ref: " + treeElm.getRef() + ",  result:" + result);
										}
										else if(result instanceof Date || result instanceof Double) {
											formDef.formElmStateListener.formElementStateChanged(treeElm, 17, treeElm.getValue());
											System.out.println("Triggerable in autoStamp on ACTION ref: " + treeElm.getRef() + ",  result date:" + result);
										}
										else {
											System.out.println("Triggerable NOT trigger due to result empty ref: " + treeElm.getRef()); 
										}
									}
									else {
										System.out.println("Triggerable NOT trigger due to isDataChanged=false: " + ((trigElm != null)?trigElm.getRef() : "null")); 
									}
                				}
                				else {
                					System.out.println("Triggerable NOT trigger due to relevant FALSE ref: " + treeElm.getRef()); 
                				}
                			} 
            				else if (this instanceof Recalculate) {
            					System.out.println("Triggerable in autoStamp ACTION applied: " + treeElm.getRef());
            					apply(barerDest, result, model, formDef);
                			} 
						}
						else {
							// With a negative action, retrieve nodes react only when the first
							// trigger changed: autoRunModify sends event 256 and autoStamp sends
							// event 17. They are tested in that order, so an expression holding
							// both sends only 256. Non-retrieve nodes send event 17 with no
							// further test.
							if(treeElm.isRetrieve()) {
								if(expr instanceof XPathConditional && 
			            				   XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[] { "autoRunModify" })) {
									// This ref is contextualized the same way as in the autoStamp
									// branch below.
									TreeElement trigElm = model.resolveReference(((TreeReference)expr.getTriggers().elementAt(0)).contextualize(evalContext.getContextRef()));
									if(trigElm != null && trigElm.isDataChanged()) {																							
											formDef.formElmStateListener.formElementStateChanged(treeElm, 256, treeElm.getValue());
											System.out.println("Triggerable in autoStamp of Retrieve ref: " + treeElm.getRef() + ",  result:" + result);
									}
									else {
										System.out.println("Triggerable of Retrieve NOT trigger due to isDataChanged=false: " + ((trigElm != null)?trigElm.getRef() : "null")); 
									}
								}								
								else if(expr instanceof XPathConditional && 
			            				   XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[] { "autoStamp" })) {
									TreeElement trigElm = model.resolveReference(((TreeReference)expr.getTriggers().elementAt(0)).contextualize(evalContext.getContextRef()));
									if(trigElm != null && trigElm.isDataChanged()) {																							
											formDef.formElmStateListener.formElementStateChanged(treeElm, 17, treeElm.getValue());
											System.out.println("Triggerable 2 in autoStamp of Retrieve ref: " + treeElm.getRef() + ",  result:" + result);
									}
									else {
										System.out.println("Triggerable 2 of Retrieve NOT trigger due to isDataChanged=false: " + ((trigElm != null)?trigElm.getRef() : "null")); 
									}
								}								
							}
							else {
								formDef.formElmStateListener.formElementStateChanged(treeElm, 17, treeElm.getValue());
							}
						}
					}
					else if(!(result instanceof XPathFuncExpr.NotApply) && treeElm.isRelevant()) {
						// For a Vector result, the text is taken from the first referenced node
						// that has a value. Any other result is converted with
						// XPathFuncExpr.toString.
						String resStr = null;
						if(result instanceof Vector) {
							Vector toRefs = (Vector) result;
							for (int k = 0; k < toRefs.size(); k++) {
								TreeElement elm2 = model.resolveReference((TreeReference) toRefs.get(k));
								if(elm2.getValue() != null) {
									resStr = elm2.getValue().getDisplayText();
									System.out.println("Triggerable in Vector bAutoStampInInitialize: " + elm2.getRef());
									break;
								}
							}
						}
						else {
							resStr = XPathFuncExpr.toString(result);
						}
						// stamp the current date/time on initialization
						if(treeElm.getModel(treeElm).bAutoStampInInitialize && !StringUtils.isNullOrEmpty(resStr)
								&& (treeElm.getValue() == null || treeElm.isAllowEdit())) {
							// The stamp uses the device clock and follows the node's data type;
							// other data types get no answer. Seconds are zeroed when the node
							// does not show them, and setState(1) is applied with each stamp.
							Date now = new Date();
							int dataType = treeElm.dataType;
							if(dataType == Constants.DATATYPE_DATE) {
								treeElm.setAnswer(new DateData(now));
								treeElm.setState(1);
							}
							else if(dataType == Constants.DATATYPE_DATE_TIME) {
								if(!treeElm.isShowSeconds()) {
									now.setSeconds(0);
								}
								treeElm.setAnswer(new DateTimeData(now));
								treeElm.setState(1);
							}
							else if(dataType == Constants.DATATYPE_TIME) {
								// For a time-only node, the calendar date is replaced by January 1
								// of a year derived from DateUtils.YEARSHIFT, so only the time of
								// day varies between stamps.
								now.setYear(1970 - DateUtils.YEARSHIFT);
								now.setMonth(0);
								now.setDate(1);
								if(!treeElm.isShowSeconds()) {
									now.setSeconds(0);
								}
								treeElm.setAnswer(new TimeData(now));
								treeElm.setState(1);
							}
							System.out.println("Triggerable autoStamp bAutoStampInInitialize " + barerDest + ", resStr:" + resStr + ", isDataChanged:" + treeElm.isDataChanged());
						}
					}
					else {
						System.out.println("apply " + instanceNode.getRef() + " Do nothing  due to relevant:" + treeElm.isRelevant() + " | result:" + result);
					}
					// Whatever happened above, the result is also stored in three cases: it is a
					// Boolean, it is a DateTime going to a date, date-time or time node, or this
					// is a RecalculateLU. && binds tighter than ||, so the DateTime test pairs
					// only with the data type test.
					if(result instanceof Boolean || (treeElm.dataType == Constants.DATATYPE_DATE || treeElm.dataType == Constants.DATATYPE_DATE_TIME || treeElm.dataType == Constants.DATATYPE_TIME) && result instanceof DateTime
							|| this instanceof RecalculateLU) {
						System.out.println("Triggerable in autoStamp applied: " + treeElm.getRef());
						apply(barerDest, result, model, formDef);
						// After storing, nodes using setting 64 or 128 read the retrieve node
						// named by getAutoStampTriggerPath, resolved relative to this node. The
						// same all-digits test as above is applied to its display text before
						// event 17 is sent.
						if(treeElm.isRelevant() && (treeElm.getAutoStampTrigger() == 64 || treeElm.getAutoStampTrigger() == 128)) {
							TreeElement retrieveElm = model.resolveReference(XPathReference.getPathExpr(treeElm.getAutoStampTriggerPath()).getReference().contextualize(treeElm.getRef()));
							if(retrieveElm != null && retrieveElm.isDataChanged() && retrieveElm.getValue() != null
									&& !StringUtils.isNullOrEmpty(retrieveElm.getValue().getDisplayText())) {
								String retrieveValue = retrieveElm.getValue().getDisplayText();
								boolean bHasNoData = Pattern.compile("^[0-9]+").matcher(retrieveValue).matches();
								if(bHasNoData && treeElm.getAutoStampTrigger() == 64) {
									System.out.println("Triggerable isRelevant NOT trigger due to TRIGGER_WHEN_ON_RETRIEVE_HAS_DATA w/ bHasNoData: " + bHasNoData + ", ref: " + treeElm.getRef() + ", retrieveValue:" + retrieveValue);
								}
								else if(!bHasNoData && treeElm.getAutoStampTrigger() == 128) {
									System.out.println("Triggerable isRelevant NOT trigger due to TRIGGER_WHEN_ON_RETRIEVE_HAS_NO_DATA w/ bHasNoData: " + bHasNoData + ", ref: " + treeElm.getRef() + ", retrieveValue:" + retrieveValue);
								}
								else {
									formDef.formElmStateListener.formElementStateChanged(treeElm, 17, treeElm.getValue());
									System.out.println("Triggerable isRelevant in autoStamp on ACTION ref: " + treeElm.getRef() + ",  retrieveValue:" + retrieveValue);
								}
							}
						}
					}
            	}
				else {
            		
            		// Applies only when the whole expression is a single call whose name contains
            		// autoNumber or autoNumOnDevice. A node that already has a value keeps it, so
            		// a generated number is not replaced when the expression is evaluated again.
            		if(instanceNode.getValue() != null &&
            		    expr instanceof XPathConditional && ((XPathConditional) expr).getExpr() instanceof XPathFuncExpr &&
            			(((XPathFuncExpr)((XPathConditional) expr).getExpr()).id.name.contains("autoNumber") ||
            		    ((XPathFuncExpr)((XPathConditional) expr).getExpr()).id.name.contains("autoNumOnDevice"))) {
            		   System.out.println(instanceNode.getName() + ":NOT apply due to autonumber|autonumOnDevice has a value already! ");
            		}
            		else if (instanceNode.getCalculatePath() != null
                        && instanceNode.getCalculatePath().contains("fillInterPod")) {
                            if(result instanceof Vector && ((Vector)result).size() > 0) {
                            	applyInterFormPOD(barerDest, result, model, poIdxs, ansTable, formDef);
                            	undoDeliverInterFormPOD(barerDest, result, model, poIdxs, ansTable);
                            }
                            else {
                            	collectPODColumnIndex(barerDest, result, model, poIdxs, ansTable);
                            	undoDeliverInterFormPOD(barerDest, result, model, poIdxs, ansTable);
                            	System.out.println("apply break due to inter-form filled or result empty: " + result);
                            	break;
                            }
                    }
            		else if(expr instanceof XPathConditional && 
        				       XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[] { "receivedText" })) {
            			// receivedText results set the node's placeholder attributes instead of
            			// its answer.
            			System.out.println("apply receivedText, " + result + " ref:" + barerDest);
            			setPlaceHolderName(model.resolveReference(barerDest), result, model, evalContext.getContextRef());
            		}
            		else if(expr instanceof XPathConditional && 
         				       XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[] { "if" })) {
         			
            		   // Expressions containing if(): a TimeData result is first adapted to the
            		   // node's type. A date-time node keeps its current date and takes the new
            		   // time through XPathFuncExpr.replaceDate; if it holds no date-time value,
            		   // null is passed as the date. A date node gets "" so it is cleared below,
            		   // and other nodes receive the raw time value.
            		   TreeElement triggered = model.resolveReference(barerDest);
            		   if (result instanceof TimeData){
            				if(triggered.dataType == Constants.DATATYPE_DATE_TIME){
            					Date dateResult = (Date)((TimeData)result).getValue();
            					if(triggered.getValue() instanceof DateTimeData){
            						Date dateTarget = (Date)(triggered.getValue().getValue());
            						result = new DateTimeData(XPathFuncExpr.replaceDate(dateResult, dateTarget));
            					}else{
            						result = new DateTimeData(XPathFuncExpr.replaceDate(dateResult, null));
            					}	
            				}else if(triggered.dataType == Constants.DATATYPE_DATE){
            					result = "";
            				}
            				else{
            					result = ((TimeData)result).getValue();
            				}
            				System.out.println("apply ref:"+ barerDest + ", result:" + result);

            			}
         			
         			if(result instanceof XPathFuncExpr.NotApply) {
                		
                		System.out.println("apply " + instanceNode.getName() + " Do nothing");
                	} 
         			else if(result instanceof String) {
         				// An empty string clears the answer. For an email report node, a blank
         				// EmailReportData carrying the old mail content is stored instead, so
         				// clearing the address keeps the message body.
         				String resStr = (String)result;
         				if (resStr.equals("")) {
	            	    	System.out.println("apply null to " + instanceNode.getName());
	            	    	
	            	    	// keep the mail content when clearing a mail field
	            	    	if (triggered.dataType == Constants.DATATYPE_EMAIL_REPORT)
	            	    	{
	            	    		EmailReportData mailData = new EmailReportData("");
	            	    		EmailReportData tmpData = (EmailReportData)triggered.getValue();
	            	    		if (tmpData != null)
	            	    			mailData.setMailContent(tmpData.getMailContent());
	            	    		triggered.setAnswer(mailData);
	            	    	}
	            	    	else
	            	    		triggered.setAnswer(null);

	            	    	// Recording this triggerable on the node marks it as last set by an
	            	    	// if() expression. The fillLUDestination branch below reads this mark
	            	    	// and does not overwrite such a node.
	            	    	triggered.triggerable = this;
         				}
         				else {
         					// Non-empty text is parsed into the node's data type. For email report
         					// nodes, the existing mail content is carried into a blank or
         					// content-less answer, as in the clearing case.
         					IAnswerData newAns = RestoreUtils.xfFact.parseData(resStr, triggered.dataType, barerDest, formDef);
         					// keep the mail content of a mail field
         					if (triggered.dataType == Constants.DATATYPE_EMAIL_REPORT)
         					{
         						if (newAns == null || newAns.toString().equals("")) {				                   
         							EmailReportData mailData = new EmailReportData("");
         							newAns = mailData;				                	
         							EmailReportData tmpData = (EmailReportData)triggered.getValue();
         							if (tmpData != null)
         								mailData.setMailContent(tmpData.getMailContent());
         						} 
         						else if (newAns instanceof EmailReportData) {
         							EmailReportData mailData = (EmailReportData)newAns;
         							if (!mailData.isNull() && mailData.getMailContent() == null) {
         								EmailReportData tmpData = (EmailReportData)triggered.getValue();
         								if (tmpData != null)
         									mailData.setMailContent(tmpData.getMailContent());
         								newAns = mailData;
         							}
         						} 
         					} 
         					// While the variable branch above holds bResetIfThenElse, the answer
         					// is set to null before the parsed value is stored.
         					if(triggered.getModel(triggered).bResetIfThenElse) {
         						triggered.setAnswer(null);
         					}
         					triggered.setAnswer(newAns);          						
     	            	    triggered.triggerable = this;
         	        	    System.out.println("apply triggerable = this ref:" + barerDest);
                            // Lookup triggerables that depend on this node re-run after the if()
                            // result is stored. Non-string results go through the subclass store
                            // instead, without this cascade.
                            formDef.triggerTriggerablesLU(barerDest);
         				}
         			}
         			else {
         				apply(barerDest, result, model, formDef);	                		
         			}
            	}
            	else if(expr instanceof XPathConditional && 
       				       XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[] { "parseCount" })) {
            		// parseCount: the result must be a Double row count. Rows are added only when
            		// it is at least the current instance count and the repeat's template allows
            		// auto-adding.
            		TreeElement triggered = model.getTemplatePath(barerDest);
            		
            		System.out.println("apply parsecount = " + result + " vs " + dests.size() + " ref:" + barerDest + 
            				                 ", isAutoAddNewRow: " + triggered.isAutoAddNewRow());
            		if(((Double)result) >= dests.size() && triggered.isAutoAddNewRow())
            		{
            			//result is not below the number of rows => add rows
            			try
            			{
            				TreeReference ref = barerDest.clone();
            				// Creates instances from the current count up to the integer part of
            				// the result, inclusive, so the repeat ends with result + 1 rows. For
            				// example, 2 rows and a result of 3.0 create rows at indexes 2 and 3,
            				// for 4 in total. A result below the count leaves the rows as they
            				// are.
            				for (int index = dests.size(); index < ((Double)result)+1; index++)
            				{
            					ref.setMultiplicity(ref.size() - 1, index);
            					formDef.createNewRepeatN(ref);
            				}
            			}
            			catch (Exception ex)
            			{
            				ex.printStackTrace();
            			}
            			
            		}
            		// The count covers all instances at once, so break stops after the first node
            		// of this target.
            		break;
         		} else if (expr instanceof XPathConditional &&
						XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[]{"fillLUDestination","fillLUDestinationTable"})) {
                    // fillLUDestination and fillLUDestinationTable: the result is a Hashtable
                    // keyed by generic destination references. A NotApply result leaves the node
                    // alone, and an unresolved or non-relevant destination is skipped.
                    if (result instanceof XPathFuncExpr.NotApply) {

                        System.out.println("apply " + instanceNode.getName() + " Do nothing due to NotApply");

                    } else if (result instanceof Hashtable) {

                        Hashtable resArrInstance = (Hashtable) result;

                        TreeElement dest = model.resolveReference(barerDest);

                        if (dest != null && dest.isRelevant()) {

                            boolean changedByIf = false;
                        	
                            // do not fill the destination if its value was set by an [if] function
                            if (dest.triggerable instanceof Recalculate
                                    && ((Recalculate) dest.triggerable).expr instanceof XPathConditional
                                    && XPathExpression.findFunction(((XPathConditional) ((Recalculate) dest.triggerable).expr).getExpr(), new String[]{"if"})) {
                                changedByIf = true;
                            }

                            Object res = resArrInstance.get(barerDest.genericize());
                            
                            model.getTemplatePath(barerDest.getParentRef());

                            // An IAnswerData[] entry means a table of rows, and
                            // applyFillLUDestinationTable fills every column at once. return then
                            // ends apply, so later nodes, later targets and the list clear at the
                            // end are not processed in that call.
                            if (res instanceof IAnswerData[]) {
                                applyFillLUDestinationTable(barerDest, resArrInstance, changedByIf, model, formDef);

                                return;
                            }

                            System.out.println("apply destRef: " + destRef + ", changedByIf:" + changedByIf + ", answer:" + resArrInstance.get(barerDest.genericize()));

                            if (!changedByIf) {

                                Object o = resArrInstance.get(barerDest.genericize());

                                // For limit-to-list destinations, a DestinationValue is resolved
                                // again through LookupUtils.getPopulateValue with the current
                                // answers. Whatever that returns is the value stored.
                                if (o instanceof LookupUtils.DestinationValue && dest.isLimitToList()) {
                                    //Check if still in the list
                                    LookupUtils.DestinationValue destinationValue = (LookupUtils.DestinationValue) o;
                                    FormEntryController formEntryController = new FormEntryController(model.getRoot().model);
                                    o = LookupUtils.getInstance().getPopulateValue(formDef.appContext, destinationValue.value, dest, dest.bIsSearchUndValue, formEntryController);
                                    System.out.println("apply destRef: " + destRef + " recheck condition lookup value:" + o);

                                }

                                if (dest.dataType == Constants.DATATYPE_EMAIL_REPORT) {
                                    // Keeping the mail content else data will be deleted.
                                    if (o == null || o.toString().equals("")) {
                                        EmailReportData mailData = new EmailReportData("");
                                        o = mailData;
                                        EmailReportData tmpData = (EmailReportData) dest.getValue();
                                        if (tmpData != null)
                                            mailData.setMailContent(tmpData.getMailContent());
                                    } else if (o instanceof EmailReportData) {
                                        EmailReportData mailData = (EmailReportData) o;
                                        if (!mailData.isNull() && mailData.getMailContent() == null) {
                                            EmailReportData tmpData = (EmailReportData) dest.getValue();
                                            if (tmpData != null)
                                                mailData.setMailContent(tmpData.getMailContent());
                                            o = mailData;
                                        }
                                    }
                                }

                                apply(barerDest, o, model, formDef);

                                // Triggerables that depend on the filled destination re-run right
                                // after each store.
                                formDef.triggerTriggerables(barerDest);
                            } else {
                                System.out.println("apply destRef: " + destRef + " NOT APPLY due to changedByIf:" + changedByIf);
                            }
                        } else {
                            System.out.println("apply destRef: " + destRef + " NOT set due to relevant false");

                        }
                    } else {
                        // Any other result type is stored as it is, and its dependents re-run.
                        apply(barerDest, result, model, formDef);
                        formDef.triggerTriggerables(barerDest);
                    }

                }else if(expr instanceof XPathConditional &&
                             XPathExpression.findFunction(((XPathConditional) expr).getExpr(), new String[] { "autoNumOnDevice","autoNumOnDeviceSaveComplete" })){
                       // autoNumOnDevice: a Hashtable result is keyed by the last name of the
                       // generic reference, so all nodes sharing that name get the same value.
                       // Lookup destinations tied to relevance are filled next. Whatever the
                       // result, setEnabled(false) below removes this triggerable from the trigger
                       // index, so it does not run again until it is enabled.
                       if (result instanceof Hashtable)
                       {
                    	  Hashtable resultTable = (Hashtable)result;
                           
                           model.resolveReference(barerDest);
                           
                           apply(barerDest,resultTable.get(barerDest.genericize().getNameLast()) ,model,formDef);
                           formDef.fillLUDestinationByRelevant(barerDest, model,evalContext);
                           
                           //if autoNum comes from fillLU destination from a trigger-trigger, it will cause loop
                           if(!(this instanceof Condition)) {
	                           formDef.triggerTriggerablesLU(barerDest);
                           }
                        	
                           System.out.println("apply destRef: " + destRef + ", answer:" + (String) resultTable.get(barerDest.genericize().getNameLast()));
                       }
                       
                       //Disable this element in triggerables
                       this.setEnabled(false, formDef);
                       
                       System.out.println("apply setEnabled false " + ((XPathConditional) expr).getExpr());
                       
                } else if(instanceNode.getCalculatePath() != null && (XPathFuncExpr.isYearNumberAsTextFunction(instanceNode.getCalculatePath()) && !instanceNode.bUseCurrentcySymbol && !instanceNode.isPercent() 
                           || XPathFuncExpr.isYearNameFunction(instanceNode.getCalculatePath()))) {
               // Year-as-text and year-name calculations store the String result as a BigDecimal;
               // MathContext precision 0 means no rounding. A non-String or non-numeric result
               // throws, and the caught exception leaves the node unchanged.
               try{
                MathContext mathContext = new MathContext(0, RoundingMode.HALF_EVEN);
                String resStr = (String)result;
            	BigDecimal bs = new BigDecimal(resStr, mathContext);
            	apply(barerDest, bs, model, formDef);
               } catch (Exception ex) {
               }
           }
                     else if(instanceNode.getName().equals("repeat_count")) {
            			 // repeat_count nodes with a non-numeric result are stored only while
            			 // bTriggerRepeatCount is set.
            			 System.out.println(instanceNode.getName() + "result=null , bTriggerRepeatCount:" + formDef.bTriggerRepeatCount);
                		 if(formDef.bTriggerRepeatCount) {
                			 apply(barerDest, result, model, formDef);
                		 }
                	 }
            	else {
            		// The answer is read before storing so the cascade decision below can compare
            		// the old and new values.
            		TreeElement treeElm = model.resolveReference(barerDest);
            	    IAnswerData oldAns = treeElm.getValue();

            		apply(barerDest, result, model, formDef);
            		
            		formDef.fillLUDestinationByRelevant(barerDest, model,evalContext);

            		if(this instanceof Condition) {
                        // no lookup cascade for conditions, to avoid a trigger loop
                   }
            		else {
            			IAnswerData newAns =  treeElm.getValue();
            			// compareAnswerData returns true for two nulls and false when exactly one
            			// side is null. The lookup cascade is therefore skipped only when the node
            			// was empty both before and after. Every other case, including an
            			// unchanged non-null value, runs triggerTriggerablesLU.
            			if(compareAnswerData(oldAns, newAns, false) && oldAns == null) {
            				System.out.println("apply NOT triggerTriggerablesLU(" + barerDest + ") due to same ans:" + (oldAns != null?oldAns.getDisplayText():"null"));
            			}
            			else {
            				System.out.println("apply triggerTriggerablesLU(" + barerDest + ")"); 
        	                formDef.triggerTriggerablesLU(barerDest);
            			}
            		}
            		
            	}  	
            }
        	
        }
        }
        
        for(int k = 0; k < funcAffectedRef.size(); k++)
        {
        	TreeReference ref = (TreeReference) funcAffectedRef.get(k);
        	targets.remove(ref);
        }        
        
    
        // After all targets, an expression that uses fillLUDestination clears the FormDef list
        // mLUDestinationRelevantList.
        IConditionExpr expr1 = this.expr;
        if (expr1 instanceof XPathConditional &&
                XPathExpression.findFunction(((XPathConditional) expr1).getExpr(), new String[]{"fillLUDestination"})) {
            System.out.println("apply mLUDestinationRelevantList clear: " + formDef.mLUDestinationRelevantList.size());

            formDef.mLUDestinationRelevantList.clear();
        }
    }

    /**
     * Fills table-shaped lookup destinations. resArrInstance maps each destination column
     * reference to an array of row values. The arrays are transposed into rows, rows with no value
     * at all are dropped, and the remaining rows are written in order into repeat instances,
     * creating instances when needed. Surplus instances are then deleted from the end, and an
     * optional spare row is added. Any exception is caught and printed, leaving whatever rows were
     * already written.
     */
    private void applyFillLUDestinationTable(TreeReference barerDest, Hashtable<TreeReference, Object> resArrInstance, boolean changedByIf, FormInstance model, FormDef formDef){
        try
        {
    		System.out.println("applyFillLUDestinationTable affectedRef:" + barerDest);
    		
    		model.getTemplatePath(barerDest.getParentRef());
    		
	    	//Navigate through all rows & include empty rows
	    	Enumeration keys = resArrInstance.keys();
	    	Vector nonEmptyValues = new Vector();

	        // barerDestArr and the column index of rowValue both follow the Hashtable's
	        // enumeration order, so column j of every row belongs to barerDestArr[j].
	        TreeReference[] barerDestArr = new TreeReference[resArrInstance.size()];
	    	int count = 0;
	    	IAnswerData rowValue[][] = null;
	    	while(keys.hasMoreElements()){
	    		TreeReference key = (TreeReference)keys.nextElement();
	    		barerDestArr[count] = key;
	    		Object obj = resArrInstance.get(key);
	    		IAnswerData[] iADArr = (IAnswerData[])obj;//value table
	    		// The row count comes from the first column's array. No other column's array may
	    		// be longer, and shorter ones leave nulls. For example, A = [a1, a2, a3] and B =
	    		// [b1, null, null] give the rows {a1, b1}, {a2, null} and {a3, null}.
	    		if(rowValue == null){
	    			rowValue = new IAnswerData[iADArr.length][resArrInstance.size()];
	    		}
	    		for(int i = 0; i < iADArr.length; i++){
	    			rowValue[i][count] = iADArr[i];
	    		}
	    		count++;//column index
	    	}
	    	//Collect the rows that contain data
	    	for(int i = 0; i < rowValue.length; i++){//row: rowIdx
	    		IAnswerData iAD[] = rowValue[i];
	    		
	    		// A row is kept when at least one column holds a non-null value. A row of only
	    		// nulls is dropped, so gaps in the lookup data close up.
	    		boolean bDataBindingFound = false;
	        	String dataRowTmp = "";
	    		for(int j = 0; j < resArrInstance.size(); j++){//col: colIdx
	    			if(iAD[j] != null){
	    				dataRowTmp += iAD[j].getDisplayText() + "|";
	    				bDataBindingFound = true;
	    			}
	    			
	    		}
	    		
	    		if(bDataBindingFound){
	    			nonEmptyValues.add(iAD);
	    			System.out.println("applyFillLUDestinationTable notEmptyRows add: " + dataRowTmp);
	    		}
	    		
	    	}
	      
	    	//Update value to dest with the repeat index
	    	Hashtable dstRefs = new Hashtable();
	    	// dstRefs maps each generic repeat reference to the FormIndex where its next new
	    	// instance would go. It is looked up once per repeat and refreshed after each
	    	// creation.
	    	for(int i = 0; i < nonEmptyValues.size(); i++){
	    		IAnswerData[] iAD = (IAnswerData[])nonEmptyValues.get(i);
	    		Vector vt = null;
	    		
	    		String dataRowTmp = "";
	    		for(int j = 0; j < resArrInstance.size(); j++){
	    			TreeReference ref1 = barerDestArr[j];//from source
	    			
	    			TreeReference testRef = barerDestArr[j].getParentRef().genericize();
	    			
	    			TreeElement parentNode1 = model.getTemplatePath(testRef);//dest

	                System.out.println("applyFillLUDestinationTable applyRef: " + ref1 + ", parent ref:" + (parentNode1 != null? 
	    					(parentNode1.getRef() + ", repeatable:" + parentNode1.repeatable + ", dataType:" + parentNode1.dataType) : 
	    			    		"null"));
	              
	    			// Under a repeatable parent, kept row i goes to the i-th instance of the
	    			// column. When i is past the last instance, a new instance is created at the
	    			// stored index and the expansion is re-read so vt.get(i) exists. The listener
	    			// gets event 18 for repeats that are not table types.
	    			if(parentNode1.repeatable){
	    				FormIndex aNI = (FormIndex) dstRefs.get(testRef);//new index
	    	    		if(aNI == null){
	    	    			aNI = getAddNewFormIndex(testRef, model);//get & set new index
	    	    			dstRefs.put(testRef, aNI);
	    	    		}
	    	    		
	    	    		dataRowTmp += iAD[j] != null? (iAD[j].getDisplayText() + "|") : "";
	    	    		vt = model.expandReference(barerDestArr[j]);
	    	    		
	    				// add a new row if it is out of the table
	    	    		if(i >= vt.size()){							
	    	    			TreeReference extraRef = aNI.getReference();
	    	    			System.out.println("applyFillLUDestinationTable createNewRepeatN: " + extraRef);

	    	    			model.getRoot().model.getForm().createNewRepeatN(aNI);

	    	    			if (parentNode1.dataType != Constants.DATATYPE_TABLE) {
	    	    				formDef.formElmStateListener.formElementStateChanged(parentNode1, 18, null);	
							}			    	    			
	                    	
	    	    			//update new index
	    	    			dstRefs.put(testRef, getAddNewFormIndex(testRef, model));
	    	    			//update new vector elements
	    	    			vt = model.expandReference(barerDestArr[j]);
	    	    		}
	    	    			
	    	    		ref1 = (TreeReference) vt.get(i);
	    			}else if(i > 0){
	    				// Under a non-repeatable parent, only the first kept row is written; later
	    				// rows are skipped for that column.
	    				System.out.println("applyFillLUDestinationTable continue due to repeatable == false && rowIdx > 0 , ref:" + barerDestArr[j]);
	    				continue;
	    			}
	    			
	    			TreeElement dest = model.resolveReference(ref1);
				
	    			if(dest != null) {
	    				// Values that compareAnswerData finds equal are not stored again, so
	    				// unchanged cells start no cascade. A changed cell re-runs the
	    				// triggerables of the generic column reference.
	    				if (!compareAnswerData(dest.getValue(), iAD[j], false)) {
	    					System.out.println("applyFillLUDestinationTable applyRef: " + ref1 + ", value:" + (iAD[j] != null? iAD[j].getDisplayText() : ""));
	            		apply(ref1, iAD[j], model, formDef);
	            		formDef.triggerTriggerables(barerDestArr[j]);
	            	}
				else {
					System.out.println("applyFillLUDestinationTable not apply due to not changed applyRef: " + ref1 
										   + ", old value:" + dest.getValue() + ", new value:" + (iAD[j] != null? iAD[j].getDisplayText() : ""));
	            	}

	    		}
	    	}
	    	
	    	System.out.println("applyFillLUDestinationTable val: " + dataRowTmp);
	    }

	    	// Removes surplus instances. Starting at the instance just before each repeat's
	    	// add-new position, it deletes one instance per extra row and steps back each time.
	    	// For example, five instances and three kept rows lose two instances from the end. The
	    	// instance counts are taken before the spare row is added.
	    	FormEntryController controller = new FormEntryController(model.getRoot().model);

		    Enumeration dstKeys = dstRefs.keys();
		    while(dstKeys.hasMoreElements()){
		    	TreeReference key = (TreeReference)dstKeys.nextElement();
		    	FormIndex newIdx = (FormIndex) dstRefs.get(key);//new index
		    	newIdx = model.getRoot().model.getForm().decrementIndex(newIdx);
		    	Vector expandV = model.expandReference(key);
		    	if(expandV.size() - nonEmptyValues.size() > 0)
		    		System.out.println("applyFillLUDestinationTable need for delete: " + newIdx.getReference() + ", " + (expandV.size() - nonEmptyValues.size()));
		    	for(int j = 0; j < expandV.size() - nonEmptyValues.size(); j++){
		    		// delete extra rows
	    			System.out.println("applyFillLUDestinationTable deleteRepeat: " + newIdx.getReference());
	    			newIdx = controller.deleteRepeat(newIdx);
	    			newIdx = model.getRoot().model.getForm().decrementIndex(newIdx);
	    		}

		    	// Add an extra row by default if in the setting
	    		TreeElement repeatableParent = model.getTemplatePath(key);
		    	// A repeat whose template allows auto-adding gets one empty instance after the
		    	// filled rows.
		    	if(repeatableParent.isAutoAddNewRow())
		    	{
		    		FormIndex newIndex = getAddNewFormIndex(key, model);
                    System.out.println("applyFillLUDestinationTable createNewRepeatN spare row: " + newIndex.getReference());
	    			model.getRoot().model.getForm().createNewRepeatN(newIndex);
		    	}
			// The listener gets event 18 when rows were removed, except for table data types.
			if (expandV.size() > nonEmptyValues.size() && repeatableParent.dataType != Constants.DATATYPE_TABLE) {
				formDef.formElmStateListener.formElementStateChanged(repeatableParent, 18, null);
			}
		    }    
	    	 	
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    /**
     * Finds the FormIndex of the "add new" prompt for the repeat matching affectedRef, walking
     * forward from the start of the form. Returns null when the walk leaves the form without
     * reaching that prompt, or when an exception, OutOfMemoryError or StackOverflowError is
     * caught.
     */
    public FormIndex getAddNewFormIndex(final TreeReference affectedRef, FormInstance model){
    	FormIndex formIndex = null;
    	try{
	    	FormDef.IncrementCondition incrementCondition = new FormDef.IncrementCondition() {
	    		@Override
	    		public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef formDef) {
	    			int currentLevel = indexes.size() - 1;

	    			// The condition passes only at a repeat group level whose instance reference
	    			// does not yet exist in the instance and whose generic form equals
	    			// affectedRef's. That is the spot where the next instance would be created.
	    			if( (currentLevel == -1 || (elements.elementAt(currentLevel) instanceof GroupDef))
	    			    && currentLevel >= 0 && ((GroupDef)elements.elementAt(currentLevel)).getRepeat()) {
	    				TreeReference ref = formDef.getChildInstanceRef(elements, multiplicities);
	    				TreeElement dataElement = formDef.getInstance().resolveReference(ref);
	    				if(dataElement == null && ref.genericize().equals(affectedRef.genericize())){
	    					return true;
	    				}
	    			}
	    			return false;
	    			}
	    		};
	    		FormIndex currentIndex = FormIndex.createBeginningOfFormIndex();

	    		// Each step jumps to the next index that satisfies the condition. The loop stops
	    		// at the first index whose event is a new-repeat prompt, or when the index leaves
	    		// the form.
	    		do {
	    		    currentIndex = model.getRoot().model.getForm().incrementIndexByCondition(currentIndex, incrementCondition);
	    		    // 2: repeat event
	    		    if(model.getRoot().model.getEvent(currentIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT){
	    		    	formIndex = currentIndex;
	    		    	break;
	    		    }
	    		} while (currentIndex.isInForm());
	    	}
		catch (OutOfMemoryError oome)
		{
			System.out.println("getAddNewFormIndex OutOfMemoryError");
		}
		catch (StackOverflowError soe)
		{
			soe.printStackTrace();
			System.out.println("getAddNewFormIndex StackOverflowError");
		}
    	catch(Exception e){
    		e.printStackTrace();
    	}
        if(formIndex != null)
        {
        	System.out.println("getAddNewFormIndex ret: " + (formIndex != null? (formIndex.getReference() + ", canCreateModelIfNecessary:" + model.getRoot().model.canCreateModelIfNecessary(formIndex)) : "null"));
        }
		return formIndex;
    }
    
    /**
     * Sets placeholder attributes for receivedText. placeHolderName lists paths separated by "|",
     * and each path is bound to the evaluation context. A path whose node exists with a null or
     * non-empty value is removed; removal matches the path followed by a pipe, so "a|b|" with a
     * filled and b holding "" becomes "b|". A non-empty remainder is written as placeHolderName,
     * and the result, which must be a String, is written as Base64 without line breaks in
     * placeHolderText.
     */
    protected void setPlaceHolderName(TreeElement destElement, Object result, FormInstance model, TreeReference evalContextRef)
    {
    	String values = placeHolderName;
        if (values == null || values.equals("")) return;
        
    	String [] valuesList = values.split("\\|");
    	
    	for (String value : valuesList)
    	{
    		if (value.equals("")) continue;
    		TreeReference reference = XPathReference.getPathExpr(value).getReference().contextualize(evalContextRef);//used for referent within the same group
			TreeElement element = model.resolveReference(reference);
			if (element!=null){
				Object obj = XPathPathExpr.getRefValue(model, reference);
				if(obj == null || !"".equals(obj.toString())){
					values = values.replace(value+"|", "");
				}
			}
    	}
    	
    	if(values!=null && !"".equals(values)){
    		System.out.println("setPlaceHolderName ref:" + destElement.getRef() + ", placeHolderNameCopy:" + values);
            destElement.setAttribute("", "placeHolderName",values);
            
            destElement.setAttribute("", "placeHolderText",Base64.encodeToString(((String)result).getBytes(), Base64.DEFAULT).replace("\n", ""));
    	}
    }
    
    private boolean isInterFormPODFilled(Vector srcAutoIDRef, Vector destAutoIDRef, FormInstance model){
    	
    	int numberFilled = 0;
    	boolean IsSubmittedOrDeliveredSuccessfully = false;
    	
    	System.out.println("isInterFormPODFilled src size:" + (destAutoIDRef.size()));
    	int numColStatus = -1;
    	int statusSrc = -1;
    	
    	
    	for(int i = 0; i < srcAutoIDRef.size(); i++){
    		TreeReference refContextual = (TreeReference)srcAutoIDRef.get(i);
    		TreeElement srcParentElement = model.resolveReference(refContextual);
    		if(numColStatus == -1){
				for(int k = 0; k < srcParentElement.getNumChildren(); k++){
	    			if(srcParentElement.getChildAt(k).getName().contains("__Status")){
	    				numColStatus = k;
	    				break;
	    			}
	    		}
    		}
    		if(numColStatus != -1){
				
	    		statusSrc = numColStatus;
	    		
	    		TreeElement statusSrcElm = srcParentElement.getChildAt(statusSrc);
	    		
	    		if(statusSrcElm.getValue() != null){
	    			int status = Integer.parseInt(statusSrcElm.getValue().getValue().toString());
	    			if(status != 256){
		    			numberFilled++;
		    			System.out.println("isInterFormPODFilled:" + status + " at: " + refContextual);
		    		}
	    		}
    		}else{
    			System.out.println("isInterFormPODFilled there is not Status column");
    		}
    	}
    	
    	if(numberFilled == destAutoIDRef.size())
    		IsSubmittedOrDeliveredSuccessfully = true;
    	
    	System.out.println("isInterFormPODFilled " + IsSubmittedOrDeliveredSuccessfully);
    	return IsSubmittedOrDeliveredSuccessfully;
    }
    
    private void printInterFormPOD(TreeReference affectedRef, Object result, FormInstance model, 
    		                             Hashtable<String, Integer> poIdxs, Hashtable<String, Integer> ansNddTable){
    	Vector dests = model.expandReference(affectedRef.genericize());
    	String processMsg = "printInterFormPOD, affectedRef: " + affectedRef.genericize() + ", affectedRef size:" + (dests instanceof Vector ? dests.size() : dests) + ", result:" + (result instanceof Vector ? ((Vector)result).size() : result);
    	
    	if(result instanceof Vector){
    		Vector selected = (Vector)result;
    		
    		if(selected.size() > 0){
    			for(int rIdx = 0; rIdx < selected.size(); rIdx++){
    				TreeElement selectedRef = (TreeElement) selected.get(rIdx);
    				processMsg += "\nprintInterFormPOD src autoID:" + getPODColumnDisplayText(selectedRef, poIdxs, "__AutoID") + 
					", status: " + PODWidget.printStatus(getPODColumnDisplayText(selectedRef, poIdxs, "__Status"));
    			}
    		}
    	}
    	
    	String colPrefix = affectedRef.getNameLast();
    	for(int i = 0; i < dests.size(); i++){
    		TreeReference refContextual = (TreeReference)dests.elementAt(i);
    		TreeElement destParentElement = model.resolveReference(refContextual);//TreeElement - dest
    		
    		processMsg += "\nprintInterFormPOD dest autoID:" + getPODColumnDisplayText(destParentElement, ansNddTable, colPrefix + "__AutoID") +
			", status: " + PODWidget.printStatus(getPODColumnDisplayText(destParentElement, ansNddTable, colPrefix + "__Status")) + ", relevant: " + destParentElement.isRelevant();
    	}
    	Log.i("", processMsg + "\nprintInterFormPOD END");
    }
    
    /**
     * After inter-form filling, hides destination rows that no selected source row accounts for.
     * Each destination instance's AutoID is compared with every source row's AutoID. When none
     * matches and the destination status has neither bit 256 nor bit 512 set, a non-empty status
     * makes the row non-relevant: "1" is hidden, while "" or "256" stays visible. ansNddTable must
     * already hold this target's Status and AutoID indexes.
     */
    private void undoDeliverInterFormPOD(TreeReference affectedRef, Object result, FormInstance model, 
											Hashtable<String, Integer> poIdxs, Hashtable<String, Integer> ansNddTable){
    	Vector dests = model.expandReference(affectedRef.genericize());
    	
    	String processMsg = "undoDeliverInterFormPOD, affectedRef: " + affectedRef.genericize() + ", affectedRef size:" + (dests instanceof Vector ? dests.size() : dests) + ", result:" + (result instanceof Vector ? ((Vector)result).size() : result);
    	
    	if(result instanceof Vector){
    		Vector selected = (Vector)result;    		
    		if(selected.size() > 0){
    			for(int rIdx = 0; rIdx < selected.size(); rIdx++){
    				TreeElement selectedRef = (TreeElement) selected.get(rIdx);    				
    				processMsg += "\nundoDeliverInterFormPOD src autoID:" + getPODColumnDisplayText(selectedRef, poIdxs, "__AutoID") + 
					", status: " + PODWidget.printStatus(getPODColumnDisplayText(selectedRef, poIdxs, "__Status"));
    			}
    		}
    	}
    	
    	String colPrefix = affectedRef.getNameLast();
    	for(int i = 0; i < dests.size(); i++){
    		TreeReference refContextual = (TreeReference)dests.elementAt(i);
    		TreeElement destParentElement = model.resolveReference(refContextual);//TreeElement - dest
    		boolean bFound = false;
    		String cs = "";
    		String statusDest = getPODColumnDisplayText(destParentElement, ansNddTable, colPrefix + "__Status");
    		String destAutoID = getPODColumnDisplayText(destParentElement, ansNddTable, colPrefix + "__AutoID");
    		if(result instanceof Vector){
        		Vector selected = (Vector)result;	
        		if(selected.size() > 0){
        			for(Iterator iterator = selected.iterator(); iterator.hasNext();) {
        				TreeElement selectedRef = (TreeElement)iterator.next();//src        				
        				String srcAutoID = getPODColumnDisplayText(selectedRef, poIdxs, "__AutoID");
        				
        				if(destAutoID.equals(srcAutoID)){
        					bFound = true;
        					break;
        				}
        			}
        		}    			
    		}
    		if(!bFound && !hasPODStatus(statusDest, 512) && 
    				          !hasPODStatus(statusDest, 256)){
    			destParentElement.getChildAt(ansNddTable.get(colPrefix + "__Status").intValue());
    			destParentElement.getChildAt(ansNddTable.get(colPrefix + "__AutoID").intValue());
    			
    			if(!"".equals(statusDest) && !hasPODStatus(statusDest, 512)){
    				destParentElement.setRelevant(false);
    				cs = "change relevant";
    			}
    		}
    		processMsg += "\nundoDeliverInterFormPOD dest autoID:" + destAutoID + 
			", status: " + PODWidget.printStatus(statusDest) + ", bFound:" + bFound + ", case:" + cs;
    	}    	
    	Log.i("", processMsg + "\nundoDeliverInterFormPOD END");
    }
    
    /**
     * Bit test on a decimal status string: true when every bit of destStatus is set. For example,
     * "768" against 256 or 512 is true, "1" against 256 is false, and "" is false. Other
     * non-numeric text throws NumberFormatException.
     */
    private boolean hasPODStatus(String status, int destStatus){
    	if(!(status instanceof String) || "".equals(status)) return false;
    	
    	int sourceStatus = Integer.parseInt(status);
		return (sourceStatus & destStatus) == destStatus;
    }
    
    
    /**
     * Returns the display text of the child at the index stored under colName, or "" when that
     * child has no value. colName must be present in the table.
     */
    private String getPODColumnDisplayText(TreeElement srcContextualPOD, Hashtable<String, Integer> poIdxs, String colName){
    	TreeElement srcTreeElt = srcContextualPOD.getChildAt(poIdxs.get(colName).intValue());
    	return srcTreeElt.getValue() != null?srcTreeElt.getValue().getDisplayText(): "";
    }
    
    /**
     * Builds the column indexes without copying data. Source suffixes come from the children of
     * the first selected row, and only while poIdxs is empty. Prefixed destination suffixes come
     * from instance children, scanned until the prefixed AutoID index is known. Matching is by
     * substring of the child name, and when several children match the same suffix, the last one
     * wins.
     */
    private void collectPODColumnIndex(TreeReference affectedRef, Object result, FormInstance model, 
			Hashtable<String, Integer> poIdxs, Hashtable<String, Integer> ansNddTable){
    	String colPrefix = affectedRef.getNameLast();
    	
    	Vector dests = model.expandReference(affectedRef.genericize());
    	if(result instanceof Vector){
    		Vector selected = (Vector)result;
    		
    		if(selected.size() > 0){
    			TreeElement selectedRef = (TreeElement) selected.get(0);
    			if(poIdxs.size() == 0){
					//Seek: RowStatus, RowID, AutoID, Actual, Comment
					for(int k = 0; k < selectedRef.getNumChildren(); k++){
		    			TreeElement srcTreeElt = selectedRef.getChildAt(k);
		    			final String srcColName = srcTreeElt.getName();
		    				if(srcColName.contains("__AutoID")){
		    					poIdxs.put("__AutoID", k);
		    				}
		    				else if(srcColName.contains("__Status")){
		    					poIdxs.put("__Status", k);
		    				}
		    				else if(srcColName.contains("__ID")){
		    					poIdxs.put("__ID", k);
		    				}
		    				else if(srcColName.contains("__Actual")){
		    					poIdxs.put("__Actual", k);
		    				}
		    				else if(srcColName.contains("__Comment")){
		    					poIdxs.put("__Comment", k);
		    				}
		    				else if(srcColName.contains("__Qty")){
		    					poIdxs.put("__Qty", k);
		    				}
		    		}
				}
			}
    	}    		
    	
		for(int i = 0; i < dests.size(); i++){
    		TreeReference refContextual = (TreeReference)dests.elementAt(i);
    		TreeElement destParentElmtPOD = model.resolveReference(refContextual);
			if(ansNddTable.get(colPrefix + "__AutoID") == null){
				for(int j = 0; j < destParentElmtPOD.getNumChildren(); j++){
					TreeElement treeElt = destParentElmtPOD.getChildAt(j);
					final String destColName = treeElt.getName();

					if(destColName.contains("__AutoID")){
						ansNddTable.put(colPrefix + "__AutoID", j);
					}
					else if(destColName.contains("__Status")){
						ansNddTable.put(colPrefix + "__Status", j);
					}
					else if(destColName.contains("__ID")){
						ansNddTable.put(colPrefix + "__ID", j);
					}
					else if(destColName.contains("__Actual")){
						ansNddTable.put(colPrefix + "__Actual", j);
					}
					else if(destColName.contains("__Comment")){
						ansNddTable.put(colPrefix + "__Comment", j);
					}
					else if(destColName.contains("__Qty")){
						ansNddTable.put(colPrefix + "__Qty", j);
					}
				}
			}
		}
    }
    
    /**
     * Matches selected source rows to destination instances by AutoID, in two phases that each run
     * once per call and target name. Phase one updates each destination whose status is exactly
     * 256 and whose AutoID matches a source row: its status becomes 1 and the source's data is
     * copied. Phase two counts the source rows that still need a destination and appends new
     * instances for those with no AutoID match. The counts are stored under the target name plus
     * "256" and "128", which also mark each phase as done.
     */
    private void applyInterFormPOD(TreeReference affectedRef, Object result, FormInstance model, 
    		                             Hashtable<String, Integer> poIdxs, Hashtable<String, Integer> ansNddTable, FormDef formDef){
        
        String colPrefix = affectedRef.getNameLast();        
    	System.out.println("applyInterFormPOD, affectedRef: " + affectedRef.genericize() + 
    			", hashDest [in manifest]: " + ansNddTable.get(colPrefix + "256") + 
    			", [not in manifest]: " + ansNddTable.get(colPrefix + "128") + 
    			", result:" + (result instanceof Vector ? ((Vector)result).size() : result));
    	
    	if(result instanceof Vector){
    		Vector selected = (Vector)result;    		
    		if(selected.size() > 0){
    			Vector dests = model.expandReference(affectedRef.genericize());
    			Vector selectedSaved = new Vector();
    			TreeElement selectedRef = (TreeElement) selected.get(0);
    			
    			if(ansNddTable.get(colPrefix + "256") == null){
    				if(poIdxs.size() == 0){
    					//Seek: RowStatus, RowID, AutoID, Actual, Comment
    					for(int k = 0; k < selectedRef.getNumChildren(); k++){
			    			TreeElement srcTreeElt = selectedRef.getChildAt(k);
			    			final String srcColName = srcTreeElt.getName();
			    				if(srcColName.contains("__AutoID")){
			    					poIdxs.put("__AutoID", k);
			    				}
			    				else if(srcColName.contains("__Status")){
			    					poIdxs.put("__Status", k);
			    				}
			    				else if(srcColName.contains("__ID")){
			    					poIdxs.put("__ID", k);
			    				}
			    				else if(srcColName.contains("__Actual")){
			    					poIdxs.put("__Actual", k);
			    				}
			    				else if(srcColName.contains("__Comment")){
			    					poIdxs.put("__Comment", k);
			    				}
			    				else if(srcColName.contains("__Qty")){
			    					poIdxs.put("__Qty", k);
			    				}
			    		}
	    			}
	    			// hasAct counts the destinations updated in this phase. Only the first source
	    			// row with an equal AutoID is examined per destination, because both outcomes
	    			// end with break.
	    			int hasAct = 0;
	    			for(int j = 0; j < dests.size(); j++){	    				
	    				
	    	    		TreeElement destContextual = model.resolveReference((TreeReference) dests.elementAt(j));
	    	    		if(ansNddTable.get(colPrefix + "__AutoID") == null){
	    	    			for(int k = 0; k < destContextual.getNumChildren(); k++){
		    	    			TreeElement treeElt = destContextual.getChildAt(k);
		    	    			final String destColName = treeElt.getName();		    	    			

		    	    			if(destColName.contains("__AutoID")){
		    	    				ansNddTable.put(colPrefix + "__AutoID", k);
		    	    			}
		    	    			else if(destColName.contains("__Status")){
		    	    				ansNddTable.put(colPrefix + "__Status", k);
		    	    			}
		    	    			else if(destColName.contains("__ID")){
		    	    				ansNddTable.put(colPrefix + "__ID", k);
		    	    			}
		    	    			else if(destColName.contains("__Actual")){
		    	    				ansNddTable.put(colPrefix + "__Actual", k);
		    	    			}
		    	    			else if(destColName.contains("__Comment")){
		    	    				ansNddTable.put(colPrefix + "__Comment", k);
		    	    			}
		    	    			else if(destColName.contains("__Qty")){
		    	    				ansNddTable.put(colPrefix + "__Qty", k);
		    	    			}
		    	    		}
	    	    		}
	    	    		
	    	    		TreeElement destAutoIdElm = destContextual.getChildAt(ansNddTable.get(colPrefix + "__AutoID").intValue());    	    		
	    	    		
	    	    		for(Iterator iterator = selected.iterator(); iterator.hasNext();) {
	    	    			TreeElement selectedElmtRef = (TreeElement)iterator.next();
	    	    			
	    	    			TreeElement srcAutoIdElm = selectedElmtRef.getChildAt(poIdxs.get("__AutoID").intValue());
	    	    			
	    	    			if(destAutoIdElm.getValue() != null && destAutoIdElm.getValue().getDisplayText().equals(srcAutoIdElm.getValue().getDisplayText())){
		    	    			
			    	    			TreeElement destStatusElm = destContextual.getChildAt(ansNddTable.get(colPrefix + "__Status").intValue());
			    	    			
			    	    			if(destStatusElm.getValue() != null){
			    	    				int sourceStatus = Integer.parseInt(destStatusElm.getValue().getDisplayText());
				    	    			// Only a status of exactly 256 is replaced. Any other
				    	    			// value, including one with extra bits set, is left as it
				    	    			// is and only logged.
				    	    			if(sourceStatus == 256){
				    	    				destStatusElm.setValue(new LongData(1L));
				    	    				copyBasicData(selectedElmtRef, destContextual, colPrefix, poIdxs, ansNddTable, formDef);
				    	    				hasAct++;
				    	    				selectedSaved.addElement(selectedElmtRef);
				    	    				System.out.println("applyInterFormPOD set STATUS_NOT_DELIVERED:" + destStatusElm.getRef());
				    	    				break;
			    						}
				    	    			System.out.println("applyInterFormPOD NOT SET:" + destStatusElm.getRef() + ", current: " + sourceStatus);
			    	    			}
			    	    			break;
	    	    			}
	    	    		}	            		
	    	    	}
	    			ansNddTable.put(colPrefix + "256", hasAct);       			
    			}
    			
	    		if(ansNddTable.get(colPrefix + "128") == null){
	    			Vector inManfestList = new Vector();
	    			int countSrc = 0;
	    			int countDest = 0;
	    			for(Iterator iterator = selected.iterator(); iterator.hasNext();) {
    	    			TreeElement selectedElmtRef = (TreeElement)iterator.next();//src
    	    			
    	    			TreeElement destStatusElm = selectedElmtRef.getChildAt(poIdxs.get("__Status").intValue());
    	    			if(destStatusElm.getValue() != null){
    	    				int sourceStatus = Integer.parseInt(destStatusElm.getValue().getValue().toString());
    	    				// Source rows with a non-null status are considered when they were not
    	    				// matched in phase one or have bit 128 set. countSrc counts them, and
    	    				// countDest counts those whose AutoID already appears in some
    	    				// destination; those rows are recorded in inManfestList.
    	    				if(!selectedSaved.contains(selectedElmtRef) || (sourceStatus & 128) == 128){
    	    					countSrc++;
    	    					TreeElement srcAutoIdElm = selectedElmtRef.getChildAt(poIdxs.get("__AutoID").intValue());
    	    					for(Iterator iterator1 = dests.iterator(); iterator1.hasNext();) {
        	    	    			TreeElement destContextual1 = model.resolveReference((TreeReference)iterator1.next());
        	    	    			TreeElement destAutoIdElm = destContextual1.getChildAt(ansNddTable.get(colPrefix + "__AutoID").intValue());
        	    	    			if(destAutoIdElm.getValue() != null && destAutoIdElm.getValue().getDisplayText().equals(srcAutoIdElm.getValue().getDisplayText())){
        	    	    				countDest++;
        	    	    				inManfestList.addElement(selectedElmtRef);
        	    	    				break;
        	    	    			}
    	    					}
    	    				}
    	    			}
	    			}
	    			
	    			System.out.println("applyInterFormPOD [not in manifest]" + colPrefix + ", countSrc: " + countSrc + ", countDest: " + countDest + ", inManfestList: " + inManfestList.size());
	    			
	    			
	    			// The difference, the number of rows with no destination yet, is stored under
	    			// the "128" key; 5 considered and 3 found gives 2.
	    			ansNddTable.put(colPrefix + "128", countSrc - countDest);
	    			int timeNew = 1;
	    			if(countSrc > countDest){
	    				TreeElement parentNode = model.getTemplatePath(affectedRef);
	    				
	    	    		for(Iterator iterator = selected.iterator(); iterator.hasNext();) {
	    	    			TreeElement selectedElmtRef = (TreeElement)iterator.next();//src
	    	    			// rows that already exist in the destination are skipped
	    	    			if(inManfestList.contains(selectedElmtRef)){
	    	    				System.out.println("applyInterFormPOD CONTINUE due to existed dest:" + selectedElmtRef.getRef());
	    	    				continue;
	    	    			}
	    	    			
	    	    			TreeElement destStatusElm = selectedElmtRef.getChildAt(poIdxs.get("__Status").intValue());
	    	    			if(destStatusElm.getValue() != null){
	    	    				int sourceStatus = Integer.parseInt(destStatusElm.getValue().getValue().toString());
	    	    				if(!selectedSaved.contains(selectedElmtRef) || (sourceStatus & 128) == 128){
	    	    					TreeReference ref = affectedRef.clone();
	    	    					// New instances are numbered after the existing ones. With
	    	    					// three destination instances, the first new row gets
	    	    					// multiplicity 3 and the next gets 4, because timeNew starts
	    	    					// at 1 and rises after each copy.
	    	    					ref.setMultiplicity(ref.size()-1, dests.size() + timeNew -1);
	    	    					try {
										// copyNode builds the instance from the template node.
										// When the Status index is known, it is set to 1 before
										// the basic data are copied. An InvalidReferenceException
										// skips that row, and timeNew is not advanced.
										TreeElement createdElmt = model.copyNode(parentNode, ref);									
		    	    					if(ansNddTable.get(colPrefix + "__Status") != null){
		    	    						TreeElement createdDest = createdElmt.getChildAt(ansNddTable.get(colPrefix + "__Status").intValue());
		    	    						createdDest.setValue(new LongData(1L));
		    	    					}
		    	    					copyBasicData(selectedElmtRef, createdElmt, colPrefix, poIdxs, ansNddTable, formDef);
		    	    					timeNew++;
		    	    					System.out.println("applyInterFormPOD STATUS_NOT_IN_MANIFEST: -->" + createdElmt.getRef());
	    							}
	    	    					catch (InvalidReferenceException e) {
										e.printStackTrace();
	    							}
	    	    				}
	    	    			}
	    	    		}
	    			}	    			
	    		}
    		}
		}
    }

    /**
     * Copies one source row into one destination row in two passes. First, the fixed suffix
     * columns in assumedMatches are copied wherever both index tables know the column and the
     * source value is non-null. Then each other source child is matched to a destination child by
     * the localized caption of its question. The first destination child with the same caption
     * that is not yet written and is not an __Actual or __Status column gets the value. Source
     * children with no question or an empty caption are skipped.
     */
    private void copyBasicData(TreeElement srcElmt, TreeElement destElmt, String colPrefix, Hashtable<String, Integer> poIdxs, Hashtable<String, Integer> ansNddTable, FormDef formDef){
    	
    	String[] assumedMatches = new String[]{"__Qty", "__AutoID", "__ID", "__Comment", "__Rejected", "__Damaged"};
    	List copiedDestElm = new ArrayList();
    	for(int idx = 0; idx < assumedMatches.length; idx++){    		
	    	final String matchCaption = assumedMatches[idx];
	    	if(poIdxs.get(matchCaption) == null || ansNddTable.get(colPrefix + matchCaption) == null) continue;
	    	
	    	int srcIdx = poIdxs.get(matchCaption).intValue();
	    	int destIdx = ansNddTable.get(colPrefix + matchCaption).intValue();
	    	
			TreeElement srcBasicElmt = srcElmt.getChildAt(srcIdx);//src
			TreeElement destBasicElmt = destElmt.getChildAt(destIdx);//dest
			
			if(srcBasicElmt.getValue() != null){
				System.out.println("copyBasicData " + matchCaption + ":" + srcBasicElmt.getValue().getDisplayText());
				destBasicElmt.setValue(srcBasicElmt.getValue());
				copiedDestElm.add(destBasicElmt);
			}
    	}
    	
    	// copy the remaining children whose question captions match
    	for(int i = 0; i < srcElmt.getNumChildren(); i++){
    		TreeElement srcTreeElmChild = srcElmt.getChildAt(i);
    		
    		QuestionDef srcQuestion = FormDef.findQuestionByRef(
					srcTreeElmChild.getRef().genericize(), formDef);
								
			String srcChildCaption = srcQuestion != null?formDef.getLocalizer().getLocalizedText(srcQuestion.getTextID()):"";
			System.out.println("copyBasicData src child: " + srcTreeElmChild.getName() + ", caption src: " + srcChildCaption);
			
			if(srcChildCaption != null && !"".equals(srcChildCaption)){
				
			
	    		for(int j = 0; j < destElmt.getNumChildren(); j++){
	    			
	    			TreeElement destTreeElmChild = destElmt.getChildAt(j);
	    			
	    			QuestionDef destQuestion = FormDef.findQuestionByRef(
							destTreeElmChild.getRef().genericize(), formDef);								
					String destChildCaption = destQuestion != null?formDef.getLocalizer().getLocalizedText(destQuestion.getTextID()):"";
					
					if(!copiedDestElm.contains(destTreeElmChild) && !destTreeElmChild.getName().contains("__Actual") && 
							            !destTreeElmChild.getName().contains("__Status")){
			        	if(srcChildCaption.equals(destChildCaption)){   
				        	if(srcTreeElmChild.getValue() != null){
				        		System.out.println("copyBasicData MATCH dest child: " + destTreeElmChild.getName() + ", caption dest: " + destChildCaption + ", value: " + srcTreeElmChild.getValue().getDisplayText());
				        		
				        		destTreeElmChild.setValue(srcTreeElmChild.getValue());
				        		copiedDestElm.add(destTreeElmChild);
				        		
				        		break;
				        	}
			        	}
			        }
				}
	    	}
    	}
    }

    /**
     * Adds a target unless an equal reference is already present, so targets holds no duplicates.
     */
    public void addTarget(TreeReference target) {
        if(targets.indexOf(target) == -1) {
            targets.addElement(target);
        }
    }

    /**
     * Returns the refs that can be modified by this triggerable
     */
    public Vector getTargets() {
        // Returns the live Vector, not a copy, so a caller's changes change this triggerable's
        // targets.
        return targets;
    }
    
    /**
     * Returns the refs that are observed in the condition
     */
    public Vector getTriggers () {
        // Anchors each trigger reference of the expression to contextRef, giving the references
        // used as keys in the FormDef index tables. A new Vector is built on every call.
        Vector triggers = expr.getTriggers();
        Vector retTriggers = new Vector();
        
        for(int i = 0 ; i < triggers.size(); ++i) {
            retTriggers.addElement(((TreeReference)triggers.elementAt(i)).anchor(this.contextRef));
        }
        
        return retTriggers;
    }

    /**
     * Default implementation to allow two triggers to be compared.
     */
    public boolean equals(Object o) {
        // Two triggerables are equal when their expressions are equal and each anchored trigger of
        // one appears among the other's, checked in both directions. Order and repeats are
        // ignored, so the trigger lists [a, b] and [b, a, a] match. Targets, subclass and the
        // enabled flag are not compared. This equality also drives the contains and removeElement
        // calls in setEnabled.
        if(o instanceof Triggerable) {
            Triggerable that = (Triggerable)o;
            if(this == that) {
                return true;
            }

            if(this.expr.equals(that.expr)) {
                Vector triggers = this.getTriggers();
                Vector thatTriggers = that.getTriggers();

                for(int i = 0; i < 2; ++i) {
                    Vector evalTriggers = (i == 0 ? triggers : thatTriggers);
                    Vector otherTriggers = (i == 0 ? thatTriggers : triggers);

                    for(int j = 0; j < evalTriggers.size(); ++j) {
                        if(otherTriggers.indexOf(evalTriggers.elementAt(j)) == -1) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * abstract class to evaluate method and return result, which can be of any
     * datatype
     */
    protected abstract Object eval(FormInstance model,
            EvaluationContext evalContext);

    /**
     * abstract class for performing action to the DataModelTree at target node.
     */
    protected abstract void apply(TreeReference ref, Object result,
            FormInstance modelModel, FormDef formDef);

    /**
     * Whether this triggerable can be cascaded.
     */
    public abstract boolean canCascade();

    /**
     * Reads the fields in the order writeExternal writes them. expr is read tagged, so its
     * concrete class is restored through the PrototypeFactory. The enabled flag comes last, and a
     * failure reading it is caught, so data that ends after the targets still loads with the flag
     * unchanged.
     */
    public void readExternal(DataInputStream in, PrototypeFactory pf)
            throws IOException, DeserializationException {
        expr = (IConditionExpr) ExtUtil.read(in, new ExtWrapTagged(), pf);
        contextRef = (TreeReference) ExtUtil.read(in, TreeReference.class, pf);
        targets = (Vector) ExtUtil.read(in, new ExtWrapList(
                TreeReference.class), pf);
        try {
            bEnabled = ExtUtil.readBool(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field order here must match readExternal exactly.
     */
    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapTagged(expr));
        ExtUtil.write(out, contextRef);
        ExtUtil.write(out, new ExtWrapList(targets));
        ExtUtil.writeBool(out, bEnabled);
    }
    
    /**
     * Compares two answers by value. Two nulls are equal, and one null is not. Date-time pairs and
     * time pairs compare their millisecond times. Other non-null pairs compare trimmed display
     * text, so "5 " and "5" are equal. Email report pairs that fail that test get a second
     * comparison on their trimmed toString. bIsShowLog controls only the extra logging.
     */
    protected boolean compareAnswerData(IAnswerData oldAns, IAnswerData newAns, boolean bIsShowLog){
    	 
    	if(bIsShowLog){
    		System.out.println("compareAnswerData: oldAns: " + oldAns + " ;newAns: " + newAns);
    		if(oldAns != null){
    			System.out.println("compareAnswerData: oldAns: " + oldAns.getDisplayText());
    		}
    		if(newAns != null){
    			System.out.println("compareAnswerData: newAns: " + newAns.getDisplayText());
    		}
    	}
    	
    	if(oldAns == null && newAns == null) return true;
    	
    	if(oldAns != null && newAns != null){
	        if(oldAns instanceof DateTimeData && newAns instanceof DateTimeData 
	        		|| oldAns instanceof TimeData && newAns instanceof TimeData){
	        	long oldAnsVal = ((DateTime)oldAns.getValue()).getTime();
	    		if(bIsShowLog)
	    			System.out.println("compareAnswerData DateTimeData: oldAns: " + oldAnsVal + " ;newAns: " + ((DateTime)newAns.getValue()).getTime());
	    		if(oldAnsVal == ((DateTime)newAns.getValue()).getTime()){
	    			System.out.println("compareAnswerData DateTimeData: TRUE ");
	    			return true;
	        	} 
	    		System.out.println("compareAnswerData: FALSE ");
		    	return false;
			} else {
				if(bIsShowLog){
					System.out.println("compareAnswerData: oldAns.getDisplayText(): " + oldAns.getDisplayText() + " ;newAns.getDisplayText(): " + newAns.getDisplayText());
				}
	    		if(oldAns.getDisplayText() != null && oldAns.getDisplayText().trim().equals(newAns.getDisplayText().trim())){
                    return true;
				}				
			}
		}
    	
    	if(oldAns instanceof EmailReportData && newAns instanceof EmailReportData){
    		if(bIsShowLog){
				System.out.println("compareAnswerData EmailReportData: oldAns.toString(): " + oldAns.toString() + " ;newAns.toString(): " + newAns.toString());
			}
    		if(oldAns.getDisplayText() != null && oldAns.toString().trim().equals(newAns.toString().trim())){
                return true;
			}
		}
    	
    	return false;
    }

}
