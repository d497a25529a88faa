/*
 * Holds one AppSingleton, a JsonHttpClient created when the class loads and shared through
 * getInstance.
 */
package app.helper;

public class AppSingleton extends JsonHttpClient {

	private static AppSingleton instance = new AppSingleton();

	public static AppSingleton getInstance() {
		return instance;
	}
	
}
