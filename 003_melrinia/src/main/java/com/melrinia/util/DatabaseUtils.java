/*
 * Runs maintenance commands against object databases from the command line. main picks the command
 * from the first argument and checks the argument count, printing usage and exiting if it is
 * wrong. It then calls a helper that opens a DatabaseSession from ObjectDatabase.createDatabase,
 * performs one operation and closes the session. copy reads every object of each schema from the
 * source and inserts it into the destination; truncate deletes by schema; check prints the
 * exported state; shrink calls the session's shrink.
 */
package com.melrinia.util;

/**
 * Utility for managing and modifying existing databases.
 */
public class DatabaseUtils {

    public static void main (String [] args) throws DocSyncException {

        // enables debug printout.

        ObjectDatabase.debug = true;

        // An empty argument list or -h prints usage and exits with status -1.
        if ((args.length == 0) || (args[0].equals("-h"))) {
            printUsageAndExit();
        }

        if (args[0].equals("check")) {
            if (args.length != 2) {
                printUsageAndExit();
            }
            checkDatabase(args[1]);

        } else if (args[0].equals("copy")) {
            // Only the source and destination are required. With exactly three arguments the
            // schema list is empty, so both databases are opened and closed without copying
            // anything.
            if (args.length < 3) {
                printUsageAndExit();
            }
            // Everything after the two database names is a schema name; for example, "copy a b s1
            // s2" has length 5, which gives two names.
            String [] schemaNames =  new String [args.length - 3];
            System.arraycopy(args, 3,  schemaNames, 0, schemaNames.length);
            copySchemas(args[1], args[2], schemaNames);

        } else if (args[0].equals("truncate")) {
            if (args.length< 2) {
                printUsageAndExit();
            }
            // Same slicing as for copy, starting after the single database argument; a bare
            // "truncate db" deletes nothing.
            String [] schemaNames =  new String [args.length - 2];
            System.arraycopy(args, 2,  schemaNames, 0, schemaNames.length);
            truncateSchemas(args[1], schemaNames);

        } else if (args[0].equals("shrink")){
            if (args.length != 2) {
                printUsageAndExit();
            }
            shrinkDatabase(args[1]);

        } else {
            printUsageAndExit();
        }
    }

    private static void printUsageAndExit() {
        System.out.println(
                "Usages:\n" +
                "    Utils check <database>\n" +
                "    Utils copy <src database> <dest database> <schema 1> <schema 2>...<schema N>\n" +
                "    Utils truncate <database> <schema 1> <schema 2>...<schema N>\n" +
                "    Utils shrink <database>");

        System.exit(-1);
    }

    ///
    /// opens the database and prints its state.
    ///
    private static void checkDatabase(String jdb) throws DocSyncException {
        DatabaseSession database = ObjectDatabase.createDatabase(jdb);
        database.open();
        JeevesInfo res = database.exportState();
        System.out.println(res);
        database.close();
    }


    ///
    /// copies the objects of the given schemas from the source database into the
    /// destination database, leaving the source database untouched.
    ///
    public static void copySchemas(String sourceDatabase, String destDatabase, String[] schemas) throws DocSyncException {
        DatabaseSession source = ObjectDatabase.createDatabase(sourceDatabase);
        DatabaseSession dest = ObjectDatabase.createDatabase(destDatabase);
        source.open();
        // Both sessions stay open across all schemas and are closed only after the last one is
        // copied.
        dest.open();

        for (int i=0; i<schemas.length; i++) {
            copySchema(source, dest, schemas[i]);
        }
        source.close();
        dest.close();
    }

    private static void copySchema(DatabaseSession source, DatabaseSession dest, String schema)
            throws DocSyncException {
        // The query is built with the schema and a null second argument. Each returned object is
        // inserted into dest in the order of the result set.
        SortableObjectSet set = source.query(new ObjectQuery(schema, null));
        for (int j = 0; j < set.size(); j++) {
            dest.insert(set.getObject(j));
        }
    }

    ///
    /// truncates (deletes all entries of) the given schemas in the database.
    ///

    public static void truncateSchemas(String sourceDatabase, String [] schemas)
            throws DocSyncException {

        DatabaseSession target = ObjectDatabase.createDatabase(sourceDatabase);
        target.open();

        for (int i=0; i<schemas.length; i++) {
            // Deletes by the same schema-only query form that copySchema uses to read.
            target.deleteByQuery(new ObjectQuery(schemas[i], null));
        }
        target.close();
    }

    ///
    /// "shrinks" the database.
    ///
    public static void shrinkDatabase(String sdb) throws DocSyncException {
        DatabaseSession target = ObjectDatabase.createDatabase(sdb);
        target.open();
        target.shrink();
        target.close();
    }
}
