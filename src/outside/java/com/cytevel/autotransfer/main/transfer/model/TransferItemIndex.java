/*
 * Records the last-modified time of one named entry under a parent, for one transfer item.
 * findOrCreate looks up the row matching all three keys and returns the first match. If none
 * exists, it builds an entry with last-modified 0 and calls c() on it before returning it.
 */
package com.cytevel.autotransfer.main.transfer.model;

import c.c.e_2;
import c.c.f.f_2;

import java.util.List;

public final class TransferItemIndex extends e_2 {
	public static final Companion Companion = new Companion();

	private long itemId;
	@f_2
	private long id;
	private long last_modified;
	private String name;
	private long parentId;

	public final long getLastModified() {
		return this.last_modified;
	}

	/**
	 * Unlike setLastModified, this calls c() right after storing the time.
	 */
	public final void setLastModifiedAndSave(long time) {
		last_modified = time;
		c();
	}

	public final void setLastModified(long t) {
		last_modified = t;
	}

	public final void setParentId(long parent_id) {
		parentId = parent_id;
	}

	public final long getId() {
		return id;
	}

	public final void setItemId(long item_id) {
		itemId = item_id;
	}

	public final void setName(String origin_name) {
		name = origin_name;
	}

	public static final class Companion {
		private Companion() {
		}

		public final TransferItemIndex findOrCreate(long parent_id, long item_id, String origin_name) {
			// All three keys are bound as strings, so the ids are concatenated with an empty
			// string.
			List list = e_2.a(TransferItemIndex.class, "parent_id = ? and item_id = ? and name = ?",
					new String[]{parent_id + "", item_id + "", origin_name}, null,null, "1");
			if (list.isEmpty()) {
				TransferItemIndex tii = new TransferItemIndex();
				tii.setParentId(parent_id);
				tii.setItemId(item_id);
				tii.setName(origin_name);
				// A new entry starts with a last-modified time of 0.
				tii.setLastModified(0L);
				tii.c();

				return tii;
			} else {
				Object o = list.get(0);
				return (TransferItemIndex) o;
			}
		}
	}
}
