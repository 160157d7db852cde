// Stand-in for the platform's database access: new ids for table rows, drawn from the host store's id sequence.
package kd.bos.db;

import kd.bos.host.Store;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public final class DB {
    private DB() {
    }

    /** A new id for a row of the table. */
    public static long genLongId(String tableName) {
        return Store.newId();
    }

    private static final String[] WORKFLOW_TABLES = {
        "t_wf_task (fid bigint, fbusinesskey varchar(64))",
        "t_wf_participant (fid bigint, ftaskid bigint, fuserid bigint, fownerid bigint, ftype varchar(32))",
        "t_wf_message (fid bigint, fsender varchar(64), fbizdataid bigint)",
        "t_wf_msgreceiver (fid bigint, fbizdataid bigint, fsender varchar(64), fcreatedate timestamp)"}

;

    /**
     * algoKey and route are ignored: each call opens a new empty in-memory H2 database, creates
     * the four workflow tables with no rows, copies in the host store's tables whose names start
     * with t_ with every column as text, and runs the SQL there, so nothing one call writes is
     * seen by the next; the platform runs the query on the database the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:", "sa", "")) {
            try (Statement st = c.createStatement()) {
                for (String t : WORKFLOW_TABLES) {
                    st.execute("create table " + t);
                }
            }
            loadStoreTables(c);
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                List<Row> rows = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        rows.add(new Row(row));
                    }
                }
                return new DataSet(rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed on the host database: " + sql, e);
        }
    }

    private static void loadStoreTables(Connection c) throws SQLException {
        for (String table : Store.entities()) {
            if (!table.startsWith("t_")) {
                continue;
            }
            List<DynamicObject> rows = Store.load(table);
            Set<String> cols = new LinkedHashSet<>();
            rows.forEach(r -> cols.addAll(r.hostValues().keySet()));
            cols.remove("id");
            if (cols.isEmpty()) {
                continue;
            }
            try (Statement st = c.createStatement()) {
                st.execute("drop table if exists " + table);
                st.execute("create table " + table + " (" + String.join(" varchar(255), ", cols) + " varchar(255))");
            }
            String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
            try (PreparedStatement ps = c.prepareStatement("insert into " + table + " (" + String.join(",", cols)
                + ") values (" + marks + ")")) {
                for (DynamicObject r : rows) {
                    int i = 1;
                    for (String col : cols) {
                        Object v = r.hostValues().get(col);
                        ps.setObject(i++, v instanceof java.util.Date
                            ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v == null ? null : v.toString());
                    }
                    ps.executeUpdate();
                }
            }
        }
    }

    /** A new globally unique id. */
    public static long genGlobalLongId() {
        return Store.newId();
    }
}
