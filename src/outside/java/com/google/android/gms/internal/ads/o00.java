/*
 * Logs the map's "string" entry after the prefix "Received log message: "; a missing entry prints
 * as null because String.valueOf turns null into that text.
 */
package com.google.android.gms.internal.ads;

import java.util.Map;

final class o00 implements v00<Object> {
    @Override
    public final void a(Object source, Map<String, String> map) {
        String message = String.valueOf(map.get("string"));
        tg0.e(message.length() != 0 ? "Received log message: ".concat(message) : new String("Received log message: "));
    }
}
