package com.zk.adengine.lk_expression;

import com.zk.adengine.lk_sdk.GameContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An expression of a scene attribute: numbers, variables by bare name, + - * /, parentheses and
 * the comparisons == != &lt; &lt;= &gt; &gt;=, which give 1 or 0. Without text it has its default
 * value. With a listener it tells the listener when a variable that it reads changes.
 */
public class Expression {

	public interface Listener {
		void onValueChanged(String name, float value);
	}

	private static final Pattern VARIABLE = Pattern.compile("[A-Za-z_]\\w*");
	private static final String[] COMPARISONS = { "==", "!=", ">=", "<=", ">", "<" };

	public String text;
	private final GameContext context;
	private final String name;
	private final float defaultValue;
	private final Listener listener;
	private float value;

	// State of one evaluation
	private int pos;
	private String overrideName;
	private Float overrideValue;

	/**
	 * The text is evaluated once here, so a malformed text throws IllegalArgumentException.
	 * dimension marks an expression of a position or size; this engine evaluates all alike.
	 */
	public Expression(GameContext context, String name, String text, float defaultValue,
			Listener listener, boolean dimension) {
		this.context = context;
		this.name = name;
		this.text = text;
		this.defaultValue = defaultValue;
		this.listener = listener;
		evaluate(null, null);
		if (listener != null && text != null) {
			Matcher m = VARIABLE.matcher(text);
			while (m.find())
				context.addReader(m.group(), this);
		}
	}

	public float value() {
		return value;
	}

	/** Computes the value; variable, when given with a value, reads as that value. */
	public void evaluate(String variable, Float variableValue) {
		if (text == null || text.trim().isEmpty()) {
			value = defaultValue;
			return;
		}
		overrideName = variable;
		overrideValue = variableValue;
		pos = 0;
		float result = comparison();
		skipSpaces();
		if (pos < text.length())
			throw error();
		value = result;
	}

	/** Called by the GameContext when a variable that this expression reads changes. */
	public void onVariableChanged(String variable, float variableValue) {
		evaluate(variable, variableValue);
		listener.onValueChanged(variable, variableValue);
	}

	private float comparison() {
		float left = sum();
		for (String op : COMPARISONS) {
			if (accept(op)) {
				float right = sum();
				boolean result;
				switch (op) {
					case "==": result = left == right; break;
					case "!=": result = left != right; break;
					case ">=": result = left >= right; break;
					case "<=": result = left <= right; break;
					case ">": result = left > right; break;
					default: result = left < right; break;
				}
				return result ? 1 : 0;
			}
		}
		return left;
	}

	private float sum() {
		float result = product();
		while (true) {
			if (accept("+"))
				result += product();
			else if (accept("-"))
				result -= product();
			else
				return result;
		}
	}

	private float product() {
		float result = unary();
		while (true) {
			if (accept("*"))
				result *= unary();
			else if (accept("/"))
				result /= unary();
			else
				return result;
		}
	}

	private float unary() {
		if (accept("-"))
			return -unary();
		if (accept("(")) {
			float result = comparison();
			if (!accept(")"))
				throw error();
			return result;
		}
		skipSpaces();
		int start = pos;
		if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
				pos++;
			try {
				return Float.parseFloat(text.substring(start, pos));
			} catch (NumberFormatException e) {
				throw error();
			}
		}
		Matcher m = VARIABLE.matcher(text).region(pos, text.length());
		if (!m.lookingAt())
			throw error();
		pos = m.end();
		String variable = m.group();
		if (variable.equals(overrideName) && overrideValue != null)
			return overrideValue;
		return context.getNumber(variable);
	}

	private boolean accept(String token) {
		skipSpaces();
		if (!text.startsWith(token, pos))
			return false;
		pos += token.length();
		return true;
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad expression " + name + " at " + pos + ": " + text);
	}
}
