/*
 * Lets the user choose one of four map sources and edit its settings, keeping the accepted result
 * in the static currentConfig. onAfterCreate binds the views, fills the spinner and then copies
 * currentConfig into the fields through loadConfigToUi. The save menu item and the back key both
 * validate the fields through applyFieldsToConfig on a JSON copy of currentConfig. Only a valid
 * copy replaces currentConfig, and the activity then finishes with RESULT_OK. The two file fields
 * get suggestions from listPathSuggestions, which searches the storage roots, and paths picked in
 * another app arrive in onActivityResult.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Spinner;
import android.widget.TextView;

import app.config.AppConfig;
import permission.PermissionHelper;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.widget.InstantAutoCompleteTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity to define the map to use
 *
 */
public class MapsforgeMapSelectionActivity extends NavigationDrawerActivity {

  /**
   * Defines the possible map types
   * 
   *
   */
  public enum MapType {
    /** The default online map */
    DEFAULT_ONLINE_MAP(0, R.string.map_selection_type_default_online_map_label),
    /** The online cycle map */
    CYCLE_ONLINE_MAP(1, R.string.map_selection_type_cycle_online_map_label),
    /** A custom online map */
    CUSTOM_ONLINE_MAP(2, R.string.map_selection_type_custom_online_map_label),
    /** A custom offline map (Mapsforge file) */
    CUSTOM_OFFLINE_MAP(3, R.string.map_selection_type_custom_offline_map_label);

    /**
     * Value written to and read from JSON by toJson and fromJson; the spinner works with ordinal()
     * instead, and the codes 0 to 3 follow declaration order, so the two agree.
     */
    int code;
    int labelRes;

    MapType(int iCode, int iLabel) {
      code = iCode;
      labelRes = iLabel;
    }

    /**
     * Get Map type from code. If code is unknown, return the default map type
     */
    public static MapType fromCode(int iCode, MapType defaultMapType) {
      // Linear scan over all constants: fromCode(2, X) returns CUSTOM_ONLINE_MAP, while
      // fromCode(-1, DEFAULT_ONLINE_MAP) falls through to the given default, which is what
      // fromJson relies on when the key is absent.
      for (MapType type : MapType.values()) {
        if (type.getCode() == iCode) {
          return type;
        }
      }

      return defaultMapType;
    }

    public int getCode() {
      return code;
    }

    public int getLabelRes() {
      return labelRes;
    }

  }

  /**
   * An object that contains a Map Configuration
   * 
   */
  public static class MapConfig {

    /**
     * Null in a fresh instance; it has to be set before toJson is called, because toJson reads its
     * code.
     */
    public MapType mapType;
    /**
     * Path part of the tile URL that all hosts share; applyFieldsToConfig stores it with a leading
     * and a trailing slash when it is not empty.
     */
    public String mapOnlinePath = "";

    public String mapLocalPath = "";
    public String renderThemePath = "";

    /**
     * These defaults hold only for a config built with new; fromJson overwrites every field, so an
     * absent key yields "" or 0 rather than these values.
     */
    public String protocol = "http";
    public String host1 = "";
    public String host2 = "";
    public String host3 = "";
    public String host4 = "";
    public int port = 80;
    public String mapFileExtension = "png";
    public int minZoomLevel = 0;
    public int maxZoomLevel = 18;
    public int mapTileSize = 256;

    /**
     * org.json opt getters return "" for a missing string key and 0 for a missing int key, so JSON
     * without "maxZoomLevel" gives 0, not 18. Paired with toJson, this serves as a deep copy in
     * saveAndClose and onBackIntercepted.
     */
    public static MapConfig fromJson(JSONObject obj) {
      MapConfig result = new MapConfig();
      result.mapType = MapType.fromCode(obj.optInt("mapType", -1), MapType.DEFAULT_ONLINE_MAP);
      result.mapLocalPath = obj.optString("mapLocalPath");
      result.renderThemePath = obj.optString("renderThemePath");
      result.mapOnlinePath = obj.optString("mapOnlinePath");
      result.protocol = obj.optString("protocol");
      result.host1 = obj.optString("host1");
      result.host2 = obj.optString("host2");
      result.host3 = obj.optString("host3");
      result.host4 = obj.optString("host4");
      result.port = obj.optInt("port");
      result.mapFileExtension = obj.optString("mapFileExtension");
      result.minZoomLevel = obj.optInt("minZoomLevel");
      result.maxZoomLevel = obj.optInt("maxZoomLevel");
      result.mapTileSize = obj.optInt("mapTileSize");
      return result;
    }

    public String buildUrl(String host) {
      String protocol = this.protocol;
      if (protocol == null || protocol.isEmpty()) {
        protocol = "http";
      }
      while (protocol.endsWith("/")) {
        protocol = protocol.substring(0, protocol.length() - 1);
      }
      while (protocol.endsWith(":")) {
        protocol = protocol.substring(0, protocol.length() - 1);
      }

      // Assigns the field itself, so after this call a config that held port 0 holds 80.
      if (port <= 0) {
        port = 80;
      }

      // optString never yields null, and the field starts as "", so trim() has a value here after
      // fromJson or new.
      String path = mapOnlinePath.trim();
      if (path.length() > 0) {
        if (!path.startsWith("/")) {
          path = "/" + path;
        }
        if (!path.endsWith("/")) {
          path = path + "/";
        }
      }

      return protocol + "://" + host + ((port == 80) ? "" : ":" + port) + path;
    }

    /**
     * Writes the same keys fromJson reads, so toJson followed by fromJson gives a config equal to
     * this one.
     */
    public JSONObject toJson() throws JSONException {
      JSONObject result = new JSONObject();
      result.put("mapType", mapType.getCode());
      result.put("mapOnlinePath", mapOnlinePath);
      result.put("mapLocalPath", mapLocalPath);
      result.put("renderThemePath", renderThemePath);
      result.put("protocol", protocol);
      result.put("host1", host1);
      result.put("host2", host2);
      result.put("host3", host3);
      result.put("host4", host4);
      result.put("port", port);
      result.put("mapFileExtension", mapFileExtension);
      result.put("minZoomLevel", minZoomLevel);
      result.put("maxZoomLevel", maxZoomLevel);
      result.put("mapTileSize", mapTileSize);
      return result;
    }

    /**
     * Compares all fourteen persisted fields, strings in a null-tolerant way; onBackIntercepted
     * uses it to find unsaved edits.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      MapConfig other = (MapConfig) o;

      if (port != other.port) return false;
      if (minZoomLevel != other.minZoomLevel) return false;
      if (maxZoomLevel != other.maxZoomLevel) return false;
      if (mapTileSize != other.mapTileSize) return false;
      if (mapType != other.mapType) return false;

      if (mapOnlinePath != null ? !mapOnlinePath.equals(other.mapOnlinePath) : other.mapOnlinePath != null) return false;
      if (mapLocalPath != null ? !mapLocalPath.equals(other.mapLocalPath) : other.mapLocalPath != null) return false;
      if (renderThemePath != null ? !renderThemePath.equals(other.renderThemePath) : other.renderThemePath != null) return false;
      if (protocol != null ? !protocol.equals(other.protocol) : other.protocol != null) return false;
      if (host1 != null ? !host1.equals(other.host1) : other.host1 != null) return false;
      if (host2 != null ? !host2.equals(other.host2) : other.host2 != null) return false;
      if (host3 != null ? !host3.equals(other.host3) : other.host3 != null) return false;
      if (host4 != null ? !host4.equals(other.host4) : other.host4 != null) return false;
      return mapFileExtension != null ? mapFileExtension.equals(other.mapFileExtension) : other.mapFileExtension == null;
    }

  }

  /**
   * Shared by every instance and null until loadConfigToUi or saveAndClose sets it; saveAndClose
   * assigns it only after the fields pass validation.
   */
  public static MapConfig currentConfig;

  // GUI components
  private View offlineSettingsView; // the view containing the settings shown for custom maps
  private Spinner mapTypeSpinner; // the spinner to select the map type
  private InstantAutoCompleteTextView mapFileInput, renderThemeInput; // input for the file paths
  private EditText host1Input, host2Input, host3Input, host4Input, tileSizeInput, fileExtensionInput,
      minZoomInput, maxZoomInput;
  private TextView helpText; // the text help depending on the selected map type

  /**
   * Created with the activity on the main thread; the item click handlers post to it so their text
   * change runs after the click handling has returned.
   */
  private Handler uiHandler = new Handler();

  /**
   * Get all paths that match a given user input. This method is used for suggesting map file paths
   * and render theme file paths
   * 
   * @param iUserInput the already entered user input
   * @param iFileSuffix the file suffix to use
   * @return the matching file and directory paths
   */
  private List listPathSuggestions(String iUserInput, final String iFileSuffix) {

    // Stays null when an exception is thrown before the list below is created.
    List result = null;

    try {
      String userInput = iUserInput.trim();

      File inputFile = new File(userInput);

      String path;
      String filePrefix;

      // no slash at end --> we do the name completion
      if (!userInput.endsWith(File.separator)) {
        // store file name now
        filePrefix = inputFile.getName().toLowerCase();

        // Input without any separator, such as "ber", has no parent, so the search runs in each
        // root directory itself.
        path = inputFile.getParent() == null ? "" : inputFile.getParent();
      }
      // Full path --> this part is for dir name completion
      else {
        path = inputFile.getPath();

        filePrefix = "";
      }

      // The suggestions are built as path + name, so the path needs its separator; an empty path
      // stays empty.
      if (!path.isEmpty() && !path.endsWith(File.separator)) {
        path = path + File.separator; // add the separator at end.
      }

      // Root directories the typed path is resolved against.
      List paths = new ArrayList<String>();

      // this is an absolute path
      if (userInput.startsWith(File.separator)) {
        // With an empty root the directory becomes "/" + path, for example "//sdcard/";
        // java.io.File collapses the doubled separator.
        paths.add(""); // no root directory needed
      }
      // this is a general path --> we have to check through different root directories
      else {
        // Android 11 or newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // try the media directories
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and up the media directories are searched as well.
            File[] folders = this.getExternalMediaDirs();
            for (File folder : folders) {
              paths.add(folder.getAbsolutePath());
            }
          }

          // try all storage devices
          File[] folders = this.getExternalFilesDirs(null);
          // getExternalFilesDirs returns null entries for storage that is not available, so those
          // are skipped.
          for (File folder : folders) {
            if (folder != null) {
              paths.add(folder.getAbsolutePath());
            }
          }
        }
        // Android 10 or older - only one possible directory
        else {
          // Before API 30 only the primary external storage root is searched.
          if (Environment.getExternalStorageDirectory() != null) {
            paths.add(Environment.getExternalStorageDirectory().getPath());
          }
        }
      }

      result = new ArrayList();

      // loop through all possible paths and look for files
      for (String rootPath : (List<String>) paths) {

        // Suggestions hold the user's relative path and never the root, so a name present under
        // two roots is listed once per root.
        File dir = new File(rootPath + "/" + path);
        if (dir.isDirectory()) {

          final String fPrefix = filePrefix;
          // The prefix was lower-cased above and is compared with the lower-cased name; the suffix
          // match stays case-sensitive, so "a.MAP" is not offered for "map".
          final String[] fileNames = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
              return matchesFileFilter(fPrefix, iFileSuffix, dir, filename);
            }
          });
          final String[] dirNames = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
              return isMatchingDirectory(fPrefix, dir, filename);
            }
          });

          Comparator compare = new Comparator<String>() {
            public int compare(String s1, String s2) {
              return compareNames(s1, s2);
            }
          };

          // File.list returns null when the directory cannot be read, and that root then adds
          // nothing.
          if (fileNames != null && dirNames != null) {
            Arrays.sort(fileNames, compare);
            Arrays.sort(dirNames, compare);

            // Files come first, then directories with a trailing separator; the item click
            // handlers use that separator to tell a directory entry.
            for (String name : fileNames) {
              result.add(path + name);
            }

            for (String name : dirNames) {
              result.add(path + name + File.separator);
            }
          }
        }
      }

    } catch (Exception e) {
      // On failure the error is logged, and the list built so far, or null, is returned.
      TrackerLog.logException("Exception MapsforgeSelect.AutoComplete", e);
    }

    return result;
  }

  /**
   * Looks for a readable file under the given name, first as given and then under the external
   * storage root, the download cache directory, each external media directory and each external
   * files directory. The last candidate tried is returned even when it is unreadable, so callers
   * have to check canRead themselves. The result is never null.
   */
  public static File resolveFile(String fileName) {
    File file = new File(fileName);

    // Not readable as given: try it relative to the known storage directories
    if (!file.canRead()) {
      File root = Environment.getExternalStorageDirectory();
      if (root != null) {
        file = new File(root, fileName);
      }
    }
    if (!file.canRead()) {
      File root = Environment.getDownloadCacheDirectory();
      if (root != null) {
        file = new File(root, fileName);
      }
    }
    if (!file.canRead()) {
      // Reads the static AppConfig.appContext, so that has to be set before this method runs.
      File[] dirs = AppConfig.appContext.getExternalMediaDirs();
      for (File dir : dirs) {
        if (dir != null) {
          file = new File(dir, fileName);
          if (file.canRead()) break;
        }
      }
    }
    if (!file.canRead()) {
      File[] dirs = AppConfig.appContext.getExternalFilesDirs(null);
      for (File dir : dirs) {
        if (dir != null) {
          file = new File(dir, fileName);
          if (file.canRead()) break;
        }
      }
    }

    return file;
  }

  /**
   * Method to configure the map type spinner
   */
  private void setupMapTypeSpinner() {
    // Labels are added in enum order, so a spinner position equals the MapType ordinal.
    // onItemSelected and applyFieldsToConfig index MapType.values() by position, and reordering
    // either side would break that.
    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
    spinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item2);
    for (MapType type : MapType.values()) {
      spinnerAdapter.add(getString(type.getLabelRes()));
    }
    mapTypeSpinner.setAdapter(spinnerAdapter);

    // sections for the different map configurations

    final View cycleSection = this.findViewById(R.id.map_selection_section_cycle);
    final View customOnlineSection = this.findViewById(R.id.map_selection_section_custom_online);
    final View offlineSection = this.findViewById(R.id.map_selection_section_offline);

    mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {

        // Every section is hidden first, so that only the one for the new selection ends up
        // visible.
        cycleSection.setVisibility(View.GONE);
        customOnlineSection.setVisibility(View.GONE);
        offlineSection.setVisibility(View.GONE);

        switch (MapType.values()[pos]) {
          case DEFAULT_ONLINE_MAP:
            helpText.setText(R.string.info_map_selection_default_online_map);
            cycleSection.setVisibility(View.VISIBLE);
            offlineSettingsView.setVisibility(View.GONE);
            break;

          case CYCLE_ONLINE_MAP:
            helpText.setText(R.string.info_map_selection_cycle_online_map);
            cycleSection.setVisibility(View.VISIBLE);
            offlineSettingsView.setVisibility(View.GONE);

            break;

          case CUSTOM_ONLINE_MAP:
            helpText.setText(R.string.info_map_selection_custom_online_map);
            customOnlineSection.setVisibility(View.VISIBLE);
            offlineSettingsView.setVisibility(View.VISIBLE);
            break;

          case CUSTOM_OFFLINE_MAP:

            // The offline panel appears only in the callback. On API 33 and up it is shown
            // whatever the result is; otherwise a denial shows a toast and resets the spinner.
            requestPermission(3, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                true, new PermissionHelper.PermissionCallback() {
                  @Override
                  public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults,
                      boolean isGranted) {

                    if (isGranted || Build.VERSION.SDK_INT >= 33) {
                      helpText.setText(R.string.info_map_selection_custom_offline_map);
                      offlineSection.setVisibility(View.VISIBLE);
                      offlineSettingsView.setVisibility(View.VISIBLE);
                    } else {
                      ToastHelper.showToast(MapsforgeMapSelectionActivity.this,
                          MapsforgeMapSelectionActivity.this.getString(R.string.error_no_permission_for_mapsforge));
                      // Moving the selection calls onItemSelected again, and that restores the
                      // default online layout.
                      mapTypeSpinner.setSelection(MapType.DEFAULT_ONLINE_MAP.ordinal());
                    }
                  }
                }); // request permission and enable offline layout as callback

            break;

        }
      }

      public void onNothingSelected(AdapterView<?> adapter) {
      }

    });
  }

  /**
   * Checks if a file name matches the provided filter. the file name must start with iNamePrefix
   * and end with iSuffix.
   * 
   * @param iNamePrefix the first characters of the file name
   * @param iSuffix the file name suffix
   * @param iDir the parent directory
   * @param iName the file name
   * @return true if the file name matches
   */
  private static boolean matchesFileFilter(String iNamePrefix, String iSuffix, File iDir, String iName) {
    // Example: with prefix "ber" and suffix "map", "Berlin.map" matches, while "berlin.txt" and
    // "Berlin.MAP" do not.
    return iName.toLowerCase().startsWith(iNamePrefix) && iName.endsWith("." + iSuffix);
  }

  /**
   * Checks if a folder name is a directory and if it matches the provided prefix
   * 
   * @param iNamePrefix the first characters of the folder name
   * @param iDir the parent directory
   * @param iName the folder name
   * @return true if it is a matching directory
   */
  private static boolean isMatchingDirectory(String iNamePrefix, File iDir, String iName) {
    // Checked against the file system, so a directory named like a file still counts as a
    // directory.
    return iName.toLowerCase().startsWith(iNamePrefix) && new File(iDir, iName).isDirectory();
  }

  /**
   * General string compare logic to compare name strings on a directory
   */
  private static int compareNames(String iName1, String iName2) {

    // "hidden" folders
    if (iName1.startsWith(".") && !iName2.startsWith(".")) {
      // Names starting with a dot sort after all others, and everything else sorts
      // case-insensitively: ".x", "b", "A" become "A", "b", ".x".
      return 1;
    } else if (!iName1.startsWith(".") && iName2.startsWith(".")) {
      return -1;
    } else {
      return iName1.compareToIgnoreCase(iName2);
    }
  }

  /**
   * Load configuration settings into the UI
   */
  private void loadConfigToUi() {

    // With no stored config, a default online map config is created so that the fields below
    // always have a source.
    if (currentConfig == null || currentConfig.mapType == null) {
      currentConfig = new MapConfig();
      currentConfig.mapType = MapType.DEFAULT_ONLINE_MAP; // set default
    }

    // The ordinal works as the spinner position because the adapter lists the types in enum order.
    mapTypeSpinner.setSelection(currentConfig.mapType.ordinal());

    if (currentConfig.host1 != null && currentConfig.host1.trim().length() > 0) {
      host1Input.setText(currentConfig.buildUrl(currentConfig.host1));
    }
    if (currentConfig.host2 != null && currentConfig.host2.trim().length() > 0) {
      host2Input.setText(currentConfig.buildUrl(currentConfig.host2));
    }
    if (currentConfig.host3 != null && currentConfig.host3.trim().length() > 0) {
      host3Input.setText(currentConfig.buildUrl(currentConfig.host3));
    }
    if (currentConfig.host4 != null && currentConfig.host4.trim().length() > 0) {
      host4Input.setText(currentConfig.buildUrl(currentConfig.host4));
    }
    // The tile size is shown only when positive, while the zoom levels are shown even when 0, as
    // fromJson leaves them for absent keys.
    if (currentConfig.mapTileSize > 0) {
      tileSizeInput.setText(Integer.toString(currentConfig.mapTileSize));
    }

    fileExtensionInput.setText(currentConfig.mapFileExtension);
    minZoomInput.setText(Integer.toString(currentConfig.minZoomLevel));
    maxZoomInput.setText(Integer.toString(currentConfig.maxZoomLevel));

    mapFileInput.setText(currentConfig.mapLocalPath);
    renderThemeInput.setText(currentConfig.renderThemePath);
  }

  private String ensureHttpPrefix(String uri) {
    uri = uri.trim();
    if (!uri.startsWith("http")) {
      return "http://" + uri;
    } else {
      return uri;
    }
  }

  /**
   * Save configuration settings from the UI into a new map config. If this completes
   * successfully, store it as current config and close the activity
   */
  private void saveAndClose() {
    try {

      // Works on a JSON copy so that failed validation leaves currentConfig untouched; fields the
      // selected type does not set keep their earlier values.
      MapConfig config = currentConfig == null ? new MapConfig() : MapConfig.fromJson(currentConfig.toJson());

      // On failure applyFieldsToConfig has already shown a toast, and the activity stays open.
      if (applyFieldsToConfig(config, true)) {
        currentConfig = config;
        setResult(Activity.RESULT_OK);
        finish();
      }

    } catch (Exception e) {
      TrackerLog.logException("Ex MapsforgeMapSelection.saveUIAndClose", e);
    }
  }

  /**
   * Copies the fields for the selected map type into config and returns whether they are valid.
   * With showToast false it validates silently, which is how onBackIntercepted uses it. For the
   * two fixed online types only mapType is stored.
   */
  private boolean applyFieldsToConfig(MapConfig config, boolean showToast) {
    config.mapType = MapType.values()[mapTypeSpinner.getSelectedItemPosition()];

    URL hostname;
    URL otherHostname;

    switch (config.mapType) {
      case DEFAULT_ONLINE_MAP:
      case CYCLE_ONLINE_MAP:
        break; // nothing to check

      case CUSTOM_ONLINE_MAP:

        try {
          // Host 1, tile size, extension and both zoom levels are required; hosts 2 to 4 are
          // optional.
          if (host1Input.getText().toString().trim().length() == 0 || tileSizeInput.getText().toString().length() == 0
              || fileExtensionInput.getText().length() == 0 || minZoomInput.getText().length() == 0
              || maxZoomInput.getText().length() == 0) {

            if (showToast) {
              ToastHelper.showToast(MapsforgeMapSelectionActivity.this, R.string.error_mapsforge_missing_fields);
            }
            return false;
          }

          // Ensure required settings for all provided Hosts
          hostname = new URL(ensureHttpPrefix(host1Input.getText().toString()));
          config.protocol = hostname.getProtocol();
          // getPort returns -1 when the URL has no explicit port; that is stored as 80, as buildUrl
          // would do.
          config.port = hostname.getPort() <= 0 ? 80 : hostname.getPort();
          config.mapOnlinePath = hostname.getPath();
          if (config.mapOnlinePath != null && config.mapOnlinePath.length() > 0) {
            if (!config.mapOnlinePath.startsWith("/")) {
              config.mapOnlinePath = "/" + config.mapOnlinePath;
            }
            if (!config.mapOnlinePath.endsWith("/")) {
              config.mapOnlinePath = config.mapOnlinePath + "/";
            }
          }
          // Only the host name is kept, and buildUrl puts protocol, port and path back around it.
          config.host1 = hostname.getHost();

          if (!host2Input.getText().toString().isEmpty()) {
            otherHostname = new URL(ensureHttpPrefix(host2Input.getText().toString()));
            if (!otherHostname.getProtocol().equals(hostname.getProtocol()) || !otherHostname.getFile().equals(hostname.getFile())) {
              if (showToast) {
                ToastHelper.showToast(MapsforgeMapSelectionActivity.this, R.string.error_mapsforge_host_not_consistent);
              }
              return false;
            }
            config.host2 = otherHostname.getHost();
          } else {
            // An empty field clears any host the copied config still held.
            config.host2 = "";
          }
          if (!host3Input.getText().toString().isEmpty()) {
            otherHostname = new URL(ensureHttpPrefix(host3Input.getText().toString()));
            if (!otherHostname.getProtocol().equals(hostname.getProtocol()) || !otherHostname.getFile().equals(hostname.getFile())) {
              if (showToast) {
                ToastHelper.showToast(MapsforgeMapSelectionActivity.this, R.string.error_mapsforge_host_not_consistent);
              }
              return false;
            }
            config.host3 = otherHostname.getHost();
          } else {
            config.host3 = "";
          }
          if (!host4Input.getText().toString().isEmpty()) {
            otherHostname = new URL(ensureHttpPrefix(host4Input.getText().toString()));
            if (!otherHostname.getProtocol().equals(hostname.getProtocol()) || !otherHostname.getFile().equals(hostname.getFile())) {
              if (showToast) {
                ToastHelper.showToast(MapsforgeMapSelectionActivity.this, R.string.error_mapsforge_host_not_consistent);
              }
              return false;
            }
            config.host4 = otherHostname.getHost();
          } else {
            config.host4 = "";
          }

          // A non-numeric entry such as "abc" throws NumberFormatException here and ends in the
          // catch below.
          config.mapTileSize = Integer.parseInt(tileSizeInput.getText().toString());
          config.mapFileExtension = fileExtensionInput.getText().toString();
          config.minZoomLevel = Integer.parseInt(minZoomInput.getText().toString());
          config.maxZoomLevel = Integer.parseInt(maxZoomInput.getText().toString());
        } catch (Exception e) {
          if (showToast) {
            ToastHelper.showToast(MapsforgeMapSelectionActivity.this, R.string.error_mapsforge_missing_fields); // Key
                                                                                                                // field
                                                                                                                // is
                                                                                                                // missing
          }
          return false;
        }

        break;

      case CUSTOM_OFFLINE_MAP:

        // The map file must be given and must resolve through resolveFile to a readable file that
        // is not a directory.
        String path = mapFileInput.getText().toString().trim();

        if (path.length() == 0) {
          if (showToast) {
            ToastHelper.showToast(MapsforgeMapSelectionActivity.this,
                getString(R.string.error_mapsforge_missing_local_map_file));
          }
          return false;
        }
        File file = resolveFile(path);
        if (file == null || file.isDirectory() || !file.canRead()) {
          if (showToast) {
            ToastHelper.showToast(MapsforgeMapSelectionActivity.this,
                getString(R.string.error_invalid_field_value_file, path));
          }
          return false;
        }

        // The text is stored as typed, not the resolved path, so resolveFile has to find it again
        // when it is used.
        config.mapLocalPath = mapFileInput.getText().toString().trim();

        // The render theme is optional: an empty field passes and is stored as "", and a non-empty
        // one must resolve like the map file.
        file = resolveFile(renderThemeInput.getText().toString().trim());
        if (renderThemeInput.getText().toString().trim().length() > 0
            && (file == null || file.isDirectory() || !file.canRead())) {
          if (showToast) {
            ToastHelper.showToast(MapsforgeMapSelectionActivity.this,
                getString(R.string.error_invalid_field_value_file,
                    renderThemeInput.getText().toString().trim()));
          }
          return false;
        }

        config.renderThemePath = renderThemeInput.getText().toString().trim();
        break;
    }

    try {
      // Reaching this point means every check for the selected type has passed.
      return true;
    } catch (Exception e) {
      if (showToast) {
        ToastHelper.showToast(MapsforgeMapSelectionActivity.this, R.string.error_mapsforge_missing_fields); // Key field
                                                                                                            // is missing
      }
      return false;
    }
  }

  @Override
  public boolean buildOptionsMenu(Menu iMenu) {
    MenuInflater inflater = getMenuInflater();
    // Inflates the menu that holds the save action handled in onExtraOptionsItemSelected.
    inflater.inflate(R.menu.mapsforge_map_selection, iMenu);
    return true;
  }

  /**
   * Save the map configuration.
   */
  @Override
  public boolean onExtraOptionsItemSelected(MenuItem iItem) {
    // Save runs the same validation as the back key, but with toasts shown.
    if (iItem.getItemId() == R.id.mapsforge_map_selection_menu_action_save) {
      saveAndClose();
    }

    return false;
  }

  // Sets up the UI and shows the current configuration
  @Override
  protected void onAfterCreate(Bundle iBundle) {
    // The views have to be bound before setupMapTypeSpinner and loadConfigToUi, which both use the
    // fields. The spinner also needs its adapter and listener before loadConfigToUi sets its
    // selection.
    super.onAfterCreate(iBundle);

    this.setContentView(R.layout.activity_mapsforge_map_selection);
    this.offlineSettingsView = this.findViewById(R.id.map_selection_section_settings);

    mapTypeSpinner = (Spinner) this.findViewById(R.id.map_selection_map_type);
    mapFileInput = (InstantAutoCompleteTextView) this.findViewById(R.id.map_selection_local_map);
    renderThemeInput = (InstantAutoCompleteTextView) this.findViewById(R.id.map_selection_local_render_theme);

    host1Input = (EditText) this.findViewById(R.id.map_selection_host1);
    host2Input = (EditText) this.findViewById(R.id.map_selection_host2);
    host3Input = (EditText) this.findViewById(R.id.map_selection_host3);
    host4Input = (EditText) this.findViewById(R.id.map_selection_host4);

    tileSizeInput = (EditText) this.findViewById(R.id.map_selection_map_tile_size);
    fileExtensionInput = (EditText) this.findViewById(R.id.map_selection_map_file_extension);

    minZoomInput = (EditText) this.findViewById(R.id.map_selection_min_zoom_level);
    maxZoomInput = (EditText) this.findViewById(R.id.map_selection_max_zoom_level);
    helpText = (TextView) this.findViewById(R.id.map_selection_help);

    // select file button in GUI
    Button buttonFile = (Button) this.findViewById(R.id.map_selection_local_map_button);
    buttonFile.setOnClickListener(new View.OnClickListener() {

      public void onClick(View aView) {

        try {

          // Request code 1 makes onActivityResult put the result into the map file field.
          int requestCode = 1;
          Intent i = new Intent(Intent.ACTION_GET_CONTENT);
          i.setType("file/*");
          startActivityForResult(i, requestCode);

        } catch (Exception e) {
          ToastHelper.showToast(MapsforgeMapSelectionActivity.this, R.string.error_unable_to_select_file);
        }
      }
    });

    // select render theme file button
    Button buttonRenderTheme = (Button) this.findViewById(R.id.map_selection_local_render_theme_button);
    buttonRenderTheme.setOnClickListener(new View.OnClickListener() {

      public void onClick(View aView) {

        try {

          // Request code 2 makes onActivityResult put the result into the render theme field.
          int requestCode = 2;
          Intent i = new Intent(Intent.ACTION_GET_CONTENT);
          i.setType("file/*");
          startActivityForResult(i, requestCode);

        } catch (Exception e) {
          ToastHelper.showToast(MapsforgeMapSelectionActivity.this, R.string.error_unable_to_select_file);
        }
      }
    });

    // reset button for online settings
    Button resetButton = (Button) this.findViewById(R.id.map_selection_reset_button);
    resetButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        // Fills only the fields with fixed tile server URLs and default tile settings; nothing is
        // stored until save.
        host1Input.setText("http://otile1.mqcdn.com/tiles/1.0.0/map/");
        host2Input.setText("http://otile2.mqcdn.com/tiles/1.0.0/map/");
        host3Input.setText("http://otile3.mqcdn.com/tiles/1.0.0/map/");
        host4Input.setText("http://otile4.mqcdn.com/tiles/1.0.0/map/");

        tileSizeInput.setText("256");
        fileExtensionInput.setText("png");
        minZoomInput.setText("0");
        maxZoomInput.setText("18");

      }

    });

    // Help link
    String helpString = this.getString(R.string.info_mapsforge_download_and_help, "<a href=\"" +
        "http://www.app-vendor.example/help/index.php?page=mapsforge&category=help&fs=1\">" +
        getString(R.string.global_more_info) + "</a>");
    // Html.fromHtml ignores plain newlines, so they are turned into line breaks.
    helpString = helpString.replace("\n", "<br></br>");

    TextView link = (TextView) this.findViewById(R.id.map_selection_footer);
    link.setText(Html.fromHtml(helpString));
    // LinkMovementMethod makes the anchor in the help text clickable.
    link.setMovementMethod(LinkMovementMethod.getInstance());

    // Setup map type spinner
    setupMapTypeSpinner();

    // Display current settings
    loadConfigToUi();

    // Start showing files on AutoComplete Text if user enters text
    final ArrayAdapter<String> adapterFile = new ArrayAdapter<String>(this,
        R.layout.mapsforge_map_selection_auto_complete_item, R.id.auto_complete_item_text,
        new ArrayList<String>()) {

      // Replaces ArrayAdapter's own prefix filter with a file system search. Filter runs
      // performFiltering on a worker thread, so the directory listing stays off the UI thread, and
      // it runs publishResults on the UI thread.
      @Override
      public Filter getFilter() {
        return new Filter() {
          @Override
          protected FilterResults performFiltering(CharSequence arg0) {
            FilterResults result = new FilterResults();
            if (arg0 != null) {
              // Suffix "map" offers files ending in ".map".
              List value = listPathSuggestions(arg0.toString(), "map");
              result.values = value;
              result.count = value.size();
            }
            return result;
          }

          @Override
          protected void publishResults(CharSequence arg0, FilterResults arg1) {
            // When no values come back, the list already shown stays as it is.
            if (arg1 != null && arg1.values != null) {
              clear();
              List<String> list = (List<String>) arg1.values;
              for (String item : list) {
                add(item);
              }
              notifyDataSetChanged();
            }
          }
        };
      }
    };

    mapFileInput.setAdapter(adapterFile);

    final ArrayAdapter<String> adapterRenderTheme = new ArrayAdapter<String>(this,
        R.layout.mapsforge_map_selection_auto_complete_item, R.id.auto_complete_item_text,
        new ArrayList<String>()) {

      @Override
      public Filter getFilter() {
        return new Filter() {
          @Override
          protected FilterResults performFiltering(CharSequence arg0) {
            FilterResults result = new FilterResults();
            if (arg0 != null) {
              // Suffix "xml" offers files ending in ".xml".
              List value = listPathSuggestions(arg0.toString(), "xml");
              result.values = value;
              result.count = value.size();
            }
            return result;
          }

          @Override
          protected void publishResults(CharSequence arg0, FilterResults arg1) {
            if (arg1 != null && arg1.values != null) {
              clear();
              List<String> list = (List<String>) arg1.values;
              for (String item : list) {
                add(item);
              }
              notifyDataSetChanged();
            }
          }
        };
      }
    };

    renderThemeInput.setAdapter(adapterRenderTheme);
    mapFileInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String item = adapterFile.getItem(position);
        // Only directory entries are handled here. setText with filtering enabled starts a new
        // search, so the chosen directory's contents are suggested next, and the cursor moves to
        // the end so the user can keep typing.
        if (item != null && item.endsWith("/")) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              mapFileInput.setText(item, true);
              mapFileInput.setSelection(item.length());
            }
          });
        }
      }
    });

    renderThemeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String item = adapterRenderTheme.getItem(position);
        // Same directory handling as for the map file field, using the render theme adapter.
        if (item != null && item.endsWith("/")) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              renderThemeInput.setText(item, true);
              renderThemeInput.setSelection(item.length());
            }
          });
        }
      }
    });
    AppConfig.appContext.getExternalMediaDirs();

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request codes 1 and 2 come from the two file buttons. The file's path goes into the field as
    // text and is validated only on save.
    if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
      // For a file URI this path is the file system path.
      String filePath = data.getData().getPath();
      // A content URI's path is no file path: the picked file is copied into the app's own files.
      if ("content".equals(data.getData().getScheme())) {
        // The copy takes the last path segment's final name and lands in the app's external files
        // directory, which is also a root that resolveFile and listPathSuggestions search. A file
        // with the same name there is overwritten.
        File copy = new File(getExternalFilesDir(null), new File(data.getData().getLastPathSegment()).getName());
        try (InputStream is = getContentResolver().openInputStream(data.getData());
            FileOutputStream fos = new FileOutputStream(copy)) {
          PhotoUploadActivity.copyStream(is, fos);
          filePath = copy.getPath();
        } catch (IOException e) {
          TrackerLog.logException("Exception copying the picked file", e);
          ToastHelper.showToast(this, R.string.error_unable_to_select_file);
          // On a copy failure both fields are left unchanged.
          return;
        }
      }

      // Only the text is set here; the file is checked when the settings are saved.
      if (requestCode == 1) { // map file selection
        mapFileInput.setText(filePath);
      } else if (requestCode == 2) { // render theme selection
        renderThemeInput.setText(filePath);
      }
    }
  }

  @Override
  protected boolean onBackIntercepted() {
    // In case of back pressed: ask the user whether to save invalid or changed settings
    try {

      // Returns true only when the confirmation dialog has been shown.
      boolean result = false;
      // Same JSON copy as in saveAndClose, so comparing it with currentConfig shows whether the
      // fields differ from what is stored.
      MapConfig config = currentConfig == null ? new MapConfig() : MapConfig.fromJson(currentConfig.toJson());

      // if the new configuration is invalid or different from the existing, ask the user what to do
      if (!applyFieldsToConfig(config, false) || !config.equals(currentConfig)) {

        // ask the user
        AlertDialogUtil.showConfirmationDialog(
            MapsforgeMapSelectionActivity.this, getString(R.string.mapsforge_save_data_title),
            getString(R.string.ask_discard), new AlertDialogUtil.ConfirmationCallback() {
              @Override
              public void onConfirmationResult(AlertDialogUtil.ConfirmationResult answer) {
                try {
                  // YES saves; if validation fails, saveAndClose shows a toast and the activity
                  // stays open.
                  if (answer == AlertDialogUtil.ConfirmationResult.YES) {
                    // Save the configuration
                    saveAndClose();

                  } else {
                    // Any other answer leaves without storing, and currentConfig keeps its old
                    // value.
                    MapsforgeMapSelectionActivity.this.finish();
                  }
                } catch (Exception e) {
                  TrackerLog.logException("Exception in TrackConfigActivity.onBackPressed", e);
                }
              }
            });

        // Invalid input counts as a change even when it matches what was stored, while unchanged
        // valid fields skip the dialog and return false.
        result = true;
      }

      return result;

    } catch (Exception e) {
      // When the check itself fails, false is returned and no dialog is shown.
      TrackerLog.logException("Exception in TrackConfig.onBackPressed", e);
      return false;
    }

  }

}
