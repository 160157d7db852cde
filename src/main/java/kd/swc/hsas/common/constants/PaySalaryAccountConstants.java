// Product constants of pay-salary accounts: pay categories that need a bank card, "other" item marks.
package kd.swc.hsas.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface PaySalaryAccountConstants {

    /** Pay categories (hsbs_paycategory ids) paid to a bank card: bank transfer, bank offer. */
    Set<Long> NEEDBANKCARDIDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(1010L, 1020L)));

    /** Salary item marks that stand for "other" net-pay items rather than one chosen item. */
    Set<String> NOTTARGET = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("0")));
}
