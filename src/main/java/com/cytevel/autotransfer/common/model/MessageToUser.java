package com.cytevel.autotransfer.common.model;

import com.orm.SugarRecord;

/**
 * Nothing is cached in this class; every lookup goes through SugarRecord.first again, so callers always get
 * what it returns at that moment.
 */
public final class MessageToUser extends SugarRecord {
	public static final Companion Companion = new Companion();

	private boolean showAllowBg;
	private boolean showGetCodeForPro;

	public final boolean getShowAllowBg() {
		return showAllowBg;
	}

	public final void setShowAllowBg(boolean z) {
		showAllowBg = z;
	}
	public static final class Companion {
		private Companion() {
		}



		/**
		 * A freshly built instance is saved once before it is returned.
		 */
		public final MessageToUser getInstance() {
			MessageToUser messageToUser = SugarRecord.first(MessageToUser.class);
			if (messageToUser == null) {
				messageToUser = new MessageToUser();
				messageToUser.save();
			}
			return messageToUser;
		}

		public final boolean isShowAllowBg() {
			return getInstance().getShowAllowBg();
		}

		/**
		 * save() runs after the flag changes, as on the creation path in getInstance.
		 */
		public final void enableAllowBg() {
			MessageToUser inst = getInstance();
			inst.setShowAllowBg(true);
			inst.save();
		}


	}


}
