/*
 * Gives parseItem one view of a form field, whether it came from a FileItem parsed in full or from
 * a FileItemStream read in streaming mode. Each constructor rejects non-field parts with
 * IllegalStateException and sets exactly one of the two references. Every accessor uses the
 * FileItem when it is set and the stream item otherwise.
 */
package beldetia.jchem.importer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.util.Streams;

class GenericFieldItem {
    private FileItemStream streamItem;
    private FileItem item;
        
    public GenericFieldItem(final FileItem item) {
        if (!item.isFormField()) {
            throw new IllegalStateException("Item is not a field!");
        }
        this.item = item;
    }
    
    public GenericFieldItem(final FileItemStream streamItem) {
        if (!streamItem.isFormField()) {
            throw new IllegalStateException("Item is not a field!");
        }
        this.streamItem = streamItem;
    }
    
    public String getFieldName() {
        if (item != null) {
            return item.getFieldName();
        }
        return streamItem.getFieldName();
    }
    
    public String getValue() throws IOException {
        if (item != null) {
            return item.getString();
        }
        // Reads the whole content of the stream item into a String, which consumes that part.
        return Streams.asString(streamItem.openStream());
    }
    
    public InputStream openStream() throws IOException {
        if (item != null) {
            return item.getInputStream();
        }
        return streamItem.openStream();
    }
    
    public String getContentType() {
        if (item != null) {
            return item.getContentType();
        }
        return streamItem.getContentType();
    }
}
