package com.briravo.clarityn.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.briravo.clarityn.R;
import com.briravo.clarityn.common.LocationManager;
import com.briravo.clarityn.dialogs.ProgressDialogFragment;
import com.briravo.clarityn.fragments.RequestRetainedFragment;
import com.briravo.clarityn.fragments.TaskResultListener;
import com.briravo.clarityn.model.AbstractPollenLocation;
import com.briravo.clarityn.model.CurrentPollenLocation;
import com.briravo.clarityn.model.PollenLocation;
import com.briravo.clarityn.model.PollenRegions;
import com.briravo.clarityn.rest.googleplaces.GooglePlacesSingleton;
import com.briravo.clarityn.rest.googleplaces.api.GooglePlacesAPIService;
import com.briravo.clarityn.tasks.GooglePlaceDetailsTask;
import com.briravo.clarityn.tasks.GooglePlaceDetailsTask.PlaceDetailsResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Lists the current location plus the saved favourite locations. In "local" mode, clicks toggle
 * checks for bulk deletion. In "setting" mode, a click returns that location's name and region
 * code as the result. New favourites are added through the Places search suggestions.
 */
public class SelectRegionActivity extends ClaritynActivity
	implements TaskResultListener<GooglePlaceDetailsTask.PlaceDetailsResult>, Observer
{
	
	/**
	 * The tag for {@link RequestRetainedFragment} of {@link GooglePlaceDetailsTask}.
	 */
	private static final String RETAINED_FRAGMENT_TAG = "GooglePlaceDetailRequestRetainedFragmentTag";

	/**
	 * The tag for the {@link ProgressDialogFragment}.
	 */
	private static final String PROGRESS_DIALOG_FRAGMENT_TAG = "ProgressDialogFragmentTag";

	/**
	 * The selected location name extra.
	 */
	public static final String EXTRA_LOCATION_NAME = "com.briravo.clarityn.activities.SelectRegionActivity.LOCATION_NAME";

	/**
	 * The selected region name extra.
	 */
	public static final String EXTRA_REGION_CODE = "com.briravo.clarityn.activities.SelectRegionActivity.REGION_CODE";

	/**
	 * The LOG_TAG
	 */
	private final String LOG_TAG = "SelectRegionActivity";

	/**
	 * The retained fragment tracking the Google Place details retrieval task.
	 */
	private RequestRetainedFragment<PlaceDetailsResult> googlePlaceDetailRequestRetainedFragment;	

	/**
	 * Backs mAdapter. updateLocations always puts the current location at index 0, and the
	 * deletion code relies on that position.
	 */
	private final ArrayList<AbstractPollenLocation> mLocations = new ArrayList<AbstractPollenLocation>();
	private ArrayAdapter<AbstractPollenLocation> mAdapter;
	/**
	 * The selection mode. Is "setting" or "local"
	 */
	public static final String SELECTION_MODE = "selection_mode";
	public static final String SELECTION_MODE_SETTING = "setting";
	public static final String SELECTION_MODE_LOCAL = "local";
	String mMode;
	/**
	 * Compared against mLocations.size(), which includes the current-location row. New searches
	 * therefore stop once there are 14 favourites, because 1 + 14 = 15.
	 */
	private static final int MAX_FAVOURITES = 15;

	/**
	 * A convenience method that provides an {@link Iterable} when an {@link JSONObject} is passed.
	 * 
	 * @param json We call {@link JSONObject#keys()} on this object.
	 * @return An {@link Iterable} for json provided.
	 */
	private Iterable<String> jsonKeyIterable(final JSONObject json) {
		Iterable<String> keyIterable = new Iterable<String>() {

			@Override
			public Iterator<String> iterator() {

				Iterator<String> keys = json.keys();
				return keys;
			}
		};

		return keyIterable;
	}

	
	@SuppressWarnings("unchecked") // for google place detail retrieval task retained fragment, we will have to do unchecked cast
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_region);

		FragmentManager fm = getSupportFragmentManager();

		// retained fragment tracking the Google Place detail retrieval task
		googlePlaceDetailRequestRetainedFragment = (RequestRetainedFragment<PlaceDetailsResult>) 
				fm.findFragmentByTag(RETAINED_FRAGMENT_TAG);

		// attach RequestRetainedFragment, a retained fragment tracking the Google Place detail retrieval task, to this activity if it has not yet been attached
		if (googlePlaceDetailRequestRetainedFragment == null) {
			googlePlaceDetailRequestRetainedFragment = new RequestRetainedFragment<PlaceDetailsResult>();
			fm.beginTransaction().add(googlePlaceDetailRequestRetainedFragment, RETAINED_FRAGMENT_TAG).commit();
		}

		// Rows are recycled through convertView. Only rows with no view to reuse inflate a new
		// layout.
		mAdapter = new ArrayAdapter<AbstractPollenLocation>(this, R.layout.checked_list_item, mLocations) {

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {

	        	View v = convertView;
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.checked_list_item, null);
	            }
	            
	            AbstractPollenLocation entry = getItem(position);
                View locationIcon = v.findViewById(R.id.location_icon);
                if (entry.showsLocationIcon()) {
                	locationIcon.setVisibility(View.VISIBLE);
                } else {
                	locationIcon.setVisibility(View.GONE);
                }

                TextView title = (TextView) v.findViewById(R.id.text1);
                title.setText(entry.getDisplayName(SelectRegionActivity.this));

	            return v;
	        }
		};

        ActionBar ab = getSupportActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        ab.setElevation(0);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        setActionBarTitle("Locations");
        handleIntent(getIntent());
        updateLocations();
	}
	
	

	@Override
	public void onResume() {

		super.onResume();
		
		// Location updates change the current-location row, so they are observed only in setting
		// mode. onPause removes the observer under the same condition.
		if(SELECTION_MODE_SETTING.equals(mMode)) {
			// listen to location manager updates
			LocationManager.getInstance(SelectRegionActivity.this).addObserver(SelectRegionActivity.this);
		}
		
		// Reloads the list on every return to the foreground, not just on creation.
		updateLocations();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		if(SELECTION_MODE_SETTING.equals(mMode)) {
			LocationManager.getInstance(SelectRegionActivity.this).deleteObserver(SelectRegionActivity.this);
		}
	}
	
	
	/**
	 * Besides default behavior, cancel the ongoing task if the activity is not just changing its configuration.
	 * 
	 * @param outState default input param
	 * 
	 * @see Fragment#isRemoving()
	 * @see Fragment#getRetainInstance()
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// On a rotation the retained fragment keeps the task alive. Any other save, such as
		// leaving the screen, cancels it.
		if (!isChangingConfigurations()) {
			googlePlaceDetailRequestRetainedFragment.cancelOnGoingTask();
		}

		super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Rebuilds the whole list each time. Index 0 is always the current location, followed by the
	 * favourites.
	 */
	private void updateLocations() {
		// Get locations from pollen regions
		mLocations.clear();
		mLocations.add(CurrentPollenLocation.getInstance());
		mLocations.addAll(PollenRegions.getInstance(this).getFavouriteLocations());
		mAdapter.notifyDataSetChanged();
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		handleIntent(intent);
	}


	/**
	 * A new intent without the extra keeps the previous mode. When no mode has ever been given,
	 * "local" is the default. The list listeners are installed again on each call.
	 */
	private void handleIntent(Intent intent) {
		
		if( intent.hasExtra(SELECTION_MODE) ) {
				mMode = intent.getStringExtra(SELECTION_MODE);
		}
		
		if(mMode == null) {
			mMode = SELECTION_MODE_LOCAL;
		}
		
		final ListView listView = (ListView)findViewById(R.id.ListView01);
		listView.setAdapter(mAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			 public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				 
				 AbstractPollenLocation entry = mAdapter.getItem(position);
				 
				 // In local mode a click toggles the row's check, which starts or updates the
				 // modal delete mode. Any other mode finishes with the clicked location as the
				 // result.
				 if( mMode.equals(SELECTION_MODE_LOCAL) ) {
					 listView.setItemChecked(position, !listView.isItemChecked(position));
					 v.setSelected(true);
				 } else {
					 selectLocation(entry.getDisplayName(SelectRegionActivity.this), entry.getRegionName(SelectRegionActivity.this), v);
				 }
			 }
		 }
		);
 
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			
			public void onItemCheckedStateChanged(ActionMode mode,
				int position, long id, boolean checked) {
				
				// Current location cannot be deleted - prevent checks of that item
				if(position == 0 && checked) {
					// This also catches the toggle made by a click, so row 0 never stays checked.
					listView.setItemChecked(position, false);
				}
			}
	
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
			    inflater.inflate(R.menu.location_multiple_choice_contextual, menu);
				return true;
			}
	
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returns false because the menu needs no changes after creation.
				return false;
			}
	
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean handled = false;
				if(item.getItemId() == R.id.delete) {
					SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
					Collection<AbstractPollenLocation> itemsToBeDeleted = new ArrayList<AbstractPollenLocation>(listView.getCheckedItemCount());
					int i;
					
					// The array can also hold false entries for positions that were unchecked, so
					// each value is tested.
					for(i=0; i<checkedPositions.size(); i++) {
						boolean checked = checkedPositions.valueAt(i);
						int position = checkedPositions.keyAt(i);
						// Never delete current location
						if(checked && position != 0) {
							itemsToBeDeleted.add(mAdapter.getItem(position));
						}
					}
					// Positions are resolved to items before the list is rebuilt, because
					// updateLocations changes what each position holds.
					PollenRegions.getInstance(SelectRegionActivity.this).removeFavouriteLocations(itemsToBeDeleted);
					listView.clearChoices();
					// also uncheck every item explicitly
					for(i=0; i<listView.getCount(); i++) {
						listView.setItemChecked(i, false);
					}
					updateLocations();
					handled = true;
				}
				return handled;
			}
	
			public void onDestroyActionMode(ActionMode mode) {
			}
		});		
	}
	
	/**
	 * Start a place details task using the given placeId.
	 * 
	 * @param placeId The placeId to retrieve details for.
	 */
	private void placeIdSelected(String placeId) {
		// A null placeId or a full list does nothing: no dialog is shown and no message appears.
		GooglePlacesAPIService placesApiService = GooglePlacesSingleton.getInstance(SelectRegionActivity.this)
				.placesApiService;

		// start a place details task only if there is a placeId retrieved from autocomplete
		// and the maximum number of locations has not been reached
		if (placeId != null && mLocations.size() < MAX_FAVOURITES) {
			
			// show progress dialog for retrieving place details
			showAddingRegionProgressDialog();

			// start the place details task
			googlePlaceDetailRequestRetainedFragment.setOnGoingTask(new GooglePlaceDetailsTask(placesApiService,
					PollenRegions.getInstance(SelectRegionActivity.this), googlePlaceDetailRequestRetainedFragment)
					.execute(new String[] { placeId }));
		}
	}

	/**
	 * Show progress dialog for retrieving place details.
	 */
	private void showAddingRegionProgressDialog() {
		// create the dialog fragment showing progress dialog
		ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(googlePlaceDetailRequestRetainedFragment, null, "Adding location...");

		// show the progress dialog
		progressDialog.show(getSupportFragmentManager(), PROGRESS_DIALOG_FRAGMENT_TAG);
	}

	/**
	 * Dismiss progress dialog advertising place details retrieval.
	 */
	private void dismissAddingRegionProgressDialog() {
		// retrieve the progress dialog
		ProgressDialogFragment progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(
				PROGRESS_DIALOG_FRAGMENT_TAG);

		// dismiss the progress dialog if not yet dismissed already (possible when device is rotated before dismissal)
		if (progressDialog != null) {
			
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Dismiss progress dialog and show a toast with the given message.
	 * 
	 * @param errorMessage Error message to be displayed in a toast.
	 */
	private void dismissDialogAndShowToast(String errorMessage) {
		// dismiss the progress dialog
		dismissAddingRegionProgressDialog();

		// show a toast with the message
		Toast unknownErrorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
		unknownErrorToast.show();
	}
	
	/**
	 * Dismiss progress dialog and show a toast about unknown error.
	 */
	private void dismissDialogAndShowUnknownErrorToast() {
		dismissDialogAndShowToast("Could not add location - an unknown error occurred");
	}
	
	/**
	 * Dismiss progress dialog and show a toast about network error.
	 */
	private void dismissDialogAndShowBadNetworkToast() {
		dismissDialogAndShowToast("Could not add location - no network!");
	}
	
	/**
	 * Every outcome dismisses the progress dialog. Any result other than success or a network
	 * error, including null, shows the unknown-error toast.
	 */
	@Override
	public void gotTaskResult(PlaceDetailsResult result) {

		// check if the result is null
		if (result == null) {
			dismissDialogAndShowUnknownErrorToast();
		} else {
			switch(result) {
				// check if network error
				case NETWORK_ERROR:
					dismissDialogAndShowBadNetworkToast();
					break;

				case SUCCESS:
					// refresh the shown locations
					updateLocations();
					
					// dismiss the progress dialog
					dismissAddingRegionProgressDialog();
					break;
					
				default:
					dismissDialogAndShowUnknownErrorToast();
					break;
			}
		}
	}

	@Override
	public void gotTaskCancelled() {
		// Handled like success, without a toast: the list is reloaded and the dialog dismissed.
		updateLocations();
		dismissAddingRegionProgressDialog();
	}		



	/**
	 * Returns RESULT_OK with the display name and region code as extras, then closes.
	 */
	private void selectLocation(String displayName, String region, View v) {
		
	    Intent resultIntent = new Intent();
    	resultIntent.putExtra(EXTRA_LOCATION_NAME, displayName);
    	resultIntent.putExtra(EXTRA_REGION_CODE, region);
    	setResult(RESULT_OK, resultIntent);
    	finish();
	}
	
	
	private boolean isFavouriteLocation(PollenLocation location) {
		return PollenRegions.getInstance(this).isFavouriteLocation(location);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu){

		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.select_location_menu, menu);
	    
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default
	    searchView.setSubmitButtonEnabled(false);
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	    	
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning true consumes the submit, so SearchView does not launch its search
				// intent. Places are added only by picking a suggestion.
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	    
	    searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}
			
			@Override
			public boolean onSuggestionClick(int position) {
				
				// extract place id from the suggestion
				Cursor item = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
				// The place id comes from the suggestion's intent-data column.
				String placeId = item.getString(item.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
				placeIdSelected(placeId);
				// clean out the search view
				searchView.clearFocus();
				
				// Returning true stops SearchView from launching the suggestion's own intent.
				return true;
			}
		});
	    
	    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange (View v, boolean hasFocus){
				if(!hasFocus) {
					// Losing focus, including through clearFocus() after a suggestion is picked,
					// empties the query.
					searchView.setQuery("", false);
				}
			}
		});
	    
	    return true;
	}

	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Only Location notifications refresh the list.
		if(data instanceof Location) {
			updateLocations();
		}
	}	
}
