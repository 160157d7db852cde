/*
 * Business data item results of a calculation table (entry hsas_calbsentry): business items
 * (bizitemtype "hsbs_bizitem") and attendance items, with their value, segment and block.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BsItemResultDTO;

/**
 * Turns each row of the table's business data entry into a result that carries its item type text
 * and a data type read from the row itself, so no item lookup is made. The show type that the
 * caller's map gives for that data type decides formatting. Only amounts get a scale, the one
 * amountScale returns for no currency. Rows come back in entry order, and segments are not
 * grouped.
 */
public class BsItemResultFactory extends AbstractItemResultFactory {

    public BsItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency) {
        super(calTableId, isProration, calCurrency);
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> results = new ArrayList<>();
        for (DynamicObject row : entryRows("hsas_calbsentry")) {
            BsItemResultDTO dto = new BsItemResultDTO();
            fillCommon(dto, row, "bizitem", "bsprorationindex", "bsstartdate", "bsenddate", "bscalblock");
            dto.setBizItemType(row.getString("bizitemtype"));
            dto.setDataType(row.getLong("datatype.id"));
            String showType = dataTypeMap.get(dto.getDataType());
            dto.setItemResult(format(row.get("value"), showType, "amount".equals(showType) ? amountScale(null) : null));
            results.add(dto);
        }
        return results;
    }
}
