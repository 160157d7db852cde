/*
 * An accumulator's result for the calculation person over its period.
 */
package kd.swc.hsas.common.dto.calitem;

public class AccItemResultDTO extends BaseItemResultDTO {
    private static final long serialVersionUID = 1L;
}
