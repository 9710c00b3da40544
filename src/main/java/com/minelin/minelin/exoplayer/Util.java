package com.minelin.minelin.exoplayer;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

/**
 * Utility for ExoPlayer track selection logic.
 *
 * All track switches go through DefaultTrackSelector parameters.
 * Disabling subtitles uses clearOverridesOfType (soft-disable,
 * decoder stays alive for re-enable).
 */
public class Util {

    /**
     * Switches audio to the specified track index by setting a track
     * selection override for the audio track type.
     */
    public static void SetAudioTrack(DefaultTrackSelector selector, int audioTrackIndex) {
        // Null until the selector has mapped tracks at least once; every caller treats that as "no
        // tracks".
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = selector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Log.w("PlayerTrackUtil", "Cannot set audio track before mapped track info is ready");
            return;
        }

        int audioRendererIndex = findRendererIndex(mappedTrackInfo, C.TRACK_TYPE_AUDIO);
        if (audioRendererIndex == -1) {
            Log.w("PlayerTrackUtil", "No audio renderer found");
            return;
        }

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(audioRendererIndex);
        // The index counts groups of the first audio renderer only, the same set
        // GetTotalAudioTrack reports.
        if (audioTrackIndex < 0 || audioTrackIndex >= trackGroups.length) {
            Log.w("PlayerTrackUtil", "Audio track index out of bounds: " + audioTrackIndex + "/" + trackGroups.length);
            return;
        }

        TrackGroup group = trackGroups.get(audioTrackIndex);

        // Build new parameters: the override replaces any previous audio override.
        DefaultTrackSelector.Parameters.Builder builder =
                selector.getParameters().buildUpon();
        // Forces track 0 of the group, so other tracks in that group cannot be chosen.
        builder.setOverrideForType(new TrackSelectionOverride(group, 0));
        // Clears any type-level audio disable, which would otherwise keep the override from
        // playing.
        builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false);

        selector.setParameters(builder.build());
    }

    /**
     * Soft-disables subtitles or enables a specific subtitle track.
     * Disabling uses clearOverridesOfType so the renderer/decoder stays alive.
     *
     * @param player If non-null, maps groupIndex against player.getCurrentTracks()
     *               (MediaTrackGroup path). If null or no match, uses DefaultTrackSelector's
     *               MappedTrackInfo.
     * @param groupIndex Subtitle track group index, or -1 to disable
     */
    public static void SetSubtitleTrack(DefaultTrackSelector selector, Player player, int groupIndex) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = selector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Log.w("PlayerTrackUtil", "Cannot set subtitle track before mapped track info is ready");
            return;
        }
        int textRendererIndex = findRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT);
        if (textRendererIndex == -1) {
            Log.w("PlayerTrackUtil", "No subtitle renderer found");
            return;
        }

        DefaultTrackSelector.Parameters.Builder parametersBuilder = selector.getParameters().buildUpon();

        // Only exactly -1 disables. Other negative values never match in the player loop and are
        // rejected by the fallback bounds check.
        if (groupIndex == -1) {
            // GroupIndex -1 => soft-disable, clear previous subtitle override.
            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
            // Clear language-based selection fields
            parametersBuilder.setPreferredTextLanguage(null);
            // Clearing the language preferences keeps the selector from picking a text track again
            // by language.
            parametersBuilder.setSelectUndeterminedTextLanguage(false);
            // The builder starts from the current parameters, so overrides for other types, such
            // as audio, survive.
            selector.setParameters(parametersBuilder.build());
            Log.d("PlayerTrackUtil", "Subtitle soft-disabled (decoder kept alive)");
        } else {
            // Enable subtitle using player.getCurrentTracks() when available, otherwise MappedTrackInfo.
            TrackGroup trackGroup = null;
            if (player != null) {
                int currentSubIndex = 0;
                // The index counts only text groups, in the order the player reports them. This
                // order is not tied to the renderer's group array used below.
                for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                    if (group.getType() == C.TRACK_TYPE_TEXT) {
                        if (currentSubIndex == groupIndex) {
                            trackGroup = group.getMediaTrackGroup();
                            break;
                        }
                        currentSubIndex++;
                    }
                }
            }
            // This branch runs when there is no player, when there are no text groups, or when
            // groupIndex is past the last one.
            if (trackGroup == null) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(textRendererIndex);
                if (groupIndex < 0 || groupIndex >= trackGroups.length) {
                    Log.w("PlayerTrackUtil", "Subtitle track index out of bounds: " + groupIndex + "/" + trackGroups.length);
                    return;
                }
                trackGroup = trackGroups.get(groupIndex);
                Log.w("PlayerTrackUtil", "Subtitle: using MappedTrackInfo fallback for groupIndex=" + groupIndex);
            }

            // Extract track language for logging
            String trackLanguage = trackGroup.length > 0 ? trackGroup.getFormat(0).language : null;

            // Clears a type-level text disable so the new override can take effect.
            parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            parametersBuilder.setOverrideForType(
                new TrackSelectionOverride(trackGroup, 0));
            selector.setParameters(parametersBuilder.build());
            Log.d("PlayerTrackUtil", "Subtitle enabled: groupIndex=" + groupIndex + " lang=" + trackLanguage + " fromCurrentTracks=" + (player != null));
        }
    }

    /**
     * Gets total number of available audio tracks
     */
    public static int GetTotalAudioTrack(DefaultTrackSelector selector) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = selector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) return 0;

        // The empty default makes "no audio renderer" return 0. Only the first audio renderer is
        // counted.
        TrackGroupArray trackGroups = new TrackGroupArray();
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (C.TRACK_TYPE_AUDIO == mappedTrackInfo.getRendererType(i)) {
                trackGroups = mappedTrackInfo.getTrackGroups(i);
                break;
            }
        }
        return trackGroups.length;
    }

    /**
     * Gets total number of available subtitle tracks
     */
    public static int GetTotalSubtitleTrack(DefaultTrackSelector selector) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = selector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) return 0;

        // The empty default makes "no text renderer" return 0. Only the first text renderer is
        // counted.
        TrackGroupArray trackGroups = new TrackGroupArray();
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (C.TRACK_TYPE_TEXT == mappedTrackInfo.getRendererType(i)) {
                trackGroups = mappedTrackInfo.getTrackGroups(i);
                break;
            }
        }
        
        return trackGroups.length;
    }

    /**
     * Finds a subtitle track group index by matching a language code.
     * Uses startsWith matching so 'pt' matches 'pt-BR', 'pt-PT', etc.
     * Returns -1 if no matching subtitle track is found.
     */
    public static int FindSubtitleTrackByLanguage(DefaultTrackSelector selector, String languageCode) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = selector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null || languageCode == null || languageCode.isEmpty()) return -1;

        int trackRendererIndex = findRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT);
        if (trackRendererIndex == -1) return -1;

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(trackRendererIndex);
        for (int i = 0; i < trackGroups.length; i++) {
            // Only format 0 of each group decides its language. Groups that are empty or have no
            // language never match.
            if (trackGroups.get(i).length == 0) continue;
            String trackLanguage = trackGroups.get(i).getFormat(0).language;
            if (trackLanguage == null) continue;
            String normalizedTrack = trackLanguage.toLowerCase();
            String normalizedTarget = languageCode.toLowerCase();
            // Case-insensitive whole-tag or prefix match: "pt" matches "pt" and "PT-br" but not
            // "ptx". The first matching group wins.
            if (normalizedTrack.equals(normalizedTarget) || normalizedTrack.startsWith(normalizedTarget + "-")) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Finds the first renderer index with the given renderer type.
     */
    private static int findRendererIndex(MappingTrackSelector.MappedTrackInfo mti, int rendererType) {
        // Returns the first matching renderer, so any later renderer of the same type is ignored
        // throughout this class.
        for (int i = 0; i < mti.getRendererCount(); i++) {
            if (mti.getRendererType(i) == rendererType) {
                return i;
            }
        }
        return -1;
    }
}
