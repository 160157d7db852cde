/*
 * Constants of the mobile bank-account change bill (hsas_acctmodifybill, mobile layout); the mobile
 * plug-in implements it so that the names below can be used unqualified.
 */
package kd.swc.hsas.common.constants;

public interface BankAccountModifyMobileConstants {
}
