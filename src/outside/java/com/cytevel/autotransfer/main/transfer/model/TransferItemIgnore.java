/*
 * Stores a filename pattern, and a condition code telling how to match it, for the transfer item
 * whose id it holds. The codes 0 to 5 come in pairs, each match with its negation: start, end and
 * contain. toJson writes the filename and code, and findByItemId loads every rule for one item id.
 */
package com.cytevel.autotransfer.main.transfer.model;

import c.c.e_2;

import com.cytevel.autotransfer.main.data.db.AppDatabase;

import java.util.List;

import org.json.JSONObject;

public final class TransferItemIgnore extends e_2 {

	private static final int COND_CONTAIN = 4;
	private static final int COND_END = 2;
	private static final int COND_NOT_CONTAIN = 5;
	private static final int COND_NOT_END = 3;
	private static final int COND_NOT_START = 1;
	private static final int COND_START = 0;
	public static final Companion Companion = new Companion();
	private long item_id;
	private int cond;
	/**
	 * Defaults to an empty string, so toJson has a value to write even before setFilename is
	 * called.
	 */
	private String filename = "";

	public TransferItemIgnore() {
	}

	public TransferItemIgnore(long item_id) {
		this.item_id = item_id;
	}

	public final int getCond() {
		return this.cond;
	}

	public final void setCond(int cond) {
		this.cond = cond;
	}

	public final String getFilename() {
		return this.filename;
	}

	public final void setFilename(String filename) {
		this.filename = filename;
	}

	public final JSONObject toJson() {
		try {
			JSONObject e = new JSONObject();
			e.put("filename", this.filename);
			e.put("cond", this.cond);
			return e;
		} catch (Exception e) {
			// Any failure while building the JSON yields null, so callers must handle a null
			// result.
			return null;
		}

	}

	// Static form of Companion.findByItemId, for Kotlin callers.
	public static List<TransferItemIgnore> getListByTransferId(long id) {
		return Companion.findByItemId(id);
	}

	public static final class Companion {
		private Companion() {
		}

		public final List<TransferItemIgnore> findByItemId(long id) {
			// The id is bound as text, so 42 becomes "42".
			String _q = "itemid=?";
			List list;
			// The branches differ only in the extra arguments null, null and "1", which are passed
			// when the current mode is not available.
			boolean b  =AppDatabase.instance.isModeAvailable(AppDatabase.instance.getMode());
			if (b)
				  list = e_2.a(TransferItemIgnore.class, _q, new String[]{""+id});
			else list = e_2.a(TransferItemIgnore.class, _q, new String[]{""+id},null,null,"1");
			return list;
		}

	}


}
