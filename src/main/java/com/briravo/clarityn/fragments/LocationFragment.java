/*
 * Renders one pager page with the forecast for today, yesterday and tomorrow for a single
 * location. Data is looked up in ForecastSingleton.latestForecast by region name and date. The
 * location arrives in the ARG_LOCATION argument set by LocalFragment's adapter. The page redraws
 * on each resume and when notified by ForecastSingleton or HistoricalData. Both observers are
 * added in onCreateView and removed in onDestroyView. The yesterday panel shows the smiley for the
 * last posted symptom when it matches this region.
 */
package com.briravo.clarityn.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravo.clarityn.R;
import com.briravo.clarityn.common.CombinedForecast;
import com.briravo.clarityn.common.ForecastSingleton;
import com.briravo.clarityn.common.HistoricalData;
import com.briravo.clarityn.common.PollenLevel;
import com.briravo.clarityn.common.Season;
import com.briravo.clarityn.common.Symptom;
import com.briravo.clarityn.model.AbstractPollenLocation;
import com.briravo.clarityn.utils.UserInterfaceUtils;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class LocationFragment extends Fragment implements Observer {
    public static final String ARG_LOCATION = "LocationFragment.ARG_LOCATION";

    private AbstractPollenLocation location;

    View locationBottomView;
    /**
     * Out of season, only the root gets a message. With no forecast loaded, all three panels show
     * a missing-data message. Otherwise the three dates are looked up at offsets 0, -1 and +1
     * days. A missing day calls setIncompleteResults, and updateForecastInView shows that panel's
     * message.
     */
    private void updateForecast(ViewGroup root) {
        View ry = root.findViewById(R.id.yesterday);
        View rt = root.findViewById(R.id.tomorrow);
        if (!Season.getInstance(getActivity()).isInSeason(getActivity())) {
            setHasForecast(false, root, "Outside of pollen season");
        } else {
            CombinedForecast forecast = ForecastSingleton.latestForecast;
            if (forecast == null) {
                setHasForecast(false, root, "Data for today is not available");
                setHasForecast(false, ry, "Data for yesterday\nis not available");
                setHasForecast(false, rt, "Data for tomorrow\nis not available");
            } else {
                CombinedForecast.Forecast f = forecast.getForecast(location.getRegionName(getActivity()), new Date());
                if (f == null) {
                    forecast.setIncompleteResults();
                }
                updateForecastInView(f, root.findViewById(R.id.today), 0);


                f = forecast.getForecast(location.getRegionName(getActivity()), UserInterfaceUtils.getDateOffsetDays(-1));
                if (f == null) {
                    forecast.setIncompleteResults();
                }

                ((TextView)ry.findViewById(R.id.day)).setText("YESTERDAY");
                updateForecastInView(f, ry, -1);

                f = forecast.getForecast(location.getRegionName(getActivity()), UserInterfaceUtils.getDateOffsetDays(1));
                if (f == null) {
                    forecast.setIncompleteResults();
                }

                ((TextView)rt.findViewById(R.id.day)).setText("TOMORROW");
                updateForecastInView(f, rt, 1);
            }
        }
    }

    /**
     * Swaps the noforecast text with the forecast container. s is used only when hasForecast is
     * false, and INVISIBLE keeps the container's size.
     */
    private void setHasForecast(boolean hasForecast, View rootView, String s) {
        TextView novis = ((TextView)rootView.findViewById(R.id.noforecast));
        novis.setVisibility(hasForecast ? View.GONE : View.VISIBLE);
        if (!hasForecast) {
            novis.setText(s);
        }
        rootView.findViewById(R.id.forecast).setVisibility(!hasForecast ? View.INVISIBLE : View.VISIBLE);
    }

    ViewGroup root;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in a field so onResume and update can redraw the same view tree.
        root = (ViewGroup)inflater.inflate(R.layout.fragment_location_page, container, false);
        locationBottomView = root.findViewById(R.id.location_bottom);
        Bundle args = getArguments();
        if (args != null) {
            AbstractPollenLocation newLocation = (AbstractPollenLocation)getArguments().getSerializable(ARG_LOCATION);
            if (newLocation != null) {
                location = newLocation;
            }
            // Drawn only when arguments exist; onResume redraws in any case.
            updateForecast(root);
        }

        ForecastSingleton f = ForecastSingleton.getInstance(getActivity());
        f.addObserver(this);

        HistoricalData.getInstance(getActivity()).addObserver(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        HistoricalData historicalData = HistoricalData.getInstance(getActivity());
        // The bottom view appears only after a symptom has been posted today.
        setLocationBottomVisibility(historicalData.hasPostedSymptomsToday());

        updateForecast(root);
    }

    @Override
    public void onDestroyView() {
        HistoricalData.getInstance(getActivity()).deleteObserver(this);
        ForecastSingleton.getInstance(getActivity()).deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void update(Observable observable, final Object o) {
        // A forecast notification redraws only when the state is Updated. Notifications in other
        // states leave the page as it is.
        if (o instanceof ForecastSingleton.ForecastUpdateState) {
            ForecastSingleton.getInstance(getActivity());
            ForecastSingleton.ForecastUpdateState fus = ForecastSingleton.getUpdateState();
            if (fus == ForecastSingleton.ForecastUpdateState.Updated) {
                updateForecast(root);
            }
        } else if (o instanceof HistoricalData) {
            // The work is posted with runOnUiThread so views are changed on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HistoricalData historicalData = HistoricalData.getInstance(getActivity());
                    if (o == historicalData) {
                        setLocationBottomVisibility(historicalData.hasPostedSymptomsToday());
                    }
                    updateForecast(root);
                }
            });
        }
    }

    private void setLocationBottomVisibility(boolean visible) {
        if (visible) {
            locationBottomView.setVisibility(View.VISIBLE);
        } else {
            locationBottomView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Panels share ids but differ in content. A panel without pollenLevel uses pollenLevelColor
     * and also gets the level's colour. The weather summary and symptom views are optional. day
     * picks the message; for example, day 1 gives "Data for tomorrow\nis not available".
     */
    private void updateForecastInView(CombinedForecast.Forecast f, View root, int day) {
        TextView _weatherSummary = ((TextView)root.findViewById(R.id.weatherSummary));
        TextView _pollenLevel = ((TextView)root.findViewById(R.id.pollenLevel));
        boolean setColor = false;
        if (_pollenLevel == null) {
            _pollenLevel = ((TextView)root.findViewById(R.id.pollenLevelColor));
            setColor = true;
        }

        TextView _pollenType = ((TextView)root.findViewById(R.id.pollenType));
        TextView _minTemp = ((TextView)root.findViewById(R.id.tempMin));
        TextView _maxTemp = ((TextView)root.findViewById(R.id.tempMax));
        ImageView _symptom = ((ImageView)root.findViewById(R.id.symptom));

        if (f == null) {
            if (Season.getInstance(getActivity()).isInSeason(getActivity())) {
                setHasForecast(false, root, "Data for " + (day > 0 ? "tomorrow" : day < 0 ? "yesterday" : "today") + "\nis not available");
            } else {
                setHasForecast(false, root, "Outside of pollen season");
            }
        } else {
            setHasForecast(true, root, null);
            _maxTemp.setText(f.getMaxTemp() + "°C");
            _minTemp.setText(f.getMinTemp() + "°C");
            // A level string that is not recognised gives null, and the level text keeps whatever
            // the layout had.
            PollenLevel level = PollenLevel.fromStringOrNull(f.getPollenLevel());
            if (level != null) {
                _pollenLevel.setText(level.localizedString().toUpperCase());
                if (setColor) {
                    _pollenLevel.setTextColor(level.colorCode());
                }
            }
            if (_weatherSummary != null) {
                _weatherSummary.setText(f.getWeatherText());
            }
            _pollenType.setText(f.getPollenType().toUpperCase());
            if (_symptom != null) {
                // Hidden first, so the smiley reappears only when the checks below pass on this
                // redraw.
                _symptom.setVisibility(View.INVISIBLE);
            }
            // Only the yesterday panel can show a smiley, since LocalFragment dates posted
            // symptoms yesterday. It appears when a post today is certain and the last symptom's
            // region equals this page's region.
            if (day == -1) {
                // yesterday
                HistoricalData historicalData = HistoricalData.getInstance(getActivity());
                if (historicalData.hasDefinitelyPostedSymptomsToday()) {
                    Symptom last = historicalData.lastSymptom();
                    if (last.getRegion().equals(location.getRegionName(getActivity()))) {
                        // and they're both for the same location
                        if (last.getRegion().equals(location.getRegionName(getActivity()))) {
                            // display the smiley
                            int image = historicalData.lastSymptom().getSymptomResource();
                            _symptom.setImageResource(image);
                            _symptom.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    public static final String TAG = "LocationFragment";
}
