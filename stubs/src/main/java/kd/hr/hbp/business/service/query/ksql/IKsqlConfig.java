// Stand-in for the HR library's configuration of a list's query: the entity it reads.
package kd.hr.hbp.business.service.query.ksql;

public interface IKsqlConfig {
    String getEntityNumber();
}
