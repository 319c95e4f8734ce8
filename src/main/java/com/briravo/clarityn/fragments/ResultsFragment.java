package com.briravo.clarityn.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.briravo.clarityn.R;
import com.briravo.clarityn.activities.ClaritynActivity;
import com.briravo.clarityn.common.HistoricalData;
import com.briravo.clarityn.common.PollenType;
import com.briravo.clarityn.common.Season;
import com.briravo.clarityn.common.TimeTravel;
import com.briravo.clarityn.utils.DateHelpers;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import uk.co.fenlafen.android.graphview.ASGraphAxis;
import uk.co.fenlafen.android.graphview.ASGraphHorizontalScrollView;
import uk.co.fenlafen.android.graphview.ASGraphLabeledAxis;
import uk.co.fenlafen.android.graphview.ASGraphStyle;
import uk.co.fenlafen.android.graphview.ASGraphView;

public class ResultsFragment extends Fragment implements Observer {

	@SuppressWarnings("unused")
	private static final String TAG = "ResultsFragment";
	/**
	 * Kept as a float so the division into pixels per point stays in floating point.
	 */
	static float kDataPointsPerScreen = 20;

	ASGraphView _conditionsGraphView;
	ASGraphView _symptomsGraphView;

	int _conditionsLayerIndex;
	int _symptomsLayerIndex;
	/**
	 * Filled anew each time the graphs are built, which happens once per view.
	 */
	ArrayList<String> _monthLabels = new ArrayList<String>();
	ArrayList<Float> _monthLabelXs = new ArrayList<Float>();
	ArrayList<String> _pollenTypeLabels = new ArrayList<String>();
	ArrayList<Float> _pollenTypeLabelXs = new ArrayList<Float>();
	float _labelHeight = 0;
	float _pixelsPerX = 0;
	float _drawWidth;
	int _todayX;
	TextView _noDataText;

	boolean _newDataAvailable = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.results, container, false);
		if (view == null) return null;

		ViewTreeObserver vto = view.getViewTreeObserver();
		if (vto != null) {

			// Widths and heights are only known after layout. The listener removes itself, so this
			// setup runs once.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {

					ASGraphHorizontalScrollView scrollView = (ASGraphHorizontalScrollView)view.findViewById(R.id.scrollViewMyResults);

					ViewTreeObserver otvo = view.getViewTreeObserver();
					otvo.removeGlobalOnLayoutListener(this);   

					//kDataPointsPerScreen data points fit into the visible width
					int childWidth = scrollView.getChildAt(0).getWidth();
					float pixelsPerPage = (float)childWidth / kDataPointsPerScreen;
					// Rounded up so whole pixels cover each day. For example, 1010 / 20 = 50.5
					// becomes 51.
					_pixelsPerX = (float)Math.ceil(pixelsPerPage);

					Season season = Season.getInstance(getActivity());
					// The graph spans the whole season. For example, 180 days * 51 = 9180 px.
					_drawWidth = (season.getDaysInSeason() ) * (int)_pixelsPerX;


					_conditionsGraphView = (ASGraphView)view.findViewById(R.id.conditionsGraph);
					ViewGroup.LayoutParams params = _conditionsGraphView.getLayoutParams();
					params.width = (int)_drawWidth;

					_conditionsGraphView.setLayoutParams(params);

					_symptomsGraphView = (ASGraphView)view.findViewById(R.id.symptomsGraph);
					params = _symptomsGraphView.getLayoutParams();
					params.width = (int)_drawWidth;

					_symptomsGraphView.setLayoutParams(params);

					//label height is half the height of the spacer view
					View spacer = view.findViewById(R.id.viewMyResultsLabelSpacer);
					_labelHeight = spacer.getHeight() / 2.0F;

					_noDataText = (TextView)view.findViewById(R.id.myResultsNoDataText);

					createGraphs(_drawWidth);

					ArrayList<ASGraphLabeledAxis> axes = new ArrayList<ASGraphLabeledAxis>();
					axes.add((ASGraphLabeledAxis)_conditionsGraphView.getXAxis());
					axes.add((ASGraphLabeledAxis)_symptomsGraphView.getXAxis());
					scrollView.setAxesToUpdate(axes, _drawWidth);

					//Ready to plot observations
					plot(view.getContext());

					float contentWidth = scrollView.getWidth();
					//scroll so today is in view, constrain to limits
					float scrollWhere = (_todayX + 3) * _pixelsPerX - contentWidth;
					if (scrollWhere < 0) scrollWhere = 0;
					if (scrollWhere > (_drawWidth - contentWidth))
						scrollWhere = _drawWidth - contentWidth;
					scrollView.setScrollTo((int)scrollWhere);


				}

			});


		}

		// Registered on every view creation and removed only in onDestroy.
		HistoricalData data = HistoricalData.getInstance(view.getContext());
		data.addObserver(this);

		return view;    
	}


	//Fragment is being destroyed, detach from the model being listened to.
	//Otherwise, will continue to get callbacks for updates.
	@Override
	public void onDestroy() {
		HistoricalData data = HistoricalData.getInstance(getActivity());
		data.deleteObserver(this);
		super.onDestroy();
	}


	//Callback for preparing the menu options for the activity
	//This fragment enables the images in the activity.
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		ClaritynActivity activity = (ClaritynActivity)getActivity();
		activity.setImagesEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	//if the view appeared, we may have new data, so replot.
	@Override
	public void onResume() {
		super.onResume();

		// update() only sets the flag. The replot happens here, when the fragment is next resumed.
		if (_newDataAvailable)	{

			clearPlots();
			plot(this.getActivity());
			//signal that new plots aren't needed
			_newDataAvailable = false;
		}
	}

	//Adds the conditions and symptoms plots to the graphs
	public void plot(Context context) {

		HistoricalData histData = HistoricalData.getInstance(context);
		ArrayList<Float> conditions = histData.getConditionsForGraph();
		_conditionsGraphView.addPlot(conditions, _conditionsLayerIndex);

		ArrayList<Float> symptoms = histData.getSymptomsForGraph();
		// Cloned so that the fill-in below changes only the copy, not the list returned by
		// getSymptomsForGraph.
		ArrayList<Float> symptomsCopy = (ArrayList<Float>) symptoms.clone();
		boolean realPlot = false;
		//a gap directly before a value takes that value
		for (int i = 1; i < symptomsCopy.size(); i++) {
			if (symptomsCopy.get(i-1) == null && symptomsCopy.get(i) != null) {
				symptomsCopy.set(i-1, symptomsCopy.get(i));
			}
			//any value at all is something to plot
			if (symptomsCopy.get(i-1) != null || symptomsCopy.get(i) != null) realPlot = true;
		}

		//show the no-data text when there is nothing to plot
		if (realPlot == false) {
			_noDataText.setVisibility(View.VISIBLE);
		} else {
			_noDataText.setVisibility(View.INVISIBLE);
		}
		_symptomsGraphView.addPlot(symptomsCopy, _symptomsLayerIndex);

	}

	public void clearPlots() {
		_conditionsGraphView.clearPlots();
		_symptomsGraphView.clearPlots();
	}

	//Implement observable

	//Someone else has updated the observable.
	@Override
	public void update(Observable observable, Object data) {
		//ensure this is our object being listen to
		if (data.getClass() == HistoricalData.class)
			_newDataAvailable = true;
	}

	//Create the graph area for the data, so it's ready
	//Prior to doing any plotting.
	private void createGraphs(float width) {

		//day index of today within the season
		Season season = Season.getInstance(getActivity());
		// This is the day index of today within the season, shifted by the TimeTravel value. For
		// example, 10 days after the start with a value of 0 gives 9.
		_todayX = DateHelpers.daysBetweenTimestamps(season.getStartTimestamp(), DateHelpers.getTimestampNow())
				+ TimeTravel.getInstance(getActivity()).getInt() - 1;
		// Labels must exist before the axis is built, because the axis takes these lists.
		createPollenTypeLabels();
		updateConditionAxis(width);
		// The conditions y axis runs 0–5 and the symptoms y axis 0–6.
		ASGraphAxis conditionsYAxis = new ASGraphAxis(ASGraphAxis.ASGraphAxisType.MinXEdge,
				0, 5,
				_conditionsGraphView.get_style(), 0);

		//symptoms chart uses months in x axis
		createMonthLabels();
		updateSymptomsAxis(width);
		ASGraphAxis symptomsYAxis = new ASGraphAxis(ASGraphAxis.ASGraphAxisType.MinXEdge,
				0, 6,
				_symptomsGraphView.get_style(), 0);


		//the axes have been established, so create the layers
		_conditionsLayerIndex = _conditionsGraphView.addLayerWithAxis(conditionsYAxis, width);
		_symptomsLayerIndex = _symptomsGraphView.addLayerWithAxis(symptomsYAxis, width);

		ArrayList<Integer> xVals = new ArrayList<Integer>();
		xVals.add(new Integer(_todayX));
		_symptomsGraphView.highlightDataWithXs(xVals);
		_conditionsGraphView.highlightDataWithXs(xVals);

		//Add gradients behind the bars
		ASGraphStyle style = _conditionsGraphView.get_style();
		style.setGradientPosition(0, _conditionsGraphView.getHeight() - _conditionsGraphView.getXAxis().margin(),
				0, ASGraphStyle.ColorSets.POLLEN);
		style = _symptomsGraphView.get_style();
		style.setGradientPosition( _symptomsGraphView.getXAxis().margin(), _symptomsGraphView.getHeight(),
				0, ASGraphStyle.ColorSets.SYMPTOMS);
	}

	private void createPollenTypeLabels() {
		_pollenTypeLabels.clear();
		_pollenTypeLabelXs.clear();

		for (PollenType type : PollenType.values()) {

			String label = type.localizedLongFormString().toUpperCase(); 
			_pollenTypeLabels.add(label);

			//What is the horizontal position to place this label?  There is one
			//for each pollen type, so find the season start for
			//the type, and respect that
			Season season = Season.getInstance(getActivity());
			double pollenSeasonStart = season.startTimestampForPollenType(type);
			double timestampDiff = pollenSeasonStart - season.getStartTimestamp();
			// Timestamps are in seconds, and a partial day rounds up. For example, 3.2 days gives
			// 4.
			int pollenSeasonStartDays = (int)Math.ceil(timestampDiff / 86400.0);
			_pollenTypeLabelXs.add(new Float(pollenSeasonStartDays));

		}
	}

	private void createMonthLabels() {
		_monthLabels.clear();
		_monthLabelXs.clear();

		int x = 0;
		int oldMonth = -1;
		Season season = Season.getInstance(getActivity());
		double now = season.getStartTimestamp();
		while (now < season.getEndTimestamp()) {

			//month for the current day
			Calendar calendar = Calendar.getInstance();
			//must multiply by 1000 because Java represents as milliseconds, not seconds
			calendar.setTimeInMillis((long)(1000 * now) );
			int month = calendar.get(Calendar.MONTH);

			//Define a label that only occurs when the month changes
			//So have to save the last value and compare to know if a label
			//Will be added
			if ((x == 0) || (month != oldMonth)) {
				DateFormatSymbols dfs = new DateFormatSymbols();
				String monthName = dfs.getMonths()[month];
				_monthLabels.add(monthName.toUpperCase());

				_monthLabelXs.add(new Float(x));

			}

			oldMonth = month;

			//next day is +1 for x, and 24 hours for timestamp
			x++;
			// Steps a fixed 86400 s per day. The month is read in the default time zone.
			now += 86400.0;

		}

		//shorten the last one
		_monthLabels.set( _monthLabels.size() - 1, _monthLabels.get(_monthLabels.size() - 1).substring(0, 3) );
	}

	private void updateConditionAxis(float width) {
		Season season = Season.getInstance(getActivity());
		ASGraphLabeledAxis xAxis = new ASGraphLabeledAxis(_pollenTypeLabels, _pollenTypeLabelXs,
				ASGraphAxis.ASGraphAxisType.MinYEdge,
				season.getDaysInSeason(), width,
				_conditionsGraphView.get_style(), _labelHeight);
		_conditionsGraphView.setXAxis(xAxis);
	}

	private void updateSymptomsAxis(float width) {

		Season season = Season.getInstance(getActivity());
		ASGraphLabeledAxis xAxis = new ASGraphLabeledAxis(_monthLabels, _monthLabelXs,
				ASGraphAxis.ASGraphAxisType.MaxYEdge,
				season.getDaysInSeason(), width,
				_symptomsGraphView.get_style(), _labelHeight);
		_symptomsGraphView.setXAxis(xAxis);

	}

}
