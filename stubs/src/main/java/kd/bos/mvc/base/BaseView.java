// Stand-in for the platform's base view of bill and base-data pages: a view that can load another
// record in place.
package kd.bos.mvc.base;

import kd.bos.form.IFormView;

public interface BaseView extends IFormView {
    /** Loads the record with this primary key into the page and binds it again. */
    void load(Object pkId);
}
