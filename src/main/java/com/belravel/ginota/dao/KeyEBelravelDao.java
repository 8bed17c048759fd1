/*
 * Same key allocation as its parent, using the KEY_EBELRAVEL table.
 */
package com.belravel.ginota.dao;

public class KeyEBelravelDao extends KeyBelravelDao {
	public KeyEBelravelDao() {
		keyTable = "KEY_EBELRAVEL";
	}
}
