/*
 * Evaluates an arithmetic expression string to a double by recursive descent: evaluate resets the
 * cursor and reads the first token, then parseSum, parseTerm, parsePower and parseUnary each
 * handle one precedence level and call the next tighter one, with parseNumber turning a numeric
 * token into a value. All methods share the expression, index, token and tokenType fields; each
 * parse method expects token to hold the next unconsumed token and leaves it just past what it
 * consumed. Every failure, including division by zero and unbalanced parentheses, surfaces as a
 * NumberFormatException with a translated message.
 */
package core;

import gui.TheApp;

import java.text.MessageFormat;

final class ExpressionParser {

    private String expression;
    private int index;
    /**
     * Current token text; end of input is the one-character string "\0", so the operator loops can
     * always read token.charAt(0).
     */
    private String token;
    /**
     * Token kind: 0 for end of input or an unrecognised character, 1 for an operator, 2 for a name
     * starting with a letter, 3 for a numeric literal.
     */
    private int tokenType;

    ExpressionParser() {
        expression = null;
        index = 0;
        token = null;
        tokenType = 0;
    }

    @Override
    public final String toString() {
        return MessageFormat.format("Exp = {0}\tIndex = {1}\tToken = {2}\tTokenType = {3}",
                this.expression, Integer.toString(this.index),
                this.token, Integer.toString(this.tokenType));
    }

    private void nextToken() {
        char aChar;
        int length;

        tokenType = 0;
        token = "";

        if (index >= (length = expression.length())) {
            // A one-character sentinel instead of an empty string lets callers test charAt(0)
            // without a length check, and it matches no operator, so every operator loop stops.
            token = "\0";
            return;
        }

        while ((index < length) && Character.isWhitespace(expression.charAt(index))) {
            index++;
        }

        if (index >= length) {
            token = "\0";
            return;
        }

        if (isOperator(aChar = expression.charAt(index))) {
            token += aChar;
            index++;
            tokenType = 1;
            return;
        }

        // A name runs until an operator or end of input; parseNumber rejects type 2, so any name
        // ends in a syntax error.
        if (Character.isLetter(aChar)) {

            while (!isOperator(aChar)) {
                token += aChar;
                index++;

                if (index >= length) {
                    break;
                }

                aChar = expression.charAt(index);
            }

            tokenType = 2;
            return;
        }

        // Digits continue through any non-operator character, so "12ab" becomes one token that
        // Double.parseDouble rejects.
        if (Character.isDigit(aChar) || (aChar == '.')) {
            while (true) {
                token += aChar;

                if (++index >= length) {
                    break;
                }

                // an exponent marker takes the following sign as part of the number
                if (Character.toLowerCase(aChar) == 'e') {
                    // For "1e-3", once 'e' is appended the '-' is read here without the operator
                    // test, so the whole "1e-3" stays one token.
                    aChar = expression.charAt(index);
                    continue;
                } else if (isOperator(aChar = expression.charAt(index))) {
                    break;
                }
            }

            tokenType = 3;
            return;
        }

        // Any other character becomes a type 0 token without advancing index; parseNumber then
        // reports a syntax error.
        token += aChar;
    }

    private static boolean isOperator(char aChar) {
        // Space is listed so that it ends a number or name; '=' becomes an operator token but no
        // parse method accepts it.
        if ((" +-/*%^=()").indexOf(aChar) >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Powers combine left to right, so 2^3^2 is (2^3)^2; operands come from parseUnary, so a sign
     * binds tighter than ^ and -2^2 raises -2.
     */
    private double parsePower() {
        double aResult = parseUnary();

        while (token.charAt(0) == '^') {
            nextToken();
            aResult = Units.safePow(aResult, parseUnary());
        }

        return aResult;
    }

    private double parseTerm() {
        double aResult = parsePower();
        double aPow;
        char anOperator;

        while (true) {
            if (((anOperator = token.charAt(0)) != '*') && (anOperator != '/') && (anOperator != '%')) {
                return aResult;
            }

            nextToken();
            aPow = parsePower();

            switch (anOperator) {
                case '*':
                    aResult *= aPow;
                    continue;

                case '/':
                    // A zero divisor, including -0.0, which compares equal to 0.0, raises an error
                    // instead of yielding infinity or NaN.
                    if (aPow != 0.0) {
                        aResult /= aPow;
                        continue;
                    } else {
                        throw new NumberFormatException(TheApp.translate("CalcExDivisionByZero"));
                    }

                case '%':
                    if (aPow != 0.0) {
                        aResult %= aPow;
                        continue;
                    } else {
                        throw new NumberFormatException(TheApp.translate("CalcExDivisionByZero"));
                    }
            }
        }
    }

    private double parseUnary() {
        double aResult;
        String aSign = " ";

        // Only one leading sign is taken; for "--2" the second '-' reaches parseNumber as an
        // operator token and raises a syntax error.
        if ((((tokenType == 1) && token.equals("+")) || token.equals("-"))) {
            aSign = token;
            nextToken();
        }

        if (token.equals("(")) {
            nextToken();
            aResult = parseSum();

            if (!token.equals(")")) {
                throw new NumberFormatException(TheApp.translate("CalcExUnbalancedParentheses"));
            }

            nextToken();
        } else {
            aResult = parseNumber();
        }

        if (aSign.equals("-")) {
            aResult = -aResult;
        }

        return aResult;
    }

    private double parseNumber() {
        double aNumber;

        switch (tokenType) {
            case 3:
                try {
                    aNumber = (Double.parseDouble(token));
                    nextToken();
                } catch (NumberFormatException aNumberFormatExcept) {
                    throw new NumberFormatException(TheApp.translate("CalcExSyntaxError"));
                } catch (ArithmeticException anArithExcept) {
                    throw new NumberFormatException(TheApp.translate("CalcExSyntaxError"));
                }

                return aNumber;

            default:
                throw new NumberFormatException(TheApp.translate("CalcExSyntaxError"));
        }
    }

    private double parseSum() {
        double aResult = parseTerm();
        double aTerm;
        char anOperator;

        while (true) {
            if (((anOperator = token.charAt(0)) != '+') && (anOperator != '-')) {
                return aResult;
            }

            nextToken();
            aTerm = parseTerm();

            switch (anOperator) {
                case '+':
                    aResult += aTerm;
                    continue;

                case '-':
                    aResult -= aTerm;
                    continue;
            }
        }
    }

    /**
     * Requires a non-null string; the parse state lives in instance fields, so one instance must
     * not evaluate two expressions at once.
     */
    final double evaluate(String anExpression) {
        double aResult;

        this.expression = anExpression;
        index = 0;
        nextToken();

        if (token.equals("\0")) {
            throw new NumberFormatException(TheApp.translate("CalcExNoExpressionPresent"));
        }

        aResult = parseSum();

        // Leftover input, such as the "3" in "2 3" or an unmatched ")", stops parseSum early and
        // is reported here.
        if (!token.equals("\0")) {
            throw new NumberFormatException(TheApp.translate("CalcExSyntaxError"));
        }

        return aResult;
    }
}
