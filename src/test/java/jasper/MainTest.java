/*
 * Runs Main.main end to end the way a user would. The first argument is the report name, then an
 * SQL query, then a mode flag: "0" writes a PDF into jasper/relatorios and "1" opens a
 * JasperViewer. An optional JSON string of parameters can follow. Two student rows are seeded once
 * before all tests. gerarPdf finds the single new PDF by comparing folder listings, checks that no
 * splash window is still open, and returns an OpenPDF reader. The tests then look for expected
 * strings on page 1.
 */
package jasper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import javax.swing.JWindow;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.view.JasperViewer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainTest {

    /**
     * ano 20241 is expected to appear in the output as "Escola Modelo - 20241".
     */
    private static final String JSON = "{\"ano\":20241,\"escola_nome\":\"Escola Modelo\"}";

    @BeforeAll
    static void inserirAlunos() throws Exception {
        try (Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement apaga = connection.prepareStatement("DELETE FROM alunos WHERE nome IN (?, ?)");
             PreparedStatement insere = connection.prepareStatement("INSERT INTO alunos (nome, turma, foto) VALUES (?, ?, ?)")) {
            String[][] alunos = {{"Ana Teste", "3A", "ana.jpg"}, {"Bruno Teste", "3B", "bruno.jpg"}};
            // Deleting both names first keeps reruns from piling up duplicate rows.
            apaga.setString(1, alunos[0][0]);
            apaga.setString(2, alunos[1][0]);
            apaga.executeUpdate();
            for (String[] aluno : alunos) {
                // j runs over nome, turma and foto, which fill parameters 1 to 3 in the order of
                // the INSERT columns.
                for (int j = 0; j < 3; j++) {
                    insere.setString(j + 1, aluno[j]);
                }
                insere.executeUpdate();
            }
        }
    }

    // Roda o Main como o usuário e devolve o único PDF novo do relatório
    private static PdfReader gerarPdf(String... args) throws Exception {
        File pasta = new File("jasper/relatorios");
        // Snapshot taken before the run, so PDFs from earlier runs with the same name are not
        // counted.
        List<String> antes = Arrays.asList(pasta.list());
        Main.main(args);
        // args[0] is used as a regex prefix. For "Alunos" the pattern is Alunos_, 8 digits, _, 6
        // digits, .pdf.
        File[] novos = pasta.listFiles((dir, nome) -> nome.matches(args[0] + "_\\d{8}_\\d{6}\\.pdf") && !antes.contains(nome));
        // Exactly one is required, so both a missing PDF and an extra one fail the test.
        assertEquals(1, novos.length);
        // A splash é descartada ao fim de cada execução
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JWindow && w.isDisplayable()));
        return new PdfReader(novos[0].getPath());
    }

    private static String texto(PdfReader reader) throws Exception {
        // Only page 1 is extracted, so every text assertion sees the first page only.
        return new PdfTextExtractor(reader).getTextFromPage(1);
    }

    @Test
    void ra001EmPdfComParametrosJson() throws Exception {
        String texto = texto(gerarPdf("ra001", "SELECT * FROM alunos", "0", JSON));
        assertTrue(texto.contains("Escola Modelo - 20241"), texto);
        assertTrue(texto.contains("Ana Teste") && texto.contains("Bruno Teste"), texto);
    }

    @Test
    void ra001NoVisualizador() {
        // Mode "1" shows the report in a viewer window instead of writing a file.
        Main.main(new String[] {"ra001", "SELECT * FROM alunos", "1", JSON});
        List<Window> viewers = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JasperViewer && w.isVisible()).toList();
        assertEquals(1, viewers.size());
        // Disposing the viewer keeps it from lingering into the window checks of later tests.
        viewers.forEach(Window::dispose);
    }

    @Test
    void blankA4MostraEscola() throws Exception {
        // No JSON argument is passed. The school name must still appear.
        assertTrue(texto(gerarPdf("Blank_A4", "SELECT * FROM usuarios", "0")).contains("Escola Modelo"));
    }

    @Test
    void alunosComImagem() throws Exception {
        PdfReader reader = gerarPdf("Alunos", "SELECT * FROM alunos", "0");
        String texto = texto(reader);
        assertTrue(texto.contains("Ana Teste") && texto.contains("Bruno Teste"), texto);
        boolean temImagem = false;
        // Object 0 is the reserved free entry of the cross-reference table, so the scan starts at
        // 1. A stream whose Subtype is Image shows that a photo was embedded.
        for (int i = 1; i < reader.getXrefSize(); i++) {
            temImagem |= reader.getPdfObject(i) instanceof PdfStream stream && PdfName.IMAGE.equals(stream.get(PdfName.SUBTYPE));
        }
        assertTrue(temImagem);
    }

    @Test
    void ra018oldComParametrosFixos() throws Exception {
        String texto = texto(gerarPdf("ra018old", "SELECT * FROM alunos ORDER BY turma", "0"));
        assertTrue(texto.contains("RA018-Carômetro de Alunos por Turma"), texto);
        // With no JSON argument, the year printed is 20211 rather than the 20241 from JSON.
        assertTrue(texto.contains("Escola Modelo - 20211"), texto);
        assertTrue(texto.contains("Ana Teste") && texto.contains("Bruno Teste"), texto);
    }

    @Test
    void relatorioInexistenteNaoGeraPdf() {
        File pasta = new File("jasper/relatorios");
        int antes = pasta.list().length;
        // An unknown report must not throw out of main and must leave the number of files in the
        // folder unchanged.
        Main.main(new String[] {"inexistente", "SELECT * FROM alunos", "0"});
        assertEquals(antes, pasta.list().length);
    }
}
