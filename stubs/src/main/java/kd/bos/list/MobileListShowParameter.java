// Stand-in for the platform's show parameter of a list on a mobile page.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
