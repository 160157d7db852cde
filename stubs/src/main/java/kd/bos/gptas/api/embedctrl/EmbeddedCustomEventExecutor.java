// Stand-in for the platform's generic handler of the embedded assistant's other events: the event
// is written to the host log.
package kd.bos.gptas.api.embedctrl;

import kd.bos.host.Host;

public final class EmbeddedCustomEventExecutor {
    private EmbeddedCustomEventExecutor() {
    }

    public static void execute(EmbeddedCustomEventArgs args) {
        Host.log(args.getView().getFormId(), "assistant event " + args.getKey() + " " + args.getEventName(), args.getEventArgs());
    }
}
