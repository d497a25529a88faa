/*
 * Hosts five tabs (wall, book, seed, to-do, person) whose fragments are added once under the tags
 * in tabTags and then hidden or shown, never replaced. Each tab switch follows one path: a
 * TabLayout selection fires onTabSelected, which posts showTab through a Handler. showTab hides
 * the old tag's fragment, shows or creates the new one, and refreshes it when AppPrefs holds a
 * pending flag. Notification extras ("type") choose or change the tab in onCreate and onNewIntent.
 * On a fresh start EnterTask posts device data to the server, caches the returned arrays in
 * SharedPrefs, then parses them into VirtueData on three worker threads.
 */
package com.vellavio.sixplusthebook;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.fragments.SeedNewFragment;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.FirebaseTokenTask;
import app.helper.OfflineSyncManager;
import app.helper.SharedPrefs;
import app.prefs.AppPrefs;
import app.prefs.VirtueData;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ThingShareActivity implements SeedTodoFragment.OnSeedTodoResultListener, MessageFragment.PlantListener, WallFragment.OnSocialShareListener, FragmentPersonShared.SocialShareListener, SeedCustomFragment.SeedResultListener, FragmentPersonNotice.OnSocialShareListener {
	private TabLayout tabLayout;
	/**
	 * Each index is the tab position and the showTab switch case, and each string is a fragment
	 * manager tag; removePersonFragment and onPause use the literal "person", which must stay
	 * equal to index 4.
	 */
	private final String[] tabTags = new String[] {
			"wall", "book", "seed_new", "todo", "person"
	};
	/**
	 * Tab position from 0 to 4; onSaveInstanceState saves it and onCreate restores it.
	 */
	private int currentTabId = 0;

	// task started with the Firebase device token
	private FirebaseTokenTask firebaseTokenTask = null;
	/**
	 * Non-null while a task exists, which stops onCreate from starting a second one;
	 * onPostExecute, onCancelled and onDestroy set it back to null.
	 */
	private EnterTask enterTask = null;

	/**
	 * showTab hides the fragment found under this tag before it moves to the new tab, so the tag
	 * must match what is really shown.
	 */
	private String currentFragmentTag = "wall";
	private String pendingTag = "";
	/**
	 * Set only on a fresh create; setupTabs reads it to force the first fragment onto the screen.
	 */
	private boolean tabReloadPending = false;
	private Bundle intentExtras = null;
	/**
	 * Set when a notification arrives in a running activity, so showTab calls the one-time
	 * loadPending method; it is cleared when that happens or when the target fragment has to be
	 * created.
	 */
	private boolean scrollPending = false;
	private boolean firstLoginDone = false;

	/**
	 * While true, showTab returns at once, so tab switches that are posted after onPause are
	 * dropped.
	 */
	private boolean paused = false;
	private int pendingType = 0;
	private String pendingData = "";

	/**
	 * Every TabLayout listener callback holds this lock while it recolours a tab or refreshes its
	 * fragment.
	 */
	private Object tabLock = new Object();
	private Object dialogLock = new Object();

	private BroadcastReceiver connectivityReceiver = null;

	public MainActivity() {
	}

	/**
	 * Returns false on the first call and true on every later call; the flag is saved with the
	 * instance state, so recreation does not reset it.
	 */
	public boolean consumeFirstLogin() {
		if(firstLoginDone)
			return true;
		firstLoginDone = true;
		return false;
	}
	public String getCurrentFragmentTag() {
		return currentFragmentTag;
	}
	public String getPendingTag() {
		return pendingTag;
	}
	/**
	 * One-shot read: it returns the stored value and resets it to "", so a second call gets ""
	 * until setPendingTypeAndData runs again.
	 */
	public String takePendingData() {
		String data = pendingData;
		pendingData = "";
		return data;
	}
	public int takePendingType() {
		int type = pendingType;
		pendingType = 0;
		return type;
	}
	@Override
    public void shareContent(String pronounceStyle, int type, String title, String caption, Bitmap image,
			int entityId, String url, String id) {
		shareThing(pronounceStyle, type, title, caption, image, entityId, url, id);
	}
	/**
	 * Returns true once after requestTabReload or a fresh create, then false until it is set
	 * again.
	 */
	public boolean takeTabReloadFlag() {
		if(tabReloadPending) {
			tabReloadPending = false;
			return true;
		}
		return false;
	}
	@Override
	public void onResult(final int tabId) {
		final TabLayout.Tab tab = tabLayout.getTabAt(tabId);
		if(!tab.isSelected()) {
			Runnable runnable = new Runnable() {
				public void run() {
					tab.select();
				}
			};
			Handler h = new Handler();
			h.post(runnable);
		}
	}
	/**
	 * Shows tab tabId, creating its fragment when the manager has none under that tag. Tabs 0, 2
	 * and 3 also use a notification "type" in intentExtras and clear the extras afterwards. Tabs 1
	 * and 4, and any call without "type", return early and keep the extras.
	 */
	public void showTab(int tabId) {
		if(paused)
			return;

		androidx.fragment.app.FragmentManager fragmentManager = this.getSupportFragmentManager();
		if(fragmentManager == null) {
			Toast.makeText(MainActivity.this, R.string.text_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// Pops every back stack entry synchronously, so the new tab starts at its root fragment.
		for(int i = fragmentManager.getBackStackEntryCount(); i > 0; i --)
            fragmentManager.popBackStackImmediate();

		// The person host is removed whenever the person tab is left, so returning to it always
		// takes the create branch of case 4.
		if(tabId != 4 && currentFragmentTag.equals(tabTags[4])) {
			// destroy person tab
			removePersonFragment();
		}
		Fragment fragment;
		androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction().setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The lookup uses the old tag, so it must run before currentFragmentTag is changed below.
		Fragment existingFragment = fragmentManager.findFragmentByTag(currentFragmentTag);
		if (existingFragment != null)
			transaction = transaction.hide(existingFragment);
		currentTabId = tabId;
		currentFragmentTag = tabTags[currentTabId];
		switch(tabId) {
		case 0:
		{
			// Wall
			WallFragment wallFragment = (WallFragment)fragmentManager.findFragmentByTag(currentFragmentTag);
			if (wallFragment == null) {
				// The flag is cleared without effect for a new fragment; only the
				// existing-fragment branch refreshes when consumePending returns true.
				AppPrefs.getInstance().consumePending(0);
				scrollPending = false;
				wallFragment = WallFragment.newInstance();
				transaction.add(R.id.realtabcontent, wallFragment, currentFragmentTag).commit();
			}
			else {
				transaction.show(wallFragment).commit();
				if(AppPrefs.getInstance().consumePending(0))
					wallFragment.refreshWall();
			}
			if (intentExtras == null || !intentExtras.containsKey("type"))
				return;
			// The id is always handed over, but loadPendingOne runs only when scrollPending was
			// set by onNewIntent and the wall fragment already existed.
			if (intentExtras.containsKey("id")) {
				wallFragment.setPendingOneId(intentExtras.getString("id"));

				if(scrollPending) {
					scrollPending = false;
					wallFragment.loadPendingOne();
				}
			}
			break;
		}
		case 1:
		{
			// book tab
			BookFragment bookFragment = (BookFragment)fragmentManager.findFragmentByTag(currentFragmentTag);
			if (bookFragment == null) {
				AppPrefs.getInstance().consumePending(1);
				fragment = BookFragment.newInstance();
				transaction.add(R.id.realtabcontent, fragment, currentFragmentTag).commit();
			}
			else {
				transaction.show(bookFragment).commit();
				if(AppPrefs.getInstance().consumePending(1)) {
					bookFragment.showGoal();
					bookFragment.resetDates();
					bookFragment.setupTimeBlocks(false);
					bookFragment.reloadSelectedDate();
				}
			}
			// Book and person return here, so they never clear intentExtras.
			return;
		}
		case 2:
		{
			// seed tab
			SeedNewFragment seedNewFragment = (SeedNewFragment) fragmentManager.findFragmentByTag(currentFragmentTag);
			if (seedNewFragment == null) {
				fragment = SeedNewFragment.newInstance();
				transaction = transaction.add(R.id.realtabcontent, fragment, currentFragmentTag);
				transaction.commit();
			}
			else {
				transaction = transaction.show(seedNewFragment);
				transaction.commit();
			}
			if (intentExtras == null || !intentExtras.containsKey("type"))
				return;
			break;
		}
		case 3:
		{
			// to-do tab
			TodoTabsFragment todoFragment = (TodoTabsFragment) fragmentManager.findFragmentByTag(currentFragmentTag);
			if(todoFragment == null) {
				scrollPending = false;
				// Pending slots do not follow tab indexes: to-do uses slot 2 and person uses slot
				// 3, and the seed tab has no slot.
				AppPrefs.getInstance().consumePending(2);
				todoFragment = TodoTabsFragment.newInstance();
				transaction.add(R.id.realtabcontent, todoFragment, currentFragmentTag).commit();
			} else {
				transaction.show(todoFragment).commit();
				if(AppPrefs.getInstance().consumePending(2))
					todoFragment.reload();
			}
			if (intentExtras == null || !intentExtras.containsKey("type"))
				return;
			if (intentExtras.containsKey("todo_id")) {
				todoFragment.setPendingTodoId(intentExtras.getString("todo_id"));

				if(scrollPending) {
					scrollPending = false;
					todoFragment.loadPendingTodo();
				}
			}
			break;
		}
		case 4:
		{
			// person tab
			PersonHostFragment hostFragment = (PersonHostFragment)fragmentManager.findFragmentByTag(currentFragmentTag);
			if(hostFragment == null) {
				AppPrefs.getInstance().consumePending(3);
				fragment = PersonHostFragment.newInstance();
				transaction.add(R.id.realtabcontent, fragment, currentFragmentTag).commit();
			} else {
				transaction.show(hostFragment).commit();
				if(AppPrefs.getInstance().consumePending(3))
					hostFragment.refreshPersonInfo();
			}
			return;
		}
		}

		// Reached only from tabs 0, 2 and 3 when "type" was present, so the same notification is
		// not applied again on a later switch.
		intentExtras = null;
	}

	public void requestTabReload() {
		tabReloadPending = true;
	}

	public void setPendingTag(String pendingTag) {
		// Stores null as "", so getPendingTag never returns null.
		this.pendingTag = pendingTag != null ? pendingTag : "";
	}
	public void setPendingTypeAndData(int pendingType, String pendingData) {
		this.pendingType = pendingType;
		this.pendingData = pendingData;
	}
	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(AppPrefs.getInstance().getToken().isEmpty()) {
			AppUtils.initServices();
		}

		// The token arrives asynchronously; the null check starts at most one FirebaseTokenTask
		// per activity instance.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {
			@Override
			public void onComplete(@androidx.annotation.NonNull Task<String> task) {
				if(!task.isSuccessful())
					return;
				// FireBase device token
				String token = task.getResult();

				if(null == firebaseTokenTask) {
					firebaseTokenTask = new FirebaseTokenTask();
					firebaseTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
				}
			}
		});

		// The extras must be read before handleNotificationType and setupTabs, because both use
		// them to choose the first tab.
		intentExtras = getIntent().getExtras();
		// EnterTask runs only on a fresh create, not when the activity is recreated with saved
		// state.
		if(savedInstanceState == null) {
			if(null == enterTask) {
				enterTask = new EnterTask();
				enterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		if(savedInstanceState == null) {
			if(!firstLoginDone) {
				// A first-login launch opens the person tab; a notification type checked later can
				// still override currentTabId.
				if (intentExtras != null && intentExtras.getBoolean("is_first_login", false))
					currentTabId = 4;	// person
			}
			tabReloadPending = true;
		}
		else {
			// Restored values replace the defaults, and tabReloadPending stays false, so setupTabs
			// forces no fragment display.
			currentFragmentTag = savedInstanceState.getString("current_fragment_tag");
			currentTabId = savedInstanceState.getInt("current_tab_id");
			firstLoginDone = savedInstanceState.getBoolean("first_login_done");
		}

		setContentView(R.layout.activity_main);

		// It is called with reload false because tabLayout does not exist until setupTabs runs;
		// only currentTabId changes here.
		handleNotificationType(false);

		setupTabs(currentTabId);
	}

	/**
	 * The "type" extra may be an Integer or a numeric String; for example the string "40" fails
	 * the cast, is parsed to 40 and selects tab 3. Type 2 selects tab 0 and 60 selects tab 2;
	 * other values leave the tab unchanged. When reload is true, the tab is also switched at once.
	 */
	private void handleNotificationType(boolean reload) {
		int type = -1;
		do {
			if (intentExtras == null || !intentExtras.containsKey("type"))
				break;
			try {
				type = (Integer) intentExtras.get("type");
			} catch (ClassCastException cnx) {
				cnx.printStackTrace();
				try {
					String value = intentExtras.getString("type");
					if (value != null) {
						type = Integer.parseInt(value);
					}
				} catch (Exception ex) {
					Log.d("actionHandler", "no notification type");
					break;
				}
			}
			switch (type) {
			case 0:
				Log.d("pushTO", "main "+type);
				break;
			case 2:	// wall
				Log.d("pushTO", "main "+type);
				currentTabId = 0;
				break;
			case 3:
				Log.d("pushTO", "main "+type);
				break;
			case 40:	// ToDo
				Log.d("pushTO", "main "+type);
				currentTabId = 3;
				break;
			case 60:	// Seed
				Log.d("pushTO", "main "+type);
				currentTabId = 2;
				break;
			}
			if (reload) {
				scrollPending = true;
				onResult(currentTabId);
				// onResult does nothing for a tab that is already selected, so showTab is posted
				// directly in that case.
				if (tabLayout.getTabAt(currentTabId).isSelected())
					selectTabDeferred(currentTabId);
			}
		} while (false);
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
       return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
		if(null != enterTask) {
			// cancel(true) also interrupts the background thread; the field is cleared here
			// because onCancelled may run later.
			enterTask.cancel(true);
			enterTask = null;
		}
		if(null != firebaseTokenTask) {
			firebaseTokenTask.cancel(true);
			firebaseTokenTask = null;
		}
		super.onDestroy();
	}

	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // The new intent's extras replace the old ones before the type is handled.
        intentExtras = intent.getExtras();
		handleNotificationType(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
		paused = true;
		do {
			// The person host survives a pause only when it is the fragment being shown.
			if (currentFragmentTag.equals("person"))
				break;
			removePersonFragment();
		} while (false);
		// An IllegalArgumentException for a receiver that is not registered is ignored, and the
		// field is then kept.
		if(connectivityReceiver != null) {
			try {
				unregisterReceiver(connectivityReceiver);
				connectivityReceiver = null;
			} catch (IllegalArgumentException ignored) {}
		}
		super.onPause();
	}

	@Override
	protected void onPostResume() {

		AppUtils.onResumeHook(this);

		super.onPostResume();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	@Override
    protected void onResume() {

		paused = false;

		// for change network
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					// The receiver is built and registered on a new thread; on each connectivity
					// broadcast it shows sync progress only if the network is available.
					connectivityReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							OfflineSyncManager manager = OfflineSyncManager.getInstance();
							if(OfflineSyncManager.isNetworkAvailable()) {
								manager.showSyncProgress(MainActivity.this);
							}
						}
					};
					registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				}
			}
		).start();

        super.onResume();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads back.
		outState.putInt("current_tab_id", currentTabId);
		outState.putString("current_fragment_tag", currentFragmentTag);
		outState.putBoolean("first_login_done", firstLoginDone);
    }

    @Override
    public void onStart() {
       super.onStart();
    }

    @Override
    public void onStop() {
       super.onStop();
    }

	/**
	 * Posting to the main looper makes showTab run after the current callback returns, such as a
	 * tab selection, instead of inside it.
	 */
	private void selectTabDeferred(final int position) {
		Runnable runnable = new Runnable() {
			public void run() {
				showTab(position);
			}
		};
		new Handler().post(runnable);
	}
	private void setupTabs(int tabId) {

		int[] tabButtonLayouts = new int[] {
				R.layout.tab_btn_wall,
				R.layout.tab_btn_book,
				R.layout.tab_btn_seed,
				R.layout.tab_btn_todo,
				R.layout.tab_btn_person
		};

		tabLayout = findViewById(R.id.tabs);
		tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);

		// The seed tab (position 2) always keeps white text, and the listeners never recolour it;
		// the initially selected tab gets deep green.
		for (int pos = 0; pos < 5; pos++) {
			View customView = getLayoutInflater().inflate(tabButtonLayouts[pos], null);
			if(pos == 2)
				((TextView)customView.findViewById(R.id.tv_tab_text)).setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.white));
			if (pos == tabId && tabId != 2)
				((TextView)customView.findViewById(R.id.tv_tab_text)).setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.deepGreen));
			// These tabs are added before the listener exists, so the initial selection fires no
			// onTabSelected, and the block below has to show the first fragment.
			tabLayout.addTab(tabLayout.newTab().setCustomView(customView), pos == tabId);
		}

		do {
			if (!tabReloadPending)
				break;
			// Example: after a first login, tabId 4 is added as selected, so selectTabDeferred(4)
			// posts showTab. For tabs 1 to 3 without a notification type, no transaction starts
			// here.
			if (tabId == 0 || tabId == 4|| (intentExtras != null && intentExtras.containsKey("type"))) {
				scrollPending = false;
				TabLayout.Tab tab = tabLayout.getTabAt(tabId);
				// The select posted by onResult runs after addOnTabSelectedListener below, so
				// onTabSelected still fires.
				if(!tab.isSelected())
					onResult(tabId);
				else
					selectTabDeferred(tabId);
			}
		} while (false);

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				final int reselectPos = tab.getPosition();
				synchronized (tabLock) {
					do {
					// If the tab's tag is not the current tag, showTab has not run yet for this
					// tab, and the reselect is ignored.
					if (!currentFragmentTag.equals(tabTags[reselectPos]))
						break;
					String tag = currentFragmentTag;
					androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
					switch (tab.getPosition()) {
					case 0:
						WallFragment wallFragment = (WallFragment) fragmentManager.findFragmentByTag(tag);
						if (wallFragment != null) {
							wallFragment.refreshWall();
						}
						break;
					case 1:
						BookFragment bookFragment = (BookFragment) fragmentManager.findFragmentByTag(tag);
						if (bookFragment != null) {
							bookFragment.showGoal();
							bookFragment.resetDates();
							bookFragment.reloadSelectedDate();
						}
						break;
					case 2:
						// popBackStack is only queued, so the count stays fixed during the loop
						// and one pop is queued per entry.
						for (int j = 0; j < fragmentManager.getBackStackEntryCount(); j ++)
							fragmentManager.popBackStack();
						break;
					case 3:
						TodoTabsFragment todoFragment = (TodoTabsFragment) fragmentManager.findFragmentByTag(tag);
						if(todoFragment != null)
							todoFragment.reload();
						break;
					case 4:
						PersonHostFragment hostFragment = (PersonHostFragment) fragmentManager.findFragmentByTag(tag);
						if(hostFragment != null)
							hostFragment.resetNavigation();
						break;
					}
					} while (false);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				synchronized (tabLock) {
					if (tab.getPosition() != 2)
						((TextView)tab.getCustomView().findViewById(R.id.tv_tab_text)).setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.gray3));
				}
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				synchronized (tabLock) {
					if (tab.getPosition() != 2)
						((TextView)tab.getCustomView().findViewById(R.id.tv_tab_text)).setTextColor(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.deepGreen));
					// It posts the position the layout now reports as selected, not only the tab
					// passed in.
					selectTabDeferred(tabLayout.getSelectedTabPosition());
				}
			}
		});
	}

	/**
	 * Tells the person host to drop its child fragments, then removes it; commitAllowingStateLoss
	 * lets this commit run from onPause even when state was already saved.
	 */
	private void removePersonFragment() {
		androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
		PersonHostFragment hostFragment = (PersonHostFragment)fragmentManager.findFragmentByTag("person");
		if(null != hostFragment) {
			hostFragment.removeFragments(false);
			fragmentManager.beginTransaction().remove(hostFragment).commitAllowingStateLoss();
		}
	}
	/**
	 * onPreExecute clears VirtueData. doInBackground returns null on success or when an upgrade is
	 * needed, an error message on failure, and "" when cancelled. onPostExecute reports the error
	 * and then parses the cached arrays.
	 */
	public class EnterTask extends AsyncTask<String, Integer, String> {
		private AppSingleton api = new AppSingleton();

		@Override
		protected void onCancelled(String result) {
			super.onCancelled(result);
			enterTask = null;
		}

		@Override
		protected String doInBackground(String... params) {
			do {
				if (isCancelled())
					break;

				PackageInfo pInfo;
				try {
					PackageManager pm = getPackageManager ();
					pInfo = pm.getPackageInfo (getPackageName (), 0);
					String versionName = pInfo.versionName;
					Locale locale = Locale.getDefault ();
					String localeString = locale.toString ();
					// A locale of "en_US" becomes "en-US"; a locale without a region sends only
					// the language.
					String [] localeParts = localeString.split ("_");
					JSONArray dataVersions = null;
					try {
						String versionText = (String)SharedPrefs.getValue ("prefs_data_ver", "");
						dataVersions = new JSONArray (versionText);
						// The stored versions must be a four-element array; anything else,
						// including unparsable text, falls back to four "0" entries.
						if(dataVersions.length () != 4)
							throw new JSONException ("length is " + dataVersions.length ());
					} catch (JSONException ex) {
						dataVersions = new JSONArray ("[\"0\",\"0\",\"0\",\"0\"]");
					}

					JSONObject body = new JSONObject ();
					String token = AppPrefs.getInstance ().getToken ();
					body.put ("token", token);
					body.put ("version", versionName);
					body.put ("os", 1);
					body.put ("os_version", Build.VERSION.RELEASE);
					body.put ("data_versions", dataVersions);	//array
					body.put ("lang", localeParts.length > 1 ? (localeParts [0] + "-" + localeParts [1]) : Locale.getDefault ().getLanguage());
					JSONObject response = api.requestJson("https://backend.example:8080/enter", "POST", body);
					if (isCancelled())
						break;

					if (response == null)
						return getString (R.string.error_try_again_later);

					if (response.has ("errcode") && response.getInt ("errcode") != 0)
						return AppUtils.getErrorMessage (MainActivity.this, response);

					// With need_upgrade true, no response data is cached; the progress value 2
					// makes onProgressUpdate show the upgrade dialog.
					if (response.has ("need_upgrade") && !response.isNull ("need_upgrade")) {
						boolean hasNewVersion = response.optBoolean ("need_upgrade", false);
						if (hasNewVersion) {
							publishProgress (2);	// ask for latest version
							return null;
						}
					}

					// A key missing or null in the response keeps its earlier cached value;
					// onPostExecute parses only karmas, medias and virtues.
					String [] keys = {"abouts", "medias", "karmas", "virtues"};
					for (String key : keys) {
						if (response.has (key) && !response.isNull (key)) {
							JSONArray data = response.optJSONArray (key);
							String value = data.toString ();
							SharedPrefs.putValue (key, value);
						}
					}
					if (response.has ("data_versions") && !response.isNull ("data_versions")) {
						dataVersions = response.optJSONArray ("data_versions");
						// New versions are stored only when exactly four entries arrive, which
						// keeps the length check above valid.
						if (dataVersions.length () == 4) {
							SharedPrefs.putValue ("prefs_data_ver", dataVersions.toString ());
						}
					}

					return null;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace ();
				} catch (JSONException e) {
					e.printStackTrace ();
				}

				return getString (R.string.error_try_again_later);
			} while (false);
			// Reached only through the cancellation breaks.
			return "";
		}
		
		/**
		 * data is an array of arrays; outer index i becomes category i + 1. Items with price 0 or
		 * is_buy set are recorded as purchased. After the loop, purchases are saved and every
		 * local media entry whose id is not in providerIds is removed.
		 */
		private void saveMedias(JSONArray data) {

			VirtueData virtueData = VirtueData.getInstance();

			virtueData.resetCategory(0);

			List<String> providerIds = new ArrayList<String>();
			AppPrefs prefs = AppPrefs.getInstance();
			for (int i = 0; i < data.length(); i++) {
				JSONArray innerArr = data.optJSONArray(i);

				for (int j = 0; j < innerArr.length(); j++) {
					JSONObject obj = innerArr.optJSONObject(j);
					if (obj.has("id")) {
						String thingId = obj.optString("id");
						double purchasePrice = obj.optDouble("price", 0);
						// The variable named provider holds the "url" field, and that value is
						// what fills providerIds.
						String provider = obj.optString("url");

						virtueData.addEntry(i+1, thingId, obj.optString("caption"), obj.optString("provider"), provider, obj.optString("image_url"),
								obj.optDouble("price", 0), obj.optInt("length", 0), obj.optString("param"), obj.optString("content"),
								obj.optBoolean ("is_buy"));

						if (!provider.isEmpty()) {
							providerIds.add(provider);
						}
						if(purchasePrice == 0) {
							if (!prefs.isPurchased(thingId))
								prefs.addPurchased(thingId, false);
						}

						if(obj.optBoolean ("is_buy")) {
							if (!prefs.isPurchased(thingId))
								prefs.addPurchased(thingId, false);
						}
					}
					if(isCancelled())
						return;
				}
			}
			// A cancel stops the task before purchases are saved or any local media is removed.
			if(isCancelled())
				return;
			prefs.savePurchases();
			prefs.removeLocalMediaExcept(providerIds);
		}

		private void saveKarmas(JSONArray data) {
			final String TAG_STATUS = "type";
			final String TAG_SCORE = "score";
			final String TAG_ICON_URL = "icon_url";
			VirtueData virtueData = VirtueData.getInstance();

			virtueData.resetCategory(1);

			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.optJSONObject(i);
				if (obj.has(TAG_STATUS))
					virtueData.putDescription(obj.optInt(TAG_STATUS), obj.optInt(TAG_SCORE), obj.optString(TAG_ICON_URL));
				if(isCancelled())
					return;
			}
		}

		private void saveVirtues(JSONArray data) {
			final String TAG_INDEX = "index";
			final String TAG_CAPTION = "caption";
			final String TAG_CONTENT = "content";
			final String TAG_BG_URL = "bg_url";
			VirtueData virtueData = VirtueData.getInstance();

			virtueData.resetCategory(2);

			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.optJSONObject(i);
				String title = obj.optString(TAG_CAPTION);
				String body = obj.optString(TAG_CONTENT);
				String url = obj.optString(TAG_BG_URL);
				int id = obj.optInt(TAG_INDEX);

				// Each virtue goes to the slot given by its "index" field, so duplicate indexes
				// overwrite one another.
				virtueData.setSlot(id, url, title, body);
			}
		}

		@Override
		protected void onPostExecute(final String errorMessage) {
			do {
				if(isCancelled())
					break;
				enterTask = null;
				if(errorMessage != null) {
					if(isCancelled())
						break;
					showErrorDialog(errorMessage);
				}

				Runnable karmaRunnable = new Runnable() {
					public void run () {
						// If the stored text does not parse, the exception is only printed, and
						// that category keeps the state left by resetAll in onPreExecute.
						String value = (String) SharedPrefs.getValue ("karmas", "");
						try {
							JSONArray karma = new JSONArray (value);
							saveKarmas (karma);
						} catch (JSONException e) {
							e.printStackTrace ();
						}
					}
				};
				new Thread(karmaRunnable).start();
				Runnable mediaRunnable = new Runnable() {
					public void run () {
						String value = (String) SharedPrefs.getValue ("medias", "");
						try {
							JSONArray medias = new JSONArray (value);
							saveMedias (medias);
						} catch (JSONException e) {
							e.printStackTrace ();
						}
					}
				};
				new Thread(mediaRunnable).start();
				Runnable virtueRunnable = new Runnable() {
					public void run () {
						String value = (String) SharedPrefs.getValue ("virtues", "");
						try {
							JSONArray virtues = new JSONArray (value);
							saveVirtues (virtues);
						} catch (JSONException e) {
							e.printStackTrace ();
						}
					}
				};
				new Thread(virtueRunnable).start();
			} while(false);
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			super.onProgressUpdate(params);

			if(params.length > 0) {
			// The upgrade dialog cannot be cancelled; dismissing it opens the market details page
			// for this package and finishes the activity, or just finishes it if no activity can
			// handle the intent.
			if(params[0] == 2) {
				Runnable runnable = new Runnable() {
					public void run () {
						new androidx.appcompat.app.AlertDialog.Builder (MainActivity.this)
								.setMessage (R.string.error_has_new_version).setCancelable (false)
								.setPositiveButton (R.string.text_ok, null)
								.setOnDismissListener (new DialogInterface.OnDismissListener() {
									public void onDismiss (DialogInterface dialog) {
										Intent viewIntent = new Intent ("android.intent.action.VIEW",
												Uri.parse ("market://details?id=" + getPackageName ()));
										try {
											startActivity (viewIntent);
											finish ();
										} catch (ActivityNotFoundException anfe) {
											finish ();
										}
									}
								}).create ().show ();
					}
				};
				Handler h = new Handler();
				h.post(runnable);
			}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			do {
				if (isCancelled())
					break;
				// Runs on the main thread before the request, so stale data is cleared even when
				// the later parsing fails.
				VirtueData.getInstance().resetAll();
			} while (false);
		}
	}
	private void showErrorDialog(String errorMessage) {
		synchronized(dialogLock) {
			// No dialog is built for an activity that is finishing or destroyed; pressing OK logs
			// the user out.
			if(!(isFinishing() || isDestroyed()))
			{
				new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this).setMessage(errorMessage)
						.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								AppUtils.logout(MainActivity.this);
							}
						}).create().show();
			}
		}
	}
}
