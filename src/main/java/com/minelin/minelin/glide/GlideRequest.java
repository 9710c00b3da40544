/*
 * Gives Glide a request builder whose chained calls keep the GlideRequest type, so a chain begun
 * from GlideRequests never falls back to the plain RequestBuilder type. Every overriding method
 * passes its arguments unchanged to the same superclass method and casts the result back to
 * GlideRequest. All loading, caching and transformation work stays in RequestBuilder. Each cast
 * throws ClassCastException if the superclass ever returns a builder of another class. New
 * instances are made only inside this package: GlideRequests.as() uses the four-argument
 * constructor, and getDownloadOnlyRequest() uses the copying one.
 */
package com.minelin.minelin.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * "unchecked" covers the generic casts, such as the raw construction in getDownloadOnlyRequest and
 * the generic varargs of transform and transforms. "deprecation" covers overriding the deprecated
 * transforms, thumbnail(float) and load(URL). Removing either brings back compiler warnings, not
 * errors.
 */
@SuppressWarnings({
    "unchecked",
    "deprecation"
})
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    // Copies the settings of an existing builder under a new transcode class;
    // getDownloadOnlyRequest calls it with File.class and this builder. Being package-private, it
    // can only be called from this package.
    GlideRequest(@NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    // Starts a new request bound to a Glide instance and a RequestManager. GlideRequests.as()
    // calls it, passing itself as the manager, which is how as() hands out GlideRequest objects
    // instead of plain builders.
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @Override
    @CheckResult
    protected GlideRequest<File> getDownloadOnlyRequest() {
        // Builds a File-typed copy of this request and applies the inherited DOWNLOAD_ONLY_OPTIONS
        // to it. The raw new GlideRequest(...) drops the type argument, so the result is cast
        // first to GlideRequest<?> and then to GlideRequest<File>.
        return (GlideRequest<File>) (GlideRequest<?>) (new GlideRequest(File.class, this)).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Unlike most option methods here, this override and the next three carry no @CheckResult,
        // so lint does not flag a call whose returned builder is ignored.
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> placeholder(int resourceId) {
        // The int overload takes a resource id instead of a Drawable. The compiler picks the
        // overload from the argument's declared type, and each one forwards to its matching
        // superclass method.
        return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> fallback(int resourceId) {
        return (GlideRequest<TranscodeType>) super.fallback(resourceId);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.error(drawable);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> error(int resourceId) {
        return (GlideRequest<TranscodeType>) super.error(resourceId);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> theme(@Nullable Resources.Theme theme) {
        return (GlideRequest<TranscodeType>) super.theme(theme);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> override(int size) {
        // One size is used for both dimensions: override(200) asks for the same target as
        // override(200, 200).
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> signature(@NonNull Key key) {
        return (GlideRequest<TranscodeType>) super.signature(key);
    }

    @NonNull
    @Override
    @CheckResult
    public <Y> GlideRequest<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
        // The shared type parameter Y ties the value to its option, so set(option, value) only
        // compiles when the value has the option's type.
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> decode(@NonNull Class<?> resourceClass) {
        return (GlideRequest<TranscodeType>) super.decode(resourceClass);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) {
        return (GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> encodeQuality(int quality) {
        return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> frame(long frameTimeMicros) {
        // The time is in microseconds, so a frame two seconds into a video is frame(2_000_000).
        return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> format(@NonNull DecodeFormat format) {
        return (GlideRequest<TranscodeType>) super.format(format);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> timeout(int timeoutMs) {
        return (GlideRequest<TranscodeType>) super.timeout(timeoutMs);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        // The optional* variants differ from centerCrop(), fitCenter() and the others below in
        // that Glide skips the transformation for resource types it cannot transform, instead of
        // failing the load.
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> centerInside() {
        return (GlideRequest<TranscodeType>) super.centerInside();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> optionalCircleCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap>... transformations) {
        // The generic varargs parameter would normally raise an unchecked warning; the class-level
        // suppression hides it, because @SafeVarargs is only allowed on final, static or private
        // methods.
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

    @NonNull
    @Override
    @CheckResult
    @Deprecated
    public GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... transformations) {
        // Kept only to match the deprecated superclass method; transform(Transformation...) above
        // takes the same arguments.
        return (GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
    }

    @NonNull
    @Override
    @CheckResult
    public <Y> GlideRequest<TranscodeType> optionalTransform(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        return (GlideRequest<TranscodeType>) super.optionalTransform(resourceClass, transformation);
    }

    @NonNull
    @Override
    @CheckResult
    public <Y> GlideRequest<TranscodeType> transform(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        // The Class argument limits the transformation to one decoded resource type Y, for example
        // a transformation meant only for GifDrawable.
        return (GlideRequest<TranscodeType>) super.transform(resourceClass, transformation);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> dontTransform() {
        return (GlideRequest<TranscodeType>) super.dontTransform();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> dontAnimate() {
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> lock() {
        // Has no @CheckResult, so a caller may lock the builder without using the returned
        // reference.
        return (GlideRequest<TranscodeType>) super.lock();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> autoClone() {
        // After autoClone(), Glide applies later option calls to a copy rather than changing this
        // builder in place. That is why the returned value, not the original reference, must be
        // kept in a chain.
        return (GlideRequest<TranscodeType>) super.autoClone();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
        // Accepts any BaseRequestOptions subclass and merges it into this builder, and the result
        // is still cast back to GlideRequest.
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> transition(@NonNull TransitionOptions<?, ? super TranscodeType> options) {
        // "? super TranscodeType" lets a transition written for a supertype be reused; a request
        // for a Drawable subclass can take a transition meant for Drawable.
        return (GlideRequest<TranscodeType>) super.transition(options);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
        // listener() replaces any listeners set before, while addListener() below adds one to
        // those already present.
        return (GlideRequest<TranscodeType>) super.listener(listener);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.addListener(listener);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> errorBuilder) {
        // This overload and the Object one below give a whole fallback request to load when this
        // one fails. The Drawable and int overloads only show a fixed image instead.
        return (GlideRequest<TranscodeType>) super.error(errorBuilder);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> error(@Nullable Object model) {
        return (GlideRequest<TranscodeType>) super.error(model);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> thumbnailRequest) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailRequest);
    }

    @NonNull
    @Override
    @SafeVarargs
    @CheckResult
    public final GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType>... thumbnails) {
        // Marked final because Java allows @SafeVarargs only on final, static or private methods,
        // so subclasses cannot override this overload.
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnails);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> thumbnail(@Nullable List<RequestBuilder<TranscodeType>> thumbnails) {
        return (GlideRequest<TranscodeType>) super.thumbnail(thumbnails);
    }

    @NonNull
    @Override
    @CheckResult
    @Deprecated
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        // Deprecated like its superclass method; the thumbnail overloads that take RequestBuilder
        // arguments build the thumbnail request explicitly.
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Object model) {
        // Nine load overloads follow. Each passes the model under its declared type, so the
        // matching superclass overload is chosen at compile time and Object remains the catch-all.
        // None carries @CheckResult.
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.load(drawable);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    @NonNull
    @Override
    @Deprecated
    public GlideRequest<TranscodeType> load(@Nullable URL url) {
        return (GlideRequest<TranscodeType>) super.load(url);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable byte[] model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @NonNull
    @Override
    public GlideRequest<TranscodeType> clone() {
        // Public clone with a covariant GlideRequest return, so a shared base request can be
        // copied and changed for one use without changing the original.
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
