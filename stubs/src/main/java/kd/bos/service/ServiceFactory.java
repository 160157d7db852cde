// Stand-in for the platform's service locator: hands out the host's implementation of a service
// interface. The internationalisation service reads a user's formats from the store entity
// inte_userformat (user, dateformat, cnyshowprefix); a user without one gets "yyyy-MM-dd" and no
// currency format. The code rule service numbers an entity's bills in sequence after its stored rows.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.query.QFilter;
import kd.bos.coderule.api.ICodeRuleService;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IInteService.class) {
            return (T) new HostInteService();
        }
        if (type == ICodeRuleService.class) {
            ICodeRuleService codeRule = (entity, data, orgId) -> String.format("%s-%05d", entity.toUpperCase(),
                Store.rows(entity).size() + 1);
            return (T) codeRule;
        }
        throw new IllegalStateException("no host service " + type.getName());
    }

    private static final class HostInteService implements IInteService {
        private DynamicObject format(long userId) {
            java.util.List<DynamicObject> rows = Store.load("inte_userformat", new QFilter("user.id", "=", userId));
            return rows.isEmpty() ? null : rows.get(0);
        }

        @Override
        public String getDateFormat(long userId) {
            DynamicObject format = format(userId);
            String pattern = format == null ? null : format.getString("dateformat");
            return pattern == null || pattern.isEmpty() ? "yyyy-MM-dd" : pattern;
        }

        @Override
        public Map<String, String> getCurrencyFormat(long userId) {
            DynamicObject format = format(userId);
            if (format == null) {
                return null;
            }
            Map<String, String> map = new HashMap<>(4);
            map.put("cnyShowPrefix", format.getString("cnyshowprefix"));
            return map;
        }
    }
}
