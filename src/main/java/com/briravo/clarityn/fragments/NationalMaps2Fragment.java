/*
 * Shows a Google map of the UK with coloured pollen-region polygons and city-name markers, and
 * lets the user switch between yesterday, today and tomorrow with tabs. The map is built in code,
 * added through the child fragment manager and arrives asynchronously; once it is ready the camera
 * is moved to the UK bounds, then the region polygons and city markers are added, then the current
 * day's levels are applied. Each camera change clamps the centre and latitude span back towards
 * the UK and shows or hides each city-size group by how much latitude is visible. A layout
 * callback retries the initial camera move if it failed because the map had no size yet.
 */
package com.briravo.clarityn.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.briravo.clarityn.ClaritynApplication;
import com.briravo.clarityn.MainWindow;
import com.briravo.clarityn.R;
import com.briravo.clarityn.common.CombinedForecast;
import com.briravo.clarityn.common.ForecastSingleton;
import com.briravo.clarityn.common.PollenLevel;
import com.briravo.clarityn.model.PollenRegions;
import com.briravo.clarityn.utils.RelativeLayoutExt;
import com.briravo.clarityn.utils.RelativeLayoutExtListener;
import com.briravo.clarityn.utils.StorageUtils;
import com.briravo.clarityn.utils.UserInterfaceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NationalMaps2Fragment extends Fragment implements RelativeLayoutExtListener, GoogleMap.OnCameraChangeListener {
	private static final String TAG = NationalMaps2Fragment.class.getSimpleName();

	/**
	 * Half of the UK box's latitude and longitude spans; the bounds below are the centre plus or
	 * minus these, so latitude runs from about 50.17 to 59.73 and the full latitude span is about
	 * 9.56 degrees.
	 */
	static final double UK_HALF_LATSPN = 4.7808045;
	static final double UK_HALF_LNGSPN = 4.9987795;

	private static final LatLng UK_CENTER = new LatLng(54.952386, -3.164062);

	private static final LatLngBounds UK_BOUNDS = new LatLngBounds(
		new LatLng(UK_CENTER.latitude - UK_HALF_LATSPN, UK_CENTER.longitude - UK_HALF_LNGSPN),
		new LatLng(UK_CENTER.latitude + UK_HALF_LATSPN, UK_CENTER.longitude + UK_HALF_LNGSPN));

	/**
	 * Wraps json.keys() so a JSONObject's keys can be used in a for-each loop; each iterator()
	 * call asks the object for a new key iterator.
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

	/**
	 * Copies every key into a set; used only by the assert in loadCityNameOverlays.
	 */
	private Set<String> jsonKeySet(final JSONObject json) {
		Set<String> ret = new HashSet<String>();
		for (String key : jsonKeyIterable(json)) {
			ret.add(key);
		}
		return ret;
	}


	// =========================================================================
	// City name markers
	// =========================================================================

	private CityNameMarkerGroup[] cityNameOverlays;

	/**
	 * Builds the icon bitmap for one city marker: a small dot with the city name drawn beside it,
	 * anchored so the dot sits on the city's coordinates.
	 */
	private static class CityNameOverlayItem {
		/**
		 * Sizes in order of increasing preference for display.
		 */
		public static enum Size {
			/**
			 * minUKFraction times the full UK latitude span gives the largest visible latitude
			 * span at which a group still shows: S about 2.87 degrees, M about 4.30 and L about
			 * 14.34, so large names stay visible when zoomed out much further than small ones.
			 */
			S (12, 0.30f),
			M (16, 0.45f),
			L (16, 1.50f)
			;

			public final float textSizeSP;
			public final float minUKFraction;

			private Size(float textSize, float fraction) {
				textSizeSP = textSize;
				minUKFraction = fraction;
			}
		}

		/**
		 * Coordinates are the horizontal and vertical position of the text relative to the circle icon.
		 */
		public static enum TextPosition {
			/**
			 * Grid coordinates 0, 1 and 2 become xF and yF of 0, 0.5 and 1, which the bitmap
			 * layout uses as fractions to place the dot and the text.
			 */
			TL (0, 0), T (1, 0), TR (2, 0),
			L  (0, 1), C (1, 1), R  (2, 1),
			BL (0, 2), B (1, 2), BR (2, 2);

			public final float xF, yF;
			private TextPosition(int x, int y) {
				xF = x * 0.5f;
				yF = y * 0.5f;
			}
		}

		/**
		 * Measures the text at the scaled text size, sizes a bitmap for text plus padding plus
		 * dot, places the dot on the side opposite the text position, draws an offset white copy
		 * then black text and a black dot, and anchors the marker at the dot centre.
		 */
		public static MarkerOptions newCityMarkerOptions(double lat, double lng, String name, TextPosition textPosition, Size size, float scaledDensity) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			paint.setTextSize(size.textSizeSP * scaledDensity);
			if (size == Size.L)
				paint.setTypeface(Typeface.DEFAULT_BOLD);

			String title = name;
			Rect textBounds = new Rect();
			paint.getTextBounds(title, 0, title.length(), textBounds);

			final int TEXT_PADDING = (int) (4 * scaledDensity);
			// Large cities get a 5-unit dot and the others a 3-unit dot, both scaled by density.
			final int CIRCLE_DIAMETER = (int) ((size == Size.L ? 5 : 3) * scaledDensity);
			final float CIRCLE_RADIUS = CIRCLE_DIAMETER * 0.5f;
			final int textWidth = textBounds.width() + TEXT_PADDING * 2;
			final int textHeight = textBounds.height() + TEXT_PADDING * 2;
			final int bmpWidth = textWidth + CIRCLE_DIAMETER;
			// Height is set from textWidth, making the bitmap square; the anchor below divides
			// both coordinates by bmpWidth on that basis.
			final int bmpHeight = textWidth + CIRCLE_DIAMETER;

			// If the text sits at a corner relative to the circle, move the circle further in.
			// Assume the text baseline isn't too far from the vertical centre:
			final boolean corner = textPosition.xF != 0.5f && textPosition.yF != 0.5f;
			final float cornerOffset = corner ? (TEXT_PADDING + CIRCLE_RADIUS) : 0;

			// Position the circle relative to the text
			// Hack this so that the text isn't clipped.
			// Text baseline is approximated by the centre of the bitmap.
			final float cx = (int)(textWidth * (1 - textPosition.xF) + (textPosition.xF - 0.5f) * cornerOffset) + CIRCLE_RADIUS;
			final float cy = (int)(textHeight * (1 - textPosition.yF) + (textPosition.yF - 0.5f) * cornerOffset) + CIRCLE_RADIUS;

			// Position the text on the bitmap
			final int x = (int)(CIRCLE_DIAMETER * textPosition.xF) + TEXT_PADDING;
			// textBounds.top is negative (above the baseline), so adding -top moves the baseline
			// down far enough that the top of the text lands at the padding.
			final int y = (int)(CIRCLE_DIAMETER * textPosition.yF) + TEXT_PADDING + Math.max(-textBounds.top, 0);

			Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);

			// Text outline:
			paint.setColor(Color.WHITE);
			// The white copy is drawn one pixel down and right before the black text, giving the
			// black text a light edge against the map.
			canvas.drawText(title, x + 1, y + 1, paint);
			// Text:
			paint.setColor(Color.BLACK);
			canvas.drawText(title, x, y, paint);
			// Dot:
			canvas.drawCircle(cx, cy, CIRCLE_RADIUS, paint);

			BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bmp);

			// Anchor is a proportion of the total size of the bitmap, which is square.
			return new MarkerOptions()
				.position(new LatLng(lat, lng))
				.icon(descriptor)
				.anchor(cx / bmpWidth, cy / bmpWidth)
				.draggable(false);
		}

	};

	/**
	 * Holds all markers of one size so they are shown or hidden together against one latitude-span
	 * threshold.
	 */
	private static class CityNameMarkerGroup {
		private final Marker[] items;
		private final float maxLatitudeDelta;
		public CityNameMarkerGroup(Marker[] markers, float latitudeDelta) {
			items = markers;
			maxLatitudeDelta = latitudeDelta;
		}

		public void updateGroupVisibleForMap(GoogleMap map) {
			LatLngBounds bnds = map.getProjection().getVisibleRegion().latLngBounds;
			// Compares the visible latitude span with the threshold; at or above it every marker
			// in the group is hidden.
			boolean visible = bnds.northeast.latitude - bnds.southwest.latitude < maxLatitudeDelta;
			for (Marker m : items) {
				m.setVisible(visible);
			}
		}
	}

	/**
	 * Reads the raw JSON city list, makes one marker per entry, sorts the markers into buckets by
	 * Size ordinal and wraps each bucket in a group with its latitude threshold. Needs mMap to be
	 * set, so it is run from onMapReady. JSON errors become RuntimeExceptions; an unknown size or
	 * text position name makes valueOf throw.
	 */
	private void loadCityNameOverlays() {
		try {
			JSONArray cities = new JSONArray(StorageUtils.getRawUTF8Resource(getActivity(), R.raw.city_list));
			final int cityCount = cities.length();

			final CityNameOverlayItem.Size[] sizes = CityNameOverlayItem.Size.values();
			int numSizes = sizes.length;
			@SuppressWarnings("unchecked")
			List<Marker>[] itemSizeBuckets = new List[numSizes];
			for (int i = 0; i < numSizes; ++i) {
				itemSizeBuckets[i] = new ArrayList<Marker>();
			}

			DisplayMetrics metrics = new DisplayMetrics();
			// scaledDensity turns the sp text sizes into pixels and also scales padding and dot
			// size.
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float scaledDensity = metrics.scaledDensity;

			for (int i = 0; i < cityCount; ++i) {
				final JSONObject city = cities.getJSONObject(i);

				// Runs only when assertions are enabled; it requires each entry to have exactly
				// these five keys.
				assert jsonKeySet(city).equals(new HashSet<String>(Arrays.asList("latitude", "longitude", "name", "textPosition", "size")));

				double lat = city.getDouble("latitude");
				double lng = city.getDouble("longitude");
				String name = city.getString("name");
				String textPosition = city.getString("textPosition");
				String sizeS = city.getString("size");

				CityNameOverlayItem.Size size = CityNameOverlayItem.Size.valueOf(sizeS);

				MarkerOptions opts = CityNameOverlayItem.newCityMarkerOptions(lat, lng, name, CityNameOverlayItem.TextPosition.valueOf(textPosition), size, scaledDensity);
				Marker m = mMap.addMarker(opts);
				itemSizeBuckets[size.ordinal()].add(m);
			}

			CityNameMarkerGroup[] overlays = new CityNameMarkerGroup[numSizes];
			for (int i = 0; i < numSizes; ++i) {
				// Example for M: 2 * 4.7808045 * 0.45 is about 4.30 degrees of visible latitude.
				double maxLatitudeDelta = 2 * UK_HALF_LATSPN * CityNameOverlayItem.Size.values()[i].minUKFraction;
				overlays[i] = new CityNameMarkerGroup(itemSizeBuckets[i].toArray(new Marker[0]), (float) maxLatitudeDelta);
			}
			cityNameOverlays = overlays;

		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}


	// =========================================================================
	// Pollen region overlays
	// =========================================================================

	private final HashMap<String, RegionOverlay> regionOverlays = new HashMap<String, RegionOverlay>();

	/**
	 * All polygons that make up one pollen region, coloured and shown together.
	 */
	private static class RegionOverlay {
		private final Polygon[] polygons;
		public RegionOverlay(Polygon[] polys) {
			polygons = polys;
		}

		void setPollenLevel(PollenLevel level) {
			// A null level is treated as NONE; a colour code of 0 hides the region's polygons
			// instead of filling them, and any other code shows them filled with that colour.
			int color = (level == null ? PollenLevel.NONE : level).colorCode();
			if (color == 0) {
				for (Polygon poly : polygons) {
					poly.setVisible(false);
				}
			}
			else {
				for (Polygon poly : polygons) {
					poly.setVisible(true);
					poly.setFillColor(color);
				}
			}
		}
	}

	/**
	 * Adds one set of white-outlined polygons per region key and stores them by key; setupMarkers
	 * later looks up forecasts by these same keys. Needs mMap, so it is run from onMapReady.
	 */
	private void loadRegionOverlays() {
		try {
			PollenRegions regions = PollenRegions.getInstance(getActivity());
			JSONObject jregions = regions.allRegions();

			for (String key : jsonKeyIterable(jregions)) {
				PollenRegions.PolygonSet set = regions.polygonSetForRegion(key);
				jregions.getJSONArray(key);

				final int count = set.size();
				Polygon[] polygons = new Polygon[count];
				for (int j = 0; j < count; ++j) {
					List<LatLng> latlngs = set.get(j);
					PolygonOptions opts = new PolygonOptions();
					opts.strokeWidth(2);
					opts.strokeColor(Color.WHITE);
					opts.addAll(latlngs);
					polygons[j] = mMap.addPolygon(opts);
				}

				final RegionOverlay overlay = new RegionOverlay(polygons);
				regionOverlays.put(key, overlay);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}


	// =========================================================================
	// Map control.
	// =========================================================================

	private GoogleMap mMap;

	private CombinedForecast forecast;

	/**
	 * Keeps the view near the UK: the visible centre is clamped into UK_BOUNDS on each axis, and
	 * the latitude span is scaled into a range, then city-group visibility is updated.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		assert mMap != null;

		// The view shouldn't be allowed to show too much blank area around the UK region.
		// First, check if the centre is valid, then check if the zoom level is valid.

		LatLngBounds bnds = mMap.getProjection().getVisibleRegion().latLngBounds;

		LatLng ctr = new LatLng(
			(bnds.northeast.latitude + bnds.southwest.latitude) / 2,
			(bnds.northeast.longitude + bnds.southwest.longitude) / 2);

		boolean scrollCenter = false;

		if (ctr.latitude < UK_BOUNDS.southwest.latitude) {
			scrollCenter = true;
			ctr = new LatLng(UK_BOUNDS.southwest.latitude, ctr.longitude);
		}

		if (ctr.longitude < UK_BOUNDS.southwest.longitude) {
			scrollCenter = true;
			ctr = new LatLng(ctr.latitude, UK_BOUNDS.southwest.longitude);
		}

		if (ctr.latitude > UK_BOUNDS.northeast.latitude) {
			scrollCenter = true;
			ctr = new LatLng(UK_BOUNDS.northeast.latitude, ctr.longitude);
		}

		if (ctr.longitude > UK_BOUNDS.northeast.longitude) {
			scrollCenter = true;
			ctr = new LatLng(ctr.latitude, UK_BOUNDS.northeast.longitude);
		}

		// Check zoom level.

		boolean changeZoom = false;
		float scaling = 1;

		// Getting longitude is complicated because of map projections. Just latitude for now.
		double latitudeSpan = bnds.northeast.latitude - bnds.southwest.latitude;
		double ukSpan = UK_BOUNDS.northeast.latitude - UK_BOUNDS.southwest.latitude;
		// Spans over twice the UK span (about 19.12 degrees) are scaled back to the UK span; for a
		// 25-degree span, scaling is about 0.38, giving about 9.56 degrees.
		if (latitudeSpan > ukSpan * 2) {
			// Try not to zoom out past horizontal fit.
			changeZoom = true;
			scaling = (float) (ukSpan / latitudeSpan);
		}
		// Spans below ukSpan / 16 * 0.8 (about 0.48 degrees) are scaled up to ukSpan / 16 (about
		// 0.60), limiting zoom-in.
		if (latitudeSpan < ukSpan / 16 * 0.8) {
			// Limit the maximum zoom.
			changeZoom = true;
			scaling = (float) (ukSpan / 16 / latitudeSpan);
		}

		// Corrections are only animated after the initial move to the UK bounds has succeeded; the
		// new box keeps the current spans times scaling around the clamped centre, with 10 pixels
		// of padding.
		if (mapDefaultPositionApplied && (scrollCenter || changeZoom)) {
			double latspn = (bnds.northeast.latitude - bnds.southwest.latitude) * scaling;
			double lonspn = (bnds.northeast.longitude - bnds.southwest.longitude) * scaling;

			CameraUpdate up = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
				new LatLng(ctr.latitude - latspn/2, ctr.longitude - lonspn/2),
				new LatLng(ctr.latitude + latspn/2, ctr.longitude + lonspn/2)), 10);
			mMap.animateCamera(up);
		}

		// Null until loadCityNameOverlays has run, so early camera changes skip marker visibility.
		if (cityNameOverlays != null) {
			for (CityNameMarkerGroup group : cityNameOverlays) {
				group.updateGroupVisibleForMap(mMap);
			}
		}
	}

	// =========================================================================
	// UI control.
	// =========================================================================

	private boolean mapDefaultPositionApplied;

	/**
	 * Retries the initial camera move on each layout change until it succeeds, because
	 * newLatLngBounds cannot be applied before the map has a size.
	 */
	@Override
	public void onLayoutChanged(RelativeLayoutExt layout) {
		if (mMap != null) {
			if (!mapDefaultPositionApplied) {
				moveMapToDefaultPosition();
			}
		}
	}


	// =========================================================================
	// Map setup.
	// =========================================================================

	/* SupportMapFragment built directly so that it can be added to child fragment manager.
	 */
	private SupportMapFragment mapFragment;

	/**
	 * Fits the camera to UK_BOUNDS with 10 pixels of padding and records whether that worked,
	 * which both onCameraChange and onLayoutChanged read.
	 */
	private void moveMapToDefaultPosition() {
		assert mMap != null;
		try {
			int padding = 10;
			CameraUpdate up = CameraUpdateFactory.newLatLngBounds(UK_BOUNDS, padding);
			mMap.moveCamera(up);
			mapDefaultPositionApplied = true;
		} catch (Exception x) {
			// The map may not be laid out yet; retried on layout change.
			mapDefaultPositionApplied = false;
		}
	}


	// =========================================================================
	// Android lifecycle.
	// =========================================================================

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nationalmaps2, container, false);

		// Cleared so that nothing uses an old map until the new fragment's map is ready.
		mMap = null;

		GoogleMapOptions options = new GoogleMapOptions();
		options.compassEnabled(false);
		options.mapType(GoogleMap.MAP_TYPE_NORMAL);
		options.rotateGesturesEnabled(false);
		options.scrollGesturesEnabled(true);
		options.tiltGesturesEnabled(false);
		options.zoomControlsEnabled(false);
		options.zoomGesturesEnabled(true);

		mapFragment = SupportMapFragment.newInstance(options);
		// Order matters here: the camera listener and default position come first, then the region
		// overlays must exist before setupMarkers can colour them; city overlays are added between
		// them.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				mMap = map;
				mapDefaultPositionApplied = false;

				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mMap.setOnCameraChangeListener(NationalMaps2Fragment.this);

				moveMapToDefaultPosition();
				loadRegionOverlays();
				loadCityNameOverlays();
				// Apply pollen levels for the current day.
				setupMarkers();
			}
		});

		// Add this SupportMapFragment to the content view.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Added through the child fragment manager so the map fragment lives inside this
        // fragment's layout.
        ft.add(R.id.national_map, mapFragment).commit();

		RelativeLayoutExt layout = ((RelativeLayoutExt) rootView.findViewById(R.id.RelativeLayout01));
		// The layout's callback drives onLayoutChanged, which retries the default camera position.
		layout.setLayoutListener(this);

        // Tabs.
		mTabHost = (TabHost) rootView.findViewById(R.id.tabHost);
		mTabHost.setup();
		// Each tab change recolours the regions for the newly chosen day and sends an analytics
		// event labelled with the tab title.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				setupMarkers();

				Tracker t = ((ClaritynApplication) getActivity().getApplication()).getTracker();
				t.send(new HitBuilders.EventBuilder()
					.setCategory("UX")
					.setAction("National day")
					.setLabel(tabId)
					.build());
			}
		});
		// Tab indices 0, 1 and 2 become day offsets -1, 0 and +1 in setupMarkers; Today is
		// selected by default.
		addTab("Yesterday");
		addTab("Today");
		addTab("Tomorrow");
		mTabHost.setCurrentTab(1);

		View locator = rootView.findViewById(R.id.locator);
		locator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainWindow) getActivity()).performAction(MainWindow.ActionOnResume.StoreLocatorTab);
			}
		});
		return rootView;
	}

	/**
	 * Removes the map fragment through the activity's fragment manager, but only when it is
	 * resumed and found there.
	 */
	@Override
	public void onDestroyView() {
		// Remove SupportMapFragment.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (mapFragment != null && mapFragment.isResumed() && fm.findFragmentById(mapFragment.getId()) != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(mapFragment);
			ft.commit();
			mapFragment = null;
		}
		super.onDestroyView();
	}


	private View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	TabHost mTabHost;

	/**
	 * The tab tag is the title, which is also the analytics label; the content is an empty View
	 * because the map sits outside the tab content.
	 */
	private void addTab(String title) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(title).setIndicator(createTabView(getActivity(), title));
		tabSpec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(getActivity());
			}
		});
		mTabHost.addTab(tabSpec);
	}

	/**
	 * Recolours every region for the selected tab's day from the current forecast; with no
	 * forecast every region is set to NONE.
	 */
	private void setupMarkers() {
		// The pollen levels are changed when the tab / day is changed:
		if (regionOverlays == null) {
			return;
		}

		if (forecast != null) {
			mTabHost.getCurrentTab();
			// Example: the Tomorrow tab has index 2, so the offset is 1 and the date is passed to
			// getDateOffsetDays as one day on.
			int tabOffset = mTabHost.getCurrentTab() - 1;
			Date day = UserInterfaceUtils.getDateOffsetDays(tabOffset);

			for (String region : regionOverlays.keySet()) {
				// A region with no forecast for that day is set to NONE.
				CombinedForecast.Forecast rf = forecast.getForecast(region, day);
				RegionOverlay overlay = regionOverlays.get(region);
				if (rf == null) {
					overlay.setPollenLevel(PollenLevel.NONE);
				}
				else {
					String level = rf.getPollenLevel();
					// A level string that fromStringOrNull cannot map gives null, which
					// setPollenLevel treats as NONE.
					PollenLevel forecastToday = PollenLevel.fromStringOrNull(level);
					overlay.setPollenLevel(forecastToday);
				}
			}
		}
		else {
			for (RegionOverlay overlay : regionOverlays.values()) {
				overlay.setPollenLevel(PollenLevel.NONE);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reads the latest shared forecast; before the map is ready there are no overlays yet, and
		// onMapReady applies the levels again.
		forecast = ForecastSingleton.latestForecast;
		setupMarkers();
	}

	@Override
	public void onResume() {
		super.onResume();

		forecast = ForecastSingleton.latestForecast;
		setupMarkers();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
