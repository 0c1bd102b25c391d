/*
 * Evaluates an XPath arithmetic operator (add, subtract, multiply, divide, modulo, power) over two
 * operand expressions. eval first checks whether either operand is a date value or points at a
 * date, time or date-time question; if so, calcDate handles it with dateDiff or dateAdd. Otherwise
 * numbers are combined through BigDecimal, with special rules for NaN, zero divisors and empty
 * power operands. The op code is written before the operands when serialized, so readExternal must
 * read it in the same order.
 */
package org.elrovex.xpath.expr;

import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

public class XPathArithExpr extends XPathBinaryOpExpr {
	public static final int ADD = 0;
	public static final int SUBTRACT = 1;
	public static final int MULTIPLY = 2;
	public static final int DIVIDE = 3;
	public static final int MODULO = 4;
	public static final int POW = 5;

	//these directly correspond to binary ops
	public int op;
	
	//prototype constructor
	public XPathArithExpr () { }
	
	public XPathArithExpr (int op, XPathExpression a, XPathExpression b) {
		super(a, b);
		this.op = op;
	}

	/**
	 * The date check runs before the NaN check, so date operands never reach plain arithmetic even
	 * though they are converted to numbers first.
	 */
	public Object eval (FormInstance model, EvaluationContext evalContext) {
		Object objA = a.eval(model, evalContext);
		Object objB = b.eval(model, evalContext);
		double valA = XPathFuncExpr.toNumeric(objA);
		double valB = XPathFuncExpr.toNumeric(objB);

		if(isDate(objA) || isDateQuestion(a, model, evalContext) || 
		   isDate(objB) || isDateQuestion(b, model, evalContext)) {
			return calcDate(model, evalContext);
		} else  if (Double.isNaN(valA) || Double.isNaN(valB)) {
			// With one NaN side, add and subtract act as if the missing side were zero: NaN - 3
			// gives -3, 5 + NaN gives 5. If both are NaN, the second branch returns NaN.
			if (op == ADD || op == SUBTRACT) {
				if(!Double.isNaN(valA)){
					System.out.println("aval +/- NaN = "+valA);
					return new Double(valA);
				} else{
					//Double.isNaN(valA) == true in this case
					System.out.println("NaN +/- bval = "+valB);
					return new Double(op == SUBTRACT ? -valB : valB);
				}
			} else
				{
				return new Double(Double.NaN);
				}
		} else {
			MathContext mc = new MathContext(50, RoundingMode.HALF_EVEN);
			// BigDecimal.valueOf goes through Double.toString, so 0.1 + 0.2 becomes 0.3 exactly
			// here rather than 0.30000000000000004.
			BigDecimal bdA = BigDecimal.valueOf(valA);
			BigDecimal bdB = BigDecimal.valueOf(valB);
	        
			BigDecimal bdResult = null;
			String symbol = null;
	        switch (op) {
	            case ADD:      bdResult =  bdA.add(bdB);     symbol = "+"; break;
	            case SUBTRACT: bdResult =  bdA.subtract(bdB);symbol = "-";break;
	            case MULTIPLY: bdResult =  bdA.multiply(bdB);symbol = "*";break;
	            case DIVIDE:   
	            	// A zero divisor gives NaN, not Infinity, and BigDecimal.divide would throw on
	            	// zero anyway.
	            	if(bdB.doubleValue() == 0){
	            		return new Double(Double.NaN);
	            	}
	            	int bScale = bdB.stripTrailingZeros().scale();
	            	int newScale = Math.max(bScale, bdA.stripTrailingZeros().scale());
	            	// Divides to 50 significant digits with HALF_EVEN rounding, so 1 / 3 becomes
	            	// 0.333… before being narrowed back to a double.
	            	bdResult =  bdA.divide(bdB,mc); 
	            	symbol = "/";
	            	break; 
	            case MODULO:   
	            	if(bdB.doubleValue() == 0){
	            		return new Double(Double.NaN);
	            	}
	            	// BigDecimal.remainder keeps the sign of the dividend: -7 % 3 gives -1.
	            	bdResult =  bdA.remainder(bdB); 
	            	symbol = "%";
	            	break; 
	            case POW:   
	            	if((objA instanceof String && StringUtils.isNullOrEmpty((String)objA)) || 
	            	   (objB instanceof String && StringUtils.isNullOrEmpty((String)objB))){
	        			System.out.println("eval a^b return 0 due to a or b empty");
	            		return new Double(0); 
	            	}else{
	            		// Power is computed in double precision and only wrapped in BigDecimal
	            		// afterwards.
	            		double pow = Math.pow(bdA.doubleValue(), bdB.doubleValue());
	            		// BigDecimal.valueOf throws on NaN or infinite doubles, so these results
	            		// are returned directly; 0 ^ -1 returns Infinity here.
	            		if (Double.isNaN(pow) || Double.isInfinite(pow)) {
	            			return new Double(pow);
	            		}
	            		bdResult =  BigDecimal.valueOf(pow); 
	            		symbol = "^";
	            	}
	            	break;            
	                        
	            default: bdResult = null; break; //shouldn't happen
	        }
		
	             
	        if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
				System.out.println(bdA.doubleValue()+" "+symbol+" "+bdB.doubleValue()+" = "+bdResult.doubleValue());
	        }
	        	        
			return bdResult.doubleValue();
		}
	}
	
	/**
	 * Rebuilds the expression text with the parent's formatter, using the symbol matching op.
	 */
	public String toString () {
		String opChar = null;
		switch (op) {
		case ADD:		opChar = "+";	break;
		case SUBTRACT:	opChar = "-";	break;
		case MULTIPLY:	opChar = "*";	break;
		case DIVIDE:	opChar = "/";	break;
		case MODULO:	opChar = "%";	break;
		case POW:	opChar = "^";	break;
		}
		
		return toString(opChar);
	}
	
	public boolean equals (Object o) {
		if (o instanceof XPathArithExpr) {
			XPathArithExpr x = (XPathArithExpr)o;
			return (super.equals(o) && op == x.op);
		} else {
			return false;
		}
	}
	
	/**
	 * Reads op before the operands, mirroring writeExternal; changing either order breaks stored
	 * expressions.
	 */
	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		op = ExtUtil.readInt(in);
		super.readExternal(in, pf);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeNumeric(out, op);
		super.writeExternal(out);
	}
	
	/**
	 * Evaluates both operands again, normalizes them by question type (4 = date, 5 = time), then
	 * picks difference, offset or failure. An unsupported combination returns an empty string.
	 */
	private Object calcDate(FormInstance model, EvaluationContext evalContext) {
		boolean isTimeCalc = false;//true if the calculation is on TimeData
		boolean isDateCalc = false;//true if the calculation is on DateData
		Object objA = a.eval(model, evalContext);
		Object objB = b.eval(model, evalContext);
		
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
			System.out.println("calcDate: objA: " + objA.getClass().getName() + ", objB: " + objB.getClass().getName());
			System.out.println("calcDate: objA: " + objA + ", objB: " + objB);
		}
		
		// question data types: 4 = date, 5 = time
		if(objA instanceof Date && getQuestionType(a, model, evalContext) == 5 &&
			objB instanceof Date && getQuestionType(b, model, evalContext) == 5){
			// When both sides are time questions, each non-midnight value is moved onto the same
			// fixed day so the difference reflects only the time of day. This changes the
			// evaluated Date objects in place.
			Date dateA = ((Date)objA);			
			if(!DateUtils.isMidnight(dateA)){
				dateA.setYear(1970 - DateUtils.YEARSHIFT);
				dateA.setMonth(0);
				dateA.setDate(1);
			}
			Date dateB = ((Date)objB);
			if(!DateUtils.isMidnight(dateB)){
				dateB.setYear(1970 - DateUtils.YEARSHIFT);
				dateB.setMonth(0);
				dateB.setDate(1);
			}
		}
		else{
	        // Mixed cases record whether a time or date question took part; dateAdd uses these
	        // flags to choose the result type.
	        if(objA instanceof Date && getQuestionType(a, model, evalContext) == 5 ||
	        		objB instanceof Date && getQuestionType(b, model, evalContext) == 5){
				isTimeCalc = true;
			}
			if(objA instanceof Date && getQuestionType(a, model, evalContext) == 4 ||
					objB instanceof Date && getQuestionType(b, model, evalContext) == 4){
				isDateCalc = true;
			}
			if(objA instanceof Date && getQuestionType(a, model, evalContext) == 4){
				Date date = (Date)objA;
				// Date questions are cut to midnight of their day, dropping any time part.
				objA = new Date(date.getYear(),date.getMonth(),date.getDate());
			}
			if(objA instanceof DateTime){
				// DateTime values become plain Dates with the same millisecond instant.
				objA = new Date(((DateTime)objA).getTime());
			}
			if(objB instanceof Date && getQuestionType(b, model, evalContext) == 4){
				Date date = (Date)objB;
				objB = new Date(date.getYear(),date.getMonth(),date.getDate());
			}
			if(objB instanceof DateTime){
				objB = new Date(((DateTime)objB).getTime());
			}
		}
		
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
			System.out.println("calcDate: objA 2: " + objA + ", objB 2: " + objB);
		}
		
		
		
		if(isDate(objA) && isDate(objB)){
			//datetime +/- datetime = hours
			if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
				System.out.println("datetime " + op + " datetime");
			}
			// Two date values give a number of hours, not a date.
			return dateDiff((Date)objA, (Date)objB);
		}
		
		if(isDate(objA) && isNumber(objB)){
			//datetime +/- constant(integer) = datetime
			if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
				System.out.println("datetime " + op + " constant");
			}
			Date d = (Date)objA;
			Double num = XPathFuncExpr.toNumeric(objB);
			// The number is taken as hours, and subtraction negates it: date - 2 moves two hours
			// back.
			return dateAdd(d, op == SUBTRACT ? num * -1 : num, isTimeCalc, isDateCalc);
		}
		
		if(isDate(objB) && isNumber(objA)){
			//constant(integer) +/- datetime = datetime, subtraction negates the constant
			if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
				System.out.println("constant " + op + " datetime");
			}
			Date d = (Date)objB;
			Double num = XPathFuncExpr.toNumeric(objA);
			// Here subtraction negates the constant, not the date, so 2 - date also moves the date
			// two hours back.
			return dateAdd(d, op == SUBTRACT ? num * -1 : num, isTimeCalc, isDateCalc);
		}
		
		//error
		return "";
	}
	/**
	 * Zeroes the millisecond fields, then subtracts (or, for any other op, adds) the epoch
	 * milliseconds and divides by 3,600,000. A 90-minute gap, 5,400,000 ms, yields 1.5.
	 */
	private Object dateDiff(Date d1, Date d2){
		System.out.println("dateDiff:d1 = " + d1 + " , " + d1.getTime() + " ;d2 = " + d2 + " , " + d2.getTime());
		MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN);
		
		//set milliseconds to 0
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(d1);
		calendar1.set(Calendar.MILLISECOND, 0);
		
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(d2);
		calendar2.set(Calendar.MILLISECOND, 0); 
		
		
		Double modifiedDiff = null;
		if(op == SUBTRACT){
			modifiedDiff = (double) (calendar1.getTimeInMillis()-calendar2.getTimeInMillis());
		}else{
			modifiedDiff = (double) (calendar1.getTimeInMillis()+calendar2.getTimeInMillis());
		}  
		
		// milliseconds to hours
		BigDecimal result = (BigDecimal.valueOf(modifiedDiff)).divide(BigDecimal.valueOf(3.6E06), mc);
		
		System.out.println("dateDiff:result = " + result.doubleValue());
		return result.doubleValue();
	}
	/**
	 * Delta is in hours: 24 adds 86,400,000 ms, and the cast to long truncates any fraction of a
	 * millisecond. The time flag wins over the date flag; with neither set the raw DateTime is
	 * returned.
	 */
	private static Object dateAdd(Date d, double delta/*hour*/, boolean isTimeCalc, boolean isDateCalc){
		System.out.println("dateAdd:d = " + d + " ;deltaHours = " + delta + ", isTimeCalc:" + isTimeCalc + ", isDateCalc:" + isDateCalc);
		DateTime resultDateTime = new DateTime((long)(d.getTime() + delta * 60.0 * 60.0 * 1000.0));
		if(isTimeCalc){
			return new TimeData(resultDateTime);
		}else if(isDateCalc){
			return new DateData(new Date(resultDateTime.getTime()));
		}else{
			return resultDateTime;
		}
	}	
	private static boolean isDate(Object o){
		return o instanceof DateTime || o instanceof Date;
	}
	/**
	 * Strings count only if every trimmed character is a digit, '.' or '-' and Double.parseDouble
	 * also accepts them, so "1e3", "+5" and blank text are rejected.
	 */
	private static boolean isNumber(Object o) {
		System.out.println("isNumber: = " + o.getClass().getName());
		if(o instanceof BigDecimal || o instanceof Double || o instanceof Integer){
			return true;
		}else if(o instanceof String){
			String s = (String)o;
			if (null == s || (null != s && s.trim().equals(""))) {
				return false;
			}
			try {
				s = s.trim();
				for (int i = 0; i < s.length(); i++) {
					char ch = s.charAt(i);
					if ((ch < '0' || ch > '9') && 
						 ch != '.' &&
						 ch != '-')
						return false;
				}
				Double.parseDouble(s);
				return true;
			} catch (NumberFormatException ex) {
				return false;
			}
		}else{
			return false;
		}
	    
	}
	// question data types: 4 = date, 5 = time, 6 = date and time
	private static boolean isDateQuestion(XPathExpression xpe, FormInstance model, EvaluationContext ec){
		// True for date (4), date-time (6) and time (5) questions.
		int questionType = getQuestionType(xpe, model, ec);
		return questionType == 4 ||
			   questionType ==  6 ||
			   questionType ==  5;
	}
	/**
	 * Only path expressions are resolved, relative to the context reference; anything else, or a
	 * path matching no node, yields -1.
	 */
	private static int getQuestionType(XPathExpression xpe, FormInstance model, EvaluationContext ec) {
		if(xpe instanceof XPathPathExpr) {
			XPathPathExpr p = (XPathPathExpr)xpe;
			TreeElement element = model.resolveReference(p.getReference().contextualize(ec.getContextRef()));
			return element != null ? element.dataType : -1;
		}
		return -1;
	}
}
