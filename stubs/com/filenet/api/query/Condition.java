/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A WHERE condition, evaluated for real: property names as written, =, >= and <=, "and", parentheses,
 * '...' strings with '' for a quote, and timestamps yyyyMMddTHHmmssZ (UTC). What it cannot parse
 * throws EngineRuntimeException.
 */
package com.filenet.api.query;

import com.filenet.api.exception.EngineRuntimeException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Condition {
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:(\\d{8}T\\d{6}Z)|('(?:[^']|'')*')|(>=|<=|=|\\(|\\))|(\\w+))");

	private final String text;
	private final List<Object> tokens = new ArrayList<Object>();
	private int next;
	/** A test of one object's values. */
	private final Test test;

	private interface Test {
		boolean test(Map<String, Object> values);
	}

	/** A name or an operator, as apart from a literal value. */
	private static class Word {
		final String text;

		Word(String text) {
			this.text = text;
		}
	}

	Condition(String text) {
		this.text = text;
		Matcher m = TOKEN.matcher(text);
		for (int at = 0; !text.substring(at).trim().isEmpty(); at = m.end()) {
			m.region(at, text.length());
			if (!m.lookingAt()) {
				throw error();
			}
			if (m.group(1) != null) {
				tokens.add(timestamp(m.group(1)));
			} else if (m.group(2) != null) {
				String quoted = m.group(2);
				tokens.add(quoted.substring(1, quoted.length() - 1).replace("''", "'"));
			} else {
				tokens.add(new Word(m.group(3) != null ? m.group(3) : m.group(4)));
			}
		}
		test = expression();
		if (next != tokens.size()) {
			throw error();
		}
	}

	boolean test(Map<String, Object> values) {
		return test.test(values);
	}

	private Test expression() {
		final Test first = term();
		if (next < tokens.size() && isWord("and")) {
			next++;
			final Test rest = expression();
			return new Test() {
				public boolean test(Map<String, Object> values) {
					return first.test(values) && rest.test(values);
				}
			};
		}
		return first;
	}

	private Test term() {
		if (isWord("(")) {
			next++;
			Test inner = expression();
			if (!isWord(")")) {
				throw error();
			}
			next++;
			return inner;
		}
		if (!(token() instanceof Word) || !((Word) token()).text.matches("\\w+")) {
			throw error();
		}
		final String name = ((Word) tokens.get(next++)).text;
		if (!(isWord("=") || isWord(">=") || isWord("<="))) {
			throw error();
		}
		final String operator = ((Word) tokens.get(next++)).text;
		// Only a quoted string or a timestamp counts as a literal here. An unquoted number such as
		// 5 becomes a Word, and an Id written as {...} does not tokenize, so both throw, while the
		// engine's SQL accepts both.
		if (token() == null || token() instanceof Word) {
			throw error();
		}
		final Object literal = tokens.get(next++);
		return new Test() {
			public boolean test(Map<String, Object> values) {
				Object value = values.get(name);
				int compared;
				if (literal instanceof Date && value instanceof Date) {
					compared = ((Date) value).compareTo((Date) literal);
				} else if (literal instanceof String && value != null) {
					// Any non-null value, a Date included, is compared by its toString in
					// case-sensitive String order, so 10 >= '9' is false. The engine compares
					// numbers by value.
					compared = value.toString().compareTo((String) literal);
				} else {
					return false;
				}
				return operator.equals("=") ? compared == 0 : operator.equals(">=") ? compared >= 0 : compared <= 0;
			}
		};
	}

	private Object token() {
		return next < tokens.size() ? tokens.get(next) : null;
	}

	private boolean isWord(String word) {
		return token() instanceof Word && ((Word) token()).text.equalsIgnoreCase(word);
	}

	private static Date timestamp(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(text);
		} catch (ParseException e) {
			throw new EngineRuntimeException(null, "Bad timestamp " + text);
		}
	}

	private EngineRuntimeException error() {
		return new EngineRuntimeException(null, "Cannot parse the condition: " + text);
	}
}
