/*
 * Constants of the assign-bank-card form (hsas_assignbankcard); the form plug-in implements it so
 * that the names below can be used unqualified.
 */
package kd.swc.hsas.common.constants;

public interface AssignBankCardConstants {
}
