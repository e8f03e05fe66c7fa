/*
 * Picks one stream from the links that the inherited extractLinks returns: the first link whose
 * video quality equals the quality given to the constructor. On a match it stores the stream on
 * the YoutubeInfo and returns a new DownloadInfo for its URL. An empty link list throws
 * DownloadRetry, and having no matching link throws DownloadError.
 */
package com.github.obbelio.vget.vhs;

import com.github.axet.vget.info.VideoInfo;
import com.github.axet.vget.vhs.YouTubeParser;
import com.github.axet.vget.vhs.YoutubeInfo;
import com.github.axet.wget.info.DownloadInfo;
import com.github.axet.wget.info.ex.DownloadError;
import com.github.axet.wget.info.ex.DownloadRetry;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class YouTubeQParser extends YouTubeParser {

    YoutubeInfo.YoutubeQuality q;

    public YouTubeQParser(YoutubeInfo.YoutubeQuality q) {
        this.q = q;
    }

    @Override
    public DownloadInfo extract(VideoInfo vinfo, AtomicBoolean stop, Runnable notify) {
        List<VideoDownload> sNextVideoURL = extractLinks(vinfo, stop, notify);

        if (sNextVideoURL.size() == 0)
            throw new DownloadRetry("empty video download list, wait until youtube will process the video");

        // Sorting first makes the first match found the one that VideoContentFirst ranks highest.
        Collections.sort(sNextVideoURL, new VideoContentFirst());

        for (int i = 0; i < sNextVideoURL.size(); i++) {
            VideoDownload v = sNextVideoURL.get(i);

            boolean found = true;

            YoutubeInfo.StreamCombined vq = (YoutubeInfo.StreamCombined) v.stream;

            found &= q.equals(vq.vq);

            if (found) {
                YoutubeInfo yinfo = (YoutubeInfo) vinfo;
                // Both the stream and the DownloadInfo are stored on vinfo before returning, so
                // callers reading vinfo see the chosen link.
                yinfo.setStreamInfo(vq);
                DownloadInfo info = new DownloadInfo(v.url);
                vinfo.setInfo(info);
                return info;
            }
        }

        throw new DownloadError("no video user quality found");
    }
}
