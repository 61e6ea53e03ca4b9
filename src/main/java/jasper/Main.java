/*
 * Command-line entry point that fills a compiled JasperReports template with data from the pooled
 * database connection. It then either exports the result to PDF and opens it, or shows it in a
 * viewer window. It reads the template name, a SQL string, an output option and an optional JSON
 * object of parameters from the arguments, then applies fixed per-report parameters over them
 * before filling. A splash window with an indeterminate progress bar stays up while this runs and
 * is disposed at the end. Errors inside the report block are logged rather than rethrown.
 */
package jasper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*

Blank_A4.jasper => ./jasper/Blank_A4.jasper

-----------------------------------------------------------
java -jar GestorReport.jar Blank_A4 "SELECT * FROM usuarios" 0
*/
public class Main {

     private static final Logger logger = LoggerFactory.getLogger(Main.class);

    /**
     * args[0] is the template name without extension and args[1] the SQL text passed as the query
     * parameter; both must be present.
     */
    public static void main(String[] args) {
        // Criação da janela de splash
        JWindow splash = new JWindow();
        Image splashImage = Toolkit.getDefaultToolkit().getImage("gestor.gif");
        JLabel splashLabel = new JLabel(new ImageIcon(splashImage));
        // A JWindow's content pane uses BorderLayout, so the image label fills the centre and the
        // progress bar added below takes the south edge.
        splash.getContentPane().add(splashLabel);
        splash.setSize(100, 100);
        splash.setLocationRelativeTo(null);
        splash.setVisible(true);

        // Adiciona uma barra de progresso à splash screen
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true); // Barra indeterminada
        splash.getContentPane().add(progressBar, BorderLayout.SOUTH);

        String reportName = args[0];
        String sSQL = args[1];

        // Only 0 selects PDF; any other number shows the viewer, and a missing third argument
        // means 1. A non-numeric value throws NumberFormatException.
        int iOpcao = (args.length > 2) ? Integer.parseInt(args[2]) : 1; // 0-gera pdf   1-Mostra na tela

        Map<String, Object> parameters = new HashMap<>();

        // Example: {"ano":20241,"escola_nome":"Escola Modelo"} yields ano="20241" and
        // escola_nome="Escola Modelo", because getAsString turns values into Strings, so numbers
        // arrive as text.
        if (args.length > 3 && args[3] != null && !args[3].isEmpty()) {

            // Recebe o JSON como um argumento
            String jsonParams = args[3];

            // Usa Gson para converter a string JSON em um mapa
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(jsonParams, JsonObject.class);

            for (String key : jsonObject.keySet()) {
                parameters.put(key, jsonObject.get(key).getAsString());
            }
        }

        // The connection comes from the shared pool and goes back to it when this block ends;
        // try-with-resources accepts a null connection and then has nothing to close.
        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

            logger.info("Arg[0]: nome_jasper   Arg[1]: querySql   Arg[2]: 0-Pdf 1-Tela   Arg[3]: JSON para parameters   0 e 1 Obrigatorios");
            logger.info("java -jar GestorReport.jar ra001 \"SELECT * FROM alunos\" 1 \"{\"ano\":20241, \"escola_nome\":\"Escola Modelo\", \"caminho_foto\":\"C:\\\\xampp\\\\htdocs\\\\gestor\\\\public\\\\images\\\\fotos\\\\\"}\"");

            // Definir parâmetros para o relatório com base no nome do relatório
            switch (reportName) {
                case "Blank_A4":
                    parameters.put("escola", "Escola Modelo");
                    break;

                case "Alunos":
                    parameters.put("query", sSQL);
                    try {
                        parameters.put("IMAGE", new FileInputStream("cherry.jpg"));
                    } catch (IOException e) {
                         logger.error("Erro ao carregar a imagem.", e); 
                        
                    }
                    break;
                    
                case "ra018old":
                    parameters.put("query", sSQL);
                    parameters.put("ano", 20211);
                    parameters.put("escola_nome", "Escola Modelo");
                    parameters.put("titulo", "RA018-Carômetro de Alunos por Turma");
                    parameters.put("caminho_foto", "C:\\xampp\\htdocs\\gestor\\public\\images\\fotos\\");
                    break;
                    
                default:
                    // Parâmetros comuns se o relatório não for específico
                    parameters.put("query", sSQL);
                    break;
            }

           // The template is read from a jasper folder under the working directory; for example
           // Alunos resolves to ./jasper/Alunos.jasper in the fill below.
           logger.info("Relatório: " +reportName+".jasper");
             logger.info("SQL: " + sSQL);

            // Preencher o relatório com base no template e nos parâmetros dinâmicos
            JasperPrint print = JasperFillManager.fillReport("./jasper/" + reportName + ".jasper", parameters, connection);

            // Se iOpcao for 0, gerar PDF
            if (iOpcao == 0) {
                // Adicionar data e hora ao nome do arquivo PDF
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                // The yyyyMMdd_HHmmss stamp makes each name unique down to the second, for example
                // Alunos_<stamp>.pdf, so earlier exports are kept.
                String pdfPath = "./jasper/relatorios/" + reportName + "_" + timestamp + ".pdf";
                JasperExportManager.exportReportToPdfFile(print, pdfPath);
             
              logger.info(pdfPath);
                // Abre o PDF gerado
                try {
                    File pdfFile = new File(pdfPath);

                    // Abrir o arquivo PDF com o visualizador padrão do sistema
                    Desktop desktop = Desktop.getDesktop();
                    // Desktop.open hands the file to the system's default PDF application; if that
                    // fails the error is only logged and the PDF stays on disk.
                    desktop.open(pdfFile);
                } catch (IOException e) {
                    logger.error("Erro ao abrir o PDF: ", e);
                }

            } else {
                // Exibir relatório na tela
                JasperViewer viewer = new JasperViewer(print, false);
                // Passing false keeps the viewer's close button from exiting the JVM.
                viewer.setVisible(true);
            }

        } catch (Exception e) {
            // Any failure in connecting, filling or exporting ends here and is only logged; the
            // finally block still removes the splash.
            logger.error("Erro ao gerar o relatório: ", e);            
        } finally {
            // Fecha a splash screen
            splash.setVisible(false);
            // The splash is disposed even when the viewer is shown, because the viewer is a
            // separate window.
            splash.dispose();
        }
    }
}
