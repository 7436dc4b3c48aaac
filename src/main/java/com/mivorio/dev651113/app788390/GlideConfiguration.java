/*
 * Glide module that asks Glide to prefer full 32-bit ARGB_8888 when decoding images and adds no
 * components of its own.
 */
package com.mivorio.dev651113.app788390;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty, so Glide's default components stay as they are.
   */
  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
