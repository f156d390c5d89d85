/*
 * Shows a swipeable row of movie detail pages, one MovieInfoFragment per id passed in the
 * launching intent, next to a slide-down menu that switches sections, toggles an animation setting
 * or opens companion apps. onCreate reads the id array and start position from the extras, builds
 * the pager, then fills the menu list from two parallel resource arrays of labels and switch
 * codes. Rows with switch code 1 or 2 draw a toggle image whose state is read from the "Mozi24"
 * shared preferences on every draw. setMenu writes those preferences and refreshes the adapter.
 * The menu button and the options-menu hook both show or hide the list through
 * ListViewBaseActivity.expand and collapse.
 */
package com.fenravo.mozi24;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenravo.mozi24.util.ExternObjectManager;

import hu.bririlio.mozi24.R;

import java.util.ArrayList;
import java.util.List;

public class MovieInfoViewPager extends FragmentActivity {
    private MyViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private int actual;
    private int[] movieIDs;
    protected Typeface font;
    ProgressBar  mainProgressBar;
    View mainShader;
    SharedPreferences prefs;
    protected ListView menu;
    protected int[] itemsSwitch;
    protected List<SwitchItem> menuItems;
    protected boolean doRefresh;
    protected ExternObjectManager objectManager;

    /**
     * Scans in order and returns the index of the first match, or -1 when the id is absent; for
     * ids {5, 9, 12} and id 9 it returns 1. A null ids array throws NullPointerException at
     * ids.length.
     */
    public int getActualPosition(int[] ids, int id){
    	for (int i = 0; i < ids.length; i++){
    		if(ids[i]==id){
    			return i;
    		}
    	}
    	return -1;
    }
    @Override
    public void onBackPressed() {
        // Back first hides an open menu. Only when the menu is hidden or absent does the activity
        // handle back as usual.
        if(menu!=null && menu.getVisibility()==View.VISIBLE) {
            menu.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Each time the options menu is prepared, the slide-down list flips: it expands when
            // gone and collapses otherwise. An IllegalArgumentException from either helper is
            // swallowed, so the menu key cannot crash the activity.
            if(this.menu!=null && this.menu.getVisibility()==View.GONE)ListViewBaseActivity.expand(this.menu);
            else if(this.menu!=null)ListViewBaseActivity.collapse(this.menu);
        } catch (IllegalArgumentException e) { }
        return super.onPrepareOptionsMenu(menu);
    }        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);
        
        ((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.movies));    
        prefs=getSharedPreferences("Mozi24", Context.MODE_PRIVATE);  
        Bundle b = getIntent().getExtras();
        if(b!=null) {
        	// The start page comes from MOVIE_ID_POS, unless a non-zero MOVIE_ID is given, in
        	// which case its index is looked up in MOVIE_IDS; for {5, 9, 12} and MOVIE_ID 12,
        	// actual becomes 2. Bundle.getInt returns 0 for a missing key, so 0 means no id was
        	// sent. Without extras, movieIDs stays null and actual stays 0.
        	movieIDs = b.getIntArray("MOVIE_IDS");
        	actual = b.getInt("MOVIE_ID_POS");
        	if(b.getInt("MOVIE_ID")!=0){
        		actual = getActualPosition(movieIDs ,b.getInt("MOVIE_ID"));        		
        	}
        }
        
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (MyViewPager) findViewById(R.id.pager);
        // The adapter reads movieIDs in getCount and getItem, so the array must be assigned before
        // setAdapter.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(actual);
        
        
        menuItems=new ArrayList<MovieInfoViewPager.SwitchItem>();
        font = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");
        
        
        //create menu
    	String[] items=getResources().getStringArray(R.array.menu);
    	// items and itemsSwitch are read with the same index, so menuSwitch needs at least as many
    	// entries as menu. A row gets a toggle only for code 1 or 2. The code stays in itemsSwitch
    	// so getView can tell which preference the row shows.
    	itemsSwitch=getResources().getIntArray(R.array.menuSwitch);
    	for(int i=0; i<items.length; i++){
    		menuItems.add(new SwitchItem(items[i], itemsSwitch[i]==1 || itemsSwitch[i]==2));
    	}
        menu=(ListView) findViewById(R.id.listView1);
        menu.setAdapter(new SwitcherAdapter(this, R.layout.switch_menu_item, menuItems));
        
        findViewById(R.id.androidmenu).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				 try {
		                if(menu!=null && menu.getVisibility()==View.GONE)ListViewBaseActivity.expand(menu);
		                else if(menu!=null)ListViewBaseActivity.collapse(menu);
		            } catch (IllegalArgumentException e) { }
			}
		});
        
        menu.setOnItemClickListener(new OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// The clicked row index goes straight to setMenu, so the row order in R.array.menu
				// decides the action.
				setMenu(position);
			}
		});
        objectManager=ExternObjectManager.getInstance();
        mainShader=findViewById(R.id.mainshader);
    	mainProgressBar=(ProgressBar) findViewById(R.id.mainpbar);
        
        findViewById(R.id.searchBtn).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
	     		intent.setClass(MovieInfoViewPager.this, SearchActivity.class);
	     		startActivity(intent);		
			}
		});      
        
        findViewById(R.id.imageView1).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MovieInfoViewPager.this, PremierMoviesActivity.class);
				// NEW_TASK combined with CLEAR_TASK empties the current task, so the premier list
				// becomes its only activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				
			}
		});
    }
    
    
    /**
     * Pairs a menu label with whether its row draws a toggle image. Both fields are set once in
     * the constructor.
     */
    private class SwitchItem{
    	private String menuItemText;
    	private boolean enabledSwitch;  	
    	public SwitchItem(String menuItemText, boolean enabledSwitch){
    		this.menuItemText=menuItemText;
    		this.enabledSwitch=enabledSwitch;    		
    	}
    	public String getMenuItemText() {
			return menuItemText;
		}
    	public boolean isEnabledSwitch() {
			return enabledSwitch;
		}
    }

	
	private class SwitcherAdapter extends ArrayAdapter<SwitchItem>{
		private LayoutInflater inflater;
		
		public SwitcherAdapter(Context context, int textViewResourceId,
				List<SwitchItem> objects) {
			super(context, textViewResourceId, objects);
			inflater=LayoutInflater.from(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			SwitchItem item=getItem(position);
			ViewHolder viewHolder=new ViewHolder();
			View view=inflater.inflate(R.layout.switch_menu_item, null);
			viewHolder.menuItemText=(TextView) view.findViewById(R.id.menu_item_text);
			viewHolder.switcherPicture=(ImageView) view.findViewById(R.id.switcher);
			viewHolder.menuItemText.setText(item.getMenuItemText());
			viewHolder.menuItemText.setTypeface(font);
			if(item.isEnabledSwitch()){
				// Preferences are read again on each draw, so notifyDataSetChanged after setMenu
				// commits is enough to show the new state.
				SharedPreferences settings=getSharedPreferences("Mozi24", Context.MODE_PRIVATE);
				int push=settings.getInt("push", 0);
				int animation=settings.getInt("animation", 0);
				
				// Code 1 mirrors "push": image 1 shows only when push is 1, so the default 0 shows
				// image 2.
				if(itemsSwitch[position]==1){
					if(push==1){
						viewHolder.switcherPicture.setImageResource(R.drawable.button_switcher_1);
					}else{
						viewHolder.switcherPicture.setImageResource(R.drawable.button_switcher_2);
					}
					
				}
				if(itemsSwitch[position]==2){
					// Code 2 mirrors "animation": the unset default 0 counts the same as 1, so
					// image 1 shows until setMenu stores 2.
					if(animation==1 || animation==0){
						viewHolder.switcherPicture.setImageResource(R.drawable.button_switcher_1);
					}else{
						viewHolder.switcherPicture.setImageResource(R.drawable.button_switcher_2);
					}			
				}
				
			}
			return view;
		}
		class ViewHolder{
			TextView menuItemText;
			ImageView switcherPicture;
		}
	}

    public void setMenu(int position){
    	Intent intent=new Intent();
    	
		// Positions follow the order of R.array.menu, as in ListViewBaseActivity.setMenu.
		switch(position){
		// Entries 0 to 5 finish this activity and start the target with CLEAR_TOP. Entries 0, 1
		// and 3 also set result code 2 for the caller, while 2, 4 and 5 do not. finish only
		// schedules destruction, so startActivity still runs from this context.
		case 0:
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MovieInfoViewPager.this, PremierMoviesActivity.class);
			setResult(2);
			finish();
			startActivity(intent);
			break;		
		case 1:
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MovieInfoViewPager.this, TrailersActivity.class);
			setResult(2);
			finish();
			startActivity(intent);
			break;
		case 2:
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MovieInfoViewPager.this, MovieListActivity.class);
			finish();
			startActivity(intent);
			break;
		case 3:
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MovieInfoViewPager.this, CinemasActivity.class);
			setResult(2);
			finish();
			startActivity(intent);
			break;
		case 4:
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MovieInfoViewPager.this, ArticlesActivity.class);
			finish();
			startActivity(intent);
			break;
		case 5:
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MovieInfoViewPager.this, NewsActivity.class);			
			finish();
			startActivity(intent);
			break;
		case 6: //animation			
			// Toggles the setting: a stored 0 or 1 becomes 2, and 2 becomes 1. Any other value is
			// left as it is but still committed. commit writes synchronously, so the redraw that
			// follows reads the new value.
			int animation=prefs.getInt("animation", 0);
			Editor editor=prefs.edit();
			if(animation==1 || animation==0){
				editor.putInt("animation", 2);
			}else if(animation==2){
				editor.putInt("animation", 1);
			}
			editor.commit();
			
			((SwitcherAdapter)menu.getAdapter()).notifyDataSetChanged();
			break;
		case 7: //tv24
		case 8: //hir24
			// Rows 7 and 8 share one path and differ only in package name. An installed app is
			// launched in a new task. When there is no launch intent, the store's market URI is
			// opened instead, with a fallback to the web store page when no activity handles the
			// market scheme.
			final String appName = position == 7 ? "hu.bririlio.tv24" : "hu.bririlio.hir24";
	         PackageManager manager = getPackageManager();
	         Intent i = manager.getLaunchIntentForPackage(appName);
	         if (i != null) {
	             i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	             startActivity(i);
	         } else {
	             try {
	                 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appName)));
	             } catch(ActivityNotFoundException e) {
	                 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+appName)));
	             }
	        }
			break;
			
		case 9: //info
			// Info opens on top without finishing this activity, so back returns to the pager.
			intent.setClass(MovieInfoViewPager.this, InfoActivity.class);
			startActivity(intent);			
			break;			
			
		}
    }


	/**
	 * There is one page per id in movieIDs. The state adapter destroys off-screen fragments and
	 * keeps only their saved state.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Holds only the most recently created fragment, because each getItem call overwrites it.
		 */
		MovieInfoFragment f;
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// The pager asks only for positions 0 to getCount() - 1, which index movieIDs
        	// directly.
        	f=MovieInfoFragment.newInstance(movieIDs[position]);
            return f;
        }

        @Override
        public int getCount() {
            return movieIDs.length;
        }
    }
}
