// Stand-in for the HR common background task base.
package kd.hr.hbp.business.bgtask;

import kd.bos.schedule.executor.AbstractTask;

public abstract class CommonBizTask extends AbstractTask {
}
