/*
 * Shows a list of premiere movies with advert rows mixed in. Creating the activity starts
 * DownloadPremierMoviesTask, which fills the static premierMovies list in the background, sorts
 * it, and then builds the list view or a no-internet state. PremierMoviesAdapter places advert
 * rows at ADV_TOP and ADV_BOTTOM and shifts every other position past them to reach the movie
 * list, both when drawing rows and when opening a movie. Cover images load through objectManager,
 * and pausing the activity cancels those loads and clears the soft cache.
 */
package com.fenravo.mozi24;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mozi24.ad.AdArrayAdapter;
import com.fenravo.mozi24.util.ExternObjectManager;
import com.fenravo.mozi24.util.FacebookUtils;
import com.fenravo.mozi24.util.UsageReporter;
import com.fenravo.mozi24.util.Util;
import com.fenravo.mozi24.xml.dto.PremierMovie;
import com.fenravo.mozi24.xml.provider.PremierMoviesProvider;

import hu.dravatec.cmadvertisement.CMAdvertisement;
import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.dravatec.heisenberg.Heisenberg;
import hu.bririlio.mozi24.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the premiere list screen and uses the inherited downloadTask, downloadTaskRunning and
 * objectManager to manage background work.
 */
public class PremierMoviesActivity extends ListViewBaseActivity<PremierMoviesActivity.DownloadPremierMoviesTask> {
	
	static {
		TAG = "PremierMoviesActivity";
	}
	private int premierMovieImgHeight;
	private int premierMovieImgWidth;
	private Typeface font;
	private List<AdvertView> destroyableAdverts = new ArrayList<AdvertView>();
	/**
	 * Static and set in onCreate, so it points to the most recently created instance until that
	 * instance is destroyed.
	 */
	static Context basecontext;
	/**
	 * Static list shared by the download task, the adapter and the click handler. It stays null
	 * when loading fails.
	 */
	static ArrayList<PremierMovie> premierMovies;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.preCreate(savedInstanceState, R.layout.activity_baselist);
		basecontext=this;
		
		setTitle(getString(R.string.premiers));
		premierMovieImgWidth = getResources().getDimensionPixelSize(R.dimen.movie_img_w);
		premierMovieImgHeight = getResources().getDimensionPixelSize(R.dimen.movie_img_h);
		
		// Starts the download before the font is loaded. Rows are only drawn after the task's
		// onPostExecute, which runs on the main thread once onCreate has returned, so font is set
		// by then.
		buildBasicView();
		font = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");
		
		FacebookUtils.activeApp(this);
		
		// Delays the call by 500 ms so it runs after onCreate has returned rather than during it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Heisenberg.theProcess(PremierMoviesActivity.this);
			}
		}, 500L);

	}

	@Override
	protected void onStart() {
		super.onStart();
		UsageReporter.getInstance().reportUsage("Premierek");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Heisenberg.measureAppStartWithInterval(900000L);
	}
	
	@Override
	protected void buildBasicView(){
		showProgressBar();
		downloadTask=new DownloadPremierMoviesTask();
		downloadTask.execute();
	}

	@Override
	protected void invalidateDownloads() {
		// Only cancels when the flag shows the task is still running. The flag is set at the start
		// of doInBackground and cleared in onPostExecute.
		if(downloadTaskRunning){
			downloadTask.cancel(true);
		}
		objectManager.cancelAll();
	}

	@Override
	protected void onPause() {
		invalidateDownloads();
		// Drops cached images after pending loads are cancelled, so the list reloads them from
		// objectManager when it is next drawn.
		objectManager.resetSoftCache();
		super.onPause();
		
		if(isFinishing()){
			FacebookUtils.deactiveApp(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Frees every advert view that reported itself loaded through the adapter's listener.
		if(destroyableAdverts != null) {
			for (AdvertView advertView : destroyableAdverts)
				advertView.destroy();
			destroyableAdverts.clear();
		}
		// Clears the static reference only if a newer instance has not already replaced it.
		if (basecontext == this)
			basecontext = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Redraws the rows after returning from MovieInfoViewPager, if the list has already been
		// built.
		if(((ListView) findViewById(R.id.baselist)).getAdapter()!=null)
			((ArrayAdapter<?>)((ListView) findViewById(R.id.baselist)).getAdapter()).notifyDataSetChanged();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void buildListView(){
		// A null list means the download produced nothing, so the no-internet state is shown in
		// place of the list.
		if (premierMovies==null){
			showNoInternet();
			return;
		}	
		PremierMoviesAdapter arrayAdapter=new PremierMoviesAdapter(PremierMoviesActivity.this,android.R.layout.simple_list_item_1, (ListView)findViewById(R.id.baselist), premierMovies);
		arrayAdapter.setNotifyOnChange(true);
		((ListView)findViewById(R.id.baselist)).setAdapter(arrayAdapter);
		((ListView)findViewById(R.id.baselist)).setOnItemClickListener(arrayAdapter);
	}
	
	private class PremierMoviesAdapter extends AdArrayAdapter<PremierMovie> implements AdapterView.OnItemClickListener{

		private LayoutInflater inflater;
		private SparseArray<View> advertCache = new SparseArray<View>();

		public PremierMoviesAdapter(Context context,int textViewResourceId, ListView parent, List<PremierMovie> objects) {
			super(context,textViewResourceId, objects);
			inflater = LayoutInflater.from(context);

			try{
				// Inserts the advert position names as plain strings into the adapter's item list.
				// If the list is too short for an index, add throws and that advert row is left
				// out. When the first add succeeds and the second fails, only the top advert is
				// kept.
				list.add(ADV_TOP, "list_top_android");
				list.add(ADV_BOTTOM, "list_bottom_android");
			}catch(IndexOutOfBoundsException  e){
			}
		}

		class ViewHolder {
			CustomImageView image;
			TextView titleText;
            TextView originalTitleText;
			TextView score;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			Object item = list.get(position);

			// Each advert row gets a FrameLayout built once for its position and kept in
			// advertCache. The same view is returned on every scroll, so the advert is not loaded
			// again.
			if(getItemViewType(position) == 0) {
				if(advertCache.get(position, null) == null) {
					final FrameLayout layout = new FrameLayout(parent.getContext());
					new CMAdvertisement.AdvertLoader(parent.getContext())
							.setZone("default")
							.setPosition((String) item)
							.setAdvertLoadedListener(new CMAdvertisement.OnAdvertLoadedListener() {
								@Override
								public void onLoaded(AdvertView advertView) {
									destroyableAdverts.add(advertView);
								}
							})
							.loadInto(layout);
					advertCache.put(position, layout);
				}
				return advertCache.get(position);
			}

			// skip the advert rows to get the index in the movie list
			int listIndex = position;
			// Example with ADV_TOP 0 and ADV_BOTTOM 5: position 7 becomes 6 after the first step
			// and 5 after the second. The result is the tag that matches this row's image to its
			// callback.
			if(listIndex >= ADV_TOP) listIndex -= 1;
			if(listIndex >= ADV_BOTTOM) listIndex -= 1;
			final int idx = listIndex;
			
			final PremierMovie movie = (PremierMovie) item;
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.cell_premiermovies, null);
				holder = new ViewHolder();
				holder.image=(CustomImageView)convertView.findViewById(R.id.premierMovie_image);
				holder.titleText=(TextView)convertView.findViewById(R.id.premierMovie_title_text);
				holder.originalTitleText =(TextView)convertView.findViewById(R.id.premierMovie_originalTitle_text);
				holder.score=(TextView)convertView.findViewById(R.id.score);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The image is tagged with this row's index. If the row is recycled before the
			// download finishes, the tag changes and findViewWithTag in the callback no longer
			// finds the old view.
			holder.image.setTag(idx);
			if (movie.imageAddress.length()==0)
			{
				holder.image.setImageResource(R.drawable.img_noicon);
			}else{
				Drawable cachedImage = objectManager.getFromSoftCache(movie.id);
				if (cachedImage!=null)
					holder.image.setImageDrawable(cachedImage);
				else
				{		
					// Adds the pixel size from the dimension resources to the image path, then
					// URL-encodes it before it is handed to objectManager.
					String url=URLEncoder.encode(Util.addDimensionToImagePath(movie.imageAddress, premierMovieImgWidth, premierMovieImgHeight));
					// Clears the image a recycled row may still be showing until the download
					// finishes.
					holder.image.setImageResource(R.color.trans);
					objectManager.loadDrawable(convertView.getContext().getApplicationContext(),url, idx, movie.id,false,new ExternObjectManager.ImageCallback() {
						
						@Override
						public void imageLoaded(Drawable imageDrawable, int sectionIndex) {
							
							CustomImageView imageView = (CustomImageView)((ListView)findViewById(R.id.baselist)).findViewWithTag(sectionIndex);
							if(imageView != null) {
								if(imageDrawable != null)
									imageView.setImageDrawable(imageDrawable);
								else
									imageView.setImageResource(R.drawable.img_noicon);
							}
						}
					});
				}
			}
			
			StringBuilder cellTitleSb=new StringBuilder();
			cellTitleSb.append(movie.title);
			if (!TextUtils.isEmpty(movie.originalTitle))
				cellTitleSb.append(" (").append(movie.originalTitle).append(")");
			
			holder.titleText.setText(cellTitleSb.toString());
			holder.titleText.setTypeface(font);
			
			// Reuses the builder for the second line, which lists nationality, style, year and
			// director, each separated by ", ".
			cellTitleSb.delete(0, cellTitleSb.length());
			if (!TextUtils.isEmpty(movie.nationality))
				cellTitleSb.append(movie.nationality).append(", ");
			if (!TextUtils.isEmpty(movie.style))
				cellTitleSb.append(movie.style).append(", ");
			if (!TextUtils.isEmpty(movie.year))
				cellTitleSb.append(" ("+movie.year+") ").append(", ");
			if (movie.directors!=null && movie.directors.size()>0)
				cellTitleSb.append("Rendezte: ").append(movie.directors.get(0).name);
			else
			{
				// Without a director, the trailing ", " is removed. For example "X, Y, " becomes
				// "X, Y". When the builder is empty, Math.max keeps the range at 0 to 0.
				int length = cellTitleSb.length();
				cellTitleSb.delete(Math.max(length-2, 0), length);
			}
			if (!TextUtils.isEmpty(movie.length))
				cellTitleSb.append(" (").append(movie.length).append("')");
			
			holder.originalTitleText.setText(cellTitleSb.toString());
			holder.originalTitleText.setTypeface(font);
			
			holder.score.setText(movie.score);
			holder.score.setTypeface(font);
			// The score is hidden when it is empty or "0".
			if(!TextUtils.isEmpty(movie.score) && !movie.score.equals("0"))
				holder.score.setVisibility(View.VISIBLE);
			else
				holder.score.setVisibility(View.GONE);
			
			return convertView;
		}
		@Override
		public int getItemViewType(int position) {
			// Type 0 marks the two advert positions and type 1 marks movie rows. getView relies on
			// this to pick its branch.
			if(position == ADV_TOP || position == ADV_BOTTOM) {
				return 0;
			} else {
				return 1;
			}
		}

		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			if(!Util.isOnline(getApplicationContext())){	
				showNoInternet();
				return;
			}
			// Converts the list position to a movie index in the same way getView does, so it
			// lines up with the ids array.
			if (position >= ADV_TOP) position -= 1;
			if (position >= ADV_BOTTOM) position -= 1;
			
			// Passes all movie ids in sorted order together with the clicked index, so the viewer
			// can page through the whole list.
			int[] ids=new int[premierMovies.size()];
			for(int i=0;i<premierMovies.size();i++){
				ids[i]=premierMovies.get(i).id;
			}
			Intent intent = new Intent();
	        intent.setClass(PremierMoviesActivity.this.context,MovieInfoViewPager.class);
	        intent.putExtra("MOVIE_IDS", ids);
	        intent.putExtra("MOVIE_ID_POS", position);
	        // Starts the viewer for a result so that onActivityResult can refresh the list when
	        // the user returns.
	        startActivityForResult(intent,0);
		}
		
	}
	
	class DownloadPremierMoviesTask extends AsyncTask<Object, Integer, String>{
			    
	    @Override
	    protected String doInBackground(Object... arg) {
	    	downloadTaskRunning=true;
	   	    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
	   	    // Loads premieres using a yyyyMMdd date string from Util.getXDayAgo(14, df). The
	   	    // result, which may be null, is written to the static field.
	   	    premierMovies = new PremierMoviesProvider().loadPremierMovies(getApplicationContext(), Util.getXDayAgo(14, df));
	    	
	    	return null;
	    }
	    @Override
	    protected void onPostExecute(String result){
	    	downloadTaskRunning=false;

	    	if (premierMovies!=null){
	    		// Sorts only a loaded list. A null list passes on to buildListView, which shows
	    		// the no-internet state.
	    		Collections.sort(premierMovies,PremierMovie.premierMovieComparator);
	    	}
	    	
	    	buildListView();
	    	hideProgressBar();
	    	
	    }
	    
	}

	private void displayRateDialog() {
	}
}
