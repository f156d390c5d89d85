package com.fenravo.mozi24;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.fenravo.mozi24.util.ExternObjectManager;

import hu.bririlio.mozi24.R;

import java.util.ArrayList;
import java.util.List;

/** 
 * 
 *  ListViewBaseActivity class contains the basic touch-able structure of MOZI24 application. 
 *  Handles the application menu.. 
 * 
 */
public abstract class ListViewBaseActivity<Task> extends YouTubeBaseActivity  {

	// ListViewBaseActivity tag
	public static String TAG = "ListViewBaseActivity";
	// Global preference object
	static SharedPreferences prefs;
	// ListView which row's size change on button click. Base of the application menu.
	protected ListView menu;
	/**
	 * Menu item controller boolean/integer array for switchbox.
	 * 0 - without a switch-button.
	 * 1 - "Push notification" switch-button.
	 * 2 - "Animation speed" switch-button.
	 */
	protected int[] itemsSwitch;
	// MenuItem list for menu. Handles menu items text with a switch-box.
	protected List<SwitchItem> menuItems;
	// Flag to check if downloadTask is running.
	protected boolean downloadTaskRunning;
	// Flag to check if activity needs rebuild.
	protected boolean doRefresh;
	// two click for exit functionality
	private boolean doubleBackToExitPressedOnce = false;
	// ProgressBar
	ProgressBar mainProgressBar;
	// Page Title
	private TextView title;
	// AsyncTask must be overriden to use the following methods
	protected Task downloadTask; 
	/**
	 * Both views are looked up in preCreate, so this and hideProgressBar must only be called after
	 * it.
	 */
	protected void  showProgressBar() {
		mainShader.setVisibility(View.VISIBLE);
		mainProgressBar.setVisibility(View.VISIBLE);
	}
	
	View mainShader;
	
	protected void hideProgressBar() {
		mainShader.setVisibility(View.GONE);
		mainProgressBar.setVisibility(View.GONE);
	}
	Context context;
	// Font
	protected Typeface font;
	// External object library
	protected ExternObjectManager objectManager;

	/**
	 * No dialog is shown once the activity is finishing. Confirming the dialog closes this
	 * activity.
	 */
	protected void showNoInternet() {
		if (!this.isFinishing()) {
			new AlertDialog.Builder(this).setMessage(getString(R.string.no_internet)).setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
		}
	}
	
	/** 
	 *  Focuses the search field on pages with search functionality
	 *  @param
	 *  none 
	 *  @return
	 *  boolean - false if the search field was focused
	 *  @throws None
	 */
	@SuppressLint("WrongViewCast")
	@Override
	public boolean onSearchRequested() {
		// Layouts without an R.id.search view make findViewById return null, so requestFocus
		// throws and control falls through to the default search handling.
		try {
			EditText searchField = (EditText)findViewById(R.id.search);
			// let's focus on our field...
			searchField.requestFocus();
			// and request its input extras
			searchField.getInputExtras(true);
			// Returning false means the system search UI is not opened, because the on-page field
			// takes the input.
			return false;
		} catch(Exception e) {
			// just searching our data will do, I guess...
		}
		return super.onSearchRequested();
	}

	/** 
	 *  Expand function for animation (progress bar, menu, etc)
	 *  @param
	 *  View view
	 *  @return
	 *  void
	 *  @throws None
	 */
	public static void expand(final View v) {
	    // The view is measured first to learn its full height, then set to height 0 so the
	    // animation starts from a collapsed state.
	    v.measure(((View) v.getParent()).getWidth(), ((View) v.getParent()).getHeight());
	    final int targetHeight = v.getMeasuredHeight();
	    v.getLayoutParams().height = 0;
	    v.setVisibility(View.VISIBLE);
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            // On the last frame the height becomes WRAP_CONTENT rather than the measured
	            // pixels, so the view can follow later content changes.
	            v.getLayoutParams().height = interpolatedTime == 1
	                    ? ViewGroup.LayoutParams.WRAP_CONTENT
	                    : (int)(targetHeight * interpolatedTime);
	            v.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    // 1dp/ms
	    a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
	    v.startAnimation(a);
	}

	/** 
	 *  Collapse function for animation (progress bar, menu, etc)
	 *  @param
	 *  View view
	 *  @return
	 *  void
	 *  @throws None
	 */
	public static void collapse(final View v) {
		// Uses the height from the last measure pass. A view that was never measured starts from
		// 0.
		final int initialHeight = v.getMeasuredHeight();
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            // The layout height is left as it is on the final frame. expand sets it back to 0
	            // before showing the view again.
	            if(interpolatedTime == 1){
	                v.setVisibility(View.GONE);
	            }else{
	                v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
	                v.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    // 1dp/ms
	    a.setDuration(Math.max(0, (int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density) - 300));
	    // Same 1dp/ms rate, shortened by 300 ms. For example, 960px at density 2.0 gives 480 - 300
	    // = 180 ms. A view shorter than 300dp collapses at once.
	    v.startAnimation(a);
	}

	/** 
	 *  Function to set title Typeface. Needed for application style.
	 *  @param
	 *  String title, int typeface 
	 *  @return
	 *  void
	 *  @throws Resource.NotFoundException 
	 */
	protected void setTitle(String title, int typeface) {
		// The layout must contain a view with this id, otherwise setText throws
		// NullPointerException.
		this.title = (TextView) findViewById(R.id.title);
		this.title.setText(title);
		// Despite its name, typeface is passed as a text appearance style resource id.
		this.title.setTextAppearance(getApplicationContext(), typeface);
	}

	/** 
	 *  Function to set title Typeface. Needed for application style.
	 *  @param
	 *  String title 
	 *  @return
	 *  void
	 *  @throws None
	 */
	protected void setTitle(String title) {
		this.title = (TextView) findViewById(R.id.title);
		this.title.setText(title);
	}

	/** 
	 *  Basic onCreate method for base class.
	 *  @param
	 *  Bundle savedInstanceState - Instance state, layout.
	 *  @return
	 *  void
	 *  @throws None
	 */
	protected void preCreate(Bundle savedInstanceState, int layout) {
		// Subclasses call this from onCreate instead of super.onCreate, because the framework
		// onCreate is invoked here.
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which is why this order is kept.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		context = this;

		// prefs is static and shared by every subclass instance. It is reassigned on each create.
		prefs =  getSharedPreferences("Mozi24",MODE_PRIVATE);
		menuItems = new ArrayList<SwitchItem>();

		font = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");

		// Constructing menuItems object to handle ListView menu items.
		String[] items = getResources().getStringArray(R.array.menu);
		// R.array.menuSwitch needs at least as many entries as R.array.menu, otherwise the loop
		// goes out of bounds. Only the values 1 and 2 get a switch.
		itemsSwitch = getResources().getIntArray(R.array.menuSwitch);
		for (int i = 0; i < items.length; i++)
			menuItems.add(new SwitchItem(items[i], (itemsSwitch[i] == 1 || itemsSwitch[i] == 2)));

		// Setting the menu to listview from Menu item array
		menu = (ListView) findViewById(R.id.listView1);
		// Row positions follow R.array.menu order, and setMenu relies on that same order.
		menu.setAdapter(new SwitcherAdapter(this, R.layout.switch_menu_item, menuItems));

		// Listener for menu hide/show button
		findViewById(R.id.androidmenu).setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View v) {
				try {
					if (menu != null && menu.getVisibility() == View.GONE) {
						expand(menu);
					} else if (menu != null){
						collapse(menu); 
					}
				} catch (IllegalArgumentException e) {
					return;
				}
			}
		});

		// Listener for menu items handling
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setMenu(position);
			}
		});

		// Instance of ExternObjectManager class to get the singleton instance, then make available from other classes
		objectManager = ExternObjectManager.getInstance();
		
		// Required by showProgressBar and hideProgressBar.
		mainShader = findViewById(R.id.mainshader); 
		mainProgressBar = (ProgressBar) findViewById(R.id.mainpbar);

	    // Listener for search button
		ImageView searchBtn = (ImageView)findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ListViewBaseActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});

	    // Listener for main page top left button
		ImageView bar = (ImageView)findViewById(R.id.imageView1);
		// Only some layouts contain imageView1.
		if (bar != null) 
			bar.setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ListViewBaseActivity.this, PremierMoviesActivity.class);
				// NEW_TASK together with CLEAR_TASK leaves PremierMoviesActivity as the only
				// activity in a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
}

	
	/**
	 * Called from onResume when a child activity returned result code 1.
	 */
	protected abstract void buildBasicView();
	
	@Override
	public void onLowMemory() {
		if (Mozi24.log) Log.e(TAG, "LOW MEMORY !"); 
		super.onLowMemory();
	}

	/**
	 * Override function to handle back button with menu visibility check too.
	 * 
	 * @param  none
	 * @return void
	 * @throws None
	 */
	@Override
	public void onBackPressed(){
		//back button from menu will close menu	
		//back button from a non-root activity will just use the default back button	
		//back button from a root activity requires double press to exit application
		if (menu != null && menu.getVisibility() == View.VISIBLE)
			menu.setVisibility(View.GONE);
		else if(isTaskRoot()){
			// A second press within 2000 ms of the first exits. The flag is cleared by the delayed
			// runnable below.
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
				return;
			}
			doubleBackToExitPressedOnce = true;
			Toast.makeText(this, getString(R.string.double_click_exit), Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce=false;
				}
			}, 2000);
		}else
			super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the rebuild so that one result triggers exactly one rebuild.
		if (doRefresh) {
			doRefresh = false;
			buildBasicView();
		}
	}
	/** 
	 *  Handles activity result codes. Code 2 finishes the activity, code 1 marks it for refresh.
	 *  @param
	 *  int requestCode, int resultCode, Intent data
	 *  @return
	 *  void
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Mozi24.log) Log.i(TAG, "onActivityResult resultCode:" + resultCode);
		// Code 2 is passed upward so every activity below finishes in turn. Code 1 passes a
		// refresh request upward. Any other code is ignored.
		if (resultCode == 2) {
			setResult(2);
			finish();
		}
		if (resultCode == 1) {
			doRefresh = true;
			setResult(1);
		}
	}
	/**
	 * Override function for devices with manual menu button. 
	 * Handles menu expand event.
	 * 
	 * @param  none
	 * @return Boolean - Action consumed
	 * @throws None
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu _menu) {
		// The hardware menu key toggles the in-layout ListView menu instead of a system options
		// menu.
		try {
			if (menu != null && menu.getVisibility() == View.GONE) {
				expand(menu);
			} else if (menu != null){
				collapse(menu);
			}
		} catch (IllegalArgumentException e) {}
		// Returning false keeps the system options menu from being shown.
		return false;
	}

	/**
	 * Application menu listener. 
	 * Starts page activity by different menu item position.
	 * 
	 * @param  none
	 * @return void 
	 * @throws None
	 */
	public void setMenu(int i) {
		// Cases must match the order of R.array.menu. Cases 0, 1 and 3 set result 2 so that the
		// caller finishes too, while 2, 4 and 5 do not. Calling finish before startActivity still
		// lets the new activity launch.
		Intent intent = new Intent();
		switch(i)
		{
		case 0 :
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, PremierMoviesActivity.class);
			setResult(2);
			finish();
			startActivity(intent);
			break; 
		case 1 :
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, TrailersActivity.class);
			setResult(2);
			finish();
			startActivity(intent);
			break; 
		case 2 :
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, MovieListActivity.class);
			finish();
			startActivity(intent);
			break; 
		case 3 :
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, CinemasActivity.class);
			setResult(2);
			finish();
			startActivity(intent);
			break; 
		case 4 :
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, ArticlesActivity.class);
			finish();
			startActivity(intent);
			break; 
		case 5 :
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, NewsActivity.class);
			finish();
			startActivity(intent);
			break; 
		case 6 : 
			// A value of 0 (unset) or 1 becomes 2, and 2 becomes 1. Any other stored value is left
			// unchanged.
			int animation = prefs.getInt("animation", 0);
			SharedPreferences.Editor edit = prefs.edit(); 
			if (animation == 1 || animation == 0) { 
				edit.putInt("animation", 2);
			} else if (animation == 2) {
				edit.putInt("animation", 1);
			}
			// commit writes synchronously, so the redraw triggered next already reads the new
			// value.
			edit.commit();	    
			((SwitcherAdapter)menu.getAdapter()).notifyDataSetChanged();
			break; 
		case 7 :   
			startOtherApp("hu.bririlio.tv24");
			break;
		case 8 :   
			startOtherApp("hu.bririlio.hir24");
			break;
		case 9 :   
	   		intent.setClass(this, InfoActivity.class);
			startActivity(intent);
			break;
		default :   
		}
	} 
	/**
	 * Opens the installed app for the package name. If it is not installed, the store app is tried
	 * through a market: link, and the web store page is used when nothing handles that scheme. The
	 * web fallback is not wrapped in a catch.
	 */
	private void startOtherApp(String uri) {
		PackageManager manager = getPackageManager();
		Intent i = manager.getLaunchIntentForPackage(uri);
		if (i != null) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + uri)));	
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + uri)));
			}
		}    
	}
	/**
	 * Checking network availability. 
	 * 
	 * @param  none
	 * @return boolean - Network available or not.
	 * @throws None
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network.
		return info != null && info.isConnected();
	}      
	/**
	 * Needs override function for page specific actions. 
	 * 
	 * @param  none
	 * @return void
	 * @throws None
	 */
	protected abstract void invalidateDownloads();

	/**
	 * ListView adapter for menu items.
	 * 
	 */
	private class SwitcherAdapter extends ArrayAdapter<SwitchItem> {

		private LayoutInflater inflater;
		// Constructor
		public SwitcherAdapter(Context context, int textViewResourceId, List<SwitchItem> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}
		// Function to draw menu list view.
		public View getView(int position, View convertView, ViewGroup parent) {
			SwitchItem item = getItem(position);
			ViewHolder holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.switch_menu_item, null);
			holder.menuItemText = (TextView)convertView.findViewById(R.id.menu_item_text);
			holder.switcherPicture = (ImageView)convertView.findViewById(R.id.switcher);
			holder.menuItemText.setText(item.getMenuItemText());
			holder.menuItemText.setTypeface(font);
			if (item.isEnabledSwitch()) {
				// Get swicher items position by switch-integer value
				int push = prefs.getInt("push", 0);
				int animation = prefs.getInt("animation", 0);

				// Type 1 rows reflect "push", and type 2 rows reflect "animation". For animation,
				// 0 and 1 show the same image.
				if (itemsSwitch[position] == 1) {
					if (push == 1) {
						holder.switcherPicture.setImageResource(R.drawable.button_switcher_1);	
					} else {
						holder.switcherPicture.setImageResource(R.drawable.button_switcher_2);
					}  		    
				}  
				if (itemsSwitch[position] == 2) {
					if (animation == 1 || animation == 0) {
						holder.switcherPicture.setImageResource(R.drawable.button_switcher_1);	
					} else {
						holder.switcherPicture.setImageResource(R.drawable.button_switcher_2);
					}  		    
				}
			}
			return convertView;
		}
		// Defining the switcher button
		class ViewHolder {
			TextView menuItemText;
			ImageView switcherPicture;      
		}
	}  

	/**
	 * Menuitem class to handle different menu items.
	 * 
	 */
	private class SwitchItem {
		private String menuItemText;
		private boolean enabledSwitch; 
		// Constructor with different values.
		public SwitchItem(String menuItemText, boolean enabledSwitch) {
			this.menuItemText = menuItemText;
			this.enabledSwitch = enabledSwitch;
		}
		public String getMenuItemText() {
			return menuItemText;
		}
		public boolean isEnabledSwitch() { 
			return enabledSwitch;
		}
	}
}
