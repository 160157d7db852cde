// Stand-in for the platform's ways of mounting the assistant on a page.
package kd.bos.gptas.api.embedctrl.dto.user;

public enum MountingMethod {
    floatAboveTheContainer, embedInTheContainer
}
