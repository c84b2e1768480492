/*
 * Wraps in-memory bytes as a Spring resource that reports a file name.
 */
package cn.renteno.groovy;

import org.springframework.core.io.ByteArrayResource;

public class GroovyByteArrayResource extends ByteArrayResource {
    private String filename;

    public GroovyByteArrayResource(byte[] byteArray, String filename) {
        super(byteArray);
        this.filename = filename;
    }

    public GroovyByteArrayResource(byte[] byteArray, String filename, String description) {
        super(byteArray, description);
        this.filename = filename;
    }

    /**
     * ByteArrayResource reports no file name by default, while GroovyBeanDefinitionReader hands a
     * resource ending in ".xml" to its XML reader, so this name decides how the bytes are parsed.
     */
    @Override
    public String getFilename() {
        return filename;
    }
}
