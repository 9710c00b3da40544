/*
 * Supplies a Glide RequestManager whose request builders are GlideRequest and whose stored request
 * options are GlideOptions. as() is the one place in this class that constructs a GlideRequest.
 * The asBitmap, asGif, asDrawable, load, download and asFile overrides forward to the superclass
 * and cast the result, which only works if the superclass builds its requests through this as().
 * setRequestOptions wraps any plain RequestOptions in a GlideOptions before the superclass stores
 * them.
 */
package com.minelin.minelin.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Suppresses warnings from the unchecked casts below and from overriding the deprecated load(URL).
 */
@SuppressWarnings({
    "unchecked",
    "deprecation"
})
public class GlideRequests extends RequestManager {
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    @CheckResult
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Uses the glide and context fields inherited from RequestManager and passes this manager
        // to the new request.
        return new GlideRequest<ResourceType>(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions options) {
        // In Java a synchronized modifier is not inherited, so this method and the next two
        // declare it again to keep taking this manager's lock.
        return (GlideRequests) super.applyDefaultRequestOptions(options);
    }

    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions options) {
        return (GlideRequests) super.setDefaultRequestOptions(options);
    }

    @NonNull
    @Override
    public synchronized GlideRequests clearOnStop() {
        return (GlideRequests) super.clearOnStop();
    }

    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
        return (GlideRequests) super.addDefaultRequestListener(listener);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // Every load overload returns a Drawable request; a caller who needs another type calls
        // asBitmap(), asGif() or asFile() before load().
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @NonNull
    @Override
    @Deprecated
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<File> downloadOnly() {
        return (GlideRequest<File>) super.downloadOnly();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<File> download(@Nullable Object model) {
        // Unlike downloadOnly() above, this overload takes the model directly, so the returned
        // File request is already loading that model.
        return (GlideRequest<File>) super.download(model);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // Options that are already GlideOptions are stored as they are. Any other RequestOptions
        // are copied onto a new GlideOptions through apply(), so the superclass always receives a
        // GlideOptions.
        if (options instanceof GlideOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new GlideOptions().apply(options));
        }
    }
}
