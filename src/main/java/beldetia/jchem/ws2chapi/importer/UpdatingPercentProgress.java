package beldetia.jchem.ws2chapi.importer;

/**
 * Progress state of a task that works towards a target: the percent done and the target.
 */
public class UpdatingPercentProgress<T> {

    private volatile double progress;
    private volatile T target;
    /**
     * Milliseconds since the epoch; every setter refreshes it.
     */
    private volatile long lastUpdate;

    public double getProgress() {
        return progress;
    }

    /**
     * Percent 0-100.
     */
    public void setProgress(double percent) {
        // Not range-checked; the caller keeps it within 0-100.
        this.progress = percent;
        updateProgress();
    }

    public T getTarget() {
        return target;
    }

    public void updateTarget(T target) {
        this.target = target;
        updateProgress();
    }

    /**
     * When the state last changed, for pollers.
     */
    public long getLastUpdate() {
        return lastUpdate;
    }

    protected void updateProgress() {
        lastUpdate = System.currentTimeMillis();
    }
}
