/*
 * Splits the SQL into tokens, then reads the field list, the scopes and the WHERE clause by
 * recursive descent, with OR binding looser than AND and AND looser than NOT, into a predicate
 * that tests an item through a lookup from property name to value.
 */
package com.fennolix.stubs.webdav;

// Stand-in Exchange 2003 WebDAV server for tests and tries (not a product component): the SQL
// of a SEARCH request. It reads SELECT "field", ... FROM SCOPE('DEEP|SHALLOW TRAVERSAL OF "url"',
// ...) or FROM "url", and a WHERE clause of comparisons (= != <> < <= > >= LIKE) joined by AND,
// OR, NOT and parentheses, with 'strings', numbers, true/false and CAST("value" AS 'type').

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DavSql
{
	/** One FROM scope: the traversal mode (DEEP or SHALLOW) and the folder URL. */
	static final class Scope
	{
		final boolean deep;
		final String url;

		Scope(boolean deep, String url)
		{
			this.deep = deep;
			this.url = url;
		}
	}

	final List<String> fields = new ArrayList<>();
	final List<Scope> scopes = new ArrayList<>();
	/** Tests an item, given as a function from a property name to its value (null if unset). */
	Predicate<Function<String, String>> where = p -> true;

	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:(\"[^\"]*\")|('(?:[^']|'')*')|(<=|>=|<>|!=|[=<>(),*])|([A-Za-z_][\\w.-]*)|(-?\\d+(?:\\.\\d+)?))");
	private static final Pattern SCOPE = Pattern.compile("(?i)\\s*(DEEP|SHALLOW|HIERARCHICAL)?\\s*(?:TRAVERSAL\\s+OF\\s+)?\"([^\"]*)\"\\s*");
	private static final Pattern DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})T(\\d{2}:\\d{2}:\\d{2}).*");

	private final List<String> tokens = new ArrayList<>();
	private int pos;

	static DavSql parse(String sql)
	{
		DavSql q = new DavSql();
		Matcher m = TOKEN.matcher(sql);
		int at = 0;
		while (at < sql.length() && m.find(at) && m.start() == at)
		{
			q.tokens.add(m.group().trim());
			at = m.end();
			while (at < sql.length() && Character.isWhitespace(sql.charAt(at)))
				at++;
		}
		if (at < sql.length())
			throw new IllegalArgumentException("Cannot read the query at: " + sql.substring(at));
		q.read();
		return q;
	}

	private String peek()
	{
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private boolean accept(String t)
	{
		if (peek().equalsIgnoreCase(t))
		{
			pos++;
			return true;
		}
		return false;
	}

	private String next()
	{
		if (pos >= tokens.size())
			throw new IllegalArgumentException("The query ends too early");
		return tokens.get(pos++);
	}

	private void expect(String t)
	{
		if (!accept(t))
			throw new IllegalArgumentException("Expected " + t + " but found " + peek());
	}

	private static String unquote(String t)
	{
		if (t.startsWith("'"))
			return t.substring(1, t.length() - 1).replace("''", "'");
		if (t.startsWith("\""))
			return t.substring(1, t.length() - 1);
		return t;
	}

	private void read()
	{
		expect("SELECT");
		do
		{
			String f = next();
			if (!f.equals("*"))
				fields.add(unquote(f));
		}
		while (accept(","));
		expect("FROM");
		if (accept("SCOPE"))
		{
			expect("(");
			do
				addScope(unquote(next()));
			while (accept(","));
			expect(")");
		}
		else
		{
			scopes.add(new Scope(false, unquote(next())));
		}
		if (accept("WHERE"))
			where = or();
		// ORDER BY and the like change nothing here
	}

	private void addScope(String s)
	{
		Matcher m = SCOPE.matcher(s);
		if (!m.matches())
			throw new IllegalArgumentException("Bad scope: " + s);
		scopes.add(new Scope(m.group(1) == null || !m.group(1).equalsIgnoreCase("SHALLOW"), m.group(2)));
	}

	private Predicate<Function<String, String>> or()
	{
		Predicate<Function<String, String>> p = and();
		while (accept("OR"))
			p = p.or(and());
		return p;
	}

	private Predicate<Function<String, String>> and()
	{
		Predicate<Function<String, String>> p = unary();
		while (accept("AND"))
			p = p.and(unary());
		return p;
	}

	private Predicate<Function<String, String>> unary()
	{
		if (accept("NOT"))
			return unary().negate();
		if (accept("("))
		{
			Predicate<Function<String, String>> p = or();
			expect(")");
			return p;
		}
		Function<Function<String, String>, String> left = operand();
		String op = next().toUpperCase(Locale.ROOT);
		if (op.equals("IS"))
		{
			boolean not = accept("NOT");
			expect("NULL");
			return p -> (left.apply(p) == null) != not;
		}
		Function<Function<String, String>, String> right = operand();
		return p -> compare(left.apply(p), op, right.apply(p));
	}

	private Function<Function<String, String>, String> operand()
	{
		String t = next();
		if (t.equalsIgnoreCase("CAST"))
		{
			expect("(");
			String v = unquote(next());
			expect("AS");
			// The target type is read but ignored, so the value stays plain text and compare later
			// treats it as a date or number only by its shape, whereas Exchange converts it to the
			// named type.
			next();
			expect(")");
			return p -> v;
		}
		if (t.startsWith("\""))
		{
			String name = unquote(t);
			return p -> p.apply(name);
		}
		if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false"))
		{
			String v = t.equalsIgnoreCase("true") ? "1" : "0";
			return p -> v;
		}
		String v = unquote(t);
		return p -> v;
	}

	static boolean compare(String a, String op, String b)
	{
		if (a == null || b == null)
			return op.equals("!=") || op.equals("<>") ? a != b : false;
		if (op.equals("LIKE"))
			return a.toLowerCase(Locale.ROOT).matches(Pattern.quote(b.toLowerCase(Locale.ROOT)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
		int c = order(a, b);
		switch (op)
		{
			case "=": return c == 0;
			case "!=": case "<>": return c != 0;
			case "<": return c < 0;
			case "<=": return c <= 0;
			case ">": return c > 0;
			case ">=": return c >= 0;
			default: throw new IllegalArgumentException("Unknown operator " + op);
		}
	}

	/** Dates as instants, numbers as numbers, booleans as 1/0, else text ignoring case. */
	private static int order(String a, String b)
	{
		Instant da = date(a), db = date(b);
		if (da != null && db != null)
			return da.compareTo(db);
		a = bool(a);
		b = bool(b);
		try
		{
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		}
		catch (NumberFormatException e)
		{
			return a.compareToIgnoreCase(b);
		}
	}

	private static String bool(String s)
	{
		return s.equalsIgnoreCase("true") ? "1" : s.equalsIgnoreCase("false") ? "0" : s;
	}

	/** Reads yyyy-MM-ddTHH:mm:ss[.fff][Z] as UTC. */
	static Instant date(String s)
	{
		Matcher m = DATE.matcher(s.trim());
		if (!m.matches())
			return null;
		return LocalDateTime.parse(m.group(1) + "T" + m.group(2)).toInstant(ZoneOffset.UTC);
	}
}
