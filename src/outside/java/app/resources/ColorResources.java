/*
 * Resolves ColorStateLists by resource id. On API 23 and above, Context handles the lookup. Below
 * that, a per-Context cache is checked first, then the XML is inflated here and cached, and
 * finally ContextCompat takes over. Each cached entry records the Configuration in effect when it
 * was stored, and a lookup under a different configuration drops the entry and misses. Drawables
 * are handed to m0_2.h().j.
 */
package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.m0_2;
import androidx.core.content.ContextCompat;

import java.util.WeakHashMap;

/*
 * Helper for loading {@link ColorStateList}s and drawables from resources.
 */
@SuppressLint("RestrictedAPI")
public final class ColorResources {
	/**
	 * Gives each thread its own reusable TypedValue for isColorResource, so lookups don't allocate
	 * each time and threads don't share one instance.
	 */
	private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

	// Weak references to Context instances mapped to a SparseArray of any cached
	// ColorStateLists. ColorStateLists are mapped by their value's resource ID
	private static final WeakHashMap<Context, SparseArray<ColorStateEntry>> colorCache = new WeakHashMap<>(0);
	/**
	 * Guards colorCache and its SparseArrays, because neither WeakHashMap nor SparseArray is
	 * synchronized.
	 */
	private static final Object cacheLock = new Object();

	private static void cacheColorStateList(Context context, int value, ColorStateList entry) {
		synchronized (cacheLock) {
			SparseArray<ColorStateEntry> cache = colorCache.get(context);

			if (cache == null) {
				cache = new SparseArray<>();
				colorCache.put(context, cache);
			}

			// append stores the entry for this id, replacing any earlier one.
			cache.append(value, new ColorStateEntry(entry, context.getResources().getConfiguration()));
		}
	}

	private static ColorStateList getCachedColorStateList(Context context, int value) {
		synchronized (cacheLock) {
			SparseArray<ColorStateEntry> cache = colorCache.get(context);

			if (cache != null && cache.size() > 0) {
				ColorStateEntry entry = cache.get(value);
				if (entry != null) {
					// After a rotation, for example, the orientation differs, so equals fails, the
					// entry is dropped, and the caller re-inflates.
					if (entry.configuration.equals(context.getResources().getConfiguration())) {
						return entry.colorStateList;
					} else {
						// Remove invalid config-dependent entry
						cache.remove(value);
					}
				}
			}
			return null;
		}
	}

	public static ColorStateList getColorStateList(Context context, int resId) {
		if (Build.VERSION.SDK_INT >= 23) {
			return context.getColorStateList(resId);
		} else {
			ColorStateList cached = getCachedColorStateList(context, resId);
			if (cached != null) {
                return cached;
            } else {
				// This returns null for plain color resources or when inflation fails; in both
				// cases ContextCompat resolves the id and nothing is cached.
				cached = inflateColorStateList(context, resId);
				if (cached != null) {
					cacheColorStateList(context, resId, cached);
					return cached;
				} else {
					return ContextCompat.getColorStateList(context, resId);
				}
			}
		}
	}

	public static Drawable getDrawable(Context context, int resId) {
		return m0_2.h().j(context, resId);
	}

	private static TypedValue getTypedValue() {
		TypedValue tv = ColorResources.typedValueCache.get();
		if (tv == null) {
			tv = new TypedValue();
			ColorResources.typedValueCache.set(tv);
		}
		return tv;
	}

	private static ColorStateList inflateColorStateList(Context context, int resId) {
		if (isColorResource(context, resId)) {
			// The resource is a color, not a ColorStateList. Return null so it is resolved
			// as a normal color resource.
			return null;
		} else {
			Resources res = context.getResources();
			XmlResourceParser xml = res.getXml(resId);
			try {
				return u.a_2.a(res, xml, context.getTheme());
			} catch (Exception e) {
				Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
				return null;
			} finally {
				// The parser is closed whether inflation succeeds or throws.
				xml.close();
			}
		}
	}

	private static boolean isColorResource(Context context, int resId) {
		Resources r = context.getResources();
		TypedValue value = getTypedValue();

		// resolveRefs is true, so a reference to another resource is followed to its final value
		// before its type is checked.
		r.getValue(resId, value, true);

		// A resource holding an ARGB8 color has a type within the color range, so this returns
		// true. A selector XML file resolves to TYPE_STRING holding its path, so this returns
		// false.
		return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
	}

	/**
	 * Pairs an inflated list with the Configuration it was inflated under, for the staleness
	 * check.
	 */
	private static class ColorStateEntry {
		final ColorStateList colorStateList;
		final Configuration configuration;

		ColorStateEntry(ColorStateList list, Configuration config) {
			colorStateList = list;
			configuration = config;
		}
	}
}
