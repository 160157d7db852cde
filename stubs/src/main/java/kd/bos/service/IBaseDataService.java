// Stand-in for the platform's base data service: the filter of the base data an org may use.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {
    QFilter getBaseDataFilter(String entity, long orgId);
}
