// Stand-in for the Alfresco host: the mimetype service, handing on to Apache Tika's mimetype registry.
package org.alfresco.repo.content;

import org.alfresco.service.cmr.repository.MimetypeService;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

public class MimetypeMap implements MimetypeService {
    /** The mimetype's usual extension without the dot; "bin" when Tika knows none. */
    @Override
    public String getExtension(String mimetype) {
        try {
            String extension = MimeTypes.getDefaultMimeTypes().forName(mimetype).getExtension();
            return extension.isEmpty() ? "bin" : extension.startsWith(".") ? extension.substring(1) : extension;
        } catch (MimeTypeException e) {
            return "bin";
        }
    }
}
