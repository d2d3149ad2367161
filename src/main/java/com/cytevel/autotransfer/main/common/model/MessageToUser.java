/*
 * A Sugar ORM record storing flags for one-time messages shown to the user, used as a single row
 * that is created on first access. The static helpers read or set showAllowBg on that row; each
 * call goes back to the database.
 */
package com.cytevel.autotransfer.main.common.model;

import com.orm.SugarRecord;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MessageToUser extends SugarRecord {
    private boolean showAllowBg;
    private boolean showGetCodeForPro;
    public static final MessageToUser.Companion Companion = new MessageToUser.Companion(null);

    /**
     * Reading can still write, because getInstance saves a new row when none exists.
     */
    public static boolean isAllowBgMessageShown() {
        return Companion.isAllowBgShown();
    }

    public static void markAllowBgMessageShown() {
        Companion.enableAllowBg();
    }

    public final boolean getShowAllowBg() {
        return this.showAllowBg;
    }

    public final void setShowAllowBg(boolean showAllowBg) {
        this.showAllowBg = showAllowBg;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Never returns null: when no record is found, a new one is created and save() is called on
         * it.
         */
        public final MessageToUser getInstance() {
            // Takes the first stored row, so if several rows exist, the others are never read.
            MessageToUser user = SugarRecord.first(MessageToUser.class);
            if (user == null) {
                user = new MessageToUser();
                user.save();
            }

            return user;
        }

        public final boolean isAllowBgShown() {
            return MessageToUser.Companion.getInstance().getShowAllowBg();
        }

        /**
         * Changing the field alone does not persist it; the save call below writes it.
         */
        public final void enableAllowBg() {
            MessageToUser user = this.getInstance();
            user.setShowAllowBg(true);
            user.save();
        }
    }
}
