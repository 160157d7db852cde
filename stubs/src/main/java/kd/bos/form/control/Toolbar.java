// Stand-in for the platform's toolbar: toolbar item clicks go to its item click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** A user click on one item of this toolbar. */
    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
    }

    protected final List<kd.bos.form.control.events.UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /** Host: before an item runs its operation; false when a listener cancelled it. */
    public boolean beforeItemClick(String itemKey, String operationKey) {
        kd.bos.form.control.events.BeforeItemClickEvent evt = new kd.bos.form.control.events.BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(evt);
        }
        return !evt.isCancel();
    }

    /** Host: a user uploads files (attach infos with name, url and size) through this toolbar. */
    public void upload(List<java.util.Map<String, Object>> attachInfos) {
        Object[] urls = attachInfos.stream().map(a -> a.get("url")).toArray();
        kd.bos.form.control.events.BeforeUploadEvent before = new kd.bos.form.control.events.BeforeUploadEvent(this, attachInfos);
        kd.bos.form.control.events.UploadEvent evt = new kd.bos.form.control.events.UploadEvent(this, urls);
        for (kd.bos.form.control.events.UploadListener l : new ArrayList<>(uploadListeners)) {
            l.beforeUpload(before);
            l.upload(evt);
            l.afterUpload(evt);
        }
    }
}
