package org.elrovex.core.model.condition;

import com.renvorio.doforms.android.utilities.LookupUtils;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Recalculate whose raw result is applied to a lookup destination, restoring or clearing values
 * depending on whether the current input exists in the lookup.
 */
public class RecalculateLU extends Recalculate {

    //for serialization only
    public RecalculateLU () { }
    
    public RecalculateLU (final IConditionExpr expr, final TreeReference contextRef) {
        super(expr,contextRef);
    }
    
    public RecalculateLU (IConditionExpr expr, TreeReference target, TreeReference contextRef) {
        super(expr, contextRef);
        addTarget(target);
    }
    
    @Override
    public Object eval(FormInstance model, EvaluationContext evalContext) {
        // Returns the raw value rather than a typed answer, so apply decides between direct set
        // and lookup checks.
        return expr.evalRaw(model, evalContext);
    }

	@Override
	public void apply(TreeReference ref, Object result, FormInstance model, FormDef f) {
		/*
		 * Get Lookup values
		 * 1. If input value on destination that he value is not change --> set this value to destination again
		 * 2. If value not exist on LU --> Get last value
		 * 3. If value not exist on LU and NO old value --> Do nothing
		 */

		TreeElement destTreeElement = model.resolveReference(ref);
		// A non-editable node that already has a value is never overwritten.
		if (destTreeElement != null && !destTreeElement.isAllowEdit() && destTreeElement.getValue() != null){
			System.out.println("apply ref:" + ref + ", NOT ALLOW EDIT AND VALUE IS NOT NULL. DO NOT SET VALUE");
		} else {
			System.out.println("apply ref:" + ref + ", ALLOW EDIT OR VALUE IS NULL. SET VALUE");
			if ( result instanceof IAnswerData) {
				System.out.println("apply ref:" + ref + " set result :" + result);
				f.setValue((IAnswerData)result, ref);
			} else {
				// check back lookup if input value is existed -> reset. If not -- > set value
				IAnswerData inputData = LookupUtils.getInstance().getValueExistOnLU(model.getRoot().model.getForm().appContext, model.getRoot().model, ref);
				// The current input is still found in the lookup, so the found value is written
				// back after changing state.
				if (inputData != null) {
					System.out.println("apply ref:" + ref + " RESET Destination due to existed on LU " + inputData.getDisplayText());
					model.resolveReference(ref).setState(129);
					f.setValue(inputData, ref);
				} else {
					TreeElement currTreeElement = model.resolveReference(ref);
					// During initialization an existing value is kept untouched.
					if (currTreeElement != null && currTreeElement.getValue() != null && model.getRoot().model.bInInitialize) {
						// keep the existing value while the form is initializing
						System.out.println("apply do nothing due to initialize:" + ref + ", result :"+result+", node:"+(currTreeElement != null ? currTreeElement.getValue() : "null") );
					} else if (currTreeElement != null && currTreeElement.oldValue != null) {
						// check destination value
						IAnswerData oldValue = currTreeElement.getValue();
						// Temporarily restores the saved value so the lookup check runs against
						// it; if not found, the current value is put back.
						currTreeElement.setValue(currTreeElement.oldValue);
						inputData = LookupUtils.getInstance().getValueExistOnLU(model.getRoot().model.getForm().appContext, model.getRoot().model, ref);
						if (inputData != null) {
							System.out.println("apply ref:" + ref + " Reset old value due to existed on LU: " + currTreeElement.oldValue);
							// Clearing oldValue prevents the same restore from repeating on later
							// applies.
							currTreeElement.oldValue = null;
						} else {
							// Do nothing due to not found input data from LU | Set Old value to input field
							System.out.println("apply ref:" + ref + " Do no thing with back value: " + oldValue);
							currTreeElement.setValue(oldValue);
						}
					} else if (currTreeElement != null && currTreeElement.getValue() != null) {
						// Set value empty and set back value into store for reset the input field
						System.out.println("apply ref:" + ref + ", set NULL for result :"+result+", node:"+(currTreeElement != null ? currTreeElement.getValue() : "null") );
						// The value is saved in oldValue before clearing, so a later apply can
						// restore it if it reappears in the lookup.
						IAnswerData backValue = currTreeElement.getValue();
						currTreeElement.oldValue = backValue;
						currTreeElement.setState(1);
						f.setValue(null, ref);

						System.out.println("apply ref 2:" + ref + ", node:" + (currTreeElement != null ? currTreeElement.getValue() : "null"));
					} else {
						// Reached when the node is missing or already has no value and no saved
						// value.
						System.out.println("apply ref:" + ref + ", NOT set NULL");
					}
				}
			}
		}

	}
}
