package com.mivorio.dev651113.app788390;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  @Override
  public void a(f_2 builder) {
    // Decode images as full 32-bit ARGB rather than a lower-depth format.
    final DecodeFormat decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    builder.g = decodeFormat;
  }
}
