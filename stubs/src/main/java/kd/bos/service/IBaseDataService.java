// Stand-in for the platform's base data service of a page's model: which base data an org may use.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {
    QFilter getBaseDataFilter(String entity, Long orgId);

    /** The host's service: base data created by the org. */
    static IBaseDataService host() {
        return (entity, orgId) -> kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.getBaseDataFilter(entity, orgId);
    }
}
