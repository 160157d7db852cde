// Stand-in for the platform's query entity type: a main entity joined to others, with the fields
// it selects. A query entity's metadata file (type "query") lists "joinEntities" (entityName,
// alias, displayName) and "selectFields" (alias, displayName); its rows are those of the bill its
// "baseEntity" names (kd.bos.host.Store), or, without one, rows of its own.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class QueryEntityType extends MainEntityType {
    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    /** Host: the query entity a metadata file describes. */
    public static QueryEntityType of(Metadata.FormMeta meta) {
        QueryEntityType type = new QueryEntityType(meta.id);
        type.setDisplayName(new LocaleString(meta.caption));
        Store.declare(type, meta);
        JSONArray joins = meta.raw.getJSONArray("joinEntities");
        for (int i = 0; joins != null && i < joins.size(); i++) {
            JSONObject j = joins.getJSONObject(i);
            type.joinEntitys.add(new JoinEntity(j.getString("entityName"), j.getString("alias"), j.getString("displayName")));
        }
        JSONArray fields = meta.raw.getJSONArray("selectFields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            type.selectFields.add(new QuerySelectField(f.getString("alias"), f.getString("displayName")));
        }
        return type;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
