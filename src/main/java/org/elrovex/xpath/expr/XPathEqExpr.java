/*
 * Evaluates XPath equality or inequality between two subexpressions and returns the outcome,
 * inverted when equal is false. Dates from time questions are first moved onto a fixed day unless
 * they fall at midnight, and Vector operands end the evaluation at once. When the left side is a
 * path, empty strings, a string against a DateTime, and hour-minute fields are handled before the
 * generic comparison. Otherwise values of calculated nodes are coerced to numbers, and the pair is
 * compared by the first type that matches in the order Boolean, Double, DateTime, BigDecimal, with
 * string equality as the fallback.
 */
package org.elrovex.xpath.expr;

import com.renvorio.doforms.android.utilities.CommonConsts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

public class XPathEqExpr extends XPathBinaryOpExpr {
    /**
     * True means ==, false means !=; it is also the first value writeExternal writes.
     */
    public boolean equal;

    public XPathEqExpr () { }

    public XPathEqExpr (boolean equal, XPathExpression a, XPathExpression b) {
        super(a, b);
        this.equal = equal;

    }

    @Override
    public Object eval(FormInstance model, EvaluationContext evalContext){
        Object aval = a.eval(model, evalContext);
        Object bval = b.eval(model, evalContext);

        // time questions (type 5) are moved to 1970-01-01 unless they are at midnight
        if(aval!=null && aval instanceof Date){
            if (getQuestionType(a, model, evalContext)== 5) {
                if (!DateUtils.isMidnight((Date) aval)) {
                    ((Date) aval).setYear(1970 - DateUtils.YEARSHIFT);
                    ((Date) aval).setMonth(0);
                    ((Date) aval).setDate(1);
                }
            }
        }
        if(bval!=null &&bval instanceof Date){
            if (getQuestionType(b, model, evalContext)== 5) {
                if (!DateUtils.isMidnight((Date) bval)) {
                    ((Date) bval).setYear(1970 - DateUtils.YEARSHIFT);
                    ((Date) bval).setMonth(0);
                    ((Date) bval).setDate(1);
                }
            }
        }

        if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
            System.out.println("XPathEqExpr: XPathExpression a: "+a.getClass().getName());
            System.out.println("XPathEqExpr: XPathExpression b: "+b.getClass().getName());
            if(aval!=null)
                System.out.println("XPathEqExpr: XPathExpression a.eval: "+ aval.getClass().getName());
            System.out.println("XPathEqExpr: XPathExpression a.eval: "+aval);

            if(bval!=null)
                System.out.println("XPathEqExpr: XPathExpression b.eval: "+ bval.getClass().getName());
            System.out.println("XPathEqExpr: XPathExpression b.eval: "+bval);
        }


        // Any Vector operand ends the evaluation here: the result is false for == and true for !=.
        if(aval instanceof Vector || bval instanceof Vector) {
            System.out.println("XPathEqExpr: return " + (equal ? "FALSE" : "TRUE") + " due to aval/bval is Vector");
            return !equal;
        }
        boolean equals= true;
        // The special cases below apply only when the left side is a path expression; for any
        // other left side they are skipped.
        if(a instanceof XPathPathExpr) {
            // Two empty strings count as equal, so the method returns the value of equal itself.
            if (( aval instanceof String && bval instanceof String) && XPathFuncExpr.toString(bval).equals("") && XPathFuncExpr.toString(aval).equals("")) {
                System.out.println("XPathEqExpr eval return "+(equal?"true":"false")+", equal="+equal+" due to aval=="+aval+" && bval=="+"\'\'");
                return equal;
            }

            if (bval instanceof String) {
                // A string compared with a DateTime is parsed; if it parses, both are compared by
                // numeric value and the result is returned, and if it does not, evaluation
                // continues with the checks below.
                if (aval instanceof DateTime) {
                    Date bvalueDate = DateUtils.parseDateTimeN(bval.toString());
                    if (bvalueDate != null) {
                        long bvaltime = bvalueDate.getTime();
                        DateTime bvalue = new DateTime(bvaltime);
                        equals = XPathFuncExpr.toNumeric(aval).doubleValue() == XPathFuncExpr.toNumeric(bvalue).doubleValue();
                        if (equal) {
                            return equals;
                        } else {
                            return equals ? false : true;
                        }
                    }
                }
                // For hour-minute fields, b may be text such as "7:30" or a plain number of hours.
                if (isShowAsHM(a, model, evalContext)) {
                    Double bdb = XPathFuncExpr.toNumeric(bval);
                    System.out.println("XPathEqExpr: isShowAsHM: TRUE ");

                    if (bdb.isNaN()) {	//NAN. means not a number. then must have ":"
                        //compare both as time
                        Object aHMval;
                        Object bHMval;
                        // A numeric a, either BigDecimal or Double, is rendered with
                        // DateUtils.formatHourAsHM and compared as text with b; any other a is
                        // compared by its string form.
                        if (aval instanceof BigDecimal) {
                            aHMval = DateUtils.formatHourAsHM((BigDecimal) aval);
                            bHMval = bval;
                        } else if (aval instanceof Double) {
                            double doubleval = (Double) aval;
                            aHMval = DateUtils.formatHourAsHM(new BigDecimal(doubleval));
                            bHMval = bval;
                        } else {
                            aHMval = aval;
                            bHMval = bval;
                        }

                        equals = XPathFuncExpr.toString(aHMval).equals(XPathFuncExpr.toString(bHMval));
                        if (equal) {
                            return new Boolean(equals);
                        } else {
                            return new Boolean(equals ? false : true);
                        }
                    } else {	//as double
                        // A numeric b is rendered as hour-minute text and compared with a's string
                        // form, so a must already hold that same text to count as equal.
                        double doubleval = bdb;
                        bval = DateUtils.formatHourAsHM(new BigDecimal(doubleval));

                        equals = XPathFuncExpr.toString(aval).equals(XPathFuncExpr.toString(bval));
                        if (equal) {
                            return new Boolean(equals);
                        } else {
                            return new Boolean(equals ? false : true);
                        }
                    }

                }
            }
        }

        // getCalcType is 0 for a non-path or unresolved side. When either side is above 0, both
        // sides are switched to Doubles, but only if both convert to a number; otherwise both stay
        // unchanged.
        int aCalcType = getCalcType(a, model, evalContext);
        int bCalcType =  getCalcType(b, model, evalContext);

        if(aCalcType>0 || bCalcType >0){
            System.out.println("XPathEqExpr: Calc Type: "+aCalcType+";"+bCalcType);
            Double aDbl=XPathFuncExpr.toNumeric(aval);
            Double bDbl=XPathFuncExpr.toNumeric(bval);
            if(!aDbl.isNaN() && !bDbl.isNaN()){
                aval=aDbl;
                bval=bDbl;
            }


            System.out.println("XPathEqExpr: Calc Type: "+(aval == null ? null : aval.getClass().getName())+";"+(bval == null ? null : bval.getClass().getName()));
            System.out.println("XPathEqExpr: Calc Type: "+aval+";"+bval);
        }


        if (aval instanceof Vector || bval instanceof Vector) {
            System.out.println("XPathEqExpr: XPathTypeMismatchException");
            return false;
        }
        // The first type found on either side decides the comparison, in the order Boolean,
        // Double, DateTime, BigDecimal, then strings, and the other side is converted to that
        // type.
        if ((aval instanceof Boolean) || (bval instanceof Boolean)) {
            boolean ab, bb;
            ab = ((Boolean)(!(aval instanceof Boolean) ? XPathFuncExpr.toBoolean(aval) : aval)).booleanValue();
            bb = ((Boolean)(!(bval instanceof Boolean) ? XPathFuncExpr.toBoolean(bval) : bval)).booleanValue();
            equals = (ab == bb);
        } else if ((aval instanceof Double) || (bval instanceof Double)) {
            double ad, bd;
            ad = ((Double)(!(aval instanceof Double) ? XPathFuncExpr.toNumeric(aval) : aval)).doubleValue();
            bd = ((Double)(!(bval instanceof Double) ? XPathFuncExpr.toNumeric(bval) : bval)).doubleValue();
            // Doubles count as equal within 1e-12, so 0.1 + 0.2 against 0.3, which differ by about
            // 5.6e-17, is equal.
            equals = Math.abs(ad - bd) < 1.0e-12;
        } else if ((aval instanceof DateTime) || (bval instanceof DateTime)) {
            // If aval is not a DateTime, then bval is; unless a is a time question, b is then
            // rounded with DateUtils.roundDate before both sides are compared numerically.
            if (getQuestionType(a, model, evalContext) != 5 && !(aval instanceof DateTime))
                bval = (bval instanceof DateTime) ? DateUtils.roundDate((DateTime)bval) : bval; //round bval unless a is a time question or already a DateTime

            double ad, bd;
            ad = ((Double)(!(aval instanceof Double) ? XPathFuncExpr.toNumeric(aval) : aval)).doubleValue();
            bd = ((Double)(!(bval instanceof Double) ? XPathFuncExpr.toNumeric(bval) : bval)).doubleValue();
            equals = Math.abs(ad - bd) < 1.0e-12;
        } else if ((aval instanceof BigDecimal) || (bval instanceof BigDecimal)) {
            // BigDecimal pairs are converted to doubles and compared with the same 1e-12
            // tolerance.
            double ad, bd;
            ad = ((Double)(!(aval instanceof Double) ? XPathFuncExpr.toNumeric(aval) : aval)).doubleValue();
            bd = ((Double)(!(bval instanceof Double) ? XPathFuncExpr.toNumeric(bval) : bval)).doubleValue();
            equals = Math.abs(ad - bd) < 1.0e-12;
        } else {
            equals = (XPathFuncExpr.toString(aval).equals(XPathFuncExpr.toString(bval)));
        }

        // For != the result is the negation of equals.
        if (equal) {
            return new Boolean(equals);
        } else {
            return new Boolean(equals ? false : true);
        }
    }

    @Override
    public String toString () {
        return super.toString(equal ? "==" : "!=");
    }

    @Override
    public boolean equals (Object o) {
        return (o instanceof XPathEqExpr ? super.equals(o) && this.equal == ((XPathEqExpr)o).equal : false);
    }

    @Override
    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Reads equal before the operands, which matches the order writeExternal writes them.
        equal = ExtUtil.readBool(in);
        super.readExternal(in, pf);
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeBool(out, equal);
        super.writeExternal(out);
    }

    /**
     * Returns the node's bShowAsHM flag for a path resolved against the context reference, or
     * false for anything else.
     */
    private boolean isShowAsHM(XPathExpression expr, FormInstance model, EvaluationContext evalContext){
        if (expr instanceof XPathPathExpr) {
            XPathPathExpr apathexpr = ((XPathPathExpr) expr);
            TreeElement aFQel = model.resolveReference(apathexpr.getReference().contextualize(evalContext.getContextRef()));

            if (aFQel != null) {
                return  aFQel.bShowAsHM;
            }
        }
        return  false;
    }

    /**
     * Returns the resolved node's calc type, or 0 for an expression that is not a path or does not
     * resolve.
     */
    private int getCalcType(XPathExpression expr, FormInstance model, EvaluationContext evalContext){
        if (expr instanceof XPathPathExpr) {
            XPathPathExpr apathexpr = ((XPathPathExpr) expr);
            TreeElement aFQel = model.resolveReference(apathexpr.getReference().contextualize(evalContext.getContextRef()));

            if (aFQel != null) {
                return  aFQel.getCalcType();
            }
        }
        return 0;
    }
    /**
     * Returns the node's dataType, or -1 when the expression is not a path or does not resolve.
     */
    private static int getQuestionType(XPathExpression expr, FormInstance model, EvaluationContext evalContext){
        if (expr instanceof XPathPathExpr) {
            XPathPathExpr apathexpr = ((XPathPathExpr) expr);
            TreeElement aFQel = model.resolveReference(apathexpr.getReference().contextualize(evalContext.getContextRef()));

            if (aFQel != null) {
                return  aFQel.dataType;
            }
        }
        return  -1;
    }
}
