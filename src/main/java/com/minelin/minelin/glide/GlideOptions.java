package com.minelin.minelin.glide;

import com.bumptech.glide.request.RequestOptions;

/** The app's RequestOptions type, which GlideRequests keeps as its stored options. */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
