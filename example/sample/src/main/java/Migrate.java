/*
 * Command-line runner that builds one Flyway instance from the system properties and the JDBC URL.
 * It runs each requested command in argument order, then prints the info table, even when a
 * command throws.
 */
import org.flywaydb.core.Flyway;
import org.flywaydb.core.internal.info.MigrationInfoDumper;

/**
 * The sample's application: runs Flyway on the database at the JDBC URL given (args[0]) with the
 * migrations under classpath:db/migration and the flyway.* system properties, doing each command
 * that follows (clean, migrate, validate), then prints the info table.
 */
public class Migrate {
    public static void main(String[] args) {
        Flyway flyway = Flyway.configure().configuration(System.getProperties()).dataSource(args[0], null, null)
                .cleanDisabled(false).load();
        try {
            for (int i = 1; i < args.length; i++) {
                switch (args[i]) {
                    case "clean" -> flyway.clean();
                    case "migrate" -> flyway.migrate();
                    // Any other word, validate included, runs validate.
                    default -> flyway.validate();
                }
            }
        } finally {
            System.out.println(MigrationInfoDumper.dumpToAsciiTable(flyway.info().all()));
        }
    }
}
