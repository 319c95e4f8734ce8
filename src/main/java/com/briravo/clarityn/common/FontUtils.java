package com.briravo.clarityn.common;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {

  /**
   * font is an asset path. A new Typeface is created on every call, and null is returned if
   * loading fails.
   */
  public static Typeface get(String font, Context context){
    Typeface tf = null;
    try {
      tf = Typeface.createFromAsset(context.getAssets(), font);
    } catch (Exception e) {
      // Font could not be loaded: null is returned.
    }
    return tf;
  }

}
