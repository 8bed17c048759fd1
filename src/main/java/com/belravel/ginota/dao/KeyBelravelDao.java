/*
 * Hands out blocks of numeric keys from a counter table that has one row per table name. It uses a
 * compare-and-set UPDATE in place of a lock.
 */
package com.belravel.ginota.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class KeyBelravelDao {
	/**
	 * The table name is concatenated into the SQL, not bound as a parameter, and a subclass may
	 * replace it.
	 */
	protected String keyTable = "KEY_BELRAVEL";

	//reserves totalKey numbers for tableName and answers the first
	public int getKeyNoByTableName(Connection conn, int totalKey, String tableName) throws Exception {
		int key = 0;

		try (PreparedStatement selectStmt = conn.prepareStatement("SELECT KEY_NO FROM " + keyTable + " WHERE TABLE_NAME=?");
				PreparedStatement updateStmt = conn.prepareStatement("UPDATE " + keyTable + " SET KEY_NO=? WHERE TABLE_NAME=? AND KEY_NO=?")) {
			selectStmt.setString(1, tableName);
			updateStmt.setString(2, tableName);
			//retry when another call took the same key first
			do {
				try (ResultSet rs = selectStmt.executeQuery()) {
					// If tableName has no row, getInt fails and the error surfaces as
					// "getKeyNoByTableName : Error".
					rs.next();
					key = rs.getInt(1);
				}
				// With KEY_NO at 100 and totalKey 5, the row becomes 105 and the caller owns 100
				// to 104. The update matches only while KEY_NO is still 100.
				updateStmt.setInt(1, key + totalKey);
				updateStmt.setInt(3, key);
			} while (updateStmt.executeUpdate() == 0);
		} catch (Exception e) {
			throw new Exception("getKeyNoByTableName : Error :" + e);
		}

		return key;
	}
}
