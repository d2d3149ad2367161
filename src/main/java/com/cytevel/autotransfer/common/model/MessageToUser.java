package com.cytevel.autotransfer.common.model;

import c.c.e_2;

/**
 * Nothing is cached in this class; every lookup goes through e_2.c again, so callers always get
 * what it returns at that moment.
 */
public final class MessageToUser extends e_2 {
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
		 * A freshly built instance has c() called once before it is returned.
		 */
		public final MessageToUser getInstance() {
			MessageToUser messageToUser = e_2.c(MessageToUser.class);
			if (messageToUser == null) {
				messageToUser = new MessageToUser();
				messageToUser.c();
			}
			return messageToUser;
		}

		public final boolean isShowAllowBg() {
			return getInstance().getShowAllowBg();
		}

		/**
		 * c() runs after the flag changes, as on the creation path in getInstance.
		 */
		public final void enableAllowBg() {
			MessageToUser inst = getInstance();
			inst.setShowAllowBg(true);
			inst.c();
		}


	}


}
