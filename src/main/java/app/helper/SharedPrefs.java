/*
 * Gives static access to one private SharedPreferences file named after the app's package, shared
 * across the process. init must run first: until then, getValue returns the default and putValue
 * does nothing. Both methods choose the typed accessor from the value's runtime class.
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

	private static SharedPreferences preferences;
	private static SharedPreferences.Editor editor;

	public static void init(Context context) {
		preferences = context.getSharedPreferences(context
				.getApplicationContext().getPackageName(),
				Context.MODE_PRIVATE);
		if (null != preferences)
			editor = preferences.edit();
	}

	public static Object getValue(String key, Object defValue) {

		if (null == preferences)
			return defValue;

		// defValue must not be null. Types outside the five handled return defValue unread. A Byte
		// is stored as an unsigned int and comes back as an Integer, so (byte)-1 reads as 255.
		if (defValue.getClass() == Integer.class)
			return preferences.getInt(key, (Integer) defValue);

		else if (defValue.getClass() == Boolean.class)
			return preferences.getBoolean(key, (Boolean) defValue);

		else if (defValue.getClass() == String.class)
			return preferences.getString(key, new String((String) defValue));

		else if (defValue.getClass() == Byte.class)
			return preferences.getInt(key, (Byte) defValue & 0xff);

		else if (defValue.getClass() == Long.class)
			return preferences.getLong(key, (Long) defValue);

		return defValue;
	}

	public static void putValue(String key, Object value) {
		if (null == editor)
			return;

		if (value.getClass() == Integer.class)
			editor.putInt(key, (Integer) value);

		else if (value.getClass() == Boolean.class)
			editor.putBoolean(key, (Boolean) value);

		else if (value.getClass() == String.class)
			editor.putString(key, (String) value);

		else if (value.getClass() == Byte.class)
			editor.putInt(key, (Byte) value & 0xff);

		else if (value.getClass() == Long.class)
			editor.putLong(key, (Long) value);

		// Every call writes synchronously, and an unhandled type still commits with no change.
		editor.commit();
	}
}
