// Stand-in for the platform's report column contract.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
