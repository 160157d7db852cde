// Stand-in for the platform's base tree list plug-in: a list plug-in that hears its lists' row clicks.
package kd.bos.list.plugin;

import kd.bos.list.events.ListRowClickListener;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements ListRowClickListener {
}
