// Stand-in for the platform's extension factory: the extensions of a type are registered in the
// resource extensions/<type name>.properties as "key=implementing class".
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ExtensionFactory<T> {
    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    /** A new instance of the class registered under the key, or null. */
    public T getExtension(String key) {
        String className = registry(type.getName()).getProperty(key);
        return className == null ? null : instance(className);
    }

    /** Every extension registered in the named registry whose class is of this type, by key. */
    public Map<String, T> getExtensions(String registryName) {
        Map<String, T> out = new LinkedHashMap<>();
        Properties p = registry(registryName);
        for (String key : p.stringPropertyNames()) {
            out.put(key, instance(p.getProperty(key)));
        }
        return out;
    }

    private T instance(String className) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create extension " + className, e);
        }
    }

    private static Properties registry(String name) {
        Properties p = new Properties();
        try (InputStream in = ExtensionFactory.class.getResourceAsStream("/extensions/" + name + ".properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read extensions of " + name, e);
        }
        return p;
    }
}
