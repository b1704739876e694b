/*
 * Converts a QqSharePayload into a fresh Android Bundle of extras on every call. toShareBundle
 * sets req_type 1 for LINK and 2 for MUSIC, and writes the remote image and the local image under
 * separate keys. toImageShareBundle always sets req_type 1 and packs a single image into a
 * one-element list under "imageUrl".
 */
package app.share;

import android.os.Bundle;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

public abstract class ShareBundleBuilder {
    public static final Bundle toShareBundle(QqSharePayload payload) {
        return buildBundle(payload);
    }

    public static final Bundle toImageShareBundle(QqSharePayload payload) {
        return buildImageBundle(payload);
    }

    private static final Bundle buildImageBundle(QqSharePayload $this$buildImageBundle) {
        Bundle $this$apply = new Bundle();
        $this$apply.putInt("req_type", 1);
        $this$apply.putString("title", $this$buildImageBundle.getTitle());
        $this$apply.putString("summary", $this$buildImageBundle.getSummary());
        $this$apply.putString("targetUrl", $this$buildImageBundle.getTargetUrl());
        String imageUrl = $this$buildImageBundle.getImageUrl();
        // The remote URL wins, and the local path is used only when imageUrl is null. If both are
        // null, the "imageUrl" key is left out. For example, a null URL with the path "/a.jpg"
        // gives the list ["/a.jpg"].
        if (imageUrl == null) {
            imageUrl = $this$buildImageBundle.getLocalImagePath();
        }
        if (imageUrl != null) {
            $this$apply.putStringArrayList("imageUrl", CollectionsKt.arrayListOf(new String[]{imageUrl}));
        }
        $this$apply.putString("appName", $this$buildImageBundle.getAppName());
        return $this$apply;
    }

    private static final Bundle buildBundle(QqSharePayload $this$buildBundle) {
        Bundle $this$apply = new Bundle();
        int bundle = 1;
        switch ($this$buildBundle.getType()) {
            case LINK:
                bundle = 1;
                break;
            case MUSIC:
                bundle = 2;
                break;
            // Unreachable for the two current constants; a ShareContentType added without a branch
            // here throws NoWhenBranchMatchedException at runtime.
            default:
                throw new NoWhenBranchMatchedException();
        }
        $this$apply.putInt("req_type", bundle);
        $this$apply.putString("title", $this$buildBundle.getTitle());
        $this$apply.putString("summary", $this$buildBundle.getSummary());
        $this$apply.putString("targetUrl", $this$buildBundle.getTargetUrl());
        // audio_url is written only for MUSIC payloads with a non-null audio URL, so a LINK
        // payload's audio URL is dropped.
        if ($this$buildBundle.getType() == ShareContentType.MUSIC) {
            String audioUrl = $this$buildBundle.getAudioUrl();
            if (audioUrl != null) {
                $this$apply.putString("audio_url", audioUrl);
            }
        }
        // Unlike the image bundle, both images are written when both are present, under imageUrl
        // and imageLocalUrl.
        String imageUrl = $this$buildBundle.getImageUrl();
        if (imageUrl != null) {
            $this$apply.putString("imageUrl", imageUrl);
        }
        String localImagePath = $this$buildBundle.getLocalImagePath();
        if (localImagePath != null) {
            $this$apply.putString("imageLocalUrl", localImagePath);
        }
        $this$apply.putString("appName", $this$buildBundle.getAppName());
        return $this$apply;
    }
}
