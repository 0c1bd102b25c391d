/*
 * Turns an XPath string into a tree of expression nodes in two passes: lex splits the whole text
 * into a token list ending in an END token, then a recursive-descent chain from parseOr down to
 * parsePrimary reads that list through the shared cursor pos. Each precedence level calls the next
 * tighter one and folds repeated operators left to right. parsePath decides between a location
 * path (absolute, relative or from current()) and a primary expression such as a literal, a
 * parenthesised expression or a function call. Every rejection is reported as an
 * XPathSyntaxException carrying the source text.
 */
package org.elrovex.xpath.parser;

import java.util.Vector;

import org.elrovex.xpath.expr.XPathArithExpr;
import org.elrovex.xpath.expr.XPathBoolExpr;
import org.elrovex.xpath.expr.XPathCmpExpr;
import org.elrovex.xpath.expr.XPathEqExpr;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathNumNegExpr;
import org.elrovex.xpath.expr.XPathNumericLiteral;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.expr.XPathQName;
import org.elrovex.xpath.expr.XPathStep;
import org.elrovex.xpath.expr.XPathStringLiteral;
import org.elrovex.xpath.expr.XPathUnionExpr;

/**
 * Parses XPath text into expression nodes. Precedence from loosest: or, and, = != (also ==),
 * &lt; &lt;= &gt; &gt;=, + -, * div mod, ^ (power), unary minus, |, paths. Paths take child names,
 * *, ., .., a final @attribute and predicates; current() may start a path. The descendant axis
 * (//), axis names and variables are not read.
 */
public class XPathParser {
    /**
     * Token kinds; OP covers punctuation, the operator words and the marker text "*n", which the
     * lexer gives a star that acts as a name test rather than multiplication.
     */
    private static final int NUM = 0, STR = 1, NAME = 2, OP = 3, END = 4;

    private static class Token {
        final int type;
        final String text;

        Token(int type, String text) {
            this.type = type;
            this.text = text;
        }

        /**
         * Only OP tokens match, so a NAME token spelled "and" or "div" never counts as an
         * operator.
         */
        boolean is(String op) {
            return type == OP && text.equals(op);
        }

        public String toString() {
            return type == END ? "end of expression" : "'" + text + "'";
        }
    }

    /**
     * Always ends with exactly one END token; pos is the index of the next unread token.
     */
    private final Vector<Token> tokens;
    private final String source;
    private int pos;

    private XPathParser(String source) throws XPathSyntaxException {
        this.source = source;
        this.tokens = lex(source);
    }

    public static XPathExpression parse(String xpath) throws XPathSyntaxException {
        if (xpath == null) {
            throw new XPathSyntaxException("no expression");
        }
        XPathParser p = new XPathParser(xpath);
        XPathExpression x = p.parseOr();
        // Anything left after a complete expression is an error; for "a b" the path a is read,
        // then the NAME b remains and is reported.
        if (p.peek().type != END) {
            throw p.error("unexpected " + p.peek());
        }
        return x;
    }

    // ---- lexer

    private static boolean isOperatorName(String s) {
        return s.equals("and") || s.equals("or") || s.equals("div") || s.equals("mod");
    }

    /** A name or * is an operator when the token before it ends an operand. */
    private static boolean operatorExpected(Vector<Token> ts) {
        // At the start of the input nothing precedes, so a leading "*" is a name test and a
        // leading "and" is a plain name.
        if (ts.isEmpty()) {
            return false;
        }
        Token t = ts.lastElement();
        if (t.type == NUM || t.type == STR) {
            return true;
        }
        if (t.type == NAME) {
            return true;
        }
        // "." and ".." are whole steps and "*n" a whole name test, so each ends an operand; in "*
        // * 2" the tokens become "*n", "*", 2.
        return t.text.equals(")") || t.text.equals("]") || t.text.equals(".") || t.text.equals("..") || t.text.equals("*n");
    }

    private static Vector<Token> lex(String s) throws XPathSyntaxException {
        Vector<Token> ts = new Vector<Token>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                // There is no escaping: a string runs to the next identical quote, so a
                // single-quoted string cannot contain an apostrophe.
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new XPathSyntaxException("unterminated string in: " + s);
                }
                ts.addElement(new Token(STR, s.substring(i + 1, end)));
                i = end + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                // Digits and dots are taken together without checking, so "1.2.3" becomes one NUM
                // token and is rejected later as a bad number.
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                ts.addElement(new Token(NUM, s.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                // Names go on through letters, digits, _, -, . and :, stopping before "::"; so
                // "a-b" is a single name and subtraction needs spaces, as in "a - b".
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_-.:".indexOf(s.charAt(j)) >= 0) && !s.startsWith("::", j)) {
                    j++;
                }
                String name = s.substring(i, j);
                // and/or/div/mod are operators only where an operator is expected
                ts.addElement(new Token(isOperatorName(name) && operatorExpected(ts) ? OP : NAME, name));
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                // Two-character operators are tried first so that "<=" is not split into "<" and
                // "=".
                if (two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("==") || two.equals("..") || two.equals("//") || two.equals("::")) {
                    ts.addElement(new Token(OP, two));
                    i += 2;
                } else if ("+-*/|=<>()[],@.^$".indexOf(c) >= 0) {
                    // * is multiplication after an operand, a name test otherwise
                    ts.addElement(new Token(OP, c == '*' ? (operatorExpected(ts) ? "*" : "*n") : String.valueOf(c)));
                    i++;
                } else {
                    throw new XPathSyntaxException("unexpected character '" + c + "' in: " + s);
                }
            }
        }
        // The END sentinel lets peek() be called at the end of input without going out of range.
        ts.addElement(new Token(END, ""));
        return ts;
    }

    // ---- parser

    private Token peek() {
        return tokens.elementAt(pos);
    }

    private Token peek(int ahead) {
        // Lookahead past the end is clamped to the END token.
        return tokens.elementAt(Math.min(pos + ahead, tokens.size() - 1));
    }

    private Token next() {
        // Consuming END moves pos past the last token; in each path here that can do so the parser
        // throws straight away.
        return tokens.elementAt(pos++);
    }

    private void expect(String op) throws XPathSyntaxException {
        if (!peek().is(op)) {
            throw error("expected '" + op + "' but found " + peek());
        }
        pos++;
    }

    private XPathSyntaxException error(String message) {
        return new XPathSyntaxException(message + " in: " + source);
    }

    /**
     * Each level loops to fold operators left to right: "a or b or c" becomes OR(OR(a, b), c).
     */
    private XPathExpression parseOr() throws XPathSyntaxException {
        XPathExpression x = parseAnd();
        while (peek().is("or")) {
            next();
            x = new XPathBoolExpr(XPathBoolExpr.OR, x, parseAnd());
        }
        return x;
    }

    private XPathExpression parseAnd() throws XPathSyntaxException {
        XPathExpression x = parseEquality();
        while (peek().is("and")) {
            next();
            x = new XPathBoolExpr(XPathBoolExpr.AND, x, parseEquality());
        }
        return x;
    }

    private XPathExpression parseEquality() throws XPathSyntaxException {
        XPathExpression x = parseRelational();
        while (peek().is("=") || peek().is("==") || peek().is("!=")) {
            // "=" and "==" both build an equality test; only "!=" builds the negated one.
            boolean equal = !next().text.equals("!=");
            x = new XPathEqExpr(equal, x, parseRelational());
        }
        return x;
    }

    private XPathExpression parseRelational() throws XPathSyntaxException {
        XPathExpression x = parseAdditive();
        while (true) {
            // -1 signals that the next token is not a relational operator, which ends the loop.
            int op = peek().is("<") ? XPathCmpExpr.LT : peek().is(">") ? XPathCmpExpr.GT
                    : peek().is("<=") ? XPathCmpExpr.LTE : peek().is(">=") ? XPathCmpExpr.GTE : -1;
            if (op < 0) {
                return x;
            }
            next();
            x = new XPathCmpExpr(op, x, parseAdditive());
        }
    }

    private XPathExpression parseAdditive() throws XPathSyntaxException {
        XPathExpression x = parseMultiplicative();
        while (peek().is("+") || peek().is("-")) {
            // "5 - 2 - 1" folds to SUBTRACT(SUBTRACT(5, 2), 1), giving 2.
            int op = next().text.equals("+") ? XPathArithExpr.ADD : XPathArithExpr.SUBTRACT;
            x = new XPathArithExpr(op, x, parseMultiplicative());
        }
        return x;
    }

    private XPathExpression parseMultiplicative() throws XPathSyntaxException {
        XPathExpression x = parsePower();
        // "*" here is only ever multiplication, since stars in name-test position were lexed as
        // "*n".
        while (peek().is("*") || peek().is("div") || peek().is("mod")) {
            String t = next().text;
            int op = t.equals("*") ? XPathArithExpr.MULTIPLY : t.equals("div") ? XPathArithExpr.DIVIDE : XPathArithExpr.MODULO;
            x = new XPathArithExpr(op, x, parsePower());
        }
        return x;
    }

    private XPathExpression parsePower() throws XPathSyntaxException {
        // Powers also fold left: "2^3^2" becomes POW(POW(2, 3), 2), which is 64.
        XPathExpression x = parseUnary();
        while (peek().is("^")) {
            next();
            x = new XPathArithExpr(XPathArithExpr.POW, x, parseUnary());
        }
        return x;
    }

    private XPathExpression parseUnary() throws XPathSyntaxException {
        // Unary minus sits below ^ in this chain, so "-2^2" parses as POW(NEG(2), 2); the
        // recursion lets "- -x" negate twice.
        if (peek().is("-")) {
            next();
            return new XPathNumNegExpr(parseUnary());
        }
        return parseUnion();
    }

    private XPathExpression parseUnion() throws XPathSyntaxException {
        XPathExpression x = parsePath();
        while (peek().is("|")) {
            next();
            x = new XPathUnionExpr(x, parsePath());
        }
        return x;
    }

    private boolean atStep() {
        Token t = peek();
        // A name followed by "(" is a function call and not a step, except text and node, which
        // are node tests.
        return t.is(".") || t.is("..") || t.is("@") || t.is("*n")
                || (t.type == NAME && !(peek(1).is("(") && !isNodeType(t.text)));
    }

    private static boolean isNodeType(String name) {
        return name.equals("text") || name.equals("node");
    }

    private XPathExpression parsePath() throws XPathSyntaxException {
        if (peek().is("//")) {
            throw error("the descendant axis (//) is not supported");
        }
        if (peek().is("/")) {
            next();
            // A lone "/" gives a root path with an empty step array.
            return new XPathPathExpr(XPathPathExpr.INIT_CONTEXT_ROOT, atStep() ? parseSteps() : new XPathStep[0]);
        }
        if (atStep()) {
            return new XPathPathExpr(XPathPathExpr.INIT_CONTEXT_RELATIVE, parseSteps());
        }
        XPathExpression x = parsePrimary();
        // A current() call with no arguments becomes a path starting from the current context,
        // optionally continued by "/" and further steps.
        if (x instanceof XPathFuncExpr && ((XPathFuncExpr) x).id.name.equals("current") && ((XPathFuncExpr) x).args.length == 0) {
            XPathStep[] steps = new XPathStep[0];
            if (peek().is("/")) {
                next();
                steps = parseSteps();
            }
            return new XPathPathExpr(XPathPathExpr.INIT_CONTEXT_CURRENT, steps);
        }
        // A primary expression cannot be followed by a predicate or a path here.
        if (peek().is("[") || peek().is("/") || peek().is("//")) {
            throw error("paths and predicates after " + x + " are not supported");
        }
        return x;
    }

    private XPathStep[] parseSteps() throws XPathSyntaxException {
        Vector<XPathStep> steps = new Vector<XPathStep>();
        while (true) {
            steps.addElement(parseStep());
            if (peek().is("//")) {
                throw error("the descendant axis (//) is not supported");
            }
            // Steps are joined only by single "/" tokens; anything else ends the path.
            if (!peek().is("/")) {
                break;
            }
            next();
        }
        XPathStep[] a = new XPathStep[steps.size()];
        steps.copyInto(a);
        return a;
    }

    private XPathStep parseStep() throws XPathSyntaxException {
        XPathStep step;
        Token t = next();
        // "." and ".." return before the predicate loop, so a "[" after them is left unread and
        // ends in a syntax error further up.
        if (t.is(".")) {
            return new XPathStep(XPathStep.AXIS_SELF, null);
        } else if (t.is("..")) {
            return new XPathStep(XPathStep.AXIS_PARENT, null);
        } else if (t.is("@")) {
            // "@*" is rejected, because a star after "@" lexes as the OP token "*n" and not as a
            // NAME.
            Token n = next();
            if (n.type != NAME) {
                throw error("attribute name expected after '@'");
            }
            step = new XPathStep(XPathStep.AXIS_ATTRIBUTE, n.text);
        } else if (t.is("*n")) {
            step = new XPathStep(XPathStep.AXIS_CHILD, "*");
        } else if (t.type == NAME) {
            // The lexer stops a name before "::", so an axis such as "child::x" arrives here as
            // NAME child followed by "::".
            if (peek().is("::")) {
                throw error("axis names are not supported");
            }
            if (isNodeType(t.text) && peek().is("(")) {
                next();
                expect(")");
                // node() is a child step over all children; text() is the node's own text, which the instance keeps on the node
                return t.text.equals("node") ? new XPathStep(XPathStep.AXIS_CHILD, "*") : new XPathStep(XPathStep.AXIS_SELF, null);
            }
            step = new XPathStep(XPathStep.AXIS_CHILD, t.text);
        } else {
            throw error("step expected but found " + t);
        }
        // Any number of predicates may follow; each is a full expression, and they are stored in
        // the order written.
        while (peek().is("[")) {
            next();
            step.predicates.addElement(parseOr());
            expect("]");
        }
        return step;
    }

    private XPathExpression parsePrimary() throws XPathSyntaxException {
        Token t = next();
        if (t.type == NUM) {
            try {
                // A malformed number such as "1.2.3" makes Double.parseDouble throw, which is
                // reported as a syntax error.
                return new XPathNumericLiteral(Double.parseDouble(t.text));
            } catch (NumberFormatException e) {
                throw error("bad number " + t);
            }
        } else if (t.type == STR) {
            return new XPathStringLiteral(t.text);
        } else if (t.is("(")) {
            XPathExpression x = parseOr();
            expect(")");
            return x;
        } else if (t.is("$")) {
            throw error("variables are not supported");
        } else if (t.type == NAME && peek().is("(")) {
            next();
            Vector<XPathExpression> args = new Vector<XPathExpression>();
            // "f()" yields an empty argument array; otherwise arguments are full expressions
            // separated by commas.
            if (!peek().is(")")) {
                args.addElement(parseOr());
                while (peek().is(",")) {
                    next();
                    args.addElement(parseOr());
                }
            }
            expect(")");
            XPathExpression[] a = new XPathExpression[args.size()];
            args.copyInto(a);
            return new XPathFuncExpr(new XPathQName(t.text), a);
        }
        throw error("unexpected " + t);
    }
}
