// Stand-in for the platform's service factory: the host's implementations of platform services.
// The code rule service numbers an entity's bills in sequence after its stored rows.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.host.Store;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            ICodeRuleService codeRule = (entity, data, orgId) -> String.format("%s-%05d", entity.toUpperCase(),
                Store.rows(entity).size() + 1);
            return (T) codeRule;
        }
        throw new IllegalArgumentException("no host service " + type.getName());
    }
}
