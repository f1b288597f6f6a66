package com.sytadex.stubs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 001's database, which the platform's servers share: the coupon definitions, stores and stamps that
 * 001 reads in its own tables. Settings (system properties): stubs.db.url, stubs.db.username,
 * stubs.db.password; by default the README's sytadex1 on this machine.
 */
final class Db {

	private Db() {
	}

	/** The rows of a query, each by column label. */
	static List<Map<String, Object>> rows(String sql, Object... args) {
		try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> out = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				out.add(row);
			}
			return out;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	static int update(String sql, Object... args) {
		try (Connection c = connect(); PreparedStatement ps = prepare(c, sql, args)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getProperty("stubs.db.url", "jdbc:mariadb://127.0.0.1:3306/sytadex1"),
				System.getProperty("stubs.db.username", "root"), System.getProperty("stubs.db.password", ""));
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}
}
