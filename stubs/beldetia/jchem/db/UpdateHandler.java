/*
 * Stand-in for the structure table insert handler of the structure database toolkit, which no
 * registry serves: inserts one row per record into an existing table, cd_id generated, the
 * structure text in cd_structure and the additional columns given to the constructor. It keeps
 * no update log.
 */
package beldetia.jchem.db;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class UpdateHandler {

    /**
     * A checked structure, ready to be inserted by any handler of the same table.
     */
    public static class RowData {
        private final String structure;

        RowData(String structure) {
            this.structure = structure;
        }
    }

    private final ConnectionHandler connHandler;
    private final String tableName;
    private final List<String> additionalColumns;
    private final Object[] additionalValues;
    private boolean emptyStructuresAllowed;
    private boolean setChiralFlag;
    private String rowIdColumn;
    private RowData rowData;
    private PreparedStatement insert;

    /**
     * additionalColumns is a comma-separated column list, or null for none.
     */
    public UpdateHandler(ConnectionHandler connHandler, int mode, String tableName, String additionalColumns)
            throws SQLException {
        this.connHandler = connHandler;
        this.tableName = tableName;
        this.additionalColumns = Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings()
                .split(Strings.nullToEmpty(additionalColumns)));
        this.additionalValues = new Object[this.additionalColumns.size()];
    }

    /**
     * Only 0, no duplicate filtering, is supported.
     */
    public void setDuplicateFiltering(int mode) {
        if (mode != 0) {
            throw new UnsupportedOperationException("duplicate filtering is not supported");
        }
    }

    public void setEmptyStructuresAllowed(boolean allowed) {
        this.emptyStructuresAllowed = allowed;
    }

    /**
     * Marks inserted molfiles as chiral.
     */
    public void setSetChiralFlag(boolean setChiralFlag) {
        this.setChiralFlag = setChiralFlag;
    }

    /**
     * The column that also receives the generated id of each inserted row.
     */
    public void setROWID(String name) {
        this.rowIdColumn = name;
    }

    public RowData createRowData(byte[] structure) throws Exception {
        return createRowData(new String(structure, StandardCharsets.UTF_8));
    }

    /**
     * Parses the structure to check it; an empty structure is refused unless allowed.
     */
    public RowData createRowData(String structure) throws Exception {
        Molecule mol = MolImporter.importMol(structure);
        if (!emptyStructuresAllowed && mol.getAtomArray().length == 0) {
            throw new UpdateHandlerException("empty structure is not allowed");
        }
        return new RowData(setChiralFlag ? withChiralFlag(structure) : structure);
    }

    /**
     * Sets the chiral flag of the counts line of a molfile; other text is kept as it is.
     */
    private static String withChiralFlag(String structure) {
        String[] lines = structure.split("\n", -1);
        if (lines.length > 4 && lines[3].length() >= 15 && structure.contains("M  END")) {
            lines[3] = lines[3].substring(0, 12) + "  1" + lines[3].substring(15);
            return Joiner.on('\n').join(lines);
        }
        return structure;
    }

    public void setRowData(RowData rowData) {
        this.rowData = rowData;
    }

    /**
     * 1-based, in the order of the additional columns given to the constructor.
     */
    public void setValueForAdditionalColumn(int index, Object value) throws SQLException {
        if (index < 1 || index > additionalValues.length) {
            throw new SQLException("no additional column at index " + index);
        }
        additionalValues[index - 1] = value;
    }

    /**
     * Inserts the current row and returns its generated cd_id.
     */
    public int execute(boolean returnId) throws SQLException {
        if (insert == null) {
            List<String> columns = Lists.newArrayList("cd_structure");
            columns.addAll(additionalColumns);
            insert = connHandler.getConnection().prepareStatement("INSERT INTO " + tableName + " ("
                    + Joiner.on(", ").join(columns) + ") VALUES (?" + Strings.repeat(", ?", additionalColumns.size())
                    + ")", Statement.RETURN_GENERATED_KEYS);
        }
        insert.setString(1, rowData.structure);
        for (int i = 0; i < additionalValues.length; i++) {
            insert.setObject(i + 2, additionalValues[i]);
        }
        insert.executeUpdate();
        int id;
        ResultSet keys = insert.getGeneratedKeys();
        try {
            keys.next();
            id = keys.getInt(1);
        } finally {
            keys.close();
        }
        if (rowIdColumn != null) {
            PreparedStatement update = connHandler.getConnection().prepareStatement(
                    "UPDATE " + tableName + " SET " + rowIdColumn + " = ? WHERE cd_id = ?");
            try {
                update.setInt(1, id);
                update.setInt(2, id);
                update.executeUpdate();
            } finally {
                update.close();
            }
        }
        return id;
    }

    /**
     * The stand-in keeps no update log, so there is nothing to save.
     */
    public void saveUpdateLogs() throws SQLException {
    }

    public void close() throws SQLException {
        if (insert != null) {
            insert.close();
        }
    }
}
