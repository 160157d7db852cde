// Stand-in for the platform's event after a list export wrote its file: the file and its name.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

public class ExportFileEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final File file;

    public ExportFileEvent(Object source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file == null ? null : file.getName();
    }
}
