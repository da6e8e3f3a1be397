package com.selbelor.lucidpix.data.config;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Tuning values for the mesh inpainter, filled from MmkvStore and handed over as JSON. The JSON
 * keys follow the inpainter's own snake_case keys.
 */
public final class MeshConfig {

  public float maxDepth;
  public float depthSqueeze;
  public int bgBlurSize;
  public int maxContextCount;
  public int bgThickness;

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("max_depth", maxDepth);
      json.put("depth_squeeze", depthSqueeze);
      json.put("bg_blur_size", bgBlurSize);
      json.put("max_context_count", maxContextCount);
      json.put("bg_thickness", bgThickness);
    } catch (JSONException e) {
      Timber.e(e);
    }
    return json;
  }
}
