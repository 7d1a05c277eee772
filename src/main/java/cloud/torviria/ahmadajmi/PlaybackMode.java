package cloud.torviria.ahmadajmi;

/**
 * How the episode screen plays a remote episode: stream it, or download it into the audio cache
 * and play the file once the download is done.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
