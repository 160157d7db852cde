// Stand-in for the HR background task click base: a click on a running task goes to
// excuteOnRunningTask, one on an ended task to excuteOnEndTask, both with the view to open on.
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractBizTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs args) {
        IFormView view = getParentView() != null ? getParentView() : getMainView();
        if (queryTask().isTaskEnd()) {
            excuteOnEndTask(view);
        } else {
            excuteOnRunningTask(view);
        }
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }
}
