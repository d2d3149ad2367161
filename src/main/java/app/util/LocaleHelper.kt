package app.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    /**
     * An empty code follows the system language; any other code becomes the context's locale.
     */
    fun wrap(context: Context, code: String): Context {
        if (code.isEmpty()) return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(code))
        return context.createConfigurationContext(config)
    }
}
