// Stand-in for the platform's client view proxy class; the host's proxy (kd.bos.host.HostClientProxy) is one.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public abstract class ClientViewProxy implements IClientViewProxy {
}
