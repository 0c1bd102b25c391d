/*
 * Evaluates an XPath ordering comparison (<, >, <=, >=) between two subexpressions and returns a
 * Boolean. Both operands are evaluated first and then adjusted by the data type of whichever side
 * resolves to a form question: a Date compared against a date question is rounded, and for time
 * questions the calendar day is copied across so only the time of day differs. String operands are
 * then parsed into dates where possible, or for hour-minute fields into decimal hours. A Date
 * paired with a DateTime is compared chronologically, and every other pair falls back to a numeric
 * comparison through XPathFuncExpr.toNumeric. The operator code is serialized ahead of the
 * operands.
 */
package org.elrovex.xpath.expr;

import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

public class XPathCmpExpr extends XPathBinaryOpExpr {
    /**
     * Operator codes held in op; any other value makes eval return false and makes toString pass a
     * null operator text.
     */
    public static final int LT = 0;
    public static final int GT = 1;
    public static final int LTE = 2;
    public static final int GTE = 3;

    public int op;

    /**
     * Leaves op at 0, which is LT, and the operands unset until readExternal is called.
     */
    public XPathCmpExpr () { }

    public XPathCmpExpr (int op, XPathExpression a, XPathExpression b) {
        super(a, b);
        this.op = op;
    }

    @Override
    public Object eval (FormInstance model, EvaluationContext evalContext) {
        // Both sides are evaluated once up front; every later step works on these two values, and
        // some steps replace them or modify them in place.
        Object aval = a.eval(model, evalContext);
        Object bval = b.eval(model, evalContext);

        System.out.println("XPathCmpExpr: XPathExpression a: "+a.getClass().getName());
        System.out.println("XPathCmpExpr: XPathExpression b: "+b.getClass().getName());
        if(aval!=null)
            System.out.println("XPathCmpExpr: XPathExpression a.eval: "+ aval.getClass().getName());
        System.out.println("XPathCmpExpr: XPathExpression a.eval: "+aval);

        if(bval!=null)
            System.out.println("XPathCmpExpr: XPathExpression b.eval: "+ bval.getClass().getName());
        System.out.println("XPathCmpExpr: XPathExpression b.eval: "+bval);

        // A value of -1 means the side is not a path that resolves to an existing node; otherwise
        // it is that node's dataType.
        int aquestiontype = getQuestionType(a, model, evalContext);
        int bquestiontype = getQuestionType(b, model, evalContext);

        System.out.println("XPathCmpExpr: aquestiontype: "+aquestiontype+" ; bquestiontype: "+ bquestiontype);

        // question types: 4 = date, 5 = time, 6 = date/time
        if (aquestiontype == -1) {// a is not bound to a question
            if (bquestiontype==6){
                if(aval instanceof DateTime) {
                    aval = (DateTime) aval;
                }
            }else if(bquestiontype==4){
                // When the question is a date, a Date on the unbound side is passed through
                // DateUtils.roundDate before the comparison.
                if(aval instanceof Date) {
                    aval = DateUtils.roundDate((Date) aval);
                }
            }else if(bquestiontype==5){
                // The day is copied only when b is non-empty and both sides are Dates; for example
                // a = 5 Jan 2020 14:00 against a time value b dated 1 Jan 1970 09:00 becomes 1 Jan
                // 1970 14:00, so only the time of day decides.
                if(!(bval == null || bval.equals("")))
                    if(aval instanceof Date && bval instanceof Date) {
                        // take the day from the time value
                        ((Date) aval).setDate(((Date) bval).getDate());
                        ((Date) aval).setMonth(((Date) bval).getMonth());
                        ((Date) aval).setYear(((Date) bval).getYear());
                    }
            }
        }else {
            // This branch mirrors the one above with the roles swapped: a is bound to a question
            // and b is not, so b is the value that gets adjusted.
            if(bquestiontype==-1) {
                if (aquestiontype==6){
                    if(bval instanceof DateTime) {
                        bval = (DateTime) bval;
                    }
                }else if(aquestiontype==4){
                    if(bval instanceof Date) {
                        bval = DateUtils.roundDate((Date) bval);
                    }
                }else if(aquestiontype==5){
                    if(!(aval ==null || aval.equals("")))
                        if(aval instanceof Date && bval instanceof Date) {
                            ((Date) bval).setDate(((Date) aval).getDate());
                            ((Date) bval).setMonth(((Date) aval).getMonth());
                            ((Date) bval).setYear(((Date) aval).getYear());
                        }
                }
            }else if(bquestiontype==5 && aquestiontype==5) {
                if(aval instanceof Date && bval instanceof Date) {
                    ((Date) bval).setDate(((Date) aval).getDate());
                    ((Date) bval).setMonth(((Date) aval).getMonth());
                    ((Date) bval).setYear(((Date) aval).getYear());
                }
            }
        }
        // With two strings, each side becomes a DateTime: the current time for the literal
        // "today", or otherwise the parsed value. A side that fails to parse stays a String and
        // ends up in the numeric comparison.
        if(aval instanceof String && bval instanceof String) {//if a is string, consider b was converted to string. Convert it back to Date
                // One timestamp is shared, so "today" on both sides gives two equal DateTime
                // values.
                Date curdate = new Date();
                String today = "today";
                //convert "today" to date
                if (aval!=null&&aval.toString().equals(today)){
                    aval = new DateTime(curdate.getTime());
                }else {
                    // parseDateTime tries several formats and returns null when none of them
                    // matches.
                    Date aDate = parseDateTime(aval.toString());
                    System.out.println("XPathCmpExpr: aValueDate= "+aDate);
                    if (aDate!=null)
                        aval = new DateTime(aDate.getTime());
                }
                if (bval!=null&&bval.toString().equals(today)){
                    bval = new DateTime(curdate.getTime());
                }else {
                    Date bDate = parseDateTime(bval.toString());
                    System.out.println("XPathCmpExpr: bValueDate= "+bDate);
                    if(bDate!=null)
                        bval = new DateTime(bDate.getTime());
                }
        } else{

            // When only one side is a String, it is parsed with DateUtils.parseDateTimeN and
            // wrapped to match the other side's type, DateTime or plain Date; when parsing returns
            // null it stays a String.
            if (aval instanceof String) {
                if ((bval instanceof DateTime)) {
                    Date aValueDate = DateUtils.parseDateTimeN(aval.toString());
                    if (aValueDate!=null)
                        aval = new DateTime(aValueDate.getTime());
                } else if ((bval instanceof Date)) {
                    Date aValueDate = DateUtils.parseDateTimeN(aval.toString());
                    if (aValueDate != null)
                        aval = aValueDate;
                }
            }else if(bval instanceof String){
                if ((aval instanceof DateTime)) {
                    Date bValueDate = DateUtils.parseDateTimeN(bval.toString());
                    if (bValueDate!=null)
                        bval = new DateTime(bValueDate.getTime());
                }else if ((aval instanceof Date)) {
                    Date bValueDate = DateUtils.parseDateTimeN(bval.toString());
                    if (bValueDate != null)
                        bval = bValueDate;
                }
                else if (isShowAsHM(a, model, evalContext)) {
                    Double bdb = XPathFuncExpr.toNumeric(bval);

                    System.out.println("XPathCmpExpr: isShowAsHM: TRUE ");

                    if (bdb.isNaN()) {	//NAN. means not a number. then must have ":"
                        //parse bval
                        double doubleval = 0;
                        String strval = null;

                        strval = XPathFuncExpr.toString(bval);
                        try{
                            if (!StringUtils.isNullOrEmpty(strval)) {
                                // Only the first two parts are used, so "1:30:45" gives 1.5; text
                                // without a colon, empty text or any parse failure leaves the
                                // value at 0.
                                String[] temp = strval.split(":");
                                if (temp.length > 1) {
                                    doubleval = Double.parseDouble(temp[0]) + Double.parseDouble(temp[1]) / 60;
                                }
                            } else {
                                Integer i = 0;
                            }
                        }catch(Exception e){}

                        //if not correct, then parse to 0
                        bval = new BigDecimal(doubleval);
                    }
                }
            }
        }

        // A Date against a DateTime is compared by millisecond timestamps; LT and GT are strict,
        // so two equal instants pass only LTE and GTE.
        if(aval instanceof Date && bval instanceof DateTime){
            Date aDate = (Date) aval;
            Date bDate = new Date(((DateTime)bval).getTime());
            boolean passed;
            switch (op) {
                case LT:
                    passed = (aDate.before(bDate));
                    break;
                case GT:
                    passed = (aDate.after(bDate));
                    break;
                case LTE:
                    passed = (aDate.compareTo(bDate) <= 0);
                    break;
                case GTE:
                    passed = (aDate.compareTo(bDate) >= 0);
                    break;
                default:
                    passed = false;
            }
            return new Boolean(passed);
        } else if(bval instanceof Date && aval instanceof DateTime){
            Date aDate = new Date(((DateTime)aval).getTime());
            Date bDate = (Date) bval;
            boolean passed;
            switch (op) {
                case LT:
                    passed = (aDate.before(bDate));
                    break;
                case GT:
                    passed = (aDate.after(bDate));
                    break;
                case LTE:
                    passed = (aDate.compareTo(bDate) <= 0);
                    break;
                case GTE:
                    passed = (aDate.compareTo(bDate) >= 0);
                    break;
                default:
                    passed = false;
            }
            return new Boolean(passed);
        }else {
            // Every other pair is compared as doubles; if either side converts to NaN, all four
            // operators yield false, because any comparison with NaN is false.
            Double aval1 = XPathFuncExpr.toNumeric(aval);
            Double bval1 = XPathFuncExpr.toNumeric(bval);
            double aDb = aval1;
            double bDb = bval1;
            System.out.println("XPathCmpExpr: toNumeric: aval = "+aDb+" ; bval= "+bDb);


            boolean passed;
            switch (op) {
                case LT:
                    passed = (aDb < bDb);
                    break;
                case GT:
                    passed = (aDb > bDb);
                    break;
                case LTE:
                    passed = (aDb <= bDb);
                    break;
                case GTE:
                    passed = (aDb >= bDb);
                    break;
                default:
                    passed = false;
            }

            return new Boolean(passed);
        }


    }

    @Override
    public String toString () {
        String opstr;
        switch (op) {
            case LT:
                opstr = "<";
                break;
            case GT:
                opstr = ">";
                break;
            case LTE:
                opstr = "<=";
                break;
            case GTE:
                opstr = ">=";
                break;
            default:
                // An unknown op code leaves opstr null, and that null is handed to the parent's
                // formatting unchanged.
                opstr = null;
        }

        return super.toString(opstr);
    }

    @Override
    public boolean equals (Object o) {
        // Two comparisons are equal only when the parent's check passes and their operator codes
        // match.
        return (o instanceof XPathCmpExpr ? super.equals(o) && this.op == ((XPathCmpExpr)o).op : false);
    }

    @Override
    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Reads op before the operands, which is the order writeExternal writes them; changing one
        // order without the other breaks deserialization of stored expressions.
        op = ExtUtil.readInt(in);
        super.readExternal(in, pf);
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, op);
        super.writeExternal(out);
    }

    /**
     * Returns the data type of the question the path expression is bound to, or -1 if it is not bound.
     */
    private static int getQuestionType(XPathExpression expr, FormInstance model, EvaluationContext evalContext){
        if (expr instanceof XPathPathExpr) {
            XPathPathExpr apathexpr = ((XPathPathExpr) expr);
            // The path is contextualized against the context reference of evalContext before it is
            // resolved in the model, so a relative path resolves from the node currently being
            // evaluated.
            TreeElement aFQel = model.resolveReference(apathexpr.getReference().contextualize(evalContext.getContextRef()));

            if (aFQel != null) {
                return aFQel.dataType;
            }
        }
        return -1;
    }

    /**
     * Tries DateUtils.parseDateTimeN first, then four month/day/year patterns in order: two-digit
     * year with a 24-hour clock, two-digit year with a 12-hour clock, then the same two with a
     * four-digit year. Each step runs only while the result is still null, and an exception is
     * swallowed so the next pattern gets its turn; null means nothing matched.
     */
    private Date parseDateTime(String dateStr) {
        Date newDate = DateUtils.parseDateTimeN(dateStr);
        if(newDate==null) {
            try {
                newDate=new SimpleDateFormat("MM/dd/yy HH:mm:ss").parse(dateStr);
                if (newDate!=null) {
                    // A two-digit-year result is formatted with the four-digit-year pattern and
                    // parsed again, so the returned Date is rebuilt from the full year.
                    SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    String aDate=dateformat.format(newDate);
                    newDate=dateformat.parse(aDate);
                }
            } catch (Exception e) {
            }
        }
        if(newDate==null) {
            try {
                newDate=new SimpleDateFormat("MM/dd/yy hh:mm:ss").parse(dateStr);
                if (newDate!=null) {
                    SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
                    String aDate=dateformat.format(newDate);
                    newDate=dateformat.parse(aDate);
                }
            } catch (Exception e) {
            }
        }
        if(newDate==null) {
            try {
                newDate=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(dateStr);
            } catch (Exception e) {
            }
        }
        if(newDate==null) {
            try {
                newDate=new SimpleDateFormat("MM/dd/yyyy hh:mm:ss").parse(dateStr);
            } catch (Exception e) {
            }
        }
        return newDate;
    }


    /**
     * Returns the node's bShowAsHM flag for a path resolved against the context reference, or
     * false for any other expression or for a path that does not resolve.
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

}
