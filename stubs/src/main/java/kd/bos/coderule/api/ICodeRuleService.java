// Stand-in for the platform's code rule service: the next number of an entity's bills.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject data, String orgId);
}
