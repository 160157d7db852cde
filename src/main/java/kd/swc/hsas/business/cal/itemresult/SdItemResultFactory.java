/*
 * Fixed pay standard item results of a calculation table (entry hsas_calsdentry): one result per
 * standard item from its unprorated row, segments of a prorated person as children; the original
 * value keeps its frequency and currency, the calculated value is scaled to its precision.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.SdItemResultDTO;

/**
 * Reads the table's fixed standard entry into results keyed by item id: rows with proration index
 * 0 become the listed results, and other rows are held as segments. Only when the person is
 * prorated are segments attached as children of the item with the same id. Otherwise, or when that
 * item has no unprorated row, they are dropped. The original value is formatted as a number
 * without a scale, and the calculated one with the precision mapped for the row's precision id.
 */
public class SdItemResultFactory extends AbstractItemResultFactory {
    /**
     * Precision id to decimal places; an id that is not mapped passes a null scale to format.
     */
    private final Map<Long, Integer> dataPrecisionMap;

    public SdItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency,
        Map<Long, Integer> dataPrecisionMap) {
        super(calTableId, isProration, calCurrency);
        this.dataPrecisionMap = dataPrecisionMap;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        Map<Long, SdItemResultDTO> items = new LinkedHashMap<>();
        List<SdItemResultDTO> segments = new ArrayList<>();
        for (DynamicObject row : entryRows("hsas_calsdentry")) {
            SdItemResultDTO dto = new SdItemResultDTO();
            fillCommon(dto, row, "standarditem", "sdprorationindex", "sdstartdate", "sdenddate", "sdcalblock");
            dto.setPropertyId(row.getLong("adjproperty.id"));
            dto.setDataType(row.getLong("datatype.id"));
            dto.setOrgFrequencyId(row.getLong("adjfrequency.id"));
            dto.setOrgCurrencyId(row.getLong("adjcurrency.id"));
            dto.setOrgItemResult(format(row.getBigDecimal("orgvalue"), "num", null));
            dto.setCalCurrencyId(row.getLong("calcurrency.id"));
            dto.setItemResult(format(row.getBigDecimal("value"), "num", dataPrecisionMap.get(row.getLong("dataprecision.id"))));
            if (dto.getProrationIndex() == 0) {
                // A second unprorated row for the same item replaces the first but keeps the first
                // one's place in the order.
                items.put(dto.getItemId(), dto);
            } else {
                segments.add(dto);
            }
        }
        if (Boolean.TRUE.equals(isProration)) {
            for (SdItemResultDTO segment : segments) {
                SdItemResultDTO parent = items.get(segment.getItemId());
                if (parent != null) {
                    parent.getChildItemResultList().add(segment);
                }
            }
        }
        return new ArrayList<>(items.values());
    }
}
