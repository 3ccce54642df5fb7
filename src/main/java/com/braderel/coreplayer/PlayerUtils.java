/*
 * Gathers device, app, OS and Wi-Fi facts and posts JSON bodies over HTTP, either blocking or
 * through an AsyncTask. postJsonAsync and postJsonInBackground each build a PostTask. Its
 * doInBackground calls postJsonWithAuth, or postJson when no credentials are set. Back on the main
 * thread, DataSuccessCallback stores a "datasuccess" flag when the response JSON has a "data" key.
 * It writes to the same private preferences file that getDeviceId uses. getWifiDetails fills a
 * WifiDetails holder, using isValidMac to decide whether Wi-Fi counts as connected and
 * channelFromFrequency for the channel label.
 */
package com.braderel.coreplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get information about the OS and hardware.
 */
public class PlayerUtils {

  /**
   * A random UUID is made on the first call and stored, so later calls return the same id until
   * the app's data is cleared.
   */
  public static String getDeviceId(Context context) {
    SharedPreferences settings =
        context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
    String deviceid = settings.getString("deviceid", null);
    if (null == deviceid) {
      deviceid = UUID.randomUUID().toString();
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("deviceid", deviceid);
      // commit writes synchronously, so the new id is on disk before it is returned.
      editor.commit();
    }
    return deviceid;
  }

  public static String getAppVersion(Context context) {
    try {
      return context
          .getPackageManager()
          .getPackageInfo(context.getPackageName(), 0)
          .versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      // Callers get an empty string, not null, when the package can't be found.
      return "";
    }
  }

  public static String getLocale() {
    return Locale.getDefault().toString();
  }

  /**
   * Returns the consumer friendly device name.
   */
  public static String getDeviceModel() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // The case-sensitive prefix check avoids repeating the maker, e.g. manufacturer "acme" with
    // model "X1" gives "Acme X1", while model "acme X1" gives "Acme X1" alone.
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  public static String getOsName() {
    return "Android";
  }

  public static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  public static String getSourceName(Context context) {
    String sourceName = PlayerConfig.tag;
    // When PlayerConfig.tag is null, this falls back to "sdk-" plus the string resource
    // PlayerResources.sourceNameResId.
    if (sourceName == null) {
      sourceName = "sdk-" + context.getResources().getString(PlayerResources.sourceNameResId);
    }
    return sourceName;
  }

  /**
   * Sends no Authorization header, since both credentials are passed as null.
   */
  public static String postJson(String url, JSONObject json) {
    return postJsonWithAuth(url, json, null, null);
  }

  public static String postJsonWithAuth(
      String urlParam, JSONObject json, String username, String password
  ) {
    // Stays "" unless the server answers exactly 200; any exception from URL parsing, connecting
    // or I/O is caught, so callers get "" instead of an exception.
    String result = "";
    URL url;

    String debugMessage = "POST to : " + urlParam + " - JSON: " + json.toString();

    try {
      url = new URL(urlParam);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setUseCaches(false);
      // Connect and read each time out after 10 seconds.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);

      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/json");

      // Basic auth is added only when both values are non-null; for example "u" and "p" give
      // "Basic dTpw", and NO_WRAP keeps the header on one line.
      if (username != null && password != null) {
        String credentials = username + ":" + password;
        String base64EncodedCredentials =
            "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        connection.setRequestProperty("Authorization", base64EncodedCredentials);
      }

      connection.connect();

      OutputStream os = connection.getOutputStream();

      byte[] input = json.toString().getBytes("UTF-8");
      os.write(input);
      os.close();

      // Only HTTP 200 is read; other success codes such as 201 also leave the result empty.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        result = readStream(connection.getInputStream());
      } else {
        String err = "failed request:" + connection.getResponseMessage();
        System.out.println();
      }

    } catch (Exception e) {
    }

    return result;
  }

  public static void postJsonAsync(
      String url, String username, String password, JSONObject json, Context context
  ) {
    PostTask.DataSuccessCallback dataSuccessCallback = new PostTask.DataSuccessCallback(context);
    PostTask task = new PostTask(dataSuccessCallback);
    // Credentials must be set before execute, because doInBackground reads them on the worker
    // thread.
    task.username = username;
    task.password = password;
    task.execute(url, json);
  }

  /**
   * Only the first character is uppercased, e.g. "samsung" becomes "Samsung"; null or empty input
   * gives "".
   */
  public static String capitalize(String value) {
    if (value == null || value.length() == 0) {
      return "";
    }

    char firstChar = value.charAt(0);
    if (Character.isUpperCase(firstChar)) {
      return value;
    } else {
      return Character.toUpperCase(firstChar) + value.substring(1);
    }
  }

  /**
   * Convert InputStream to String
   */
  private static String readStream(InputStream is) throws IOException {
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String result = "", line;
    // readLine drops line terminators, so a multi-line body comes back joined with no newlines.
    while ((line = br.readLine()) != null) {
      result += line;
    }
    is.close();

    return result;
  }

  public static WifiDetails getWifiDetails(WifiInfo wifiInfo) {
    WifiDetails wifiDetails = new WifiDetails();

    // Wi-Fi counts as connected only with a non-empty BSSID that isn't all zeros; otherwise every
    // field keeps its default of 0 or "".
    boolean connected =
        wifiInfo != null && PlayerUtils.isValidMac(wifiInfo.getBSSID());

    if (connected) {
      wifiDetails.rssi = wifiInfo.getRssi();
      wifiDetails.linkSpeed = wifiInfo.getLinkSpeed();
      wifiDetails.ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
      wifiDetails.ssid = wifiInfo.getSSID();
      wifiDetails.bssid = wifiInfo.getBSSID();
      // getFrequency needs API 21, so below that channel stays "".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        wifiDetails.channel = "Ch" + PlayerUtils.channelFromFrequency(wifiInfo.getFrequency());
      }
    }
    return wifiDetails;
  }

  /**
   * 2.4 GHz channels sit 5 MHz apart from 2407, e.g. 2412 gives 1 and 2462 gives 11; 2484 is the
   * special channel 14; higher bands use frequency / 5 - 1000, e.g. 5180 gives 36.
   */
  public static int channelFromFrequency(int frequency) {
    if (frequency == 2484)
      return 14;
    if (frequency < 2484)
      return (frequency - 2407) / 5;
    else
      return frequency / 5 - 1000;
  }

  public static boolean isValidMac(String bssid) {
    return bssid != null && !bssid.isEmpty() && !bssid.equals("00:00:00:00:00:00");
  }

  /**
   * Same as postJsonAsync without credentials, so the request always goes through postJson.
   */
  public static void postJsonInBackground(String wsUrl, JSONObject jsonBody, Context context) {
    PostTask.DataSuccessCallback dataSuccessCallback = new PostTask.DataSuccessCallback(context);
    new PostTask(dataSuccessCallback).execute(wsUrl, jsonBody);
  }

  public static String formatTime(Long timeInMillis) {
    // Formats in 24-hour time in the default time zone and drops the date; a null argument throws
    // on unboxing.
    return new SimpleDateFormat("HH:mm:ss").format(new Date(timeInMillis));
  }

  /**
   * Posts JSON in the background and hands the response to a callback.
   */
  public static class PostTask extends AsyncTask<Object, Void, String> {

    String username = null;
    String password = null;
    ResultCallback callback;

    public PostTask(ResultCallback callback) {
      this.callback = callback;
    }

    @Override
    protected String doInBackground(Object... params) {

      // Expects the URL string first and the JSONObject second; other types throw
      // ClassCastException.
      String url = (String) params[0];
      JSONObject json = (JSONObject) params[1];

      if (username != null && password != null) {
        return PlayerUtils.postJsonWithAuth(url, json, username, password);
      }

      return PlayerUtils.postJson(url, json);
    }

    @Override
    protected void onPostExecute(String s) {
      // Runs on the main thread and gets "" whenever the request failed or wasn't 200.
      callback.onResult(s);
    }

    public interface ResultCallback {
      void onResult(String result);
    }

    public static class DataSuccessCallback implements ResultCallback {

      Context context;

      public DataSuccessCallback(Context context) {
        this.context = context;
      }

      @Override
      public void onResult(String result) {

        try {
          // An empty or non-JSON result throws JSONException, which is caught, so nothing is
          // stored.
          JSONObject dataObject = new JSONObject(result);
          if (dataObject.has("data")) {
            SharedPreferences settings = context.getSharedPreferences(
                "VogoTSharedPref",
                Context.MODE_PRIVATE
            );
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("datasuccess", "datasuccess");
            editor.commit();
          }
        } catch (JSONException e) {
        }
      }
    }
  }

  public static class WifiDetails {
    public int rssi = 0;
    public int linkSpeed = 0;
    public String ssid = "";
    public String bssid = "";
    public String channel = "";
    public String ipAddress = "";
  }
}
