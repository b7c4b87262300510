/*
 * Serializable record of one download: id, file name, source URL, target path, byte counts, pause,
 * cancel and completion flags, error text and four per-chunk percentages. A new instance starts
 * unpaused, not cancelled, not completed and with an empty error. The setters clamp their input:
 * byte counts to zero or more, error text to non-null, and chunk values to 0–100, with chunk ids
 * outside 0–3 ignored. getOverallPercentage turns the byte counts into a 0–100 value.
 */
package tagalog.moviex;

import java.io.Serializable;

public class DownloadModel implements Serializable {

    private String id;
    private String fileName;
    private String downloadUrl;
    private String filePath;
    private long downloadedBytes;
    private long totalBytes;
    private boolean isPaused;
    private boolean isCancelled;
    private boolean completed;
    private String errorMessage;
    /**
     * Four slots, matching the 0–3 id range accepted by setChunkProgress.
     */
    private int[] chunkProgress = new int[4];

    public DownloadModel(
        String id,
        String fileName,
        String downloadUrl,
        String filePath,
        long downloadedBytes,
        long totalBytes
    ) {
        this.id = id;
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.filePath = filePath;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.isPaused = false;
        this.isCancelled = false;
        this.completed = false;
        this.errorMessage = "";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = Math.max(0L, downloadedBytes);
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = Math.max(0L, totalBytes);
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void setPaused(boolean paused) {
        isPaused = paused;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage == null ? "" : errorMessage;
    }

    /**
     * Returns the array itself, so writes through it skip the 0–100 clamp.
     */
    public int[] getChunkProgress() {
        return chunkProgress;
    }

    public void setChunkProgress(int chunkId, int progress) {
        if (chunkId >= 0 && chunkId < 4) {
            chunkProgress[chunkId] = Math.max(0, Math.min(100, progress));
        }
    }

    /**
     * For example, 512 of 2048 bytes gives 25. A total of zero or less gives 0, and a downloaded
     * count above the total is capped at 100.
     */
    public int getOverallPercentage() {
        if (totalBytes <= 0L) {
            return 0;
        }
        return (int) Math.min(100L, (downloadedBytes * 100L) / totalBytes);
    }
}
