/*
 * Checks the static connection helper in ConexaoPropertiesHikari against the real
 * gestorws.properties in the working directory. The first test opens, closes and reopens a
 * connection, reading statusConection in between. The second test moves the config file aside,
 * then writes broken versions of it. After each, loadParams must leave its own status message and
 * getConnection must return null. A finally block restores the file and reopens the pool so that
 * later tests see the working setup.
 */
package jasper;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

class ConexaoPropertiesHikariTest {

    /**
     * Resolved against the working directory, the same file that loadParams is expected to read.
     */
    private static final Path CONFIG = Path.of("gestorws.properties");

    @Test
    void conectaFechaEReinicia() throws Exception {
        try (Connection connection = ConexaoPropertiesHikari.restartConnection()) {
            assertTrue(connection.isValid(2));
        }
        assertEquals("STATUS--->Conectado com sucesso!", ConexaoPropertiesHikari.statusConection());
        // Reopening right after a close shows that the helper can be started again, not just once.
        assertTrue(ConexaoPropertiesHikari.closeConnection());
        try (Connection connection = ConexaoPropertiesHikari.restartConnection()) {
            assertTrue(connection.isValid(2));
        }
    }

    // Arquivo ausente, propriedade faltando e senha errada: cada caminho deixa sua própria mensagem
    @Test
    void configuracaoInvalidaNaoConecta() throws Exception {
        // REPLACE_EXISTING overwrites a copy left in target by an earlier aborted run. The
        // returned path is kept for the restore.
        Path original = Files.move(CONFIG, Path.of("target/gestorws.properties"), REPLACE_EXISTING);
        try {
            // Closing first means the null checks below depend only on the configuration loaded
            // next.
            ConexaoPropertiesHikari.closeConnection();
            ConexaoPropertiesHikari.loadParams();
            assertEquals("STATUS--->Não foi possível carregar as configurações.", ConexaoPropertiesHikari.statusConection());
            assertNull(ConexaoPropertiesHikari.getConnection());
            // getConnection replaces the load message with its own, so status shows the last
            // failing step.
            assertEquals("STATUS--->Não foi possível obter a conexão.", ConexaoPropertiesHikari.statusConection());

            // host, user and key are set but db is missing.
            Files.writeString(CONFIG, "host=localhost:3306\nuser=gestor\nkey=gestor\n");
            ConexaoPropertiesHikari.loadParams();
            assertEquals("STATUS--->Uma ou mais propriedades obrigatórias estão faltando no arquivo de configuração.", ConexaoPropertiesHikari.statusConection());
            assertNull(ConexaoPropertiesHikari.getConnection());

            // All four keys are present, so the failure comes later, when the pool is configured
            // with the wrong key.
            Files.writeString(CONFIG, "host=localhost:3306\nuser=gestor\nkey=errada\ndb=gestor\n");
            ConexaoPropertiesHikari.loadParams();
            assertEquals("STATUS--->Erro na configuração do HikariCP.", ConexaoPropertiesHikari.statusConection());
            assertNull(ConexaoPropertiesHikari.getConnection());
        } finally {
            Files.move(original, CONFIG, REPLACE_EXISTING);
            ConexaoPropertiesHikari.restartConnection().close();
        }
    }
}
