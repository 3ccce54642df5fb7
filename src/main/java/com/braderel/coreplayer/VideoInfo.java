/*
 * Builds media entries from a JSON array of objects and exposes them through MediaSource.
 * parseList makes one VideoInfo per object and keys it by its "id" in a TreeMap. So iteration runs
 * in ascending id order and a later duplicate id replaces the earlier one. A parse error ends the
 * loop, leaving only the entries read so far. The getters are backed by parsed fields: getSize
 * returns payTier, isDeleted paying, isSelected buffered and isPlayable paid.
 */
package com.braderel.coreplayer;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read video info from JSON list.
 */
class VideoInfo implements MediaSource {

  private int videoId;
  private boolean canReplay = true;
  private String title;
  private String description;
  private String ip;
  private int port;
  private boolean withAudio = false;
  private String fileName;
  private boolean buffered;
  private boolean paying;
  private int payTier = 0;
  private boolean paid = false;

  public VideoInfo(JSONObject info) {
    videoId = info.optInt("id");
    // optBoolean yields false when "CanReplay" is absent, so the true initializer never survives
    // construction.
    canReplay = info.optBoolean("CanReplay");
    title = info.optString("Title");
    description = info.optString("description");
    ip = info.optString("IP");
    port = info.optInt("Port");
    if (info.has("WithAudio")) {
      withAudio = info.optBoolean("WithAudio", false);
    }
    fileName = info.optString("FileName");
    // Unlike the other flags, isBuffered defaults to true when the key is absent.
    buffered = info.optBoolean("isBuffered", true);
    paying = false;
    if (info.has("Paying")) {
      paying = info.optBoolean("Paying", false);
    }
    payTier = 0;
    if (info.has("PayTier")) {
      payTier = info.optInt("PayTier");
    }
    paid = false;
    if (info.has("Paid")) {
      paid = info.optBoolean("Paid", false);
    }
  }

  public static Map<Integer, VideoInfo> parseList(String jsonList) {
    Map<Integer, VideoInfo> list = new TreeMap<>();

    try {
      JSONArray array = new JSONArray(jsonList);
      for (int i = 0; i < array.length(); i++) {
        VideoInfo entry = new VideoInfo(array.getJSONObject(i));
        list.put(entry.getIndex(), entry);
      }
    } catch (Exception ignore) {
    }

    return list;
  }

  @Override
  public int getIndex() {
    return videoId;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public MediaType getType() {
    // An empty FileName makes the entry a Video; any non-empty name makes it a File.
    return fileName.length() == 0 ? MediaType.Video : MediaType.File;
  }

  @Override
  public int getSize() {
    return payTier;
  }

  @Override
  public boolean isDeleted() {
    return paying;
  }

  @Override
  public boolean isSelected() {
    return buffered;
  }

  @Override
  public boolean isPlayable() {
    return paid;
  }

  @Override
  @SuppressWarnings("SimplifiableIfStatement")
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class match, so a subclass instance is never equal to a VideoInfo.
    if (o == null || VideoInfo.class != o.getClass()) return false;

    VideoInfo other = (VideoInfo) o;

    // Only id, replay, audio, title, description, IP, port and file name are compared; buffered,
    // paying, payTier and paid don't affect equality.
    if (videoId != other.videoId) return false;
    if (canReplay != other.canReplay) return false;
    if (withAudio != other.withAudio) return false;
    if (!title.equals(other.title)) return false;
    if (!description.equals(other.description)) return false;
    if (!ip.equals(other.ip)) return false;
    if (port != other.port) return false;
    return fileName.equals(other.fileName);
  }
}
