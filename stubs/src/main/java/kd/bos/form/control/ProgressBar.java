// Stand-in for the platform's progress bar: while started, each host tick asks its listeners for
// the progress and logs it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        log("progressbar.start");
    }

    public void stop() {
        started = false;
        log("progressbar.stop");
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
        log("progressbar.percent", percent);
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        log("progressbar.percent", percent + " " + text);
    }

    public int getPercent() {
        return percent;
    }

    /** One host tick: listeners set the progress, which the bar then shows. */
    public void tick() {
        if (!started) {
            return;
        }
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            ProgressEvent evt = new ProgressEvent(this);
            l.onProgress(evt);
            percent = evt.getProgress();
            log("progress", percent + (evt.getText() == null ? "" : " " + evt.getText()));
        }
    }
}
