// Stand-in for the HR SDK's timeline service: the system's latest effective end date.
package kd.sdk.hr.hbp.business.helper.timeline;

import java.util.Date;

import kd.bos.host.Store;

public final class TimelineServiceHelper {
    private TimelineServiceHelper() {
    }

    public static Date getSysMaxEffEndDate() {
        return Store.date("2999-12-31");
    }
}
