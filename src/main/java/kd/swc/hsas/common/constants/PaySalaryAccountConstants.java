/*
 * Constants of the salary-payment account configuration (hsas_payaccountcfg) and of the pay
 * settings built from it.
 */
package kd.swc.hsas.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface PaySalaryAccountConstants {

    /**
     * Ids of the pay categories (hsbs_paycategory) whose payments go to a bank account, so rows of
     * these categories need a bank purpose, a payroll relation and a personal bank card:
     * 1 bank transfer, 2 agency bank payment.
     */
    Set<Long> NEEDBANKCARDIDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(1L, 2L)));

    /**
     * Salary item marks that name no single salary item: "0" is the "其他" (every other paid item)
     * choice of the salary item combo, which catches whatever the other rows leave over.
     */
    Set<String> NOTTARGET = Collections.singleton("0");
}
