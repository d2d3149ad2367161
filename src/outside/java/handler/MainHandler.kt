/*
 * Builds a main-looper Handler whose messages are asynchronous where the platform allows, wrapped
 * for shared use.
 */
package handler

import android.os.Build
import android.os.Handler
import android.os.Looper

object MainHandler {

    /**
     * Null when creating the handler throws.
     */
    val mainWrapper: BaseHandlerWrapper? = runCatching {
        HandlerWrapper(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()

// Creates an asynchronous handler for the looper when requested and supported
fun createHandler(
    looper: Looper,
    async: Boolean,
): Handler {
    if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // API 28 and up provide Handler.createAsync, called here by reflection.
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        // Older releases are asked for a constructor taking an async flag; if it is absent, a
        // normal handler is used.
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                java.lang.Boolean.TYPE
            )
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }
        return constructor.newInstance(looper, null, true)
    }
    return Handler(looper)
}

}
