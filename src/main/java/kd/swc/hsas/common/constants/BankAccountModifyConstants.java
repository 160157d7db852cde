/*
 * Constants of the bank-account change bill (hsas_acctmodifybill) and its notice template; the
 * plug-ins of those forms implement it so that the names below can be used unqualified.
 */
package kd.swc.hsas.common.constants;

public interface BankAccountModifyConstants {
}
