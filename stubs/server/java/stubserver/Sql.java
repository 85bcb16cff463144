/*
 * Stands in for the back end's data layer (ADO.NET on SQL Server): runs SQL on the H2 database
 * and renders result tables the way the .NET service's DataSet XML did.
 */
package stubserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Sql {
	private static final Pattern CONVERT_120 =
			Pattern.compile("(?i)convert\\s*\\(\\s*varchar\\s*\\(\\s*10\\s*\\)\\s*,\\s*([^,()]+?)\\s*,\\s*120\\s*\\)");

	/** A result: column names as the SELECT writes them, and each row's values as text. */
	static final class Table {
		final List<String> columns = new ArrayList<String>();
		final List<String[]> rows = new ArrayList<String[]>();
	}

	private Sql() {
	}

	/** T-SQL that H2 lacks: Convert(varchar(10),x,120) is a yyyy-MM-dd date text. */
	static String rewrite(String sql) {
		// Only the varchar(10) form with style 120 becomes FORMATDATETIME. SQL Server's CONVERT
		// also takes other types, lengths and styles, such as varchar(19) with style 120 for date
		// and time, and those reach H2 unchanged.
		return CONVERT_120.matcher(sql).replaceAll("FORMATDATETIME($1,'yyyy-MM-dd')");
	}

	private static ResultSet run(Connection c, String sql, Object... params) throws SQLException {
		if (params.length == 0) {
			Statement s = c.createStatement();
			s.closeOnCompletion();
			return s.executeQuery(rewrite(sql));
		}
		PreparedStatement ps = c.prepareStatement(sql);
		ps.closeOnCompletion();
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps.executeQuery();
	}

	/** Rows from start, at most len of them (len < 0: all). NULL numbers are 0, NULL text is empty. */
	private static Table read(Connection c, String sql, int start, int len, Object... params) throws SQLException {
		Table t = new Table();
		try (ResultSet r = run(c, sql, params)) {
			ResultSetMetaData m = r.getMetaData();
			for (int i = 1; i <= m.getColumnCount(); i++)
				t.columns.add(label(sql, m.getColumnLabel(i), i));
			for (int n = 0; r.next() && (len < 0 || n < start + len); n++) {
				if (n < start)
					continue;
				String[] row = new String[t.columns.size()];
				for (int i = 1; i <= row.length; i++)
					row[i - 1] = text(r.getObject(i), m.getColumnType(i));
				t.rows.add(row);
			}
		}
		return t;
	}

	static Table query(Connection c, String sql, Object... params) throws SQLException {
		return read(c, sql, 0, -1, params);
	}

	static Table part(Connection c, String sql, int start, int len) throws SQLException {
		return read(c, sql, start, len);
	}

	/** The first value of the first row, or null. */
	static String scalar(Connection c, String sql) throws SQLException {
		try (ResultSet r = run(c, sql)) {
			if (!r.next() || r.getObject(1) == null)
				return null;
			return text(r.getObject(1), r.getMetaData().getColumnType(1));
		}
	}

	/** Runs a ';' batch; the rows affected by all its statements (H2 would count only the first's). */
	static int execute(Connection c, String sql) throws SQLException {
		try (Statement s = c.createStatement()) {
			int count = 0;
			for (String one : statements(sql))
				if (!s.execute(rewrite(one)))
					count += Math.max(0, s.getUpdateCount());
			return count;
		}
	}

	/** Splits at the ';' outside string literals. */
	private static List<String> statements(String sql) {
		List<String> list = new ArrayList<String>();
		boolean quoted = false;
		int from = 0;
		for (int i = 0; i <= sql.length(); i++) {
			if (i < sql.length() && sql.charAt(i) == '\'')
				quoted = !quoted;
			if (i == sql.length() || sql.charAt(i) == ';' && !quoted) {
				if (!sql.substring(from, i).trim().isEmpty())
					list.add(sql.substring(from, i));
				from = i + 1;
			}
		}
		return list;
	}

	/** SQL Server keeps a column's case as the query writes it (alias first); H2 gives the table's case. */
	private static String label(String sql, String label, int index) {
		if (label.isEmpty())
			return "Column" + index;
		Matcher alias = Pattern.compile("(?i)(?<!\\w)as\\s+(" + Pattern.quote(label) + ")(?!\\w)").matcher(sql);
		if (alias.find())
			return alias.group(1);
		Matcher m = Pattern.compile("(?i)(?<!\\w)" + Pattern.quote(label) + "(?!\\w)").matcher(sql);
		return m.find() ? m.group() : label;
	}

	private static String text(Object value, int type) {
		if (value == null) {
			switch (type) {
			case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT: case Types.BOOLEAN:
			case Types.BIT: case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
				return "0";
			default:
				return "";
			}
		}
		if (value instanceof Timestamp)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
		if (value instanceof Boolean)
			return (Boolean) value ? "1" : "0";
		return value.toString();
	}

	/** NewDataSet/Table/column XML; open and close are the markup brackets ('<' '>' or the SOAP answer's '{' '}'). */
	static String xml(Table t, char open, char close) {
		StringBuilder b = new StringBuilder().append(open).append("NewDataSet").append(close);
		for (String[] row : t.rows) {
			b.append(open).append("Table").append(close);
			for (int i = 0; i < row.length; i++) {
				String name = t.columns.get(i);
				b.append(open).append(name).append(close).append(escape(row[i]))
						.append(open).append('/').append(name).append(close);
			}
			b.append(open).append("/Table").append(close);
		}
		return b.append(open).append("/NewDataSet").append(close).toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("{", "&#123;")
				.replace("}", "&#125;").replace("\n", "&#10;").replace("\r", "&#13;");
	}
}
