// Stand-in for the platform's standard F7 (pick list) form plug-in base.
package kd.bos.form.plugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public class StandardF7FormPlugin extends AbstractListPlugin {
}
