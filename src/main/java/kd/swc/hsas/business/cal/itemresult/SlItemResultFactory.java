/*
 * Salary item results of a calculation table (entry hsas_caltableentry): one result per salary
 * item from its unprorated row (proration index 0); for a prorated person each segment row becomes
 * a child with its proportion. Amounts use the row's output currency, numbers the item's precision
 * (or the rule's custom proration precision for segments). A person without a calculation result
 * gets the items with empty results.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;

/**
 * Builds salary item results from the rows passed in, not from the table's entry. Unprorated rows
 * become the listed results keyed by item id, and for a prorated person the segment rows become
 * children of their item. toDTO serves both paths: it fills period, data source, data type and
 * currency, then picks the value column by the data type's show type, unless the person has no
 * result or the row is marked null. setIsCalResult has to be called before building, since its
 * text decides whether values are filled.
 */
public class SlItemResultFactory extends AbstractItemResultFactory {
    private final DynamicObjectCollection salaryItemResults;
    private final Map<Long, Integer> dataPrecisionMap;
    private final Date startDate;
    private final Date endDate;
    private final Map<Long, Integer> proportionScaleMap;
    /**
     * Null, the default, counts as having a result; only "false" or "0" mean there is none.
     */
    private String isCalResult;

    public SlItemResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency,
        DynamicObjectCollection salaryItemResults, DynamicObject calRule, Map<Long, Integer> dataPrecisionMap, Date startDate,
        Date endDate, Map<Long, Integer> proportionScaleMap) {
        super(calTableId, isProration, calCurrency);
        this.salaryItemResults = salaryItemResults;
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
        this.proportionScaleMap = proportionScaleMap;
    }

    public void setIsCalResult(String isCalResult) {
        this.isCalResult = isCalResult;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        boolean hasResult = !"false".equals(isCalResult) && !"0".equals(isCalResult);
        Map<Long, StItemResultDTO> items = new LinkedHashMap<>();
        List<DynamicObject> segments = new ArrayList<>();
        for (DynamicObject row : salaryItemResults) {
            // Segments are set aside until all unprorated rows are read, so a segment may come
            // before its item in the list.
            if (row.getInt("slprorationindex") != 0) {
                segments.add(row);
                continue;
            }
            StItemResultDTO dto = toDTO(row, dataTypeMap, hasResult, null);
            dto.setDiffValue(row.getBigDecimal("diffvalue"));
            dto.setCalValue(row.getBigDecimal("calamountvalue"));
            items.put(dto.getItemId(), dto);
        }
        if (Boolean.TRUE.equals(isProration)) {
            for (DynamicObject row : segments) {
                StItemResultDTO parent = items.get(row.getLong("salaryitem.id"));
                if (parent != null) {
                    // A segment's numeric scale is the custom proration precision mapped for the
                    // parent item; when none is mapped, toDTO falls back to the item's own
                    // precision.
                    StItemResultDTO child = toDTO(row, dataTypeMap, hasResult, proportionScaleMap.get(parent.getItemId()));
                    BigDecimal proportion = row.getBigDecimal("proportion");
                    // The proportion is kept to four places, rounding half up: 0.33335 becomes
                    // 0.3334.
                    child.setProportion(proportion == null ? null : proportion.setScale(4, RoundingMode.HALF_UP));
                    parent.getChildItemResultList().add(child);
                }
            }
        }
        return new ArrayList<>(items.values());
    }

    private StItemResultDTO toDTO(DynamicObject row, Map<Long, String> dataTypeMap, boolean hasResult, Integer segmentScale) {
        StItemResultDTO dto = new StItemResultDTO();
        fillCommon(dto, row, "salaryitem", "slprorationindex", "slstartdate", "slenddate", null);
        // Rows without their own start date take the task period passed to the constructor.
        if (dto.getStartDate() == null) {
            dto.setStartDate(startDate);
            dto.setEndDate(endDate);
        }
        dto.setDataSource(row.getString("datasource"));
        dto.setDataType(row.getLong("salaryitem.datatype.id"));
        DynamicObject currency = row.getDynamicObject("outputcurrency");
        // The currency is the row's output currency, else the calculation currency, else null.
        dto.setCurrencyId(currency != null ? Long.valueOf(currency.getLong("id")) : calCurrency == null ? null : Long.valueOf(calCurrency.getLong("id")));
        // Without a result, the DTO keeps its item, period and currency but gets no item result.
        if (!hasResult || row.getBoolean("isnull")) {
            return dto;
        }
        String showType = dataTypeMap.get(dto.getDataType());
        Object value;
        Integer scale;
        if ("amount".equals(showType)) {
            value = row.getBigDecimal("calamountvalue");
            // The amount scale comes from the row's output currency, which may be null.
            scale = amountScale(currency);
        } else if ("date".equals(showType)) {
            value = row.getDate("datevalue");
            scale = null;
        } else if ("text".equals(showType)) {
            value = row.getString("textvalue");
            scale = null;
        } else {
            value = row.getBigDecimal("numvalue");
            scale = segmentScale != null ? segmentScale : dataPrecisionMap.get(row.getLong("salaryitem.dataprecision.id"));
        }
        dto.setItemResult(format(value, showType, scale));
        return dto;
    }
}
