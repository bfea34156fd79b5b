/*
 * SQL Server stand-in (stubs/sqlserver), not the real server: a small TDS 7.1 server that the
 * real jTDS driver connects to as it would to SQL Server. It checks the sa login and hands every
 * statement on to an H2 database in its MSSQLServer mode, which does the real work; the T-SQL
 * that H2 does not take as written is translated on the way in. It serves SQL batches and the
 * sp_cursoropen, sp_cursorfetch and sp_cursorclose calls that jTDS makes for scrollable results.
 *
 * Start: java sqlserver.TdsServer PORT PASSWORD DATABASE [SQL files...]
 * It listens on this machine only, loads schema.sql and then the given files.
 */
package sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TdsServer implements Closeable {
	/** The H2 database behind the server, for loading shop data. */
	public final String url;
	final String password, database;
	final ServerSocket socket;

	static final int INT = 0, BIGINT = 1, FLOAT = 2, DECIMAL = 3, DATETIME = 4, STRING = 5;
	static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
	static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10;
	/** SQL_Latin1_General_CP1_CI_AS */
	static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

	public TdsServer(int port, String password, String database, String... sqlFiles) throws Exception {
		this.password = password;
		this.database = database;
		Class.forName("org.h2.Driver"); // registers H2 where its class loader is new (Robolectric's sandboxes)
		url = "jdbc:h2:mem:" + database + System.nanoTime()
				+ ";MODE=MSSQLServer;IGNORECASE=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("RUNSCRIPT FROM 'classpath:sqlserver/schema.sql'");
			for (String file : sqlFiles) {
				s.execute("RUNSCRIPT FROM '" + file.replace("'", "''") + "'");
			}
		}
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Thread session = new Thread(new Session(socket.accept()));
					session.setDaemon(true);
					session.start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		String[] files = new String[Math.max(0, args.length - 3)];
		System.arraycopy(args, Math.min(3, args.length), files, 0, files.length);
		TdsServer server = new TdsServer(args.length > 0 ? Integer.parseInt(args[0]) : 1433,
				args.length > 1 ? args[1] : "sa", args.length > 2 ? args[2] : "POS", files);
		System.out.println("SQL Server stand-in on 127.0.0.1:" + server.getPort() + ", database " + server.database);
		Thread.currentThread().join();
	}

	// ---- T-SQL that H2 does not take as written ----

	static final Pattern DATE_LITERAL = Pattern.compile("'(\\d{4})/(\\d{1,2})/(\\d{1,2})(?: (\\d{1,2}):(\\d{2}):(\\d{2}))?'");
	static final Pattern LIKE_CLASS = Pattern.compile("([\\w.\\[\\]]+)\\s+LIKE\\s+'((?:[^']|'')*\\[(?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);
	static final Map<String, String> STYLES = Map.of("108", "HH:mm:ss", "111", "yyyy/MM/dd", "121", "yyyy-MM-dd HH:mm:ss.SSS");

	static String translate(String sql) {
		Matcher m = DATE_LITERAL.matcher(sql);
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(b, String.format("TIMESTAMP '%s-%02d-%02d %02d:%s:%s'", m.group(1),
					Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
					m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
					m.group(5) == null ? "00" : m.group(5), m.group(6) == null ? "00" : m.group(6)));
		}
		sql = m.appendTail(b).toString().replace("@@MAX_PRECISION", "38");
		// CONVERT(varchar(n), date, style) gives the style's text cut to n characters
		sql = rewrite(sql, "CONVERT", a -> a.size() == 3 && STYLES.containsKey(a.get(2).trim())
				? "LEFT(FORMATDATETIME(" + a.get(1) + ", '" + STYLES.get(a.get(2).trim()) + "'), "
						+ a.get(0).replaceAll("\\D", "") + ")" : null);
		// ISNULL takes the type of its first argument; H2 prefers a number over text
		sql = rewrite(sql, "ISNULL", a -> "COALESCE(" + a.get(0) + ", CAST(" + a.get(1) + " AS VARCHAR))");
		m = LIKE_CLASS.matcher(sql);
		b = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(b, Matcher.quoteReplacement("REGEXP_LIKE(" + m.group(1) + ", '^"
					+ likeToRegex(m.group(2).replace("''", "'")).replace("'", "''") + "$', 'i')"));
		}
		return m.appendTail(b).toString();
	}

	static String likeToRegex(String like) {
		StringBuilder r = new StringBuilder();
		boolean inClass = false;
		for (char c : like.toCharArray()) {
			if (inClass) {
				r.append(c == '\\' ? "\\\\" : String.valueOf(c));
				inClass = c != ']';
			} else if (c == '[') {
				r.append(c);
				inClass = true;
			} else if (c == '%') {
				r.append(".*");
			} else if (c == '_') {
				r.append('.');
			} else {
				r.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c);
			}
		}
		return r.toString();
	}

	/** Replaces each call of the function by what make gives for its arguments (null keeps it). */
	static String rewrite(String sql, String function, Function<List<String>, String> make) {
		Matcher m = Pattern.compile("\\b" + function + "\\s*\\(", Pattern.CASE_INSENSITIVE).matcher(sql);
		StringBuilder b = new StringBuilder();
		int from = 0;
		while (m.find(from)) {
			List<String> args = new ArrayList<>();
			int depth = 0, start = m.end(), i = start;
			boolean quoted = false;
			for (; i < sql.length(); i++) {
				char c = sql.charAt(i);
				if (c == '\'') quoted = !quoted;
				else if (quoted) continue;
				else if (c == '(') depth++;
				else if (c == ')' && depth-- == 0) break;
				else if (c == ',' && depth == 0) {
					args.add(rewrite(sql.substring(start, i), function, make));
					start = i + 1;
				}
			}
			args.add(rewrite(sql.substring(start, Math.min(i, sql.length())), function, make));
			String made = make.apply(args);
			b.append(sql, from, m.start()).append(made == null ? sql.substring(m.start(), Math.min(i + 1, sql.length())) : made);
			from = Math.min(i + 1, sql.length());
		}
		return b.append(sql.substring(from)).toString();
	}

	// ---- results ----

	static class Result {
		String[] names;
		int[] kinds, scales;
		List<Object[]> rows = new ArrayList<>();

		Result(ResultSet rs) throws SQLException {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			names = new String[n];
			kinds = new int[n];
			scales = new int[n];
			for (int i = 0; i < n; i++) {
				names[i] = md.getColumnLabel(i + 1);
				scales[i] = Math.max(0, Math.min(38, md.getScale(i + 1)));
				switch (md.getColumnType(i + 1)) {
					case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
						kinds[i] = INT; break;
					case Types.BIGINT: kinds[i] = BIGINT; break;
					case Types.REAL: case Types.FLOAT: case Types.DOUBLE: kinds[i] = FLOAT; break;
					case Types.NUMERIC: case Types.DECIMAL:
						kinds[i] = md.getColumnTypeName(i + 1).startsWith("DECFLOAT") ? FLOAT : DECIMAL; break;
					case Types.DATE: case Types.TIMESTAMP: kinds[i] = DATETIME; break;
					default: kinds[i] = STRING;
				}
			}
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					switch (kinds[i]) {
						case INT: case BIGINT: row[i] = rs.getLong(i + 1); break;
						case FLOAT: row[i] = rs.getDouble(i + 1); break;
						case DECIMAL: row[i] = rs.getBigDecimal(i + 1); break;
						case DATETIME:
							Timestamp t = rs.getTimestamp(i + 1);
							row[i] = t == null ? null : t.toLocalDateTime();
							break;
						default: row[i] = rs.getString(i + 1);
					}
					if (rs.wasNull()) row[i] = null;
				}
				rows.add(row);
			}
		}
	}

	/** A static server cursor: every row, and the block that the last fetch returned. */
	static class Cursor {
		Result result;
		int start, count;

		void fetch(int type, int rownum, int nrows) {
			int total = result.rows.size(), s;
			switch (type) {
				case 1: s = 1; break;
				case 2: s = start < 1 ? 1 : start + count; break;
				case 4: s = start - nrows < 1 ? (start > 1 ? 1 : 0) : start - nrows; break;
				case 8: s = total == 0 ? 0 : Math.max(1, total - nrows + 1); break;
				case 16: s = rownum < 0 ? total + rownum + 1 : rownum; break;
				case 32: s = start + rownum; break;
				default: s = start;
			}
			start = Math.max(0, Math.min(s, total + 1));
			count = start < 1 ? 0 : Math.min(nrows, total - start + 1);
		}
	}

	// ---- the TDS stream ----

	static class Out extends ByteArrayOutputStream {
		Out b(int v) { write(v); return this; }
		Out s(int v) { return b(v).b(v >> 8); }
		Out i(int v) { return s(v).s(v >> 16); }
		Out l(long v) { return i((int) v).i((int) (v >> 32)); }
		Out chars(String v) { byte[] u = v.getBytes(StandardCharsets.UTF_16LE); write(u, 0, u.length); return this; }
		Out bvar(String v) { v = v.length() > 128 ? v.substring(0, 128) : v; return b(v.length()).chars(v); }
		Out usvar(String v) { return s(v.length()).chars(v); }
		Out token(int token, Out body) { b(token).s(body.size()); write(body.buf, 0, body.size()); return this; }
		void clear(int at, int bits) { buf[at] &= ~bits; }
	}

	class Session implements Runnable {
		final Socket client;
		final Out out = new Out();
		final Map<Integer, Cursor> cursors = new HashMap<>();
		Connection h2;
		int handles = 0;

		Session(Socket client) {
			this.client = client;
		}

		public void run() {
			try (Socket c = client) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				OutputStream os = c.getOutputStream();
				while (true) {
					ByteArrayOutputStream message = new ByteArrayOutputStream();
					int type, status;
					do {
						type = in.read();
						if (type < 0) return;
						status = in.read();
						byte[] payload = new byte[in.readUnsignedShort() - 4];
						in.readFully(payload);
						message.write(payload, 4, payload.length - 4);
					} while ((status & 1) == 0);
					ByteBuffer m = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
					out.reset();
					boolean open = true;
					switch (type) {
						case 0x10: open = login(m); break;
						case 0x01: batch(new String(m.array(), StandardCharsets.UTF_16LE)); break;
						case 0x03: rpc(m); break;
						case 0x06: done(DONE, 0x20, 0); break;
						default: return;
					}
					send(os);
					if (!open) return;
				}
			} catch (IOException | RuntimeException e) {
			} finally {
				try {
					if (h2 != null) h2.close();
				} catch (SQLException ignored) {
				}
			}
		}

		void send(OutputStream os) throws IOException {
			byte[] data = out.toByteArray();
			int pos = 0;
			do {
				int n = Math.min(4088, data.length - pos);
				os.write(new byte[] {4, (byte) (pos + n == data.length ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, 1, 0});
				os.write(data, pos, n);
				pos += n;
			} while (pos < data.length);
			os.flush();
		}

		String login7(ByteBuffer m, int at) {
			int offset = m.getShort(at) & 0xFFFF, length = m.getShort(at + 2) & 0xFFFF;
			return new String(m.array(), offset, length * 2, StandardCharsets.UTF_16LE);
		}

		boolean login(ByteBuffer m) throws IOException {
			char[] pw = login7(m, 44).toCharArray();
			for (int i = 0; i < pw.length; i++) {
				int c = pw[i];
				pw[i] = (char) ((((c >> 4) & 0x0F0F) | ((c << 4) & 0xF0F0)) ^ 0x5A5A);
			}
			String user = login7(m, 40), db = login7(m, 68);
			// Only the login sa is accepted, in any letter case, with the password given at start.
			// This is unlike SQL Server, where any login it knows may connect.
			if (!user.equalsIgnoreCase("sa") || !new String(pw).equals(password)) {
				error(18456, 14, "Login failed for user '" + user + "'.");
			} else if (!db.isEmpty() && !db.equalsIgnoreCase(database)) {
				error(4060, 11, "Cannot open database \"" + db + "\" requested by the login. The login failed.");
			} else {
				try {
					h2 = DriverManager.getConnection(url);
				} catch (SQLException e) {
					throw new IOException(e);
				}
				out.token(0xE3, new Out().b(1).bvar(database).bvar("master"));
				Out collation = new Out().b(7).b(5);
				collation.write(COLLATION, 0, 5);
				out.token(0xE3, collation.b(0));
				out.token(0xAD, new Out().b(1).b(0x71).b(0).b(0).b(1).bvar("Microsoft SQL Server").b(8).b(0).b(0).b(1));
				done(DONE, 0, 0);
				return true;
			}
			done(DONE, ERROR, 0);
			return false;
		}

		void error(int number, int severity, String message) {
			out.token(0xAA, new Out().i(number).b(1).b(severity).usvar(message.split("\n")[0])
					.bvar("FLYSTUB").bvar("").s(1));
		}

		/** Writes a DONE token and returns where its status byte stands. */
		int done(int token, int status, long rows) {
			int at = out.size() + 1;
			out.b(token).s(status).s(0).i((int) rows);
			return at;
		}

		void result(Result r, List<Object[]> rows) {
			out.b(0x81).s(r.names.length);
			for (int i = 0; i < r.names.length; i++) {
				out.s(0).s(1);
				switch (r.kinds[i]) {
					case INT: out.b(0x26).b(4); break;
					case BIGINT: out.b(0x26).b(8); break;
					case FLOAT: out.b(0x6D).b(8); break;
					// Decimal columns are always declared with precision 38 and H2's scale, where
					// SQL Server sends the precision the column was declared with.
					case DECIMAL: out.b(0x6A).b(17).b(38).b(r.scales[i]); break;
					case DATETIME: out.b(0x6F).b(8); break;
					default: out.b(0xE7).s(8000).write(COLLATION, 0, 5);
				}
				out.bvar(r.names[i]);
			}
			for (Object[] row : rows) {
				out.b(0xD1);
				for (int i = 0; i < row.length; i++) {
					Object v = row[i];
					if (v == null) {
						if (r.kinds[i] == STRING) out.s(0xFFFF);
						else out.b(0);
						continue;
					}
					switch (r.kinds[i]) {
						case INT: out.b(4).i(((Long) v).intValue()); break;
						case BIGINT: out.b(8).l((Long) v); break;
						case FLOAT: out.b(8).l(Double.doubleToLongBits((Double) v)); break;
						case DECIMAL:
							BigDecimal d = ((BigDecimal) v).setScale(r.scales[i], RoundingMode.HALF_UP);
							byte[] be = d.unscaledValue().abs().toByteArray();
							out.b(17).b(d.signum() < 0 ? 0 : 1);
							for (int k = 0; k < 16; k++) out.b(k < be.length ? be[be.length - 1 - k] : 0);
							break;
						case DATETIME:
							LocalDateTime t = (LocalDateTime) v;
							out.b(8).i((int) ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDate()))
									.i((int) (t.toLocalTime().toNanoOfDay() * 3 / 10_000_000));
							break;
						default:
							String text = (String) v;
							// Text is cut at 4000 characters, and every text column is declared as
							// an nvarchar of 8000 bytes. SQL Server returns the column's own type
							// and the full value of max-length columns.
							text = text.length() > 4000 ? text.substring(0, 4000) : text;
							out.s(text.length() * 2).chars(text);
					}
				}
			}
		}

		void batch(String sql) {
			int last = -1;
			for (String line : sql.split("\r?\n")) {
				String statement = line.trim();
				// Each line of the batch runs as its own statement, and lines starting with SET
				// are skipped with no effect. SQL Server parses the whole batch together, so there
				// a statement written over several lines runs and SET options take effect; here
				// the statement fails.
				if (statement.isEmpty() || statement.toUpperCase().startsWith("SET ")) continue;
				try (Statement s = h2.createStatement()) {
					if (s.execute(translate(statement))) {
						Result r = new Result(s.getResultSet());
						result(r, r.rows);
						last = done(DONE, MORE | COUNT, r.rows.size());
					} else {
						last = done(DONE, MORE | COUNT, s.getUpdateCount());
					}
				} catch (SQLException e) {
					// Every failure from H2 is sent as error 50000 at severity 16, with the first
					// line of H2's message. SQL Server would send its own error number, severity
					// and text.
					error(50000, 16, e.getMessage());
					last = done(DONE, MORE | ERROR, 0);
				}
			}
			if (last < 0) done(DONE, 0, 0);
			else out.clear(last, MORE);
		}

		Object value(ByteBuffer m) {
			int type = m.get() & 0xFF, length;
			switch (type) {
				case 0x26:
					m.get();
					length = m.get();
					return length == 0 ? null : length == 8 ? m.getLong() : length == 4 ? m.getInt() : length == 2 ? m.getShort() : m.get();
				case 0xE7: case 0xEF: case 0xA7: case 0xAF:
					m.getShort();
					m.position(m.position() + 5);
					length = m.getShort() & 0xFFFF;
					return length == 0xFFFF ? null : text(m, length, type < 0xE0);
				case 0x63: case 0x23:
					m.getInt();
					m.position(m.position() + 5);
					return text(m, m.getInt(), type == 0x23);
				default:
					throw new IllegalArgumentException("parameter type 0x" + Integer.toHexString(type));
			}
		}

		String text(ByteBuffer m, int bytes, boolean ansi) {
			String s = new String(m.array(), m.position(), bytes, ansi ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE);
			m.position(m.position() + bytes);
			return s;
		}

		void rpc(ByteBuffer m) {
			while (m.hasRemaining()) {
				int length = m.getShort() & 0xFFFF;
				String name;
				if (length == 0xFFFF) {
					int id = m.getShort();
					name = id == 2 ? "sp_cursoropen" : id == 7 ? "sp_cursorfetch" : id == 9 ? "sp_cursorclose" : "sp_" + id;
				} else {
					name = text(m, length * 2, false);
				}
				m.getShort();
				List<Object> params = new ArrayList<>();
				List<Integer> outputs = new ArrayList<>();
				while (m.hasRemaining() && (m.get(m.position()) & 0xFF) != 0x80 && (m.get(m.position()) & 0xFF) != 0xFF) {
					m.position(m.position() + 1 + 2 * (m.get(m.position()) & 0xFF));
					if ((m.get() & 1) != 0) outputs.add(params.size());
					params.add(value(m));
				}
				if (m.hasRemaining()) m.get();
				call(name.toLowerCase(), params, outputs, !m.hasRemaining());
			}
		}

		int number(Object v) {
			return v == null ? 0 : ((Number) v).intValue();
		}

		void call(String name, List<Object> p, List<Integer> outputs, boolean last) {
			int status = last ? 0 : MORE;
			try {
				if (name.equals("sp_cursoropen")) {
					Cursor c = new Cursor();
					try (Statement s = h2.createStatement(); ResultSet rs = s.executeQuery(translate((String) p.get(1)))) {
						c.result = new Result(rs);
					}
					cursors.put(++handles, c);
					result(c.result, new ArrayList<>());
					done(DONEINPROC, MORE, 0);
					p.set(0, handles);
					p.set(2, number(p.get(2)) & 0xFFF);
					p.set(4, c.result.rows.size());
				} else if (name.equals("sp_cursorfetch")) {
					Cursor c = cursors.get(number(p.get(0)));
					if (number(p.get(1)) == 256) {
						p.set(2, c.start);
						p.set(3, c.result.rows.size());
					} else {
						c.fetch(number(p.get(1)), number(p.get(2)), number(p.get(3)));
						result(c.result, c.count == 0 ? new ArrayList<>() : c.result.rows.subList(c.start - 1, c.start - 1 + c.count));
						done(DONEINPROC, MORE | COUNT, c.count);
					}
				} else if (name.equals("sp_cursorclose")) {
					cursors.remove(number(p.get(0)));
				} else {
					// Only the three cursor procedures are served. Any other procedure, system
					// ones such as sp_executesql included, gets error 2812 here even where SQL
					// Server has it.
					error(2812, 16, "Could not find stored procedure '" + name + "'.");
					done(DONEPROC, status | ERROR, 0);
					return;
				}
			} catch (SQLException e) {
				error(50000, 16, e.getMessage());
				done(DONEPROC, status | ERROR, 0);
				return;
			}
			out.b(0x79).i(0);
			for (int i : outputs) {
				out.token(0xAC, new Out().bvar("").b(1).i(0).b(0x26).b(4).b(4).i(number(p.get(i))));
			}
			done(DONEPROC, status, 0);
		}
	}
}
