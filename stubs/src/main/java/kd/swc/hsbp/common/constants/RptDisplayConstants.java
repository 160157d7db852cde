// Stand-in for the payroll library's constants of report display schemes.
package kd.swc.hsbp.common.constants;

public interface RptDisplayConstants {
    String ENTRYENTITY = "entryentity";
}
