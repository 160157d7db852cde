/*
 * Common item results of a calculation table (entry hsas_calbcentry), shown by the item's number
 * and name (hsbs_commonitem); a result whose item no longer exists is marked as an error.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsas.common.enums.ItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Builds one result per row of the table's common item entry, taking each item's number, name and
 * data type from hsbs_commonitem by its id. The show type that the caller's map gives for that
 * data type decides how the row's value is formatted. A row whose item lookup returns nothing is
 * still returned, flagged as an error, with no number, name or result.
 */
public class BcDataResultFactory extends AbstractItemResultFactory {

    public BcDataResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        super(calTableId, isProration, calCurrency);
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> results = new ArrayList<>();
        // One helper serves every row, but each row still costs its own query by item id.
        SWCDataServiceHelper items = new SWCDataServiceHelper("hsbs_commonitem");
        for (DynamicObject row : entryRows("hsas_calbcentry")) {
            OtherItemResultDTO dto = new OtherItemResultDTO();
            fillCommon(dto, row, "bcitem", "bcprorationindex", "bcstartdate", "bcenddate", "bccalblock");
            dto.setItemEnum(ItemTypeEnum.BCITEMKEY);
            DynamicObject item = items.queryOne("number,name,datatype", dto.getItemId());
            if (item == null) {
                dto.setError(Boolean.TRUE);
                results.add(dto);
                continue;
            }
            dto.setItemNumber(item.getString("number"));
            dto.setItemName(item.getString("name"));
            dto.setDataType(item.getLong("datatype.id"));
            String showType = dataTypeMap.get(dto.getDataType());
            // Only the amount show type gets a scale, the one amountScale gives for no currency;
            // every other show type passes null, and so does a data type missing from the map.
            dto.setItemResult(format(row.get("value"), showType, "amount".equals(showType) ? amountScale(null) : null));
            results.add(dto);
        }
        return results;
    }
}
