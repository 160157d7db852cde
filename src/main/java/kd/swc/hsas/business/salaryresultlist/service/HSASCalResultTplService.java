/*
 * Service of the calculation result templates; the salary detail export carries an instance in
 * its export settings.
 */
package kd.swc.hsas.business.salaryresultlist.service;

public class HSASCalResultTplService {
}
