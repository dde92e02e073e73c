/*
 * Shows the radio stations found by the current antenna as pages of four tiles, with a
 * favorites-only mode, a scan flow, and paging by buttons, dots or swipes. Stations come either
 * from the saved last scan or from a new antenna scan. onStationsReady then drops unavailable
 * stations, restores the last selected station and keeps only the favorites present in this list.
 * After that, showStationsList or showFavoritesStationsList picks the list, and showStationsPage
 * redraws the four tiles of the page pageIndex points to in that list. The static page and restore
 * flags outlive single activity instances. Selecting a station saves it, opens
 * RadioDetailsActivity and finishes this activity.
 */
package com.quaritor.smartantenna.gui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritor.smartantenna.R;
import com.quaritor.smartantenna.domain.Antenna;
import com.quaritor.smartantenna.domain.AntennaStationsScanListener;
import com.quaritor.smartantenna.domain.AppSettings;
import com.quaritor.smartantenna.domain.Station;
import com.quaritor.smartantenna.gui.swipe.SwipableLayout;
import com.quaritor.smartantenna.gui.util.Helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RadioListActivity extends AbstractConnectedActivity
{
    /**
     * Tile drawables in slot order top-left, top-right, bottom-left, bottom-right; entry i belongs
     * to the same slot i as stationBackgrounds[i] and stationNameTextViews[i].
     */
    private static final int[] STATION_BACKGROUND_RESOURCES = {
        R.drawable.station_top_left_background,
        R.drawable.station_top_right_background,
        R.drawable.station_bottom_left_background,
        R.drawable.station_bottom_right_background
    };
    
    /**
     * Selected-state counterparts of STATION_BACKGROUND_RESOURCES, in the same slot order.
     */
    private static final int[] STATION_SELECTED_BACKGROUND_RESOURCES = {
        R.drawable.station_top_left_selected,
        R.drawable.station_top_right_selected,
        R.drawable.station_bottom_left_selected,
        R.drawable.station_bottom_right_selected
    };

    /**
     * Intent extra only; read and cleared in onStarted.
     */
    private static final String SCAN_ON_START_KEY = "DoScanOnStart";

    /**
     * Used both as an intent extra and as a saved-state key in onCreatedWithAntenna and
     * onSaveInstanceState.
     */
    private static final String FAVORITE_MODE_KEY = "StartInFavMod";

    private static final String CURRENT_PAGE_INDEX_KEY = "CurrentPageIndexKey";

    // ===== static fields =====
    private static int lastVisitedStationsPage = 0;
    /**
     * Reset only by startNewList and set when a station is selected, so onStationsReady jumps
     * straight to the last selected station at most once per new list.
     */
    private static boolean lastStationRestored = false;


    // ===== layout state fields =====
    private boolean favoriteMode;

    // ===== control panel fields ======
    private ViewGroup pagesDots;
    /**
     * Held so adjustOrientation can change the paging panel weights in place.
     */
    private LinearLayout.LayoutParams nextPageControlPanelLayout;
    private LinearLayout.LayoutParams previousPageControlPanelLayout;

    // ===== data fields =====
    private List<Station> stations;
    // Empty until onStationsReady filters the saved favorites, so a page drawn during the first
    // scan finds none.
    private List<Station> favoriteStations = new ArrayList<>();
    /**
     * Zero-based page within the list returned by getPagedStations; page p covers list positions
     * 4p to 4p+3.
     */
    private int pageIndex;

    // ===== UI fields =====
    private View antennaUnavailablePanel;
    private View noStationsPanel;
    private SwipableLayout stationsControlPanel;
    private View nextPageButton;
    private View previousPageButton;

    /**
     * Filled in onCreatedWithAntenna in slot order, so the slot number read from a tile's tag
     * indexes both arrays.
     */
    private ImageView[] stationBackgrounds;
    private TextView[] stationNameTextViews;
    private ImageView topLeftStationBackground;
    private ImageView bottomLeftStationBackground;
    private ImageView topRightStationBackground;
    private ImageView bottomRightStationBackground;
    private TextView topLeftStationName;
    private TextView bottomLeftStationName;
    private TextView bottomRightStationName;
    private TextView topRightStationName;
    /**
     * Kept so adjustStationNameLabelsSize can change the right-hand labels' left margins.
     */
    private RelativeLayout.LayoutParams topRightStationNameLayout;
    private RelativeLayout.LayoutParams bottomRightStationNameLayout;
    private View backToDetailButton;
    private View favoriteButton;
    private View backToWholeListButton;
    private View scanProgressOverlay;
    private TextView scanFrequencyText;
    private TextView scanProgressStatusText;
    /**
     * Last measured tile widths; a label limit is recomputed only when its tile's width changes,
     * and 0 means not yet measured.
     */
    private int lastTopLeftWidth;
    private int lastTopRightWidth;
    private int lastBottomLeftWidth;
    private int lastBottomRightWidth;

    
    // ===== Listener fields =====
    private Station currentStation;
    /**
     * Adds the long-pressed tile's station to the favorites. It returns early, still consuming the
     * event, for an empty slot or an existing favorite. Otherwise it saves the favorite, swaps
     * this view's listener to the remover, and enables the favorite button.
     */
    private View.OnLongClickListener onLongClickAddToFavoriteListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            Station station = getStationForIndexInPage(v.getTag());
            if(station == null || favoriteStations.contains(station))
            {
                return true;
            }
            settings().addFavoriteStation(station);
            v.setOnLongClickListener(onLongClickRemoveFromFavoriteListener);
            favoriteStations.add(station);
            favoriteButton.setEnabled(true);

            showToast(R.string.favorite_added, Toast.LENGTH_SHORT);
            return true;
        }
    };
    
    /**
     * Removes the long-pressed tile's station from the favorites and swaps back to the adding
     * listener. Removing the last favorite disables the button and returns to the whole list.
     * Otherwise the dots are rebuilt because the page count may shrink.
     */
    private View.OnLongClickListener onLongClickRemoveFromFavoriteListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            Station station = getStationForIndexInPage(v.getTag());
            if(station == null || !favoriteStations.contains(station))
            {
                return true;
            }
            settings().removeFavoriteStation(station);
            favoriteStations.remove(station);
            v.setOnLongClickListener(onLongClickAddToFavoriteListener);
            if(favoriteStations.isEmpty())
            {
                favoriteButton.setEnabled(false);
                onBackButtonClicked(null);
            }
            else
            {
                generatePagesDots();
                // the page index only follows the favorites list while in favorite mode
                if(favoriteMode && favoriteStations.size() <= pageIndex * 4)
                {
                    // Example: five favorites with pageIndex 1; removing one leaves 4 <= 1*4, so
                    // the view steps back to page 0 instead of showing an empty page.
                    pageIndex--;
                }
                showStationsPage();
            }

            showToast(R.string.favorite_removed, Toast.LENGTH_SHORT);
            return true;
        }
    };
    
    /**
     * A different or first antenna address clears the saved scan, so the new activity finds no
     * stored stations for this device.
     */
    public static void startAndConnectTo(BluetoothDevice device, Context context)
    {
        String lastAnteannaAddress = AppSettings.instance(context).getLastAntennaAddress();
        if(lastAnteannaAddress == null || !lastAnteannaAddress.equals(device.getAddress()))
        {
            // a new antenna is to be connected, we no longer have the same station list.
            AppSettings.instance(context).setLastAntennaAddress(device.getAddress());
            AppSettings.instance(context).setScannedStations(null);
        }

        Antenna.setCurrent(context, device);
        startNewList(context);
    }

    /**
     * Clearing the restore flag lets the next onStationsReady jump directly to the last selected
     * station again.
     */
    public static void startNewList(Context context)
    {
        Log.i("SmartAntenna_RadioListActivity", "start new list");

        lastStationRestored = false;
        Intent intent = new Intent(context, RadioListActivity.class);
        forceStartActivity(context, intent);
    }
    
    /**
     * The scan flag is acted on by onStarted once the activity starts.
     */
    public static void startAndScan(Context context)
    {
        Intent intent = new Intent(context, RadioListActivity.class);
        intent.putExtra(SCAN_ON_START_KEY, true);
        forceStartActivity(context, intent);
    }

    /**
     * The favorite flag is read and then cleared in onCreatedWithAntenna.
     */
    public static void startInFavoriteMode(Context context)
    {
        Intent intent = new Intent(context, RadioListActivity.class);
        intent.putExtra(FAVORITE_MODE_KEY, true);
        forceStartActivity(context, intent);
    }

    public RadioListActivity()
    {
        super();
        // Starts with an empty list so the first page drawing in onCreatedWithAntenna has a
        // non-null list.
        stations = new LinkedList<Station>();
    }


    // ===== life cycle hooks =====
    @Override
    protected void onCreatedWithAntenna(Bundle savedInstanceState)
    {
        // collect views
        antennaUnavailablePanel = findViewById(R.id.antenna_unavailable_panel);
        noStationsPanel = findViewById(R.id.no_stations_panel);
        stationsControlPanel = (SwipableLayout) findViewById(R.id.stations_control_panel);

        // collect page control views
        pagesDots = (ViewGroup) findViewById(R.id.pages_dots);
        previousPageButton = findViewById(R.id.previous_button);
        nextPageButton = findViewById(R.id.next_button);
        
        // collect station views
        topLeftStationBackground          = (ImageView) findViewById(R.id.top_left_station_background);
        topRightStationBackground         = (ImageView) findViewById(R.id.top_right_station_background);
        bottomLeftStationBackground       = (ImageView) findViewById(R.id.bottom_left_station_background);
        bottomRightStationBackground      = (ImageView) findViewById(R.id.bottom_right_station_background);
        stationBackgrounds = new ImageView[] {
                topLeftStationBackground, topRightStationBackground, bottomLeftStationBackground, bottomRightStationBackground
        };
        topLeftStationName        = (TextView) findViewById(R.id.top_left_station_name);
        topRightStationName       = (TextView) findViewById(R.id.top_right_station_name);
        bottomLeftStationName     = (TextView) findViewById(R.id.bottom_left_station_name);
        bottomRightStationName    = (TextView) findViewById(R.id.bottom_right_station_name);
        stationNameTextViews = new TextView[] {
                topLeftStationName, topRightStationName, bottomLeftStationName, bottomRightStationName
        };

        // These casts assume both right-hand labels sit in a RelativeLayout; otherwise a
        // ClassCastException is thrown here.
        topRightStationNameLayout = (RelativeLayout.LayoutParams) topRightStationName.getLayoutParams();
        bottomRightStationNameLayout = (RelativeLayout.LayoutParams) bottomRightStationName.getLayoutParams();

        // collect other views
        backToDetailButton    = findViewById(R.id.back_to_detail_button);
        favoriteButton        = findViewById(R.id.favorite_button);
        backToWholeListButton = findViewById(R.id.back_to_whole_list_button);

        scanFrequencyText   = (TextView) findViewById(R.id.scanFrequency);
        scanProgressStatusText       = (TextView)  findViewById(R.id.scanningStatusText);
        scanProgressOverlay = findViewById(R.id.scanProgressOverlay);

        // collect layout params
        previousPageControlPanelLayout = (LinearLayout.LayoutParams) findViewById(R.id.previous_button_panel)
                .getLayoutParams();
        nextPageControlPanelLayout = (LinearLayout.LayoutParams) findViewById(R.id.next_button_panel)
                .getLayoutParams();
        // Must follow all view lookups because it calls showStationsPage. favoriteMode and
        // pageIndex still hold their defaults here and the list is empty, so the first drawing
        // shows blank tiles.
        adjustOrientation(getResources().getConfiguration().orientation);

        // read state settings
        if(savedInstanceState == null)
        {
            // An empty bundle lets the reads below fall back to their defaults on a fresh start.
            savedInstanceState = new Bundle();
        }

        // Favorite mode is on if either the restored state or the launching intent asks for it.
        favoriteMode = savedInstanceState.getBoolean(FAVORITE_MODE_KEY, false) || 
                getIntent().getBooleanExtra(FAVORITE_MODE_KEY, false);
        // resetting the intent extra so that subsequent calls of this method have this option set to false
        getIntent().putExtra(FAVORITE_MODE_KEY, false);

        // A saved index of 0 outside favorite mode falls back to the last whole-list page; e.g.
        // saved 0 with lastVisitedStationsPage 2 opens page 2. Favorite pages are not remembered
        // statically.
        pageIndex = savedInstanceState.getInt(CURRENT_PAGE_INDEX_KEY, 0);
        if(pageIndex == 0 && !favoriteMode)
        {
            pageIndex = lastVisitedStationsPage;
        }
        
        i("Creating radio list - favoriteMode="+favoriteMode+" pageIndex="+pageIndex);

        // Runs after every layout pass, when tile widths are measured; adjustStationNameLabelsSize
        // ignores passes where nothing changed.
        ViewTreeObserver stationButtonsObserver = findViewById(R.id.stations_control_panel).getViewTreeObserver();
        if (stationButtonsObserver.isAlive())
        {
            stationButtonsObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    adjustStationNameLabelsSize();
                }
            });
        }

        // Swipes go through the same handlers as the paging buttons, including their visibility
        // guards.
        stationsControlPanel.setOnSwipeListener(new ChangeStationsPageSwipeListener(this));
        
        // Connects only if the antenna is not initialized and the debug-without-antenna setting is
        // off.
        if(antenna.isNotInitialized() && !settings().isDebugWithNoAntenna())
        {
            i("Antenna not initialized - connecting");
            antenna.connect();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Persists mode and page so a recreated activity resumes on the same page of the same
        // list.
        super.onSaveInstanceState(outState);
        outState.putBoolean(FAVORITE_MODE_KEY, favoriteMode);
        outState.putInt(CURRENT_PAGE_INDEX_KEY, pageIndex);
    }
    
    @Override
    protected void onStarted()
    {
        // A scan starts on the first start whose intent carries the scan flag.
        if(getIntent().getBooleanExtra(SCAN_ON_START_KEY, false))
        {
            // resetting the intent extra so that a later start of this activity does not scan again
            getIntent().putExtra(SCAN_ON_START_KEY, false);
            // Starts a scan exactly as the scan button does; the null view is not used.
            onScanButtonClicked(null);
        }
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Reapplies the weights for the new orientation and redraws the page.
        adjustOrientation(newConfig.orientation);
    }

    /**
     * Sets the paging panels to weight 0.12 in landscape and 0.30 in portrait, and the
     * back-to-detail button to 0.3 and 0.5. The change is made in place on the existing layout
     * params, then the page is redrawn.
     */
    private void adjustOrientation(int orientation)
    {
        // adjust orientation
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        d("Switching orientation: " + (landscape ? "landscape" : "portrait"));
        
        // adjust paging buttons weight
        float pagingWeight = landscape ? 0.12f : 0.30f;
        previousPageControlPanelLayout.weight = pagingWeight;
        nextPageControlPanelLayout.weight = pagingWeight;
        
        // adjust back button weight
        ((LinearLayout.LayoutParams) backToDetailButton.getLayoutParams()).weight = !landscape ? 0.5f : 0.3f;
        

        showStationsPage();
    }
    
    /**
     * Caps each label's width at a fraction of its tile's width and gives the right-hand labels a
     * left margin. In portrait, a 400 px tile gives left labels 360 and right labels 320 with no
     * margin. In landscape it gives 180 and 160 with an 80 px margin.
     */
    private void adjustStationNameLabelsSize()
    {
        float leftPercent = isLandscape() ? 0.45f : 0.9f;
        float rightPercent = isLandscape() ? 0.40f : 0.8f;
        float marginLeftPercent = isLandscape() ? 0.20f : 0;

        int width = topLeftStationBackground.getWidth();
        if(width > 0 && width != lastTopLeftWidth)
        {
            lastTopLeftWidth = width;

            int maxWidth = (int) (width * leftPercent);
            topLeftStationName.setMaxWidth(maxWidth);
        }

        width = topRightStationBackground.getWidth();
        if(width > 0 && width != lastTopRightWidth)
        {
            lastTopRightWidth = width;

            int margin = (int) (width * marginLeftPercent);
            int maxWidth = (int) (width * rightPercent);
            topRightStationNameLayout.leftMargin = margin;
            topRightStationName.setMaxWidth(maxWidth);
        }

        width = bottomLeftStationBackground.getWidth();
        if(width > 0 && width != lastBottomLeftWidth)
        {
            lastBottomLeftWidth = width;

            int maxWidth = (int) (width * leftPercent);
            bottomLeftStationName.setMaxWidth(maxWidth);
        }
        
        width = bottomRightStationBackground.getWidth();
        if(width > 0 && width != lastBottomRightWidth)
        {
            lastBottomRightWidth = width;

            int margin = (int) (width * marginLeftPercent);
            int maxWidth = (int) (width * rightPercent);
            bottomRightStationNameLayout.leftMargin = margin;
            bottomRightStationName.setMaxWidth(maxWidth);
        }
    }

    
    // ===== overriden template methods =====
    @Override
    protected int getContentViewResourceId()
    {
        // All view ids looked up in onCreatedWithAntenna are expected in this layout.
        return R.layout.activity_radio_list;
    }

    /**
     * Reuses the saved scan when the last scan was not interrupted and left stations: it shows the
     * scan overlay if the antenna is still scanning, else the list. An interrupted scan or an
     * empty saved list always starts a new scan.
     */
    @Override
    protected void onAntennaAvailable()
    {
        antennaUnavailablePanel.setVisibility(View.GONE);
        noStationsPanel.setVisibility(View.GONE);
        stationsControlPanel.setVisibility(View.VISIBLE);

        stations = settings().getScannedStations();
        if(!antenna.wasScanInterrupted() && !stations.isEmpty())
        {
            if(antenna.isScanRunning())
            {
                showScanView();
            }
            else
            {
                onStationsReady();
            }
        }
        else
        {
            onScanButtonClicked(null);
        }
    }

    /**
     * Hides the scan overlay and shows the wait panel. With the debug-without-antenna setting it
     * shows the saved stations anyway.
     */
    @Override
    protected void onAntennaUnavailable()
    {
        scanProgressOverlay.setVisibility(View.GONE);
        displayWaitMessage();

        if(settings().isDebugWithNoAntenna())
        {
            stations = settings().getScannedStations();
            onStationsReady();
            antennaUnavailablePanel.setVisibility(View.GONE);
            stationsControlPanel.setVisibility(View.VISIBLE);
        }
    }
    
    // ====== layout helper methods ======
    private void displayWaitMessage()
    {
        antennaUnavailablePanel.setVisibility(View.VISIBLE);
        noStationsPanel.setVisibility(View.GONE);
        stationsControlPanel.setVisibility(View.GONE);
    }

    /**
     * Removes unavailable stations in place, unless the debug-no-emitter setting keeps them. It
     * then restores currentStation when the last selected station is still listed.
     */
    private void onStationsReady()
    {
        i("Stations: "+stations.size());
        
        if(!settings().isDebugWithNoEmitter())
        {
            for(Iterator<Station> stationsIterator = stations.iterator(); stationsIterator.hasNext(); )
            {
                if(!stationsIterator.next().isAvailable())
                {
                    stationsIterator.remove();
                }
            }
        }

        currentStation = null;
        if(stations.contains(settings().getLastSelectedStation()))
        {
            currentStation = settings().getLastSelectedStation();
            // The first time after startNewList, this opens the details screen directly; later
            // returns to the list leave it showing.
            if(!lastStationRestored)
            {
                lastStationRestored = true;

                selectStation(currentStation);
            }
        }
        // The back-to-detail button works only when a current station exists, because
        // onBackToPlayClicked reopens it.
        backToDetailButton.setEnabled(currentStation != null);

        // filter favorites: remove those not in stations list for this antenna
        List<Station> savedFavorites = settings().getFavoritesStations();
        favoriteStations = new ArrayList<>(savedFavorites.size());
        for(Station station : savedFavorites)
        {
            if(stations.contains(station))
            {
                favoriteStations.add(station);
            }
        }
        i("Favorites stations: "+favoriteStations.size());
        
        // An empty list shows the no-stations panel instead of the tiles; otherwise the mode
        // chooses which list is drawn.
        if(stations.isEmpty())
        {
            noStationsPanel.setVisibility(View.VISIBLE);
            stationsControlPanel.setVisibility(View.GONE);
        }
        else
        {
            if(favoriteMode)
            {
                showFavoritesStationsList();
            }
            else
            {
                showStationsList();
            }

            stationsControlPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds one gray dot per page of the paged list; the current page's dot is turned red later
     * by showStationsPage.
     */
    private void generatePagesDots()
    {
        List<Station> stationList = getPagedStations();
        // Dividing by 4.0 rounds partial pages up: 9 stations give 2.25, so 3 dots; 0 stations
        // give none.
        int pages = (int) Math.ceil(stationList.size() / 4.0);
        i(pages+" pages");
        
        pagesDots.removeAllViews();
        for(int i=0; i<pages; i++)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(1, 5, 1, 5);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            ImageView pageDot = new ImageView(this);
            pageDot.setLayoutParams(params);
            pageDot.setImageResource(R.drawable.gray_dot);
            pagesDots.addView(pageDot);
        }
    }

    /**
     * Redraws the current page. The previous button shows when pageIndex > 0, and the next button
     * when a later station exists. Example: with 8 stations on page 1, 2*4 < 8 is false, so next
     * is hidden; with 9 it shows.
     */
    private void showStationsPage()
    {
        setPageDotState(pageIndex, true);

        Helper.setVisibility(previousPageButton, pageIndex > 0);
        Helper.setVisibility(nextPageButton, (pageIndex+1)*4 < getPagedStations().size());

        // One pass per slot; a slot past the end of the list gets no station and an empty name.
        for(int i=0; i<4; i++)
        {
            Station station;
            String name;

            station = getStationForIndexInPage(i);
            name = station == null ? "" : station.getLongName();
            stationNameTextViews[i].setText(name);
            
            // Only filled tiles get the star in favorite mode; resource 0 clears any earlier
            // background.
            if(favoriteMode && !name.equals(""))
            {
                stationNameTextViews[i].setBackgroundResource(R.drawable.white_star_background);
            }
            else
            {
                stationNameTextViews[i].setBackgroundResource(0);
            }

            // Empty slots are drawn like the current station, with the selected drawable and red
            // text.
            boolean selected = station == null || station.equals(currentStation);
            if(selected)
            {
                stationNameTextViews[i].setTextColor(Color.RED);
                stationBackgrounds[i]
                        .setImageDrawable(getResources().getDrawable(STATION_SELECTED_BACKGROUND_RESOURCES[i]));
            }
            else
            {
                // Gray marks stations that are not available, which stay in the list only with the
                // debug-no-emitter setting.
                stationNameTextViews[i].setTextColor(station != null && station.isAvailable() ? Color.WHITE : Color.GRAY);
                stationBackgrounds[i]
                        .setImageDrawable(getResources().getDrawable(STATION_BACKGROUND_RESOURCES[i]));
            }

            // Matches each filled tile's long-click listener to its favorite state; an empty slot
            // keeps its previous listener, which returns early for a null station.
            if(station != null)
            {
                if(favoriteStations.contains(station))
                {
                    stationBackgrounds[i].setOnLongClickListener(onLongClickRemoveFromFavoriteListener);
                }
                else
                {
                    stationBackgrounds[i].setOnLongClickListener(onLongClickAddToFavoriteListener);
                }
            }
        }
    }
    
    /**
     * Re-enables the scan button and connection icon that showScanView disabled.
     */
    private void hideScanWaitView()
    {
        antennaUnavailablePanel.setVisibility(View.GONE);
        scanProgressOverlay.setVisibility(View.GONE);
        scanStationsButton.setEnabled(true);
        connectionStateIcon.setEnabled(true);
    }

    /**
     * Disables scanning controls while the overlay is up and hides the tiles and the no-stations
     * panel. The wait panel is left visible behind the overlay.
     */
    private void showScanView()
    {
        scanFrequencyText.setText("");
        scanProgressOverlay.setVisibility(View.VISIBLE);
        scanStationsButton.setEnabled(false);
        connectionStateIcon.setEnabled(false);

        antennaUnavailablePanel.setVisibility(View.VISIBLE);
        stationsControlPanel.setVisibility(View.GONE);
        noStationsPanel.setVisibility(View.GONE);
    }

    // ===== Listener methods =====
    public void onScanButtonClicked(View view)
    {
        // Shows the overlay, then empties and saves the station list before asking the antenna to
        // scan.
        i("Scan clicked !");
        showScanView();
        
        // The list is emptied in place and saved empty. An interrupted scan then leaves no stale
        // stations, and the current and remembered pages go back to the first one.
        stations.clear();
        settings().setScannedStations(stations);
        pageIndex = 0;
        lastVisitedStationsPage = 0;

        // View changes in these callbacks are posted with runOnUiThread; onStationFound adds to
        // stations directly in the calling thread.
        antenna.scanStations(new AntennaStationsScanListener()
        {
            @Override
            public void onTimeout()
            {
                // After a timeout the controls are restored and a new scan starts at once, which
                // clears the list again.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showToast(R.string.scan_timeout, Toast.LENGTH_LONG);
                        
                        hideScanWaitView();
                        
                        // relaunch scan
                        onScanButtonClicked(null);
                    }
                });
            }

            @Override
            public void onFrequencyScanned(final String frequency)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scanProgressStatusText.setText(R.string.scanning_frequency);
                        scanFrequencyText.setText(frequency);
                    }
                });
            }

            @Override
            public void onStationFound(Station station)
            {
                // Duplicates are skipped by equals, so the count shown is of distinct stations.
                if (!stations.contains(station))
                {
                    stations.add(station);

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scanProgressStatusText.setText(R.string.scanning_stations);
                            scanFrequencyText.setText(getString(R.string.adding_station)+" : "+stations.size());
                        }
                    });
                }
            }

            @Override
            public void onComplete()
            {
                // The copy made next means the in-place filtering in onStationsReady and the next
                // scan's clear act on a new list, not on the one just passed to
                // setScannedStations.
                settings().setScannedStations(stations);
                // work on a copy of the saved station list
                stations = new ArrayList<Station>(stations);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideScanWaitView();
                        onStationsReady();
                    }
                });
                i("Station scan end: " + stations.size() + " stations");
            }
        });
    }

    public void onFavoriteButtonClicked(View view)
    {
        d("Activating favorite mode");
        // Favorites open on their first page; lastVisitedStationsPage is untouched, so going back
        // returns to the earlier whole-list page.
        pageIndex = 0;
        
        showFavoritesStationsList();
    }
    
    /**
     * Every tile first gets the remover because each shown station is a favorite; showStationsPage
     * then sets listeners per station again. pageIndex is kept, so a restored favorite page
     * survives recreation.
     */
    private void showFavoritesStationsList()
    {
        favoriteButton.setVisibility(View.GONE);
        backToWholeListButton.setVisibility(View.VISIBLE);
        topLeftStationBackground.setOnLongClickListener(onLongClickRemoveFromFavoriteListener);
        topRightStationBackground.setOnLongClickListener(onLongClickRemoveFromFavoriteListener);
        bottomLeftStationBackground.setOnLongClickListener(onLongClickRemoveFromFavoriteListener);
        bottomRightStationBackground.setOnLongClickListener(onLongClickRemoveFromFavoriteListener);

        favoriteMode = true;

        generatePagesDots();
        showStationsPage();
    }

    public void onBackButtonClicked(View view)
    {
        d("Back to station list");
        // Restores the whole-list page remembered in the static field.
        pageIndex = lastVisitedStationsPage;

        showStationsList();
    }
    
    /**
     * The favorite button is enabled only when favorites exist; changeStationsPage also records
     * the page as the last visited one.
     */
    private void showStationsList()
    {
        backToWholeListButton.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.VISIBLE);
        favoriteButton.setEnabled(!favoriteStations.isEmpty());
        favoriteMode = false;

        generatePagesDots();
        changeStationsPage(pageIndex);
    }

    
    public void onStationClicked(View view)
    {
        // An empty slot is ignored, and so is an unavailable station unless the debug-no-emitter
        // setting is on.
        Station station = getStationForIndexInPage(view.getTag());
        if(station == null || !(station.isAvailable() || settings().isDebugWithNoEmitter()))
        {
            d("Station unavailable, discarding action");
            return;
        }

        selectStation(station);
    }

    /**
     * Saves and marks the station, then posts the switch to RadioDetailsActivity and finishes this
     * activity, so the list is not kept beneath the details screen.
     */
    private void selectStation(Station station)
    {
        i("Station selected - station: " + station);
        settings().setLastSelectedStation(station);
        currentStation = station;
        // Once a station is chosen, returning to this list no longer jumps to it.
        lastStationRestored = true;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent radioDetailsIntent = new Intent(RadioListActivity.this, RadioDetailsActivity.class);
                forceStartActivity(RadioListActivity.this, radioDetailsIntent);

                finish();
            }
        });
    }
    

    public void onBackToPlayClicked(View view)
    {
        d("On back to play clicked !");
        // The button is enabled only when onStationsReady found a current station, so
        // currentStation is set here.
        selectStation(currentStation);
    }

    public void onPreviousPageClicked(View view)
    {
        // The visibility check stops swipes from leaving the first page. The old dot is grayed
        // before the index changes, because showStationsPage only sets the new dot red.
        if(previousPageButton.getVisibility() != View.VISIBLE)
        {
            d("previous page unavailable - discarding");
            return;
        }

        d("Show previous page - was index: "+pageIndex);
        setPageDotState(pageIndex, false);
        changeStationsPage(pageIndex - 1);
    }
    
    public void onNextPageClicked(View view)
    {
        // Same guard as onPreviousPageClicked; a hidden next button means no later station exists.
        if(nextPageButton.getVisibility() != View.VISIBLE)
        {
            d("next page unavailable - discarding");
            return;
        }

        d("Show next page - was index: "+pageIndex);
        setPageDotState(pageIndex, false);
        changeStationsPage(pageIndex + 1);
    }

    private void setPageDotState(int pageIndex, boolean isSelected)
    {
        // getChildAt returns null for an index with no dot, e.g. before the dots are built, and
        // then nothing changes.
        ImageView dotImage = (ImageView) pagesDots.getChildAt(pageIndex);
        if(dotImage != null)
        {
            dotImage.setImageResource(isSelected ? R.drawable.red_dot : R.drawable.gray_dot);
        }
    }

    // ====== Helper methods ======
    private Station getStationForIndexInPage(Object tag)
    {
        // The tag is parsed through toString, so a numeric String or an Integer both work.
        // Example: page 2, slot 3 gives index 11. An index past the end gives null for an empty
        // slot.
        List<Station> stations = getPagedStations();
        int index = pageIndex * 4 + Integer.parseInt(tag.toString());
        return index >= stations.size() ? null : stations.get(index);
    }
    
    private List<Station> getPagedStations()
    {
        // Every page computation goes through this choice, so favoriteMode decides which list
        // pageIndex refers to.
        return favoriteMode ? favoriteStations : stations;
    }

    private void changeStationsPage(int index)
    {
        // No bounds check here; the next and previous handlers only call this when their button is
        // visible.
        pageIndex = index;
        
        if(!favoriteMode)
        {
            // Only whole-list pages are remembered across instances; favorite-mode pages are not.
            lastVisitedStationsPage = pageIndex;
        }

        // update views
        showStationsPage();
    }



    // ====== Listener classes ======

    public static class ChangeStationsPageSwipeListener extends AbstractNavigationSwipeListener<RadioListActivity>
    {
        /**
         * Keeps the activity through its superclass so swipes can call the page handlers.
         */
        public ChangeStationsPageSwipeListener(RadioListActivity activity)
        {
            super(activity);
        }

        @Override
        public void onNext()
        {
            // Goes through onNextPageClicked so the same visibility guard applies to swipes.
            activity.onNextPageClicked(null);
        }

        @Override
        public void onPrevious()
        {
            activity.onPreviousPageClicked(null);
        }
    }
}
