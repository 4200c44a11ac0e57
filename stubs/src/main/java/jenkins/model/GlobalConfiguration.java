// Stand-in for Jenkins core's jenkins.model.GlobalConfiguration: a section of the system configuration whose
// fields persist in JENKINS_HOME/<class name>.xml (as a properties file here, not through XStream).
package jenkins.model;

import hudson.ExtensionList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A global configuration section, registered as an extension. */
public abstract class GlobalConfiguration {

    /** Every registered section. */
    public static ExtensionList<GlobalConfiguration> all() {
        return ExtensionList.lookup(GlobalConfiguration.class);
    }

    /** The category the section shows in. */
    public abstract GlobalConfigurationCategory getCategory();

    /** Reads the saved fields back, when they were ever saved. */
    public synchronized void load() {
        File file = getConfigFile();
        if (!file.exists()) {
            return;
        }
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            saved.loadFromXML(in);
            for (Field field : fields()) {
                String value = saved.getProperty(field.getName());
                if (value != null) {
                    // Any field that is not int is read back as a Boolean, so only int and boolean
                    // fields load, whereas XStream in Jenkins core restores any type.
                    field.set(this, field.getType() == int.class ? Integer.valueOf(value) : Boolean.valueOf(value));
                }
            }
        } catch (IOException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot load " + file, e);
        }
    }

    /** Writes the section's fields. */
    public synchronized void save() {
        Properties saved = new Properties();
        try (OutputStream out = new FileOutputStream(getConfigFile())) {
            for (Field field : fields()) {
                saved.setProperty(field.getName(), String.valueOf(field.get(this)));
            }
            saved.storeToXML(out, null);
        } catch (IOException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot save " + getConfigFile(), e);
        }
    }

    private File getConfigFile() {
        return new File(Jenkins.get().getRootDir(), getClass().getName() + ".xml");
    }

    private List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : getClass().getDeclaredFields()) {
            // Transient fields are saved here too, while Jenkins core's XStream skips them.
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
