/*
 * Builds one HikariCP connection pool to a MySQL database from gestorws.properties and hands out
 * pooled connections through static methods. The pool is set up when the class is first used.
 * loadParams records the outcome in a shared status string instead of throwing. getConnection,
 * closeConnection and restartConnection all act on the same static pool, so a restart closes the
 * old pool before building a new one.
 */
package jasper;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConexaoPropertiesHikari {

    private static final Logger logger = LoggerFactory.getLogger(ConexaoPropertiesHikari.class);

    /**
     * Stays null when loading fails, which getConnection checks before use; closeConnection closes
     * the pool but keeps the reference.
     */
    private static HikariDataSource dataSource; // DataSource do HikariCP
    /**
     * Set by loadParams and by a failed getConnection, so it reports only the latest outcome.
     */
    private static String status = "Não conectou..."; // Status da conexão

    // Bloco estático para inicializar as configurações do HikariCP
    static {
        // Runs once, when the class is first used, so callers find the pool setup already
        // attempted.
        loadParams();
    }

    public static void loadParams() {

        Properties prop = new Properties();

        // The path is relative, so the file is looked up in the process's working directory; the
        // stream is closed after reading.
        try (InputStream input = new FileInputStream("gestorws.properties")) {
            prop.load(input);

            HikariConfig config = new HikariConfig();

            // Obtenção dos parâmetros do arquivo
            String host = prop.getProperty("host");
            String user = prop.getProperty("user");
            String key = prop.getProperty("key");
            String db = prop.getProperty("db");

            // Only host, user and db are required here; the resulting IllegalArgumentException is
            // caught below and its message becomes the status.
            if (host == null || user == null || db == null) {
                throw new IllegalArgumentException("Uma ou mais propriedades obrigatórias estão faltando no arquivo de configuração.");
            }

            String url = "jdbc:mysql://" + host + "/" + db;

            // Configuração do HikariCP
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setJdbcUrl(url);
            config.setUsername(user);
            config.setPassword(key);

            // Configurações opcionais do pool
            config.setMaximumPoolSize(10); // Máximo de conexões
            // Together these keep at least 2 idle connections out of 10 at most; extra idle ones
            // are retired after 10 minutes, and callers wait up to 30 seconds for a free
            // connection.
            config.setMinimumIdle(2);      // Conexões mínimas ociosas
            config.setIdleTimeout(600000); // Tempo máximo ocioso (ms)
            config.setConnectionTimeout(30000); // Tempo máximo de espera (ms)

            // Inicializa o DataSource
            dataSource = new HikariDataSource(config);

            status = "STATUS--->Conectado com sucesso!";
        } catch (IOException e) {
            
               // Each failure path logs and sets status without rethrowing, so callers learn of it
               // only through statusConection or a null from getConnection.
               logger.error("Erro durante a operação: ", e);                      
            status = "STATUS--->Não foi possível carregar as configurações.";
        } catch (IllegalArgumentException e) {
             logger.error("Erro durante a operação: ", e);                      
            status = "STATUS--->" + e.getMessage();
        } catch (Exception e) {
                logger.error("Erro durante a operação: ", e);                      
            status = "STATUS--->Erro na configuração do HikariCP.";
        }
    }

    /**
     * Returns null instead of throwing when the pool is missing or cannot supply a connection in
     * time; the caller must close the connection, which returns it to the pool.
     */
    public static Connection getConnection() {
        try {
            if (dataSource == null) {
                throw new SQLException("DataSource não foi inicializado.");
            }
            return dataSource.getConnection(); // Obtém uma conexão do pool
        } catch (SQLException e) {
            logger.error("Erro durante a operação: ", e);                      
            status = "STATUS--->Não foi possível obter a conexão.";
            return null;
        }
    }

    public static String statusConection() {
        return status;
    }

    /**
     * Returns false only if no pool has ever been built, since the reference is kept after
     * closing.
     */
    public static boolean closeConnection() {
        if (dataSource != null) {
            dataSource.close();
            logger.info("Conexão HikariCP fechada com sucesso.");
            return true;
        }
        return false;
    }

    /**
     * The old pool is closed before loadParams replaces the reference, so its connections are
     * released first; the result is the same, possibly null, as from getConnection.
     */
    public static Connection restartConnection() {
        closeConnection(); // Fecha o pool existente
        loadParams();      // Recarrega as configurações
        return getConnection(); // Reinicializa uma conexão
    }
}
