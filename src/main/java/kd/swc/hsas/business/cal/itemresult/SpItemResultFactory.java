/*
 * Support item results of a calculation table (entry hsas_calspentry), shown by the item's number
 * and name (hsbs_supportitem) and scaled to the item's precision; rows without their own period
 * take the task's.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsas.common.enums.ItemTypeEnum;

/**
 * Turns each row of the table's support item entry into a result whose number, name, data type and
 * precision are read through the row's supportitem reference. Rows without a start date of their
 * own take the start and end dates given to the constructor. The value is formatted by the data
 * type's show type, with the item's precision passed as the scale whatever the show type.
 */
public class SpItemResultFactory extends AbstractItemResultFactory {
    /**
     * Precision id to decimal places; an id that is not in the map passes a null scale.
     */
    private final Map<Long, Integer> dataPrecisionMap;
    private final Date startDate;
    private final Date endDate;

    public SpItemResultFactory(Long calTableId, Boolean isProration, Map<Long, Integer> dataPrecisionMap,
        DynamicObject calCurrency, Date startDate, Date endDate) {
        super(calTableId, isProration, calCurrency);
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> results = new ArrayList<>();
        for (DynamicObject row : entryRows("hsas_calspentry")) {
            OtherItemResultDTO dto = new OtherItemResultDTO();
            fillCommon(dto, row, "supportitem", "spprorationindex", "spstartdate", "spenddate", "spcalblock");
            // Only the start date is checked; when it is missing, both dates are replaced, so a
            // row's own end date is dropped as well.
            if (dto.getStartDate() == null) {
                dto.setStartDate(startDate);
                dto.setEndDate(endDate);
            }
            dto.setItemEnum(ItemTypeEnum.SPITEMKEY);
            dto.setItemNumber(row.getString("supportitem.number"));
            dto.setItemName(row.getString("supportitem.name"));
            dto.setDataType(row.getLong("supportitem.datatype.id"));
            String showType = dataTypeMap.get(dto.getDataType());
            dto.setItemResult(format(row.get("value"), showType,
                dataPrecisionMap.get(row.getLong("supportitem.dataprecision.id"))));
            results.add(dto);
        }
        return results;
    }
}
