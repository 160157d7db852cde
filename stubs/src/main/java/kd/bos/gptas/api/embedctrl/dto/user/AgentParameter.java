// Stand-in for the platform's parameter of a mounted assistant: its agents, icon, title and
// mounting method.
package kd.bos.gptas.api.embedctrl.dto.user;

import java.util.List;

import kd.bos.gptas.api.embedctrl.dto.Agent;

public class AgentParameter {
    private final List<Agent> agents;
    private final String icon;
    private final String title;
    private MountingMethod mountingMethod;

    public AgentParameter(List<Agent> agents, String icon, String title) {
        this.agents = agents;
        this.icon = icon;
        this.title = title;
    }

    public List<Agent> getAgents() {
        return agents;
    }

    public String getTitle() {
        return title;
    }

    public MountingMethod getMountingMethod() {
        return mountingMethod;
    }

    public void setMountingMethod(MountingMethod mountingMethod) {
        this.mountingMethod = mountingMethod;
    }
}
