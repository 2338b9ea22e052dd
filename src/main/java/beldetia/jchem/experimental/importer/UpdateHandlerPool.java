/*
 * Hands out UpdateHandlers for one table from a commons-pool GenericObjectPool of up to 30 active
 * objects; a borrower blocks when all are taken. The pool creates each handler through
 * createNewUpdateHandler, which applies the import options and the helper's additional columns,
 * and closes a handler when destroying it. Callers borrow a handler, return it when done and close
 * the pool at the end, as Importer does in its finally block.
 */
package beldetia.jchem.experimental.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Stopwatch;

import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateHandlerPool {

    private static final Logger log= LoggerFactory.getLogger(UpdateHandlerPool.class);
    
    private final ConnectionHandler connHandler;
    private final String tableName;
    private final ImportPropertyHelper propertyHelper;
    private final ImportOptions options;
    
    private ObjectPool<UpdateHandler> updateHandlerPool= new GenericObjectPool<UpdateHandler>(
        new BasePoolableObjectFactory<UpdateHandler>() {
            // Invoked only by the pool on borrow, after the constructor has set the fields that
            // createNewUpdateHandler reads.
            public UpdateHandler makeObject() throws Exception {
                return createNewUpdateHandler();
            }
            public void destroyObject(UpdateHandler updateHandler) throws Exception {
                updateHandler.close();
            }            
    }, 30, GenericObjectPool.WHEN_EXHAUSTED_BLOCK, GenericObjectPool.DEFAULT_MAX_WAIT);
    
    public UpdateHandlerPool(ConnectionHandler connHandler, String tableName, ImportPropertyHelper propertyHelper, ImportOptions options) {
        this.connHandler = connHandler;
        this.tableName = tableName;
        this.propertyHelper = propertyHelper;
        this.options = options;
    }

    /**
     * Synchronized so that concurrent borrowers build handlers one at a time against the shared
     * ConnectionHandler.
     */
    private synchronized UpdateHandler createNewUpdateHandler() throws SQLException {
        Stopwatch timer= Stopwatch.createStarted();
        UpdateHandler uh;
        uh = new UpdateHandler(this.connHandler, 1, this.tableName, this.propertyHelper.getAdditionalColumnsString());
        uh.setDuplicateFiltering(0);
        uh.setEmptyStructuresAllowed(this.options.isEmptyStructuresAllowed());
        uh.setSetChiralFlag(this.options.isSetChiralFlag());
        // The imported-id column is set only when storeImportedId is on, whose ImportOptions
        // constructor requires a non-empty name.
        if (this.options.isStoreImportedId()) {
            uh.setROWID(this.options.getImportedIdName());
        }
        // Logs the elapsed creation time.
        log.debug("UpdateHandler creation: {}", timer);
        return uh;
    }

    public UpdateHandler borrowObject() throws NoSuchElementException, IllegalStateException, Exception {
        return this.updateHandlerPool.borrowObject();
    }

    public void returnObject(UpdateHandler uh) throws Exception {
        this.updateHandlerPool.returnObject(uh);
    }

    public void close() throws Exception {
        this.updateHandlerPool.close();
    }
}
